package com.esri.arcgis.discovery.admin.security;

/** The kinds of user and role stores. */
public enum IdentityStoreType {
	/**
	 * Reordering these constants changes their ordinal() values; renaming one changes what valueOf
	 * accepts.
	 */
	BUILTIN, JAVA, LDAP, WINDOWS, ASP_NET, SQL_SERVER, PORTAL
}
