package com.esri.arcgis.discovery.admin.dataspace;

/** The outcome of registering a data item. */
public enum DataItemRegisterResult {
	/**
	 * Reordering the constants changes their ordinal() values; renaming one changes what valueOf
	 * accepts.
	 */
	SUCCESS, EXISTS, PARENT_NOT_REGISTERED
}
