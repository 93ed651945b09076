/*
 * Checked exception for a token that cannot be accepted, carrying a message, a cause or both.
 */
package com.esri.arcgis.discovery.admin.security;

public class InvalidTokenException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String message) 
	    { super(message); }

	  public InvalidTokenException(Throwable cause) 
	    { super(cause); }

	  public InvalidTokenException(String message, Throwable cause) 
	    { super(message, cause); }
}
