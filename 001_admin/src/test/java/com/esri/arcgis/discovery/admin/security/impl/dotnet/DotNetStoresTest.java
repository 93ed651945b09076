/*
 * Exercises the ASP_NET user and role stores named by a membership provider. Setup first checks
 * through the site's security manager that the configuration passes, and only then builds the
 * stores from it. The tests add, change, search, page, validate and delete users and roles, and
 * link users to roles from either side. Each test prefixes every name with a fresh nanoTime value,
 * so entries left behind by earlier tests or runs in the same provider do not collide. Nothing is
 * deleted afterwards, so totals are measured relative to a count taken at the start.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The .NET user and role stores, configured and tested through the site's security manager, answered by the
 * engine's membership provider (the stand-in).
 */
public class DotNetStoresTest {

	/**
	 * Built anew before each test from the same provider configuration as roles.
	 */
	private UserStore users;
	private RoleStore roles;
	/**
	 * Unique per test, so lookups, searches and totals see only what this test added.
	 */
	private String prefix;

	@Before
	public void setUp() throws Exception {
		// No properties map; the provider is named by the third argument alone.
		IdentityStoreConfig config = new IdentityStoreConfig(IdentityStoreType.ASP_NET, null, "TestMembershipProvider");
		// The same config serves as both the user store config and the role store config.
		assertTrue(SiteFixture.site().getSecurityManager().testIdentityStoreConfig(config, config));
		users = IdentityStoreFactory.getUserStore(config);
		roles = IdentityStoreFactory.getRoleStore(config);
		prefix = "net" + System.nanoTime();
	}

	@Test
	public void addsUpdatesAndDeletesUsers() throws Exception {
		assertFalse(users.isReadOnly());
		User user = new User(prefix + "u", "pw1");
		user.setFullname("U One");
		users.addUser(user);
		assertEquals("U One", users.getUser(prefix + "u").getFullname());

		// The update carries no password, yet pw1 still validates afterwards, so an update without
		// a password keeps the stored one.
		User changed = new User(prefix + "u");
		changed.setFullname("U Two");
		users.updateUser(changed);
		assertEquals("U Two", users.getUser(prefix + "u").getFullname());
		assertTrue(users.validateUser(prefix + "u", "pw1"));

		users.deleteUser(prefix + "u");
		assertNull(users.getUser(prefix + "u"));
		// Deleting a user that is already gone throws rather than being ignored.
		try {
			users.deleteUser(prefix + "u");
			fail();
		} catch (AGSSecurityException expected) {
		}
	}

	@Test
	public void searchesAndPagesUsers() throws Exception {
		// Taken first because users from other tests may already exist, so only the growth of 2 is
		// checked.
		long total = users.getTotalUsers();
		users.addUser(new User(prefix + "a", "pw"));
		users.addUser(new User(prefix + "b", "pw"));
		assertEquals(total + 2, users.getTotalUsers());

		List<User> found = new ArrayList<User>();
		// Both new users match the prefix; limit 1 returns "a" first, and true because "b"
		// remains.
		assertTrue(users.getAllUsers(found, prefix, 1));
		assertEquals(prefix + "a", found.get(0).getUsername());
		found.clear();
		// One page of total + 2 starting at 0 holds every user, the new two included.
		users.getAllUsers(found, 0, (int) total + 2);
		assertEquals(total + 2, found.size());
	}

	@Test
	public void validatesPasswords() throws Exception {
		users.addUser(new User(prefix + "p", "right-pw"));
		assertTrue(users.validateUser(prefix + "p", "right-pw"));
		assertFalse(users.validateUser(prefix + "p", "wrong-pw"));
		assertFalse(users.validateUser(prefix + "nobody", "right-pw"));
	}

	@Test
	public void addsSearchesAndDeletesRoles() throws Exception {
		Role role = new Role(prefix + "r");
		role.setDescription("one");
		roles.addRole(role);
		role.setDescription("two");
		// The same Role object, with its description changed, is what gets updated.
		roles.updateRole(role);
		assertEquals("two", roles.getRole(prefix + "r").getDescription());

		List<Role> found = new ArrayList<Role>();
		// Only one role carries this prefix, so a limit of 5 returns it and false.
		assertFalse(roles.getAllRoles(found, prefix, 5));
		assertEquals(1, found.size());

		roles.deleteRole(prefix + "r");
		assertNull(roles.getRole(prefix + "r"));
	}

	@Test
	public void assignsAndRemovesRoleMembers() throws Exception {
		users.addUser(new User(prefix + "m", "pw"));
		roles.addRole(new Role(prefix + "editors"));
		roles.addRole(new Role(prefix + "viewers"));

		// Membership is added once from the role side and once from the user side; both must show
		// up in getRolesForUser.
		roles.addUsersToRole(prefix + "editors", Arrays.asList(prefix + "m"));
		roles.assignRoles(prefix + "m", Arrays.asList(prefix + "viewers"));
		List<String> names = new ArrayList<String>();
		// Limit 1 over the sorted roles editors, viewers returns editors, and true because viewers
		// remains.
		assertTrue(roles.getRolesForUser(prefix + "m", names, prefix, 1));
		assertEquals(Arrays.asList(prefix + "editors"), names);
		names.clear();
		// A limit of -1 returns all members.
		roles.getUsersWithinRole(prefix + "viewers", names, null, -1);
		assertEquals(Arrays.asList(prefix + "m"), names);

		roles.removeUsersFromRole(prefix + "editors", Arrays.asList(prefix + "m"));
		// removeRoles is the user-side mirror of removeUsersFromRole; after both calls the user
		// has no roles.
		roles.removeRoles(prefix + "m", Arrays.asList(prefix + "viewers"));
		names.clear();
		roles.getRolesForUser(prefix + "m", names, null, -1);
		assertTrue(names.isEmpty());
		try {
			// Assigning a role that was never added throws AGSSecurityException.
			roles.assignRoles(prefix + "m", Arrays.asList(prefix + "missing"));
			fail();
		} catch (AGSSecurityException expected) {
		}
	}
}
