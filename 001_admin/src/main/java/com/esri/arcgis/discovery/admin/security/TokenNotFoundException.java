/*
 * Checked exception whose three constructors pass a message, a cause, or both unchanged to
 * Exception.
 */
package com.esri.arcgis.discovery.admin.security;

public class TokenNotFoundException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public TokenNotFoundException(String msg){
		super(msg);
	}
	
	public TokenNotFoundException(Throwable cause){
		super(cause);
	}
	
	public TokenNotFoundException(String msg, Throwable cause){
		super(msg, cause);
	}
}
