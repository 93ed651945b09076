package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** An administrative operation failed; the message says why. */
public class AdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(Throwable cause) {
		super(cause);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Takes its message from the log code (with the parameters it carries). */
	public AdminException(LogCode code) {
		// The message is read from the code when the exception is built, so parameters must be set
		// on the code before that.
		super(code.message());
	}

	public AdminException(LogCode code, Throwable cause) {
		super(code.message(), cause);
	}
}
