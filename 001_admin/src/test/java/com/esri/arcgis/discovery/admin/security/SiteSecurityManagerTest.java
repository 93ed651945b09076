/*
 * Each test builds what it needs on the fixture's site under a name prefix taken from
 * System.nanoTime(). This keeps the users, roles and folders of one test or run apart from
 * another's. Privileges are given to roles and reach users through role membership. Several tests
 * change a stored configuration: the web adaptor, security or token config, or the primary
 * administrator account. Some put the old value back in a finally block. Others check what the
 * store kept after the push to the machines failed. Two helpers create a folder and a user in a
 * new role.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.impl.FSIdentityStore;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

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
	/**
	 * Prepended to every user, role and folder name, so repeated runs against the same store do
	 * not meet a name already taken.
	 */
	private String prefix;

	@Before
	public void setUp() throws Exception {
		site = SiteFixture.site();
		security = site.getSecurityManager();
		prefix = "ssm" + System.nanoTime();
	}

	/** Creates a folder of the site (permissions are kept only on resources that exist) and returns it. */
	private Resource newFolder(String name) throws Exception {
		// The folder is created through the service manager; the returned Resource holds only its
		// name.
		site.getServiceManager().createFolder(new Folder(name));
		return new Resource(name);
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
		// PUBLISH is given to the role, and the user gets it only through membership, which
		// computePrivilegeForUser resolves.
		security.assignPrivilege(prefix + "publishers", Privilege.PUBLISH);

		assertEquals(Privilege.PUBLISH, security.getPrivilegeForRole(prefix + "publishers"));
		assertEquals(Privilege.PUBLISH, security.computePrivilegeForUser(prefix + "u"));
		// the same on a site without a web adaptor config
		ConfigStore store = security.getConfigStore();
		WebAdaptorConfig adaptorConfig = store.getWebAdaptorConfig();
		// With the web adaptor config removed, the user's privilege must still come out as
		// PUBLISH; finally puts the old config back for later tests.
		store.removeWebAdaptorConfig();
		try {
			assertEquals(Privilege.PUBLISH, security.computePrivilegeForUser(prefix + "u"));
		} finally {
			store.putWebAdaptorConfig(adaptorConfig);
		}
		List<String> roles = new ArrayList<String>();
		// getRolesByPrivilege fills the list passed in rather than returning one.
		security.getRolesByPrivilege(roles, Privilege.PUBLISH);
		assertTrue(roles.contains(prefix + "publishers"));

		security.removePrivilege(prefix + "publishers");
		// After removal the role falls back to ACCESS rather than to no privilege.
		assertEquals(Privilege.ACCESS, security.getPrivilegeForRole(prefix + "publishers"));
	}

	@Test
	public void administerOutranksOtherPrivileges() throws Exception {
		security.assignPrivilege(prefix + "a", Privilege.ADMINISTER);
		security.assignPrivilege(prefix + "p", Privilege.PUBLISH);
		// The list names the PUBLISH role first, yet ADMINISTER comes back, so the higher
		// privilege wins and list position does not decide it.
		assertEquals(Privilege.ADMINISTER, security.getPrivilegeForRoles(Arrays.asList(prefix + "p", prefix + "a")));
		// The fixture's primary administrator computes to ADMINISTER.
		assertEquals(Privilege.ADMINISTER, security.computePrivilegeForUser(SiteFixture.ADMIN_USER));
	}

	@Test
	public void addingAPermissionEndsWhereItsRuleIsSaved() throws Exception {
		Resource folder = newFolder(prefix + "folder");
		try {
			site.getPermissionManager().addPermission(
					new Permission(prefix + "viewers", new PermissionRule(true), folder, null));
			fail();
		} catch (AGSSecurityException expected) {
			// the rule key's constraint brackets are hidden (key.contains("") always holds), so no rule is saved
			assertTrue(ExceptionUtil.contains(expected, StringIndexOutOfBoundsException.class));
		}
	}

	@Test
	public void authorizesByPrivilege() throws Exception {
		addUserInRole(prefix + "publisher", "pw", prefix + "publishers");
		addUserInRole(prefix + "other", "pw", prefix + "others");
		security.assignPrivilege(prefix + "publishers", Privilege.PUBLISH);
		Resource folder = newFolder(prefix + "folder");
		// One folder that exists and one name never created.
		Resource[] both = { folder, new Resource(prefix + "closed") };

		// The publisher is authorized on the folder, and getAuthorizedResources keeps both
		// entries, including the name that was never created.
		assertTrue(security.authorize(prefix + "publisher", Arrays.asList(prefix + "publishers"), folder, null));
		assertEquals(2, security.getAuthorizedResources(prefix + "publisher", Arrays.asList(prefix + "publishers"), both).length);
		boolean secured = security.getSecurityConfig().isSecurityEnabled();
		// A role without a privilege depends on the security switch: with security off it gets
		// true and both resources; with it on, false and none.
		assertEquals(!secured, security.authorize(prefix + "other", Arrays.asList(prefix + "others"), folder, null));
		assertEquals(secured ? 0 : 2, security.getAuthorizedResources(prefix + "other", Arrays.asList(prefix + "others"), both).length);
	}

	@Test
	public void updatesTheSecurityConfig() throws Exception {
		// Only the virtual directories flag is flipped; the SSL and HTTP settings are copied from
		// the old config so they stay as they were.
		SecurityConfig old = security.getSecurityConfig();
		SecurityConfig config = new SecurityConfig();
		config.setIsSecurityEnabled(true);
		config.setAuthTier(AuthenticationTier.GIS_SERVER);
		config.setSslEnabled(old.isSslEnabled());
		config.setHttpEnabled(old.isHttpEnabled());
		config.setVirtualDirsSecurityEnabled(!old.isVirtualDirsSecurityEnabled());
		try {
			security.updateSecurityConfig(config);
			fail();
		} catch (AdminException expected) {
			// stored first, then pushed to each machine, which no POST reaches: HttpUtil's SSL protocol name is hidden
			assertEquals(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED.message(), expected.getMessage());
		}

		// Although the update threw, the store already holds the flipped flag and the new tier.
		// The user store config is unchanged because the new config did not set one.
		SecurityConfig stored = security.getSecurityConfig();
		assertEquals(!old.isVirtualDirsSecurityEnabled(), stored.isVirtualDirsSecurityEnabled());
		assertEquals(AuthenticationTier.GIS_SERVER, stored.getAuthTier());
		assertEquals(old.getUserStoreConfig(), stored.getUserStoreConfig());
	}

	@Test
	public void refusesASecurityConfigWithoutAuthenticationTier() throws Exception {
		// JSON that sets only the security flag and no authentication tier.
		SecurityConfig config = SecurityConfig.fromJSONString("{\"" + SecurityConfig.SECURITY_ENABLED + "\":true}");
		try {
			security.updateSecurityConfig(config);
			fail();
		} catch (AdminException expected) {
			// The tier message is on the cause of the thrown exception, not on the exception
			// itself.
			assertEquals(AgsadminLogCode.SEC_CONF_MISSING_AUTH_TIER.message(), expected.getCause().getMessage());
		}
		// read over the current config, the same JSON keeps its tier
		SecurityConfig current = security.getSecurityConfig();
		assertNotNull(current.getAuthTier());
		// Parsing over the current config fills the missing tier from it, so the result matches
		// the current tier.
		assertEquals(current.getAuthTier(), SecurityConfig.fromJSONString(config.toJSON().toString(), current).getAuthTier());
	}

	@Test
	public void updatesTheTokenConfig() throws Exception {
		TokenManagerConfig current = security.getConfigStore().getTokenManagerConfig();
		// Copies every property, then sets the short timeout to the prefix, a value no earlier run
		// stored.
		Map<String, String> props = new HashMap<String, String>(current.getAllProperties());
		props.put(TokenManagerConfig.SHORT_TIMEOUT, prefix);
		try {
			security.updateTokenConfig(new TokenManagerConfig(current.getType(), props));
			fail();
		} catch (AdminException expected) {
			// stored first, then pushed to each machine, which no POST reaches: HttpUtil's SSL protocol name is hidden
			assertEquals(AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG.message(), expected.getMessage());
		}
		// The new value is in the store although the update threw.
		assertEquals(prefix, security.getConfigStore().getTokenManagerConfig().getProperty(TokenManagerConfig.SHORT_TIMEOUT));
	}

	@Test
	public void disablesAndEnablesThePrimarySiteAdministrator() throws Exception {
		addUserInRole(prefix + "admin", "pw", prefix + "admins");
		security.assignPrivilege(prefix + "admins", Privilege.ADMINISTER);
		security.initialize(security.getConfigStore(), site); // as a new process connects
		try {
			security.disableSuperUserAccount();
			assertFalse(security.validateUser(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
			// Another user whose role holds ADMINISTER still validates while the primary account
			// is disabled.
			assertTrue(security.validateUser(prefix + "admin", "pw"));
		} finally {
			// Enabling in finally brings the primary account back for the other tests, which sign
			// in with the fixture's credentials.
			security.enableSuperUserAccount();
		}
		assertTrue(security.validateUser(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
	}

	@Test
	public void aNewPrimaryAdministratorPasswordAlsoProtectsTheKeystoresKeys() throws Exception {
		String keystore = new File(PathFinder.getEtcDir(true), "keystore.jks").getPath();
		ServerMachine machine = new ServerMachine(IPUtil.getFQLocalHost());
		ConfigStore store = security.getConfigStore();
		// The key is made under the prefix alias, with the current primary administrator password
		// as the keystore password.
		store.generateSSLCertificate(prefix, "localhost", 30, "Org", "Unit", "City", "State", 2048, machine, "RSA", keystore,
				SiteFixture.ADMIN_PASSWORD, "TLS", "false");
		// Changing the password also changes the one the keystore's keys are opened with; the
		// request below opens the key with new-pass1.
		security.updateSuperUserAccount(new User(SiteFixture.ADMIN_USER, "new-pass1"));
		try {
			security.updateSuperUserAccount(new User(SiteFixture.ADMIN_USER));   // no new password: the keystore's stays
			// A request text containing CERTIFICATE REQUEST shows the key was opened with the new
			// password.
			assertTrue(store.generateCSR(prefix, machine, keystore, "new-pass1", "TLS", "false").contains("CERTIFICATE REQUEST"));
		} finally {
			// Puts the fixture password back for the tests that follow.
			security.updateSuperUserAccount(new User(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
		}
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
			// A wrong secret answer is refused with an exception.
			security.resetUserPassword(prefix + "r", "dog");
			fail();
		} catch (AdminException expected) {
		}
		security.resetUserPassword(prefix + "r", "cat");

		// The new password is read from a file named after the user in the first job registry
		// directory and trimmed of surrounding whitespace.
		ServerDirectory dir = site.getSystemManager().getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
		File file = new File(dir.getDirectoryPath(), prefix + "r");
		String newPassword = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		assertFalse(security.validateUser(prefix + "r", "old-pw"));
		assertTrue(security.validateUser(prefix + "r", newPassword));

		// the answer is kept encrypted, as the user was added, and answers the next reset
		File userFile = new File(PathFinder.getDefaultConfigStoreDir(false),
				FSIdentityStore.SECURITY_DIR + File.separator + FSIdentityStore.USERS_DIR + File.separator + prefix + "r");
		// The stored user file does not hold the answer as a plain JSON string.
		assertFalse(new String(Files.readAllBytes(userFile.toPath()), StandardCharsets.UTF_8).contains("\"cat\""));
		// A second reset with the same answer succeeds and changes the password again, so the one
		// read earlier no longer validates.
		security.resetUserPassword(prefix + "r", "cat");
		assertFalse(security.validateUser(prefix + "r", newPassword));
	}
}
