/*
 * Carries a role-store result as public fields, each starting as null, an empty list, false, or -1
 * for totalRoles, which is what readers see for any field left unset.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.Role;

import java.util.ArrayList;
import java.util.List;

public class RoleStoreResponse extends Response {

	public Role role = null;
	
	public List<String> listOfUserNames = new ArrayList<String>();
	public List<Role> listOfRoles = new ArrayList<Role>();
	public List<String> listOfRoleNames = new ArrayList<String>();
	
	public boolean hasMore = false;
	public long totalRoles = -1;
	public boolean isConnected = false;
	public boolean isReadOnly = false;
}
