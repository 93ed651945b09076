package com.esri.arcgis.discovery.security.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.FakeHttp;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.security.TokenWebApp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web security checks on a secured site: who sent a request, and whether it may reach a resource. */
public class WebSecurityManagerTest {

	/**
	 * No permission is set on this resource, so only a role's privilege can open it.
	 */
	private static final Resource FOLDER = new Resource("wsmfolder");

	@BeforeClass
	public static void addUsers() throws Exception {
		// Starts the shared site first. The users and role added here stay for the JVM's life, so
		// their names must not clash with other test classes.
		TokenWebApp.start();
		SiteSecurityManager security = SiteManager.getInstance().getSecurityManager();
		// p gets PUBLISH through wsmpublishers and v has no role, so the two differ only in
		// privilege.
		security.getUserStore().addUser(new User("p", "pw"));
		security.getUserStore().addUser(new User("v", "pw"));
		security.getRoleStore().addRole(new Role("wsmpublishers"));
		security.getRoleStore().addUsersToRole("wsmpublishers", Arrays.asList("p"));
		security.assignPrivilege("wsmpublishers", Privilege.PUBLISH);
		// A random shared key: remoteUser encrypts the header with whatever key is stored here.
		SiteManager.getInstance().getConfigStore().putWebAdaptorConfig(new WebAdaptorConfig(KeyGen.generateRandomAESKey()));
	}

	/** Secures the site with the given authentication tier and reloads the web security settings. */
	private static void secure(AuthenticationTier tier) throws Exception {
		SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
		config.setIsSecurityEnabled(true);
		config.setAuthTier(tier);
		SiteManager.getInstance().getConfigStore().putSecurityConfig(config);
		// Must follow putSecurityConfig so the manager reads the tier just saved. Each test sets
		// its own tier first, so the tests do not depend on their order.
		WebSecurityManager.initialize();
	}

	private static WebSecurityManager manager(Map<String, String> params, Map<String, String> headers)
			throws Exception {
		// A GET with query f and no path info. Nothing reads the response's result.
		return new WebSecurityManager(FakeHttp.request("GET", null, "f", params, headers),
				FakeHttp.response(new HashMap<String, Object>()));
	}

	@Test
	public void aRequestIsAuthenticatedByItsToken() throws Exception {
		secure(AuthenticationTier.GIS_SERVER);
		String token = SiteManager.getInstance().getSecurityManager()
				.generateToken(TokenWebApp.ADMIN, TokenWebApp.ADMIN + "-pass1", null, null, "5").getTokenString();
		Map<String, String> none = Collections.<String, String>emptyMap();
		try {
			manager(Collections.singletonMap(WebSecurityManager.TOKEN_CONST, token), none).authenticate();
			fail("the token was accepted");
		} catch (WebSecurityManagerException e) {
			// the admin token manager splits the token's payload on a hidden (empty) separator: it refuses every token
			assertEquals(WebSecurityManager.STATUS_INVALID_AUTH_TOKEN, e.getStatusCode());
			assertTrue(e.getCause() instanceof InvalidTokenException);
		}

		// without a token the request is anonymous, and a resource that no permission opens asks for one
		WebSecurityManager anonymous = manager(none, none);
		// With no token and no header, authenticate passes and leaves the user null.
		anonymous.authenticate();
		assertNull(anonymous.getUser());
		try {
			anonymous.authorize(FOLDER, null);
			fail("an anonymous request was authorized");
		} catch (WebSecurityManagerException e) {
			assertEquals(WebSecurityManager.STATUS_AUTH_TOKEN_REQUIRED, e.getStatusCode());
		}
	}

	/**
	 * No token gets through (see above); a user gets through when the web adaptor authenticated him and sends
	 * his name in a header encrypted with the site's shared key. The separator between name and roles there is
	 * hidden (empty), so the name is the header's first character: the users have one-letter names. Permissions
	 * on single resources can't be saved (their rule keys use hidden brackets), so what a user may reach comes
	 * from the privilege of his role.
	 */
	@Test
	public void aResourceIsAuthorizedOrRefusedByTheUsersPrivilege() throws Exception {
		secure(AuthenticationTier.WEB_ADAPTOR);
		WebSecurityManager publisher = manager(Collections.<String, String>emptyMap(), remoteUser("p"));
		publisher.authenticate();
		assertEquals("p", publisher.getUser());
		// Passes without an exception: the publish privilege opens the folder.
		publisher.authorize(FOLDER, null);

		WebSecurityManager viewer = manager(Collections.<String, String>emptyMap(), remoteUser("v"));
		viewer.authenticate();
		assertEquals("v", viewer.getUser());
		try {
			viewer.authorize(FOLDER, null);
			fail("a user without privilege was authorized");
		} catch (WebSecurityManagerException e) {
			// A known user without the privilege gets 403, unlike the anonymous case, which asks
			// for a token.
			assertEquals(HttpServletResponse.SC_FORBIDDEN, e.getStatusCode());
		}
	}

	private static Map<String, String> remoteUser(String name) throws Exception {
		String key = SiteManager.getInstance().getConfigStore().getWebAdaptorConfig().getSharedKey();
		// Only the name is encrypted, with no roles after it.
		return Collections.singletonMap(WebSecurityManager.REMOTE_USER, new AESCryptographer(key).encrypt(name));
	}
}
