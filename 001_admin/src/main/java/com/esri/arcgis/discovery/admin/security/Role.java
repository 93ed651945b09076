package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

/**
 * Represents a named role.
 */
public class Role implements Serializable {
	public final static String ROLES = "roles";
	public final static String ROLE = "role";
	public final static String ROLENAME = "rolename";
	public final static String DESC = "description";

	private String rolename = null;
	private String description = null;

	/**
	 * Constructs a role object.
	 * 
	 * @param rolename
	 *            Name of the role.
	 */
	public Role(String rolename) {
		Args.checkForNull(rolename);
		this.rolename = rolename;
	}

	/**
	 * Returns the role name.
	 * 
	 * @return The role name.
	 */
	public String getRolename() {
		return rolename;
	}

	/**
	 * Returns the role description.
	 * 
	 * @return The role description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the role description.
	 * 
	 * @param description
	 *            The new role description. Can be null.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public JSONObject toJSON() {
		JSONObject rs = new JSONObject();
		rs.put(ROLENAME, rolename);
		rs.putOpt(DESC, description);
		return rs;
	}

	public static Role fromJSONString(String jsonRole) {
		JSONObject jobj = new JSONObject(jsonRole);
		String rn = jobj.getString(ROLENAME);
		Role role = new Role(rn);
		if (jobj.has(DESC)) {
			role.setDescription(jobj.getString(DESC));
		}
		return role;
	}
}
