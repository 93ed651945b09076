package com.esri.arcgis.discovery.admin.cluster;

/** How the machines of a cluster talk to each other. */
public enum ClusterProtocolType {
	/**
	 * Reordering these constants changes their ordinal() values, and renaming one changes what
	 * valueOf accepts.
	 */
	TCP, UDP_MULTICAST
}
