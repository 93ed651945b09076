package com.esri.arcgis.discovery.admin.dataspace;

/** The element names of the dataspace's XML document. */
public enum XmlNode {
	/**
	 * getName() gives the element name as written in the XML (camel case for CLIENT_PATH), while
	 * name() gives the constant.
	 */
	ITEMS("items"),
	ITEM("item"),
	PATH("path"),
	TYPE("type"),
	ID("id"),
	CLIENT_PATH("clientPath"),
	REFERENCES("references"),
	REFERENCE("reference"),
	INFO("info");

	private final String name;

	XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
