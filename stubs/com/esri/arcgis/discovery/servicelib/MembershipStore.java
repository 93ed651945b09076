/*
 * Stand-in for the membership database behind a .NET user and role store provider: users with
 * passwords, roles and their members, kept in memory, one store per provider class.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.RoleStoreRequest;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.RoleStoreResponse;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class MembershipStore {

	private static final Map<String, MembershipStore> stores = new HashMap<String, MembershipStore>();

	private final TreeMap<String, User> users = new TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER);
	private final TreeMap<String, Role> roles = new TreeMap<String, Role>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Set<String>> members = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);

	static synchronized MembershipStore forProvider(String className) {
		MembershipStore store = stores.get(className);
		if (store == null) {
			store = new MembershipStore();
			stores.put(className, store);
		}
		return store;
	}

	synchronized UserStoreResponse handle(UserStoreRequest r) {
		UserStoreResponse resp = new UserStoreResponse();
		switch (r.getUserStoreRequestType()) {
		case INITIALIZE:
			resp.isConnected = true;
			break;
		case IS_READ_ONLY:
			resp.isReadOnly = false;
			break;
		case ADD_USER:
			if (users.containsKey(r.user.getUsername())) {
				throw new IllegalArgumentException("User " + r.user.getUsername() + " already exists.");
			}
			users.put(r.user.getUsername(), copy(r.user, r.user.getPassword()));
			break;
		case UPDATE_USER:
			User old = existingUser(r.user.getUsername());
			String password = r.user.getPassword() != null ? r.user.getPassword() : old.getPassword();
			users.put(old.getUsername(), copy(r.user, password));
			break;
		case DELETE_USER:
			users.remove(existingUser(r.userName).getUsername());
			for (Set<String> names : members.values()) {
				names.remove(r.userName);
			}
			break;
		case GET_USER:
			User user = users.get(r.userName);
			resp.user = user == null ? null : copy(user, null);
			break;
		case GET_TOTAL_USERS:
			resp.totalUsers = users.size();
			break;
		case GET_ALL_USERS_PAGED:
			resp.hasMore = page(new ArrayList<String>(users.keySet()), r.startIndex, r.pageSize, resp.listOfUserNames);
			addUsers(resp);
			break;
		case GET_ALL_USERS_WITH_FILTER:
			resp.hasMore = match(users.keySet(), r.filter, r.maxCount, resp.listOfUserNames);
			addUsers(resp);
			break;
		case VALIDATE_USER:
			User u = users.get(r.userName);
			resp.isUserValid = u != null && u.getPassword() != null && u.getPassword().equals(r.password);
			break;
		}
		return resp;
	}

	synchronized RoleStoreResponse handle(RoleStoreRequest r) {
		RoleStoreResponse resp = new RoleStoreResponse();
		switch (r.getRoleStoreRequestType()) {
		case INITIALIZE:
			resp.isConnected = true;
			break;
		case IS_READ_ONLY:
			resp.isReadOnly = false;
			break;
		case ADD_ROLE:
			if (roles.containsKey(r.role.getRolename())) {
				throw new IllegalArgumentException("Role " + r.role.getRolename() + " already exists.");
			}
			roles.put(r.role.getRolename(), copy(r.role));
			members.put(r.role.getRolename(), new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
			break;
		case UPDATE_ROLE:
			roles.put(existingRole(r.role.getRolename()).getRolename(), copy(r.role));
			break;
		case DELETE_ROLE:
			roles.remove(existingRole(r.roleName).getRolename());
			members.remove(r.roleName);
			break;
		case GET_ROLE:
			Role role = roles.get(r.roleName);
			resp.role = role == null ? null : copy(role);
			break;
		case GET_TOTAL_ROLES:
			resp.totalRoles = roles.size();
			break;
		case GET_ALL_ROLES_PAGED:
			resp.hasMore = page(new ArrayList<String>(roles.keySet()), r.startIndex, r.pageSize, resp.listOfRoleNames);
			addRoles(resp);
			break;
		case GET_ALL_ROLES_WITH_FILTER:
			resp.hasMore = match(roles.keySet(), r.filter, r.maxCount, resp.listOfRoleNames);
			addRoles(resp);
			break;
		case ASSIGN_ROLES:
			for (String name : r.listOfRoleNames) {
				members.get(existingRole(name).getRolename()).add(r.userName);
			}
			break;
		case REMOVE_ROLES:
			for (String name : r.listOfRoleNames) {
				members.get(existingRole(name).getRolename()).remove(r.userName);
			}
			break;
		case ADD_USERS_TO_ROLE:
			members.get(existingRole(r.roleName).getRolename()).addAll(r.listOfUserNames);
			break;
		case REMOVE_USERS_FROM_ROLE:
			members.get(existingRole(r.roleName).getRolename()).removeAll(r.listOfUserNames);
			break;
		case GET_ROLES_FOR_USER:
			List<String> held = new ArrayList<String>();
			for (Map.Entry<String, Set<String>> e : members.entrySet()) {
				if (e.getValue().contains(r.userName)) {
					held.add(e.getKey());
				}
			}
			resp.hasMore = match(held, r.filter, r.maxCount, resp.listOfRoleNames);
			break;
		case GET_USERS_WITHIN_ROLE:
			Set<String> within = members.get(existingRole(r.roleName).getRolename());
			resp.hasMore = match(within, r.filter, r.maxCount, resp.listOfUserNames);
			break;
		}
		return resp;
	}

	private User existingUser(String name) {
		User user = users.get(name);
		if (user == null) {
			throw new IllegalArgumentException("User " + name + " does not exist.");
		}
		return user;
	}

	private Role existingRole(String name) {
		Role role = roles.get(name);
		if (role == null) {
			throw new IllegalArgumentException("Role " + name + " does not exist.");
		}
		return role;
	}

	private void addUsers(UserStoreResponse resp) {
		for (String name : resp.listOfUserNames) {
			resp.listOfUsers.add(copy(users.get(name), null));
		}
	}

	private void addRoles(RoleStoreResponse resp) {
		for (String name : resp.listOfRoleNames) {
			resp.listOfRoles.add(copy(roles.get(name)));
		}
	}

	/** Puts the names from startIndex on, at most pageSize of them, into out; true if more remain. */
	private static boolean page(List<String> names, int startIndex, int pageSize, List<String> out) {
		int end = Math.min(names.size(), startIndex + pageSize);
		for (int i = startIndex; i < end; i++) {
			out.add(names.get(i));
		}
		return end < names.size();
	}

	/** Puts the names starting with filter (any case), at most maxCount if positive, into out; true if more remain. */
	private static boolean match(Iterable<String> names, String filter, int maxCount, List<String> out) {
		String prefix = filter == null ? "" : filter.toLowerCase();
		for (String name : names) {
			if (name.toLowerCase().startsWith(prefix)) {
				if (maxCount > 0 && out.size() == maxCount) {
					return true;
				}
				out.add(name);
			}
		}
		return false;
	}

	private static User copy(User user, String password) {
		User c = new User(user.getUsername());
		c.setPassword(password);
		c.setFullname(user.getFullname());
		c.setEmail(user.getEmail());
		c.setDescription(user.getDescription());
		c.setSecretQuestion(user.getSecretQuestion());
		c.setSecretAnswer(user.getSecretAnswer());
		c.setDisabled(user.isDisabled());
		return c;
	}

	private static Role copy(Role role) {
		Role c = new Role(role.getRolename());
		c.setDescription(role.getDescription());
		return c;
	}
}
