/*
 * Mutable holder for the values of a token request: credentials, client and id strings, the
 * request address, host and parameter map, expiry text, an SSL flag, a token and a privilege.
 * Every field has a plain getter and setter with no validation, so any value, including null, is
 * accepted and stored as given.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

public class TokenParams {
	 private String username = null;
	 private String password = null;
	 private String info = null;
	 private String client = null;
	 private String id = null;
	 private String requestAddress = null;
	 private String requestHost = null;
	 /**
	  * Starts as an empty HashMap, so getRequestParameters returns null only after a caller sets
	  * null. The setter stores the given map reference itself and the getter hands out that same
	  * live map, so a change made through either side shows up on the other.
	  */
	 private Map<String, String> requestParameters = new HashMap<String, String>();
	 /**
	  * Kept as text rather than a number or date, so any parsing falls to the code that reads it.
	  */
	 private String expires = null;
	 private boolean sslRequired = false;
	 private String token = null;
	 /**
	  * Defaults to Privilege.ACCESS until setPrivilege overrides it.
	  */
	 private Privilege privilege = Privilege.ACCESS;
	 
	 public TokenParams () {	 
	 }	 
	 
	 public Privilege getPrivilege() {
		return privilege;
	}

	public void setPrivilege(Privilege privilege) {
		this.privilege = privilege;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		 return username;
	 }

	 public void setUsername(String username) {
		 this.username = username;
	 }
	 
	 public String getPassword() {
		 return password;
	 }
	 
	 public void setPassword(String password) {
		 this.password = password;
	 }

	 public void setExpires(String expires) {
		 this.expires = expires;
	 }

	 public String getExpires() {
		 return expires;
	 }
	 
	 public String getClient() {
		 return client;
	 }
	 
	 public void setClient(String client) {
		 this.client = client;
	 }

	 public String getId() {
		 return id;
	 }
	 
	 public void setId(String id) {
		 this.id = id;
	 }
	 
	 public String getInfo() {
		 return info;
	 }
	 
	 public void setInfo(String info) {
		 this.info = info;
	 }

	 public String getRequestAddress() {
		 return requestAddress;
	 }
	 
	 public void setRequestAddress(String requestAddress) {
		 this.requestAddress = requestAddress;
	 }

	 public String getRequestHost() {
		 return requestHost;
	 }
	 
	 public void setRequestHost(String requestHost) {
		 this.requestHost = requestHost;
	 }
	 
	 public Map<String, String > getRequestParameters() {
		 return requestParameters;
	 }
	 
	 public void setRequestParameters(Map<String, String > requestParameters) {
		 this.requestParameters = requestParameters;
	 }
	 
	 public void setSSLRequired(boolean isSSLRequired) {
		 this.sslRequired = isSSLRequired;
	 }
	 
	 /**
	  * Getter for the flag set by setSSLRequired, which is false until that setter is called.
	  */
	 public boolean isSSSLRequired() {
		 return sslRequired;
	 }
	 
}
