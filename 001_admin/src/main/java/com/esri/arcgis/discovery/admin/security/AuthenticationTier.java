package com.esri.arcgis.discovery.admin.security;

/** Where requests are authenticated: by this server, by the web adaptor or by the portal. */
public enum AuthenticationTier {
	/**
	 * Reordering these constants changes their ordinal() values; renaming one changes what valueOf
	 * accepts.
	 */
	GIS_SERVER, WEB_ADAPTOR, ARCGIS_PORTAL
}
