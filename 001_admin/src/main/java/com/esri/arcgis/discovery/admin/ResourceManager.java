package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** A manager of one kind of site resource, bound to the site's config store. */
public interface ResourceManager {

	/** Binds this manager to the config store of the site. */
	void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

	/** Re-reads what this manager holds after the config store changed. */
	void refresh(ConfigStore configStore) throws AdminException;

	/** Releases what this manager holds. */
	void cleanup() throws AdminException;

	/**
	 * This is the store the manager works on, as bound by initialize and refresh.
	 */
	ConfigStore getConfigStore();
}
