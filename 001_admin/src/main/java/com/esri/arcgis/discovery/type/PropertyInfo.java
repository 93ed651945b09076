package com.esri.arcgis.discovery.type;

/**
 * A property that a service or extension type declares, with its default value.
 */
public class PropertyInfo {

	public String name = null;
	/**
	 * The name is also the key under which TypeInfo stores this property.
	 */
	public String defaultValue = null;

	public PropertyInfo(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}
}
