/*
 * Builds user and role stores from an IdentityStoreConfig, choosing the implementation by the
 * config's type and caching each initialized store for five minutes. getUserStore and getRoleStore
 * look in their cache first and fall back to createUserStore or createRoleStore. Those methods
 * pick a store class and add type-specific entries to the property map. When asked to
 * auto-initialize, they then run decrypt, testConnection and initialize in that order before
 * caching the store. For the WINDOWS type, the property map is first seeded from the domain
 * controller that DCUtil reports and then overlaid with the config's own properties. Every public
 * method is synchronized on the class, so the factory's own cache reads and writes happen under
 * one lock.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.FSIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.LdapIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetRoleStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;
import com.esri.arcgis.discovery.admin.security.util.DCInfo;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ExpiringMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityStoreFactory {

	// encoded string literals used as property keys and values below
	private static final String[] strings = {
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare(""))
	};

	/**
	 * Directory attribute names and class filters are read once from AdminProperties when the
	 * class loads. The WINDOWS branches copy them into the generated user and role property maps.
	 */
	public static final String dcUsernameAttribute =  AdminProperties.get(decode(prepare("")));
	public static final String dcUsersClassFilter =  AdminProperties.get(decode(prepare("")));
	public static final String dcRolenameAttribute =  AdminProperties.get(decode(prepare("")));
	public static final String dcGroupsClassFilter =  AdminProperties.get(decode(prepare("")));
	public static final String dcMemberAttrInRoles =  AdminProperties.get(decode(prepare("")));
	public static final String dcMemberOfAttrInRoles =  AdminProperties.get(decode(prepare("")));
	public static final String dcMemberOfAttrInUsers =  AdminProperties.get(decode(prepare("")));
	/**
	 * This is the property key looked up in the config to pick a specific domain controller; when
	 * the config lacks it, buildDirectoryProperties uses the controller that DCUtil reports.
	 */
	public static final String DOMAIN_CONTROLLER_ADDRESS = "";

	/**
	 * Both caches are keyed by IdentityStoreConfig, so lookups depend on that class's equals and
	 * hashCode. Entries expire after 5 * 60 * 1000 = 300000 ms, and only stores created with
	 * autoInitialize true are put here.
	 */
	public static Map<IdentityStoreConfig,UserStore> initializedUserStoreCache =
			new ExpiringMap<IdentityStoreConfig,UserStore>(5 * 60 * 1000, null);// 5 minutes
	public static Map<IdentityStoreConfig,RoleStore> initializedRoleStoreCache =
			new ExpiringMap<IdentityStoreConfig,RoleStore>(5 * 60 * 1000, null);// 5 minutes	

	public synchronized static UserStore getUserStore(IdentityStoreConfig config) throws Exception {
		// A null from get falls through to creating a fresh, initialized store, and that store
		// then replaces the cache entry.
		if( initializedUserStoreCache.containsKey(config)) {
			UserStore store = initializedUserStoreCache.get(config);
			if( store != null )
				return store;
		}
		return createUserStore(config, true);
	}

	@SuppressWarnings("unchecked")
	public static synchronized UserStore createUserStore(IdentityStoreConfig config, boolean autoInitialize) throws Exception {
		IdentityStoreType type = config.getType();
		Object obj = null;
		// SQL_SERVER, ASP_NET and PORTAL put entries straight into the map returned by
		// getAllProperties, while WINDOWS swaps in a new merged map.
		Map<String, String> properties = config.getAllProperties();
		UserStore store = null;
		switch(type){
		case JAVA:
			// user store implementation specified with class and properties.
			String adapterClass = config.getClassName();
			if( adapterClass == null){
				throw new Exception(AgsadminLogCode.MISSING_CLASS_ATTR_IN_USER_STORE.message());
			}
			// The named class is loaded by reflection, so it needs an accessible no-argument
			// constructor; an instance that is not a UserStore is rejected before the cast.
			obj = Class.forName(adapterClass).newInstance();
			if( ! ( obj instanceof UserStore )){
				throw new Exception(AgsadminLogCode.USERSTORE_ITF_NOT_IMPL.params(adapterClass).message());
			}
			store = (UserStore) obj;
			break;

		case LDAP:
			// user store implementation specified with properties.
			store = new LdapIdentityStore();
			break;

		case WINDOWS:
			// Resolve the DC address
			String dcAddressU = null;
			if( properties.containsKey(DOMAIN_CONTROLLER_ADDRESS) ) {
				dcAddressU = properties.get(DOMAIN_CONTROLLER_ADDRESS);
			}
			// create adapter
			Map<String, String> adapterPropMap = buildDirectoryProperties(dcAddressU);
			// Generated directory settings go in first and the config's properties are put on top,
			// so any key the config sets overrides the generated value.
			adapterPropMap.putAll(properties);
			properties = adapterPropMap;
			store = new ActiveDirectoryIdentityStore();
			break;

		case SQL_SERVER:
			// create adapter .net util
			if( properties.containsKey(strings[0]) == false) {
				throw new Exception(AgsadminLogCode.SQL_STORE_PROP_MISSING.params(strings[0]).message());				
			}
			properties.put(strings[3], strings[1]);
			store = new DotNetUserStore();
			break;

		case ASP_NET:
			// create store configured to .net class
			String adapterClassNet = config.getClassName();
			if( adapterClassNet == null){
				throw new Exception(AgsadminLogCode.STORE_CONFIG_MISSING_ATTR.params(strings[2], strings[3]).message());
			}

			// set class name
			properties.put(strings[3], config.getClassName());

			store = new DotNetUserStore();
			break;

		case PORTAL:
			store = new ArcGISPortalIdentityStore();
			// Portal stores are allowed only while the site's authentication tier is
			// ARCGIS_PORTAL. Each portal property is copied in as a string, overwriting a config
			// entry with the same name.
			SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
			if (securityConfig.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) {
				throw new Exception(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());
			}
			JSONObject portalProperties = securityConfig.getPortalProperties();
			Iterator<String> keys = portalProperties.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				properties.put(key, portalProperties.getString(key));
			}
			break;

		default:
			store = new FSIdentityStore();
			break;
		}

		// Order matters here: the map returned by decrypt is the one tested and then used by
		// initialize. A store is cached only after both calls succeed, so an exception from either
		// leaves the cache unchanged.
		if( autoInitialize ) {
			properties = store.decrypt(properties);
			store.testConnection(properties);
			store.initialize(properties);
			initializedUserStoreCache.put(config,store);
		}

		return store;
	}



	public synchronized static RoleStore getRoleStore(IdentityStoreConfig config) throws Exception {
		if( initializedRoleStoreCache.containsKey(config)) {
			RoleStore store = initializedRoleStoreCache.get(config);
			if( store != null )
				return store;
		}
		return createRoleStore(config, true);
	}

	@SuppressWarnings("unchecked")
	public static synchronized RoleStore createRoleStore(IdentityStoreConfig config, boolean autoInitialize) throws Exception {
		IdentityStoreType type = config.getType();
		Object obj = null;
		Map<String, String> properties = config.getAllProperties();
		RoleStore store = null;
		switch(type){
		case JAVA:
			String adapterClass = config.getClassName();

			if( adapterClass == null){
				throw new Exception(AgsadminLogCode.STORE_CONFIG_MISSING_ATTR
						.params(strings[12], strings[3]).message());
			}

			obj = Class.forName(adapterClass).newInstance();
			if( ! ( obj instanceof RoleStore )){
				throw new Exception(AgsadminLogCode.CLASS_NOT_IMPL_ITF
						.params(adapterClass, strings[11]).message());
			}
			store = (RoleStore) obj;

			break;

		case LDAP:
			// role store implementation specified with properties.
			store = new LdapIdentityStore();
			break;

		case WINDOWS:
			// Resolve the DC address
			String dcAddressU = null;
			if( properties.containsKey(DOMAIN_CONTROLLER_ADDRESS) ) {
				dcAddressU = properties.get(DOMAIN_CONTROLLER_ADDRESS);
			}
			// create adapter
			Map<String, String> adapterPropMap = buildRoleDirectoryProperties(dcAddressU);
			adapterPropMap.putAll(properties);
			properties = adapterPropMap;
			store = new ActiveDirectoryIdentityStore();
			break;

		case SQL_SERVER:
			// create .net role store
			if( ! properties.containsKey(strings[0])) {
				throw new Exception(AgsadminLogCode.SQL_STORE_PROP_MISSING.params(strings[0]).message());								
			}

			properties.put(strings[3], strings[10]);
			store = new DotNetRoleStore();
			break;

		case ASP_NET:
			// create store configured to .net class
			String implementationClass = config.getClassName();
			if( implementationClass == null){
				throw new Exception(AgsadminLogCode.STORE_CONFIG_MISSING_ATTR.
						params(strings[12], strings[3]).message());
			}

			// set class name
			properties.put(strings[3], config.getClassName());

			store = new DotNetRoleStore();
			break;

		case PORTAL:
			store = new ArcGISPortalIdentityStore();
			SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
			if (securityConfig.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) {
				throw new Exception(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());
			}
			JSONObject portalProperties = securityConfig.getPortalProperties();
			Iterator<String> keys = portalProperties.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				properties.put(key, portalProperties.getString(key));
			}
			break;

		default:
			store = new FSIdentityStore();
			break;
		}

		if( autoInitialize ) {
			properties = store.decrypt(properties);
			store.testConnection(properties);
			store.initialize(properties);
			initializedRoleStoreCache.put(config,store);
		}

		return store;
	}


	// -------------- some utility methods-----------------

	private static Map<String,String> buildDirectoryProperties(String dcAddress) throws Exception{

		// The method throws UnsupportedOperationException unless the lowercased value of system
		// property strings[13] contains strings[16].
		boolean isWindows = System.getProperty(strings[13])
				.toLowerCase()
				.contains(strings[16]);

		if( ! isWindows){
			throw new UnsupportedOperationException(AgsadminLogCode.WIN_USERS_GROUPS_OS.message());
		}

		// DCUtil is initialized before its domain controller info is read.
		DCUtil.initialize();

		DCInfo dcInfo = DCUtil.getDCInfo();

		// populate required properties
		String usernameAttr = IdentityStoreFactory.dcUsernameAttribute;
		String groupsFilter = IdentityStoreFactory.dcUsersClassFilter;
		String ldapUrl = null;
		// A non-null, non-empty address gets its URL from DCUtil.getDCLdapURL; otherwise the
		// discovered controller's URL is used. In both cases strings[14] and the users class
		// filter, held in groupsFilter, are appended.
		if( ( dcAddress != null ) && ! dcAddress.isEmpty() ) {
			ldapUrl  = DCUtil.getDCLdapURL(dcAddress) +
					strings[14] + groupsFilter;

		}else {
			ldapUrl  = dcInfo.ldapURL +
					strings[14] + groupsFilter;
		}

		// The result is a fresh map holding only the URL under strings[9] and the username
		// attribute under strings[15]; callers merge the config's properties on top of it.
		Map<String,String> properties = new HashMap<String, String>();
		properties.put(strings[9], ldapUrl);
		properties.put(strings[15], usernameAttr);

		return properties;
	}

	private static Map<String,String> buildRoleDirectoryProperties(String dcAddress) throws Exception{
		// extends the user directory properties with the role settings
		Map<String,String> roleProperties = buildDirectoryProperties(dcAddress);
		String ldapUrl = roleProperties.get(strings[9]);
		// The last '?' and the text after it are dropped and the groups class filter is joined in
		// their place. For example, for "a?b?c" the index is 3, so "a?b" is kept. When there is no
		// '?', or it sits at index 0, the user URL is used unchanged.
		int indexOfSearchStart = ldapUrl.lastIndexOf('?');
		if( indexOfSearchStart > 0 ) {
			ldapUrl = ldapUrl.substring(0, indexOfSearchStart) + "" + IdentityStoreFactory.dcGroupsClassFilter;
		}
		roleProperties.put(strings[5], ldapUrl);

		// The role name and membership attribute names come from AdminProperties, so role lookups
		// use the site-configured names.
		roleProperties.put(strings[6], IdentityStoreFactory.dcRolenameAttribute);
		roleProperties.put(strings[8], IdentityStoreFactory.dcMemberAttrInRoles);
		roleProperties.put(strings[4], IdentityStoreFactory.dcMemberOfAttrInRoles);
		roleProperties.put(strings[7], IdentityStoreFactory.dcMemberOfAttrInUsers);

		return roleProperties;
	}

	// first decoding step: single-character literals get their only char masked
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6c;
		}
		return chars;
	}

	// second decoding step: XOR every char with a repeating five-value key
	private static String decode(char[] chars) {
		int[] key = {12, 46, 5, 34, 108};
		for (int i = 0; i < chars.length; i++) {
			// Character i is combined with key[i % 5]; for example, index 7 uses key[2].
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

}
