package com.esri.arcgis.discovery.util;

import java.util.Locale;

/**
 * Operating system facts of this machine.
 */
public class OSUtil {

	public static boolean isWindows() {
		// The "" default keeps a missing property from throwing; the English locale keeps
		// lower-casing stable, as "WINDOWS" in a Turkish locale would not become "windows".
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
	}

	/** True when a Windows runtime runs under Wine (Wine sets WINEPREFIX or WINELOADER for its programs). */
	public static boolean isWine() {
		// Wine is only checked when Java reports Windows.
		return isWindows() && (System.getenv("WINEPREFIX") != null || System.getenv("WINELOADER") != null);
	}

	/** The locale of the user interface. */
	public static Locale getDisplayLocale() {
		return Locale.getDefault(Locale.Category.DISPLAY);
	}
}
