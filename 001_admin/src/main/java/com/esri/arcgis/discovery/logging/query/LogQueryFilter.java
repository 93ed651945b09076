package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * The filter of a log query, read from JSON text such as
 * <code>{"codes": [1001], "sources": ["admin"], "machines": ["HOST1"]}</code>.
 * A record passes when each list given holds its code, source and machine
 * (names compared ignoring case); a missing or empty list lets every value pass.
 */
public class LogQueryFilter {

	public static final String CODES = "codes";
	public static final String SOURCES = "sources";
	public static final String MACHINES = "machines";

	private final Set<Integer> codes = new HashSet<Integer>();
	private final Set<String> sources = new HashSet<String>();
	private final Set<String> machines = new HashSet<String>();

	public LogQueryFilter(String filterString) {
		if (filterString == null || filterString.trim().isEmpty()) {
			return;
		}
		JSONObject json = new JSONObject(filterString);
		JSONArray array = json.optJSONArray(CODES);
		for (int i = 0; array != null && i < array.length(); i++) {
			// Codes compare exactly.
			codes.add(array.getInt(i));
		}
		array = json.optJSONArray(SOURCES);
		for (int i = 0; array != null && i < array.length(); i++) {
			// Sources are stored in lower case to match the lower-cased source in accepts.
			sources.add(array.getString(i).toLowerCase());
		}
		array = json.optJSONArray(MACHINES);
		for (int i = 0; array != null && i < array.length(); i++) {
			// Machine names keep their spelling; accepts compares them ignoring case one by one.
			// getMachineNames returns them as given.
			machines.add(array.getString(i));
		}
	}

	/** The machine names of the filter, in a new set that the caller may change. */
	public Set<String> getMachineNames() {
		return new HashSet<String>(machines);
	}

	public boolean accepts(LogMessage message) {
		if (!codes.isEmpty() && !codes.contains(message.getCode())) {
			return false;
		}
		// A record with no source fails any source filter.
		if (!sources.isEmpty() && (message.getSource() == null
				|| !sources.contains(message.getSource().toLowerCase()))) {
			return false;
		}
		if (machines.isEmpty()) {
			return true;
		}
		for (String machine : machines) {
			// A null machine matches no name, since equalsIgnoreCase(null) is false.
			if (machine.equalsIgnoreCase(message.getMachine())) {
				return true;
			}
		}
		return false;
	}
}
