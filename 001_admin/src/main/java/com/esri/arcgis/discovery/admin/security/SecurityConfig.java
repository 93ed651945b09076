/*
 * Holds the server's security settings: whether security is on, the authentication tier and the
 * mode derived from it, user and role identity store configs, allowed admin IPs, SSL and HTTP
 * flags, portal properties and direct-access permission. toJSON writes these under the class's key
 * constants. fromJSONString reads them back and can start from an existing config, so flags
 * missing from the JSON keep their current values. Three key strings in jsonKeys are built once in
 * a static block and serve as the JSON keys for the store and token manager sections.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

public class SecurityConfig {
	public static int debugFlag;

	public final static String SECURITY_CONFIG = "securityConfig";
	public final static String SECURITY_ENABLED = "securityEnabled";
	public final static String AUTHENTICATION_MODE = "authenticationMode";
	public final static String AUTHENTICATION_TIER = "authenticationTier";
	public final static String ALLOWED_ADMIN_ACCESS_IPS = "allowedAdminAccessIPs";
	public final static String VIRTUAL_DIRS_SECURITY_ENABLED = "virtualDirsSecurityEnabled";
	public final static String SSL_ENABLED = "sslEnabled";
	public final static String HTTP_ENABLED = "httpEnabled";
	public final static String PROTOCOL = "Protocol";
	public final static String HTTP = "HTTP";
	public final static String HTTP_AND_HTTPS = "HTTP_AND_HTTPS";
	public final static String HTTPS = "HTTPS";
	public final static String PORTAL_PROPERTIES = "portalProperties";
	public final static String ALLOW_DIRECT_ACCESS = "allowDirectAccess";

	/**
	 * A new instance starts with security on, but fromJSONString starts from false when no current
	 * config is given.
	 */
	private boolean securityEnabled = true;

	/**
	 * Written only by setAuthTier, which derives it from the tier.
	 */
	private AuthenticationMode authMode = null;

	private AuthenticationTier authTier = null;

	private IdentityStoreConfig userStoreConfig = null;
	/**
	 * When null, getRoleStoreConfig falls back to the user store config, but toJSON writes only
	 * this field, so the fallback is not serialized.
	 */
	private IdentityStoreConfig roleStoreConfig = null;
	private String[] allowedAdminAccessIPs = null;
	private boolean virtualDirsSecurityEnabled = false;
	private boolean sslEnabled = false;
	private boolean httpEnabled = true;
	private JSONObject portalProperties = null;
	private boolean allowDirectAccess = true;

	/**
	 * Index 0 keys the user store config, index 1 the token manager config and index 2 the role
	 * store config in the JSON form.
	 */
	private static final String[] jsonKeys;

	// Decodes the stored key strings by XOR with a repeating five-value mask.
	static {
		String[] encoded = { "", "", "" };
		jsonKeys = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask follows the character position: positions 0, 5, 10 use 120, positions
				// 1, 6, 11 use 118, and so on through the five values.
				switch (i % 5) {
				case 0:
					mask = 120;
					break;
				case 1:
					mask = 118;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 79;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			// Interned, so equal key strings share one instance.
			jsonKeys[n] = new String(chars).intern();
		}
	}

	public JSONObject getPortalProperties() {
		return portalProperties;
	}

	public boolean isAllowDirectAccess() {
		return allowDirectAccess;
	}

	public void setAllowDirectAccess(boolean allowDirectAccess) {
		this.allowDirectAccess = allowDirectAccess;
	}

	public void setPortalProperties(JSONObject portalProperties) {
		this.portalProperties = portalProperties;
	}

	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	public boolean isVirtualDirsSecurityEnabled() {
		return virtualDirsSecurityEnabled;
	}

	public void setVirtualDirsSecurityEnabled(
			boolean virtualDirsSecurityEnabled) {
		this.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
	}

	public void setIsSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}

	public AuthenticationMode getAuthMode() {
		return authMode;
	}

	public AuthenticationTier getAuthTier() {
		return authTier;
	}

	public void setAuthTier(AuthenticationTier authTier) {
		this.authTier = authTier;
		// A null tier clears the tier but leaves the previously derived mode in place.
		if (authTier == null)
			return;
		// GIS_SERVER maps to ARCGIS_TOKEN, ARCGIS_PORTAL to ARCGIS_PORTAL_TOKEN and WEB_ADAPTOR to
		// WEB_ADAPTOR_AUTHENTICATION; a tier not listed here leaves the mode as it was.
		switch (authTier) {
		case GIS_SERVER:
			authMode = AuthenticationMode.ARCGIS_TOKEN;
			break;
		case ARCGIS_PORTAL:
			authMode = AuthenticationMode.ARCGIS_PORTAL_TOKEN;
			break;
		case WEB_ADAPTOR:
			authMode = AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION;
			break;
		}
	}

	public IdentityStoreConfig getUserStoreConfig() {
		return userStoreConfig;
	}

	public void setUserStoreConfig(IdentityStoreConfig userStoreConfig) {
		this.userStoreConfig = userStoreConfig;
	}

	public IdentityStoreConfig getRoleStoreConfig() {
		// Lets a config without a separate role store use the user store for roles.
		if (roleStoreConfig == null) {
			return userStoreConfig;
		} else {
			return roleStoreConfig;
		}
	}

	public void setRoleStoreConfig(IdentityStoreConfig roleStoreConfig) {
		this.roleStoreConfig = roleStoreConfig;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public boolean isHttpEnabled() {
		return httpEnabled;
	}

	public void setHttpEnabled(boolean httpEnabled) {
		this.httpEnabled = httpEnabled;
	}

	public JSONObject toJSON() {
		JSONObject rs = new JSONObject();
		rs.put(SECURITY_ENABLED, securityEnabled);
		rs.putOpt(AUTHENTICATION_MODE, authMode);
		rs.putOpt(AUTHENTICATION_TIER, authTier);
		if (userStoreConfig != null)
			rs.put(jsonKeys[0], userStoreConfig.toJSON());
		if (roleStoreConfig != null) {
			rs.put(jsonKeys[2], roleStoreConfig.toJSON());
		}

		rs.put(SSL_ENABLED, sslEnabled);
		rs.put(HTTP_ENABLED, httpEnabled);
		rs.put(VIRTUAL_DIRS_SECURITY_ENABLED, virtualDirsSecurityEnabled);
		// Admin IPs are written only when at least one entry exists, so an empty array is omitted
		// just like null.
		if (allowedAdminAccessIPs != null && allowedAdminAccessIPs.length > 0) {
			rs.put(ALLOWED_ADMIN_ACCESS_IPS,
					JSONUtil.convertStringArrayToJsonArray(allowedAdminAccessIPs));
		}
		rs.putOpt(PORTAL_PROPERTIES, portalProperties);
		rs.put(ALLOW_DIRECT_ACCESS, allowDirectAccess);
		return rs;
	}

	public static SecurityConfig fromJSONString(String jsonSecurityConfig) {
		return fromJSONString(jsonSecurityConfig, null);
	}

	public static SecurityConfig fromJSONString(String jsonSecurityConfig,
			SecurityConfig currentSecurityConfig) {

		JSONObject jobj = new JSONObject(jsonSecurityConfig);
		// Without a current config every flag starts false, unlike the defaults of a new
		// SecurityConfig; allowDirectAccess defaults to true further down.
		boolean securityEnabled = false;
		String authModeString = null;
		String authTierString = null;
		AuthenticationTier authTier = null;
		IdentityStoreConfig userStoreConfig = null;
		IdentityStoreConfig roleStoreConfig = null;
		boolean virtualDirsSecurityEnabled = false;
		boolean sslEnabled = false;
		boolean httpEnabled = false;
		String[] allowedIps = null;
		JSONObject portalProperties = null;

		// Only the four flags and the tier carry over from the current config; store configs,
		// admin IPs, portal properties and direct access come from the JSON alone.
		if (currentSecurityConfig != null) {
			securityEnabled = currentSecurityConfig.isSecurityEnabled();
			virtualDirsSecurityEnabled = currentSecurityConfig
					.isVirtualDirsSecurityEnabled();
			sslEnabled = currentSecurityConfig.isSslEnabled();
			httpEnabled = currentSecurityConfig.isHttpEnabled();
			authTier = currentSecurityConfig.getAuthTier();
		}

		if (jobj.has(SECURITY_ENABLED))
			securityEnabled = jobj.getBoolean(SECURITY_ENABLED);
		if (jobj.has(AUTHENTICATION_MODE)) {
			authModeString = jobj.getString(AUTHENTICATION_MODE);
			AuthenticationMode.valueOf(authModeString);
		}
		if (jobj.has(AUTHENTICATION_TIER)) {
			authTierString = jobj.getString(AUTHENTICATION_TIER);
			// Enum valueOf throws IllegalArgumentException for an unknown tier name, which aborts
			// parsing.
			authTier = AuthenticationTier.valueOf(authTierString);
		}
		if (jobj.has(jsonKeys[0])) {
			// The nested object is turned back into text because IdentityStoreConfig parses from a
			// string.
			String us = jobj.getJSONObject(jsonKeys[0]).toString();
			userStoreConfig = IdentityStoreConfig.fromJSONString(us);
		}
		if (jobj.has(jsonKeys[2])) {
			String rs = jobj.getJSONObject(jsonKeys[2]).toString();
			roleStoreConfig = IdentityStoreConfig.fromJSONString(rs);
		}
		if (jobj.has(jsonKeys[1])) {
			String tms = jobj.getJSONObject(jsonKeys[1]).toString();
			TokenManagerConfig.fromJSONString(tms);
		}
		if (jobj.has(VIRTUAL_DIRS_SECURITY_ENABLED))
			virtualDirsSecurityEnabled = jobj
					.getBoolean(VIRTUAL_DIRS_SECURITY_ENABLED);
		if (jobj.has(PORTAL_PROPERTIES))
			portalProperties = jobj.getJSONObject(PORTAL_PROPERTIES);
		if (jobj.has(SSL_ENABLED)) {
			sslEnabled = jobj.getBoolean(SSL_ENABLED);
		}
		if (jobj.has(HTTP_ENABLED)) {
			httpEnabled = jobj.getBoolean(HTTP_ENABLED);
		}
		if (jobj.has(ALLOWED_ADMIN_ACCESS_IPS)) {
			JSONArray ips = jobj.getJSONArray(ALLOWED_ADMIN_ACCESS_IPS);
			// Copies each array element as a string, keeping the JSON order.
			allowedIps = new String[ips.length()];
			for (int i = 0; i < ips.length(); i++) {
				allowedIps[i] = ips.getString(i);
			}
		}
		boolean allowDirectAccess = true;
		if (jobj.has(ALLOW_DIRECT_ACCESS)) {
			allowDirectAccess = jobj.getBoolean(ALLOW_DIRECT_ACCESS);
		}

		SecurityConfig sc = new SecurityConfig();
		sc.setIsSecurityEnabled(securityEnabled);
		// Setting the tier also derives the mode, so the returned config's mode follows its tier.
		sc.setAuthTier(authTier);
		sc.setUserStoreConfig(userStoreConfig);
		sc.setRoleStoreConfig(roleStoreConfig);
		sc.setAllowedAdminAccessIPs(allowedIps);
		sc.setVirtualDirsSecurityEnabled(virtualDirsSecurityEnabled);
		sc.setSslEnabled(sslEnabled);
		sc.setHttpEnabled(httpEnabled);
		sc.setPortalProperties(portalProperties);
		sc.setAllowDirectAccess(allowDirectAccess);

		return sc;
	}

	public String[] getAllowedAdminAccessIPs() {
		return allowedAdminAccessIPs;
	}

	public String getAllowedAdminAccessIPsAsString() {

		if (allowedAdminAccessIPs == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < allowedAdminAccessIPs.length; i++) {
			sb.append((i > 0 ? "," : "") + allowedAdminAccessIPs[i]);
		}
		return sb.toString();
	}

	public void setAllowedAdminAccessIPs(String[] allowedAdminAccessIPs) {
		this.allowedAdminAccessIPs = allowedAdminAccessIPs;
	}

	/**
	 * With SSL off the result is HTTP whatever httpEnabled says; with SSL on, httpEnabled chooses
	 * between HTTP_AND_HTTPS and HTTPS.
	 */
	public String getProtocol() {
		if (!sslEnabled) {
			return HTTP;
		} else if (sslEnabled && httpEnabled) {
			return HTTP_AND_HTTPS;
		} else if (sslEnabled && !httpEnabled) {
			return HTTPS;
		} else {
			return PROTOCOL;
		}
	}
}
