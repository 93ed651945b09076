/*
 * Exercises the user and role stores of the fixture site's security manager. It covers add,
 * update, get and delete, prefix searches with a result limit, role membership from both the role
 * side and the user side, and password checks through the security manager. Each test makes its
 * own name prefix from System.nanoTime, so its searches match only the entries it created, even
 * though most tests leave their users and roles in the store.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Users and roles in the site's built-in identity store.
 */
public class FSIdentityStoreTest {

	private SiteSecurityManager security;
	private UserStore users;
	private RoleStore roles;
	private String prefix;

	@Before
	public void setUp() throws Exception {
		security = SiteFixture.site().getSecurityManager();
		users = security.getUserStore();
		roles = security.getRoleStore();
		// A prefix unique to this test run keeps names from colliding with entries that earlier
		// tests left in the same site.
		prefix = "fs" + System.nanoTime();
	}

	@Test
	public void addsUpdatesAndDeletesUsers() throws Exception {
		User user = new User(prefix + "u", "secret1");
		user.setEmail("u@example.com");
		users.addUser(user);
		assertEquals("u@example.com", users.getUser(prefix + "u").getEmail());

		// The update carries no password and only a new email, and the stored user afterwards
		// shows that email.
		User changed = new User(prefix + "u");
		changed.setEmail("v@example.com");
		users.updateUser(changed);
		assertEquals("v@example.com", users.getUser(prefix + "u").getEmail());

		users.deleteUser(prefix + "u");
		// A deleted or unknown user comes back as null, not as an exception.
		assertNull(users.getUser(prefix + "u"));
	}

	@Test
	public void refusesADuplicateUser() throws Exception {
		users.addUser(new User(prefix + "dup", "secret1"));
		try {
			users.addUser(new User(prefix + "dup", "secret2"));
			fail();
		} catch (AGSSecurityException expected) {
		}
	}

	@Test
	public void searchesUsersByPrefix() throws Exception {
		// The total is taken first because the store already holds the admin and other tests'
		// users, so only the increase is checked.
		long total = users.getTotalUsers();
		users.addUser(new User(prefix + "a", "pw"));
		users.addUser(new User(prefix + "b", "pw"));
		assertEquals(total + 2, users.getTotalUsers());

		List<User> found = new ArrayList<User>();
		// The boolean reports that more matches exist than the limit allows. With two matches and
		// a limit of 1, one user comes back and the result is true. With a limit of 10, both come
		// back and the result is false.
		assertTrue(users.getAllUsers(found, prefix, 1));
		assertEquals(1, found.size());
		found.clear();
		assertFalse(users.getAllUsers(found, prefix, 10));
		assertEquals(2, found.size());
	}

	@Test
	public void addsUpdatesSearchesAndDeletesRoles() throws Exception {
		roles.addRole(new Role(prefix + "r1"));
		Role role = new Role(prefix + "r1");
		role.setDescription("first");
		roles.updateRole(role);
		assertEquals("first", roles.getRole(prefix + "r1").getDescription());

		roles.addRole(new Role(prefix + "r2"));
		List<Role> found = new ArrayList<Role>();
		// Roles follow the same rule: both roles fit within 10, so the result is false.
		assertFalse(roles.getAllRoles(found, prefix, 10));
		assertEquals(2, found.size());

		roles.deleteRole(prefix + "r1");
		assertNull(roles.getRole(prefix + "r1"));
	}

	@Test
	public void assignsAndRemovesRoleMembers() throws Exception {
		users.addUser(new User(prefix + "m", "pw"));
		users.addUser(new User(prefix + "n", "pw"));
		users.addUser(new User(prefix + "o", "pw"));
		roles.addRole(new Role(prefix + "editors"));
		roles.addRole(new Role(prefix + "viewers"));
		List<String> members = Arrays.asList(prefix + "m", prefix + "n", prefix + "o");

		roles.addUsersToRole(prefix + "viewers", members);
		roles.addUsersToRole(prefix + "editors", members);
		List<String> names = new ArrayList<String>();
		// A limit of -1 returns every role here: both roles come back.
		roles.getRolesForUser(prefix + "m", names, null, -1);
		assertEquals(2, names.size());
		// the role stored second, so that each member holds a role stored before it
		String asked = names.get(1);
		names.clear();
		// With a limit of 1 against three members, one name comes back and the result is true.
		assertTrue(roles.getUsersWithinRole(asked, names, null, 1));
		assertEquals(1, names.size());
		assertTrue(members.contains(names.get(0)));
		names.clear();
		// With -1, all three members come back and the result is false.
		assertFalse(roles.getUsersWithinRole(asked, names, null, -1));
		assertEquals(3, names.size());

		// Membership is removed from both sides: from the role for editors, and from the user for
		// viewers. After both calls, m holds no role.
		roles.removeUsersFromRole(prefix + "editors", members);
		roles.removeRoles(prefix + "m", Arrays.asList(prefix + "viewers"));
		names.clear();
		roles.getRolesForUser(prefix + "m", names, null, -1);
		assertTrue(names.isEmpty());
	}

	@Test
	public void validatesPasswords() throws Exception {
		users.addUser(new User(prefix + "p", "right-pw"));
		assertTrue(security.validateUser(prefix + "p", "right-pw"));
		assertFalse(security.validateUser(prefix + "p", "wrong-pw"));
		// An unknown user gives false rather than an exception.
		assertFalse(security.validateUser(prefix + "nobody", "right-pw"));
		// The primary administrator that SiteFixture created is checked through the same call.
		assertTrue(security.validateUser(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
	}
}
