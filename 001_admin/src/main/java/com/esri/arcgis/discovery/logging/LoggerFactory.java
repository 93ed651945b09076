package com.esri.arcgis.discovery.logging;

/**
 * Gives the loggers of this node: the administration logger and the server
 * logger. Both write to the log files that the log service keeps.
 */
public class LoggerFactory {

	/**
	 * The name becomes each record's source. LogQueryFilter matches sources against these names,
	 * ignoring case.
	 */
	private static final Logger ADMIN = new Logger("admin");
	private static final Logger SERVER = new Logger("server");

	private LoggerFactory() {
	}

	public static Logger getAdminLogger() {
		return ADMIN;
	}

	public static Logger getServerLogger() {
		return SERVER;
	}
}
