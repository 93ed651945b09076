/*
 * Sends log calls to one of two back ends, chosen once in the constructor: the admin logger from
 * LoggerFactory in server mode, or a java.util.logging logger in portal mode. The mode is compared
 * by reference against SERVER and PORTAL, so any other value leaves both loggers null and log
 * calls write nothing. In portal mode the message is the code's message, a space, then the detail,
 * and the level goes through toJulLevel.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

public class CustomLogger {
	public static final String SERVER = "server";
	public static final String PORTAL = "portal";
	public static final String APPLICATION_MODE = "applicationMode";

	private Logger adminLogger = null;
	private java.util.logging.Logger julLogger = null;
    private String mode = SERVER;

    /**
     * Built at class load by decode and used only as the name of the java.util.logging logger in
     * portal mode.
     */
    private static final String loggerName = decode("");
    
    public CustomLogger() {
    	this(SERVER);
    }
    
    /**
     * At most one of the two loggers is set here, and log relies on mode to pick the one that is
     * set.
     */
    public CustomLogger(String mode) {
    	this.mode = mode;
    	if (mode == SERVER) {
    		adminLogger = LoggerFactory.getAdminLogger();
    	} 
    	
    	
    	if (mode == PORTAL) {
    		julLogger = java.util.logging.Logger.getLogger(loggerName);	
    	}
    }

	public void log(Level level, LogCode code) {
		this.log(level, code, "");
	}

	public void log(Level level, LogCode code, String detail) {
		if(mode == SERVER) {
            // The admin logger takes parameters as an array, so the detail becomes its single
            // parameter.
            String[] tmp = {detail};
			adminLogger.log(level, code, tmp);
		}
		
		if (mode == PORTAL) {
			julLogger.log(toJulLevel(level), code.message() + " " + detail);
		}
	}
	
	/**
	 * VERBOSE maps to FINER and DEBUG to FINEST; any constant not listed falls through to OFF.
	 */
	private java.util.logging.Level toJulLevel(Level level) {
		switch(level) {
		
			case OFF: return java.util.logging.Level.OFF;
			case SEVERE: return java.util.logging.Level.SEVERE;
			case WARNING: return java.util.logging.Level.WARNING;
			case INFO: return java.util.logging.Level.INFO;
			case FINE: return java.util.logging.Level.FINE;
			case VERBOSE: return java.util.logging.Level.FINER;
			case DEBUG: return java.util.logging.Level.FINEST;
			
		}
		
		return java.util.logging.Level.OFF;
	}

	// Reverses the XOR masking applied to the stored string
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles through five values by index mod 5, so characters 0 and 5 share one
			// mask, and applying the same XOR again gives back the input.
			switch (i % 5) {
				case 0: mask = 64; break;
				case 1: mask = 38; break;
				case 2: mask = 86; break;
				case 3: mask = 37; break;
				default: mask = 7; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
