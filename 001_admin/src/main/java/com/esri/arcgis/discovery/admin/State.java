package com.esri.arcgis.discovery.admin;

/** Started or stopped: the state of a machine, cluster or service. */
public enum State {
	/**
	 * SiteManager.synchronizeWithSiteLocal starts a machine only when its state is STARTED.
	 */
	STARTED, STOPPED
}
