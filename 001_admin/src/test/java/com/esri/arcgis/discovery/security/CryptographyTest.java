/*
 * Round-trips strings through AESCryptographer with a generated key and through Cryptographer,
 * checks that another key or plain-text input raises SecurityException, and pins HashUtil's hash
 * of a fixed input.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CryptographyTest {

	@Test
	public void aesRoundTripAndWrongKeyFails() throws Exception {
		String key = KeyGen.generateRandomAESKey();
		String encrypted = new AESCryptographer(key).encrypt("user;1234;info");
		// The ciphertext must differ from the input, so encryption cannot simply pass the text
		// through.
		assertNotEquals("user;1234;info", encrypted);
		assertEquals("user;1234;info", new AESCryptographer(key).decrypt(encrypted));
		try {
			// A second generated key must not decrypt the first key's ciphertext.
			new AESCryptographer(KeyGen.generateRandomAESKey()).decrypt(encrypted);
			fail("decrypted with another key");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void cryptographerRoundTripAndRejectsPlainText() {
		Cryptographer c = new Cryptographer();
		// A separate instance decrypts what another encrypted, so Cryptographer's key does not
		// depend on the instance.
		assertEquals("s3cret", new Cryptographer().decrypt(c.encrypt("s3cret")));
		try {
			// the token manager relies on this to tell an unencrypted key
			c.decrypt("plainKeyValue");
			fail("decrypted plain text");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void shaHashIsStable() {
		// A fixed expected value catches any change in the hash algorithm, text encoding or output
		// format.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtil.getSHAHash("abc"));
	}
}
