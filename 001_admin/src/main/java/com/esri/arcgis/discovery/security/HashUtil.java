package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of text.
 */
public class HashUtil {

	/** The SHA-256 hash of the UTF-8 text, as lower-case hex. */
	public static String getSHAHash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// "%02x" keeps leading zeros, so a byte of 10 gives "0a". The result is always 64
				// characters. A null text throws NullPointerException.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
