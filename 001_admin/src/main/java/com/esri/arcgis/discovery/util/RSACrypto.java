package com.esri.arcgis.discovery.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * An RSA key pair. Clients encrypt with the public exponent and modulus (hex) using PKCS#1 v1.5 padding;
 * the ciphertext travels as hex. The keys are exported and imported as Base64 text (PKCS#8 and X.509).
 */
public class RSACrypto {

	public static final int KEY_SIZE = 2048;
	private static final String ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private final PrivateKey privateKey;
	private final RSAPublicKey publicKey;

	/** Generates a new key pair. */
	public RSACrypto() throws GeneralSecurityException {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(ALGORITHM);
		// A 2048-bit modulus makes one block 256 bytes, so PKCS#1 v1.5 takes at most 245 bytes
		// (256 − 11) of UTF-8 text.
		gen.initialize(KEY_SIZE);
		KeyPair pair = gen.generateKeyPair();
		privateKey = pair.getPrivate();
		publicKey = (RSAPublicKey) pair.getPublic();
	}

	/** The key pair exported earlier by {@link #getEncodedPublicKey()} and {@link #getEncodedPrivateKey()}. */
	public RSACrypto(String encodedPublicKey, String encodedPrivateKey) throws GeneralSecurityException {
		KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
		// Nothing checks that the two keys belong to one pair.
		this.publicKey = (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)));
		this.privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encodedPrivateKey)));
	}

	/** The public key, X.509 encoded, in Base64. */
	public String getEncodedPublicKey() {
		return Base64.getEncoder().encodeToString(publicKey.getEncoded());
	}

	/** The private key, PKCS#8 encoded, in Base64. */
	public String getEncodedPrivateKey() {
		return Base64.getEncoder().encodeToString(privateKey.getEncoded());
	}

	/** The public exponent in hex. */
	public String getPublicExponent() {
		// Lower-case hex with no leading zeros or sign, so the usual 65537 gives "10001".
		return publicKey.getPublicExponent().toString(16);
	}

	/** The modulus in hex. */
	public String getModulus() {
		return publicKey.getModulus().toString(16);
	}

	/** Encrypts UTF-8 text with the public key; the result is hex. */
	public String encrypt(String text) throws GeneralSecurityException {
		// A new Cipher per call, as Cipher instances are not thread-safe.
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(Cipher.ENCRYPT_MODE, publicKey);
		// Signum 1 keeps the value positive; leading zero bytes vanish from the hex, and decrypt
		// restores them.
		return new BigInteger(1, c.doFinal(text.getBytes(StandardCharsets.UTF_8))).toString(16);
	}

	/** Decrypts hex ciphertext made with the public key. */
	public String decrypt(String hex) throws GeneralSecurityException {
		byte[] raw = new BigInteger(hex, 16).toByteArray();
		// 2048 bits gives (2048 + 7) / 8 = 256 bytes.
		int size = (publicKey.getModulus().bitLength() + 7) / 8;
		byte[] block = new byte[size];
		// BigInteger drops leading zeros and may add a sign byte: right-align into one block
		int len = Math.min(raw.length, size);
		// A 257-byte array with a sign byte copies its last 256 bytes; a 255-byte one lands at
		// offset 1 after a zero.
		System.arraycopy(raw, raw.length - len, block, size - len, len);
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(Cipher.DECRYPT_MODE, privateKey);
		return new String(c.doFinal(block), StandardCharsets.UTF_8);
	}
}
