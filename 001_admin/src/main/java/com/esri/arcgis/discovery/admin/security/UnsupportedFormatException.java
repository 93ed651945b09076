/*
 * Checked exception with no state of its own; its constructors pass a message, a cause, or both
 * straight to Exception.
 */
package com.esri.arcgis.discovery.admin.security;

public class UnsupportedFormatException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public UnsupportedFormatException(String msg){
		super(msg);
	}
	
	public UnsupportedFormatException(Throwable cause){
		super(cause);
	}
	
	public UnsupportedFormatException(String msg, Throwable cause){
		super(msg, cause);
	}
}
