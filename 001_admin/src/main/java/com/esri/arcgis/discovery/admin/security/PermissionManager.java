/*
 * Contract for storing permissions and answering access checks on resources.
 * initialize(ConfigStore) is declared first to set the manager up. After that, permissions are
 * added, checked or looked up for one principal or a list of principals, and removed by principal
 * or by resource. Principals can also be renamed in bulk.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.HashMap;
import java.util.List;

public interface PermissionManager{

	/**Initialize the Permission Manager
	 */
	void initialize(ConfigStore store) throws AGSSecurityException;

	/** add a permission
	 */
	void addPermission(Permission permission) throws AGSSecurityException;

	/**
	 * The list form checks several principals in a single call.
	 */
	boolean checkPermission(List<String> principals, Resource resource, String operation) throws AGSSecurityException;

	boolean checkPermission(String principal, Resource resource, String operation) throws AGSSecurityException;

	/**
	 * Returns the rule itself rather than a boolean, so callers can also read its constraint.
	 */
	PermissionRule getPermission(String principal, Resource resource, String operation) throws AGSSecurityException;

	/**
	 * Declared with both a single-principal and a principal-list form.
	 */
	boolean hasChildrenWithOpposingPermissions(String principal, Resource resource, String operation) throws AGSSecurityException ;

	boolean hasChildrenWithOpposingPermissions(List<String> principals, Resource resource, String operation) throws AGSSecurityException ;

	String[] getAllPrincipals() throws AGSSecurityException;

	void cleanPermission(String principal) throws AGSSecurityException;

	void cleanPermission(Resource resource) throws AGSSecurityException;

	Permission[] getAllPermissions(Resource resource) throws AGSSecurityException;

	String[] getChildURLsUnderResource(Resource resourceURL) throws AGSSecurityException;

	String[] getOperationsOnResource(Resource resourceURL) throws AGSSecurityException;

	long getETag() throws AGSSecurityException ;

	void renamePrincipals(HashMap<String, String> renamedPrincipals) throws AGSSecurityException;
}
