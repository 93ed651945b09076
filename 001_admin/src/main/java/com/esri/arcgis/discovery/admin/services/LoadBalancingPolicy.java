package com.esri.arcgis.discovery.admin.services;

/** How requests are spread over the machines that run a service. */
public enum LoadBalancingPolicy {
	/**
	 * The only policy. valueOf accepts just this exact name.
	 */
	ROUND_ROBIN
}
