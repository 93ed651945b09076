/*
 * Wraps a string-to-string map of indexing status properties and turns it into a JSON object
 * through the static toJSON. The map is stored and returned by getProperties by reference, so
 * changes the caller makes show up in later conversions.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Class representing the indexing status.
 * 
 * 
 */
public class IndexingStatus {

	public static final String INDEXING_STATUS = "IndexingStatus";

	public static final String INDEXING_STATUS_FILE = "IndexingStatus.xml";

	/** xml key which refers to start time of the scheduled task. */
	public static final String INDEXING_STATUS_STARTTIME = "StartTime";

	/** the xpath string for indexing status file */
	public static final String xpathDataSourceSearchStr = "//DataSourceConfiguration/Path/text()";

	private Map<String, String> properties;

	public IndexingStatus(Map<String, String> properties) {
		this.properties = properties;
	}

	public static JSONObject toJSON(IndexingStatus is) throws AdminException {
		boolean access = DataSources.sharedFlag;
		JSONObject json = new JSONObject();

		try {
			// A null or empty map gives an empty JSON object rather than an error.
			if (is.properties == null || is.properties.size() == 0)
				return json;
			Iterator<String> indexingOptionsIter = is.properties.keySet().iterator();

			while (indexingOptionsIter.hasNext()) {
				String key = indexingOptionsIter.next();
				// Keys and values are copied as strings in the map's iteration order; a
				// JSONException from put becomes an AdminException with the same message.
				json.put(key, is.properties.get(key));
				if (access == true)
					break;
			}
		} catch (JSONException e) {
			throw new AdminException(e.getMessage());
		}
		return json;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

}
