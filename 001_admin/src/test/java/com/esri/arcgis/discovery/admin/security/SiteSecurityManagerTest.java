package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Privileges, permissions and the authorization checks on them, the security and token configuration, the primary
 * site administrator and password resets, as the site's security manager runs them.
 */
public class SiteSecurityManagerTest {

	private SiteManager site;
	private SiteSecurityManager security;
	private String prefix;

	@Before
	public void setUp() throws Exception {
		site = SiteFixture.site();
		security = site.getSecurityManager();
		prefix = "ssm" + System.nanoTime();
	}

	/** Adds a built-in user with the given password, in a new role. */
	private void addUserInRole(String user, String password, String role) throws Exception {
		security.getUserStore().addUser(new User(user, password));
		security.getRoleStore().addRole(new Role(role));
		security.getRoleStore().addUsersToRole(role, Arrays.asList(user));
	}

	@Test
	public void assignsListsAndRemovesPrivileges() throws Exception {
		addUserInRole(prefix + "u", "pw", prefix + "publishers");
		security.assignPrivilege(prefix + "publishers", Privilege.PUBLISH);

		assertEquals(Privilege.PUBLISH, security.getPrivilegeForRole(prefix + "publishers"));
		assertEquals(Privilege.PUBLISH, security.computePrivilegeForUser(prefix + "u"));
		List<String> roles = new ArrayList<String>();
		security.getRolesByPrivilege(roles, Privilege.PUBLISH);
		assertTrue(roles.contains(prefix + "publishers"));

		security.removePrivilege(prefix + "publishers");
		assertEquals(Privilege.ACCESS, security.getPrivilegeForRole(prefix + "publishers"));
	}

	@Test
	public void administerOutranksOtherPrivileges() throws Exception {
		security.assignPrivilege(prefix + "a", Privilege.ADMINISTER);
		security.assignPrivilege(prefix + "p", Privilege.PUBLISH);
		assertEquals(Privilege.ADMINISTER, security.getPrivilegeForRoles(Arrays.asList(prefix + "p", prefix + "a")));
		assertEquals(Privilege.ADMINISTER, security.computePrivilegeForUser(SiteFixture.ADMIN_USER));
	}

	@Test
	public void addsChecksAndCleansPermissions() throws Exception {
		PermissionManager permissions = site.getPermissionManager();
		Resource folder = new Resource(prefix + "folder");
		permissions.addPermission(new Permission(prefix + "viewers", new PermissionRule(true), folder, null));

		assertTrue(permissions.checkPermission(prefix + "viewers", folder, null));
		assertFalse(permissions.checkPermission(prefix + "others", folder, null));
		assertEquals(1, permissions.getAllPermissions(folder).length);
		assertTrue(Arrays.asList(permissions.getAllPrincipals()).contains(prefix + "viewers"));

		permissions.cleanPermission(folder);
		assertFalse(permissions.checkPermission(prefix + "viewers", folder, null));
	}

	@Test
	public void authorizesByPermissionOrPrivilege() throws Exception {
		addUserInRole(prefix + "viewer", "pw", prefix + "viewers");
		addUserInRole(prefix + "publisher", "pw", prefix + "publishers");
		addUserInRole(prefix + "other", "pw", prefix + "others");
		security.assignPrivilege(prefix + "publishers", Privilege.PUBLISH);
		Resource folder = new Resource(prefix + "folder");
		site.getPermissionManager().addPermission(
				new Permission(prefix + "viewers", new PermissionRule(true), folder, null));

		assertTrue(security.authorize(prefix + "viewer", Arrays.asList(prefix + "viewers"), folder, null));
		assertTrue(security.authorize(prefix + "publisher", Arrays.asList(prefix + "publishers"), folder, null));
		boolean secured = security.getSecurityConfig().isSecurityEnabled();
		assertEquals(!secured, security.authorize(prefix + "other", Arrays.asList(prefix + "others"), folder, null));
		assertEquals(secured ? 1 : 2, security.getAuthorizedResources(prefix + "viewer", Arrays.asList(prefix + "viewers"),
				new Resource[] { folder, new Resource(prefix + "closed") }).length);
	}

	@Test
	public void updatesTheSecurityConfig() throws Exception {
		SecurityConfig old = security.getSecurityConfig();
		SecurityConfig config = new SecurityConfig();
		config.setIsSecurityEnabled(true);
		config.setAuthTier(AuthenticationTier.GIS_SERVER);
		config.setSslEnabled(old.isSslEnabled());
		config.setHttpEnabled(old.isHttpEnabled());
		config.setVirtualDirsSecurityEnabled(!old.isVirtualDirsSecurityEnabled());
		security.updateSecurityConfig(config);

		SecurityConfig stored = security.getSecurityConfig();
		assertEquals(!old.isVirtualDirsSecurityEnabled(), stored.isVirtualDirsSecurityEnabled());
		assertEquals(AuthenticationTier.GIS_SERVER, stored.getAuthTier());
		assertEquals(old.getUserStoreConfig(), stored.getUserStoreConfig());
	}

	@Test
	public void refusesASecurityConfigWithoutAuthenticationTier() throws Exception {
		SecurityConfig config = new SecurityConfig();
		config.setIsSecurityEnabled(true);
		try {
			security.updateSecurityConfig(config);
			fail();
		} catch (AdminException expected) {
		}
	}

	@Test
	public void updatesTheTokenConfig() throws Exception {
		TokenManagerConfig current = security.getConfigStore().getTokenManagerConfig();
		Map<String, String> props = new HashMap<String, String>(current.getAllProperties());
		props.put(TokenManagerConfig.SHORT_TIMEOUT, prefix);
		security.updateTokenConfig(new TokenManagerConfig(current.getType(), props));
		assertEquals(prefix, security.getConfigStore().getTokenManagerConfig().getProperty(TokenManagerConfig.SHORT_TIMEOUT));
	}

	@Test
	public void disablesAndEnablesThePrimarySiteAdministrator() throws Exception {
		addUserInRole(prefix + "admin", "pw", prefix + "admins");
		security.assignPrivilege(prefix + "admins", Privilege.ADMINISTER);
		try {
			security.disableSuperUserAccount();
			assertFalse(security.validateUser(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
			assertTrue(security.validateUser(prefix + "admin", "pw"));
		} finally {
			security.enableSuperUserAccount();
		}
		assertTrue(security.validateUser(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
	}

	@Test
	public void resetsAPublishersPassword() throws Exception {
		User user = new User(prefix + "r", "old-pw");
		user.setSecretQuestion("pet?");
		user.setSecretAnswer("cat");
		security.getUserStore().addUser(user);
		security.getRoleStore().addRole(new Role(prefix + "publishers"));
		security.getRoleStore().addUsersToRole(prefix + "publishers", Collections.singletonList(prefix + "r"));
		security.assignPrivilege(prefix + "publishers", Privilege.PUBLISH);

		try {
			security.resetUserPassword(prefix + "r", "dog");
			fail();
		} catch (AdminException expected) {
		}
		security.resetUserPassword(prefix + "r", "cat");

		ServerDirectory dir = site.getSystemManager().getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
		File file = new File(dir.getDirectoryPath(), prefix + "r");
		String newPassword = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		assertFalse(security.validateUser(prefix + "r", "old-pw"));
		assertTrue(security.validateUser(prefix + "r", newPassword));
	}
}
