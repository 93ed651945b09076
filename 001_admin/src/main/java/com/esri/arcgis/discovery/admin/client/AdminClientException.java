/*
 * Checked exception for admin client failures, built from a message, a cause or both; the
 * cause-only form takes its message from the cause, and the log-code form puts the code's message
 * before the cause's text.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.logging.LogCode;

public class AdminClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdminClientException(String message) {
		super(message);
	}

	public AdminClientException(Throwable cause) {
		super(cause.getLocalizedMessage(), cause);
	}

	public AdminClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdminClientException(LogCode msgCode, Throwable cause) {
		super(msgCode.message() + cause.getLocalizedMessage(), cause);
	}
}
