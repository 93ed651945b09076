package com.esri.arcgis.discovery.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What a type definition says about a service or extension type: its name,
 * class id, the properties of its objects with their defaults, its type
 * properties, its info and resource properties and its upload limits.
 * <p>
 * Read from an element of the form
 * <pre>
 * &lt;ServiceType clsid="..." private="false" maxUploadFileSize="100" allowedUploadFileTypes="zip"&gt;
 *   &lt;Name&gt;MapServer&lt;/Name&gt;
 *   &lt;Properties&gt;&lt;Property name="filePath" value=""/&gt;&lt;/Properties&gt;
 *   &lt;TypeProperties&gt;...&lt;/TypeProperties&gt;
 *   &lt;Info&gt;...&lt;/Info&gt;
 *   &lt;Resources&gt;...&lt;/Resources&gt;
 * &lt;/ServiceType&gt;
 * </pre>
 */
public class TypeInfo {

	public static final String NAME = "Name";
	public static final String PROPERTIES = "Properties";
	public static final String TYPE_PROPERTIES = "TypeProperties";
	public static final String INFO = "Info";
	public static final String RESOURCES = "Resources";
	public static final String PROPERTY = "Property";

	private String name = null;
	private String typeCLSID = null;
	private long maxUploadFileSize = 0;
	private String allowedUploadFileTypes = "";
	private Map<String, PropertyInfo> objectProperties = new LinkedHashMap<String, PropertyInfo>();
	private Map<String, String> typeProperties = new LinkedHashMap<String, String>();
	private Map<String, String> infoProperties = new LinkedHashMap<String, String>();
	private Map<String, String> resourceProperties = new LinkedHashMap<String, String>();

	public TypeInfo(Element element) {
		String text = XMLUtil.getTextContentOfChildElement(element, NAME, false);
		// With no Name child the name is null, and TypeManager then registers the type under a
		// null key.
		name = text == null ? null : text.trim();
		// DOM getAttribute returns "" for a missing attribute, so this is "" rather than null when
		// clsid is absent.
		typeCLSID = element.getAttribute("clsid");
		String size = element.getAttribute("maxUploadFileSize");
		// A missing size leaves 0. A value that is not a whole number throws NumberFormatException
		// and fails the whole type.
		if (size.length() > 0) {
			maxUploadFileSize = Long.parseLong(size);
		}
		allowedUploadFileTypes = element.getAttribute("allowedUploadFileTypes");
		for (Map.Entry<String, String> e : readProperties(element, PROPERTIES).entrySet()) {
			objectProperties.put(e.getKey(), new PropertyInfo(e.getKey(), e.getValue()));
		}
		typeProperties = readProperties(element, TYPE_PROPERTIES);
		infoProperties = readProperties(element, INFO);
		resourceProperties = readProperties(element, RESOURCES);
	}

	public String getName() {
		return name;
	}

	public String getTypeCLSID() {
		return typeCLSID;
	}

	public void setTypeCLSID(String clsid) {
		this.typeCLSID = clsid;
	}

	/**
	 * @return the largest upload, in MB, that services of this type accept.
	 */
	public long getMaxUploadFileSize() {
		return maxUploadFileSize;
	}

	/**
	 * @return comma delimited list of the file types this type accepts for upload.
	 */
	public String getAllowedUploadFileTypes() {
		return allowedUploadFileTypes;
	}

	/**
	 * @return the properties of objects of this type, by name, with their defaults.
	 */
	public Map<String, PropertyInfo> getAllObjectProperties() {
		// This is the map itself, not a copy. Changes made through it change this type.
		return objectProperties;
	}

	public Map<String, String> getAllTypeProperties() {
		return typeProperties;
	}

	public String getInfoProperty(String key) {
		return infoProperties.get(key);
	}

	public String getResourceProperty(String key) {
		return resourceProperties.get(key);
	}

	/** The name/value pairs of the Property elements under the first child with the given tag. */
	private static Map<String, String> readProperties(Element element, String tag) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Element holder = XMLUtil.getChildElement(element, tag, false);
		// getElementsByTagName finds Property elements at any depth below the holder, not just its
		// direct children. A missing holder gives an empty map.
		NodeList props = holder == null ? null : holder.getElementsByTagName(PROPERTY);
		for (int i = 0; props != null && i < props.getLength(); i++) {
			Element p = (Element) props.item(i);
			// The value attribute wins over the element's text. For a repeated name the later
			// value replaces the earlier one but keeps the first one's position in the map.
			map.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent());
		}
		return map;
	}
}
