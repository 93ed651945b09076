package com.esri.arcgis.discovery.type;

import org.w3c.dom.Element;

/**
 * Type information of a service type (e.g. MapServer).
 */
public class ServiceTypeInfo extends TypeInfo {

	private boolean privateType = false;

	public ServiceTypeInfo(Element element) {
		super(element);
		// Only "true" (case ignored) makes the type private. A missing or other value gives false.
		privateType = Boolean.parseBoolean(element.getAttribute("private"));
	}

	/**
	 * @return true if services of this type are private to the server.
	 */
	public boolean isPrivate() {
		return privateType;
	}
}
