/*
 * Carries one role store operation: the constructor fixes its kind from RoleStoreRequestType, and
 * callers fill the public fields that kind needs before the request is passed on as a Request.
 * Fields start as null or zero, except the two name lists, which start empty so names can be added
 * at once.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.security.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A role store call sent to the .NET role store provider.
 */
public class RoleStoreRequest extends Request {

	private static final long serialVersionUID = 1L;

	public enum RoleStoreRequestType {
		INITIALIZE, IS_READ_ONLY, ADD_ROLE, UPDATE_ROLE, DELETE_ROLE, GET_ROLE, GET_TOTAL_ROLES,
		GET_ALL_ROLES_PAGED, GET_ALL_ROLES_WITH_FILTER, ASSIGN_ROLES, REMOVE_ROLES, GET_ROLES_FOR_USER,
		GET_USERS_WITHIN_ROLE, ADD_USERS_TO_ROLE, REMOVE_USERS_FROM_ROLE
	}

	/**
	 * Set only by the constructor, with no setter, so a request's kind cannot change after
	 * creation.
	 */
	private RoleStoreRequestType type = null;

	public Map<String, String> props = null;
	public Role role = null;
	public String roleName = null;
	public String userName = null;
	public List<String> listOfRoleNames = new ArrayList<String>();
	public List<String> listOfUserNames = new ArrayList<String>();
	public String filter = null;
	public int startIndex = 0;
	public int pageSize = 0;
	public int maxCount = 0;

	public RoleStoreRequest(RoleStoreRequestType type) {
		this.type = type;
	}

	public RoleStoreRequestType getRoleStoreRequestType() {
		return type;
	}
}
