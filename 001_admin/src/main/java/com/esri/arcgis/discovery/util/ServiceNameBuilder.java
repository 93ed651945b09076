package com.esri.arcgis.discovery.util;

/**
 * Builds and splits fully qualified service names: "folder/name.type", or "name.type" for a service of the
 * root folder (null, "" or "/").
 */
public class ServiceNameBuilder {

	public static final String FOLDER_SEPARATOR = "/";
	public static final String TYPE_SEPARATOR = ".";

	private static boolean isRoot(String folderName) {
		return folderName == null || folderName.isEmpty() || folderName.equals(FOLDER_SEPARATOR);
	}

	/** The fully qualified name of a service. */
	public static String buildFQServiceName(String folderName, String serviceName, String serviceType) {
		// ("Maps", "Roads", "MapServer") gives "Maps/Roads.MapServer"; folder "/" gives
		// "Roads.MapServer".
		String name = serviceName + TYPE_SEPARATOR + serviceType;
		return isRoot(folderName) ? name : folderName + FOLDER_SEPARATOR + name;
	}

	/**
	 * The fully qualified name in its classic form, which also names a folder alone: the folder name
	 * when there is no service name ("" for the root folder).
	 */
	public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) {
		if (serviceName == null) {
			// A folder alone: ("Maps", null, anything) gives "Maps".
			return isRoot(folderName) ? "" : folderName;
		}
		String name = serviceType == null ? serviceName : serviceName + TYPE_SEPARATOR + serviceType;
		return isRoot(folderName) ? name : folderName + FOLDER_SEPARATOR + name;
	}

	/** Splits a classic name into folder (null for the root folder), service name and service type. */
	public static String[] splitClassicFQServiceName(String fqName) {
		String folder = null;
		String rest = fqName;
		// The last slash splits, so "a/b/c.T" has folder "a/b"; a leading slash gives folder ""
		// rather than null.
		int slash = fqName.lastIndexOf(FOLDER_SEPARATOR);
		if (slash >= 0) {
			folder = fqName.substring(0, slash);
			rest = fqName.substring(slash + 1);
		}
		// The last dot splits, so "c.d.T" gives name "c.d" and type "T"; with no dot the type is
		// null.
		int dot = rest.lastIndexOf(TYPE_SEPARATOR);
		if (dot < 0) {
			return new String[] { folder, rest, null };
		}
		return new String[] { folder, rest.substring(0, dot), rest.substring(dot + 1) };
	}

	/** Throws IllegalArgumentException unless the name is letters, digits and underscores only. */
	public static void validateServiceName(String serviceName) {
		// \p{L} and \p{N} admit any Unicode letter or digit, not only ASCII; "+" rejects "".
		if (serviceName == null || !serviceName.matches("[\\p{L}\\p{N}_]+")) {
			throw new IllegalArgumentException("Invalid service name: " + serviceName);
		}
	}
}
