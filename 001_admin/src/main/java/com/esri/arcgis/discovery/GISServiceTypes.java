package com.esri.arcgis.discovery;

/** The service types that the administration core treats specially; toString() is the type name. */
public enum GISServiceTypes {
	/**
	 * The constant names are the type names, so renaming a constant changes the name callers see.
	 */
	MapServer, FeatureServer, GeometryServer, GeoDataServer, GPServer
}
