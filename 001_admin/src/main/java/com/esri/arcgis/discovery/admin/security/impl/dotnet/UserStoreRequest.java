/*
 * Carries one user store operation: the constructor fixes its kind from UserStoreRequestType, and
 * callers fill the public fields it needs. Every field starts as null or zero.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.Map;

/**
 * A user store call sent to the .NET user store provider.
 */
public class UserStoreRequest extends Request {

	private static final long serialVersionUID = 1L;

	public enum UserStoreRequestType {
		INITIALIZE, IS_READ_ONLY, ADD_USER, UPDATE_USER, DELETE_USER, GET_USER, GET_TOTAL_USERS,
		GET_ALL_USERS_PAGED, GET_ALL_USERS_WITH_FILTER, VALIDATE_USER
	}

	/**
	 * Set only by the constructor and read through getUserStoreRequestType; it stays null if null
	 * is passed.
	 */
	private UserStoreRequestType type = null;

	public Map<String, String> props = null;
	public User user = null;
	public String userName = null;
	public String password = null;
	public String filter = null;
	public int startIndex = 0;
	public int pageSize = 0;
	public int maxCount = 0;

	public UserStoreRequest(UserStoreRequestType type) {
		this.type = type;
	}

	public UserStoreRequestType getUserStoreRequestType() {
		return type;
	}
}
