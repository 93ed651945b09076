package com.esri.arcgis.discovery.admin.services;

/** HIGH runs one service instance per process; LOW lets several share a process. */
public enum IsolationLevel {
	/**
	 * Only these two constants exist, and valueOf accepts just their exact names.
	 */
	HIGH, LOW
}
