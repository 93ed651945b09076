package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Conversions between JSON values and Java collections.
 */
public class JSONUtil {

	/**
	 * A null array gives an empty JSON array, never null.
	 */
	public static JSONArray convertStringArrayToJsonArray(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String v : values) {
				array.put(v);
			}
		}
		return array;
	}

	public static JSONArray toStringJsonArray(Collection<?> values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (Object v : values) {
				// Null elements stay null; other elements become their toString.
				array.put(v == null ? null : v.toString());
			}
		}
		return array;
	}

	/** The elements of the array as strings. */
	public static List<String> fromStringJsonArray(JSONArray array) {
		List<String> values = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				values.add(array.optString(i));
			}
		}
		return values;
	}

	/** The members of the object, their values as strings. */
	public static Map<String, String> toMap(JSONObject json) {
		// Insertion order keeps the key order that keySet yields.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (json != null) {
			for (String key : json.keySet()) {
				Object value = json.opt(key);
				// A missing member and JSON null both become Java null.
				map.put(key, value == null || value == JSONObject.NULL ? null : value.toString());
			}
		}
		return map;
	}

	/** The elements of the array joined by the separator, or null for no array. */
	public static String formatArray(JSONArray array, String separator) {
		// An empty array gives "", which differs from the null returned for no array.
		if (array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(array.optString(i));
		}
		return sb.toString();
	}
}
