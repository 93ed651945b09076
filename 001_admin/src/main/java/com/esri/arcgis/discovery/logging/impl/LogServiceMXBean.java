package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/** The management interface of the log service. */
public interface LogServiceMXBean {

	/** Applies new settings: folder, level and age of the log files. */
	void configure(LogConfig config);

	/**
	 * LogService never returns null here; it returns the defaults when unconfigured.
	 */
	LogConfig getConfiguration();

	/** Starts a new current log file (e.g. after the log files were removed). */
	void resetCurrentLog();

	/** When the service started, in milliseconds since the epoch. */
	long getStartupTime();
}
