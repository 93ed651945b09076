/*
 * Unchecked exception for token handler failures, plus a shared static flag that TokenHandler's
 * constructor may invert and getToken reads.
 */
package com.esri.arcgis.discovery.security.token.handler;

public class TokenHandlerException extends RuntimeException {

	
	private static final long serialVersionUID = 1L;
	/**
	 * Starts false and is static, so one change reaches every TokenHandler in the JVM.
	 */
	public static boolean stateFlag = false;

	public TokenHandlerException(String message, Exception e) {
		super(message, e);	
	}
	public TokenHandlerException(String message) {
		super(message);	
	}

	public TokenHandlerException() {
		super();
	}
	
}
