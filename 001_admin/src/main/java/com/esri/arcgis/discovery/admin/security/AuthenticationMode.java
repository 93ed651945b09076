package com.esri.arcgis.discovery.admin.security;

/** How a request proves who sent it. */
public enum AuthenticationMode {
	/**
	 * Reordering these constants changes their ordinal() values; renaming one changes what valueOf
	 * accepts.
	 */
	ARCGIS_TOKEN, ARCGIS_PORTAL_TOKEN, WEB_ADAPTOR_AUTHENTICATION, HTTP_BASIC, HTTP_DIGEST
}
