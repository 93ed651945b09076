/*
 * Stand-in for the GIS engine's product codes, named when a server context is created.
 */
package com.esri.arcgis.discovery.servicelib;

public enum EsriProductCode {
	SERVER
}
