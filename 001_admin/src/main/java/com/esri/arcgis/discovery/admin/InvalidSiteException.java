package com.esri.arcgis.discovery.admin;

/** The site is missing or its configuration cannot be read. */
public class InvalidSiteException extends AdminException {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers must pass both a message and a cause; this is the only constructor.
	 */
	public InvalidSiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
