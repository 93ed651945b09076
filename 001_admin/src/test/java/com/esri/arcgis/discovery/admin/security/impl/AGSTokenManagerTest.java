/*
 * Checks tokens issued through the fixture site's security manager and checked by its admin token
 * manager. Decrypting a token gives the user name followed by the expiration time in epoch
 * milliseconds. validateToken refuses a token whose time has passed or whose string was changed.
 * setUp looks up both objects from SiteFixture.site() before each test, so every test runs against
 * a ready site, even one rebuilt after another test left none.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Tokens of the site's token manager, generated for a user through the security manager.
 */
public class AGSTokenManagerTest {

	private SiteSecurityManager security;
	private TokenManager tokens;

	@Before
	public void setUp() throws Exception {
		SiteManager site = SiteFixture.site();
		security = site.getSecurityManager();
		tokens = site.getAdminTokenManager();
	}

	@Test
	public void generatesATokenCarryingUserAndExpiration() throws Exception {
		long before = System.currentTimeMillis();
		// The last argument is the lifetime in minutes: "5" is 5 × 60000 = 300000 ms. If before is
		// 1000000, expires must be at least 1300000.
		Token token = security.generateToken(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD, null, null, "5");
		long expires = Long.parseLong(token.getExpirationDate());
		assertTrue(expires >= before + 5 * 60000L && expires <= System.currentTimeMillis() + 5 * 60000L);
		// The plain text is the user name directly followed by the expiration digits, for example
		// "siteadmin1300000".
		assertEquals(SiteFixture.ADMIN_USER + token.getExpirationDate(), tokens.decrypt(token.getTokenString()));
	}

	@Test
	public void refusesATokenForWrongCredentialsOrLife() throws Exception {
		try {
			security.generateToken(SiteFixture.ADMIN_USER, "wrong", null, null, "5");
			fail();
		} catch (AdminException expected) {
		}
		try {
			// A lifetime of "0" minutes is refused as well as a wrong password.
			security.generateToken(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD, null, null, "0");
			fail();
		} catch (AdminException expected) {
		}
	}

	@Test(expected = InvalidTokenException.class)
	public void refusesAnExpiredToken() throws Exception {
		// Encrypts a token by hand in the same plain format, with an expiration one minute in the
		// past.
		tokens.validateToken(tokens.encrypt(SiteFixture.ADMIN_USER + (System.currentTimeMillis() - 60000L)), null);
	}

	@Test(expected = InvalidTokenException.class)
	public void refusesATamperedToken() throws Exception {
		String token = security.generateToken(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD, null, null, "5")
				.getTokenString();
		// Replaces the middle character with 'A', or with 'B' when it already is 'A', so the token
		// differs in exactly one place.
		char last = token.charAt(token.length() / 2);
		tokens.validateToken(token.substring(0, token.length() / 2) + (last == 'A' ? 'B' : 'A')
				+ token.substring(token.length() / 2 + 1), null);
	}
}
