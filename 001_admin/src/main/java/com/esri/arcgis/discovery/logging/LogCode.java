package com.esri.arcgis.discovery.logging;

import java.text.MessageFormat;

/**
 * A log code: a number and a message whose {0}, {1}, ... placeholders take
 * the parameters that {@link #params(Object...)} gives it.
 */
public class LogCode {

	private final int code;
	private final String message;
	private final Object[] params;

	public LogCode(int code, String message) {
		this(code, message, new Object[0]);
	}

	private LogCode(int code, String message, Object[] params) {
		this.code = code;
		this.message = message;
		this.params = params;
	}

	/** A copy of this code that carries the given parameters. */
	public LogCode params(Object... params) {
		// The array is cloned, so later changes to the caller's array do not reach this copy. The
		// shared constants keep no parameters.
		return new LogCode(code, message, params == null ? new Object[0] : params.clone());
	}

	public int getCode() {
		return code;
	}

	public Object[] getParams() {
		return params.clone();
	}

	/** The message with this code's parameters put in. */
	public String message() {
		// MessageFormat treats a single quote as a quote, so an apostrophe in a message must be
		// doubled to show. A placeholder with no parameter prints as {0} itself.
		return MessageFormat.format(message, params);
	}

	@Override
	public String toString() {
		return message();
	}
}
