package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * Defines the role manager.
 */
public interface RoleStore {

	public final static String START_INDEX = "startIndex";
	public final static String PAGE_SIZE = "pageSize";
	public final static String FILTER = "filter";
	public final static String MAX_COUNT = "maxCount";
	public final static String HAS_MORE = "hasMore";

	public final static int DEFAULT_START_INDEX = 0;
	public final static int DEFAULT_PAGE_SIZE = 1000;

	/**
	 * Encrypts sensitive information such as password and returns the encrypted
	 * parameters as immutable map.
	 * 
	 * 
	 * @param roleProperties
	 *            Role properties. Must contain all required properties. Can be
	 *            null.
	 * @return The newly constructed map of encrypted roleProperties. This must
	 *         be an immutable map.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public Map<String, String> encrypt(final Map<String, String> roleProperties)
			throws AGSSecurityException;

	/**
	 * Decrypts sensitive information such as password and returns the original
	 * parameters as immutable map.
	 * 
	 * @param roleProperties
	 *            Immutable map containing encrypted role properties. Must
	 *            contain all required properties. Can be null.
	 * @return The newly constructed map of decrypted roleProperties. This must
	 *         be an immutable map.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public Map<String, String> decrypt(final Map<String, String> roleProperties)
			throws AGSSecurityException;

	/**
	 * Tests connection to the role store using the specified properties.
	 * 
	 * @param roleProperties
	 *            Role properties. Must contain all required properties. Can be
	 *            null.
	 * @return True if connection is successful; false otherwise.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public boolean testConnection(final Map<String, String> roleProperties)
			throws AGSSecurityException;

	/**
	 * Initializes the role store.
	 * 
	 * @param roleProperties
	 *            Role properties. Must contain all required properties. Can be
	 *            null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public void initialize(final Map<String, String> roleProperties)
			throws AGSSecurityException;

	/**
	 * Returns true if this role store is read-only, false otherwise.
	 * 
	 * @return True if this role store is read-only; false otherwise.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public boolean isReadOnly() throws AGSSecurityException;

	/**
	 * Adds a new role.
	 * 
	 * @param role
	 *            Role to add. Cannot be null. Role names are case-insensitive
	 *            and must be unique.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if role is null or if a
	 *             role with same name already exists.
	 */
	public void addRole(final Role role) throws AGSSecurityException;

	/**
	 * Updates an existing role.
	 * 
	 * @param role
	 *            Role with updated properties. Cannot be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if role was not found or if
	 *             role is null.
	 */
	public void updateRole(final Role role) throws AGSSecurityException;

	/**
	 * Deletes the specified role. If role has users, they will be removed.
	 * 
	 * @param rolename
	 *            Rolename. Cannot be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if role was not found or if
	 *             rolename is null.
	 */
	public void deleteRole(final String rolename) throws AGSSecurityException;

	/**
	 * Returns information on the specified role.
	 * 
	 * @param rolename
	 *            Name of the role. Cannot be null. Rolenames are
	 *            case-insensitive.
	 * @return Information on the specified role or null if not found.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if rolename is null.
	 */
	public Role getRole(final String rolename) throws AGSSecurityException;

	/**
	 * Returns total number of roles in this role store.
	 * 
	 * @return Total number of roles in this role store.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public long getTotalRoles() throws AGSSecurityException;

	/**
	 * Returns all roles that match the criteria. If more results are remaining, it
	 * returns true. This matching is case-insensitive.
	 * 
	 * @param rolesBuffer
	 *            Buffer to hold matching roles. Gets cleared at the beginning. Cannot be null.
	 * @param filter
	 *            Filter to use while searching. Can be null or empty string to
	 *            return all roles.
	 * @param maxResults
	 *            Max results to return. Cannot be negative value.
	 * @return True if more results are remaining; false otherwise.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if maxResults is negative or if rolesBuffer is null.
	 */
	public boolean getAllRoles(final List<Role> rolesBuffer, String filter,
			int maxResults) throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Returns all roles in the specified range. If more results are remaining, it
	 * returns true.
	 * 
	 * @param rolesBuffer
	 *            Buffer to hold matching roles. Gets cleared at the beginning. Cannot be null.
	 * @param startIndex
	 *            Index from where to start retrieving the principals, 0 based.
	 *            Cannot be negative value.
	 * @param numPrincipals
	 *            Number of principals to return. Must be +ve integer.
	 * @return True if more results are remaining; false otherwise.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if numPrincipals is not positive or if rolesBuffer is null.
	 */
	public boolean getAllRoles(final List<Role> rolesBuffer, int startIndex,
			int numPrincipals) throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Assigns specified roles to a user. Any existing roles of user are
	 * unchanged.
	 * 
	 * @param userId
	 *            Unique id of the user. Cannot be null.
	 * @param rolenames
	 *            Names of roles to assign. Cannot be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if user was not found or if
	 *             rolenames or userId is null or if a role was not found.
	 */
	public void assignRoles(final String userId, final List<String> rolenames)
			throws AGSSecurityException;

	/**
	 * Removes specified roles from a user. Other roles of the user are
	 * unchanged.
	 * 
	 * @param userId
	 *            Unique id of the user. Cannot be null.
	 * @param rolenames
	 *            Names of roles to remove. Cannot be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if user was not found or if
	 *             rolenames or userId is null or if a role was not found.
	 */
	public void removeRoles(final String userId, final List<String> rolenames)
			throws AGSSecurityException;

	/**
	 * Returns all member roles of the specified user that have rolenames that
	 * match the specified filter. This matching is case-insensitive.
	 * 
	 * @param userId
	 *            Unique userid of the user. Cannot be null.
	 * @param rolesBuffer
	 *            Buffer to hold matching roles. Gets cleared at the beginning. Cannot be null.
	 * @param filterstring
	 *            Filter to use while searching. Can be null or empty string.
	 * @param maxResults
	 *            Max results to return. Cannot be negative.
	 * @return True if more results are remaining; false otherwise.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if maxResults is negative or if
	 *             rolesBuffer is null or if user is not found.
	 */
	public boolean getRolesForUser(final String userId,
			final List<String> rolesBuffer, final String filterstring, int maxResults)
			throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Returns all users within specified role that match the specified filter. If more
	 * results are remaining, it returns true. This matching is
	 * case-insensitive.
	 * 
	 * @param rolename
	 *            Name of the role. Cannot be null.
	 * @param usersBuffer
	 *            Buffer to hold matching users. Gets cleared at the beginning. Cannot be null.
	 * @param filterstring
	 *            String to filter users on. Can be null or empty string.
	 * @param maxResults
	 *            Max results to return. Cannot be negative.
	 * @return True if more results are remaining; false otherwise.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if maxResults is negative
	 *             or if rolename is null or if role was not found.
	 */
	public boolean getUsersWithinRole(final String rolename,
			final List<String> usersBuffer, final String filterstring,
			int maxResults) throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Adds specified users to a role. Any existing users of the role are
	 * unchanged.
	 * 
	 * @param rolename
	 *            Name of the role. Cannot be null.
	 * @param userIds
	 *            Unique userids to add to role. Cannot be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if userIds or rolename is
	 *             null or if a role was not found.
	 */
	public void addUsersToRole(final String rolename,
			final List<String> userIds) throws AGSSecurityException;

	/**
	 * Removes specified users from a role. Any existing roles of user are
	 * unchanged.
	 * 
	 * @param rolename
	 *            Name of the role. Cannot be null.
	 * @param userIds
	 *            Unique userids to remove from this role. Cannot be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if userIds or rolename is
	 *             null or if a role was not found.
	 */
	public void removeUsersFromRole(final String rolename,
			final List<String> userIds) throws AGSSecurityException;

}
