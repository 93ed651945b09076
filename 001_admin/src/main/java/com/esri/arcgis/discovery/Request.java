package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * A message sent to a utility object of a server context.
 */
public abstract class Request implements Serializable {

	/**
	 * A fixed version number keeps serialized subclasses readable as long as their form is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
