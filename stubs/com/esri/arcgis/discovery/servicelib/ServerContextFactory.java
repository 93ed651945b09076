/*
 * Stand-in for the GIS engine's factory of server contexts (engine processes that host utility objects).
 */
package com.esri.arcgis.discovery.servicelib;

import java.util.Map;

public class ServerContextFactory {

	/**
	 * Creates a server context of the given type for the given product.
	 */
	public static ServerContext createContext(ServerContextType type, int instances, EsriProductCode product,
			String name, Map<String, String> properties) throws Exception {
		return new ServerContext(name);
	}
}
