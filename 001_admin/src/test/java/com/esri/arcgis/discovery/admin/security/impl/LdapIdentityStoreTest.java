/*
 * Starts one in-memory LDAP directory for the whole class on a loopback port picked at random and
 * seeds it with three people and two groups. Each test then builds LDAP user or role stores
 * through the identity store factory from a settings map that points at that directory. The tests
 * only read from the directory, and every write call in them is expected to throw, so they can
 * share its contents in any order. Together they check lookups, prefix search, paging, password
 * checks by bind, group membership read from either side, read-only refusals and bad settings.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP identity stores, as the identity store factory creates them, against an in-memory directory on loopback.
 */
public class LdapIdentityStoreTest {

	/**
	 * Shared by every test: created and started in startDirectory, shut down in stopDirectory.
	 */
	private static InMemoryDirectoryServer server;
	private static String url;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port, which getListenPort reads back below; the null
		// socket factory keeps the default one.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0,
				null));
		// These are the credentials that ADMIN_USER and ADMIN_USER_PWD in props bind with; the
		// wrong-credentials test changes only the password so that this bind fails.
		config.addAdditionalBindCredentials("cn=admin", "adminpw");
		// A null schema turns off schema checking, so entries such as inetOrgPerson with a
		// memberOf value are accepted as written.
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		// Parents go in before their children, since the directory refuses an entry whose parent
		// DN does not exist.
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		// Each person gets cn "<name> Smith", mail "<name>@example.com" and password "<name>-pw";
		// bob's memberOf names viewers, while alice's and albert's name editors, matching the
		// member lists below.
		for (String name : new String[] { "alice", "albert", "bob" }) {
			server.add("dn: uid=" + name + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
					"uid: " + name, "cn: " + name + " Smith", "sn: Smith", "mail: " + name + "@example.com",
					"userPassword: " + name + "-pw", "memberOf: cn=" + (name.equals("bob") ? "viewers" : "editors")
							+ ",ou=groups,dc=example,dc=com");
		}
		server.add("dn: cn=editors,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: editors",
				"description: can edit", "member: uid=alice,ou=people,dc=example,dc=com",
				"member: uid=albert,ou=people,dc=example,dc=com");
		// The viewers group also lists uid=gone, which has no entry; the membership test still
		// expects only bob back from viewers.
		server.add("dn: cn=viewers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: viewers",
				"member: uid=bob,ou=people,dc=example,dc=com", "member: uid=gone,ou=people,dc=example,dc=com");
		// Listening starts only after seeding, so no store can connect to a half-filled directory.
		server.startListening();
		url = "ldap://127.0.0.1:" + server.getListenPort() + "/";
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
	}

	/**
	 * The URLs follow the LDAP URL form base?attribute?scope?filter; memberSetting picks how
	 * membership is read, from the member list of each group or from the memberOf values of each
	 * user.
	 */
	private static Map<String, String> props(String memberSetting, String memberValue) {
		Map<String, String> props = new HashMap<String, String>();
		props.put(ActiveDirectoryIdentityStore.LDAP_URL_FOR_USERS, url + "ou=people,dc=example,dc=com?uid?sub?(objectClass=inetOrgPerson)");
		props.put(ActiveDirectoryIdentityStore.LDAP_URL_FOR_ROLES, url + "ou=groups,dc=example,dc=com?cn?sub?(objectClass=groupOfNames)");
		props.put(ActiveDirectoryIdentityStore.USERNAME_ATTRIBUTE, "uid");
		props.put(ActiveDirectoryIdentityStore.ROLENAME_ATTRIBUTE, "cn");
		props.put(ActiveDirectoryIdentityStore.USER_FULLNAME_ATTRIBUTE, "cn");
		props.put(ActiveDirectoryIdentityStore.USER_EMAIL_ATTRIBUTE, "mail");
		props.put(ActiveDirectoryIdentityStore.ADMIN_USER, "cn=admin");
		props.put(ActiveDirectoryIdentityStore.ADMIN_USER_PWD, "adminpw");
		props.put(memberSetting, memberValue);
		return props;
	}

	private static UserStore userStore() throws Exception {
		// The user store always reads membership from the group side; the third argument of the
		// config is left null.
		return IdentityStoreFactory.getUserStore(new IdentityStoreConfig(IdentityStoreType.LDAP,
				props(ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES, "member"), null));
	}

	private static RoleStore roleStore(String memberSetting, String memberValue) throws Exception {
		return IdentityStoreFactory.getRoleStore(new IdentityStoreConfig(IdentityStoreType.LDAP,
				props(memberSetting, memberValue), null));
	}

	@Test
	public void findsAndPagesUsers() throws Exception {
		UserStore store = userStore();
		// Full name and email come from cn and mail, as set by USER_FULLNAME_ATTRIBUTE and
		// USER_EMAIL_ATTRIBUTE.
		User alice = store.getUser("alice");
		assertEquals("alice Smith", alice.getFullname());
		assertEquals("alice@example.com", alice.getEmail());
		assertNull(store.getUser("nobody"));
		// All three entries under ou=people match the inetOrgPerson filter.
		assertEquals(3, store.getTotalUsers());

		List<User> users = new ArrayList<User>();
		// "AL" matches albert and alice regardless of case, returned sorted by name; false because
		// 2 matches fit within the limit of 10.
		assertFalse(store.getAllUsers(users, "AL", 10));
		assertEquals(Arrays.asList("albert", "alice"), names(users));

		users.clear();
		// Start 1, count 1 over the sorted list albert, alice, bob returns alice, and true because
		// bob remains.
		assertTrue(store.getAllUsers(users, 1, 1));
		assertEquals(Arrays.asList("alice"), names(users));
	}

	@Test
	public void validatesPasswordsByBinding() throws Exception {
		UserStore store = userStore();
		// The password is checked by binding as the user; an empty password must come back false,
		// because an LDAP simple bind with an empty password counts as an unauthenticated bind.
		assertTrue(store.validateUser("bob", "bob-pw"));
		assertFalse(store.validateUser("bob", "alice-pw"));
		assertFalse(store.validateUser("bob", ""));
		// An unknown user gives false rather than an exception.
		assertFalse(store.validateUser("nobody", "bob-pw"));
	}

	@Test
	public void findsAndPagesRoles() throws Exception {
		RoleStore store = roleStore(ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES, "member");
		assertEquals("can edit", store.getRole("editors").getDescription());
		assertEquals(2, store.getTotalRoles());
		List<Role> roles = new ArrayList<Role>();
		// An empty filter matches both groups; a limit of 1 returns editors first, and true
		// because viewers is left over.
		assertTrue(store.getAllRoles(roles, "", 1));
		assertEquals("editors", roles.get(0).getRolename());
		roles.clear();
		// Start 1 with room for 5 returns just viewers, and false because nothing follows.
		assertFalse(store.getAllRoles(roles, 1, 5));
		assertEquals("viewers", roles.get(0).getRolename());
	}

	@Test
	public void readsMembersFromRolesOrFromUsers() throws Exception {
		// Both membership modes run the same assertions, so reading member lists on groups and
		// memberOf on users must give the same answers for this data.
		for (RoleStore store : new RoleStore[] { roleStore(ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES, "member"),
				roleStore(ActiveDirectoryIdentityStore.MEMBER_OF_ATTRIBUTE_IN_USERS, "memberOf") }) {
			List<String> names = new ArrayList<String>();
			// Limit 1 over editors (albert, alice sorted) returns albert, and true because alice
			// remains.
			assertTrue(store.getUsersWithinRole("editors", names, null, 1));
			assertEquals(Arrays.asList("albert"), names);
			names.clear();
			// The filter "ali" leaves only alice; a limit of 0 still returns her, so 0 does not
			// mean an empty page.
			assertFalse(store.getUsersWithinRole("editors", names, "ali", 0));
			assertEquals(Arrays.asList("alice"), names);
			names.clear();
			assertFalse(store.getUsersWithinRole("viewers", names, null, 0));
			assertEquals(Arrays.asList("bob"), names);
			names.clear();
			assertFalse(store.getRolesForUser("bob", names, null, 0));
			assertEquals(Arrays.asList("viewers"), names);
		}
	}

	@Test
	public void isReadOnly() throws Exception {
		RoleStore store = roleStore(ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES, "member");
		// Write calls fail with UnsupportedOperationException, not AGSSecurityException, on both
		// the role store and the user store.
		assertTrue(store.isReadOnly());
		try {
			store.addUsersToRole("viewers", Arrays.asList("alice"));
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			userStore().addUser(new User("carol", "carol-pw"));
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void refusesWrongAdminCredentialsAndMissingSettings() throws Exception {
		Map<String, String> props = props(ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES, "member");
		// Only the admin password is wrong; the factory fails while building the store, so it has
		// to bind during creation.
		props.put(ActiveDirectoryIdentityStore.ADMIN_USER_PWD, "wrong");
		try {
			IdentityStoreFactory.getUserStore(new IdentityStoreConfig(IdentityStoreType.LDAP, props, null));
			fail();
		} catch (AGSSecurityException expected) {
		}
		props = props(ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES, "member");
		// Without the username attribute, testConnection refuses the settings before any search.
		props.remove(ActiveDirectoryIdentityStore.USERNAME_ATTRIBUTE);
		try {
			new LdapIdentityStore().testConnection(props);
			fail();
		} catch (AGSSecurityException expected) {
		}
	}

	@Test
	public void activeDirectoryStoreRequiresItsLdapUrls() throws Exception {
		try {
			// An empty map has no LDAP URLs for users or roles, which the Active Directory store
			// refuses.
			new ActiveDirectoryIdentityStore().testConnection(new HashMap<String, String>());
			fail();
		} catch (AGSSecurityException expected) {
		}
	}

	/**
	 * Reduces users to their usernames, in list order, so that order can be compared directly.
	 */
	private static List<String> names(List<User> users) {
		List<String> names = new ArrayList<String>();
		for (User user : users) {
			names.add(user.getUsername());
		}
		return names;
	}
}
