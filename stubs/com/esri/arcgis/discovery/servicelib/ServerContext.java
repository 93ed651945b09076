/*
 * Stand-in for the GIS engine's server context: it creates the utility objects that the
 * .NET identity stores talk to.
 */
package com.esri.arcgis.discovery.servicelib;

import java.util.Map;

public class ServerContext {

	private final String name;
	private boolean terminated = false;

	ServerContext(String name) {
		this.name = name;
	}

	/**
	 * Creates a utility object for the given provider class, configured with the given properties.
	 */
	public synchronized UtilityObject createUtilityObject(String className, Map<String, String> properties)
			throws Exception {
		if (terminated) {
			throw new IllegalStateException("Server context " + name + " has been terminated.");
		}
		return new UtilityObject(MembershipStore.forProvider(className));
	}

	/**
	 * Ends this context; no utility object can be created afterwards.
	 */
	public synchronized void terminate() {
		terminated = true;
	}
}
