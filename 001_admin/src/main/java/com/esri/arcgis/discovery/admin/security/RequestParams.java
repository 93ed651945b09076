/*
 * A mutable holder for one request's client IP, Referer and X-Forwarded-For values plus its
 * parameter map, each with a plain getter and setter.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Denotes a bag of request params.
 */

public class RequestParams {
	private String remoteIpAddr = null;
	private String referer = null;
	private String xForwardedFor = null;
	/**
	 * Starts as an empty HashMap, so the getter is non-null until setRequestParameters replaces
	 * it. That setter stores the given map itself, so passing null makes the getter return null.
	 */
	private Map<String, String[]> requestParameters = new HashMap<String, String[]>();
	
	public String getRemoteIPAddr()
	{
		return remoteIpAddr;
	}
	public void setRemoteIPAddr(String ip)
	{
		this.remoteIpAddr = ip;
	}
	public String getReferer()
	{
		return referer;
	}
	public void setReferer(String referer)
	{
		this.referer = referer;
	}
	
	public String getxForwardedFor() {
		return xForwardedFor;
	}
	
	public void setxForwardedFor(String xForwardedFor) {
		this.xForwardedFor=xForwardedFor;
	}

	public Map<String, String[]> getRequestParameters() {
		return requestParameters;
	}
	
	public void setRequestParameters(Map<String, String[]> requestParameters) {
		this.requestParameters=requestParameters;
	}
	
	
}
