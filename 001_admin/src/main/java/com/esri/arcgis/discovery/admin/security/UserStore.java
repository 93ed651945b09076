/*
 * Contract for a user store. It covers encrypting and decrypting property maps, testing a
 * connection, initializing from string properties, a read-only check, adding, updating, deleting
 * and fetching users, counting them, two paged listings, and validating or changing credentials.
 * The constants name the paging keys and supply default paging values.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

public interface UserStore {
	
	/**
	 * Property keys for a start index, a page size, filter text, a result cap and a more-results
	 * indicator.
	 */
	public final static String START_INDEX = "startIndex";
	public final static String PAGE_SIZE = "pageSize";
	public final static String FILTER = "filter";
	public final static String MAX_COUNT = "maxCount";
	public final static String HAS_MORE = "hasMore";
	
	/**
	 * Paging defaults: a listing starts at index 0 with pages of 1000 entries.
	 */
	public final static int DEFAULT_START_INDEX = 0;
	public final static int DEFAULT_PAGE_SIZE = 1000;
	
	
	// common methods
	public Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException;
	public Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException;
	public boolean testConnection(Map<String, String> properties) throws AGSSecurityException;
	public void initialize(Map<String, String> properties) throws AGSSecurityException;
	
	// user store properties
	public boolean isReadOnly() throws AGSSecurityException;
	
	// user store methods
	public void addUser(User user) throws AGSSecurityException;
	public void updateUser(User user) throws AGSSecurityException;
	public void deleteUser(String userName) throws AGSSecurityException;
	public User getUser(String userName) throws AGSSecurityException;
	long getTotalUsers() throws AGSSecurityException;
	/**
	 * The two overloads select users differently: this one takes a name filter with a result cap,
	 * and the next takes a start index with a page size. Both take a caller-supplied list as the
	 * target and declare IllegalArgumentException.
	 */
	public boolean getAllUsers(List<User> users, String name, int maxCount) throws IllegalArgumentException, AGSSecurityException;
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;
	public boolean validateUser(String userName, String password) throws AGSSecurityException;
	public String resetPassword(String userName, String agsAdminUserName) throws AGSSecurityException;
	public void changePassword(String userName, String oldPassword, String newPassword) throws AGSSecurityException;
	public void changeSecretQuestion(String userName, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException;	

}
