package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.json.JSONArray;

import java.util.List;

/** The roles that a licensing portal gives its users. */
public enum ArcGISPortalRole {
	Organization, Personal, Anonymous;

	private static final String SEPARATOR = ",";

	/** The role with this name, case ignored, or null. */
	public static Role getRole(String name) {
		for (ArcGISPortalRole role : values()) {
			if (role.name().equalsIgnoreCase(name)) {
				// Each call builds a new Role named with the constant's own case, so
				// "organization" gives a Role named "Organization".
				return new Role(role.name());
			}
		}
		return null;
	}

	/** Adds every portal role to the list. */
	public static void getRoles(List<Role> roles) {
		for (ArcGISPortalRole role : values()) {
			// Appends to the caller's list without clearing it, so calling twice adds every role
			// twice.
			roles.add(new Role(role.name()));
		}
	}

	public static int getRolesCount() {
		// The number of constants, 3.
		return values().length;
	}

	/** All portal role names, comma separated. */
	public static String getRolesAsString() {
		StringBuilder text = new StringBuilder();
		for (ArcGISPortalRole role : values()) {
			append(text, role.name());
		}
		return text.toString();
	}

	/** The role names in the array, comma separated. */
	public static String getRolesAsString(JSONArray roles) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < roles.length(); i++) {
			append(text, roles.getString(i));
		}
		return text.toString();
	}

	/**
	 * A separator goes only between names: one name gives "Organization", two give
	 * "Organization,Personal", and an empty array gives "".
	 */
	private static void append(StringBuilder text, String name) {
		if (text.length() > 0) {
			text.append(SEPARATOR);
		}
		text.append(name);
	}
}
