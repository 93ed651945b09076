/*
 * Reads users and roles from an LDAP directory through JNDI and never writes to it; every write
 * method throws UnsupportedOperationException. initialize must run first: it checks the settings
 * with testConnection, then stores the attribute names and parses the users and roles LDAP URLs
 * into LdapSearch objects that every lookup uses. Each search opens its own connection bound as
 * the admin user (anonymously if no admin user or password is set), reads every page of results
 * and closes the connection. Listing methods sort the whole result by name and then slice it with
 * addPage or filter it with addNames. Role membership comes from the roles' member attribute when
 * it is set, otherwise from the users' member-of attribute.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.ADMIN_USER;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.ADMIN_USER_PWD;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.LDAP_URL_FOR_ROLES;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.LDAP_URL_FOR_USERS;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.MEMBER_ATTRIBUTE_IN_ROLES;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.MEMBER_OF_ATTRIBUTE_IN_USERS;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.ROLENAME_ATTRIBUTE;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.USERNAME_ATTRIBUTE;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.USER_EMAIL_ATTRIBUTE;
import static com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore.USER_FULLNAME_ATTRIBUTE;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * A read-only user and role store on an LDAP directory, reached over JNDI.
 * <p>
 * Users and roles are found with LDAP URLs (<code>ldap://host:port/baseDN?attributes?scope?filter</code>);
 * the members of a role are the user DNs in its member attribute, or the role DNs in the users' member-of
 * attribute. Its settings have the names of its sibling ActiveDirectoryIdentityStore's.
 */
public class LdapIdentityStore implements UserStore, RoleStore {

	/**
	 * Read into the description of both users and roles; unlike the other attribute names it
	 * cannot be configured.
	 */
	private static final String DESCRIPTION_ATTRIBUTE = "description";
	/**
	 * Default filter when an LDAP URL gives none; it is ANDed with the name clauses built in the
	 * search methods.
	 */
	private static final String ALL_ENTRIES = "(objectClass=*)";

	/**
	 * Used only to encrypt and decrypt the admin password setting.
	 */
	private Cryptographer cryptographer = new Cryptographer();

	/**
	 * Set by initialize and null until then; the four role fields below stay null when no roles
	 * URL is configured, and a membership attribute not given in the settings stays null.
	 */
	private String adminUser = null;
	private String adminPassword = null;
	private String usernameAttribute = null;
	private String rolenameAttribute = null;
	private String memberAttribute = null;
	private String userMemberOfAttribute = null;
	private String fullnameAttribute = null;
	private String emailAttribute = null;
	private LdapSearch userSearch = null;
	private LdapSearch roleSearch = null;

	/**
	 * The parts of an LDAP URL: server, base DN, scope and filter.
	 */
	private static class LdapSearch {
		String serverUrl;
		LdapName base;
		int scope = SearchControls.SUBTREE_SCOPE;
		String filter = ALL_ENTRIES;

		LdapSearch(String url) throws Exception {
			int slash = url.indexOf('/', url.indexOf("//") + 2);
			if (!url.toLowerCase().startsWith("ldap") || url.indexOf("//") < 0 || slash < 0) {
				throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
			}
			serverUrl = url.substring(0, slash + 1);
			// The -1 limit keeps empty parts, so positions stay fixed: base DN, attributes (not
			// used), scope, filter; "dc=x?uid??(cn=a)" gives four parts with an empty scope.
			String[] parts = url.substring(slash + 1).split("\\?", -1);
			// The DN is URL-decoded so escapes such as %20 become characters; LdapName throws on a
			// malformed DN.
			base = new LdapName(URLDecoder.decode(parts[0], "UTF-8"));
			// "base" and "one" pick object and one-level scope; "sub", an empty scope or anything
			// else keeps subtree.
			if (parts.length > 2 && parts[2].equalsIgnoreCase("base")) {
				scope = SearchControls.OBJECT_SCOPE;
			} else if (parts.length > 2 && parts[2].equalsIgnoreCase("one")) {
				scope = SearchControls.ONELEVEL_SCOPE;
			}
			// An empty or absent filter part keeps ALL_ENTRIES.
			if (parts.length > 3 && parts[3].length() > 0) {
				filter = URLDecoder.decode(parts[3], "UTF-8");
			}
		}
	}

	@Override
	public Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null) {
			return null;
		}
		// Works on a copy so the caller's map is unchanged; only the admin password entry is
		// encrypted.
		Map<String, String> encryptedProps = new HashMap<String, String>(props);
		Util.encryptKey(encryptedProps, ADMIN_USER_PWD, cryptographer);
		return encryptedProps;
	}

	@Override
	public Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null) {
			return null;
		}
		Map<String, String> decryptedProps = new HashMap<String, String>(props);
		Util.decryptKey(decryptedProps, ADMIN_USER_PWD, cryptographer);
		return decryptedProps;
	}

	@Override
	public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
		// Never returns false: a missing setting, a malformed URL or a failed bind all surface as
		// AGSSecurityException.
		try {
			require(props, LDAP_URL_FOR_USERS);
			require(props, USERNAME_ATTRIBUTE);
			// The roles URL is optional, but when it is present the role name attribute and at
			// least one of the two membership attributes are needed.
			if (props.containsKey(LDAP_URL_FOR_ROLES)) {
				require(props, ROLENAME_ATTRIBUTE);
				if (!props.containsKey(MEMBER_ATTRIBUTE_IN_ROLES) && !props.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS)) {
					throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP
							.params(MEMBER_ATTRIBUTE_IN_ROLES, MEMBER_OF_ATTRIBUTE_IN_USERS).message());
				}
				// Opening and closing a context binds as the admin user, which proves the server
				// is reachable and the credentials are accepted; the roles server is checked
				// before the users server.
				openContext(new LdapSearch(props.get(LDAP_URL_FOR_ROLES)).serverUrl, props.get(ADMIN_USER),
						props.get(ADMIN_USER_PWD)).close();
			}
			openContext(new LdapSearch(props.get(LDAP_URL_FOR_USERS)).serverUrl, props.get(ADMIN_USER),
					props.get(ADMIN_USER_PWD)).close();
			return true;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void initialize(Map<String, String> props) throws AGSSecurityException {
		// If the check throws, no field is assigned, so a store already initialized keeps its
		// previous settings.
		testConnection(props);
		try {
			adminUser = props.get(ADMIN_USER);
			adminPassword = props.get(ADMIN_USER_PWD);
			usernameAttribute = props.get(USERNAME_ATTRIBUTE);
			fullnameAttribute = props.get(USER_FULLNAME_ATTRIBUTE);
			emailAttribute = props.get(USER_EMAIL_ATTRIBUTE);
			userSearch = new LdapSearch(props.get(LDAP_URL_FOR_USERS));
			if (props.containsKey(LDAP_URL_FOR_ROLES)) {
				rolenameAttribute = props.get(ROLENAME_ATTRIBUTE);
				memberAttribute = props.get(MEMBER_ATTRIBUTE_IN_ROLES);
				userMemberOfAttribute = props.get(MEMBER_OF_ATTRIBUTE_IN_USERS);
				roleSearch = new LdapSearch(props.get(LDAP_URL_FOR_ROLES));
			}
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		return true;
	}

	// ------------------------------------------ users --------------------------------------------------

	@Override
	public User getUser(String username) throws AGSSecurityException {
		Args.checkForNull(username);
		try {
			SearchResult entry = findEntry(userSearch, usernameAttribute, username);
			return entry == null ? null : toUser(entry.getAttributes());
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public long getTotalUsers() throws AGSSecurityException {
		try {
			// An empty attribute list asks the server for no attributes, since only the count of
			// entries across all pages is used.
			return search(userSearch, userSearch.filter, new Object[0], new String[0]).size();
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		Args.checkForNull(users);
		try {
			// A maxCount of zero or less means no limit; addPage does its sums in long, so
			// Integer.MAX_VALUE cannot overflow.
			int count = maxCount > 0 ? maxCount : Integer.MAX_VALUE;
			return addPage(users, searchByPrefix(userSearch, usernameAttribute, filter), 0, count, this::toUser);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		Args.checkForNull(users);
		try {
			// The whole user list is fetched and sorted on each call and then sliced; the
			// server-side paging happens inside search.
			int count = pageSize > 0 ? pageSize : UserStore.DEFAULT_PAGE_SIZE;
			return addPage(users, searchByPrefix(userSearch, usernameAttribute, null), startIndex, count, this::toUser);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Binds to the directory as the user's entry with the given password.
	 */
	@Override
	public boolean validateUser(String username, String password) throws AGSSecurityException {
		Args.checkForNull(username, password);
		try {
			SearchResult entry = findEntry(userSearch, usernameAttribute, username);
			// An empty password is refused before binding because LDAP servers may treat a simple
			// bind with an empty password as an unauthenticated bind and let it succeed.
			if (entry == null || password.isEmpty()) {
				return false;
			}
			// Binds with the entry's full DN; a rejected password arrives as
			// AuthenticationException and yields false, while other failures such as an
			// unreachable server are thrown.
			openContext(userSearch.serverUrl, entry.getNameInNamespace(), password).close();
			return true;
		} catch (AuthenticationException e) {
			return false;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void addUser(User user) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void updateUser(User user) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void deleteUser(String username) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public String resetPassword(String username, String secretAnswer) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer)
			throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	// ------------------------------------------ roles --------------------------------------------------

	@Override
	public Role getRole(String rolename) throws AGSSecurityException {
		Args.checkForNull(rolename);
		try {
			SearchResult entry = findEntry(roleSearch, rolenameAttribute, rolename);
			return entry == null ? null : toRole(entry.getAttributes());
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public long getTotalRoles() throws AGSSecurityException {
		try {
			return search(roleSearch, roleSearch.filter, new Object[0], new String[0]).size();
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getAllRoles(List<Role> roles, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		Args.checkForNull(roles);
		try {
			int count = maxCount > 0 ? maxCount : Integer.MAX_VALUE;
			return addPage(roles, searchByPrefix(roleSearch, rolenameAttribute, filter), 0, count, this::toRole);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		Args.checkForNull(roles);
		try {
			int count = pageSize > 0 ? pageSize : RoleStore.DEFAULT_PAGE_SIZE;
			return addPage(roles, searchByPrefix(roleSearch, rolenameAttribute, null), startIndex, count, this::toRole);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getRolesForUser(String username, List<String> rolenames, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		Args.checkForNull(username, rolenames);
		try {
			SearchResult user = findEntry(userSearch, usernameAttribute, username);
			// An unknown user ends in IllegalArgumentException, which the catch below wraps into
			// AGSSecurityException.
			if (user == null) {
				throw new IllegalArgumentException(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(username).message());
			}
			List<String> names;
			if (memberAttribute != null) {
				names = new ArrayList<String>();
				// For filter "(objectClass=groupOfNames)" and member attribute "member" this gives
				// "(&(objectClass=groupOfNames)(member={0}))"; the user's DN is passed as the {0}
				// argument so JNDI escapes its special characters.
				String expr = "(&" + roleSearch.filter + "(" + memberAttribute + "={0}))";
				for (SearchResult r : search(roleSearch, expr, new Object[] { user.getNameInNamespace() }, null)) {
					names.add(value(r.getAttributes(), rolenameAttribute));
				}
			} else {
				// Without a member attribute the user's member-of values are role DNs, each read
				// directly on the roles server.
				names = lookupNames(roleSearch, values(user.getAttributes(), userMemberOfAttribute), rolenameAttribute);
			}
			return addNames(rolenames, names, filter, maxCount);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		Args.checkForNull(rolename, usernames);
		try {
			SearchResult role = findEntry(roleSearch, rolenameAttribute, rolename);
			if (role == null) {
				throw new IllegalArgumentException(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
			}
			List<String> names;
			if (memberAttribute != null) {
				// The role's member values are user DNs, read directly on the users server.
				names = lookupNames(userSearch, values(role.getAttributes(), memberAttribute), usernameAttribute);
			} else {
				names = new ArrayList<String>();
				// Mirrors the role lookup in getRolesForUser: users whose member-of attribute
				// holds the role's DN.
				String expr = "(&" + userSearch.filter + "(" + userMemberOfAttribute + "={0}))";
				for (SearchResult r : search(userSearch, expr, new Object[] { role.getNameInNamespace() }, null)) {
					names.add(value(r.getAttributes(), usernameAttribute));
				}
			}
			return addNames(usernames, names, filter, maxCount);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void addRole(Role role) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void updateRole(Role role) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void deleteRole(String rolename) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void assignRoles(String username, List<String> rolenames) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void removeRoles(String username, List<String> rolenames) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	// ------------------------------------------ private methods --------------------------------------------------

	private static void require(Map<String, String> props, String name) {
		// Checks only that the key is present; a key mapped to null or an empty string passes.
		if (!props.containsKey(name)) {
			throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(name).message());
		}
	}

	/**
	 * Simple authentication is set only when both user and password are non-null, otherwise the
	 * bind is anonymous; referrals are followed by JNDI, and the caller must close the returned
	 * context.
	 */
	private static LdapContext openContext(String serverUrl, String user, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, serverUrl);
		env.put(Context.REFERRAL, "follow");
		if (user != null && password != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		return new InitialLdapContext(env, null);
	}

	/**
	 * Returns the entries under the search's base that match the filter expression with its arguments.
	 */
	private List<SearchResult> search(LdapSearch s, String expr, Object[] args, String[] attrs) throws NamingException {
		// Opens a connection per call, bound as the admin user, and closes it in the finally block
		// even when the search fails.
		LdapContext ctx = openContext(s.serverUrl, adminUser, adminPassword);
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(s.scope);
			// A null attribute array returns all attributes of each entry; an empty one returns
			// none.
			controls.setReturningAttributes(attrs);
			List<SearchResult> results = new ArrayList<SearchResult>();
			byte[] cookie = null;
			do {
				// Asks for pages of DEFAULT_PAGE_SIZE entries; the control is non-critical, so a
				// server without paging may ignore it and answer in one response.
				ctx.setRequestControls(new Control[] {
						new PagedResultsControl(UserStore.DEFAULT_PAGE_SIZE, cookie, Control.NONCRITICAL) });
				NamingEnumeration<SearchResult> e = ctx.search(s.base, expr, args, controls);
				while (e.hasMore()) {
					results.add(e.next());
				}
				// Reset before reading the response, so a reply without a paging control ends the
				// loop; an empty cookie marks the last page.
				cookie = null;
				Control[] response = ctx.getResponseControls();
				for (int i = 0; response != null && i < response.length; i++) {
					if (response[i] instanceof PagedResultsResponseControl) {
						cookie = ((PagedResultsResponseControl) response[i]).getCookie();
					}
				}
			} while (cookie != null && cookie.length > 0);
			return results;
		} catch (IOException x) {
			NamingException ne = new NamingException(x.getMessage());
			ne.setRootCause(x);
			throw ne;
		} finally {
			ctx.close();
		}
	}

	private SearchResult findEntry(LdapSearch s, String nameAttribute, String name) throws NamingException {
		// The name is passed as a filter argument, so characters such as '*' or '(' in it are
		// escaped and match literally; when several entries match, only the first is returned.
		List<SearchResult> results = search(s, "(&" + s.filter + "(" + nameAttribute + "={0}))", new Object[] { name },
				null);
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * Returns the entries whose name starts with the prefix (all entries if it is null or empty), by name.
	 */
	private List<SearchResult> searchByPrefix(LdapSearch s, final String nameAttribute, String prefix)
			throws NamingException {
		List<SearchResult> results;
		// A null or empty prefix uses a presence test ("=*"), which leaves out entries lacking the
		// name attribute.
		if (prefix == null || prefix.isEmpty()) {
			results = search(s, "(&" + s.filter + "(" + nameAttribute + "=*))", new Object[0], null);
		} else {
			// For prefix "jo" and attribute "uid" the filter is "(&<filter>(uid={0}*))": the
			// escaped prefix followed by a real wildcard; case matching depends on the server's
			// rule for the attribute.
			results = search(s, "(&" + s.filter + "(" + nameAttribute + "={0}*))", new Object[] { prefix }, null);
		}
		// Names are read once into this map so the sort comparator does not read attributes on
		// every comparison.
		final Map<SearchResult, String> names = new HashMap<SearchResult, String>();
		for (SearchResult r : results) {
			names.put(r, value(r.getAttributes(), nameAttribute));
		}
		Collections.sort(results, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(names.get(a), names.get(b)));
		return results;
	}

	/** The name attribute of each entry, looked up by DN on one connection (none for no DNs). */
	private List<String> lookupNames(LdapSearch s, List<String> dns, String nameAttribute) throws NamingException {
		List<String> names = new ArrayList<String>();
		// No DNs means no connection is opened.
		if (dns.isEmpty()) {
			return names;
		}
		LdapContext ctx = openContext(s.serverUrl, adminUser, adminPassword);
		try {
			for (String dn : dns) {
				try {
					// An entry without the name attribute adds null, which addNames later skips.
					names.add(value(ctx.getAttributes(new LdapName(dn), new String[] { nameAttribute }), nameAttribute));
				} catch (NameNotFoundException x) {
					// a member entry that no longer exists is skipped
				}
			}
			return names;
		} finally {
			ctx.close();
		}
	}

	private static String value(Attributes attrs, String name) throws NamingException {
		// Returns only the first value; an absent attribute or an unset attribute name gives null.
		Attribute attr = name == null ? null : attrs.get(name);
		return attr == null ? null : (String) attr.get(0);
	}

	private static List<String> values(Attributes attrs, String name) throws NamingException {
		List<String> list = new ArrayList<String>();
		// All values in order, or an empty list when the attribute is absent or its name is unset.
		Attribute attr = name == null ? null : attrs.get(name);
		for (int i = 0; attr != null && i < attr.size(); i++) {
			list.add((String) attr.get(i));
		}
		return list;
	}

	/**
	 * Full name and email stay null when their attributes are not configured.
	 */
	private User toUser(Attributes attrs) throws NamingException {
		User user = new User(value(attrs, usernameAttribute));
		user.setFullname(value(attrs, fullnameAttribute));
		user.setEmail(value(attrs, emailAttribute));
		user.setDescription(value(attrs, DESCRIPTION_ATTRIBUTE));
		return user;
	}

	private Role toRole(Attributes attrs) throws NamingException {
		Role role = new Role(value(attrs, rolenameAttribute));
		role.setDescription(value(attrs, DESCRIPTION_ATTRIBUTE));
		return role;
	}

	/** Reads an entry's attributes into a user or a role. */
	private interface EntryReader<T> {
		T read(Attributes attrs) throws NamingException;
	}

	/** Adds the found entries from startIndex on, at most count of them; true if more remain. */
	private static <T> boolean addPage(List<T> out, List<SearchResult> found, int startIndex, int count,
			EntryReader<T> reader) throws NamingException {
		// startIndex is clamped to the list size, so a start past the end adds nothing; a negative
		// startIndex makes subList throw. With 25 found, start 20 and count 10, the end is min(25,
		// 30) = 25 and five entries are added.
		int start = Math.min(found.size(), startIndex);
		for (SearchResult r : found.subList(start, (int) Math.min(found.size(), (long) start + count))) {
			out.add(reader.read(r.getAttributes()));
		}
		// True when entries remain after this page: 25 > 30 is false in the example above, while
		// start 0 with count 10 gives true.
		return found.size() > (long) startIndex + count;
	}

	/** Adds the names that start with the filter (any case), at most maxCount if positive; true if more remain. */
	private static boolean addNames(List<String> out, List<String> names, String filter, int maxCount) {
		// A null filter becomes the empty prefix, which matches every name.
		String prefix = filter == null ? "" : filter.toLowerCase();
		// Sorts the list in place, which is built locally by both callers.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		int count = 0;
		for (String name : names) {
			if (name != null && name.toLowerCase().startsWith(prefix)) {
				// Reached only once a further match is found, so true means at least one more
				// matching name: with maxCount 2 and names ann, bob, carl, ann and bob are added
				// and carl returns true; maxCount of zero or less has no limit and ends with
				// false.
				if (maxCount > 0 && count == maxCount) {
					return true;
				}
				out.add(name);
				count++;
			}
		}
		return false;
	}
}
