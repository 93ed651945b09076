/*
 * Static helpers that build security components from the settings in the config store returned by
 * ConfigStoreFactory. Each call reads the security config again and passes its user or role store
 * config to IdentityStoreFactory or TokenManagerFactory. The permission manager is picked by the
 * config store connection's type.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.impl.FSPermissionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

/**
 * Factory class for generating security related information.
 * 
 */
public class SecurityFactory {

	public static SecurityConfig getSecurityConfig() throws Exception {
		return ConfigStoreFactory.getConfigStore().getSecurityConfig();
	}

	public static TokenManagerConfig getTokenManagerConfig() throws Exception {
		return ConfigStoreFactory.getConfigStore().getTokenManagerConfig();
	}

	public static TokenManager newTokenManager() throws Exception {
		SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
		TokenManagerConfig tokenMgrConfig = ConfigStoreFactory.getConfigStore()
				.getTokenManagerConfig();
		// With no token manager config, null is returned instead of a manager, so callers must
		// check for it.
		if (tokenMgrConfig == null)
		{
			return null;
		}

		// getRoleStoreConfig falls back to the user store config when no separate role store is
		// configured.
		return TokenManagerFactory.getInstance(tokenMgrConfig,
				securityConfig.getUserStoreConfig(),
				securityConfig.getRoleStoreConfig());
	}

	public static UserStore newUserStore() throws Exception {
		SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
		return IdentityStoreFactory.getUserStore(securityConfig
				.getUserStoreConfig());
	}

	public static RoleStore newRoleStore() throws Exception {
		SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
		return IdentityStoreFactory.getRoleStore(securityConfig
				.getRoleStoreConfig());
	}

	public static PermissionManager newPermissionManager() throws Exception {
		ConfigStoreConnection conStoreConn = ConfigStoreFactory
				.getConfigStoreConnection();
		ConfigStore configStore = ConfigStoreFactory.getConfigStore();
		// Only filesystem config stores are handled; any other connection type throws, with that
		// type in the message.
		switch (conStoreConn.getType()) {
		case FILESYSTEM:
			PermissionManager pm = new FSPermissionManager();
			// The manager is initialized against the config store before it is returned.
			pm.initialize(configStore);
			return pm;
		default:
			throw new Exception(AgsadminLogCode.UNSUP_PERM_STORE_CONFIG_TYPE
					.params(conStoreConn.getType()).message());
		}
	}
}
