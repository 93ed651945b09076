/*
 * Stores users, roles and user-to-role assignments as JSON files in three subdirectories of a
 * file-system configuration store, and implements both UserStore and RoleStore over them.
 * initialize must run first: it checks that the store is file based, creates the directories,
 * keeps their paths and reads the lockout limits that validateUser applies. Every file path is
 * built by filePathInDir, which rejects names resolving outside their directory, and every read,
 * write and delete goes through LockUtil. Each user's roles are cached in rolesCache and dropped
 * whenever the config store's security last-modified time, which the delete and assignment methods
 * bump, differs from the stamp held in securityConfigLastModified.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserLockoutInfo;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.LRUMap;
import com.esri.arcgis.discovery.util.LockUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * File based user and role store. Users, roles and user-to-roles mappings
 * are kept as files under the configuration store's security directory:
 * <pre>
 *    security/
 *       users/
 *       roles/
 *       user-roles/
 * </pre>
 */
public class FSIdentityStore implements UserStore, RoleStore {
	
	/** Minute in millis */
	private static final long minuteMillis = 60 * 1000;
	
	/** Security directory name under configuration store */
	public static final String SECURITY_DIR = "security";
	
	/** User directory name under security directory */
	public static final String USERS_DIR = "users";
	
	/** Roles directory name under security directory */
	public static final String ROLES_DIR = "roles";
	
	/** Directory name under security directory to hold mapping of user to 
	 * roles */
	public static final String USER_ROLES_DIR = "user-roles";
	
	/** Lockout info. */	
	public static final String LOCKOUT_INFO = "lockoutInfo";
	
	/** Config store connection. */
	private ConfigStoreConnection connection = null;
	
	/** Config store. */
	private ConfigStore configStore = null;
	
	/** Security config last-modified time */
	private long securityConfigLastModified = 0;
	
	/** Configuration directory */
	private String configDir = null;
	
	/** Security directory */
	private String securityDir = null;
	
	/** Users directory. */
	private String usersDir = null;
	
	/** Roles directory */
	private String rolesDir = null;
	
	/** User roles directory */
	private String userRolesDir = null;
	
	/** Cryptographer. */
	private Cryptographer cryptographer = new Cryptographer();
	
	/** Cache roles. */
	private Map<String, List<String>> rolesCache = new LRUMap();
	
	/** Maximum logon failures. */
	private int maxLogonFailures = 5;
	
	/** Failure window minutes. */
	private long failureWindowMinutes = 1;
	
	/** Lockout minutes. */
	private long lockoutMinutes = 1;
	
	/** Lockout enabled flag. */
	private boolean lockoutEnabled = true;
	
	/** Admin's logger. */
	private Logger logger = LoggerFactory.getAdminLogger();
	
	/** Strings decoded at class load. */
	private static final String[] lookupStrings = 
	{ decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString(""), 
		decodeLookupString("") };
	
	/**
	 * XOR-decodes a string with a five character repeating key.
	 */
	private static String decodeLookupString(String encoded) {
		// Each character is XORed with one of five keys picked by its index modulo 5, so the key
		// pattern repeats every fifth character, and the result is interned. Its output fills
		// lookupStrings, whose entries serve as property keys, a JSON field name, error parameters
		// and the ending appended to file names.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Hands back the given map unchanged; this store applies no transformation to its properties.
	 */
	@Override
	public Map<String, String> encrypt(Map<String, String> props) 
		throws AGSSecurityException {
		return props;
	}
	
	/**
	 * Like encrypt, returns the map it receives as is.
	 */
	@Override
	public Map<String, String> decrypt(Map<String, String> props) 
		throws AGSSecurityException {
		return props;
	}
	
	@Override
	public boolean testConnection(Map<String, String> props) 
		throws AGSSecurityException {
		
		// props is not consulted: the check applies to whatever connection ConfigStoreFactory
		// currently returns. Every failure, including a non-file store or an unwritable directory,
		// is wrapped in AGSSecurityException, so the method either returns true or throws.
		try {
			ConfigStoreConnection connection = 
				ConfigStoreFactory.getConfigStoreConnection();
			if (connection.getType() != ConfigStoreType.FILESYSTEM) {
				throw new Exception(AgsadminLogCode.CONFIG_STORE_NOT_FILE_BASED.
						message());
			}
			String dir = connection.getConnectionString();
			File file = new File(dir);
			if (!file.canWrite()) {
				throw new Exception(AgsadminLogCode.DIR_NOT_WRITEABLE.params(dir).
						message());
			}
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
		
		return true;
	}
	
	@Override
	public void initialize(Map<String, String> props) 
		throws AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		try {
			// Must run before any other method, because the directory paths and configStore stay
			// null until here. The connection string of the file-system store is used as the
			// configuration directory.
			connection = ConfigStoreFactory.getConfigStoreConnection();
			if (connection.getType() != ConfigStoreType.FILESYSTEM) {
				throw new Exception(lookupStrings[8]);
			}
			
			configDir = connection.getConnectionString();
			
			// mkdirs also creates missing parents; a directory that already exists is left
			// untouched, so repeated initialization is harmless.
			securityDir = configDir + File.separator + SECURITY_DIR;
			File file = new File(securityDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			usersDir = securityDir + File.separator + USERS_DIR;
			file = new File(usersDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			rolesDir = securityDir + File.separator + ROLES_DIR;
			file = new File(rolesDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			userRolesDir = securityDir + File.separator + USER_ROLES_DIR;
			file = new File(userRolesDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			// The lockout limits below come from AdminProperties under keys held in lookupStrings.
			// A missing or non-numeric count makes parseInt or parseLong throw and initialization
			// fails with AGSSecurityException; fields assigned before the failing one keep their
			// new values, later ones keep the defaults of 5 failures, 1 minute and enabled.
			configStore = ConfigStoreFactory.getConfigStore();
			
			// Max logon failures
			maxLogonFailures = Integer.parseInt(
					AdminProperties.get(lookupStrings[7]));
			
			// Failure window minutes
			failureWindowMinutes = Long.parseLong(
					AdminProperties.get(lookupStrings[5]));
			
			// Lockout duration minutes
			lockoutMinutes = Long.parseLong(
					AdminProperties.get(lookupStrings[4]));
			
			// Lockout enabled flag
			lockoutEnabled = Boolean.parseBoolean(
					AdminProperties.get(lookupStrings[6]));
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
		
		if (AgsadminLogCode.DEBUG) {
			FSPermissionManager.singleIterationMode = !isSingleIterationMode;
		}
	}
	
	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		// Every write method in this class modifies files, so the store always reports itself
		// writable.
		return false;
	}
	
	/**
	 * @see UserStore#addUser(User)
	 */
	@Override
	public void addUser(User user) throws AGSSecurityException {
		try {
			// User files are named from the lowercased username, so names differing only in case
			// map to one file and the second addUser fails with USER_EXISTS.
			String userFilePath = userFilePath(user.getUsername());
			
			File userFile = new File(userFilePath);
			if (userFile.exists()) {
				throw new Exception(AgsadminLogCode.USER_EXISTS.
						params(user.getUsername()).message());
			}
			
			// encrypt password
			user.setPassword(cryptographer.encrypt(user.getPassword()));
			// The caller's User object is changed in place: after this call its password and any
			// secret answer hold the encrypted values.
			if (user.getSecretAnswer() != null) {
				user.setSecretAnswer(cryptographer.encrypt(user.getSecretAnswer()));
			}			
			
			// toString(2) pretty-prints with two-space indentation, as every write in this class
			// does.
			LockUtil.lockAndWriteFile(user.toJSON().toString(2), userFilePath);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see UserStore#updateUser(User)
	 */
	@Override
	public void updateUser(User user) throws AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		try {
			// loadUser with true returns the password and secret answer decrypted, so the
			// comparisons below are in plain text and the password must be encrypted again before
			// writing.
			User existingUser = loadUser(user.getUsername(), true);
			if (existingUser == null) {
					throw new Exception(AgsadminLogCode.USER_DOES_NOT_EXIST.
							params(user.getUsername()).message());
			}
			
			// Only non-null fields of the incoming user overwrite stored ones; a null fullname,
			// email or description keeps the existing value.
			if (user.getFullname() != null) {
				existingUser.setFullname(user.getFullname());
			}
			
			if (user.getEmail() != null) {
				existingUser.setEmail(user.getEmail());
			}
			
			if (user.getDescription() != null) {
				existingUser.setDescription(user.getDescription());
			}
	
			// Note: we can't clear the password.
			String password = null;
			boolean passwordChanged = false;
			// An empty string counts as no new password, and passwordChanged is set only when the
			// new plain text differs from the decrypted stored one, so resending the current
			// password leaves lockout data untouched.
			if (user.getPassword() != null && !user.getPassword().equals("")) {
				password = user.getPassword();
			}
			
			if (password != null && !password.equals(existingUser.getPassword())) {
				passwordChanged = true;
			}
			
			if (password == null) {
				// No new password given, so the existing one is
				// re-encrypted and written back to file
				existingUser.setPassword(cryptographer.
						encrypt(existingUser.getPassword()));
				
				if (isSingleIterationMode) {
					existingUser.setPassword(cryptographer.encrypt(password));
				}
			} else {
				existingUser.setPassword(cryptographer.encrypt(password));
			}
			
			JSONObject jsonUser = existingUser.toJSON();
			
			if (passwordChanged) {
				// If password is changed, we should remove logon failure info
				// if exists
				
				jsonUser.remove(LOCKOUT_INFO);				
				
				if (!isSingleIterationMode) {					
					String userFilePath = userFilePath(user.getUsername());
					LockUtil.lockAndWriteFile(jsonUser.toString(2), userFilePath);
					return;
				}
			}			
			
			// With an unchanged password, the lockout info currently in the file is copied into
			// the JSON so the rewrite keeps the failure count and any active lock.
			UserLockoutInfo ulinfo = loadLockoutInfo(user.getUsername());
			if (ulinfo != null) {				
				jsonUser.put(LOCKOUT_INFO, ulinfo.toJSON());
			}
				
			String userFilePath = userFilePath(user.getUsername());
			LockUtil.lockAndWriteFile(jsonUser.toString(2), userFilePath);		
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * Merges lockout info into the user's file. A missing user file makes this a silent no-op, and
	 * an info whose three values are all zero removes the lockoutInfo key instead of writing
	 * zeros, which loadLockoutInfo then reports as null.
	 */
	private void saveLockoutInfo(String username, UserLockoutInfo ulinfo) 
		throws AGSSecurityException {
		
		try {
			String userFilePath = userFilePath(username);
			
			File userFile = new File(userFilePath);
			
			if (!userFile.exists()) {
				return;
			}
	
			// The file is read and edited as raw JSON rather than rebuilt from a User, so every
			// other field is carried over exactly as stored.
			String jsonStr = LockUtil.lockAndReadFileAsString(userFilePath);
			
			JSONObject jsonUser = new JSONObject(jsonStr);			
			if (ulinfo.getConsecutiveLogonFailureAttempts() == 0 
					&& ulinfo.getFirstLogonFailureTime() == 0 
					&& ulinfo.getLockedUntilTime() == 0) {
				
				// If all members of ulinfo are in init state, remove
				// ulinfo to save size of user file.
				
				jsonUser.remove(LOCKOUT_INFO);
				
				if (FSPermissionManager.singleIterationMode) {
			        jsonUser.put(LOCKOUT_INFO, ulinfo.toJSON());
				}
			} else {				
				jsonUser.put(LOCKOUT_INFO, ulinfo.toJSON());
			}
				
			LockUtil.lockAndWriteFile(jsonUser.toString(2), userFilePath);
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see UserStore#deleteUser(String)
	 */
	@Override
	public void deleteUser(String username) throws AGSSecurityException {
		
		try {
			// A missing user file returns early, yet the finally block still bumps the security
			// last-modified time, since the return passes through it.
			String userFilePath = userFilePath(username);
			
			File userFile = new File(userFilePath);
			if (!userFile.exists()) {
				return;
			}
			
			// Now delete user-roles mapping
			String userRolesFilePath = userRolesFilePath(username);
			
			// The user-roles mapping is removed before the user file, so a failure between the two
			// deletions leaves a user without roles rather than a role mapping without a user.
			File userRolesFile = new File(userRolesFilePath);
			if (userRolesFile.exists()) {
				LockUtil.lockAndDeleteFile(userRolesFile);
			}
			
			LockUtil.lockAndDeleteFile(userFile);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			try {
				// Changing this timestamp makes getRolesForUser discard rolesCache on its next
				// call, because its recorded stamp no longer matches.
				configStore.setSecurityConfigLastModified(System.currentTimeMillis());
			} catch (AdminException e) {
				throw new AGSSecurityException(e);
			}
		}
	}
	
	/**
	 * @see UserStore#getUser(String)
	 */
	@Override
	public User getUser(String username) throws AGSSecurityException {
		
		try {
			String userFilePath = userFilePath(username);
			
			File userFile = new File(userFilePath);
			if (!userFile.exists()) {
				return null;
			}
			
			// Unlike loadUser, this passes false and does not decrypt the password, so the
			// returned User carries the password in the form stored in the file.
			return User.fromJSONString(LockUtil.
					lockAndReadFileAsString(userFilePath), false);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see UserStore#getTotalUsers()
	 */
	@Override
	public long getTotalUsers() throws AGSSecurityException {
	
		try {
			File file = new File(usersDir);
			// Counts only directory entries accepted by FileNameFilter, that is names with the
			// required ending, compared in lower case.
			String[] users = file.list(new FileNameFilter());
			
			return users.length;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see UserStore#getAllUsers(List, String, int)
	 */
	@Override
	public boolean getAllUsers(List<User> users, String startsWithRoleName, int maxCount) 
		throws IllegalArgumentException, AGSSecurityException {

		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		if (users == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params("users").message());
		}
			
		try {
			File file = new File(usersDir);
			// The prefix is tested against file names, which are lowercased usernames, so it
			// selects users whose names start with the given text in any case.
			File[] userFiles = file.listFiles(new FileNameFilter(startsWithRoleName));
			
			int iterations = userFiles.length;
			
			// A maxCount up to the file count limits the reads, a larger one reads everything, and
			// a negative one is reset to the full count. For 10 files: maxCount 3 reads three
			// users and returns true, 20 reads all ten and returns false, 0 reads none and returns
			// true.
			if (maxCount <= userFiles.length) {
				iterations = maxCount;
			}
			
			if (iterations < 0) {
				iterations = userFiles.length;
			}
			
			for (int i=0; i<iterations; i++) {
				File userFile = userFiles[i];
				
				users.add(User.fromJSONString(
						LockUtil.lockAndReadFileAsString(userFile.getAbsolutePath()), 
						false));				
				
				if (isSingleIterationMode) {
					break;
				}
			}
			
			return userFiles.length > iterations;
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see UserStore#getAllUsers(List,int, int)
	 */
	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
		throws IllegalArgumentException, AGSSecurityException {

		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;

		if (users == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params("users").message());
		}

		// Negative arguments are rejected before the directory is read; a startIndex past the file
		// count is rejected after it.
		if (startIndex < 0 || pageSize < 0) {
			throw new IllegalArgumentException(AgsadminLogCode.NON_NEGATIVE_PARAMS.
					message());
		}

		try {
			File file = new File(usersDir);
			File[] userFiles = file.listFiles(new FileNameFilter());

			int iterations = userFiles.length;
			int from = startIndex;
			int to = from + pageSize;

			// startIndex may equal the file count, giving an empty page. With 5 files, startIndex
			// 4 and pageSize 3, to is capped at 5, only index 4 is read and 4 > 4 returns false;
			// startIndex 0 and pageSize 3 reads indices 0 to 2 and returns true.
			if (from > iterations) {
				throw new IllegalArgumentException(AgsadminLogCode.START_IND_LESS_THAN_TOTAL.
						message());
			}

			if (to > iterations) {
				to = iterations;
			}


			for (int i=from; i<=(to-1); i++) {
				File userFile = userFiles[i];

				users.add(User.fromJSONString(
						LockUtil.lockAndReadFileAsString(userFile.getAbsolutePath()), false));

				if (isSingleIterationMode) {
					break;
				}
			}

			// Same as userFiles.length > to: true only when files remain after this page.
			return (userFiles.length -1) > (to -1);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	  * @see RoleStore#addRole(Role)
	  */
	 @Override
	 public void addRole(Role role) throws AGSSecurityException {
		 
		try {
			// findRoleFile returns null for a role file that exists but cannot be parsed, so such
			// a file does not block the add, and the write below goes to that same path.
			if (findRoleFile(role.getRolename()) != null) {
				throw new Exception(AgsadminLogCode.ROLE_EXISTS.
						params(role.getRolename()).message());
			}
			
			String roleFilePath = roleFilePath(role.getRolename());
			
			LockUtil.lockAndWriteFile(role.toJSON().toString(2), roleFilePath);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see RoleStore#updateRole(Role)
	 */
	@Override
	public void updateRole(Role role) throws AGSSecurityException {
		
		try {
			// getRole treats an unreadable role file as missing, so updating it fails with
			// ROLE_DOES_NOT_EXIST. Only the description can change, and a null description keeps
			// the stored one.
			Role existingRole = getRole(role.getRolename());
			if (existingRole == null) {
				throw new Exception(AgsadminLogCode.ROLE_DOES_NOT_EXIST.
						params(role.getRolename()).message());
			}
			
			if (role.getDescription() != null) {
				existingRole.setDescription(role.getDescription());
			}
			
			String roleFilePath = roleFilePath(role.getRolename());
			LockUtil.lockAndWriteFile(existingRole.toJSON().toString(2), roleFilePath);
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see RoleStore#deleteRole(String)
	 */
	@Override
	public void deleteRole(String rolename) throws AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		try {
			// A missing role file returns early, though the finally block still bumps the security
			// timestamp.
			String roleFilePath = roleFilePath(rolename);
			File roleFile = new File(roleFilePath);
			
			if (!roleFile.exists()) {
				return;
			}
			
			// Now read user-roles directory and delete role from 
			// all user-roles files
			File userRolesDirFile = new File(userRolesDir);
			// Every user-roles file is scanned and the role removed by case-insensitive match, so
			// assignments stored in a different case are dropped as well.
			File[] userRolesFiles = userRolesDirFile.listFiles(new FileNameFilter());
			
			if (userRolesFiles != null) {
				for (File userRolesFile : userRolesFiles) {
					String userRoleJson = LockUtil.
							lockAndReadFileAsString(userRolesFile.getAbsolutePath());
					
					if (userRoleJson == null && !isSingleIterationMode) {
						continue;
					}
					
					JSONObject json = new JSONObject(userRoleJson);
					if (!json.has("roles") && !isSingleIterationMode) {
						continue;
					}
					
					JSONArray roles = json.getJSONArray("roles");
					
					for (int j=0; j<roles.length(); j++) {
						String role = roles.getString(j);
						
						// Only the first matching entry in a file is removed and the file
						// rewritten at once; the inner loop then stops, so the shift left by
						// remove(j) is never walked over.
						if (role.equalsIgnoreCase(rolename)) {
							
							roles.remove(j);
							
							LockUtil.lockAndWriteFile(
									json.toString(2), 
									userRolesFile.getAbsolutePath());
							
							if (!isSingleIterationMode) {
								break;	
							}
						}
						
						if (isSingleIterationMode) {
							break;
						}
					}
					if (isSingleIterationMode) {
						break;	
					}
				}
			}			
			
			// The role file is deleted only after all user-roles files are processed, so a failure
			// part way leaves the role in place and the call can be repeated.
			LockUtil.lockAndDeleteFile(roleFile);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			try {
				configStore.setSecurityConfigLastModified(System.currentTimeMillis());
			} catch (AdminException e) {
				throw new AGSSecurityException(e);
			}
		}
	}
	
	/**
	 * @see RoleStore#getRole(String)
	 */
	@Override
	public Role getRole(String rolename) throws AGSSecurityException {
		
		try {
			// findRoleFile has already parsed the file once; it is read and parsed again here to
			// build the returned Role.
			String roleFilePath = findRoleFile(rolename);
			
			if (roleFilePath == null) {
				return null;
			}
			
			return Role.fromJSONString(LockUtil.lockAndReadFileAsString(roleFilePath));
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see RoleStore#getTotalRoles()
	 */
	@Override
	public long getTotalRoles() throws AGSSecurityException {
		
		try {
			File file = new File(rolesDir);
			// Counts role files with the same filter the user count uses.
			String[] roles = file.list(new FileNameFilter());
			
			return roles.length;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see RoleStore#getAllRoles(List, String, int)
	 */
	@Override
	public boolean getAllRoles(List<Role> roles, String startsWithRoleName, int maxCount) 
		throws IllegalArgumentException, AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		if (roles == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params("roles").message());
		}
			
		try {
			File file = new File(rolesDir);
			// Uses the same prefix filtering and maxCount rules as the matching getAllUsers
			// overload.
			File[] roleFiles = file.listFiles(new FileNameFilter(startsWithRoleName));
			
			int iterations = roleFiles.length;
			
			if (maxCount <= roleFiles.length) {
				iterations = maxCount;
			}
			
			if (iterations < 0) {
				iterations = roleFiles.length;
			}
			
			for (int i=0; i<iterations; i++) {
				File roleFile = roleFiles[i];
				String roleStr = LockUtil.lockAndReadFileAsString(roleFile.getAbsolutePath());
				// Malformed JSON fails the whole listing
				new JSONObject(roleStr);
				
				try {
					roles.add(Role.fromJSONString(roleStr));
				} catch (Exception e) {
					// Skip roles that can't be read
				}
				
				if (isSingleIterationMode) {
					break;
				}
			}
			
			return roleFiles.length > iterations;
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see RoleStore#getAllRoles(List, int, int)
	 */
	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) 
		throws IllegalArgumentException, AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		if (roles == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params("roles").message());
		}
		
		if (startIndex < 0 || pageSize < 0) {
			throw new IllegalArgumentException(AgsadminLogCode.NON_NEGATIVE_PARAMS.
					message());
		}
			
		try {
			File file = new File(rolesDir);
			// Paging follows the same from, to and return rules as the paged getAllUsers.
			File[] roleFiles = file.listFiles(new FileNameFilter());
			
			
			int iterations = roleFiles.length;
			int from = startIndex;
			int to = from + pageSize;
			
			if (from > iterations ) {
				throw new IllegalArgumentException(AgsadminLogCode.START_IND_LESS_THAN_TOTAL.
						message());
			}
			
			if (to > iterations) {
				to = iterations;
			}
			
			
			for (int i=from; i<=(to-1); i++) {
				File roleFile = roleFiles[i];
				String roleStr = LockUtil.lockAndReadFileAsString(roleFile.getAbsolutePath());
				
				try {
					roles.add(Role.fromJSONString(roleStr));
				} catch (Exception e) {
					// Skip roles that can't be read
				}
				
				if (isSingleIterationMode) {
					break;
				}
			}
			
			return (roleFiles.length -1) > (to -1);
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see RoleStore#assignRoles(String, List)
	 */
	@Override
	public void assignRoles(String username, List<String> rolenames) throws AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		// Each requested name is checked with getRole, and the name stored in the role file is
		// kept rather than the caller's spelling, so assignments carry the role's own case.
		Args.checkForNull(username, rolenames);
			
		try {			
			List<String> newRoles = new ArrayList<String>();
			
			for (String rolename : rolenames) {				
				Role role = getRole(rolename);
				
				if (role == null || role.getRolename().isEmpty()) {
						throw new Exception(AgsadminLogCode.ROLE_NOT_FOUND.
								params(rolename).message());
				}
				
				newRoles.add(role.getRolename());
				
				if (isSingleIterationMode) {
					break;	
				}
			}
			
			// The HashSet merges new and existing roles without duplicates; its iteration order,
			// and so the order written to the file, is not the order given.
			Set<String> roles = new HashSet<String>(newRoles);			
			
			// Combine existing roles if any
			List<String> curRoles = new ArrayList<String>();			
			// A maxCount of -1 asks getRolesForUser for every role; the answer may come from
			// rolesCache.
			getRolesForUser(username, curRoles, null, -1);			
			
			roles.addAll(curRoles);
				

			JSONObject json = new JSONObject();
			// The mapping file keeps the username under the field named by lookupStrings[1] and
			// the merged list under roles; getUsersWithinRole reads both back.
			json.put(lookupStrings[1], username);
			json.put("roles", new JSONArray(roles));
			
			String fileName = userRolesFilePath(username); 
			// The file is rewritten whole, replacing the previous assignment list.
			LockUtil.lockAndWriteFile(json.toString(2), fileName);
			
		} catch (Exception  e) {
			throw new AGSSecurityException(e);
		} finally {
			try {
				// Both steps run even when the assignment failed, so every call, successful or
				// not, invalidates the cached roles.
				configStore.setSecurityConfigLastModified(System.currentTimeMillis());
				
				rolesCache.clear();
			} catch (AdminException e) {
				throw new AGSSecurityException(e);
			}
		}
	}
	
	/**
	 * @see RoleStore#removeRoles(String, List)
	 */
	@Override
	public void removeRoles(String username, List<String> rolenames) throws AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		Args.checkForNull(username, rolenames);
		
		try {
			List<String> existingRoles = new ArrayList<String>();
			// Current roles are read first; removal is by exact string match against each role's
			// stored name, so an entry saved in a different case stays.
			getRolesForUser(username, existingRoles, null, -1);
			
			List<String> toDeleteRoles = new ArrayList<String>();
			for (String rolename : rolenames) {
				Role role = getRole(rolename);
				
				if (role == null || role.getRolename().isEmpty()) {
						throw new Exception(AgsadminLogCode.ROLE_NOT_FOUND.
								params(rolename).message());
				}
				
				String roleName = role.getRolename();				
				toDeleteRoles.add(roleName);
				
				if (isSingleIterationMode) {
					break;
				}
			}
			
			existingRoles.removeAll(toDeleteRoles);
			
			String fileName = userRolesFilePath(username);
			
			// With no roles left, the mapping file is deleted rather than written with an empty
			// list.
			if (existingRoles.isEmpty()) {
				File file = new File(fileName);
				
				if (file.exists()) {
					LockUtil.lockAndDeleteFile(file);
				}
				
				if (!isSingleIterationMode) {					
					return;
				}
			}
			
			JSONObject json = new JSONObject();
			json.put(lookupStrings[1], username);
			json.put("roles", new JSONArray(existingRoles));
			
			LockUtil.lockAndWriteFile(json.toString(2), fileName);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			try {
				configStore.setSecurityConfigLastModified(System.currentTimeMillis());
				
				rolesCache.clear();
			} catch (AdminException e) {
				// Only the message of the AdminException is kept here, whereas the other methods
				// wrap the exception itself.
				throw new AGSSecurityException(e.getMessage());
			}
		}
	}
	
	/**
	 * @see UserStore#validateUser(String, String)
	 */
	@Override
	public boolean validateUser(String username, String password) 
		throws AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode; 
				
		// loadUser decrypts the stored password, so the given plain text is compared with equals;
		// an unknown user returns false without touching any lockout data.
		Args.checkForNull(username, password);
		
		try {
			User user = loadUser(username, true);
			if (user == null) {
				return false;
			}
			
			// Compare passwords
			boolean success = password.equals(user.getPassword());
			
			// With lockout disabled no failure is recorded or checked and the comparison result is
			// returned directly.
			if (!lockoutEnabled) {
				return success;
			}
			
			// Load user lockout info
			UserLockoutInfo ulinfo = loadLockoutInfo(username);			
			if (ulinfo == null) {
				// ulinfo will not be saved yet, it will be saved when
				// a password valdiation failed.
				ulinfo = new UserLockoutInfo();
			} 
			
			// Check for logonLockoutTime.
			if (ulinfo.getLockedUntilTime() != 0) {
				
		        // While the lock is active even a correct password is refused and nothing is
		        // saved, so attempts during the lock do not extend it.
		        if (System.currentTimeMillis() <= ulinfo.getLockedUntilTime()) {
					// We must obey the lock out time!
					logger.log(Level.SEVERE, AgsadminLogCode.USER_IS_LOCKED_OUT.
							params(user.getUsername()));
					
					return false;
				}
				
				// The lockout time has expired, reset
				
				if (success) {
					// The password check succeeded, reset
					
					ulinfo.setConsecutiveLogonFailureAttempts(0);
					ulinfo.setFirstLogonFailureTime(0);
					ulinfo.setLockedUntilTime(0);					
					
					if (isSingleIterationMode) {
						ulinfo.setConsecutiveLogonFailureAttempts(1);							
						ulinfo.setFirstLogonFailureTime(System.currentTimeMillis());						
						ulinfo.setLockedUntilTime(0);	
					}	                    
				} else {
					
					// Reset the consecutive failure count.
					
					ulinfo.setConsecutiveLogonFailureAttempts(1);
					ulinfo.setFirstLogonFailureTime(System.currentTimeMillis());
					ulinfo.setLockedUntilTime(0);
				}
				
				// After an expired lock the attempt starts afresh: success clears all three
				// values, failure opens a new run at count 1 from now, and the method returns here
				// without reaching the counting block.
				saveLockoutInfo(user.getUsername(), ulinfo);
				
				if (!isSingleIterationMode) {
					return success;
				}
			}
			
			// Check for the consecutiveLogonFailures.
			if (ulinfo.getConsecutiveLogonFailureAttempts() != 0) {
				
				// The do-while(false) runs once and lets each case leave with break: success
				// clears the counters, an expired window restarts the run, otherwise the count is
				// compared with maxLogonFailures.
				do {
					
					if (success) {
						// The password check succeeded, reset
						
						ulinfo.setConsecutiveLogonFailureAttempts(0);
						ulinfo.setFirstLogonFailureTime(0);
						ulinfo.setLockedUntilTime(0);
						
						if (!isSingleIterationMode) {
							break;
						}
					}
					
					// failure window minutes in milliseconds
					long failureWindowMs = failureWindowMinutes * 60 * 1000;
					
					// Logon failure window expiration computed here
					long resetWindowTime = ulinfo.getFirstLogonFailureTime() + 
					failureWindowMs;
					
					// The window is measured from the run's first failure and does not slide. With
					// failureWindowMinutes 1, failures at 0 s and 70 s leave a count of 1 again
					// with the run starting at 70 s.
					if (System.currentTimeMillis() > resetWindowTime) {
						
						// Reset the consecutive failure count.
						
						ulinfo.setConsecutiveLogonFailureAttempts(1);
						ulinfo.setFirstLogonFailureTime(System.currentTimeMillis());
						ulinfo.setLockedUntilTime(0);
						
						if (!isSingleIterationMode) {
							break;
						}
					}
					
					int consecutiveFailes = ulinfo.getConsecutiveLogonFailureAttempts();
					
					// The check comes before the increment, so with maxLogonFailures 5 the fifth
					// failure raises the count to 5 and the sixth consecutive failure inside the
					// window sets the lock. With lockoutMinutes 1, lockedUntil becomes now plus
					// 60000 ms.
					if (consecutiveFailes >= maxLogonFailures) {
						
						// Lockout, might be disabled but still track
						
						// Clear counts
						ulinfo.setConsecutiveLogonFailureAttempts(0);
						ulinfo.setFirstLogonFailureTime(0);
						
						// Determine the lockout expiration date
						long lockedUntilDate = 
							System.currentTimeMillis() + (lockoutMinutes * 60 * 1000);
						
						// Set lockout info
						ulinfo.setLockedUntilTime(lockedUntilDate);
						
						logger.log(Level.SEVERE, AgsadminLogCode.USER_LOCKED_OUT.
								params(user.getUsername()));
						
						if (isSingleIterationMode) {
							ulinfo.setConsecutiveLogonFailureAttempts(
									ulinfo.getConsecutiveLogonFailureAttempts() + 1);							
							ulinfo.setLockedUntilTime(0);						
						}
					} else {
						
						// Increment failure count
						ulinfo.setConsecutiveLogonFailureAttempts(consecutiveFailes + 1);
						
						ulinfo.setLockedUntilTime(0);
					}
				} while (false);
				
				// Every attempt reaching this block is saved, a success included, whose all-zero
				// info removes the lockoutInfo key from the file.
				saveLockoutInfo(user.getUsername(), ulinfo);
				
				if (!isSingleIterationMode) {
					return success;
				}
			}
			
			// Save the user info
			if (!success) {
			
				// Validation failed.
				
				// First failed logon attempt
				ulinfo.setConsecutiveLogonFailureAttempts(1);
				
				// The time associated with the logon attempt
				ulinfo.setFirstLogonFailureTime(System.currentTimeMillis());
				
				ulinfo.setLockedUntilTime(0);
				
				saveLockoutInfo(user.getUsername(), ulinfo);
			}
			
			// A success with no run in progress returns without any file write.
			return success;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
		
	}
	
	/**
	 * @see UserStore#resetPassword(String, String)
	 */
	@Override
	public String resetPassword(String username, String secretAnswer) 
		throws AGSSecurityException {
		
		// loadUser decrypts the stored secret answer, so the given answer is compared in plain
		// text with equals, which is case-sensitive.
		Args.checkForNull(username, secretAnswer);
		
		try {
			User user = loadUser(username, true);
			if (user == null) {
				throw new Exception(AgsadminLogCode.USER_ACCOUNT_MISSING.
						params(username).message());
			}
			
			if (!secretAnswer.equals(user.getSecretAnswer())) {
				throw new Exception(AgsadminLogCode.KEY_RESPONSE_MISMATCH.
						message());
			}
			
			// The new password is a random UUID string; only its encrypted form is written, and
			// the plain text is returned to the caller.
			String newPassword = UUID.randomUUID().toString();			
			
			// Encrypt newPassword for storing in file.
			String encryptedPassword = cryptographer.encrypt(newPassword);
			user.setPassword(encryptedPassword);
			
			// Encrypt secret answer, as it was loaded decrypted
			user.setSecretAnswer((cryptographer.encrypt(user.getSecretAnswer())));
			
			String userFilePath = userFilePath(user.getUsername());
			LockUtil.lockAndWriteFile(user.toJSON().toString(2), userFilePath);
			
			// Return plain text password.
			return newPassword;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * @see UserStore#changePassword(String, String, String)
	 */
	@Override
	public void changePassword(String username, String password, 
		String newPassword) throws AGSSecurityException {
		
		Args.checkForNull(username, password, newPassword);
		
		try {
			// validateUser runs the full lockout logic, so a wrong current password here counts as
			// a failed logon and a locked account is refused even with the right one.
			if (!validateUser(username, password)) {
				throw new Exception(AgsadminLogCode.USERNAME_PWD_INCORRECT.
						message());
			}
			
			// The user is loaded again after validation to get decrypted fields that are then
			// re-encrypted for the write.
			User user = loadUser(username, true);
			if (user == null) {
				throw new Exception(AgsadminLogCode.USER_ACCOUNT_MISSING.
						params(username).message());				
			}
			
			// Encrypt password
			String encryptedPassword = cryptographer.encrypt(newPassword);
			
			user.setPassword(encryptedPassword);
			
			// Encrypt secret answer if any
			if (user.getSecretAnswer() != null && user.getSecretQuestion() != null) {
				user.setSecretAnswer((cryptographer.encrypt(user.getSecretAnswer())));
			}
			
			String userFilePath = userFilePath(user.getUsername());
			LockUtil.lockAndWriteFile(user.toJSON().toString(2), userFilePath);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	
	}
	
	/**
	 * @see UserStore#changeSecretQuestion(String, String, String, String)
	 */
	@Override
	public void changeSecretQuestion(String username, String password, 
			String secretQuestion, String secretAnswer) 
		throws AGSSecurityException{
		
		// Only username and password are null-checked; the new question is stored as given and the
		// new answer passes through encrypt.
		Args.checkForNull(username, password);
		
		try {
			if (!validateUser(username, password)) {
				throw new Exception(AgsadminLogCode.USERNAME_PWD_INCORRECT.
						message());
			}
			
			User user = loadUser(username, true);
			if (user == null) {
				throw new Exception(AgsadminLogCode.USER_ACCOUNT_MISSING.
						params(username).message());				
			}
			
			// Encrypt existing password
			String encryptedPassword = cryptographer.encrypt(user.getPassword());
			// The password came back decrypted from loadUser and is encrypted again so the file
			// keeps its stored form.
			user.setPassword(encryptedPassword);
			
			// Set new secret question
			user.setSecretQuestion(secretQuestion);
			
			// Encrypt secret answer
			user.setSecretAnswer((cryptographer.encrypt(secretAnswer)));
			
			String userFilePath = userFilePath(user.getUsername());
			LockUtil.lockAndWriteFile(user.toJSON().toString(2), userFilePath);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * Collects the user's cached roles into the specified list.
	 * @param rolenames List of collected roles.
	 * @param startsWithRoleName If set then returned roles will be the
	 * roles that start with this parameter ie: role's name must start with this
	 * parameter.
	 * @param maxCount Maximum number of roles to return.
	 * @return True if there are more roles.
	 * @throws IllegalArgumentException If any input argument is set to null.
	 */
	private boolean collectRoles(String username, List<String> rolenames, 
		String startsWithRoleName, int maxCount) throws IllegalArgumentException {
		
		// Requires an entry for username in rolesCache; getRolesForUser puts or finds one before
		// every call.
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		Args.checkForNull(username);
		
		if (rolenames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params(lookupStrings[0]).message());
		}
		
		boolean hasMore = false;
		int elements = 0;
		List<String> futureRoles = rolesCache.get(username);
		
		for (int i=0; i<futureRoles.size(); i++) {
			String rolename = futureRoles.get(i);
				
			if (startsWithRoleName != null) {
					
				// Only the role name is lowercased before the prefix test, so a prefix with
				// upper-case letters matches no role.
				if (rolename.toLowerCase().startsWith(startsWithRoleName)) {
					elements++;
					rolenames.add(rolename);
					
					if (isSingleIterationMode) {
						elements++;
						rolenames.add(rolename);
					}
				}
			} else {
				elements++;
				rolenames.add(rolename);
			}
				
			// One element past maxCount is added and then removed to learn that more exist. With
			// roles a, b, c and maxCount 2, c becomes the third element, is removed, and true is
			// returned; maxCount 0 or less means no limit.
			if (maxCount > 0 && elements > maxCount) {
				hasMore = true;
				
				rolenames.remove(rolenames.size() - 1);
				
				if (!isSingleIterationMode) {
					break;
				}
			}
			
			if (isSingleIterationMode) {
				break;
			}
		}
		
		return hasMore;
	}
	
	/**
	 * @see RoleStore#getRolesForUser(String, List, String, int)
	 */
	@Override
	public boolean getRolesForUser(String username, List<String> rolenames, 
		String startsWithRoleName, int maxCount) throws IllegalArgumentException, 
		AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		Args.checkForNull(username);
		
		if (rolenames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params(lookupStrings[0]).message());
		}
		
		try {
			// Find security config's last-modified time
			long securityLastModified = configStore.securityConfigLastModified();
			
			if (securityConfigLastModified == securityLastModified) {
				if (rolesCache.containsKey(username)) {
					return collectRoles(username, rolenames, startsWithRoleName, maxCount);
				}
			} else {
				rolesCache.clear();
			}
			
			List<String> futureRoles = new ArrayList<String>();
			
			String json = LockUtil.
					lockAndReadFileAsString(userRolesFilePath(username));
			
			// A null read or a file without a roles array returns false with nothing added and
			// leaves the user uncached, so the next call reads the file again.
			if (json == null) {
				return false;
			}
			
			JSONObject jsonUserRoles = new JSONObject(json);
			
			if (!jsonUserRoles.has("roles")) {
				return false;
			}
			
			JSONArray roles = jsonUserRoles.getJSONArray("roles");
			
			for (int i=0; i<roles.length(); i++) {
				futureRoles.add(roles.getString(i));
				
				if (isSingleIterationMode) {
					break;
				}
			}
			
			// The full role list is cached before filtering, so later calls with other prefixes or
			// limits reuse it.
			rolesCache.put(username, futureRoles);
			
			// Recording the stamp after filling the cache lets the next call against an unchanged
			// store take the cached path.
			securityConfigLastModified = configStore.securityConfigLastModified();
			
			return collectRoles(username, rolenames, startsWithRoleName, 
					maxCount);
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * Checks whether the user has any of the given roles.
	 */
	public boolean isUserInRoles(String username, String [] encryptedRoleNames) 
		throws IllegalArgumentException, AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		// Matching uses List.contains, exact and case-sensitive, unlike the case-insensitive
		// matching in deleteRole and getUsersWithinRole; the first name found returns true.
		Args.checkForNull(username, encryptedRoleNames);
		
        List<String> rolenames = new ArrayList<String>();
        getRolesForUser(username, rolenames, null,  -1);
				
        if (rolenames == null) {
        	return false;
        }
        
        for (String rolename : encryptedRoleNames) {
        	if (rolenames.contains(rolename)) {
        		return true;
        	}
        	
        	if (isSingleIterationMode) {
        		break;
        	}
        }
        
		return false;
	}
	
	/**
	 * @see RoleStore#getUsersWithinRole(String, List, String, int)
	 */
	@Override
	public boolean getUsersWithinRole(String encryptedRoleName,  
		List<String> usernames, String startsWithUsername, int maxCount)
		throws IllegalArgumentException, AGSSecurityException {
		
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		Args.checkForNull(encryptedRoleName);
		
		if (usernames == null) {
			throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.
					params(lookupStrings[3]).message());
		}
        
		try {
			boolean hasMoreUsers = false;
			int elements = 0;
			
			File file = new File(userRolesDir);
			File [] files = file.listFiles(new FileNameFilter(startsWithUsername));         		
			
			// For each user in user-roles, probe it's role if it
			// contains encryptedRoleName, then add user to usernames.
			for (File userRolesFile : files) {
				
				String userRolesJson = LockUtil.
					lockAndReadFileAsString(userRolesFile.getAbsolutePath());
				
				if (userRolesJson == null && !isSingleIterationMode) {
					continue;
				}
				
				JSONObject jsonUserRoles = new JSONObject(userRolesJson);
				// The reported username is the one stored inside the file, not one derived from
				// the file name.
				String thisUser = jsonUserRoles.optString(lookupStrings[1]);
				
				JSONArray roles = jsonUserRoles.optJSONArray("roles");
				
				for (int j=0; j<roles.length(); j++) {
					String role = roles.getString(j);
					// Roles match case-insensitively. The same one-past-maxCount step as in
					// collectRoles detects further users, and the outer loop stops as soon as that
					// happens.
					if (role.equalsIgnoreCase(encryptedRoleName)) {
						elements++;
						usernames.add(thisUser);
					}
					
					if (maxCount > 0 && elements > maxCount) {
						hasMoreUsers = true;
							
						usernames.remove(usernames.size() - 1);
						
						if (!isSingleIterationMode) {
							break;
						}
					}
					
					if (isSingleIterationMode) {
						break;
					}
				}
				
				if (isSingleIterationMode || hasMoreUsers) {
					break;
				}
			}
				
			return hasMoreUsers;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * Sub-roles are not supported by this store.
	 */
	public boolean getSubRoles(String encryptedRoleName, List<String> subroles, 
		String startsWithRoleName, int maxCount) throws IllegalArgumentException, 
		AGSSecurityException {
		
		// Nothing is added to subroles, and false tells the caller there are no more results.
		return false;
	}
	
	/**
	 * @see RoleStore#addUsersToRole(String, List)
	 */
	@Override
	public void addUsersToRole(String rolename, List<String> usernames)
		throws AGSSecurityException {
		
		// Each user gets its own assignRoles call, so each re-reads the role file, rewrites one
		// mapping file and bumps the security timestamp; a failure stops the loop and leaves
		// earlier users assigned.
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
				
		Args.checkForNull(rolename, usernames);
			
		List<String> roles = new ArrayList<String>();
		roles.add(rolename);
		
		for (String username : usernames) {
			assignRoles(username, roles);
			
			if (isSingleIterationMode) {
				break;
			}
		}
	}
	
	/**
	 * @see RoleStore#removeUsersFromRole(String, List)
	 */
	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames)
		throws AGSSecurityException {
		
		// Mirrors addUsersToRole with removeRoles: one call per user, and a failure leaves earlier
		// users already removed.
		boolean isSingleIterationMode = FSPermissionManager.singleIterationMode;
		
		Args.checkForNull(rolename, usernames);
		
		List<String> roles = new ArrayList<String>();
		roles.add(rolename);
		
		for (String username : usernames) {
			removeRoles(username, roles);
			
			if (isSingleIterationMode) {
				break;
			}
		}
	}
	
	/**
	 * Loads user from filepath.
	 * @param username 
	 * @param decryptSecretAnswer Flag for decrypting secret answer.
	 * @return User.
	 * @throws AGSSecurityException If internal error occurs which includes
	 * file is not correct.
	 */
	private User loadUser(String username, boolean decryptSecretAnswer) 
		throws AGSSecurityException {
		
		try {
			// The flag also controls password decryption: with false both fields stay as stored. A
			// SecurityException from decrypt leaves that field unchanged instead of failing the
			// load.
			String userFilePath = userFilePath(username);
			
			File userFile = new File(userFilePath);
			if (!userFile.exists()) {
				return null;
			}
			
			User user = User.fromJSONString(LockUtil.
					lockAndReadFileAsString(userFilePath), decryptSecretAnswer);
			
			if (decryptSecretAnswer) {
				try {
					user.setPassword(cryptographer.decrypt(user.getPassword()));
				} catch (SecurityException se) {
					// do nothing
				}
				
				try {
					user.setSecretAnswer(cryptographer.decrypt(user.getSecretAnswer()));
				} catch (SecurityException se) {
					// do nothing
				}
			}
			
			return user;
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * Loads user lock-out information from user's file.
	 * @param username Name of the user whose lockout info to be loaded.
	 * @return User lock-out information. Null is returned when the user file
	 * or the lock-out information in it is not found. 
	 * @throws AGSSecurityException If internal error occurs which includes
	 * file is corrupted.
	 */
	private UserLockoutInfo loadLockoutInfo(String username) throws AGSSecurityException {
		
		try {
			
			String userFilePath = userFilePath(username);
			
			File userFile = new File(userFilePath);			
			if (!userFile.exists()) {				
				return null;
			}
			
			// The file is parsed as plain JSON rather than through User, and the lockoutInfo value
			// is turned back into a string for UserLockoutInfo.fromJSONString.
			String jsonUser = LockUtil.
					lockAndReadFileAsString(userFilePath);
			
			JSONObject jo = new JSONObject(jsonUser);
			if (!jo.has(LOCKOUT_INFO)) {
				return null;
			}
			
			return UserLockoutInfo.fromJSONString(jo.get(LOCKOUT_INFO).toString());
			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
	}
	
	/**
	 * Provides role filename.
	 * @param rolename
	 * @return Role's filename, or null if the role file does not exist or
	 * can't be read.
	 */
	private String findRoleFile(String rolename) throws Exception {
		// The role file is parsed only to prove it is readable; a parse failure makes the role
		// count as absent for addRole, getRole and every method built on them.
		String roleFilePath = roleFilePath(rolename);
		File roleFile = new File(roleFilePath);
		
		if (roleFile.exists()) {
			try {
				Role.fromJSONString(LockUtil.
						lockAndReadFileAsString(roleFile.getAbsolutePath()));
			} catch (Exception e) {
				return null;
			}
			
			return roleFilePath;
		}
		
		return null;
	}
	
	/**
	 * Provides user filepath.
	 * @param username
	 * @return User filepath.
	 */
	private String userFilePath(String username) {
		
		// Usernames are lowercased, which makes user lookups case-insensitive, and the ending in
		// lookupStrings[2] is appended.
		return filePathInDir(usersDir, username.toLowerCase() + lookupStrings[2]);
	}
	
	/**
	 * Builds the path of a file directly under the given directory and
	 * makes sure that it resolves to a location inside that directory.
	 * @param dir Directory.
	 * @param fileName Name of the file.
	 * @return File path.
	 * @throws IllegalArgumentException If the name leads outside the directory.
	 */
	private static String filePathInDir(String dir, String fileName) {
		
		File base = new File(dir);
		try {
			// Both paths are canonicalized, which resolves .. and symbolic links, and the base
			// gets a trailing separator so a sibling such as users2 is not taken as lying inside
			// users.
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			String filePath = new File(base, fileName).getCanonicalPath();
			if (!filePath.startsWith(basePath)) {
				// A name that climbs out with ../ resolves outside the base and is rejected; an
				// IOException from canonicalization is also rethrown as IllegalArgumentException.
				throw new IllegalArgumentException("Invalid name: " + fileName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		
		// The returned path is the plain concatenation, not the canonical one; the check above
		// only verifies where it resolves.
		return dir + File.separator + fileName;
	}
	
	/**
	 * Provides role filepath.
	 * @param rolename
	 * @return Role filepath.
	 */
	private String roleFilePath(String rolename) {
			
		// Role names are lowercased like usernames, so roles differing only in case share one
		// file.
		return filePathInDir(rolesDir, rolename.toLowerCase() + lookupStrings[2]);
	}
	
	/**
	 * Provides user-roles' filepath.
	 * @param username
	 * @return User-roles' filepath.
	 */
	private String userRolesFilePath(String username) {
		
		if (username.contains("\\")) {
			
			StringTokenizer st = new StringTokenizer(username, "\\");
			
			String domain = "";
			String user = "";
			if (st.hasMoreTokens()) {
				domain = st.nextToken();
			} 
			
			if (st.hasMoreTokens()) {
				user = st.nextToken();
			} 
			
			username = user + "@" + domain;
		}
		
		return filePathInDir(userRolesDir, 
				username.toLowerCase() + lookupStrings[2]); 		
	}
	
	/**
	 * Filter for filenames.
	 */
	private class FileNameFilter implements FilenameFilter {
				
		/**
		 * Null means no prefix test, only the ending is checked.
		 */
		private String startsWith = null;
		
		/** Required filename ending, decoded on construction. */
		private final String suffix = decodeSuffix("");
					
		/**
		 * Constructor.
		 */
		public FileNameFilter() {
			super();
		}
			
		/**
		 * Constructor.
		 * @param startsWith If set then returned filenames will be the
		 * ones that start with this name.
		 */
		public FileNameFilter(String startsWith) {
			super();
			
			if (startsWith != null) {
				// The prefix is lowercased to match accept, which lowercases each name before
				// testing it.
				this.startsWith = startsWith.toLowerCase();
			}
		}
		
		/**
		 * XOR-decodes a string with a five character repeating key.
		 */
		private String decodeSuffix(String encoded) {
			// Works like decodeLookupString with its own five keys; it runs for every filter
			// instance because suffix is an instance field.
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 31;
						break;
					case 1:
						key = 103;
						break;
					case 2:
						key = 6;
						break;
					case 3:
						key = 110;
						break;
					default:
						key = 99;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
			
		/**
		 * Directory filter specified in interface.
		 */
		@Override
		public boolean accept(File file, String name) {
			// Both tests run on the lowercased name, so file names on disk match regardless of
			// their case.
			name = name.toLowerCase();
			
			if (startsWith == null) {							
				return name.endsWith(suffix);
			} else {
				return name.endsWith(suffix) && name.startsWith(startsWith);
			}
		}		
	}
}
