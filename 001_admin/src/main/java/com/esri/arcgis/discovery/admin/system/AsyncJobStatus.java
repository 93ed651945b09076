package com.esri.arcgis.discovery.admin.system;

/** The states of an asynchronous job. */
public enum AsyncJobStatus {
	/**
	 * Renaming a constant changes the text that valueOf accepts for this status.
	 */
	EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
