package com.esri.arcgis.discovery.admin.security;

/** The built-in token manager, or a custom class named in the token manager's properties. */
public enum TokenManagerType {
	/**
	 * Reordering these constants changes their ordinal() values; renaming one changes what valueOf
	 * accepts.
	 */
	BUILTIN, CUSTOM
}
