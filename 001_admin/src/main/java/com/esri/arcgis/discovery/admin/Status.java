package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

/** The configured state of a resource and the state it is really in. */
public class Status {

	/**
	 * Either state may be null when unknown.
	 */
	private State configuredState;
	private State realTimeState;

	public State getConfiguredState() {
		return configuredState;
	}

	public void setConfiguredState(State configuredState) {
		this.configuredState = configuredState;
	}

	public State getRealTimeState() {
		return realTimeState;
	}

	public void setRealTimeState(State realTimeState) {
		this.realTimeState = realTimeState;
	}

	/** The status as JSON: "configuredState" and "realTimeState", each when known. */
	public static JSONObject toJSON(Status status) {
		JSONObject json = new JSONObject();
		// putOpt drops null values, so an unknown state gives no key rather than a null value.
		json.putOpt("configuredState", status.configuredState);
		json.putOpt("realTimeState", status.realTimeState);
		return json;
	}
}
