package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.RoleStoreRequest.RoleStoreRequestType;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>DotNetRoleStore</code> class is a client side implementation of
 * the {@link com.esri.arcgis.discovery.admin.security.RoleStore} interface
 * that provides access to role store implementations written in .NET.
 *
 */
public class DotNetRoleStore extends DotNetStoreBase implements RoleStore {

	/**
	 * The role store provider class.
	 */
	private static final String providerClassName = decode("");

	public static final String ADMIN_USER_PWD = "adminUserPassword";

	/**
	 * Encrypts and decrypts the admin user password property.
	 */
	private Cryptographer cryptographer = new Cryptographer();

	private Map<String, String> properties = null;

	/**
	 * The {@link DotNetRoleStore#providerClassName}
	 */
	@Override
	public String getProviderClassName() {
		return providerClassName;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}


	/**
	 * Clones the specified role store properties with password encrypted.
	 * Client code must use this method to generate the property based
	 * role store props.
	 * 
	 * @param props role store properties.
	 * @return encrypted properties map
	 * @throws AGSSecurityException
	 */
	@Override
	public Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null)
			return null;

		// create a new props instance
		Map<String, String> encryptedProps = new HashMap<String, String>(props);

		// encrypt the admin user password property
		Util.encryptKey(encryptedProps, ADMIN_USER_PWD, cryptographer);

		return encryptedProps;
	}

	/**
	 * Clones the specified role store properties with password decrypted.
	 * Client code should use this method to restore the property based
	 * role store props.
	 * 
	 * @param props role store properties.
	 * @return decrypted properties map
	 * @throws AGSSecurityException
	 */
	@Override
	public Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null)
			return null;

		// create a new props instance
		Map<String, String> decryptedProps = new HashMap<String, String>(props);

		// decrypt the admin user password property
		Util.decryptKey(decryptedProps, ADMIN_USER_PWD, cryptographer);

		return decryptedProps;
	}

	/**
	 * Tests the connection to the role store using the specified properties.
	 * Client should pass the properties containing all the necessary values
	 * but with password encrypted.
	 * 
	 * @param props role store properties to test
	 * @return <code>true</code> if successfully connects to the role store.
	 *         Otherwise, <code>false</code>.
	 * @throws AGSSecurityException
	 */
	@Override
	public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
		ServerContext context = null;
		UtilityObject utilityObject = null;

		try {
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, contextName, null);
			
			utilityObject = context.createUtilityObject(getProviderClassName(), props);

			if (utilityObject != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			if (utilityObject != null) {
				try {
					utilityObject.shutdown();
				} catch(Exception ignored) {
				}
			}
			if (context != null) {
				try {
					context.terminate();
				} catch(Exception ignored) {
				}
			}
		}
	}

	/**
	 * Connects to the role store using the specified credentials. This method must be
	 * called prior to invoking any other methods on this interface.
	 * 
	 * @param props  role store properties.
	 * @throws AGSSecurityException
	 * 
	 * @see #getProperties()
	 * @see #encrypt(Map)
	 */
	@Override
	public void initialize(Map<String, String> props) throws AGSSecurityException {
		try {
			properties = props;
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.INITIALIZE);
			request.props = props;
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Gets a value indicating whether this role store is configured to be read only.
	 * 
	 * @return <code>true</code> if configured as read only.
	 * @throws AGSSecurityException
	 */
	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.IS_READ_ONLY);
			RoleStoreResponse response = sendRequest(request);
			return response.isReadOnly;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Adds a new role to this store.
	 * 
	 * @param role user role.
	 * @throws AGSSecurityException
	 */
	@Override
	public void addRole(Role role) throws AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.ADD_ROLE);
			request.role = role;
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Updates an existing role in this store with the same name.
	 * 
	 * @param role role to update.
	 * @throws AGSSecurityException
	 */
	@Override
	public void updateRole(Role role) throws AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.UPDATE_ROLE);
			request.role = role;
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Deletes a role with the specified name.
	 * 
	 * @param rolename name of the role to delete.
	 * @throws AGSSecurityException
	 */
	@Override
	public void deleteRole(String rolename) throws AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.DELETE_ROLE);
			request.roleName = rolename;
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Gets the Role with the specified name.
	 * 
	 * @param rolename name of the role to get.
	 * @return role with the specified name.
	 * @throws AGSSecurityException
	 */
	@Override
	public Role getRole(String rolename) throws AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.GET_ROLE);
			request.roleName = rolename;
			RoleStoreResponse response = sendRequest(request);
			return response.role;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Gets the total number of roles in this store. 
	 * 
	 * @return total number of roles.
	 * @throws AGSSecurityException
	 */
	@Override
	public long getTotalRoles() throws AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.GET_TOTAL_ROLES);
			RoleStoreResponse response = sendRequest(request);
			return response.totalRoles;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Gets the roles in this store, filtered by the given match string if one
	 * is given.
	 * 
	 * @param roles list of Role objects. The method populates the given list with the
	 *              objects representing the roles in the store. 
	 * @param filter match string for role names
	 * @param maxRecords maximum number of roles to retrieve; 1000 is used
	 *                   if it is not positive.
	 *
	 * @return <code>true</code> if more records exist.
	 *                           Otherwise, <code>false</code>.
	 *
	 * @throws IllegalArgumentException
	 * @throws AGSSecurityException
	 */
	@Override
	public boolean getAllRoles(List<Role> roles, String filter, int maxRecords) throws IllegalArgumentException, AGSSecurityException {
		try {
			RoleStoreRequest request = null;
			if (filter == null || filter.equals("")) {
				request = new RoleStoreRequest(RoleStoreRequestType.GET_ALL_ROLES_PAGED);
				request.startIndex = 0;
				request.pageSize = maxRecords > 0 ? maxRecords : 1000;
			} else {
				request = new RoleStoreRequest(RoleStoreRequestType.GET_ALL_ROLES_WITH_FILTER);
				request.filter = filter;
				request.maxCount = maxRecords > 0 ? maxRecords : 1000;
			}
			RoleStoreResponse response = sendRequest(request);
			roles.addAll(response.listOfRoles);
			return response.hasMore;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Gets a batch of User role objects starting with the
	 * specified offset.
	 *
	 * @param roles list of Role objects.
	 *
	 * @param startIndex offset to start getting principals. Index
	 *                   starts at position 0.
	 *
	 * @param numRecords maximum number of role objects to return; 1000 is
	 *                   used if it is not positive.
	 *                   Server MAY return this many items depending
	 *                   on the availability.
	 *
	 * @return <code>true</code> if more records exist.
	 *                           Otherwise, <code>false</code>.
	 *
	 * @throws IllegalArgumentException
	 * @throws AGSSecurityException
	 */
	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int numRecords) throws IllegalArgumentException, AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.GET_ALL_ROLES_PAGED);
			request.startIndex = startIndex;
			request.pageSize = numRecords > 0 ? numRecords : 1000;
			RoleStoreResponse response = sendRequest(request);
			roles.addAll(response.listOfRoles);
			return response.hasMore;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Adds the specified user to the given list of roles.
	 * 
	 * @param username name of the user.
	 * @param rolenames names of the roles to assign to the user.
	 * @throws AGSSecurityException
	 */
	@Override
	public void assignRoles(String username, List<String> rolenames) throws AGSSecurityException {
		try {
			if (rolenames == null || rolenames.size() == 0)
				return;
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.ASSIGN_ROLES);
			request.userName = username;
			request.listOfRoleNames.addAll(rolenames);
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Removes the specified user from the given list of roles.
	 * 
	 * @param username name of the user.
	 * @param rolenames names of the roles to remove the user from.
	 * @throws AGSSecurityException
	 */
	@Override
	public void removeRoles(String username, List<String> rolenames) throws AGSSecurityException {
		try {
			if (rolenames == null || rolenames.size() == 0)
				return;
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.REMOVE_ROLES);
			request.userName = username;
			request.listOfRoleNames.addAll(rolenames);
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Gets the role names of the given principal (user).
	 *
	 * @param username name of the principal (user).
	 *
	 * @param rolenames list of role names to populate with the
	 *                  names of all user roles.
	 * @param filter match string for role names.
	 * @param maxRecords maximum number of role names to return.
	 *                   This number is a maximum and the server
	 *                   may choose to send fewer names.
	 *
	 * @return <code>true</code> if more records exist.
	 *                           Otherwise, <code>false</code>.
	 *
	 * @throws IllegalArgumentException
	 * @throws AGSSecurityException
	 */
	@Override
	public boolean getRolesForUser(String username, List<String> rolenames, String filter, int maxRecords) throws IllegalArgumentException, AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.GET_ROLES_FOR_USER);
			request.userName = username;
			request.filter = filter;
			request.maxCount = maxRecords;
			RoleStoreResponse response = sendRequest(request);
			rolenames.addAll(response.listOfRoleNames);
			return response.hasMore;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Not implemented; always returns <code>false</code>.
	 *
	 * @param username name of the user
	 * @param rolenames names of the roles
	 *
	 * @return <code>false</code>
	 *
	 * @throws IllegalArgumentException
	 * @throws AGSSecurityException
	 */
	public boolean isUserInRoles(String username, String[] rolenames)
			throws IllegalArgumentException, AGSSecurityException {
		return false;
	}


	/**
	 * Gets the names of all the users that belong to the given role.
	 *
	 * @param rolename name of the role.
	 * @param usernames list of user names to populate with all user
	 *                  usernames belonging to the role.
	 * @param filter match string for user names.
	 * @param maxRecords  maximum number of user names to return.
	 *                    This number is a maximum and the server
	 *                    MAY choose to send fewer names.
	 * @return <code>true</code> if more records exist.
	 *                           Otherwise, <code>false</code>.
	 *
	 * @throws IllegalArgumentException
	 * @throws AGSSecurityException
	 */
	@Override
	public boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxRecords) throws IllegalArgumentException, AGSSecurityException {
		try {
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.GET_USERS_WITHIN_ROLE);
			request.roleName = rolename;
			request.filter = filter;
			request.maxCount = maxRecords;
			RoleStoreResponse response = sendRequest(request);
			usernames.addAll(response.listOfUserNames);
			return response.hasMore;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Not implemented; always returns <code>false</code>.
	 *
	 * @param rolename name of the role
	 *
	 * @param rolenames list of role names to populate with the
	 *                  names of all the roles contained within this role.
	 * @param filter match string for role names.
	 * @param maxRecords maximum number of role names to return.
	 * @return <code>false</code>
	 *
	 * @throws IllegalArgumentException
	 * @throws AGSSecurityException
	 */
	public boolean getSubRoles(String rolename, List<String> rolenames, String filter, int maxRecords)
			throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	/**
	 * Adds the specified list of users to the given role.
	 * 
	 * @param rolename name of the role.
	 * @param usernames list of usernames to add to the role.
	 * @throws AGSSecurityException
	 */
	@Override
	public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException {
		try {
			if (usernames == null || usernames.size() == 0)
				return;
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.ADD_USERS_TO_ROLE);
			request.roleName = rolename;
			request.listOfUserNames.addAll(usernames);
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Removes the specified list of users from the given role.
	 * 
	 * @param rolename name of the role.
	 * @param usernames list of usernames to remove from the role.
	 * @throws AGSSecurityException
	 */
	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException {
		try {
			if (usernames == null || usernames.size() == 0)
				return;
			RoleStoreRequest request = new RoleStoreRequest(RoleStoreRequestType.REMOVE_USERS_FROM_ROLE);
			request.roleName = rolename;
			request.listOfUserNames.addAll(usernames);
			sendRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public void cleanup() {
		try {
			super.cleanup();
		} catch (Exception ignored) {
		}
	}

	private RoleStoreResponse sendRequest(RoleStoreRequest request) throws Exception {
		return (RoleStoreResponse)super.handleRequest(request);
	}

	/**
	 * Reverses the XOR obfuscation applied to this class's string constants.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The context name used for testing the connection.
	 */
	private final static String contextName = decode("");

}
