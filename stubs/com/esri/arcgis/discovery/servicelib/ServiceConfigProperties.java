/*
 * Stand-in for the GIS engine's service configuration properties: the
 * configuration of one service (its folder, name, type, class id, properties,
 * capabilities, time limits and enabled extensions) as the engine receives it.
 */
package com.esri.arcgis.discovery.servicelib;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceConfigProperties {

	private String folder;
	private String serviceName;
	private String serviceType;
	private String clsid;
	private String serviceCapabilities;
	private long keepAliveInterval;
	private long maxStartupTime;
	private long maxUsageTime;
	private Map<String, String> serviceProperties = new HashMap<String, String>();
	private Map<String, Map<String, String>> extensionProperties = new LinkedHashMap<String, Map<String, String>>();
	private Map<String, String> extensionCapabilities = new HashMap<String, String>();

	public ServiceConfigProperties(String folder, String serviceName, String serviceType, String clsid) {
		this.folder = folder;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.clsid = clsid;
	}

	public String getFolder() {
		return folder;
	}

	public Map<String, String> getServiceProperties() {
		return serviceProperties;
	}

	public void setServiceProperties(Map<String, String> properties) {
		this.serviceProperties = properties;
	}

	public void setServiceCapabilities(String capabilities) {
		this.serviceCapabilities = capabilities;
	}

	public void setKeepAliveInterval(long interval) {
		this.keepAliveInterval = interval;
	}

	public void setMaxStartupTime(long time) {
		this.maxStartupTime = time;
	}

	public void setMaxUsageTime(long time) {
		this.maxUsageTime = time;
	}

	/**
	 * @return the names of the extensions that have properties set.
	 */
	public String[] getAllExtensionNames() {
		return extensionProperties.keySet().toArray(new String[0]);
	}

	public Map<String, String> getExtensionProperties(String extensionName) {
		return extensionProperties.get(extensionName);
	}

	public void setExtensionProperties(String extensionName, Map<String, String> properties) {
		extensionProperties.put(extensionName, properties);
	}

	public String getExtensionCapabilties(String extensionName) {
		return extensionCapabilities.get(extensionName);
	}

	public void setExtensionCapabilities(String extensionName, String capabilities) {
		extensionCapabilities.put(extensionName, capabilities);
	}
}
