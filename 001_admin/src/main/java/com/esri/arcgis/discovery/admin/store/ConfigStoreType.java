package com.esri.arcgis.discovery.admin.store;

/** The kinds of config store. */
public enum ConfigStoreType {
	/**
	 * FSConfigStore is the kind of store shown here, and valueOf accepts just this name.
	 */
	FILESYSTEM
}
