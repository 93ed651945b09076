package com.esri.arcgis.discovery.nodeagent.impl;

/**
 * Writes the node agent's start-up messages to the console.
 */
public class StartupLogger {

	private StartupLogger() {
	}

	public static void sysout(String message) {
		System.out.println(message);
	}

	/**
	 * A null exception prints only the message. The stack trace goes to standard error, the same
	 * stream as the message.
	 */
	public static void error(String message, Exception e) {
		System.err.println(message);
		if (e != null) {
			e.printStackTrace();
		}
	}
}
