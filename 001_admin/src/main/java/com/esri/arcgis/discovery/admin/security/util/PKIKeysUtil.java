/*
 * Creates a 2048-bit RSA key pair and hands both keys back as Base64 text in slot 0 of two
 * caller-supplied arrays, which act as output parameters. The bytes come from getEncoded, which
 * for standard RSA keys is PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
 * public key.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Base64;
import com.esri.arcgis.discovery.util.Args;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

public class PKIKeysUtil {

  public final static int DEFAULT_KEY_SIZE = 2048;
  public static final String RSA_ALGORITHM = "RSA";
  
  public static void generatePKIKeyPair(String[] privateKeyHolder, String[] publicKeyHolder) throws Exception {
	  // Null holders are rejected by Args.checkForNull and empty ones by the length check; only
	  // index 0 is written and longer arrays keep their other slots.
	  Args.checkForNull(new Object[]{privateKeyHolder, publicKeyHolder});
	  
    if(privateKeyHolder.length <= 0 || publicKeyHolder.length <= 0)
      throw new IllegalArgumentException( errorMessage);
    
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA_ALGORITHM);
    keyGen.initialize(DEFAULT_KEY_SIZE);

    KeyPair keyPair = keyGen.generateKeyPair();
    PrivateKey privateKey = keyPair.getPrivate();
    PublicKey  publicKey = keyPair.getPublic();

    byte[] privateKeyBytes = privateKey.getEncoded();
    byte[] publicKeyBytes = publicKey.getEncoded();

    privateKeyHolder[0] = new String(Base64.encode(privateKeyBytes));
    publicKeyHolder[0] = new String(Base64.encode(publicKeyBytes));
  }

  public static void main(String[] args) throws Exception {
    // Generates a pair and discards it, printing nothing.
    String[] prv = new String[1];
    String[] pub = new String[1];
    generatePKIKeyPair(prv, pub);
  }
	/**
	 * Message for the empty-holder exception, set by decode when the class loads.
	 */
	private static final String errorMessage = decode("");

	// Reverses the XOR masking applied to the stored string
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				// Each character is XORed with a mask chosen by its index mod 5.
				case 0: mask = 112; break;
				case 1: mask = 49; break;
				case 2: mask = 54; break;
				case 3: mask = 9; break;
				default: mask = 121; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
