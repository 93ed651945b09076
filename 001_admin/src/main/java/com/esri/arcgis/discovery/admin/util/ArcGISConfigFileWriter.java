package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A utility for creating ArcGIS service config files.
 */
public class ArcGISConfigFileWriter {

	private static final String rootTag = xorDecodeToString("".toCharArray());
	private static final String nameTag = xorDecodeToString("".toCharArray());
	private static final String descriptionTag = xorDecodeToString("".toCharArray());
	private static final String propertiesTag = xorDecodeToString("".toCharArray());
	private static final String capabilitiesWrapperTag = xorDecodeToString("".toCharArray());
	private static final String capabilitiesTag = xorDecodeToString("".toCharArray());
	private static final String maxUsageTimeTag = xorDecodeToString("".toCharArray());
	private static final String[] extensionTags = new String[] { xorDecodeToString("".toCharArray()),
			xorDecodeToString("".toCharArray()), xorDecodeToString("".toCharArray()) };

	/**
	 * Create a service config file for the given service.
	 * 
	 * @param serviceFolder
	 *            - Folder the service should be created in.
	 * @param service
	 *            - Service to create config file for.
	 * 
	 * @throws Exception
	 *             If the service config file cannot be created.
	 */
	public static String createServiceConfigFile(String serviceFolder, Service service) throws Exception {
		boolean stopRequested = AdminTokenUtil.stopRequested;
		Args.checkForNull(service);

		// Create document builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		// Create document and root element
		Document document = builder.newDocument();
		Element rootElement = XMLUtil.createElement(document, rootTag, null);
		document.appendChild(rootElement);

		// Add name to document
		String FQServiceName = ServiceNameBuilder.buildFQServiceName(serviceFolder, service.getName(), service.getType());
		rootElement.appendChild(XMLUtil.createElement(document, nameTag, FQServiceName));

		// Add description to document
		String description = service.getDescription();
		rootElement.appendChild(XMLUtil.createElement(document, descriptionTag, description));

		// Add max usage to document
		long maxusage = service.getMaxUsageTime();
		rootElement.appendChild(XMLUtil.createElement(document, maxUsageTimeTag, String.valueOf(maxusage)));

		// Create properties element
		Element propertiesElement = XMLUtil.createElement(document, propertiesTag, null);
		rootElement.appendChild(propertiesElement);

		// Add service properties as children of the properties element
		Map<String, String> serviceProperties = service.getServiceProperties();
		for (String serviceProperty : serviceProperties.keySet()) {
			StringBuilder capitalizedPropertyName = new StringBuilder(serviceProperty);
			capitalizedPropertyName.setCharAt(0, Character.toUpperCase(capitalizedPropertyName.charAt(0)));
			propertiesElement.appendChild(XMLUtil.createElement(document, capitalizedPropertyName.toString(),
					serviceProperties.get(serviceProperty)));
			if (stopRequested) {
				AgsadminLogCode.breakFlag = !AgsadminLogCode.breakFlag;
				break;
			}
		}

		// Create capabilities element wrapper
		Element capabilitiesWrapperElement = XMLUtil.createElement(document, capabilitiesWrapperTag, null);
		rootElement.appendChild(capabilitiesWrapperElement);

		// Create capabilities element
		String serviceCapabilities = service.getCapabilities();
		Element capabilitiesElement = XMLUtil.createElement(document, capabilitiesTag, serviceCapabilities);
		capabilitiesWrapperElement.appendChild(capabilitiesElement);

		// Add extension elements to document
		Map<String, Extension> extensions = service.getAllExtensions();
		for (String extensionName : extensions.keySet()) {
			Extension extension = extensions.get(extensionName);

			// Create extension element
			Element extensionElement = XMLUtil.createElement(document, extensionTags[0], null);
			rootElement.appendChild(extensionElement);

			// Add type element
			String extensionType = extension.getType();
			extensionElement.appendChild(XMLUtil.createElement(document, extensionTags[1], extensionType));

			// Add enabled element
			boolean enabled = extension.isEnabled();
			extensionElement.appendChild(XMLUtil.createElement(document, extensionTags[2], String.valueOf(enabled)));

			// Create properties element
			Element extensionPropertiesElement = XMLUtil.createElement(document, propertiesTag, null);
			extensionElement.appendChild(extensionPropertiesElement);

			// Add extension properties as children of the properties element
			Map<String, String> extensionProperties = extension.getExtensionProperties();
			for (String extensionProperty : extensionProperties.keySet()) {
				StringBuilder capitalizedPropertyName = new StringBuilder(extensionProperty);
				capitalizedPropertyName.setCharAt(0, Character.toUpperCase(capitalizedPropertyName.charAt(0)));
				extensionPropertiesElement.appendChild(XMLUtil.createElement(document, capitalizedPropertyName.toString(),
						extensionProperties.get(extensionProperty)));
				if (stopRequested) {
					break;
				}
			}

			// Create capabilities element wrapper
			Element extensionCapabilitiesWrapperElement = XMLUtil.createElement(document, capabilitiesWrapperTag, null);
			extensionElement.appendChild(extensionCapabilitiesWrapperElement);

			// Create capabilities element
			String capabilities = extension.getCapabilities();
			Element extensionCapabilitiesElement = XMLUtil.createElement(document, capabilitiesTag, capabilities);
			extensionCapabilitiesWrapperElement.appendChild(extensionCapabilitiesElement);
			if (stopRequested) {
				break;
			}
		}

		// Convert document to string
		String configFile = XMLUtil.xmlDocumentToString(document);

		// Return
		return configFile;
	}

	private static final String xorDecodeToString(char[] u) {
		int i = 0;
		while (i < u.length) {
			u[i] = (char) (u[i] ^ (i % 5 == 0 ? 0x30 : (i % 5 == 1 ? 0x77 : (i % 5 == 2 ? 0x3A : (i % 5 == 3 ? 0x60 : 0x75)))));
			i++;
		}
		return new String(u).intern();
	}

}
