/*
 * Describes the allow-or-deny rule for one principal on one Resource, optionally narrowed to one
 * operation, and converts it to and from JSON. The fields are set once in the constructor. toJSON
 * nests the rule and the resource as JSON objects; fromJSONString reads those entries as strings
 * and passes them to PermissionRule.fromJSONString and Resource.fromJSONString.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class Permission {
	public static final String PERMISSION = "permission";
	public static final String PERMISSIONS = "permissions";
	public static final String OPERATION = "operation";
	public static final String PRINCIPAL = "principal";

	private String principal=null;
	private Resource resource=null;
	private String operation = null;
	private PermissionRule rule = null;

	// JSON key of the resource, kept as an encoded literal
	private static final String RESOURCE_KEY;

	static {
		// The resource key is built once at class load by XOR with a repeating five-value key.
		// toJSON and fromJSONString both use this one constant, so writing and reading stay in
		// step.
		char[] chars = "".toCharArray();
		int[] key = {124, 40, 108, 52, 123};
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		RESOURCE_KEY = new String(chars).intern();
	}

	public Permission (String principal, PermissionRule rule, Resource resource, String operation) {
		// principal, rule and resource are required; operation may be null, in which case toJSON
		// leaves it out.
		Args.checkForNull(principal, rule, resource);
		this.principal = principal;
		this.rule = rule;
		this.resource = resource;
		this.operation = operation;
	}

	public String getPrincipal() {
		return principal;
	}

	public Resource getResource() {
		return resource;
	}

	public String getOperation() {
		return operation;
	}

	public PermissionRule getRule() {
		return rule;
	}


	public JSONObject toJSON(){
		JSONObject jo = new JSONObject();
		jo.put(PRINCIPAL, this.principal);
		jo.put(PERMISSION, this.rule.toJSON());
		jo.put(RESOURCE_KEY, this.resource.toJSON());
		if (this.operation != null)
			jo.put(OPERATION, this.operation);
		return jo;
	}

	public static Permission fromJSONString(String str){
		JSONObject jo = new JSONObject(str);
		String principal = jo.getString(PRINCIPAL);
		Resource resource = Resource.fromJSONString(jo.getString(RESOURCE_KEY));
		String operation = null;
		// OPERATION is optional on read, just as toJSON omits it when it is null.
		if (jo.has(OPERATION))
			operation = jo.getString(OPERATION);
		PermissionRule rule = PermissionRule.fromJSONString(jo.getString(PERMISSION));
		return new Permission(principal, rule, resource, operation);
	}
}
