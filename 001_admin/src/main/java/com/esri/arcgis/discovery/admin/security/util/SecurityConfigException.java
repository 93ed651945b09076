package com.esri.arcgis.discovery.admin.security.util;

/** The security configuration of the web applications could not be applied. */
public class SecurityConfigException extends Exception {

	/**
	 * Kept fixed so the serialized form of the exception stays stable.
	 */
	private static final long serialVersionUID = 1L;

	public SecurityConfigException(String message) {
		super(message);
	}
}
