package com.esri.arcgis.discovery.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Knows the service types and their extension types. The service types (and
 * their built-in extensions) come from the type definition file shipped with
 * the code ({@value #TYPES_RESOURCE}); extension types from extension files
 * are added and purged at run time.
 */
public class TypeManager {

	/** Class path resource holding the service type definitions. */
	public static final String TYPES_RESOURCE = "service-types.xml";
	public static final String ELEM_SERVICE_TYPE = "ServiceType";
	public static final String ELEM_EXTENSION_TYPE = "ExtensionType";

	private static TypeManager instance = null;

	private Map<String, ServiceTypeInfo> serviceTypes = new LinkedHashMap<String, ServiceTypeInfo>();
	// service type name -> extension type name -> extension type
	private Map<String, Map<String, ExtensionTypeInfo>> extensionTypes = new LinkedHashMap<String, Map<String, ExtensionTypeInfo>>();

	/**
	 * The instance is created lazily under the class lock. If construction throws, instance stays
	 * null and the next call tries again.
	 */
	public static synchronized TypeManager getTypeManager() {
		if (instance == null) {
			instance = new TypeManager();
		}
		return instance;
	}

	private TypeManager() {
		try {
			InputStream in = TypeManager.class.getClassLoader().getResourceAsStream(TYPES_RESOURCE);
			try {
				Document doc = XMLUtil.openXMLDocument(in);
				// ServiceType elements are found at any depth. A later type with the same name
				// replaces the earlier one in serviceTypes.
				NodeList types = doc.getDocumentElement().getElementsByTagName(ELEM_SERVICE_TYPE);
				for (int i = 0; i < types.getLength(); i++) {
					Element typeElement = (Element) types.item(i);
					ServiceTypeInfo typeInfo = new ServiceTypeInfo(typeElement);
					serviceTypes.put(typeInfo.getName(), typeInfo);
					for (Element extension : XMLUtil.getChildElements(typeElement, ELEM_EXTENSION_TYPE)) {
						ExtensionTypeInfo extInfo = new ExtensionTypeInfo(extension);
						// Built-in extensions get their parent set here but no file. This keeps
						// them out of purgeExtensions.
						extInfo.setParentServiceType(typeInfo.getName());
						addExtension(typeInfo.getName(), extInfo);
					}
				}
			}
			finally {
				// The stream is closed even when parsing fails. Any failure, parse or close,
				// becomes an IllegalStateException naming the resource.
				in.close();
			}
		}
		catch (Exception e) {
			// Without the type definitions no type can be resolved, so the manager cannot be
			// created at all.
			throw new IllegalStateException(TYPES_RESOURCE, e);
		}
	}

	/**
	 * @return the service type of this name, or null if it is not registered.
	 */
	public synchronized ServiceTypeInfo getServiceTypeInfo(String serviceType) {
		return serviceTypes.get(serviceType);
	}

	/**
	 * @return the extension type of this name registered for the service type, or null.
	 */
	public synchronized ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType) {
		Map<String, ExtensionTypeInfo> exts = extensionTypes.get(serviceType);
		return exts == null ? null : exts.get(extensionType);
	}

	/**
	 * @param extensionType
	 *            null to ask about the service type itself.
	 * @return true if the service type (and the extension type of it, if given) is registered.
	 */
	public synchronized boolean isValidTypeName(String serviceType, String extensionType) {
		if (extensionType == null) {
			return serviceTypes.containsKey(serviceType);
		}
		return getExtensionTypeInfo(serviceType, extensionType) != null;
	}

	/**
	 * @return the class id of the service type (or of its extension type, if given), or null if unknown.
	 */
	public synchronized String getTypeCLSID(String serviceType, String extensionType) {
		// A null extension type means the service type itself. Unknown names of either kind give
		// null.
		TypeInfo info = (extensionType == null) ? getServiceTypeInfo(serviceType) : getExtensionTypeInfo(serviceType, extensionType);
		return info == null ? null : info.getTypeCLSID();
	}

	/**
	 * Registers an extension type for a service type, replacing one of the same name.
	 */
	public synchronized void addExtension(String serviceType, ExtensionTypeInfo extension) {
		Map<String, ExtensionTypeInfo> exts = extensionTypes.get(serviceType);
		if (exts == null) {
			exts = new LinkedHashMap<String, ExtensionTypeInfo>();
			extensionTypes.put(serviceType, exts);
		}
		// Keyed by the extension's own name. The serviceType argument, not the extension's parent
		// field, picks the inner map.
		exts.put(extension.getName(), extension);
	}

	/**
	 * @return the extension types registered from the given extension file.
	 */
	public synchronized ExtensionTypeInfo[] getExtensionsWithinFile(String fileName) {
		List<ExtensionTypeInfo> list = new ArrayList<ExtensionTypeInfo>();
		for (Map<String, ExtensionTypeInfo> exts : extensionTypes.values()) {
			for (ExtensionTypeInfo ext : exts.values()) {
				// Comparing fileName.equals(...) makes built-in extensions, whose file is null,
				// never match. A null fileName throws NullPointerException.
				if (fileName.equals(ext.getFile())) {
					list.add(ext);
				}
			}
		}
		return list.toArray(new ExtensionTypeInfo[0]);
	}

	/**
	 * Removes the extension types registered from the given extension file.
	 */
	public synchronized void purgeExtensions(String fileName) {
		for (Map<String, ExtensionTypeInfo> exts : extensionTypes.values()) {
			// Only extensions whose file matches are removed. An inner map that becomes empty
			// stays in extensionTypes.
			exts.values().removeIf(ext -> fileName.equals(ext.getFile()));
		}
	}
}
