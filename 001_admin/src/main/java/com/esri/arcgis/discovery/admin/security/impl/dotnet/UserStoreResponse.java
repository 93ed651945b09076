/*
 * Carries a user-store result back to DotNetUserStore, which reads user, listOfUsers with hasMore,
 * isUserValid, totalUsers or isReadOnly, depending on the request type; unset fields keep defaults
 * such as -1 for totalUsers.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.List;

public class UserStoreResponse extends Response {

	public User user = null;
	
	public List<String> listOfUserNames = new ArrayList<String>();
	public List<User> listOfUsers = new ArrayList<User>();
	
	public boolean hasMore = false;
	public boolean isUserValid = false;
	public long totalUsers = -1;
	public boolean isConnected = false;
	public boolean isReadOnly = false;
}
