package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * One administrative operation: its name, the properties of the request that started it
 * and the options that the code running it sets.
 */
public class AdminOperationContext {

	private final String name;
	/**
	 * This map is handed out live by getAllRequestProperties. It is a plain HashMap, yet every
	 * thread attached to this context shares it.
	 */
	private final Map<String, String> requestProperties = new HashMap<String, String>();
	/**
	 * Setting a name again replaces the earlier value.
	 */
	private final Map<String, String> options = new HashMap<String, String>();

	public AdminOperationContext(String name) {
		this.name = name;
	}

	/** The request's properties (token, referer, ...); the caller that starts the operation fills them. */
	public Map<String, String> getAllRequestProperties() {
		return requestProperties;
	}

	public void setOption(String name, String value) {
		options.put(name, value);
	}
}
