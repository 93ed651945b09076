/*
 * Holds an allow-or-deny flag with an optional constraint string and converts it to and from JSON.
 * toJSON always writes IS_ALLOWED but writes CONSTRAINT only when it is set, and fromJSONString
 * reads the two keys the same way.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class PermissionRule {

	public static final String CONSTRAINT = "constraint";
	public static final String IS_ALLOWED = "isAllowed";

	private boolean allowed = false;
	private String constraint = null;

	/**
	 * @param allowed
	 *            defines the rule for allowing or denying
	 */
	public PermissionRule (boolean allowed) {
		super();
		this.allowed = allowed;
	}

	public String getConstraint() {
		return constraint;
	}

	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public JSONObject toJSON(){
		JSONObject jo = new JSONObject();
		jo.put(IS_ALLOWED,this.allowed);
		if (this.constraint != null)
			jo.put(CONSTRAINT, this.constraint);
		return jo;
	}
	
	public static PermissionRule fromJSONString(String str){
		JSONObject jo = new JSONObject(str);
		// isAllowed must be present. A missing constraint comes back as null, so a round trip
		// keeps both fields.
		boolean allowed = jo.getBoolean(IS_ALLOWED);
		String constraint = null;
		if (jo.has(CONSTRAINT))
			constraint = jo.getString(CONSTRAINT);
		
		PermissionRule rule = new PermissionRule(allowed);
		rule.setConstraint(constraint);
		return rule;
	}
}
