/*
 * Stand-in for the GIS engine's configuration factory: the hooks the engine
 * runs to validate data sources and to prepare and finish the start of a
 * service. This stand-in checks what it can see from here: that a data
 * source path exists, and that a service's type is a registered one.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.interop.AutomationException;

import java.io.File;

public class ConfigFactoryProcessor {

	private static final ConfigFactoryProcessor instance = new ConfigFactoryProcessor();

	private ConfigFactoryProcessor() {
	}

	public static ConfigFactoryProcessor getInstance() {
		return instance;
	}

	/**
	 * Validates a data source: it is valid when its path names an existing
	 * file or directory on this machine.
	 * 
	 * @param path
	 *            the data source's path (or connection file).
	 * @param type
	 *            the data source type.
	 * @param result
	 *            receives the outcome.
	 */
	public void validateDatasource(String path, String type, DataItemValidationResult result) throws Exception {
		boolean valid = path != null && path.length() > 0 && new File(path).exists();
		if (!valid) {
			result.putMessage("Data source not found: " + path);
		}
		result.putIsValid(valid);
	}

	/**
	 * Called before a service is deployed to its machines.
	 * 
	 * @throws AutomationException
	 *             if the service's type is not one the engine knows.
	 */
	public void beforeStart(String folderName, Service service) throws Exception {
		if (!TypeManager.getTypeManager().isValidTypeName(service.getType(), null)) {
			throw new AutomationException("Unknown service type: " + service.getType());
		}
	}

	/**
	 * Called once a service has started; the engine has nothing left to do
	 * for a service that started.
	 */
	public void onStart(String folderName, Service service) throws Exception {
	}
}
