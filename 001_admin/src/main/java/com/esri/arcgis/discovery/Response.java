package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The answer of a utility object to a {@link Request}.
 */
public abstract class Response implements Serializable {

	/**
	 * A fixed version number keeps serialized subclasses readable as long as their form is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
