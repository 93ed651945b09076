package com.esri.arcgis.discovery.admin.services.startup;

/** The outcome of starting a service. */
public enum ServiceStartupState {
	/**
	 * startServices counts only STARTED and STARTED_WITH_ERRORS as success; every other state is
	 * reported as a failure.
	 */
	UNKNOWN, STARTED, STARTED_WITH_ERRORS, FAILED, TIMEOUT, CANCELED
}
