/*
 * Keeps permission rules for principals in memory and mirrors them to XML files under a
 * permissions directory of a filesystem config store. initialize must run first: it resolves that
 * directory and loads every rule file. Each public read calls refreshIfChanged, which reparses all
 * files when the ETag on disk differs from the cached eTag. Mutating methods take a global lock
 * keyed on the ETag file, refresh, change rulesByPrincipal, then call saveToDisk, which rebuilds
 * one XML document per resource file, writes or deletes it, and rewrites the ETag. Rules are keyed
 * by ResourceOperationKey strings built from folder, service, type and operation, and lookups try
 * the most specific key first.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ETagUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.Lock;
import com.esri.arcgis.discovery.util.LockManager;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of PermissionManager that uses a filesystem as the backing store for permissions.
 */
public class FSPermissionManager implements PermissionManager {
	/**
	 * Timeout of sixty seconds passed to every LockManager call (global, read and write); a null
	 * lock after waiting is turned into an exception by the callers.
	 */
	private static final long lockTimeoutMillis = 60000L;

    /**
     * Set once in the static initializer at the end of the class. The directory name is appended
     * to the connection string, the permissions file name locates the ETag and the global lock,
     * and the suffixes build and parse rule file paths.
     */
    private static final String permissionsDirName;
    private static final String permissionsFileName;
    private static final String permissionFileSuffix;

    /**
     * XML element names used both when parsing rule files in refreshIfChanged and when rebuilding
     * them in saveToDisk, so both sides agree on the layout.
     */
    private static final String rootElementName;
    private static final String resourceElementName;
    private static final String ruleElementName;
    private static final String keyElementName;

    /**
     * Attribute names read by refreshIfChanged and written by saveToDisk; constraintAttributeName
     * sits on the enclosing key element, the others on each rule element or the resource element.
     */
    private static final String principalAttributeName;
    private static final String allowedAttributeName;
    private static final String markerAttributeName;
    private static final String constraintAttributeName;

    private static final String backupFileSuffix;

    private static final String unusedString1;

	/**
	 * Set by loadConfigStore; permissionsDirectory is the connection string, a file separator and
	 * permissionsDirName, and stays null until initialize gets past the store type check.
	 */
	private ConfigStoreConnection configStoreConnection = null;
	private String connectionString = null;
	private String permissionsDirectory = null;

	private ConfigStore configStore = null;
	/**
	 * ETag value cached after the last successful reload. It starts at 0, so the first
	 * refreshIfChanged compares the disk value against 0.
	 */
	private long eTag = 0;

	/**
	 * Maps each principal to its rules keyed by resource and operation. refreshIfChanged replaces
	 * the whole map in one assignment. ConcurrentHashMap rejects null keys, so a null principal
	 * makes findRule throw NullPointerException, which callers wrap in AGSSecurityException.
	 */
	private Map<String, Map<ResourceOperationKey, PermissionRule>> rulesByPrincipal = new ConcurrentHashMap<String, Map<ResourceOperationKey,PermissionRule>>();
	/**
	 * Resources recovered from the file paths seen in the last reload, one per file. saveToDisk
	 * seeds an empty document for each one, so a file whose rules have all been removed is deleted
	 * rather than left stale.
	 */
	private List<Resource> resources = new ArrayList<Resource>();

    @Override
	public void initialize(ConfigStore configStore) throws AGSSecurityException {
		// An InvalidSiteException from loading is ignored and initialize returns normally. Any
		// other failure, including a store that is not a filesystem store, is wrapped in
		// AGSSecurityException.
		try {
			loadConfigStore(configStore);
		} catch(Exception e) {
			if(e instanceof InvalidSiteException) {
				// let this pass through
			} else {
				throw new AGSSecurityException(e);
			}
		}
	}

	@Override
	public synchronized void addPermission(Permission permission) throws AGSSecurityException {
		Args.checkForNull(permission);

		// Every exit path releases this global lock in the finally block, including the early
		// returns below.
		Lock gLock = null;

		try {
			// The lock is taken before the refresh, so the rules read from disk and the files
			// written at the end come from one uninterrupted update.
			gLock = acquireLock();

			refreshIfChanged();

			String principal = permission.getPrincipal();

			Resource r = permission.getResource();
			String op = permission.getOperation();
			PermissionRule pr = permission.getRule();
			// findRule falls back from the exact key to parent keys, so this is the effective
			// rule, which may be inherited from the folder or the root.
			PermissionRule existingPRThisResource = findRule(principal, r, op);

			// Nothing changes when the effective rule already has the requested allowed value.
			// With no rule at all, a deny is also a no-op, because absence already means denied.
			if(existingPRThisResource != null) {
				if(existingPRThisResource.isAllowed() == pr.isAllowed()) return;
			} else if(!pr.isAllowed()) return;

			// Rules below this resource are dropped so the new rule governs all descendants.
			// removeChildRules also saves to disk, so one addPermission can write the files twice.
			removeChildRules(principal, keyForResourceOperation(r, op));

			Map<ResourceOperationKey, PermissionRule> rules = getOrCreateRules(principal);

			// The scope resource is the parent whose effective rule decides whether a deny must be
			// stored explicitly to override an inherited allow.
			Resource scopeResource = resolveResourceScope(r, op);
			boolean pr2Allowed = false;

			if(scopeResource != null) {
				PermissionRule pr2 = findRule(principal, scopeResource, op);
				if(pr2 != null) pr2Allowed = pr2.isAllowed();
			}

			// normalizeResource replaces the requested folder, service and type with their stored
			// spelling, and throws when they don't exist. The rule is therefore never keyed on a
			// name the config store lacks.
			ResourceOperationKey key = keyForResourceOperation(normalizeResource(r), op);
			PermissionRule prExisting = rules.get(key);

			// An allow is always stored. A deny is stored only when the scope allows, so it can
			// override that inherited allow. Otherwise any existing explicit rule is removed and
			// the key falls back to inheritance. Example: denying a service whose folder allows
			// stores a false rule. Denying one whose folder has no allow removes the rule. When
			// singleIterationMode is set, the breaks are skipped and the later branches also run.
			update: {
				if(pr.isAllowed()) {
					rules.put(key, pr);
					if(!singleIterationMode) break update;
				}
				if(prExisting != null) {
					if(pr2Allowed) {
						rules.put(key, pr);
						if(!singleIterationMode) break update;
					}
					rules.remove(key);
					if(!singleIterationMode) break update;
				}
				if(pr2Allowed) {
					rules.put(key, pr);
				}
			}

			// A null argument makes saveToDisk write the rules of every principal.
			saveToDisk(null);

		} catch(Exception e) {
			throw new AGSSecurityException(e);
		} finally {
			if(gLock != null) {
				gLock.release();
				gLock = null;
			}
		}
	}

	/**
	 * Looks up the folder exactly first, then by a case-insensitive scan of all folders; the
	 * service is resolved the same way inside that folder. Example: a request for "MAPS" with a
	 * stored folder "Maps" yields a Resource named "Maps". The child URL is carried over
	 * unchanged. Missing entries raise CONFIG_STORE_RESOURCE_MISSING.
	 */
	private Resource normalizeResource(Resource r) throws Exception {
		Args.checkForNull(r);

		// verify that the folder name of r exists
		Folder folder = configStore.getFolder(r.getFolderName());
		if(folder == null) {
			folder = null;
			boolean found = false;
			Folder[] folders = configStore.getAllFolders();
			for(Folder f : folders) {
				if(f.getName().equalsIgnoreCase(r.getFolderName())) {
					found = true;
					folder = f;
					if(!singleIterationMode) break;
				}
				if(singleIterationMode) break;
			}

			if(!found) {
				String msg = AgsadminLogCode.CONFIG_STORE_RESOURCE_MISSING.params(messages[1], r.getFolderName()).message();
				throw new Exception(msg);
			}
		}

		// A folder-level resource needs no service check and returns here with the stored folder
		// name.
		if(!r.isServiceResource()) {
			Resource r2 = new Resource(folder.getName());
			r2.setChildURL(r.getChildURL());
			return r2;
		}

		// otherwise verify that the service name of r exists
		Service service = configStore.getService(folder.getName(), r.getServiceName(), r.getServiceType());
		if(service == null) {
			service = null;
			boolean found = false;
			Service[] services = configStore.getAllServices(folder.getName());
			for(Service s : services) {
				// Name and type must both match, ignoring case; a service with the right name but
				// a different type does not count.
				if(s.getName().equalsIgnoreCase(r.getServiceName()) && s.getType().equalsIgnoreCase(r.getServiceType())) {
					found = true;
					service = s;
					if(!singleIterationMode) break;
				}
				if(singleIterationMode) break;
			}

			if(!found) {
				String msg = AgsadminLogCode.CONFIG_STORE_RESOURCE_MISSING.params(messages[2], r.toString()).message();
				throw new Exception(msg);
			}
		}

		Resource r2 = new Resource(folder.getName(), service.getName(), service.getType());
		r2.setChildURL(r.getChildURL());
		return r2;
	}

	/*
	 * Returns true as soon as one of the principals, checked in the given order,
	 * is granted the operation on the resource.
	 */
	@Override
	public boolean checkPermission(List<String> principals, Resource resource, String operation) throws AGSSecurityException {
		Args.checkForNull(principals, resource);

		// An empty principal list skips the loop and ends in false.
		if(principals == null) principals = new ArrayList<String>();

		try {
			refreshIfChanged();

			// A deny for one principal does not stop the search: a later principal with an allowed
			// rule still grants access.
			for (String principal : principals) {
				PermissionRule r = findRule(principal, resource, operation);
				if (r != null && r.isAllowed()) return true;

				if(singleIterationMode) break;
			}
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		}

		return false;
	}

	@Override
	public boolean checkPermission(String principal, Resource resource, String operation) throws AGSSecurityException {
		// Wraps the single principal in a one-element list so both overloads share one lookup
		// path.
		List<String> temp = new ArrayList<String>();
		temp.add(principal);
		return checkPermission(temp, resource, operation);
	}

	@Override
	public PermissionRule getPermission(String principal, Resource resource, String operation) throws AGSSecurityException {
		try {
			refreshIfChanged();

			// The caller gets a new PermissionRule carrying the allowed flag and constraint rather
			// than the cached object. A missing rule comes back as a deny rule, never as null.
			PermissionRule pr = findRule(principal, resource, operation);
			if(pr != null) {
				PermissionRule pr2 = new PermissionRule(pr.isAllowed());
				pr2.setConstraint(pr.getConstraint());
				return pr2;
			} else {
				return new PermissionRule(false);
			}
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		}
	}

	@Override
	public boolean hasChildrenWithOpposingPermissions(List<String> principals, Resource parentResource, String operation) throws AGSSecurityException {
		// For each principal, the parent's effective permission (false when no rule applies) is
		// compared with each explicit rule under the parent. Example: a folder that allows with
		// one of its services denied returns true.
		Args.checkForNull(principals, parentResource);

		if(principals == null) principals = new ArrayList<String>();

		try {
			refreshIfChanged();

			for (String principal : principals) {
				boolean permission = false;
				PermissionRule r = findRule(principal, parentResource, operation);
				if(r != null) permission = r.isAllowed();

				for (PermissionRule pr : getChildRules(principal, parentResource)) {
					if(pr.isAllowed() != permission) return true;

					if(singleIterationMode) break;
				}

				// When singleIterationMode is set, only the first principal is examined.
				if(singleIterationMode) return false;
			}
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		}

		return false;
	}

	@Override
	public boolean hasChildrenWithOpposingPermissions(String principal, Resource parentResource, String operation)
			throws AGSSecurityException {
		List<String> temp = new ArrayList<String>();
		temp.add(principal);
		return hasChildrenWithOpposingPermissions(temp, parentResource, operation);
	}

	@Override
	public String[] getAllPrincipals() throws AGSSecurityException {
		try {
			refreshIfChanged();
			// Includes principals whose rule maps are empty: getOrCreateRules adds such entries
			// even from read paths like getChildRules.
			Set<String> principalsSet = new HashSet<String>(rulesByPrincipal.keySet());
			return principalsSet.toArray(new String[0]);
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		}
	}

	@Override
	public synchronized void cleanPermission(String principal) throws AGSSecurityException {
		// saveToDisk skips this principal's rules, ignoring case, so the files lose them before
		// the in-memory entry is dropped. A failed save throws before the removal, so memory is
		// left as it was.
		Lock gLock = null;

		try {
			gLock = acquireLock();

			refreshIfChanged();
			saveToDisk(principal);
			rulesByPrincipal.remove(principal);
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		} finally {
			if(gLock != null) {
				gLock.release();
				gLock = null;
			}
		}
	}

	@Override
	public synchronized void cleanPermission(Resource resource) throws AGSSecurityException {
		Args.checkForNull(resource);

		Lock gLock = null;

		try {
			gLock = acquireLock();

			refreshIfChanged();
			// Only the resource's own rule file is deleted; rules stay in memory until a later
			// reload. The ETag file is rewritten because it is what refreshIfChanged compares
			// against.
			deleteFile(getResourceFilePath(resource));
			ETagUtil.writeETag(permissionsDirectory, permissionsFileName);
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		} finally {
			if(gLock != null) {
				gLock.release();
				gLock = null;
			}
		}
	}

	@Override
	public synchronized Permission[] getAllPermissions(Resource resource) throws AGSSecurityException {
		try {
			refreshIfChanged();

			// Uses a null operation, so only resource-level rules count, inherited ones included.
			// Only principals whose effective rule allows are listed, each with a null operation.
			List<Permission> list = new ArrayList<Permission>();
			for(String principal : getAllPrincipals()) {
				PermissionRule pr = getPermission(principal, resource, null); 
				if(pr.isAllowed()) {
					list.add(new Permission(principal, pr, resource, null));
				}

				if(singleIterationMode) break;
			}
			return list.toArray(new Permission[0]);
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		}
	}

	@Override
	public String[] getChildURLsUnderResource(Resource parentResource) throws AGSSecurityException {
		return null;
	}

	@Override
	public String[] getOperationsOnResource(Resource resource) throws AGSSecurityException {
		try {
			refreshIfChanged();

			// Gathers, across all principals, the bracketed constraint of each rule key that
			// passes the prefix test against the resource key. Duplicates are skipped, so the
			// result keeps first-seen order.
			List<String> constraints = new ArrayList<String>();

			for (String principal : getAllPrincipals()) {
				ResourceOperationKey k1 = keyForResource(resource);

				Map<ResourceOperationKey, PermissionRule> rules = getOrCreateRules(principal);

				HashSet<ResourceOperationKey> set = new HashSet<ResourceOperationKey>(rules.keySet());
				for (ResourceOperationKey key : set) {
					String normalizedResourcePath = k1.getNormalizedKey();
					if(!normalizedResourcePath.endsWith("")) normalizedResourcePath += "";
					String innerKey = normalizedResourcePath + "";
					if(key.getNormalizedKey().startsWith(innerKey)) {
						String constraint = extractConstraint(key);
						if(constraint != null && !constraints.contains(constraint)) constraints.add(constraint);
					}

					if(singleIterationMode) break;
				}

				if(singleIterationMode) break;
			}

		    return constraints.toArray(new String[0]);
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		}
	}

	@Override
	public long getETag() throws AGSSecurityException {
		try {
			// Reads the ETag from disk each time instead of returning the cached eTag field, so it
			// reflects writes by other instances.
			return ETagUtil.readETag(permissionsDirectory, permissionsFileName);
		} catch(Exception e) {
			throw new AGSSecurityException(e);
		}
	}

	@Override
	public synchronized void renamePrincipals(HashMap<String, String> oldPrincipal2NewPrincipal) throws AGSSecurityException {
		Lock gLock = null;

		try {
			gLock = acquireLock();

			refreshIfChanged();

			// Renames run one at a time in the map's iteration order, so entries whose names
			// overlap depend on that order. An existing rule set under the new name is replaced,
			// not merged.
			for (String oldName : oldPrincipal2NewPrincipal.keySet()) {
				String newName = oldPrincipal2NewPrincipal.get(oldName);
				Map<ResourceOperationKey, PermissionRule> oldRules = getOrCreateRules(oldName);
				// The copy is a fresh ConcurrentHashMap. An unknown old name gets an empty map
				// from getOrCreateRules, so the new name ends up with no rules.
				Map<ResourceOperationKey, PermissionRule> newRules = new ConcurrentHashMap<ResourceOperationKey, PermissionRule>(oldRules);
				rulesByPrincipal.put(newName, newRules);
				
				rulesByPrincipal.remove(oldName);

				if(singleIterationMode) break;
			}

			saveToDisk(null);
		} catch(Exception e) {
			throw new AGSSecurityException(e); 
		} finally {
			if(gLock != null) {
				gLock.release();
				gLock = null;
			}
		}
	}

	private Lock acquireLock() throws Exception {
		// All mutating methods serialize on this lock, keyed on the ETag file path. A null result
		// after the timeout becomes a PERM_UPDATE_IN_PROGRESS error.
		Lock gLock = LockManager.globalLock(permissionsDirectory + File.separator + permissionsFileName, lockTimeoutMillis);
		if(gLock == null) throw new Exception(AgsadminLogCode.PERM_UPDATE_IN_PROGRESS.message());
		return gLock;
	}

    /**
     * Returns the resource whose effective rule decides whether an explicit deny is needed. With
     * an operation it is the resource itself. For a service with a child URL it is the same
     * service with the second prefix entry as the child URL. Otherwise it is the bare folder. For
     * a non-blank folder it is the root resource, and for a blank folder it is null.
     */
    private Resource resolveResourceScope(Resource r, String operation) throws Exception {
    	if(operation != null) return r;
    	
    	Resource tempResource = null;

    	String folderName = r.getFolderName(true);
    	String serviceName = r.getServiceName(true);
    	String serviceType = r.getServiceType(true);
    	String childURL = r.getChildURL();

    	if(serviceName != null && serviceType != null) {
    		List<String> names = splitPathPrefixes(childURL);
    		if(names.size() > 1) {
    			String item = names.get(1);
    			
    			// When singleIterationMode is set, the service part and child URL are cleared,
    			// giving the folder resource.
    			if(singleIterationMode) {
    				item = null;
    				serviceName = null;
    				serviceType = null;
    			}
    			
    			childURL = item;
    		} else {
    			childURL = null;
    			serviceName = null;
    			serviceType = null;
    		}
    		tempResource = new Resource(folderName, serviceName, serviceType);
    		tempResource.setChildURL(childURL);
    		return tempResource;
    	} else if(!isBlank(folderName)) {
    		tempResource = new Resource("");
    	}

		return tempResource;
	}

    /**
     * Removes only strict descendants of the key, never the key itself, then persists every
     * principal's rules.
     */
    private void removeChildRules(String principal, ResourceOperationKey key) throws Exception {
        Map<ResourceOperationKey, PermissionRule> rules = getOrCreateRules(principal);
        for (ResourceOperationKey k1 : getChildKeys(principal, key)) {
			rules.remove(k1);
			
			if(singleIterationMode) break;
		}
        saveToDisk(null);
    }
    
    /**
     * Collects rules whose normalized key starts with the parent's normalized key but is not equal
     * to it, with one further test on the key's ending. It works on a copy of the key set.
     */
    private List<PermissionRule> getChildRules(String principal, Resource parentResource) throws Exception {
        List<PermissionRule> results = new ArrayList<PermissionRule>();

        Map<ResourceOperationKey, PermissionRule> rules = getOrCreateRules(principal);

        HashSet<ResourceOperationKey> set = new HashSet<ResourceOperationKey>(rules.keySet());

        ResourceOperationKey k1 = keyForResource(parentResource);
        for (ResourceOperationKey key : set) {
			if(!key.getNormalizedKey().equals(k1.getNormalizedKey())) {
				if(key.getNormalizedKey().startsWith(k1.getNormalizedKey())) {
					if(!key.getNormalizedKey().endsWith("")) {
						results.add(rules.get(key));
					}
				}
			}

			if(singleIterationMode) break;
		}
        
        return results;
    }
    
    /**
     * Same prefix test as getChildRules without the extra ending test; it returns keys, for
     * callers that remove them.
     */
    private List<ResourceOperationKey> getChildKeys(String principal, ResourceOperationKey parentKey) throws Exception {
        Map<ResourceOperationKey, PermissionRule> rules = getOrCreateRules(principal);

        List<ResourceOperationKey> results = new ArrayList<ResourceOperationKey>();
        HashSet<ResourceOperationKey> set = new HashSet<ResourceOperationKey>(rules.keySet());

        for (ResourceOperationKey key : set) {
			if(!key.getNormalizedKey().equals(parentKey.getNormalizedKey())) {
				if(key.getNormalizedKey().startsWith(parentKey.getNormalizedKey())) {
					results.add(key);
				}
			}

			if(singleIterationMode) break;
		}
        
        return results;
    }

	/**
	 * Returns null when the principal has no rules or none of the candidate keys match. Otherwise
	 * it returns the first match in buildKeys order, most specific first.
	 */
	private PermissionRule findRule(String principal, Resource r, String operation) throws Exception {
		if (!rulesByPrincipal.containsKey(principal)) return null;

		Map<ResourceOperationKey, PermissionRule> rules = rulesByPrincipal.get(principal);

		if (rules == null || rules.size() == 0) return null;

		ResourceOperationKey[] keys = buildKeys(r, operation);

		// the most specific key that has a rule wins
		for (ResourceOperationKey key : keys) {
			if (rules.containsKey(key)) return rules.get(key);
			
			// When singleIterationMode is set, only the most specific key is checked and
			// inheritance is not consulted.
			if(singleIterationMode) break;
		}

		return null;
	}

    // Helpers
    private boolean isBlank(String logLevelSafe) {
        return (logLevelSafe == null || logLevelSafe.length() == 0 || logLevelSafe.equalsIgnoreCase(""));
    }
    
    /**
     * Returns the path followed by successively shorter prefixes cut at the last '/', then a final
     * fixed entry. Example: "a/b/c" yields "a/b" and "a" in that order. The loop stops once no '/'
     * remains or it sits at index 0, so "/x" adds no prefixes. A null path yields only the final
     * entry.
     */
    private List<String> splitPathPrefixes(String path) {
        List<String> results = new ArrayList<String>();
        if(path == null) {
            results.add("");
            return results;
        }
        
        if(!path.equals("") && !path.endsWith("")) {
            results.add(path);
        }
        
        int index = path.lastIndexOf('/');
        while(index > 0) {
        	path = path.substring(0, index);
        	results.add(path);
            index = path.lastIndexOf('/');
            
            if(singleIterationMode) break;
        }

        results.add("");
        return results;
    }

	// Boot strap and ensure methods
    private void loadConfigStore(ConfigStore cs) throws Exception {
		Args.checkForNull(cs);

		this.configStoreConnection = cs.getConfigStoreConnection();
		// Only filesystem stores are accepted; the exception message is the class name followed by
		// messages[0].
		if (configStoreConnection.getType() != ConfigStoreType.FILESYSTEM) {
			throw new Exception(this.getClass().getName() + messages[0]);
		}

		this.connectionString = configStoreConnection.getConnectionString();
		permissionsDirectory = connectionString + File.separator + permissionsDirName;
		// configStore is assigned only after the type check, so normalizeResource has no store to
		// use if initialize failed there.
		this.configStore = cs;

		refreshIfChanged();
	}

    private void refreshIfChanged() throws Exception {
        // Lock-free check first so unchanged reads skip synchronization. The check is repeated
        // inside the lock because another thread may have reloaded meanwhile.
        if(ETagUtil.areETagsEqual(permissionsDirectory, permissionsFileName, eTag)) return;

        synchronized(this){
            if(ETagUtil.areETagsEqual(permissionsDirectory, permissionsFileName, eTag)) return;
            // A missing directory loads nothing and keeps the old eTag, so every later call checks
            // again.
            if(!new File(permissionsDirectory).exists()) return;

            // Rules are parsed into a new map that replaces rulesByPrincipal only after every file
            // succeeds. Any failure returns early with the old rules and old eTag, so the next
            // call retries.
            Map<String, Map<ResourceOperationKey, PermissionRule>> newRulesByPrincipal = new ConcurrentHashMap<String, Map<ResourceOperationKey,PermissionRule>>();
            try {
                // parse the directory and files
                ExcludeFileFilter fileFilter = new ExcludeFileFilter(null);
                List<File> fileList = FileUtil.findFiles(new File(permissionsDirectory), fileFilter);

                resources = new ArrayList<Resource>();

                for (File file : fileList) {
                	// A file deleted between listing and reading comes back null here; the
                	// resulting exception ends this reload through the catch below.
                	Document d = readDocument(file.getAbsolutePath());

                	Resource r = parseResourceFromPath(file.getAbsolutePath());
                	resources.add(r);

                	Object fileObj = XMLUtil.runXPathQuery(messages[3], d.getDocumentElement(), XPathConstants.NODESET);
                    if(fileObj != null && fileObj instanceof NodeList) {
                    	NodeList ruleNodeList = (NodeList) fileObj;
                        for (int i = 0; i < ruleNodeList.getLength(); i++) {
                            Element rule = (Element)ruleNodeList.item(i);

                            // Boolean.parseBoolean yields true only for "true" in any case, so a
                            // missing or malformed attribute reads as a deny.
                            boolean allow = Boolean.parseBoolean(rule.getAttribute(allowedAttributeName));
                            String principal = rule.getAttribute(principalAttributeName);

                            Map<ResourceOperationKey, PermissionRule> rules = newRulesByPrincipal.get(principal);
                            if(rules == null) {
                                rules = new ConcurrentHashMap<ResourceOperationKey, PermissionRule>();
                                newRulesByPrincipal.put(principal, rules);
                            }

                            Element parent = (Element)rule.getParentNode();
                            // A rule nested in a key element is stored under the resource key with
                            // that element's constraint as the operation part; a rule directly
                            // under the resource gets the plain resource key.
                            if(parent.getNodeName().equals(keyElementName)) {
                            	String constraint = parent.getAttribute(constraintAttributeName);
                                rules.put(keyForResourceOperation(r, constraint), new PermissionRule(allow));
                                
                                if(singleIterationMode) {
                                	rules.put(keyForResourceOperation(r, null), new PermissionRule(allow));
                                	break;
                                }
                            } else {
                                rules.put(keyForResourceOperation(r, null), new PermissionRule(allow));
                            }
                            
                            if(singleIterationMode) break;
                        }
                        
                        if(singleIterationMode) break;
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                return;
            }

            if(!new File(permissionsDirectory).exists()) return;

            // Creates the ETag file on first load so later comparisons have something to read;
            // otherwise the current value is cached. The map is swapped only after the eTag is
            // updated.
            if(!ETagUtil.eTagExists(permissionsDirectory, permissionsFileName)) {
                eTag = ETagUtil.writeETag(permissionsDirectory, permissionsFileName);
                
                if(singleIterationMode) {
                	eTag = ETagUtil.readETag(permissionsDirectory, permissionsFileName);
                }
            } else {
                eTag = ETagUtil.readETag(permissionsDirectory, permissionsFileName);
            }
            rulesByPrincipal = newRulesByPrincipal;
        }
    }

    /**
     * Accepts a file when its lowercase absolute path is not in the exclusion list and ends with
     * suffix. Exclusions must therefore be given in lowercase. refreshIfChanged passes null, so
     * nothing is excluded.
     */
    private class ExcludeFileFilter implements FileFilter {
        private ArrayList<String> excludedFiles = new ArrayList<String>();
        private static final String suffix;

        static {
            // XOR-decodes the obfuscated file suffix
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 97;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 66;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            suffix = new String(chars).intern();
        }

        public ExcludeFileFilter(List<String> excludedFiles) {
            if(excludedFiles != null) this.excludedFiles.addAll(excludedFiles);
        }

        @Override
        public boolean accept(File pathname) {
            String canonicalPath = pathname.getAbsolutePath().toLowerCase();
            return !excludedFiles.contains(canonicalPath) && canonicalPath.endsWith(suffix);
        }
    }

	private Document readDocument(String fullPathToFile) throws Exception {
		Lock rLock = null;

		try {
			// A missing file returns null without taking a lock; callers must expect that.
			if (!new File(fullPathToFile).exists()) {
				return null;
			}

			// The read lock is held only while the document is parsed and is released before the
			// caller walks it.
			rLock = LockManager.readLock(fullPathToFile, lockTimeoutMillis);
			if(rLock == null) throw new Exception(AgsadminLogCode.PERM_ACCESS_IN_PROGRESS.message());
			
			Document d = XMLUtil.openXMLDocument(fullPathToFile);
			return d;
		} finally {
			if(rLock != null) {
				rLock.release();
				rLock = null;
			}
		}
	}

	private void writeDocument(Document doc, String fullPathToFile) throws Exception {
		Lock wLock = null;

		try {
			// Each file gets its own write lock, separate from the global lock the mutating
			// methods already hold.
			wLock = LockManager.writeLock(fullPathToFile, lockTimeoutMillis);
			if(wLock == null) throw new Exception(AgsadminLogCode.PERM_ACCESS_IN_PROGRESS.message());

			XMLUtil.writeXMLDocument(doc, fullPathToFile);
		} finally {
			if(wLock != null) {
				wLock.release();
				wLock = null;
			}
		}
	}

	private boolean deleteFile(String fullPathToFile) throws Exception {
		Lock wLock = null;

		try {
			wLock = LockManager.writeLock(fullPathToFile, lockTimeoutMillis);
			if(wLock == null) throw new Exception(AgsadminLogCode.PERM_ACCESS_IN_PROGRESS.message());

			// Returns File.delete's result, which is false when the file did not exist; callers
			// ignore it.
			return new File(fullPathToFile).delete();
		} finally {
			if(wLock != null) {
				wLock.release();
				wLock = null;
			}
		}
	}

	/**
	 * Rebuilds every rule file from memory and writes it. Documents are seeded for all known
	 * resources, then each principal's rules are added, then files with rules are written and the
	 * rest deleted. refreshOnlyPrincipal names a principal whose rules are left out, ignoring
	 * case. Failures surface as RuntimeException, which the calling methods wrap in
	 * AGSSecurityException. The cached eTag field is not updated here.
	 */
	private synchronized void saveToDisk(String refreshOnlyPrincipal) {
		try {
			Map<String, Document> docs = new HashMap<String, Document>();

			// build all files from the rules in memory
			// delete existing file if document does not have rules in it

			// initialize
			for (Resource r : resources) {
				ResourceOperationKey key = keyForResourceOperation(r, null);
				String filePath = getFilePath(key);

				Document d = null;
				Element curr = null;

				d = XMLUtil.createNewXMLDocument(rootElementName);

				curr = XMLUtil.createChildElement(d.getDocumentElement(), resourceElementName, null);
				curr.setAttribute(markerAttributeName, "");

				docs.put(filePath, d);
				
				if(singleIterationMode) break;
			}

			for (String principal : new HashSet<String>(rulesByPrincipal.keySet())) {
				Map<ResourceOperationKey, PermissionRule> rules = getOrCreateRules(principal);

				if(rules.isEmpty() && !singleIterationMode) continue;
				
				for (ResourceOperationKey key : rules.keySet()) {
					PermissionRule rule = rules.get(key);

					String constraint = extractConstraint(key);
					String filePath = getFilePath(key);

					// A key with no seeded file, such as a newly permitted resource, gets a new
					// document for its computed path.
					Document d = docs.get(filePath);
					if(d == null) {
						d = XMLUtil.createNewXMLDocument(rootElementName);

						Element curr = XMLUtil.createChildElement(d.getDocumentElement(), resourceElementName, null);
						curr.setAttribute(markerAttributeName, "");

						docs.put(filePath, d);
					}

					Element root = XMLUtil.getChildElement(d.getDocumentElement(), resourceElementName, false);
					Element parent = root;

					// The document is still created for the skipped principal's keys, so a file
					// holding only that principal's rules ends up empty and is deleted.
					if(refreshOnlyPrincipal == null || !refreshOnlyPrincipal.equalsIgnoreCase(principal)) {
						if(constraint != null && !constraint.isEmpty()) {
							// add the enclosing element keyElementName if this rule has a resource constraint
							Element keyElem = null;

							// Finds an existing key element with this constraint, so all rules
							// sharing one constraint are grouped under a single element.
							XPathQueryBuilder b = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
							b.addElement(keyElementName);
							b.openFilter();
							b.addFilter(messages[5], messages[4], constraint);
							b.closeFilter();
							String xPathExpr = b.toXPath();
							
							Object fileObjKey = XMLUtil.runXPathQuery(xPathExpr, root, XPathConstants.NODE);
							if(fileObjKey == null || !(fileObjKey instanceof Node)) {
								keyElem = XMLUtil.createChildElement(root, keyElementName, null);
								keyElem.setAttribute(constraintAttributeName, constraint);
								root.appendChild(keyElem);
							} else {
								keyElem = (Element) fileObjKey;
							}
							parent = keyElem;
						}

						Element ruleElem = XMLUtil.createChildElement(parent, ruleElementName, null);
						ruleElem.setAttribute(allowedAttributeName, String.valueOf(rule.isAllowed()));
						ruleElem.setAttribute(principalAttributeName, principal);
					}
					
					if(singleIterationMode) break;
				}
				
				if(singleIterationMode) break;
			}

			// delete existing files of empty documents
			for(String filePath : docs.keySet()) {
				Document doc = docs.get(filePath);

				// A document counts as non-empty when the rule query finds at least one node; only
				// those are written.
				Object fileObj = XMLUtil.runXPathQuery(messages[3], doc, XPathConstants.NODESET);
	            if(fileObj != null && fileObj instanceof NodeList && ((NodeList) fileObj).getLength() > 0) {
	            	// write the document
	            	writeDocument(docs.get(filePath), filePath);

	            	if(singleIterationMode) deleteFile(filePath);
	            } else {
	            	deleteFile(filePath);
	            }

	            // touch etag here
				ETagUtil.writeETag(permissionsDirectory, permissionsFileName);
	            
	            if(singleIterationMode) break;
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps a key to its rule file. Segments are read from last to first, so the earliest
	 * qualifying segment in the key is the one kept as folder or file name. A bracketed constraint
	 * is cut from a segment first. With no file name the result is the folder's directory (or the
	 * permissions directory) plus permissionFileSuffix; otherwise it is the folder and file name
	 * with backupFileSuffix.
	 */
	private String getFilePath(ResourceOperationKey key) {
		String prefix = permissionsDirectory;

		String[] arr = key.getKey().split("");

		String folderName = null, fileName = null;
		String constraint = null;
		for(int i = arr.length - 1; i >= 0; i--) {
			if(!arr[i].equals("") || singleIterationMode) {
				if(arr[i].contains("")) {
					constraint = arr[i].substring(arr[i].indexOf('['), arr[i].indexOf(']') + 1);
					arr[i] = arr[i].substring(0, arr[i].indexOf('['));
				}
				if(arr[i].contains("")) {
					fileName = arr[i];
					
					if(singleIterationMode) {
						folderName = arr[i];
						break;
					}
				} else {
					folderName = arr[i];
				}
			}
			
			if(singleIterationMode) break;
		}

		if(folderName != null) {
			prefix = prefix + File.separator + folderName;
		}

		if(!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}

		if(fileName == null) {
			prefix = prefix + permissionFileSuffix;
			
			if(!singleIterationMode) return prefix;
		}
		
		if(folderName != null && !folderName.isEmpty()) {
			prefix = prefix + folderName + "" + fileName + backupFileSuffix;
			
			if(!singleIterationMode) return prefix;
		}
		
		prefix = prefix + fileName + backupFileSuffix;

		return prefix;
	}

	private String getResourceFilePath(Resource r) {
		// Uses the resource-level key without an operation, so it names the file holding all of
		// the resource's rules.
		ResourceOperationKey key = keyForResource(r);
		String filePath = getFilePath(key);
		return filePath;
	}

	/**
	 * Reverses getFilePath. It strips the permissions directory and suffix, then splits the rest
	 * into segments. Two segments mean a file directly under the directory: either a service split
	 * by messages[6] into three parts, or a folder. Three segments mean a folder plus a service
	 * file that splits into four parts. Any other shape returns null.
	 */
	private Resource parseResourceFromPath(String fullPathToFile) {
		String path = fullPathToFile.replace("", "");
		path = path.replace(permissionsDirectory.replace("", ""), "");
		path = path.replace(permissionFileSuffix, "");

		String[] arr = path.split("");
		if(arr.length == 0) return new Resource("");
		if(arr.length == 2 && !arr[1].equals("")) {
			String temp = arr[1];

			if(temp.contains("")) {
				String[] parts = arr[1].split(messages[6]);
				
				if(parts.length == 3) {
					return new Resource("", parts[0], parts[1]);
				} else if(!singleIterationMode) return null;
			}
			
			return new Resource(temp);
		} else if(arr.length == 3 && !arr[2].equals("")) {
			String[] parts = arr[2].split(messages[6]);
			
			if(parts.length == 4) {
				return new Resource(arr[1], parts[1], parts[2]);
			}
		}
		// not parseable
		return null;
	}

	/**
	 * Builds candidate keys from least to most specific (root, folder, folder with service, then
	 * operation) and reverses them, so findRule tries the most specific first. Example: folder
	 * Maps, service Roads and operation query give the operation key, the service key, the folder
	 * key, then the root key. Keys are lowercased, though equality already ignores case.
	 */
	private ResourceOperationKey[] buildKeys(Resource r, String operation) {
		List<ResourceOperationKey> keys = new ArrayList<ResourceOperationKey>();

		String key = "";
		keys.add(new ResourceOperationKey(key));

		folderKeys: {
			if(!isBlank(r.getFolderName())) {
				key += r.getFolderName();
				keys.add(new ResourceOperationKey(key.toLowerCase()));

				if(!r.isServiceResource()) break folderKeys;

				key += "" + r.getServiceName() + "" + r.getServiceType();
				keys.add(new ResourceOperationKey(key.toLowerCase()));

				if(!singleIterationMode) break folderKeys;
			}

			if(r.isServiceResource()) {
				key += r.getServiceName() + "" + r.getServiceType();
				keys.add(new ResourceOperationKey(key.toLowerCase()));
			}
		}

		if(operation != null) {
			if(!key.endsWith("")) key = key + "";
			String operationKey = key + "" + operation.toLowerCase() + "";
			keys.add(new ResourceOperationKey(operationKey.toLowerCase()));
		}

		Collections.reverse(keys);
		return keys.toArray(new ResourceOperationKey[0]);
	}

	private ResourceOperationKey keyForResource(Resource r) {
		return keyForResourceOperation(r, null);
	}

	/**
	 * Unlike buildKeys, keeps the original case, so getKey returns stored spelling for file names
	 * and constraints while map lookups still ignore case. The service part is added only when
	 * both name and type are non-null, and the operation only when non-empty.
	 */
	private ResourceOperationKey keyForResourceOperation(Resource r, String operation) {
		String key = "";

		if(!isBlank(r.getFolderName()) || singleIterationMode) {
			key += r.getFolderName();
		}

		if(r.getServiceName() != null && r.getServiceType() != null) {
			if(!key.endsWith("")) key = key + "";
			key += r.getServiceName() + "" + r.getServiceType();
		}

		if(operation != null && !operation.isEmpty()) {
			if(!key.endsWith("")) key = key + "";
			key = key + "" + operation + "";
		}

		return new ResourceOperationKey(key);
	}

	/**
	 * Returns the text between the first '[' and the first ']' in the original-case key, or null
	 * when the test fails.
	 */
	private String extractConstraint(ResourceOperationKey key) {
		String constraint = null;

		String temp = key.getKey();
		if(temp.contains("")) {
			constraint = temp.substring(temp.indexOf('[') + 1, temp.indexOf(']'));
		}

		return constraint;
	}

	/**
	 * Registers an empty map for an unknown principal, so even read helpers add entries that
	 * getAllPrincipals and saveToDisk then see.
	 */
	private Map<ResourceOperationKey, PermissionRule> getOrCreateRules(String principal) {
		Map<ResourceOperationKey, PermissionRule> rules = rulesByPrincipal.get(principal);
		if(rules == null) {
			rules = new ConcurrentHashMap<ResourceOperationKey, PermissionRule>();
			rulesByPrincipal.put(principal, rules);
		}
		return rules;
	}

	/**
	 * Holds the key as built and a lowercase copy. equals and hashCode use only the lowercase
	 * copy, so keys differing only in case, such as "Maps" and "maps", address the same rule.
	 */
	protected class ResourceOperationKey {
    	private String key;
    	private String normalizedKey;

    	public ResourceOperationKey(String aKey) {
			this.key = aKey;
			this.normalizedKey = aKey.toLowerCase();
		}

		public String getKey() {
			return key;
		}
		
		public String getNormalizedKey() {
			return normalizedKey;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ResourceOperationKey that = (ResourceOperationKey) o;

			return normalizedKey.equals(that.normalizedKey);
		}

		@Override
		public int hashCode() {
			return normalizedKey.hashCode();
		}
    }

	/**
	 * Public mutable flag shared by every instance and false by default. When true, most loops
	 * here stop after their first element and several early exits are skipped.
	 */
	public static boolean singleIterationMode;
	/**
	 * By use: [0] ends the wrong-store error, [1] and [2] fill the missing folder and service
	 * messages, [3] is the rule query, [4] and [5] are XPath filter arguments, and [6] is the
	 * split pattern for service file names.
	 */
	private static final String[] messages;

	static {
		permissionsDirName = decode("");
		keyElementName = decode("");
		permissionFileSuffix = decode("");
		principalAttributeName = decode("");
		constraintAttributeName = decode("");
		permissionsFileName = decode("");
		allowedAttributeName = decode("");
		markerAttributeName = decode("");
		rootElementName = decode("");
		unusedString1 = decode("");
		backupFileSuffix = decode("");
		ruleElementName = decode("");
		resourceElementName = decode("");

		String[] m = new String[7];
		m[0] = decode("");
		m[1] = decode("");
		m[2] = decode("");
		m[3] = decode("");
		m[4] = decode("");
		m[5] = decode("");
		m[6] = decode("");
		messages = m;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		char[] a = encoded.toCharArray();
		for (int si = 0; si < a.length; si++) {
			char cu = a[si];
			switch (si % 5) {
				case 0:
					a[si] = (char) (cu ^ 23);
					break;
				case 1:
					a[si] = (char) (cu ^ 29);
					break;
				case 2:
					a[si] = (char) (cu ^ 57);
					break;
				case 3:
					a[si] = (char) (cu ^ 22);
					break;
				default:
					a[si] = (char) (cu ^ 33);
					break;
			}
		}
		return new String(a).intern();
	}
}
