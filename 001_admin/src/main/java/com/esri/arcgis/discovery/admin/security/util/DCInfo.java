package com.esri.arcgis.discovery.admin.security.util;

/** What the domain controller lookup found. */
public class DCInfo {
	/**
	 * A plain holder with public fields. Nothing here fills or checks them, so any of them may be
	 * null.
	 */
	public String name;
	public String address;
	public String siteName;
	public String forestName;
	public String ldapURL;
}
