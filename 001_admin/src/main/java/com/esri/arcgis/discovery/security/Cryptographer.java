package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

/**
 * Encrypts and decrypts stored secrets (passwords in configurations, cookie values) under this program's
 * built-in key, so that every process and machine of a site can read them. Failures are SecurityExceptions.
 */
public class Cryptographer {

	private static final String BUILT_IN_KEY = "3f9c1e7a52d84b06a1c2e5f7098b4d6e";

	/**
	 * Every instance uses the same fixed key, so any instance can decrypt what another encrypted.
	 * Changing the key makes every value already stored unreadable.
	 */
	private final AESCryptographer aes = new AESCryptographer(BUILT_IN_KEY);

	public String encrypt(String text) {
		try {
			return aes.encrypt(text);
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	public String decrypt(String encrypted) {
		try {
			return aes.decrypt(encrypted);
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}
}
