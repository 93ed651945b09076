/*
 * Makes a fresh random 128-bit AES key and returns it as 32 lower-case hex characters.
 */
package com.esri.arcgis.discovery.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Generates keys.
 */
public class KeyGen {

	/** A new random 128-bit AES key as lower-case hex. */
	public static String generateRandomAESKey() {
		try {
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(128);
			StringBuilder sb = new StringBuilder();
			for (byte b : gen.generateKey().getEncoded()) {
				// %02x pads each byte to two digits, so 0x0a gives "0a" and the length stays
				// fixed.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
