/*
 * Exceptions from web security checks carry the HTTP status the caller should answer with, next to
 * the message and optional cause. The constructors without a status use 500 Internal Server Error.
 */
package com.esri.arcgis.discovery.security.manager;

import javax.servlet.http.HttpServletResponse;

/** A request was refused or could not be checked; carries the HTTP status to answer with. */
public class WebSecurityManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once by a constructor. Any int is accepted, and no check is made that it is a valid HTTP
	 * status.
	 */
	private final int statusCode;

	/**
	 * Without a status, a failure counts as a server error (500), not as a refusal of the client.
	 */
	public WebSecurityManagerException(String message) {
		this(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}

	public WebSecurityManagerException(String message, Throwable cause) {
		this(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, cause);
	}

	public WebSecurityManagerException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public WebSecurityManagerException(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/**
	 * Returns the status given at construction, or 500 when the constructor without a status was
	 * used.
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
