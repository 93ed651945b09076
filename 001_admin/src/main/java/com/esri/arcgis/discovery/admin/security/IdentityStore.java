/*
 * Declares the contract for a store of users and roles. It covers setup through testConnection and
 * initialize, create, read, update and delete for both users and roles, role membership edited
 * from either side, filtered or indexed listing, and password checks. Every listing method fills a
 * caller-supplied list and returns a boolean rather than returning the list itself.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

public interface IdentityStore {
    /**
     * Names of paging and filtering parameters; the int constants below give a default start index
     * of 0 and a default page size of 10.
     */
    String START_INDEX = "startIndex";
    String PAGE_SIZE = "pageSize";
    String FILTER = "filter";
    String MAX_COUNT = "maxCount";
    String HAS_MORE = "hasMore";
    int DEFAULT_START_INDEX = 0;
    int DEFAULT_PAGE_SIZE = 10;

    boolean testConnection(Map<String, String> params) throws AGSSecurityException;
    void initialize(Map<String, String> params) throws AGSSecurityException;
    boolean isReadOnly() throws AGSSecurityException;

    void addUser(User user) throws AGSSecurityException;
    void updateUser(User user) throws AGSSecurityException;
    void deleteUser(String username) throws AGSSecurityException;
    User getUser(String username) throws AGSSecurityException;
    long getTotalUsers() throws AGSSecurityException;

    /**
     * This overload selects users by a filter string, while the next selects them from a start
     * index; both are bounded by maxCount.
     */
    boolean getAllUsers(List<User> outUsers, String filter, int maxCount)
        throws IllegalArgumentException, AGSSecurityException;

    boolean getAllUsers(List<User> outUsers, int startIndex, int maxCount)
        throws IllegalArgumentException, AGSSecurityException;

    void addRole(Role role) throws AGSSecurityException;
    void updateRole(Role role) throws AGSSecurityException;
    void deleteRole(String rolename) throws AGSSecurityException;
    Role getRole(String rolename) throws AGSSecurityException;
    long getTotalRoles() throws AGSSecurityException;

    boolean getAllRoles(List<Role> outRoles, String filter, int maxCount)
        throws IllegalArgumentException, AGSSecurityException;

    boolean getAllRoles(List<Role> outRoles, int startIndex, int maxCount)
        throws IllegalArgumentException, AGSSecurityException;

    /**
     * Assigns roles from the user side; addUsersToRole and removeUsersFromRole below edit the same
     * relation from the role side.
     */
    void assignRoles(String username, List<String> rolenames) throws AGSSecurityException;
    void removeRoles(String username, List<String> rolenames) throws AGSSecurityException;

    /**
     * Fills outRoles with role names as strings, not Role objects.
     */
    boolean getRolesForUser(String username, List<String> outRoles, String filter, int maxCount)
        throws IllegalArgumentException, AGSSecurityException;

    boolean getUsersWithinRole(String role, List<String> users, String filter, int maxCount)
        throws IllegalArgumentException, AGSSecurityException;


    void addUsersToRole(String role, List<String> usernames) throws AGSSecurityException;
    void removeUsersFromRole(String role, List<String> usernames) throws AGSSecurityException;

    /**
     * Reports a credential check as a boolean, so an invalid password is not an exception.
     */
    boolean validateUser(String username, String password) throws AGSSecurityException;
}
