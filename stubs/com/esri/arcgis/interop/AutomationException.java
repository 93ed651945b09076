/*
 * Stand-in for the GIS engine's interop exception, the error that the engine's
 * objects raise through its component bridge. It carries the engine's
 * description of the failure.
 */
package com.esri.arcgis.interop;

public class AutomationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String description;

	public AutomationException(String description) {
		super(description);
		this.description = description;
	}

	/**
	 * @return the engine's description of the failure.
	 */
	public String getDescription() {
		return description;
	}
}
