package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.HashSet;

public class FileExtensionWhitelist {

	private HashSet<String> extensions;
	private String systemPropertyKey;

	/**
	 * Create instance of FileExtensionWhitelist
	 * 
	 * @param defaultExt
	 *            - default comma-delimited list of extensions
	 * @param systemPropertyKey
	 *            - name of the system property storing the whitelisted extensions
	 */
	public FileExtensionWhitelist(String defaultExt, String systemPropertyKey) {
		extensions = parseExtensionList(defaultExt);
		this.systemPropertyKey = systemPropertyKey;
	}

	private static HashSet<String> parseExtensionList(String extList) {
		HashSet<String> extensions = new HashSet<String>();
		if (extList != null) {
			for (String ext : extList.split(",")) {
				if (!ext.equals("")) {
					extensions.add(ext.trim().toLowerCase());
				}
			}
		}
		return extensions;
	}

	/**
	 * Checks whether the given file name contains a valid extension.
	 * 
	 * @param itemName
	 *            - the file name
	 * @throws AdminException
	 *             - if the file name does not have a valid extension. The extension is considered invalid if it is not found in the given set of valid
	 *             extensions.
	 */
	public void assertValidExtension(String itemName) throws AdminException {
		String message = AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message();

		// make sure item has an extension
		int endIndex = itemName.lastIndexOf('.');
		if (endIndex < 0 || endIndex == itemName.length() - 1) {
			throw new AdminException(message);
		}

		// determine extension
		String itemExtension = itemName.substring(endIndex + 1);
		itemExtension = itemExtension.toLowerCase();

		// make sure the extension is present in the list of enabled extensions
		HashSet<String> enabledExtensions = getExtListFromSystem(systemPropertyKey, extensions);
		if (!enabledExtensions.contains(itemExtension)) {
			throw new AdminException(message);
		}
	}

	/**
	 * Retrieves the file extension list from the system properties based on the given key.
	 * 
	 * @param key
	 *            - name of the system property
	 * @param defaultSet
	 *            - the default value to use if the given key is not found in the system properties
	 * 
	 * @return - a {@link java.util.HashSet HashSet} containing the file extensions
	 * 
	 * @throws AdminException
	 */
	public static HashSet<String> getExtListFromSystem(String key, HashSet<String> defaultSet) throws AdminException {
		SystemProperties systemProps = SiteManager.getInstance().getSystemManager().getProperties();
		if (systemProps != null && systemProps.has(key)) {
			defaultSet = parseExtensionList(systemProps.getString(key));
		}
		return defaultSet;
	}

}
