package com.esri.arcgis.discovery.admin.security.portal;

/** How this server works with a portal: licensed by it or federated with it. */
public enum ArcGISPortalMode {
	ARCGIS_PORTAL_LICENSE, ARCGIS_PORTAL_FEDERATION;

	/** The mode with this name, case ignored; licensing when the name is missing or unknown. */
	public static ArcGISPortalMode fromString(String name) {
		for (ArcGISPortalMode mode : values()) {
			if (mode.name().equalsIgnoreCase(name)) {
				return mode;
			}
		}
		// Falls back instead of failing, so a stored value that is null or no mode name still
		// gives a usable mode.
		return ARCGIS_PORTAL_LICENSE;
	}
}
