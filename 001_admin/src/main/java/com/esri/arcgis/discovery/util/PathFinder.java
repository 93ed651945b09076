package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.impl.LogService;

import java.io.File;

/**
 * Finds the directories of a node. Every directory derives from one home root, read on each call
 * from the system property {@value #HOME_PROPERTY} (default: the folder "discovery" in the user's home),
 * except the log folder, which the log service's settings name.
 */
public class PathFinder {

	public static final String HOME_PROPERTY = "discovery.home";

	/** The home root of this node. */
	public static String getArcGISHomeDir() {
		// Read on every call, so changing the property moves every derived directory at once.
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.isEmpty()) {
			// Example: user.home "/home/u" gives "/home/u/discovery".
			home = System.getProperty("user.home") + File.separator + "discovery";
		}
		return new File(home).getAbsolutePath();
	}

	/** The etc directory: config-store-connection.xml and machine-config.xml. */
	public static String getEtcDir(boolean create) {
		return dir("etc", create);
	}

	public static String getDefaultConfigStoreDir(boolean create) {
		return dir("config-store", create);
	}

	/**
	 * The product code is joined into the path as given; the directory is never created.
	 */
	public static String getKeyCodesDir(String productCode) {
		return dir("keycodes" + File.separator + productCode, false);
	}

	/** The folder that the log service writes to. */
	public static String getLogHomeDir() {
		// Does not follow the home root; it depends on the log service being set up.
		return LogService.getService().getConfiguration().getLogDir();
	}

	public static String getPidsDir(boolean create) {
		return dir("pids", create);
	}

	public static String getUsrExtnDir(boolean create) {
		return dir("extensions", create);
	}

	public static String getWebappsDir() {
		return dir("webapps", false);
	}

	public static String getManagerWebappHome() {
		return dir("webapps" + File.separator + "manager", false);
	}

	public static String getXmlSchemaDir() {
		return dir("xmlschema", false);
	}

	public static String getXmlSupportRegistryPath(String name) {
		return dir("xmlsupport" + File.separator + name, false);
	}

	private static String dir(String relative, boolean create) {
		File dir = new File(getArcGISHomeDir(), relative);
		// Missing parents are created only when asked; the path is returned whether or not
		// creation succeeded.
		if (create && !dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
