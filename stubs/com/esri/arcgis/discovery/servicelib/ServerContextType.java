/*
 * Stand-in for the GIS engine's server context isolation levels.
 */
package com.esri.arcgis.discovery.servicelib;

public enum ServerContextType {
	HIGH_ISOLATION
}
