package com.esri.arcgis.discovery.type;

import org.w3c.dom.Element;

/**
 * Type information of a service extension type, as read from an extension
 * file's configuration: the service type it extends, its library and the
 * extension file it came from.
 */
public class ExtensionTypeInfo extends TypeInfo {

	private String parentServiceType = null;
	private String library = null;
	/**
	 * These stay null until set. TypeManager sets the parent service type for built-in extensions
	 * but never sets their file. purgeExtensions and getExtensionsWithinFile rely on that null to
	 * leave built-in types alone.
	 */
	private String file = null;

	public ExtensionTypeInfo(Element element) {
		super(element);
	}

	public String getParentServiceType() {
		return parentServiceType;
	}

	public void setParentServiceType(String parentServiceType) {
		this.parentServiceType = parentServiceType;
	}

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	/**
	 * @return the name of the extension file that registered this type, null for built-in types.
	 */
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
