package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.admin.security.util.Util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExpiringMap;
import com.esri.arcgis.discovery.util.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Instances keep mutable state that later calls depend on: the URL, attribute and filter fields
 * set by initialize, the three domain maps, the connection cache and the useLdaps switch.
 * initialize must therefore run before any lookup. Many loops and labeled blocks read
 * FSPermissionManager.singleIterationMode. With it clear they run as written; with it set, loops
 * stop after their first pass and labeled blocks fall through past their early exit.
 */
public class ActiveDirectoryIdentityStore implements UserStore, RoleStore {

	/**
	 * The three values JNDI accepts for its referral setting; openCachedContext puts the chosen
	 * one in the context environment and uses follow when none is given. Lookups of single entries
	 * by name follow referrals, while counts, listings and paging ignore them.
	 */
	public static final String REFERRAL_FOLLOW = "follow";
	public static final String REFERRAL_IGNORE = "ignore";
	public static final String REFERRAL_THROW = "throw";
	/**
	 * Values for the useCacheConn parameters: true lets openCachedContext hand back a cached
	 * context for the same key, false forces a new bind whose context is then put in the cache
	 * under that key.
	 */
	public static final boolean USE_CACHE_CONN = true;
	public static final boolean DONT_USE_CACHE_CONN = false;

	/**
	 * Read from the server's root entry by getConfigNamingContext; its value names the container
	 * whose children discoverDomains reads.
	 */
	public static final String CONFIG_NAMING_CTX_ATTR = "configurationNamingContext";
	public static final String NET_BIOS_NAME_ATTR = "";
	/**
	 * Read from each child entry in discoverDomains: the naming context becomes the search base
	 * for a domain prefix, and the DNS root is put between stringTable[3] and stringTable[7] to
	 * form a per-domain URL.
	 */
	public static final String DOMAIN_SUFFIX_ATTR = "nCName";
	public static final String DNS_ROOT_ATTR = "dnsRoot";
	/**
	 * Passed with the role's DN into the stringTable[39] format in isUserInRoles.
	 */
	public static final String DISTINGUISHED_NAME_ATTR = "distinguishedName";
	public static final String LDAP_MATCHING_RULE_IN_CHAIN = "";
	/**
	 * Count limit used by the search methods whenever maxCount is zero or negative; for example
	 * maxCount -1 becomes a limit of 1000.
	 */
	public static final int DEFAULT_MAX_COUNT = 1000;

	/**
	 * Page size used by pageUsers and pageRoles when pageSize is zero or negative.
	 */
	public static final int DEFAULT_PAGE_SIZE = 25;

	/**
	 * Keys read from the properties map passed to testConnection and initialize. The users URL is
	 * needed in all cases; a roles URL also makes the member and memberOf keys required.
	 */
	public static final String LDAP_URL_FOR_USERS = "ldapURLForUsers";
	public static final String LDAP_URL_FOR_ROLES = "ldapURLForRoles";
	public static final String MEMBER_ATTRIBUTE_IN_ROLES = "memberAttributeInRoles";
	public static final String MEMBER_OF_ATTRIBUTE_IN_ROLES = "memberOfAttributeInRoles";
	public static final String MEMBER_OF_ATTRIBUTE_IN_USERS = "memberOfAttributeInUsers";
	public static final String USERNAME_ATTRIBUTE = "usernameAttribute";
	public static final String ROLENAME_ATTRIBUTE = "rolenameAttribute";
	public static final String ADMIN_USER = "adminUser";
	public static final String ADMIN_USER_PWD = "adminUserPassword";
	public static final String USER_FULLNAME_ATTRIBUTE = "userFullnameAttribute";
	public static final String USER_EMAIL_ATTRIBUTE = "userEmailAttribute";
	/**
	 * Static, so a value set by initialize on one instance applies to every instance; the static
	 * block gives the defaults, and initialize replaces them only with non-empty property values.
	 */
	private static String fullnameAttribute;
	private static String emailAttribute;

	/**
	 * Attribute on role entries that lists member DNs. collectUsernamesInRole reads its values,
	 * and searchRolenamesOfUser and isUserInRoles pass it into their search filters together with
	 * a user's DN.
	 */
	private String memberAttribute = null;
	/**
	 * Passed with a role's DN into the stringTable[15] filter format by collectUsernamesByMember
	 * to find that role's users.
	 */
	private String memberOfAttribute = null;
	/**
	 * Attribute read from a user entry in collectRolenamesOfUser, where each value is treated as a
	 * role DN; initialize sets it from the same key on both the roles and users paths.
	 */
	private String userMemberOfAttribute = null;
	private String usernameAttribute = null;
	private String rolenameAttribute = null;
	private String adminUser = null;
	private String adminPassword = null;
	/**
	 * Everything after the last '/' of the users URL, so it keeps any '?' query part.
	 * openUserContext appends it and the filter to a server or base URL, and validateUser binds
	 * against userBaseUrl plus this value.
	 */
	private String userSearchBase = null;
	private String roleSearchBase = null;
	/**
	 * Scope and filter start as subtree and stringTable[24]; parseUserSearch and parseRoleSearch
	 * reset them and then apply the URL's query part.
	 */
	private int userSearchScope = SearchControls.SUBTREE_SCOPE;
	private String userFilter = stringTable[24];
	private int roleSearchScope = SearchControls.SUBTREE_SCOPE;
	private String roleFilter = stringTable[24];
	/**
	 * initialize sets both kinds from the server part of each URL: the server URL holds scheme,
	 * host and port up to the third '/', and the base URL is the variant built from it. Each call
	 * site picks one of the two, so changing one affects only the methods that use it.
	 */
	private String userServerUrl = null;
	private String roleServerUrl = null;
	private String userBaseUrl = null;
	private String roleBaseUrl = null;
	/**
	 * Attribute lists requested in every user or role search, built once in initialize; toUser and
	 * toRole only see attributes named here.
	 */
	private String userAttributes[] = null;
	private String roleAttributes[] = null;

	/**
	 * Filled only by discoverDomains. The first and third maps are keyed by the upper-cased
	 * NetBIOS name, as getDomainPrefix returns it. The second is keyed by the upper-cased naming
	 * context and looked up with getDomainDn output, which is also upper-cased but has its spaces
	 * removed.
	 */
	private Map<String, String> netBiosToNcName = new HashMap<String, String>();
	private Map<String, String> ncNameToNetBios = new HashMap<String, String>();
	private Map<String, String> netBiosToDnsRoot = new HashMap<String, String>();
	/**
	 * Used by encrypt and decrypt on the admin password entry only.
	 */
	private Cryptographer cryptographer = new Cryptographer();
	private CustomLogger logger = null;
	/**
	 * Starts true. openCachedContext sets it false when an LDAPS attempt fails but the plain
	 * connection succeeds; after that, openCachedContext and validateUser skip LDAPS for the life
	 * of this instance.
	 */
	private boolean useLdaps = true;

	// Key = LdapURL+AdminUser+AdminPwd+Referral
	private Map<String, LdapContext> connectionCache = new ExpiringMap(
			Long.parseLong(AdminProperties.get(stringTable[60])), new ContextCloser());

	/**
	 * Purge listener given to the expiring connection cache, so a context is closed when its entry
	 * expires.
	 */
	private class ContextCloser implements ExpiringMap.MapElementPurgeListener<LdapContext> {
		@Override
		public void onPurge(LdapContext ctx) {
			// Close failures are ignored so a purge never raises an error back into the cache.
			try {
				ctx.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a copy of the map in which only the admin password entry is passed through
	 * Util.encryptKey. The caller's map is left unchanged, and a null map gives null.
	 */
	@Override
	public Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null) {
			return null;
		}
		Map<String, String> encryptedProps = new HashMap<String, String>(props);

		Util.encryptKey(encryptedProps, ADMIN_USER_PWD, cryptographer);

		return encryptedProps;
	}

	/**
	 * Reverse of encrypt: copies the map and runs Util.decryptKey on the admin password entry
	 * only.
	 */
	@Override
	public Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null) {
			return null;
		}

		Map<String, String> decryptedProps = new HashMap<String, String>(props);
		Util.decryptKey(decryptedProps, ADMIN_USER_PWD, cryptographer);
		return decryptedProps;
	}

	/**
	 * Checks the properties and binds with the admin credentials, returning true or throwing;
	 * every failure, including a missing key, reaches the caller as AGSSecurityException. The
	 * users URL is always required. A roles URL also requires memberOfAttributeInRoles plus one of
	 * memberAttributeInRoles or memberOfAttributeInUsers. Both binds pass DONT_USE_CACHE_CONN, so
	 * they reach the server, and the new contexts are still stored in the cache.
	 */
	@Override
	public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
		try {
			// A property under stringTable[18] sets the logger level, lower-cased. With the flag
			// clear the block exits there; otherwise the default logger below replaces it.
			loggerSetup: {
				if (props.containsKey(stringTable[18])) {
					logger = new CustomLogger(props.get(stringTable[18]).toLowerCase());
					if (!FSPermissionManager.singleIterationMode) {
						break loggerSetup;
					}
				}
				logger = new CustomLogger();
			}

			// Giving neither URL fails here. Giving only a roles URL fails in the next block,
			// because the users URL is read unconditionally further down.
			if (!props.containsKey(LDAP_URL_FOR_USERS) && !props.containsKey(LDAP_URL_FOR_ROLES)) {
				throw new IllegalArgumentException(
						AgsadminLogCode.MISSING_LDAP_OR_PROP.params(LDAP_URL_FOR_USERS, LDAP_URL_FOR_ROLES).message());
			}

			if (!props.containsKey(USERNAME_ATTRIBUTE) && !props.containsKey(ROLENAME_ATTRIBUTE)) {
				throw new IllegalArgumentException(
						AgsadminLogCode.MISSING_LDAP_OR_PROP.params(USERNAME_ATTRIBUTE, ROLENAME_ATTRIBUTE).message());
			}

			if (props.containsKey(LDAP_URL_FOR_ROLES)) {
				if (!props.containsKey(LDAP_URL_FOR_USERS)) {
					throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(LDAP_URL_FOR_USERS).message());
				}

				if (!props.containsKey(USERNAME_ATTRIBUTE) && !props.containsKey(ROLENAME_ATTRIBUTE)) {
					throw new IllegalArgumentException(
							AgsadminLogCode.MISSING_LDAP_OR_PROP.params(USERNAME_ATTRIBUTE, ROLENAME_ATTRIBUTE).message());
				}
			}

			String user = props.get(ADMIN_USER);
			String password = props.get(ADMIN_USER_PWD);

			if (props.containsKey(LDAP_URL_FOR_ROLES)) {

				if (!props.containsKey(MEMBER_ATTRIBUTE_IN_ROLES)
						&& !props.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS)) {
					throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP
							.params(MEMBER_OF_ATTRIBUTE_IN_USERS, MEMBER_ATTRIBUTE_IN_ROLES).message());
				}

				if (!props.containsKey(MEMBER_OF_ATTRIBUTE_IN_ROLES)) {
					throw new IllegalArgumentException(
							AgsadminLogCode.MISSING_LDAP_PROP.params(MEMBER_OF_ATTRIBUTE_IN_ROLES).message());
				}

				String url = props.get(LDAP_URL_FOR_ROLES);
				// Spaces are replaced before the URL is used, the same replacement
				// openCachedContext makes, so both work on one form of the URL.
				url = url.replaceAll(" ", stringTable[19]);
				// The whole roles URL, search base and query included, is opened with referrals
				// followed; the returned context is discarded here.
				this.openContext(url, user, password, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
			}

			String url = props.get(LDAP_URL_FOR_USERS);
			url = url.replaceAll(" ", stringTable[19]);
			this.openContext(url, user, password, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);

			return true;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	// splits an LDAP URL into server part, search base and query part
	private String[] splitLdapUrl(String ldapurl) {
		String[] ldapurlbits = new String[3];
		ldapurlbits[0] = "";
		ldapurlbits[1] = "";
		ldapurlbits[2] = "";

		ldapurlbits[0] = getServerUrl(ldapurl);
		// Every occurrence of the server part is removed, not just the leading one.
		ldapurl = ldapurl.replace(ldapurlbits[0], "");

		int indexFilter = ldapurl.indexOf('?');
		if (indexFilter >= 0) {
			ldapurlbits[1] = ldapurl.substring(0, indexFilter);
			ldapurlbits[2] = ldapurl.substring(indexFilter);
			if (!FSPermissionManager.singleIterationMode) {
				return ldapurlbits;
			}
		}
		ldapurlbits[1] = ldapurl;
		return ldapurlbits;
	}

	@Override
	public void initialize(Map<String, String> props) throws AGSSecurityException {
		// Sets the state used by every later lookup, in this order: properties checked and admin
		// binds tested, roles URL processed if present, users URL processed, then discoverDomains.
		// discoverDomains comes last because it needs the server URLs and admin credentials
		// already set. Any exception is wrapped in AGSSecurityException.
		final boolean b = FSPermissionManager.singleIterationMode;
		try {
			loggerSetup: {
				// Same logger choice as testConnection; with the flag set it also flips
				// AgsadminLogCode.toggleFlag before the default logger is created.
				if (props.containsKey(stringTable[18])) {
					logger = new CustomLogger(props.get(stringTable[18]).toLowerCase());
					if (!b) {
						break loggerSetup;
					}
					AgsadminLogCode.toggleFlag = !AgsadminLogCode.toggleFlag;
				}
				logger = new CustomLogger();
			}

			// Runs the validation again before any URL, credential or attribute field is changed,
			// so invalid properties leave those fields as they were.
			this.testConnection(props);
			String url = null;

			adminUser = props.get(ADMIN_USER);
			adminPassword = props.get(ADMIN_USER_PWD);

			if (props.containsKey(LDAP_URL_FOR_ROLES)) {

				if (!props.containsKey(MEMBER_ATTRIBUTE_IN_ROLES)
						&& !props.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS)) {
					throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP
							.params(MEMBER_OF_ATTRIBUTE_IN_USERS, MEMBER_ATTRIBUTE_IN_ROLES).message());
				}

				if (!props.containsKey(MEMBER_OF_ATTRIBUTE_IN_ROLES)) {
					throw new IllegalArgumentException(
							AgsadminLogCode.MISSING_LDAP_PROP.params(MEMBER_OF_ATTRIBUTE_IN_ROLES).message());
				}

				rolenameAttribute = props.get(ROLENAME_ATTRIBUTE);
				url = props.get(LDAP_URL_FOR_ROLES);
				url = url.replaceAll(" ", stringTable[19]);

				// Only the server part is used here; the search base is taken separately below,
				// from the text after the last '/'.
				String ldapurlbits[] = splitLdapUrl(url);
				String baseUrl = ldapurlbits[0];
				roleUrlSetup: {
					// When the server part contains stringTable[79] or stringTable[83], it becomes
					// the base URL, and the server URL is derived by swapping those for
					// stringTable[84] and stringTable[81].
					if (baseUrl.contains(stringTable[79]) || baseUrl.contains(stringTable[83])) {
						roleBaseUrl = baseUrl;
						roleServerUrl = roleBaseUrl.replace(stringTable[79], stringTable[84]);
						roleServerUrl = roleServerUrl.replace(stringTable[83], stringTable[81]);
						if (!b) {
							break roleUrlSetup;
						}
					}
					roleServerUrl = baseUrl;
					int lastColon = baseUrl.lastIndexOf(':');
					if (lastColon <= 5) {
						if (baseUrl.endsWith("/")) {
							baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
						}
						roleBaseUrl = baseUrl + stringTable[79] + "/";
					}
				}

				// Set again from the same key in the users section below.
				userMemberOfAttribute = props.get(MEMBER_OF_ATTRIBUTE_IN_USERS);

				memberAttribute = props.get(MEMBER_ATTRIBUTE_IN_ROLES);
				memberOfAttribute = props.get(MEMBER_OF_ATTRIBUTE_IN_ROLES);
				// Requested role attributes: the name, stringTable[77], the member attribute and
				// two more stringTable entries. stringTable[12] is what toRole reads as the
				// description.
				roleAttributes = new String[] { rolenameAttribute, stringTable[77], memberAttribute, stringTable[12],
						stringTable[80] };
				// Text after the last '/', so a query part stays attached and is later appended
				// into context URLs together with the filter.
				roleSearchBase = url.substring(url.lastIndexOf('/') + 1);
				parseRoleSearch(url);

				// Uses the same arguments as findRole's path without a domain prefix, so the
				// cached context created here is the one that path reuses while the entry lives.
				openRoleContext(roleServerUrl, roleSearchBase, roleFilter, REFERRAL_FOLLOW, USE_CACHE_CONN);
			}

			url = props.get(LDAP_URL_FOR_USERS);
			url = url.replaceAll(" ", stringTable[19]);

			String ldapurlbits[] = splitLdapUrl(url);
			String baseUrl = ldapurlbits[0];
			userUrlSetup: {
				// Same derivation as for the roles URL, writing the user server and base URLs.
				if (baseUrl.contains(stringTable[79]) || baseUrl.contains(stringTable[83])) {
					userBaseUrl = baseUrl;
					userServerUrl = userBaseUrl.replace(stringTable[79], stringTable[84]);
					userServerUrl = userServerUrl.replace(stringTable[83], stringTable[81]);
					if (!b) {
						break userUrlSetup;
					}
				}
				userServerUrl = baseUrl;
				int lastColon = baseUrl.lastIndexOf(':');
				if (lastColon <= 5) {
					if (baseUrl.endsWith("/")) {
						baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
					}
					userBaseUrl = baseUrl + stringTable[79] + "/";
				}
			}

			usernameAttribute = props.get(USERNAME_ATTRIBUTE);
			userMemberOfAttribute = props.get(MEMBER_OF_ATTRIBUTE_IN_USERS);

			// Only a non-empty value replaces the static default, and the change is seen by every
			// instance.
			if (props.containsKey(USER_FULLNAME_ATTRIBUTE)) {
				String fullnameVal = props.get(USER_FULLNAME_ATTRIBUTE);
				if (fullnameVal != null && fullnameVal.length() > 0) {
					fullnameAttribute = fullnameVal;
				}
			}
			if (props.containsKey(USER_EMAIL_ATTRIBUTE)) {
				String emailVal = props.get(USER_EMAIL_ATTRIBUTE);
				if (emailVal != null && emailVal.length() > 0) {
					emailAttribute = emailVal;
				}
			}

			// The values the static fullname and email attributes hold at this moment are copied
			// into the array; stringTable[12] is the description toUser reads.
			userAttributes = new String[] { usernameAttribute, fullnameAttribute, emailAttribute, userMemberOfAttribute,
					stringTable[12], stringTable[80] };
			userSearchBase = url.substring(url.lastIndexOf('/') + 1);
			parseUserSearch(url);

			// Same arguments as findUserEntry's path without a domain prefix, so this seeds the
			// cache entry that path reuses.
			openUserContext(userServerUrl, userSearchBase, userFilter, REFERRAL_FOLLOW, USE_CACHE_CONN);

			// Runs last because it reads userServerUrl or roleServerUrl and the admin credentials
			// set above.
			discoverDomains();

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			// Runs on failure too, so any of the four URLs may be logged as null.
			String log = stringTable[82] + userBaseUrl;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
			String log2 = stringTable[78] + userServerUrl;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log2));

			String log3 = stringTable[76] + roleBaseUrl;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log3));
			String log4 = stringTable[75] + roleServerUrl;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log4));
		}

	}

	/**
	 * Always true; every add, update, delete, assign, remove and password method of this class
	 * throws UnsupportedOperationException.
	 */
	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		return true;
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

	/**
	 * Tries with a cached context first. Any exception triggers one retry with a fresh bind, whose
	 * context is put in the cache under the same key. A failure of the retry reaches the caller.
	 */
	@Override
	public User getUser(String username) throws AGSSecurityException {
		try {
			return findUser(username, USE_CACHE_CONN);
		} catch (Exception e) {
			return findUser(username, DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Returns null when no entry matches. Otherwise toUser runs with no domain prefix, so entries
	 * from any domain are accepted, and it can still give null when the entry lacks the username
	 * attribute. Elapsed time is logged on every exit.
	 */
	private User findUser(String username, boolean useCachedConn) throws AGSSecurityException {
		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		try {
			SearchResult result = findUserEntry(username, useCachedConn);
			if (result == null) {
				return null;
			}
			User user = toUser(result, null);

			return user;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[38] + username + stringTable[6] + sw.elapsedTime() + stringTable[9];
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));

		}
	}

	@Override
	public long getTotalUsers() throws AGSSecurityException {
		try {
			return countUsers(USE_CACHE_CONN);
		} catch (Exception e) {
			return countUsers(DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Counts every entry under the user search base with countResults, on the base URL with
	 * referrals ignored; a failure comes back as AGSSecurityException, which getTotalUsers
	 * retries.
	 */
	private long countUsers(boolean useCachedConn) throws AGSSecurityException {
		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		LdapContext ctx = null;
		try {
			ctx = openUserContext(userBaseUrl, userSearchBase, userFilter, REFERRAL_IGNORE, useCachedConn);
			return countResults(ctx, userFilter, userSearchScope, userAttributes);

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[74] + sw.elapsedTime() + stringTable[9];
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	private String getDomainPrefix(String nameQualified) {
		if (nameQualified == null) {
			return null;
		}
		int indDoman = nameQualified.indexOf('\\');
		if (-1 != indDoman) {
			String upperCase = nameQualified.substring(0, indDoman).toUpperCase();
			return upperCase;
		} else {
			return null;
		}
	}

	/**
	 * Retries once with a fresh bind when the cached attempt throws.
	 */
	@Override
	public boolean getAllUsers(List<User> users, final String filter, final int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			return searchUsers(users, filter, maxCount, USE_CACHE_CONN);
		} catch (Exception e) {
			return searchUsers(users, filter, maxCount, DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Appends matching users to the caller's list and returns true only when the server has more
	 * entries and the limit was reached. The search string is stringTable[13], the user filter, an
	 * optional clause matching the stripped filter on usernameAttribute, and a closing ')'. A
	 * known domain prefix moves the search to that domain's naming context, and toUser then drops
	 * entries whose domain differs from it.
	 */
	private boolean searchUsers(List<User> users, final String filter, final int maxCount, boolean useCacheConn)
			throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;

		// Checked before the try, so a null list is reported as IllegalArgumentException rather
		// than wrapped.
		if (users == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[58]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";
		LdapContext ctx = null;
		try {
			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(userAttributes);
			controls.setSearchScope(userSearchScope);
			// A non-positive maxCount becomes DEFAULT_MAX_COUNT; the limit goes both to the server
			// and into the hasMore test below.
			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			controls.setCountLimit(maxCountLimit);

			String domainPrefix = getDomainPrefix(filter);
			String strippedFilter = stripDomainPrefix(filter);

			// An unknown prefix falls back to the configured search base, where toUser still
			// filters results by that prefix.
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ldapPath1 = netBiosToNcName.get(domainPrefix);
				// stringTable[0] is put in front of the user filter for the per-domain URL.
				ctx = openUserContext(userBaseUrl, ldapPath1, stringTable[0] + userFilter, REFERRAL_IGNORE,
						useCacheConn);
			} else {
				ctx = openUserContext(userBaseUrl, userSearchBase, userFilter, REFERRAL_IGNORE, useCacheConn);
			}

			String searchStr = stringTable[13] + userFilter;

			if (strippedFilter != null) {
				String strippedFilterStr = stringTable[42] + usernameAttribute
						+ "=" + strippedFilter + stringTable[41] + strippedFilter + stringTable[43];
				searchStr += strippedFilterStr;
			}

			searchStr += ")";

			int count = 0;
			// Searched relative to the context's own URL, hence the empty name.
			NamingEnumeration<SearchResult> results = ctx.search("", searchStr, controls);

			while (null != results && results.hasMoreElements()) {
				SearchResult result = results.next();
				User user = toUser(result, domainPrefix);
				if (null != user) {
					count++;
					users.add(user);
				}

				if (b) {
					break;
				}
			}

			// Example: maxCount 10 with 10 users added and more entries on the server gives true;
			// fewer than 10 added gives false even when the server holds more.
			return results.hasMore() && count >= maxCountLimit;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[59] + logInfo + stringTable[6] + sw.elapsedTime()
					+ stringTable[9];
			Object usernamesSize = users == null ? "-" : users.size();
			log = log + stringTable[10] + usernamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			return pageUsers(users, startIndex, pageSize, USE_CACHE_CONN);
		} catch (Exception e) {
			return pageUsers(users, startIndex, pageSize, DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Emulates an offset with server-side paging: it walks pages of pageSizeLimit entries,
	 * numbering entries from 0 in currCount, and adds those numbered startIndex through startIndex
	 * + pageSizeLimit - 1. Example: startIndex 30 and pageSize 25 skip entries 0 to 29 across the
	 * first two pages, add 30 to 54 and set done at 54. The return value tells whether any entry
	 * follows the last one added.
	 */
	private boolean pageUsers(List<User> users, int startIndex, int pageSize, boolean useCacheConn)
			throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;

		if (users == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[58]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logInfo = stringTable[56] + startIndex + stringTable[54]
				+ pageSize + "}";
		LdapContext ctx = null;
		try {
			ctx = openUserContext(userBaseUrl, userSearchBase, userFilter, REFERRAL_IGNORE, useCacheConn);

			int pageSizeLimit = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
			// Clears any controls left on a context that may come from the cache, then sets the
			// first paging control, marked critical.
			ctx.setRequestControls(null);
			ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSizeLimit, true) });

			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(userAttributes);
			controls.setSearchScope(userSearchScope);

			boolean done = false;
			boolean hasMore = false;
			int currCount = -1;
			byte[] cookie = null;
			do {

				NamingEnumeration<SearchResult> results = ctx.search("", userFilter, controls);

				while (null != results && results.hasMoreElements()) {
					SearchResult result = results.next();

					// An entry arriving after done is set proves that more exist, so the
					// enumeration is closed and reading stops.
					if (done) {
						hasMore = true;
						results.close();
						if (!b) {
							break;
						}
					}

					currCount++;
					if (currCount >= startIndex) {

						User user = toUser(result, null);

						if (null != user) {
							users.add(user);
						}

						// Marks the last entry of the requested window; the outer loop then ends
						// after this page.
						if (currCount == ((startIndex + pageSizeLimit) - 1)) {
							done = true;
						}
					}

					if (b) {// break from inner while loop
						break;
					}
				}

				// The response cookie marks the server's position; an empty or missing cookie
				// means the last page has been read.
				Control[] response = ctx.getResponseControls();
				if (null != response) {
					for (Control ctrl : response) {
						if (ctrl instanceof PagedResultsResponseControl) {
							PagedResultsResponseControl prCntrl = (PagedResultsResponseControl) ctrl;
							cookie = prCntrl.getCookie();
							if (!b) {
								break;
							}
						}

						if (b) {// break from for loop
							break;
						}
					}
				}

				// The next request resumes from that cookie with the same page size.
				PagedResultsControl prCntrl = new PagedResultsControl(pageSizeLimit, cookie, true);
				ctx.setRequestControls(new Control[] { prCntrl });

			} while (cookie != null && cookie.length != 0 && !done);

			// Whenever a cookie remains after the loop, one more page of size 1 is requested and
			// its answer replaces hasMore. This covers a window that ends exactly at a page
			// boundary, where no entry after done was seen.
			if (cookie != null && cookie.length != 0) {
				// for fetching hasMore, we will ask for next 1 record..
				PagedResultsControl probeCntrl = new PagedResultsControl(1, cookie, true);
				ctx.setRequestControls(new Control[] { probeCntrl });
				NamingEnumeration<SearchResult> result = ctx.search("", userFilter, controls);
				hasMore = result.hasMoreElements();
				result.close();
			}
			// the context may be a cached one: its next searches page no more
			ctx.setRequestControls(null);

			return hasMore;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[57] + logInfo + stringTable[6] + sw.elapsedTime()
					+ stringTable[9];
			Object usernamesSize = users == null ? "-" : users.size();
			log = log + stringTable[10] + usernamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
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
	public Role getRole(String rolename) throws AGSSecurityException {
		try {
			return findRole(rolename, USE_CACHE_CONN);
		} catch (Exception e) {
			return findRole(rolename, DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * With a known domain prefix, the role is searched under that domain's naming context on
	 * userBaseUrl; otherwise under the configured role search base. The escaped name goes into the
	 * stringTable[2] format with rolenameAttribute and the role filter, and toRole drops a match
	 * from another domain. Returns null when nothing matches.
	 */
	private Role findRole(String rolename, boolean useCacheConn) throws AGSSecurityException {
		Args.checkForNull(stringTable[28], rolename);
		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		LdapContext ctx = null;
		try {
			String domainPrefix = getDomainPrefix(rolename);
			rolename = stripDomainPrefix(rolename);
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				ctx = openRoleContext(userBaseUrl, ncName, stringTable[0] + roleFilter, REFERRAL_FOLLOW, useCacheConn);
			} else {
				ctx = openRoleContext(roleServerUrl, roleSearchBase, roleFilter, REFERRAL_FOLLOW, useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], rolenameAttribute,
					escapeFilterValue(rolename), roleFilter);
			SearchResult result = searchFirst(roleAttributes, roleSearchScope, unknownSearchStr, ctx);
			if (null == result) {
				return null;
			}

			Role role = toRole(result, domainPrefix);

			return role;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();

			// rolename was reassigned above, so the stripped name is logged.
			String log = stringTable[27] + rolename + stringTable[6] + sw.elapsedTime()
					+ stringTable[9];
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	@Override
	public long getTotalRoles() throws AGSSecurityException {
		try {
			return countRoles(USE_CACHE_CONN);
		} catch (Exception e) {
			return countRoles(DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Like countUsers, but on the role base URL with the role filter.
	 */
	private long countRoles(boolean useCacheConn) throws AGSSecurityException {
		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		LdapContext ctx = null;
		try {
			ctx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_IGNORE, useCacheConn);
			return countResults(ctx, roleFilter, roleSearchScope, roleAttributes);

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[45] + sw.elapsedTime() + stringTable[9];
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	@Override
	public boolean getAllRoles(List<Role> roles, final String filter, final int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			return searchRoles(roles, filter, maxCount, USE_CACHE_CONN);
		} catch (Exception e) {
			return searchRoles(roles, filter, maxCount, DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Role counterpart of searchUsers, with the same search string layout on rolenameAttribute,
	 * the same prefix handling through toRole and the same hasMore rule.
	 */
	private boolean searchRoles(List<Role> roles, final String filter, final int maxCount, boolean useCacheConn)
			throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;

		if (roles == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[44]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";
		LdapContext ctx = null;
		try {
			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(roleAttributes);
			controls.setSearchScope(roleSearchScope);
			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			controls.setCountLimit(maxCountLimit);

			String domainPrefix = getDomainPrefix(filter);
			String strippedFilter = stripDomainPrefix(filter);

			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ldapPath1 = netBiosToNcName.get(domainPrefix);
				ctx = openRoleContext(roleBaseUrl, ldapPath1, stringTable[0] + roleFilter, REFERRAL_IGNORE,
						useCacheConn);
			} else {
				ctx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_IGNORE, useCacheConn);
			}

			String searchStr = stringTable[13] + roleFilter;

			if (strippedFilter != null) {
				String strippedFilterStr = stringTable[42] + rolenameAttribute
						+ "=" + strippedFilter + stringTable[41] + strippedFilter + stringTable[43];
				searchStr += strippedFilterStr;
			}

			searchStr += ")";

			int count = 0;
			NamingEnumeration<SearchResult> results = ctx.search("", searchStr, controls);

			while (null != results && results.hasMoreElements()) {
				SearchResult result = results.next();
				Role role = toRole(result, domainPrefix);
				if (null != role) {
					roles.add(role);
					count++;
				}

				if (b) {
					break;
				}
			}

			return results.hasMore() && count >= maxCountLimit;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[40] + logInfo + stringTable[6] + sw.elapsedTime()
					+ stringTable[9];
			Object rolenamesSize = roles == null ? "-" : roles.size();
			log = log + stringTable[10] + rolenamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize)
			throws AGSSecurityException {
		try {
			return pageRoles(roles, startIndex, pageSize, USE_CACHE_CONN);
		} catch (Exception e) {
			return pageRoles(roles, startIndex, pageSize, DONT_USE_CACHE_CONN);
		}
	}

	/**
	 * Role counterpart of pageUsers, with the same window, cookie and probe logic.
	 */
	private boolean pageRoles(List<Role> roles, int startIndex, int pageSize, boolean useCacheConn)
			throws AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;

		if (roles == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[44]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logInfo = stringTable[56] + startIndex + stringTable[54]
				+ pageSize + "}";
		LdapContext ctx = null;
		try {
			ctx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_IGNORE, useCacheConn);

			int pageSizeLimit = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
			ctx.setRequestControls(null);
			PagedResultsControl prCntrl = new PagedResultsControl(pageSizeLimit, true);
			ctx.setRequestControls(new Control[] { prCntrl });

			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(roleAttributes);
			controls.setSearchScope(roleSearchScope);

			boolean done = false;
			boolean hasMore = false;
			byte[] cookie = null;

			int currCount = -1;
			do {
				NamingEnumeration<SearchResult> results = ctx.search("", roleFilter, controls);

				while (null != results && results.hasMoreElements()) {
					SearchResult result = results.next();

					if (done) {
						hasMore = true;
						results.close();
						if (!b) {
							break;
						}
					}

					// The pre-increment numbers the first entry 0, the same as currCount++ in
					// pageUsers.
					if (++currCount >= startIndex) {

						Role role = toRole(result, null);

						if (null != role) {
							roles.add(role);
						}

						if (currCount == ((startIndex + pageSizeLimit) - 1)) {
							done = true;
						}
					}

					if (b) {
						break;
					}
				}

				Control[] response = ctx.getResponseControls();
				if (null != response) {
					for (Control ctrl : response) {
						if (ctrl instanceof PagedResultsResponseControl) {
							PagedResultsResponseControl prCtrl = (PagedResultsResponseControl) ctrl;
							cookie = prCtrl.getCookie();
							if (!b) {
								break;
							}
						}

						if (b) {
							break;
						}
					}
				}

				prCntrl = new PagedResultsControl(pageSizeLimit, cookie, true);
				ctx.setRequestControls(new Control[] { prCntrl });

			} while (cookie != null && cookie.length != 0 && !done);

			if (cookie != null && cookie.length != 0) {
				// for fetching hasMore, we will ask for next 1 record..
				PagedResultsControl probeCntrl = new PagedResultsControl(1, cookie, true);
				ctx.setRequestControls(new Control[] { probeCntrl });
				NamingEnumeration<SearchResult> result = ctx.search("", roleFilter, controls);
				hasMore = result.hasMoreElements();
				result.close();
			}
			// the context may be a cached one: its next searches page no more
			ctx.setRequestControls(null);

			return hasMore;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[55] + logInfo + stringTable[6] + sw.elapsedTime()
					+ stringTable[9];
			Object rolenamesSize = roles == null ? "-" : roles.size();
			log = log + stringTable[10] + rolenamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	@Override
	public void assignRoles(String username, List<String> roles) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void removeRoles(String username, List<String> roles) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	/**
	 * The admin property stringTable[73] picks the strategy. When it is true, a search combines
	 * the role's DN with the memberOf attribute; otherwise the role's member values are read and
	 * each DN is looked up. Either strategy retries once with a fresh bind.
	 */
	@Override
	public boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxCount)
			throws AGSSecurityException {

		int fallBackMode = 0;

		// on failure, retry without the cached connection
		if (Boolean.parseBoolean(AdminProperties.get(stringTable[73]))) {
			try {
				return collectUsernamesByMember(rolename, usernames, filter, maxCount, USE_CACHE_CONN);
			} catch (Exception e) {
				return collectUsernamesByMember(rolename, usernames, filter, maxCount, DONT_USE_CACHE_CONN);
			}
		} else {
			try {
				return collectUsernamesInRole(rolename, usernames, filter, maxCount, USE_CACHE_CONN);
			} catch (Exception e) {
				return collectUsernamesInRole(rolename, usernames, filter, maxCount, DONT_USE_CACHE_CONN);
			}
		}

	}

	/**
	 * Finds the role entry, reads its member DNs and looks up each with findUserByDn, which
	 * applies the filter; a missing role throws. Returns true when the role lists more DNs than
	 * were added, so it is also true when some DNs were filtered out or not found. Example: 10
	 * members with 3 rejected by the filter gives count 7 and true.
	 */
	private boolean collectUsernamesInRole(String rolename, List<String> usernames, String filter, int maxCount,
			boolean useCacheConn) throws AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;

		Args.checkForNull(rolename);

		if (usernames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[20]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logIn = rolename;
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";
		LdapContext ctx = null;
		LdapContext provisioningCtx = null;
		try {
			String domainPrefix = getDomainPrefix(rolename);

			rolename = stripDomainPrefix(rolename);

			// A prefix present in both domain maps connects to a URL built from that domain's DNS
			// root, with stringTable[3] before it and stringTable[7] after, and searches its
			// naming context.
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)
					&& netBiosToDnsRoot.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				String dnsName = netBiosToDnsRoot.get(domainPrefix);
				String userPPUrl = stringTable[3] + dnsName
						+ stringTable[7];
				provisioningCtx = openRoleContext(userPPUrl, ncName, stringTable[0] + roleFilter, REFERRAL_FOLLOW,
						useCacheConn);
			} else {
				provisioningCtx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_FOLLOW,
						useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], rolenameAttribute,
					escapeFilterValue(rolename), roleFilter);
			SearchResult result = searchFirst(roleAttributes, roleSearchScope, unknownSearchStr, provisioningCtx);
			if (null == result) {
				// A missing role is an error here, not an empty result.
				throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
			}

			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(roleAttributes);
			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			controls.setCountLimit(maxCountLimit);

			// When the member attribute has no values, a second attribute, memberAttribute plus
			// stringTable[72], is read instead.
			List<String> members = getAttributeValues(memberAttribute, -1, result.getAttributes());
			if (members.size() == 0) {
				members = getAttributeValues(memberAttribute + stringTable[72], -1,
						result.getAttributes());
			}

			int count = 0;

			for (String dn : members) {
				User user = findUserByDn(dn, filter, useCacheConn);
				if (user != null) {
					count++;
					usernames.add(user.getUsername());

					// Stops at the limit; the members left unread still count in members.size(),
					// so the return value is true.
					if (count >= maxCountLimit && !b) {// need hasMore
						break;
					}
				}

				if (b) {
					break;
				}
			}

			return members.size() > count;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[21] + logIn + stringTable[1] + logInfo
					+ stringTable[6] + sw.elapsedTime() + stringTable[9];
			Object usernameSize = usernames == null ? "-" : usernames.size();
			log = log + stringTable[10] + usernameSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));

		}
	}

	/**
	 * Finds the role's DN, then searches the same context with a filter built from
	 * memberOfAttribute, that DN and the user filter through the stringTable[15] format, plus an
	 * optional username clause from filter. Backslashes in the DN are replaced by stringTable[16]
	 * before it goes into the filter. Returns true only when the server has more results and the
	 * count limit was reached.
	 */
	private boolean collectUsernamesByMember(String rolename, List<String> usernames, String filter, int maxCount,
			boolean useCacheConn) throws AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;
		Args.checkForNull(rolename);

		if (usernames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[20]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logIn = rolename;
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";
		LdapContext ctx = null;
		LdapContext provisioningCtx = null;
		try {
			String domainPrefix = getDomainPrefix(rolename);

			rolename = stripDomainPrefix(rolename);

			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)
					&& netBiosToDnsRoot.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				String dnsName = netBiosToDnsRoot.get(domainPrefix);
				String userPPUrl = stringTable[3] + dnsName
						+ stringTable[7];
				provisioningCtx = openRoleContext(userPPUrl, ncName, stringTable[0] + roleFilter, REFERRAL_FOLLOW,
						useCacheConn);
			} else {
				provisioningCtx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_FOLLOW,
						useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], rolenameAttribute,
					escapeFilterValue(rolename), roleFilter);
			SearchResult result = searchFirst(roleAttributes, roleSearchScope, unknownSearchStr, provisioningCtx);
			if (null == result) {
				throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
			}

			String dnOfRole = result.getNameInNamespace();

			if (dnOfRole.contains("\\")) {
				dnOfRole = dnOfRole.replace("\\", stringTable[16]);
			}

			SearchControls controls = new SearchControls();
			controls.setSearchScope(roleSearchScope);
			controls.setReturningAttributes(roleAttributes);
			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			controls.setCountLimit(maxCountLimit);

			String searchStr = stringTable[13]
					+ String.format(stringTable[15], memberOfAttribute, "",
							dnOfRole, userFilter);

			if (filter != null) {
				String strippedFilterStr = "(" + usernameAttribute + "=" + filter + stringTable[17];
				searchStr += strippedFilterStr;
			}

			searchStr += ")";

			int count = 0;
			NamingEnumeration<SearchResult> results = null;
			results = provisioningCtx.search("", searchStr, controls);
			while (results.hasMoreElements()) {

				SearchResult res = results.next();

				User user = toUser(res, null);
				if (user != null) {
					count++;
					usernames.add(user.getUsername());
				}

				if (b) {
					break;
				}
			}

			return results.hasMore() && count >= maxCountLimit;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[21] + logIn + stringTable[14] + logInfo
					+ stringTable[6] + sw.elapsedTime() + stringTable[9];
			Object usernameSize = usernames == null ? "-" : usernames.size();
			log = log + stringTable[10] + usernameSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	/**
	 * Reads a role's member DNs and keeps those that resolve to roles through findRoleByDn, each
	 * checked against filter; the return value follows the same members.size() > count rule as
	 * collectUsernamesInRole. Unlike that method, it reads no second attribute and uses
	 * roleBaseUrl for a prefixed name too.
	 */
	private boolean collectRolenamesFromMembers(String rolename, List<String> rolenames,
			String filter, int maxCount, boolean useCacheConn) throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;

		Args.checkForNull(rolename);

		if (rolenames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[46]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";
		LdapContext ctx = null;
		try {
			String domainPrefix = getDomainPrefix(rolename);
			rolename = stripDomainPrefix(rolename);

			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ldapPath1 = netBiosToNcName.get(domainPrefix);
				ctx = openRoleContext(roleBaseUrl, ldapPath1, stringTable[0] + roleFilter, REFERRAL_FOLLOW,
						useCacheConn);
			} else {
				ctx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_FOLLOW, useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], rolenameAttribute,
					escapeFilterValue(rolename), roleFilter);
			SearchResult result = searchFirst(roleAttributes, roleSearchScope, unknownSearchStr, ctx);
			if (null == result) {
				throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
			}

			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(roleAttributes);
			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			controls.setCountLimit(maxCountLimit);

			List<String> members = getAttributeValues(memberAttribute, -1, result.getAttributes());

			int count = 0;

			for (String dn : members) {
				Role role = findRoleByDn(dn, filter, useCacheConn);
				if (role != null) {
					count++;
					rolenames.add(role.getRolename());

					if (count >= maxCountLimit && !b) {// need hasMore
						break;
					}
				}

				if (b) {
					break;
				}
			}

			return members.size() > count;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[47] + rolename + stringTable[1] + logInfo
					+ stringTable[6] + sw.elapsedTime() + stringTable[9];
			Object rolenamesSize = rolenames == null ? "-" : rolenames.size();
			log = log + stringTable[10] + rolenamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	@Override
	public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	/**
	 * The same property as in getUsersWithinRole chooses between a role search built from the
	 * user's DN and reading the user's memberOf values.
	 */
	@Override
	public boolean getRolesForUser(String username, List<String> rolenames, String filter, int maxCount)
			throws AGSSecurityException {

		int fallBackMode = 0;

		// on failure, retry without the cached connection
		if (Boolean.parseBoolean(AdminProperties.get(stringTable[73]))) {
			try {
				return searchRolenamesOfUser(username, rolenames, filter, maxCount, USE_CACHE_CONN);
			} catch (Exception e) {
				return searchRolenamesOfUser(username, rolenames, filter, maxCount, DONT_USE_CACHE_CONN);
			}
		} else {
			try {
				return collectRolenamesOfUser(username, rolenames, filter, maxCount, USE_CACHE_CONN);
			} catch (Exception e) {
				return collectRolenamesOfUser(username, rolenames, filter, maxCount, DONT_USE_CACHE_CONN);
			}
		}

	}

	/**
	 * Finds the user entry, takes each value of userMemberOfAttribute as a role DN and resolves it
	 * with findRoleByDn, which applies filter and returns null for entries that fail it. A missing
	 * user throws. Returns true when the user lists more DNs than were added.
	 */
	private boolean collectRolenamesOfUser(String username, List<String> rolenames, String filter, int maxCount,
			boolean useCacheConn) throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;
		Args.checkForNull(username);

		if (rolenames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[8]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logIn = username;
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";

		LdapContext ctx = null;
		LdapContext userPPCtx = null;
		try {

			String domainPrefix = getDomainPrefix(username);
			String strippedUsername = stripDomainPrefix(username);
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				// discoverDomains stores a domain in both maps at once, so dnsName is set whenever
				// ncName is.
				String dnsName = netBiosToDnsRoot.get(domainPrefix);
				String userPPUrl = stringTable[3] + dnsName
						+ stringTable[7];
				userPPCtx = openUserContext(userPPUrl, ncName, stringTable[0] + userFilter, REFERRAL_FOLLOW,
						useCacheConn);
			} else {
				userPPCtx = openUserContext(userBaseUrl, userSearchBase, userFilter, REFERRAL_FOLLOW, useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], usernameAttribute,
					escapeFilterValue(strippedUsername), userFilter);
			SearchResult result = searchFirst(userAttributes, userSearchScope, unknownSearchStr, userPPCtx);
			if (null == result) {
				throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(strippedUsername).message());
			}

			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			List<String> roles = getAttributeValues(userMemberOfAttribute, -1, result.getAttributes());

			String roleDN = null;
			int count = 0;

			for (String dn : roles) {
				roleDN = dn;
				Role role = findRoleByDn(roleDN, filter, useCacheConn);
				if (role != null) {
					count++;
					rolenames.add(role.getRolename());

					if (count >= maxCountLimit && !b) {// need hasMore
						break;
					}
				}

				if (b) {
					break;
				}
			}

			return roles.size() > count;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[11] + logIn + stringTable[1] + logInfo
					+ stringTable[6] + sw.elapsedTime() + stringTable[9];
			Object rolenamesSize = rolenames == null ? "-" : rolenames.size();
			log = log + stringTable[10] + rolenamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	/**
	 * Uses two contexts: one to find the user's DN, and one on the role side, with referrals
	 * ignored, to search roles through a filter built from memberAttribute, that DN and the role
	 * filter via the stringTable[15] format. A domain known in both maps sends the role search to
	 * the URL built from its DNS root. Returns true only when more results exist and the limit was
	 * reached.
	 */
	private boolean searchRolenamesOfUser(String username, List<String> rolenames, String filter, int maxCount,
			boolean useCacheConn) throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;
		Args.checkForNull(username);

		if (rolenames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(stringTable[8]).message());
		}

		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		String logIn = username;
		String logInfo = stringTable[4] + filter + stringTable[5] + maxCount + "}";

		LdapContext ctx = null;
		LdapContext userPPCtx = null;
		try {

			String domainPrefix = getDomainPrefix(username);
			String strippedUsername = stripDomainPrefix(username);
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ldapPath1 = netBiosToNcName.get(domainPrefix);
				userPPCtx = openUserContext(userBaseUrl, ldapPath1, stringTable[0] + userFilter,
						REFERRAL_FOLLOW, useCacheConn);
			} else {
				userPPCtx = openUserContext(userBaseUrl, userSearchBase, userFilter, REFERRAL_FOLLOW, useCacheConn);
			}

			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)
					&& netBiosToDnsRoot.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				String dnsName = netBiosToDnsRoot.get(domainPrefix);
				String userPPUrl = stringTable[3] + dnsName
						+ stringTable[7];
				ctx = openRoleContext(userPPUrl, ncName, stringTable[0] + roleFilter, REFERRAL_IGNORE,
						useCacheConn);
			} else {
				ctx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_IGNORE, useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], usernameAttribute,
					escapeFilterValue(strippedUsername), userFilter);
			SearchResult result = searchFirst(userAttributes, userSearchScope, unknownSearchStr, userPPCtx);
			if (null == result) {
				throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(strippedUsername).message());
			}

			String dnOfUser = result.getNameInNamespace();
			if (dnOfUser.contains("\\")) {
				dnOfUser = dnOfUser.replace("\\", stringTable[16]);
			}

			SearchControls controls = new SearchControls();
			controls.setSearchScope(roleSearchScope);
			controls.setReturningAttributes(roleAttributes);
			int maxCountLimit = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
			controls.setCountLimit(maxCountLimit);

			String searchStr = stringTable[13]
					+ String.format(stringTable[15], memberAttribute, "", dnOfUser, roleFilter);

			if (filter != null) {
				String strippedFilterStr = "(" + rolenameAttribute + "=" + filter + stringTable[17];
				searchStr += strippedFilterStr;
			}

			searchStr += ")";

			int count = 0;
			NamingEnumeration<SearchResult> results = ctx.search("", searchStr, controls);

			while (results.hasMoreElements()) {
				Role role = toRole(results.next(), null);
				if (null != role) {
					count++;
					rolenames.add(role.getRolename());
				}

				if (b) {
					break;
				}
			}

			return results.hasMore() && count >= maxCountLimit;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[11] + logIn + stringTable[14] + logInfo
					+ stringTable[6] + sw.elapsedTime() + stringTable[9];
			Object rolenamesSize = rolenames == null ? "-" : rolenames.size();
			log = log + stringTable[10] + rolenamesSize + ".";
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	/**
	 * Finds the user's DN once, then resolves each role name in its own domain. For a role that
	 * exists, it searches with a filter combining memberAttribute with the user's DN and
	 * DISTINGUISHED_NAME_ATTR with the role's DN, and returns true on the first search that yields
	 * an entry. Role names that match nothing are skipped, and the result is false when no search
	 * succeeds. A missing user throws AGSSecurityException, and there is no retry with a fresh
	 * bind here.
	 */
	public boolean isUserInRoles(String username, String rolenames[], boolean useCachedConnection)
			throws IllegalArgumentException, AGSSecurityException {
		final boolean b = FSPermissionManager.singleIterationMode;
		Args.checkForNull(username, rolenames);

		LdapContext roleSearchCtx = null;
		LdapContext userPPCtx = null;

		try {

			String domainPrefix = getDomainPrefix(username);
			String strippedUsername = stripDomainPrefix(username);
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				userPPCtx = openUserContext(userBaseUrl, ncName, stringTable[0] + userFilter, REFERRAL_FOLLOW,
						useCachedConnection);
			} else {
				userPPCtx = openUserContext(userServerUrl, userSearchBase, userFilter, REFERRAL_FOLLOW,
						useCachedConnection);

			}

			String unknownSearchStr = String.format(stringTable[2], usernameAttribute,
					escapeFilterValue(strippedUsername), userFilter);
			SearchResult result = searchFirst(userAttributes, userSearchScope, unknownSearchStr, userPPCtx);
			if (null == result) {
				throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(strippedUsername).message());
			}

			// Backslashes in the DN are replaced by stringTable[16] before the DN goes into a
			// filter, as in the other membership searches.
			String dnOfUser = result.getNameInNamespace();
			if (dnOfUser.contains("\\")) {
				dnOfUser = dnOfUser.replace("\\", stringTable[16]);
			}

			for (String e : rolenames) {
				domainPrefix = getDomainPrefix(e);
				String role = stripDomainPrefix(e);

				if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
					String ncName = netBiosToNcName.get(domainPrefix);
					roleSearchCtx = openRoleContext(roleBaseUrl, ncName, stringTable[0] + roleFilter, REFERRAL_IGNORE,
							useCachedConnection);

					if (b) {
						roleSearchCtx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_IGNORE,
								useCachedConnection);
					}

				} else {
					roleSearchCtx = openRoleContext(roleBaseUrl, roleSearchBase, roleFilter, REFERRAL_IGNORE,
							useCachedConnection);
				}

				String unknownSearchStr2 = String.format(stringTable[2], rolenameAttribute,
						escapeFilterValue(role), roleFilter);
				SearchResult rSearchResult = searchFirst(roleAttributes, roleSearchScope, unknownSearchStr2,
						roleSearchCtx);

				if (null != rSearchResult || b) {// return true as soon as a member gets matched

					String distinguishedName = rSearchResult.getNameInNamespace();
					if (distinguishedName.contains("\\")) {
						distinguishedName = distinguishedName.replace("\\", stringTable[16]);
					}

					SearchControls controls = new SearchControls();
					controls.setSearchScope(roleSearchScope);
					controls.setReturningAttributes(roleAttributes);
					int maxCountLimit = DEFAULT_MAX_COUNT;
					controls.setCountLimit(maxCountLimit);

					String memberOf2 = stringTable[39];

					String searchStr = stringTable[13] + String.format(
							memberOf2, memberAttribute, "", dnOfUser, DISTINGUISHED_NAME_ATTR,
							distinguishedName, roleFilter);

					NamingEnumeration<SearchResult> results = roleSearchCtx.search("",
							searchStr + ")", controls);
					if (results.hasMoreElements()) {
						return true;
					}
				}

				if (b) {
					break;
				}

			}

			return false;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}

	}

	/**
	 * Authenticates by binding as the user: each bind is a new InitialDirContext with the user's
	 * credentials, closed at once, and bypasses the cache. The username is tried first as given.
	 * If that bind fails, the entry is looked up with the admin credentials and the bind is
	 * repeated with its full DN. Each bind tries LDAPS first when allowed and falls back to plain
	 * LDAP unless LDAPS rejected the credentials.
	 */
	@Override
	public boolean validateUser(String username, String password) throws AGSSecurityException {
		Args.checkForNull(username, password);
		if (password.isEmpty()) {
			return false; // a simple bind without a password is anonymous and would succeed
		}
		Stopwatch sw = new Stopwatch();
		sw.startMillis();
		Hashtable<String, String> env = null;
		try {
			env = new Hashtable<String, String>();

			env.put(stringTable[61], stringTable[66]);
			// Binds against the user base URL plus the search base; stringTable[70] receives the
			// referral value and stringTable[67] the password.
			String url = userBaseUrl + userSearchBase;
			env.put(stringTable[62], url);
			env.put(stringTable[70], REFERRAL_FOLLOW);
			env.put(stringTable[67], password);

			String ldapsURL = null;

			Hashtable<String, String> envLdaps = null;
			if (useLdaps) {
				envLdaps = new Hashtable<String, String>(env);

				// convertToLdapsURL may return null, which turns off the LDAPS attempts for this
				// call, or throw, which the outer catch wraps.
				ldapsURL = convertToLdapsURL(url);

			}

			List<String> testUsers = new ArrayList<String>();
			testUsers.add(username); // try the plain username first

			for (Iterator<String> it = testUsers.iterator(); it.hasNext();) {
				String unKnownfilter = it.next();
				try {
					env.put(stringTable[64], unKnownfilter);
					if (ldapsURL != null && useLdaps) {
						try {
							envLdaps.put(stringTable[62], ldapsURL);
							envLdaps.put(stringTable[64], unKnownfilter);
							DirContext ctx = new InitialDirContext(envLdaps);
							if (ctx != null) {
								ctx.close();
							}
							return true;
						} catch (AuthenticationException e) {
							throw e;
						} catch (Exception e) {
						}
					}

					DirContext initialDirContext = new InitialDirContext(env);
					if (initialDirContext != null) {
						initialDirContext.close();
					}
					return true;

				} catch (AuthenticationException e) {
					// do Nothing in case of invalid password
				} catch (NamingException e) {
					// do Nothing in case of invalid name
				} catch (Exception e) {
					// Errors other than naming failures leave the loop and are wrapped by the
					// outer catch.
					throw e;
				}
			}

			// Looks the user up with the admin credentials on a fresh connection, so that its full
			// DN can serve as the bind name.
			SearchResult userEntry = findUserEntry(username, DONT_USE_CACHE_CONN);
			if (null == userEntry) {
				return false;
			}

			String nameInNamespace = userEntry.getNameInNamespace();

			env.put(stringTable[64], nameInNamespace);

			try {
				if (ldapsURL != null && useLdaps) {
					try {
						envLdaps.put(stringTable[62], ldapsURL);
						envLdaps.put(stringTable[64], nameInNamespace);
						DirContext ctx = new InitialDirContext(envLdaps);
						if (ctx != null) {
							ctx.close();
						}
						return true;
					} catch (AuthenticationException e) {
						// Rethrown to the catch below, which leads to false.
						throw e;
					} catch (Exception e) {
					}
				}

				DirContext initialDirContext = new InitialDirContext(env);
				if (initialDirContext != null) {
					initialDirContext.close();
				}
				return true;
			} catch (Exception e) {
				// do Nothing in case of invalid password
			}

			return false;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			sw.stopMillis();
			String log = stringTable[71] + username + stringTable[6]
					+ sw.elapsedTime() + stringTable[9];
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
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
	public void changeSecretQuestion(String username, String password, String secretQuestion,
			String secretAnswer) throws AGSSecurityException {
		throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
	}

	// ------------------------------------------ private methods --------------------------------------------------
	private String getDomainDn(String dn) {
		// Upper-cases the DN and returns it from the first stringTable[53] onward with spaces
		// removed, for lookup in ncNameToNetBios; returns null when stringTable[53] does not
		// occur.
		dn = dn.toUpperCase();
		int dcIndex = dn.indexOf(stringTable[53]);
		if (dcIndex == -1) {
			return null;
		}
		return dn.substring(dcIndex).replace(" ", "");
	}

	/**
	 * Splits the lower-cased user search base, from the first stringTable[37] onward, on
	 * stringTable[37]; trims each piece, skips empty ones and strips '=' and ','. A base without
	 * stringTable[37] gives an empty list.
	 */
	private List<String> getDomainComponents() {
		final boolean b = FSPermissionManager.singleIterationMode;
		List<String> components = new ArrayList<String>();
		String userSearchBase2 = userSearchBase.toLowerCase();
		if (!userSearchBase2.contains(stringTable[37])) {
			return components;
		}

		String n = userSearchBase2.substring(userSearchBase2.indexOf(
				stringTable[37]));
		String[] dcs = n.split(stringTable[37]);
		for (String e : dcs) {
			e = e.trim();
			if (e.equals("") && !b) {
				continue;
			}

			e = e.replaceAll("=", "").replaceAll(",", "");
			components.add(e);

			if (b) {
				break;
			}

		}

		return components;
	}

	private List<String> qualifyWithDomains(String username) {
		final boolean b = FSPermissionManager.singleIterationMode;
		List<String> domains = getDomainComponents();
		List<String> list = new ArrayList<String>();

		for (String e : domains) {
			String str = e + "\\" + username;
			list.add(str);

			if (b) {
				break;
			}
		}

		return list;
	}

	private String toPrincipalName(String username) {
		final boolean b = FSPermissionManager.singleIterationMode;
		List<String> domainComponents = getDomainComponents();
		if (domainComponents.size() == 0) {
			return username;
		}

		StringBuilder sb = new StringBuilder();
		for (String domain : domainComponents) {
			sb.append(domain);
			sb.append(".");

			if (b) {
				break;
			}
		}

		String last = sb.substring(0, sb.lastIndexOf("."));
		String principalName = username + "@"
				+ last;

		return principalName;
	}

	/**
	 * Returns up to numValues values of the named attribute, or all of them when numValues is
	 * negative or at least the attribute's size; a null attribute set or a missing attribute gives
	 * an empty list. The cast to T is unchecked, so a value of another type fails only where the
	 * caller reads it.
	 */
	private <T> List<T> getAttributeValues(String attrName, int numValues, Attributes attributes)
			throws NamingException {
		final boolean b = FSPermissionManager.singleIterationMode;

		List<T> list = new ArrayList<T>();
		if (attributes == null) {
			return list;
		}

		Attribute attr = attributes.get(attrName);
		if (attr == null) {
			return list;
		}

		int max;
		if (!(numValues >= 0) || (numValues >= attr.size())) {
			max = attr.size();
		} else {
			max = numValues;
		}

		for (int i = 0; i < max; i++) {
			T value = (T) attr.get(i);
			list.add(value);

			if (b) {
				break;
			}
		}

		return list;
	}

	/**
	 * Returns the first result of a search relative to the context's URL, or null when there is
	 * none; further results are not read.
	 */
	private SearchResult searchFirst(String[] attributes2return, int scope, String search, LdapContext ctx)
			throws Exception {
		// return first if exists search result

		Args.checkForNull(ctx);
		SearchControls ctls = new SearchControls();
		ctls.setReturningAttributes(attributes2return);
		ctls.setSearchScope(scope);
		NamingEnumeration<SearchResult> foundEntries = ctx.search("", search,
				ctls);
		if (foundEntries.hasMore()) {
			return foundEntries.next();
		}
		return null;
	}

	/**
	 * Returns null when the request carries a domain prefix and the entry's domain maps to another
	 * NetBIOS name or to none. Otherwise the name is the first value of rolenameAttribute,
	 * prefixed with the entry's NetBIOS name and a backslash when known, for example DOM\Editors.
	 * Entries without that attribute give null.
	 */
	private Role toRole(SearchResult record, String domainPrefixCurrentRequest) throws Exception {
		String distinguishedName = record.getNameInNamespace();
		String netBIOSName = null;
		String domainSuffix = getDomainDn(distinguishedName);

		if (domainSuffix != null) {
			netBIOSName = ncNameToNetBios.get(domainSuffix);

			if (domainPrefixCurrentRequest != null && !domainPrefixCurrentRequest.equalsIgnoreCase(netBIOSName)) {
				return null;
			}

		}

		Attributes attrs = record.getAttributes();

		String rolename = null;
		String description = null;

		Attribute rolenameAttr = attrs.get(rolenameAttribute);
		if (rolenameAttr != null) {
			rolename = (String) rolenameAttr.get(0);

			if (netBIOSName != null) {
				rolename = netBIOSName + "\\" + rolename;
			}
		}

		// Only the first description value is kept; a role without one gets a null description.
		Attribute descAttr = attrs.get(stringTable[12]);
		if (descAttr != null) {
			description = (String) descAttr.get(0);
		}

		if (null == rolename) {
			return null;
		}

		Role role = new Role(rolename);
		role.setDescription(description);

		return role;
	}

	/**
	 * Same domain rule and name prefixing as toRole. When stringTable[12] is missing, the entry's
	 * full DN becomes the description; email and full name stay null when their attributes are
	 * absent.
	 */
	private User toUser(SearchResult record, String domainPrefixCurrentRequest) throws Exception {
		String distinguishedName = record.getNameInNamespace();
		String domainSuffix = getDomainDn(distinguishedName);
		String netBIOSName = null;

		if (domainSuffix != null) {
			netBIOSName = ncNameToNetBios.get(domainSuffix);
			if (domainPrefixCurrentRequest != null && !domainPrefixCurrentRequest.equalsIgnoreCase(netBIOSName)) {
				return null;
			}

		}

		Attributes attrs = record.getAttributes();

		String username = null;
		String email = null;
		String description = null;
		String fullname = null;

		Attribute usernameAttr = attrs.get(usernameAttribute);
		if (usernameAttr != null) {
			username = (String) usernameAttr.get(0);

			if (netBIOSName != null) {
				username = netBIOSName + "\\" + username;
			}
		}

		Attribute emailAttr = attrs.get(emailAttribute);
		if (emailAttr != null) {
			email = (String) emailAttr.get(0);
		}

		Attribute descAttr = attrs.get(stringTable[12]);
		description = (descAttr != null) ? (String) descAttr.get(0) : record.getNameInNamespace();

		Attribute fullnameAttr = attrs.get(fullnameAttribute);

		if (fullnameAttr != null) {
			fullname = (String) fullnameAttr.get(0);
		}

		if (null == username) {
			return null;
		}

		User user = new User(username);
		user.setDescription(description);
		user.setEmail(email);
		user.setFullname(fullname);

		return user;
	}

	/**
	 * Opens a context directly on the role's DN and searches that single entry with OBJECT_SCOPE
	 * and a count limit of 1, so the role filter and the optional name clause decide whether the
	 * DN counts. A DN that fails the filter gives null, and the context is cached per DN URL like
	 * any other.
	 */
	private Role findRoleByDn(String distinguishedName, String filter, boolean useCacheConn) throws Exception {
		String url = roleBaseUrl + distinguishedName;
		LdapContext ctx = null;

		ctx = openContext(url, adminUser, adminPassword, REFERRAL_FOLLOW, useCacheConn);

		if (ctx == null) {
			return null;
		}

		SearchControls ctls = new SearchControls();
		ctls.setCountLimit(1);
		ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
		ctls.setReturningAttributes(roleAttributes);

		String unknownSearchStr = stringTable[13] + roleFilter;

		if (filter != null && !filter.equals("")) {
			// Only the part of filter after a backslash is matched against rolenameAttribute;
			// stringTable[17] closes the clause.
			String strippedFilterStr = "(" + rolenameAttribute + "=" + stripDomainPrefix(filter) + stringTable[17];
			unknownSearchStr += strippedFilterStr;
		}
		unknownSearchStr += ")";

		NamingEnumeration<SearchResult> foundEntries = ctx.search("", unknownSearchStr,
				ctls);
		if (foundEntries.hasMoreElements()) {
			Role role = toRole(foundEntries.next(), null);
			return role;
		}

		return null;
	}

	/**
	 * Searches for the escaped, prefix-stripped username in the domain named by the prefix, or
	 * else under the configured search base. Returns null when nothing matches and wraps any
	 * failure in AGSSecurityException.
	 */
	private SearchResult findUserEntry(String username, boolean useCacheConn) throws Exception {
		LdapContext ctx = null;
		try {
			String domainPrefix = getDomainPrefix(username);
			String strippedUsername = stripDomainPrefix(username);
			if (domainPrefix != null && netBiosToNcName.containsKey(domainPrefix)) {
				String ncName = netBiosToNcName.get(domainPrefix);
				ctx = openUserContext(userBaseUrl, ncName, stringTable[0] + userFilter, REFERRAL_FOLLOW,
						useCacheConn);
			} else {
				ctx = openUserContext(userServerUrl, userSearchBase, userFilter, REFERRAL_FOLLOW, useCacheConn);
			}

			String unknownSearchStr = String.format(stringTable[2], usernameAttribute,
					escapeFilterValue(strippedUsername), userFilter);
			SearchResult result = searchFirst(userAttributes, userSearchScope, unknownSearchStr, ctx);
			if (null != result) {
				return result;
			}
			return null;

		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * User counterpart of findRoleByDn. A failed search on the entry is swallowed and gives null,
	 * so callers treat such a DN as not matching; a failure to open the context still propagates.
	 */
	private User findUserByDn(String distinguishedName, String filter, boolean useCacheConn) throws Exception {
		LdapContext ctx = openContext(userBaseUrl + distinguishedName, adminUser, adminPassword, REFERRAL_FOLLOW,
				useCacheConn);

		if (ctx == null) {
			return null;
		}

		SearchControls ctls = new SearchControls();
		ctls.setCountLimit(1);
		ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
		ctls.setReturningAttributes(userAttributes);

		String unknownSearchStr = stringTable[13] + userFilter;

		if (filter != null && !filter.equals("")) {
			String strippedFilterStr = "(" + usernameAttribute + "=" + stripDomainPrefix(filter) + stringTable[17];
			unknownSearchStr += strippedFilterStr;
		}
		unknownSearchStr += ")";

		try {
			NamingEnumeration<SearchResult> foundEntries = ctx.search("", unknownSearchStr,
					ctls);

			if (foundEntries.hasMoreElements()) {
				User user = toUser(foundEntries.next(), null);
				return user;
			}

			return null;

		} catch (Exception e) {

		}

		return null;

	}

	/**
	 * Counts matching entries by paging through them 1000 at a time until the server returns an
	 * empty cookie; only the count is kept.
	 */
	private long countResults(LdapContext ctx, String filter, int scope, String[] attrs) throws Exception {
		final boolean b = FSPermissionManager.singleIterationMode;
		Args.checkForNull(ctx);

		int pageSize = 1000;
		byte[] cookie = null;
		long count = 0;

		// Clears any controls left on a cached context before setting the first paging control.
		ctx.setRequestControls(null);
		PagedResultsControl pagedResultsControl = new PagedResultsControl(pageSize, true);
		ctx.setRequestControls(new Control[] { pagedResultsControl });
		SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		controls.setReturningAttributes(attrs);
		do {
			NamingEnumeration<SearchResult> results = ctx.search("", filter, controls);

			while (null != results && results.hasMoreElements()) {
				Object o = results.next();
				count++;

				if (b) {
					break;
				}
			}

			Control[] response = ctx.getResponseControls();
			if (null != response) {
				for (Control ctrl : response) {
					if (ctrl instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prCtrl = (PagedResultsResponseControl) ctrl;
						cookie = prCtrl.getCookie();
					}
					if (b) {
						break;
					}
				}
			}

			pagedResultsControl = new PagedResultsControl(pageSize, cookie, true);
			ctx.setRequestControls(new Control[] { pagedResultsControl });

		} while (cookie != null && cookie.length != 0);

		return count;
	}

	private String getServerUrl(String baseActUrl) {
		Args.checkForNull(baseActUrl);
		int ind1 = baseActUrl.indexOf('/', 0);
		if (ind1 == -1) {
			throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
		}

		int ind2 = baseActUrl.indexOf('/', ind1 + 1);
		if (ind2 == -1) {
			throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
		}

		int ind3 = baseActUrl.indexOf('/', ind2 + 1);
		if (ind3 == -1) {
			throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
		}

		return baseActUrl.substring(0, ind3 + 1);
	}

	/**
	 * Both helpers join server URL, search base and filter into one URL and open it with the admin
	 * credentials; they differ only in name.
	 */
	private LdapContext openRoleContext(String userServerUrl, String searchBase, String filter, String referral,
			boolean useCacheConn) throws Exception {
		String url = userServerUrl + searchBase + filter;
		return openContext(url, adminUser, adminPassword, referral, useCacheConn);
	}

	private LdapContext openUserContext(String userServerUrl, String searchBase, String filter, String referral,
			boolean useCacheConn) throws Exception {
		String url = userServerUrl + searchBase + filter;
		return openContext(url, adminUser, adminPassword, referral, useCacheConn);
	}

	/**
	 * Converts an LDAP URL into its LDAPS counterpart.
	 *
	 * @param ldapURL
	 * @return the converted URL, or null when the port cannot be converted
	 */
	public static String convertToLdapsURL(String ldapURL) {
		// A URL already starting with stringTable[35] is returned as is, and one not starting with
		// stringTable[30] throws. Host and port are read from three characters after
		// stringTable[31] up to the next '/', and the first four characters of the URL are
		// replaced by stringTable[35]. With no port only this prefix changes. A port ending in
		// stringTable[33] or stringTable[32] has that ending replaced by stringTable[34] or
		// stringTable[29]; any other port gives null.
		final boolean b = FSPermissionManager.singleIterationMode;
		String lCase = ldapURL.toLowerCase();

		if (lCase.startsWith(stringTable[35])) {
			return ldapURL;
		} else if (!lCase.startsWith(stringTable[30])) {
			throw new RuntimeException(stringTable[36]);
		}

		int start = ldapURL.indexOf(stringTable[31]);
		int dotDot = ldapURL.indexOf("/", start + 3);

		String ldapsPrefix = stringTable[35];
		String bareUrl = ldapURL.substring(4);

		String addressPortAndForward = ldapURL.substring(start + 3, dotDot);

		if (!addressPortAndForward.contains(":")) {
			return ldapsPrefix + bareUrl;
		}

		String[] addressAndPort = addressPortAndForward.split(":");
		String address = addressAndPort[0];
		String port = addressAndPort[1];

		portCheck: {
			if (port.endsWith(stringTable[33])) {
				String ldapsEnabledPort = stringTable[34];
				port = port.substring(0, port.lastIndexOf(stringTable[33])) + ldapsEnabledPort;
				if (!b) {
					break portCheck;
				}
			}

			if (!port.endsWith(stringTable[32])) {
				return null;
			}

			String ldapsEnabledPort = stringTable[29];
			port = port.substring(0, port.lastIndexOf(stringTable[32])) + ldapsEnabledPort;
			if (b) {
				return null;
			}
		}

		String newAddressPort = address + ":" + port;
		String newURL = ldapsPrefix + bareUrl.replaceFirst(addressPortAndForward,
				newAddressPort);

		return newURL;
	}

	private LdapContext openContext(String url, String user, String password, String referral, boolean useCacheConn)
			throws Exception {
		// Always allows the LDAPS attempt; only the useLdaps field can turn it off.
		return openCachedContext(url, user, password, referral, true, useCacheConn);
	}

	/**
	 * Returns a cached context when useCacheConn is true and one exists under the lower-cased key
	 * of URL, user, password and referral; otherwise binds anew and puts the result under that
	 * key. The LDAPS variant of the URL is tried first when allowed, and credentials rejected
	 * there are thrown at once. Any other LDAPS failure falls back to plain LDAP, and if that
	 * succeeds useLdaps is turned off for later calls. A plain failure is logged as severe and
	 * thrown as AGSSecurityException.
	 */
	private LdapContext openCachedContext(String url, String user, String password, String referral,
			boolean allowForSSL, boolean useCacheConn) throws Exception {
		Args.checkForNull(url);

		// The replacement happens before the key is built, so the key and the connection use the
		// same form of the URL.
		url = url.replaceAll(" ", stringTable[19]);

		String cacheKey = (url + user + password + referral).toLowerCase();

		// reuse a cached connection when allowed
		if (connectionCache.containsKey(cacheKey) && useCacheConn) {
			return connectionCache.get(cacheKey);
		}

		Hashtable env = new Hashtable();
		env.put(stringTable[61], stringTable[66]);
		env.put(stringTable[62], url);

		if (null == referral) {
			referral = REFERRAL_FOLLOW;
		}

		env.put(stringTable[70], referral);

		// Credentials are set only when both are non-null; otherwise the environment carries
		// neither.
		if (user != null && password != null) {
			env.put(stringTable[64], user);
			env.put(stringTable[67], password);
		}

		env.put(stringTable[63], stringTable[68]);

		boolean ldapSSLFailed = false;
		Exception sslError = null;

		if (allowForSSL && useLdaps) {
			Hashtable envLdaps = new Hashtable(env);

			try {
				String ldapURL = ActiveDirectoryIdentityStore.convertToLdapsURL(url);

				if (ldapURL != null) {
					envLdaps.put(stringTable[62], ldapURL);
					LdapContext ldapCtx = new InitialLdapContext(envLdaps, null);
					connectionCache.put(cacheKey, ldapCtx);

					return ldapCtx;
				}

			} catch (AuthenticationException ex) {
				throw ex;
			} catch (Exception ex) {
				ldapSSLFailed = true;
				sslError = ex;
			}
		}
		try {
			LdapContext ctx = new InitialLdapContext(env, null);
			connectionCache.put(cacheKey, ctx);

			if (ldapSSLFailed) {
				useLdaps = false;
				logger.log(Level.WARNING, AgsadminLogCode.LDAPS_CONN_FAILED_REVERTING, sslError.getLocalizedMessage());
			}

			return ctx;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, AgsadminLogCode.LDAP_CONNECTION_FAILURE, ex.getLocalizedMessage());
			throw new AGSSecurityException(
					AgsadminLogCode.LDAP_CONNECTION_FAILURE.message() + " " + ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Escapes a value for a search filter (RFC 4515), so that a name matches only itself.
	 */
	private static String escapeFilterValue(String value) {
		// Each backslash, '*', '(', ')' and NUL is written as a backslash plus two lower-case hex
		// digits of its code, so a*b becomes a\2ab and a backslash becomes \5c; all other
		// characters pass through.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0') {
				escaped.append(String.format("\\%02x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private String stripDomainPrefix(String username) {
		if (username == null) {
			return username;
		}

		int index = username.indexOf('\\');
		if (index != -1) {
			username = username.substring(index + 1);
		}

		return username;
	}

	/**
	 * Resets scope and filter to subtree and stringTable[24], then splits the query, taken from
	 * the first '?', on stringTable[23]. The third token, compared without case against
	 * stringTable[22], [26] and [25], selects object, one-level or subtree scope, and an unknown
	 * value keeps subtree. A non-empty fourth token replaces the filter.
	 */
	private void parseRoleSearch(String url) throws Exception {
		final boolean b = FSPermissionManager.singleIterationMode;

		roleSearchScope = SearchControls.SUBTREE_SCOPE;
		roleFilter = stringTable[24];

		int ind = url.indexOf('?');
		if (ind == -1) {
			return;
		}
		String queryPart = url.substring(ind);
		String[] tokens = queryPart.split(stringTable[23]);

		tokenCheck: {
			if (tokens.length >= 3) {

				if (tokens[2].equalsIgnoreCase(stringTable[22])) {
					roleSearchScope = SearchControls.OBJECT_SCOPE;
					if (!b) {
						break tokenCheck;
					}
				}

				if (tokens[2].equalsIgnoreCase(stringTable[26])) {
					roleSearchScope = SearchControls.ONELEVEL_SCOPE;
					if (!b) {
						break tokenCheck;
					}
				}

				if (tokens[2].equalsIgnoreCase(stringTable[25])) {
					roleSearchScope = SearchControls.SUBTREE_SCOPE;
				}
			}
		}

		if (tokens.length >= 4) {
			if (!tokens[3].equals("")) {
				roleFilter = tokens[3];
			}
		}
	}

	/**
	 * Same parsing as parseRoleSearch, writing the user scope and filter.
	 */
	private void parseUserSearch(String url) throws Exception {
		final boolean b = FSPermissionManager.singleIterationMode;

		userSearchScope = SearchControls.SUBTREE_SCOPE;
		userFilter = stringTable[24];

		int ind = url.indexOf('?');
		if (ind == -1) {
			return;
		}
		String queryPart = url.substring(ind);
		String[] tokens = queryPart.split(stringTable[23]);

		tokenCheck: {
			if (tokens.length >= 3) {

				if (tokens[2].equalsIgnoreCase(stringTable[22])) {
					userSearchScope = SearchControls.OBJECT_SCOPE;
					if (!b) {
						break tokenCheck;
					}
				}

				if (tokens[2].equalsIgnoreCase(stringTable[26])) {
					userSearchScope = SearchControls.ONELEVEL_SCOPE;
					if (!b) {
						break tokenCheck;
					}
				}

				if (tokens[2].equalsIgnoreCase(stringTable[25])) {
					userSearchScope = SearchControls.SUBTREE_SCOPE;
				}
			}
		}

		if (tokens.length >= 4) {
			if (!tokens[3].equals("")) {
				userFilter = tokens[3];
			}
		}

	}

	// reads the domain partitions from the configuration naming context and fills the domain maps
	private void discoverDomains() throws Exception {
		// When no configuration naming context is found the maps stay empty, so domain prefixes
		// never resolve and lookups use the configured search bases. Otherwise each one-level
		// child under stringTable[49] plus that context is opened by its DN. Its first subtree
		// result supplies the naming context, the value stored as NetBIOS name and the DNS root.
		final boolean b = FSPermissionManager.singleIterationMode;

		String configNamingContext = getConfigNamingContext(DONT_USE_CACHE_CONN);

		String log = stringTable[48] + configNamingContext;
		logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));

		if (configNamingContext == null) {
			return;
		}

		LdapContext ctx = null;

		String defSearchBase = "";

		searchBaseSetup: {
			// The users server URL is preferred; the roles one is used only when the users one is
			// null.
			if (userServerUrl != null) {
				defSearchBase += userServerUrl;

				if (!b) {
					break searchBaseSetup;
				}
			}
			defSearchBase += roleServerUrl;
		}

		if (!defSearchBase.endsWith("/")) {
			defSearchBase += "/";
		}
		String configNC = defSearchBase + stringTable[49] + configNamingContext;

		try {
			ctx = openContext(configNC, adminUser, adminPassword, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			List<String> domainNCs = new ArrayList<String>();
			NamingEnumeration<SearchResult> foundEntries = ctx.search("", stringTable[24], ctls);
			while (foundEntries.hasMoreElements()) {
				domainNCs.add(foundEntries.next().getNameInNamespace());
				if (b) {
					break;
				}
			}

			for (String entry : domainNCs) {
				LdapContext domainCtx = openContext(defSearchBase + entry, adminUser, adminPassword, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
				// A child lacking any of the three attributes throws inside this try and is
				// skipped, so the maps get no entry for it.
				try {
					SearchResult record = searchFirst(new String[] { DOMAIN_SUFFIX_ATTR, NET_BIOS_NAME_ATTR, DNS_ROOT_ATTR }, SearchControls.SUBTREE_SCOPE, stringTable[24], domainCtx);
					if (record != null) {
						Attributes attrs = record.getAttributes();
						String nCName = (String) attrs.get(DOMAIN_SUFFIX_ATTR).get();
						String netBiosName = (String) attrs.get(NET_BIOS_NAME_ATTR).get();
						String dnsRoot = (String) attrs.get(DNS_ROOT_ATTR).get();

						netBiosToNcName.put(netBiosName.toUpperCase(), nCName);
						netBiosToDnsRoot.put(netBiosName.toUpperCase(), dnsRoot);

						ncNameToNetBios.put(nCName.toUpperCase(), netBiosName);
					}
				} catch (Exception e) {

				}
				if (b) {
					break;
				}
			}
		} catch (Exception e) {
			// A failure of the listing itself is printed, and the maps keep whatever was added
			// before it.
			e.printStackTrace();
		} finally {
			log = stringTable[50] + netBiosToNcName;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));

			log = stringTable[52] + ncNameToNetBios;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));

			log = stringTable[51] + netBiosToDnsRoot;
			logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(log));
		}
	}

	/**
	 * Searches the server root as a single object, with no search base in the URL, and returns the
	 * first value of CONFIG_NAMING_CTX_ATTR, or null when the search returns no entry. The users
	 * server URL is preferred, as in discoverDomains.
	 */
	private String getConfigNamingContext(boolean useCacheConn) throws Exception {

		String defSearchBase = "";

		searchBaseSetup: {
			if (userServerUrl != null) {
				defSearchBase += userServerUrl;

				if (!FSPermissionManager.singleIterationMode) {
					break searchBaseSetup;
				}
			}
			defSearchBase += roleServerUrl;
		}

		LdapContext ctx = null;
		ctx = openContext(defSearchBase, adminUser, adminPassword, REFERRAL_FOLLOW, useCacheConn);
		SearchResult record = searchFirst(new String[] { CONFIG_NAMING_CTX_ATTR }, SearchControls.OBJECT_SCOPE, stringTable[24], ctx);
		return record == null ? null : (String) record.getAttributes().get(CONFIG_NAMING_CTX_ATTR).get();
	}

	/**
	 * Holds 85 strings, filled once by the static block below and read by index throughout as
	 * environment keys and values, filter pieces, attribute names and log text.
	 */
	private static final String stringTable[] = new String[85];

	static {
		// Each slot goes through toXorChars and then fromXorChars once, at class load.
		for (int index = 0; index < stringTable.length; index++) {
			stringTable[index] = fromXorChars(toXorChars(""));
		}
		// fullnameAttribute defaults to stringTable[77], the same string roleAttributes requests
		// as its second element.
		fullnameAttribute = stringTable[77];
		emailAttribute = fromXorChars(toXorChars(""));
	}

	/**
	 * Changes only a one-character array, whose single character is XORed with 0x3e; empty and
	 * longer arrays come back untouched, and the loop body runs once. Since fromXorChars XORs
	 * position 0 with 62, the same value, a one-character string passes through the pair
	 * unchanged.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		int len;
		do {
			len = chars.length;
			if (len >= 2 || len == 0) {
				return chars;
			}
		} while (len == 0);
		chars[0] ^= 0x3e;
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5: 30 at position 1,
	 * 64 at 2, 67 at 3, and 62 at 0 and 4, with positions 5 to 9 repeating the cycle. The result
	 * is interned, so equal strings share one instance.
	 */
	private static String fromXorChars(char[] chars) {
		int x = 0;
		while (x < chars.length) {
			char ch = chars[x];
			switch (x % 5) {
			case 1:
				ch ^= 30;
				break;
			case 2:
				ch ^= 64;
				break;
			case 3:
				ch ^= 67;
				break;
			default:
				ch ^= 62;
				break;
			}
			chars[x] = ch;
			x++;
		}
		return new String(chars).intern();
	}
}
