/*
 * Stand-in for the GIS engine's utility object that hosts a .NET membership provider. It answers
 * the user and role store requests from an in-memory membership store.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.RoleStoreRequest;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest;

public class UtilityObject {

	private MembershipStore store;

	UtilityObject(MembershipStore store) {
		this.store = store;
	}

	/**
	 * Runs a user or role store request against the membership store.
	 */
	public Response handleRequest(Request request) throws Exception {
		if (store == null) {
			throw new IllegalStateException("The utility object has been shut down.");
		}
		if (request instanceof UserStoreRequest) {
			return store.handle((UserStoreRequest) request);
		}
		if (request instanceof RoleStoreRequest) {
			return store.handle((RoleStoreRequest) request);
		}
		throw new IllegalArgumentException("Unsupported request " + request);
	}

	public void shutdown() {
		store = null;
	}
}
