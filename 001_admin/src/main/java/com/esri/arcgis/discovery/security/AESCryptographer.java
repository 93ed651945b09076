package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with AES (GCM) under a key derived from a secret string (SHA-256 of it).
 * The result is Base64 of a random IV followed by the ciphertext and tag. Text that was not encrypted
 * under the same secret fails with a SecurityException.
 */
public class AESCryptographer {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * GCM takes a 12-byte IV and appends a 16-byte tag (TAG_BITS / 8). Stored text is laid out as
	 * IV, then ciphertext, then tag. For a 5-byte text that is 12 + 5 + 16 = 33 bytes, which is 44
	 * Base64 characters.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	/**
	 * One SecureRandom is shared across threads. A Cipher is created on each call instead, because
	 * Cipher objects hold state and must not be shared between threads.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;

	public AESCryptographer(String secret) {
		try {
			// SHA-256 always gives 32 bytes, so any secret string becomes an AES-256 key. A null
			// secret fails here with a NullPointerException, not a SecurityException.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
			key = new SecretKeySpec(digest, "AES");
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	public String encrypt(String text) throws UnsupportedEncodingException {
		byte[] plain = text.getBytes("UTF-8");
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on every call means GCM never reuses an IV under the same key. It
			// also means the same text encrypts differently each time, so compare decrypted
			// values, never ciphertexts.
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = c.doFinal(plain);
			return new String(Base64.encode(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array()), "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	public String decrypt(String encrypted) throws UnsupportedEncodingException {
		if (encrypted == null) {
			throw new SecurityException("Not an encrypted text");
		}
		try {
			byte[] all = Base64.decode(encrypted.getBytes("UTF-8"));
			// Anything shorter than IV plus tag (28 bytes) cannot be valid, so it is rejected
			// before the cipher runs.
			if (all.length < IV_LENGTH + TAG_BITS / 8) {
				throw new SecurityException("Not an encrypted text");
			}
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
			// A wrong key or altered bytes make the tag check fail here. That
			// GeneralSecurityException becomes a SecurityException.
			return new String(c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), "UTF-8");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SecurityException(e);
		}
	}
}
