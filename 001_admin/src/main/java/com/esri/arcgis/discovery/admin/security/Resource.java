/*
 * Describes a folder or service target by folder name, service name, service type and an optional
 * child URL, and keeps lower-case copies of the names for case-insensitive use. Both constructors
 * compute a lower-cased fully qualified name through ServiceNameBuilder, and toString returns it.
 * toJSON and fromJSONString use the same key constants, so a resource written by one can be read
 * back by the other. clone rebuilds through the constructors, so all derived fields are recomputed
 * rather than copied.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * Encapsulates a GIS resource.
 */
public class Resource {
	public final static String RESOURCE = "resource";
	public final static String FOLDER_NAME = "folderName";
	public final static String SERVICE_NAME = "serviceName";
	public final static String SERVICE_TYPE = "serviceType";
	public final static String CHILD_URL = "childURL";

	private String folderName = null;
	private String normalizedFolderName = null; // lower case
	private String serviceName = null;
	private String normalizedServiceName = null; // lower case
	private String serviceType = null;
	private String normalizedServiceType = null; // lower case
	private String childUrl = null;
	/**
	 * True only when both service name and type reach the three-argument constructor; a
	 * folder-only resource, or one missing either value, stays false.
	 */
	private boolean serviceResource = false;
	/**
	 * Computed at construction from the raw names, so it does not change if the child URL is set
	 * later.
	 */
	private String fullyQualifiedName = null;

	/**
	 * Constructs a resource to represent a folder resource.
	 * 
	 * @param folderName
	 *            Name of the folder.
	 */
	public Resource(String folderName) {
		this.folderName = folderName;
		if (folderName != null)
			this.normalizedFolderName = folderName.toLowerCase();
		this.fullyQualifiedName = ServiceNameBuilder.buildClassicFQServiceName(
				folderName, null, null).toLowerCase();
	}

	/**
	 * Constructs a resource to represent a service resource.
	 * 
	 * @param folderName
	 *            Name of the folder.
	 * @param serviceName
	 *            Name of the service.
	 * @param serviceType
	 *            Type of the service.
	 */
	public Resource(String folderName, String serviceName, String serviceType) {
		// Chaining fills the folder fields first; the fully qualified name computed there is
		// overwritten below once service name and type are known.
		this(folderName);
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		if (serviceName != null)
			this.normalizedServiceName = serviceName.toLowerCase();
		if (serviceType != null)
			this.normalizedServiceType = serviceType.toLowerCase();
		if (serviceName != null && serviceType != null)
			this.serviceResource = true;
		this.fullyQualifiedName = ServiceNameBuilder
				.buildClassicFQServiceName(folderName, serviceName, serviceType)
				.toLowerCase();
	}

	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getFolderName(boolean normalized) {
		return normalized ? normalizedFolderName : folderName;
	}

	public String getServiceName(boolean normalized) {
		return normalized ? normalizedServiceName : serviceName;
	}

	public String getServiceType(boolean normalized) {
		return normalized ? normalizedServiceType : serviceType;
	}

	public String getChildURL() {
		// An unset child URL is reported as the root "/" instead of null; getChildURLAsNullIfRoot
		// returns the stored value so callers can tell unset from set.
		return childUrl == null ? "/" : (childUrl);
	}

	public String getChildURLAsNullIfRoot() {
		return childUrl;
	}

	public void setChildURL(String childURL) {
		// Null is ignored rather than clearing the field, so a child URL once set stays set;
		// values are lower-cased, e.g. "/Layers" is stored as "/layers".
		if (childURL != null) {
			this.childUrl = childURL.toLowerCase(); // store only normalized urls
		}
	}

	public boolean isServiceResource() {
		return serviceResource;
	}

	public JSONObject toJSON() {
		JSONObject rs = new JSONObject();
		rs.put(FOLDER_NAME, folderName);

		// Service fields are written only as a pair, the same condition that makes
		// isServiceResource true.
		if (serviceName != null && serviceType != null) {
			rs.put(SERVICE_NAME, serviceName);
			rs.put(SERVICE_TYPE, serviceType);
		}
		// A root URL is left out, so reading this output back with fromJSONString gives a null
		// child URL, which getChildURL still reports as "/".
		if (childUrl != null && !childUrl.equals("/")) {
			rs.put(CHILD_URL, childUrl);
		}

		return rs;
	}

	@Override
	public Resource clone() throws CloneNotSupportedException {
		// The constructor recomputes the normalized names and qualified name; the child URL passed
		// on is already lower case.
		Resource copy = new Resource(this.folderName, this.serviceName,
				this.serviceType);
		copy.setChildURL(this.childUrl);
		return copy;
	}

	public static Resource fromJSONString(String jsonResource) {
		JSONObject jobj = new JSONObject(jsonResource);
		// The folder key must be present because getString is used without a has check; service
		// name, type and child URL are optional.
		String folderName = jobj.getString(FOLDER_NAME);
		String serviceName = null;
		String serviceType = null;
		String childUrl = null;
		if (jobj.has(SERVICE_NAME)) {
			serviceName = jobj.getString(SERVICE_NAME);
		}
		if (jobj.has(SERVICE_TYPE)) {
			serviceType = jobj.getString(SERVICE_TYPE);
		}
		if (jobj.has(CHILD_URL)) {
			childUrl = jobj.getString(CHILD_URL);
		}
		Resource r = new Resource(folderName, serviceName, serviceType);
		r.setChildURL(childUrl);
		return r;
	}

	@Override
	public String toString() {
		return this.fullyQualifiedName;
	}
}
