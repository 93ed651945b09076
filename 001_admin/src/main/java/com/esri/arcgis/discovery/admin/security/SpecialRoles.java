package com.esri.arcgis.discovery.admin.security;

/** The roles that every store has implicitly. */
public enum SpecialRoles {
	/**
	 * name() and valueOf use these exact lowercase-led spellings.
	 */
	esriEveryone, esriAuthenticated, esriAnonymous
}
