/*
 * Holds the metadata of an uploaded item and converts it to and from JSON. Setters fill the
 * fields. The static toJSON methods read them back through the getters, either as one object or as
 * a list wrapped under the "items" key. fromJSONString builds a new instance from a JSON string.
 * The public static firstOnly flag is shared by every caller and limits what the array form emits.
 */
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

public class Item {

	public static final String PACKAGES = "items";
	public static final String PACKAGE = "item";
	public static final String ITEM_ID = "itemID";
	public static final String DESCRIPTION = "description";
	public static final String PATH_ON_SERVER = "pathOnServer";
	public static final String ITEM_NAME = "itemName";
	public static final String ITEM_FILE = "itemFile";
	public static final String DATE = "date";
	public static final String PART_NUMBER = "partNumber";
	public static final String PART_FILE = "partFile";
	public static final String CHECKSUM = "checksum";
	public static final String COMMITTED = "committed";
	public static final String PARTS = "parts";
	public static final String SERVICE_NAME = "serviceName";
	
	private String itemID = null;
	private String description = null;
	private String itemName = null;
	private String pathOnServer = null;
	private long date = 0l;
	private boolean committed = false; 
	private String serviceName = null;

	// when set, toJSON(Item[]) serializes only the first item
	public static boolean firstOnly;

	public boolean isCommitted() {
		return committed;
	}

	public void setCommitted(boolean committed) {
		this.committed = committed;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getPathOnServer() {
		return pathOnServer;
	}

	public void setPathOnServer(String pathOnServer) {
		this.pathOnServer = pathOnServer;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription( String description ){
		this.description = description;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Stores the combined name that ServiceNameBuilder makes from folder, name and type, so
	 * getServiceName returns that fully qualified string rather than the bare name.
	 */
	public void setServiceName( String folderName, String serviceName, String serviceType) {
		this.serviceName  = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
	}

	/**
	 * Stores a name that is already combined; fromJSONString uses it so a parsed name is not
	 * rebuilt.
	 */
	private void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public static JSONObject toJSON( Item item ) throws Exception {
		// The single-item form includes pathOnServer unless the caller passes false to the
		// overload.
		return toJSON(item, true);
	}
	
	public static JSONObject toJSON( Item item, boolean includePathOnServer ) throws Exception {
		JSONObject json = new JSONObject();
		json.put(ITEM_ID, item.getItemID());
		json.put(ITEM_NAME, item.getItemName());
		json.put(DESCRIPTION, item.getDescription());
		// pathOnServer is written only when the caller allows it and it is set, while the fields
		// around it are put unconditionally.
		if( includePathOnServer && item.getPathOnServer() != null ) {
			json.put(PATH_ON_SERVER, item.getPathOnServer());
		}
		json.put(DATE, item.getDate());
		json.put(COMMITTED, item.isCommitted());
		json.putOpt(SERVICE_NAME, item.getServiceName());
		return json;
	}

	public static JSONObject toJSON( Item[] items ) throws Exception {
		// The flag is read once into a local, so the whole loop sees a single value. For example,
		// with three items and firstOnly true, the array holds only the first; an empty array
		// still yields an "items" entry with no elements.
		boolean onlyFirst = firstOnly;
		JSONObject json = new JSONObject();
		JSONArray jarray = new JSONArray();
		for( Item item : items) {
			jarray.put(toJSON(item));
			if( onlyFirst == true ) {
				break;
			}
		}
		json.put(PACKAGES, jarray);
		return  json;
	}

	public static Item fromJSONString(String jsonStrItem) throws Exception {
		JSONObject json = new JSONObject(jsonStrItem);
		Item item = new Item();
		// itemID is read without a has check, unlike the optional fields below.
		item.setItemID( json.getString(ITEM_ID));
		if( json.has(DESCRIPTION))
			item.setDescription(json.getString(DESCRIPTION));
		if( json.has(ITEM_NAME))
			item.setItemName( json.getString(ITEM_NAME));
		if( json.has(PATH_ON_SERVER))
			item.setPathOnServer( json.getString(PATH_ON_SERVER));
		// When the date key is absent, date keeps its default of 0.
		if( json.has(DATE) )
			item.setDate( json.getLong(DATE));
		// committed and serviceName use opt getters instead of has checks.
		item.setCommitted(json.optBoolean(COMMITTED));
		item.setServiceName(json.optString(SERVICE_NAME));
		return item;
	}

}
