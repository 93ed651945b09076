/*
 * Checks that TokenFilter decrypts RSA-encrypted parameters before the next stage reads them. One
 * test calls the filter directly with a fake request carrying the empty-named flag. The other
 * posts the same ciphertext over HTTP to the echo app, where the flag cannot travel. Both encrypt
 * with the site's public key, so the site must exist first.
 */
package com.esri.arcgis.discovery.security.token.filters;

import static org.junit.Assert.assertEquals;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.security.FakeHttp;
import com.esri.arcgis.discovery.security.TokenWebApp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.ServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class TokenFilterTest {

	private static String base;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// start() creates the site and server only on its first call. Every test here needs it:
		// encrypt() reads the site's key.
		base = TokenWebApp.start();
	}

	/** The flag that the parameters are encrypted travels under the empty parameter name. */
	@Test
	public void encryptedParametersReachTheServletDecrypted() throws Exception {
		String encrypted = encrypt("a secret");
		Map<String, String> params = new HashMap<String, String>();
		params.put("", "true");
		params.put("secret", encrypted);
		TokenFilter filter = new TokenFilter();
		filter.init(new FilterConfigOf());
		// A one-element array lets the lambda chain store what it reads, since a lambda cannot
		// assign a local.
		final String[] seen = new String[1];
		// This three-argument request has null path info and no headers. Its chain lambda stands
		// in for the servlet behind the filter.
		filter.doFilter(FakeHttp.request("POST", "x", params), FakeHttp.response(new HashMap<String, Object>()),
				(ServletRequest request, javax.servlet.ServletResponse response) -> seen[0] = request.getParameter("secret"));
		// Plaintext here means the filter replaced the parameter before calling the chain.
		assertEquals("a secret", seen[0]);
	}

	/** Over HTTP the empty-named flag cannot be sent, so the filter passes the parameters on as they came. */
	@Test
	public void parametersPassUnchangedOverHttp() throws Exception {
		String encrypted = encrypt("a secret");
		// post() returns the status code, a space, and the body. EchoServlet prints "secret" as
		// received, so an undecrypted value gives "200 " followed by the ciphertext.
		assertEquals("200 " + encrypted, TokenWebApp.post(base + "/echo/echo", Collections.singletonMap("secret", encrypted)));
	}

	/** Encrypts as a client does, with the site's public exponent and modulus (hex). */
	private static String encrypt(String text) throws Exception {
		String[] key = SiteManager.getInstance().getPublicAndModulus();
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(key[1], 16), new BigInteger(key[0], 16)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// Signum 1 reads the bytes as a positive number. toString(16) drops leading zeros, so
		// bytes 0x00 0x1f give "1f".
		return new BigInteger(1, cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))).toString(16);
	}

	/**
	 * Gives init() no init parameters and a null servlet context.
	 */
	private static class FilterConfigOf implements javax.servlet.FilterConfig {
		public String getFilterName() { return "TokenFilter"; }
		public javax.servlet.ServletContext getServletContext() { return null; }
		public String getInitParameter(String name) { return null; }
		public java.util.Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
	}
}
