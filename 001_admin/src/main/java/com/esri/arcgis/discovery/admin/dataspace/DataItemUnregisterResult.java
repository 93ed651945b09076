package com.esri.arcgis.discovery.admin.dataspace;

/** The outcome of unregistering a data item. */
public enum DataItemUnregisterResult {
	/**
	 * Reordering the constants changes their ordinal() values; renaming one changes what valueOf
	 * accepts.
	 */
	SUCCESS, DOES_NOT_EXIST, HAS_REFERENCES
}
