package com.esri.arcgis.discovery.security;

/**
 * Base64 (RFC 4648) on bytes. Decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		// The output has no line breaks. decode still accepts input that has them.
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
