package com.esri.arcgis.discovery.security.token.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.FakeHttp;
import com.esri.arcgis.discovery.security.TokenWebApp;
import com.esri.arcgis.discovery.security.util.Util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The token service. Its parameter names are hidden (empty) here, so the one parameter under the empty
 * name is at once the user name, the password, the format, the callback and the expiration: the answers
 * are JSON wrapped in that callback text. HTTP cannot carry an empty-named parameter, so over HTTP every
 * request is one without credentials; the answers to credentials are taken from the servlet itself.
 */
public class TokenServiceServletTest {

	/** A site user whose name and password are both the one parameter's value (a number: it is also the expiration). */
	private static final String USER = "60";
	private static String base;

	@BeforeClass
	public static void startWebApp() throws Exception {
		base = TokenWebApp.start();
		SiteManager.getInstance().getSecurityManager().getUserStore().addUser(new User(USER, USER));
	}

	@Test
	public void missingCredentialsGiveAnErrorOverHttp() throws Exception {
		assertEquals("200 ", TokenWebApp.post(base + "/tokens/generateToken?request", Collections.<String, String>emptyMap()));
	}

	@Test
	public void credentialsOfASiteUserGiveAToken() throws Exception {
		String answer = call(USER);
		assertTrue(answer, answer.startsWith(USER + "{"));
		long expires = new JSONObject(answer.substring(USER.length())).getLong("");
		assertTrue(expires > System.currentTimeMillis());
	}

	@Test
	public void wrongCredentialsAreUnauthorized() throws Exception {
		assertEquals("nobody1{\"\":{\"\":\"\"}}", call("nobody1"));
	}

	/**
	 * The public key request: its path is hidden (empty), which no HTTP request has, so it goes to the servlet
	 * itself. Its JSON answer needs a format parameter equal to the hidden (empty) name, which is read as absent,
	 * so it forwards to the key page, whose name is hidden too, with the key in the request (both attribute names
	 * are empty: the modulus, put last, is the one kept).
	 */
	@Test
	public void publicKeyRequestForwardsToTheKeyPage() throws Exception {
		HttpServletRequest request = FakeHttp.request("GET", "", null, Collections.<String, String>emptyMap(),
				Collections.<String, String>emptyMap());
		servlet().doGet(request, FakeHttp.response(new HashMap<String, Object>()));
		assertEquals("", request.getAttribute(FakeHttp.FORWARD));
		assertEquals(SiteManager.getInstance().getPublicAndModulus()[1], request.getAttribute(""));
	}

	/** The token context URL of the web app deployed at the root context (an empty context path). */
	@Test
	public void tokenContextUrlAtTheRootContext() throws Exception {
		HttpServletRequest atRoot = new HttpServletRequestWrapper(FakeHttp.request("GET", "", Collections.<String, String>emptyMap())) {
			public String getContextPath() { return ""; }
			public String getRequestURI() { return "/generateToken"; }
			public StringBuffer getRequestURL() { return new StringBuffer("http://127.0.0.1/generateToken"); }
		};
		assertTrue(Util.getTokenContextURL(atRoot).startsWith("http:"));
	}

	private static TokenServiceServlet servlet() throws Exception {
		TokenServiceServlet servlet = new TokenServiceServlet();
		servlet.init(new ServletConfig() {
			public String getServletName() { return "TokenServiceServlet"; }
			public ServletContext getServletContext() { return null; }
			public String getInitParameter(String name) { return null; }
			public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
		});
		return servlet;
	}

	private static String call(String value) throws Exception {
		TokenServiceServlet servlet = servlet();
		Map<String, Object> result = new HashMap<String, Object>();
		servlet.doPost(FakeHttp.request("POST", "request", Collections.singletonMap("", value)), FakeHttp.response(result));
		return (String) result.get("body");
	}
}
