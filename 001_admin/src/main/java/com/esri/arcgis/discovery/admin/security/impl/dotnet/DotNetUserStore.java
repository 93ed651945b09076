/*
 * Implements a user store by turning each operation into a typed UserStoreRequest, sending it
 * through the inherited handleRequest, and reading one field of the UserStoreResponse that comes
 * back. The store operations wrap any exception in AGSSecurityException. initialize keeps the
 * supplied properties so getProperties can return them. testConnection bypasses that request
 * channel: it builds its own server context and utility object for the provider class, then
 * releases both. encrypt and decrypt run on copies of the map, with the adminUserPassword key
 * handed to Util, while resetPassword, changePassword and changeSecretQuestion do nothing.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest.UserStoreRequestType;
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

public class DotNetUserStore extends DotNetStoreBase implements UserStore {

	/**
	 * Assigned once in the static block; testConnection reads it through getProviderClassName as
	 * the class of the utility object to create.
	 */
	private static final String providerClassName;
	public static final String ADMIN_USER_PWD = "adminUserPassword";
	private Map<String, String> properties = null;
	private Cryptographer cryptographer = new Cryptographer();
	/**
	 * Index 0 is passed to createContext in testConnection; indices 1 and 2 become the secret
	 * question and answer in addUser.
	 */
	private static final String[] strings;

	static {
		providerClassName = decode("");
		strings = new String[] {decode(""), decode(""), decode("")};
	}

	// XORs each character with a repeating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key position cycles with the index modulo 5, so the five values repeat; for
			// example index 7 gives 7 % 5 = 2 and uses 105.
			switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 98;
					break;
			}
			// XOR with the same key is its own inverse, so running decode twice on a string gives
			// back the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled canonical instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	@Override
	public String getProviderClassName() {
		return providerClassName;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public Map<String, String> encrypt(Map<String, String> props)
			throws AGSSecurityException {
		// A null map gives null back and no copy is made.
		if (props == null)
			return null;
		
		// Copying first means encryptKey changes only the returned map, leaving the caller's map
		// as it was.
		Map<String, String> rProps = new HashMap<String, String>(props);
		Util.encryptKey(rProps, ADMIN_USER_PWD, cryptographer);
		return rProps;
	}

	@Override
	public Map<String, String> decrypt(Map<String, String> props)
			throws AGSSecurityException {
		if (props == null)
			return null;
		
		Map<String, String> rProps = new HashMap<String, String>(props);
		Util.decryptKey(rProps, ADMIN_USER_PWD, cryptographer);
		return rProps;
	}	
	
	@Override
	public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
		ServerContext context = null;
		UtilityObject uo = null;
		try {
			// A new context is built on every test and is separate from the channel that
			// sendRequest uses.
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, strings[0], null);
			uo = context.createUtilityObject(getProviderClassName(), props);
			// Success depends only on getting a non-null utility object; a failure during creation
			// throws, and that exception is wrapped below instead of returning false.
			if (uo != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			if (uo != null) {
				try {
					uo.shutdown();
				}
				catch (Exception e) {
					//nothing
				}
			}
			if (context != null) {
				try {
					context.terminate();
				}
				catch (Exception e) {
					//nothing
				}
			}
		}
	}
	
    @Override
    public void initialize(Map<String, String> props) throws AGSSecurityException {
    	try {
    		// The properties are stored before the request is sent, so getProperties returns them
    		// even when INITIALIZE fails.
    		properties = props;
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.INITIALIZE);
    		request.props = props;
    		sendRequest(request);
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }
    
    @Override
    public boolean isReadOnly() throws AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.IS_READ_ONLY);
    		UserStoreResponse resp = sendRequest(request);
    		return resp.isReadOnly;
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }

    @Override
    public void addUser(User user) throws AGSSecurityException {
    	try {
    		//set the secretQuestion and secretAnswer
    		user.setSecretAnswer(strings[2]);
    		user.setSecretQuestion(strings[1]);
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.ADD_USER);
    		request.user = user;
    		sendRequest(request);
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }
    
    @Override
    public void updateUser(User user) throws AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.UPDATE_USER);
    		request.user = user;
    		sendRequest(request);
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }

    @Override
    public void deleteUser(String userName) throws AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.DELETE_USER);
    		request.userName = userName;
    		sendRequest(request);
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }
    
    @Override
    public User getUser(String userName) throws AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_USER);
    		request.userName = userName;
    		UserStoreResponse resp = sendRequest(request);
    		// resp.user defaults to null, so null comes back unless the handler fills it in.
    		return resp.user;
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }

    @Override
    public long getTotalUsers() throws AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_TOTAL_USERS);
    		UserStoreResponse resp = sendRequest(request);
    		// totalUsers defaults to -1 in UserStoreResponse if the handler leaves it unset.
    		return resp.totalUsers;
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }

    @Override
    public boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
    	try {
    		UserStoreRequest request = null;
    		// A null or empty filter turns into a paged request from index 0; any other filter
    		// sends a filter request. Either way a non-positive maxCount becomes 1000, so maxCount
    		// 0 asks for 1000 users.
    		if (filter == null || filter.equals("")) {
        		request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
        		request.startIndex = 0;
        		request.pageSize = (maxCount > 0 ? maxCount : 1000);
    		} else {
        		request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
        		request.filter = filter;
        		request.maxCount = (maxCount > 0 ? maxCount : 1000);
    		}
    		UserStoreResponse resp = sendRequest(request);
    		// Results are added to the end of the caller's list, and anything already in it stays;
    		// hasMore reports whether more users remain.
    		users.addAll(resp.listOfUsers);
    		return resp.hasMore;
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }

    @Override
    public boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
    		request.startIndex = startIndex;
    		// A non-positive page size falls back to 1000, so pageSize -5 requests 1000 users from
    		// startIndex.
    		request.pageSize = (pageSize > 0 ? pageSize : 1000);
    		UserStoreResponse resp = sendRequest(request);
    		users.addAll(resp.listOfUsers);
    		return resp.hasMore;
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }

    @Override
    public boolean validateUser(String userName, String password) throws AGSSecurityException {
    	try {
    		UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.VALIDATE_USER);
    		request.userName = userName;
    		request.password = password;
    		UserStoreResponse resp = sendRequest(request);
    		// isUserValid defaults to false, so an unset response counts as a failed validation.
    		return resp.isUserValid;
    	} catch (Exception e) {
    		throw new AGSSecurityException(e);
    	}
    }
    
	@Override
	public String resetPassword(String username, String answer)
			throws AGSSecurityException {
		// Returns null without sending any request to the store.
		return null;
	}

	@Override
	public void changePassword(String username, String oldPassword,
			String newPassword) throws AGSSecurityException {
		//nothing		
	}

	@Override
	public void changeSecretQuestion(String username, String password,
			String question, String answer) throws AGSSecurityException {
		//nothing
	}

    @Override
    public void cleanup() {
    	try {
        	super.cleanup();
    	} catch (Exception e) {
    		//nothing
    	}
    }
    
    private UserStoreResponse sendRequest(UserStoreRequest request) throws Exception {
    	// The base handler's result is cast to UserStoreResponse; a ClassCastException here is
    	// caught and wrapped by each calling method.
    	return (UserStoreResponse)super.handleRequest(request);
    }

}
