/*
 * Holds the log codes that the node agent and its plug-ins pass to Logger.log, each pairing a
 * number from 5001 to 5017 with its message text. Logger writes the code's number into each record
 * and begins the record's message with the code's text.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

/** The log codes of the node agent and its plug-ins. */
public final class NodeAgentLogCode {

	/**
	 * The number, not the text, is what a record carries as its code and what a query filter's
	 * codes list matches, so renumbering a constant changes which stored records a filter finds.
	 */
	public static final LogCode APP_SERVER_START_FAILED = new LogCode(5001, "App server start failed: {0}");
	public static final LogCode APP_SERVER_START_SUCCEEDED = new LogCode(5002, "App server start succeeded");
	public static final LogCode APP_SERVER_STOP_FAILED = new LogCode(5003, "App server stop failed");
	public static final LogCode APP_SERVER_STOP_SUCCEEDED = new LogCode(5004, "App server stop succeeded");
	public static final LogCode ENABLED_HTTP_ON_SERVER = new LogCode(5005, "Enabled HTTP on server");
	public static final LogCode ERROR_IN_SYNCHRONIZING = new LogCode(5006, "Error in synchronizing");
	public static final LogCode FILE_HANDLES_USED = new LogCode(5007, "File handles used: {0}, {1}");
	public static final LogCode FORCED_TERMINATING_PROCESSES = new LogCode(5008, "Forced terminating processes");
	public static final LogCode MACHINE_DISCONNECTED = new LogCode(5009, "Machine disconnected: {0}");
	public static final LogCode MACHINE_NAME_CHANGED = new LogCode(5010, "Machine name changed: {0}, {1}");
	public static final LogCode STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED = new LogCode(5011, "Stopped but should have been started: {0}");
	public static final LogCode TOO_MANY_OPEN_FILES = new LogCode(5012, "Too many open files: {0}, {1}");
	public static final LogCode WEB_SERVER_PORT_IN_USE = new LogCode(5013, "Web server port in use: {0}");
	public static final LogCode WEB_SERVER_START_FAILED = new LogCode(5014, "Web server start failed");
	public static final LogCode WEB_SERVER_START_SUCCEEDED = new LogCode(5015, "Web server start succeeded");
	public static final LogCode WEB_SERVER_STOP_FAILED = new LogCode(5016, "Web server stop failed");
	public static final LogCode WEB_SERVER_STOP_SUCCEEDED = new LogCode(5017, "Web server stop succeeded");

	/**
	 * The constructor is private so no instance is made; the class only holds constants.
	 */
	private NodeAgentLogCode() {
	}
}
