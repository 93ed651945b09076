package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

/** A security operation (identity stores, tokens, permissions) failed. */
public class AGSSecurityException extends Exception {

	/**
	 * Fixed, so serialized instances stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public AGSSecurityException(String message) {
		super(message);
	}

	public AGSSecurityException(Throwable cause) {
		super(cause);
	}

	public AGSSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Takes its message from the log code (with the parameters it carries). */
	public AGSSecurityException(LogCode code, Throwable cause) {
		// message() is read once, here, so later changes to the code's parameters do not reach
		// this exception.
		super(code.message(), cause);
	}
}
