package com.esri.arcgis.discovery.admin.system;

/** Whether the cleaner removes the files of a server directory once they are older than its maximum age. */
public enum ServerDirectoryCleanupMode {
	/**
	 * NONE leaves files in place whatever their age.
	 */
	NONE, TIME_ELAPSED_SINCE_LAST_MODIFIED
}
