/*
 * Keeps site-wide system settings in a ConfigStore: system properties, registered web adaptors
 * with their shared key, and the server directories that hold site data. Registering or editing a
 * directory checks its path on this machine, writes a stamp file named after the SHA hash of the
 * site key, asks each remote server machine to check the path in parallel, and only then writes
 * the entry to the store and clears the REST cache. editDirectory also takes the site lock, stops
 * running services, copies contents, rewrites old paths inside config files and restarts services,
 * pushing each stage on a stack so a failure undoes them in reverse. initialize must set the store
 * before any other method touches it.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.util.WebAppConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implements the ResourceManager lifecycle; initialize supplies the store, and cleanup removes
 * this site's stamp files from every registered directory.
 */
public class SystemManager implements ResourceManager
{	
	public static final String JOB_REG_DIR = "";
	public static final String JMS_DIR = "";
	/**
	 * Read as minutes, because both directory methods pass it to CallableUtil.execute together
	 * with TimeUnit.MINUTES.
	 */
	private static final long defaultTimeout = 3l;


	/**
	 * Stays null until initialize runs, so every store-backed method depends on initialize having
	 * been called first.
	 */
	private ConfigStore store = null;
	private Logger logger = LoggerFactory.getAdminLogger();
	private License license = null;

	/**
	 * initialize method
	 * @param cs - The configuration store
	 * @param m - The site manager
	 * @throws AdminException - Thrown if an argument null
	 */
	@Override
	public void initialize(ConfigStore cs, SiteManager m) throws AdminException
	{
		// The null check runs before the assignment, so a null argument leaves any previously set
		// store in place.
		Args.checkForNull(cs);
		this.store = cs;
	}
	
	/**
	 * refresh method
	 * (unimplemented)
	 */
	@Override
	public void refresh(ConfigStore cs) throws AdminException
	{	
	}

	/**
	 * cleanup method.
	 */
	@Override
	public void cleanup() throws AdminException
	{
		// Passes every registered directory, so the stamp file of each, plus the extra stamps
		// under a SYSTEM directory, is deleted in a single unstampServerDirectories call.
		unstampServerDirectories(store.getAllServerDirs());
	}
	
	/**
	 * The config store associated with this manager
	 * @return ConfigStore
	 */
	@Override
	public ConfigStore getConfigStore()
	{
		return this.store;
	}
	
	/**
	 * Initialization-on-demand holder: the JVM creates the single instance once, when getInstance
	 * first touches this nested class.
	 */
	private static class InstanceHolder
	{
		private static final SystemManager instance = new SystemManager();
	}
	
	public static SystemManager getInstance()
	{
		return InstanceHolder.instance;
	}
	
	/**
	 * Stores a set of system properties
	 * @param sp - The system properties object
	 * @throws AdminException - Thrown when an argument null,
	 * if the system properties object could not be stored
	 */
	public void setProperties(SystemProperties sp) throws AdminException
	{
		// A null argument is rejected before the store is touched; any store failure is logged at
		// debug level and rethrown wrapped in an AdminException.
		Args.checkForNull(sp);
		try
		{
			store.putSystemProperties(sp);
		}
		catch(Exception x)
		{
			logger.debug(x.getLocalizedMessage());
			throw new AdminException(x);
		}
	}

	/**
	 * Returns stored system properties if set, null otherwise
	 * @return SystemProperties
	 * @throws AdminException - Thrown when can not return system properties
	 */
	public SystemProperties getProperties() throws AdminException
	{
		try
		{			
			return store.getSystemProperties();
		}
		catch(Exception x)
		{
			logger.debug(x.getLocalizedMessage());
			throw new AdminException(x);
		}
	}
	
	/**
	 * Registers a web adaptor
	 * @param wa - The web adaptor object
	 * @return WebAdaptorConfig - WebAdaptor Config containing shared key
	 * @throws AdminException - Thrown when cann't register the web adapter
	 */
	public WebAdaptorConfig registerWebAdaptor(WebAdaptor wa) throws AdminException
	{
		Args.checkForNull(wa);
		try
		{
			// The adaptor is written first; the shared key is then created or reused, so every
			// registered adaptor returns the same key.
			store.putWebAdaptor(wa);
			WebAdaptorConfig waCfg = store.getWebAdaptorConfig();
			// A new key is generated only when there is no config, no key or an empty key; for
			// example, a second registration finds the key stored by the first one and returns it
			// unchanged.
			if(waCfg == null || waCfg.getSharedKey() == null
					|| waCfg.getSharedKey().length() == 0)
			{
				// The fresh random AES key is stored at once, so later registrations and
				// getWebAdaptorConfig return this same key.
				waCfg = new WebAdaptorConfig(KeyGen.generateRandomAESKey());
				store.putWebAdaptorConfig(waCfg);
			}
			logger.log(Level.INFO, 
					AgsadminLogCode.WEB_ADAPTOR_REGISTERED.params(wa.getURL()));
			return waCfg;
		}
		catch(Exception x) 
		{
			// The store write of the adaptor may already have succeeded when a later step fails,
			// because the adaptor is put before the key is read or created.
			LogCode logCode = AgsadminLogCode.FAILED_TO_REGISTER_WEBADAPTER.
					params(wa.getURL());
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}		
	}
	
	/**
	 * Removes the specified web adaptor from the configuration store
	 * @param waMachName - The web adaptor name
	 * @throws AdminException - Thrown when can't unregister the web adapter
	 */
	public void unregisterWebAdaptor(String waMachName) throws AdminException
	{
		Args.checkForNull(waMachName);		
		try
		{
			store.removeWebAdaptor(waMachName);
			logger.log(Level.INFO, 
					AgsadminLogCode.WEB_ADAPTOR_UNREGISTERED.params(waMachName));
		}
		catch(Exception x)
		{
			LogCode logCode = AgsadminLogCode.FAILED_TO_UNREGISTER_WEBADAPTER
					.params(waMachName);
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
	}

	/**
	 * Returns a web adaptor based on its name
	 * @param adaptorName - The web adaptor name to fetch
	 * @return WebAdaptor
	 * @throws AdminException - Thrown when can't return the web adapter
	 */
	public WebAdaptor getWebAdaptor(String adaptorName) throws AdminException
	{
		Args.checkForNull(adaptorName);
		try
		{
			return store.getWebAdaptor(adaptorName);
		}
		catch(Exception x)
		{
			LogCode logCode = AgsadminLogCode.FAILED_TO_RETURN_WEBADAPTER_CONFIGURATION
					.params(adaptorName);
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
	}
	
	/**
	 * Returns all the registered web adaptors
	 * @return WebAdaptor[] - The array of web adapters
	 * @throws AdminException - Thrown when can't return the web adapters
	 */
	public WebAdaptor[] getAllWebAdaptors() throws AdminException
	{
		try
		{
			return store.getAllWebAdaptors();
		}
		catch(Exception x)
		{
			logger.log(Level.SEVERE,  
					AgsadminLogCode.FAILED_TO_RETURN_WEBADAPTER_CONFIGURATIONS
					.params(x.getLocalizedMessage()), x);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_WEBADAPTER_CONFIGURATIONS
					.params(x.getLocalizedMessage()), x);
		}
	}
	
	/**
	 * Return Web Adaptor config for authentication
	 * @return WebAdaptorConfig
	 * @throws AdminException - Thrown on an error
	 */
	public WebAdaptorConfig getWebAdaptorConfig() throws AdminException
	{
		try
		{
			return store.getWebAdaptorConfig();
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
	}
	
	public void updateWebAdaptorConfig(WebAdaptorConfig config) throws AdminException
	{
		try
		{
			store.putWebAdaptorConfig(config);
			// The new config is stored first; the handlers are then redeployed only when the site
			// authenticates at the web adaptor tier, so that deployment picks up the stored
			// config.
			AuthenticationTier tier = SiteManager.getInstance().getSecurityManager().
					getSecurityConfig().getAuthTier();
			if(tier != null && tier == AuthenticationTier.WEB_ADAPTOR) {
				WebAppConfig webAppConfig = new WebAppConfig();
				webAppConfig.redeployHandlers();
			}			
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
	}
	
	/**
	 * An empty stamp file named after the hashed site key will be placed
	 * in a sub directory of each server directory.
	 * @param dirs - Server directories to stamp
	 * @throws Exception - Thrown on an error
	 */
	public void stampServerDirectories(ServerDirectory ...dirs) throws Exception
	{
		// For each directory the stamp lives at dir + separator + lookupStrings[9] + separator +
		// SHA hash of the site key + lookupStrings[8]; the same layout is rebuilt by
		// unstampServerDirectories and validateServerDirectoryPath.
		Args.checkForNull(dirs);
		for(ServerDirectory d : dirs)
		{
			// The stamp subdirectory is created when missing, because the file write below needs
			// its parent to exist.
			if(!new File(d.getDirectoryPath() + File.separator 
					+ lookupStrings[9]).exists())
			{
				new File(d.getDirectoryPath() + File.separator 
						+ lookupStrings[9]).mkdirs();
			}
			// Writes an empty string, so the stamp carries no content; only its name, derived from
			// the hashed site key, ties the directory to this site.
			FileUtil.writeStringToFile(d.getDirectoryPath() + File.separator 
					+ lookupStrings[9] + File.separator + HashUtil.getSHAHash(
							store.getSiteKey()) + lookupStrings[8],"",true);
		}
	}

	/**
	 * Unlike stampServerDirectories, siteKey is put into the file name without hashing, so a
	 * caller must pass the already hashed key for the path to match a stamp written by this class.
	 */
	public static void validateServerDirectoryPath(String siteKey, String dirPath) throws Exception	
	{
		Args.checkForNull(dirPath);
		// Built the same way as the stamp path in stampServerDirectories: directory, stamp
		// subdirectory, key, then the lookupStrings[8] suffix.
		String siteStampFilePath = dirPath + File.separator + lookupStrings[9] + File.separator 
								+ siteKey + lookupStrings[8];
		
		// The stamp check comes first, so a directory with no stamp reports DIR_ACCESS_FAIL even
		// if it is also unwritable; the write check runs only once the stamp is found.
		if(!new File(siteStampFilePath).exists())
		{
			throw new AdminException(
					AgsadminLogCode.DIR_ACCESS_FAIL.params(dirPath).message());
		}
		else if(!FileUtil.canWrite(dirPath))
		{
			throw new AdminException(
					AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS.params(dirPath));
		}
		
	}
	
	/**
	 * Returns true as soon as any directory's stamp subdirectory holds a file whose lowercased
	 * name ends with lookupStrings[23]; the site key in the name is never compared, so a stamp
	 * from any site counts. An empty argument list returns false.
	 */
	public boolean checkServerDirectoriesBelongToASite(ServerDirectory ...dirs) 
			throws AdminException
	{		
		for(ServerDirectory d : dirs)
		{
			String siteStampDirPath = d.getDirectoryPath() + File.separator + lookupStrings[9];
			// listFiles returns null when the stamp subdirectory does not exist or cannot be
			// listed, and such a directory is simply skipped.
			File[] files = new File(siteStampDirPath).listFiles();
			if(files!=null)
			{
				for(File f : files)
				{
					if(f.getName().toLowerCase().endsWith(lookupStrings[23]))
					{
						return true;
					}				
				}
			}			
		}
		return false;		
	}
	
	/**
	 * Stops at the first directory that FileUtil.canWrite rejects and throws; the directories
	 * after it are not checked.
	 */
	public void checkServerDirectoriesHaveWriteAccess(ServerDirectory ...dirs) throws AdminException
	{		
		for(ServerDirectory d : dirs)
		{
			if(!FileUtil.canWrite(d.getDirectoryPath()))
			{
				// The error names the parent of the failing path, cut at the last separator: for
				// "/data/sys/out" the message reports "/data/sys".
				throw new AdminException(
						AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS
						.params(d.getDirectoryPath().substring(0,
								d.getDirectoryPath().lastIndexOf(File.separator))));
			}
		}
	}
	
	/**
	 * Removes the site stamp from a directory
	 * @param dirs directory for which to remove the site stamp
	 * @throws com.esri.arcgis.discovery.admin.AdminException
	 */
	public void unstampServerDirectories(ServerDirectory ...dirs) throws AdminException
	{
		// Collects every stamp path first and deletes them all in one FileUtil.deleteFiles call.
		try
		{
			Args.checkForNull(dirs);
			List<String> catalogs = new ArrayList<String>();
			// The part shared by every stamp path: separator, stamp subdirectory, hashed site key
			// and suffix.
			String suffix = File.separator 
					+ lookupStrings[9] + File.separator + 
					HashUtil.getSHAHash(store.getSiteKey())+ lookupStrings[8];
			for(ServerDirectory d : dirs)
			{		
				String dpath = d.getDirectoryPath();
				catalogs.add(dpath + suffix);
				// A SYSTEM directory also removes the stamps in its five subfolders named by
				// lookupStrings[10] to [14], the same subfolders editDirectory assigns to the
				// UPLOADS, INDEX, INPUT, JOBREGISTRY and KML entries when it moves a SYSTEM
				// directory.
				if(d.getDirectoryType() == ServerDirectoryType.SYSTEM)
				{
					catalogs.add(dpath + File.separator 
							+ lookupStrings[13] + suffix);
					catalogs.add(dpath + File.separator 
							+ lookupStrings[12] + suffix);
					catalogs.add(dpath + File.separator 
							+ lookupStrings[11] + suffix);
					catalogs.add(dpath + File.separator 
							+ lookupStrings[10] + suffix);
					catalogs.add(dpath + File.separator 
							+ lookupStrings[14] + suffix);
				}		
			}
			FileUtil.deleteFiles(catalogs.toArray(new String[0]));
		}
		catch(Exception x)
		{
			throw new AdminException(x);
		}
	}

	
	/**
	 * registerDirectory method
	 * @param dir - The directory to register
	 * @throws AdminException - Thrown when an argument is null, or if
	 * duplicate server dir type registered, or there is no access to 
	 * the path, or there is a duplicate name in the store, or there is a 
	 * duplicate directory path, or the parent can not be created
	 */
	public void registerDirectory(ServerDirectory dir) throws AdminException
	{
		// The checks run in this order: type limit, non-empty path, unique name, path not used by
		// another entry, creation or other-site stamp check, stamp, job registry subfolder, remote
		// validation, then the store write.
		Args.checkForNull(dir);
		// Set only after this call has written its own stamp, so the catch block removes an entry
		// and its stamp only when this call created them.
		boolean stamped = false;
		try
		{	
			ServerDirectoryType dirType = dir.getDirectoryType();
			// Only the JOBREGISTRY, INPUT, UPLOADS and KML types are limited to one registration;
			// other types may be registered several times.
			if(store.existsServerDirType(dirType) && 
					(dirType == ServerDirectoryType.JOBREGISTRY
							|| dirType == ServerDirectoryType.INPUT
							|| dirType == ServerDirectoryType.UPLOADS
							|| dirType == ServerDirectoryType.KML))
			{
				throw new AdminException(
						AgsadminLogCode.DUPLICATE_DIR_REG_ERROR.
						params(dir.getName(), dirType).message());
			}
			String dpath = dir.getDirectoryPath();
			// A null or empty path skips the whole block and ends in DIR_PATH_EMPTY, which the
			// catch block wraps under SERVER_DIR_UNREGISTERED.
			if(dpath != null && !dpath.equals(""))
			{
				File dirAsFile = new File(dpath);
				// The path is made absolute before the checks and the stamp, so a relative path
				// such as "out" is resolved against the process working directory and stored in
				// that form.
				dpath = dirAsFile.getAbsolutePath();
				dir.setDirectoryPath(dpath);
				
				// Names must be unique across all registered directories, whatever their type.
				if(store.getServerDirByName(dir.getName())!= null)
					throw new AdminException(AgsadminLogCode.SERVER_DIRNAME_EXISTS.params(dir.getName()).message());
					
				// FileUtil.isSameDir compares the new path with every registered path, so two
				// entries can never point to the same folder.
				for(ServerDirectory d: store.getAllServerDirs())
				{					
					if(FileUtil.isSameDir(dirAsFile, new File(d.getDirectoryPath())))
					{
						throw new AdminException(
								AgsadminLogCode.SERVER_DIRPATH_EXISTS.params(dpath).message());
					}
				}
				// A missing folder is created and then checked for write access; an existing
				// folder of a non-sharable type must not hold another site's stamp, and an
				// existing sharable folder skips both checks.
				if(!dirAsFile.exists())
				{
					if(!dirAsFile.mkdirs())
					{
						throw new AdminException(
								AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS.
								params(dir.getDirectoryPath().substring(0,
									dir.getDirectoryPath().lastIndexOf(File.separator))));
					}
					// Both failure branches report the parent of the requested path, cut at its
					// last separator.
					if(!FileUtil.canWrite(dpath))
					{
						throw new AdminException(AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS.params(
								dir.getDirectoryPath().substring(0,
										dir.getDirectoryPath().lastIndexOf(File.separator))));
					}
				}
				else if(!dir.getDirectoryType().isSharable())
				{
					// Uses the stamp check on the single directory, so any file ending in the site
					// suffix makes the folder count as taken.
					if(checkServerDirectoriesBelongToASite(dir))
					{
						throw new AdminException(
								AgsadminLogCode.SERVER_DIR_BELONGS_TO_ANOTHER_SITE.
								params(dir.getDirectoryPath()));
					}
				}				
				// The stamp is written before remote validation, so other machines can find it
				// when they check the path.
				stampServerDirectories(dir);
				stamped = true;
				// The virtual path is the lookupStrings[21] prefix followed by the directory name.
				dir.setVirtualPath(lookupStrings[21] + dir.getName());
				// A job registry also gets its subfolder under the new path, created when missing
				// and required to be writable.
				if(dir.getDirectoryType() == ServerDirectoryType.JOBREGISTRY)
				{
					if(store.existsServerDirType(dir.getDirectoryType()))
						throw new Exception(AgsadminLogCode.SERVER_DIR_FOR_TYPE_EXISTS.params(ServerDirectoryType.JOBREGISTRY).message());
					List<String> paths = new ArrayList<String>();
					paths.add(dirAsFile.getAbsolutePath() + File.separator + SystemManager.JOB_REG_DIR);
					for(String path : paths)
					{
						File ndir = new File(path);
						if(!ndir.exists() && !ndir.mkdirs())
							throw new Exception(
									AgsadminLogCode.SUBDIR_CREATE_FAIL.
									params(ndir.getAbsolutePath()).message());
						if(!ndir.canWrite())
						{
							throw new Exception(AgsadminLogCode.NO_WRITE_PERM_FOR_DIR.params(ndir.getAbsolutePath()).message());
						}
					}
				}

				// Gets every server machine in the site and one admin token that all validation
				// tasks share.
				ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
				String adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
				List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
				for(ServerMachine machine : machines)
				{
					// The local machine is skipped; its checks are the ones this method has
					// already run above.
					if(!IPUtil.isLocalHost(machine.getMachineName()))
					{
						tasks.add(new LocalDirValidationTask(machine, adminToken, dir.getDirectoryPath()));
					}
				}
				if(tasks.size() > 0)
				{
					// All remote checks run in parallel under the 3-minute value of
					// defaultTimeout.
					List<Future<Void>> results = CallableUtil.execute(tasks, defaultTimeout, TimeUnit.MINUTES);
					for(Future<Void> result : results)
					{
						try 
						{
							// Future.get wraps a task failure in an ExecutionException, so
							// getCause below yields the exception thrown by
							// LocalDirValidationTask.call.
							result.get();
						} 
						catch (Exception e)
						{								
							// A client error passes the remote machine's own message on; any other
							// failure, a timeout included, becomes the generic
							// DIR_VALIDATION_FAIL. The first failed result aborts the loop.
							if(e.getCause() instanceof AdminClientException)
							{
								throw new AdminException(((AdminClientException)e.getCause()).getMessage());
							}		
							else
								throw new AdminException(AgsadminLogCode.DIR_VALIDATION_FAIL.message());
						}
					}
				}
				
				// The entry reaches the store only after every local and remote check has passed;
				// the REST cache is then cleared so later listings include it.
				store.putServerDir(dir);	
				RestConfigManager.clearRestCache(null, null, null);
				logger.log(Level.INFO, AgsadminLogCode.SERVER_DIR_REGISTERED.params(dir.getName()));			

			}
			else
				throw new AdminException(AgsadminLogCode.DIR_PATH_EMPTY.message());
		}
		catch(Exception x) 
		{
			// clean up and unreg what this call stamped, not a directory already registered
			if(stamped)
			{
				// Removes the entry in case the store write succeeded before the failure, and
				// deletes the stamp this call wrote.
				store.removeServerDir(dir.getName());
				unstampServerDirectories(dir);
			}
			// Every failure, including the validation errors thrown above, is rethrown under
			// SERVER_DIR_UNREGISTERED with the original exception as its cause.
			LogCode logCode = 
					AgsadminLogCode.SERVER_DIR_UNREGISTERED.params(dir.getName());
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
	}
	
	/**
	 * editDirectory method
	 * @param newdir - The new directory entry
	 * @throws AdminException - Thrown when an argument null,
	 * if the directory can not be edited, or if the directory does not
	 * exist, or there is a duplicate directory path, or there is no access to
	 * the path, or the parent can not be created, or there is an error 
	 * retrieving all folders and services, or there is a problem stopping services, 
	 * if service failed to start
	 */
	public void editDirectory(ServerDirectory newdir) 
			throws AdminException
	{
		// The directory name is the lookup key, so an edit can change a directory's path and
		// settings but not its name.
		Args.checkForNull(newdir);
		
		// Services that this call stops, restarted after the move or during rollback.
		List<FQServiceName> stoppedServices = new ArrayList<FQServiceName>();

		// oldDirs and newDirs are filled in step, so each index pairs an entry's old state with
		// its new state.
		ServerDirectory olddir = null;
		List<ServerDirectory> oldDirs = new ArrayList<ServerDirectory>();
		List<ServerDirectory> newDirs = new ArrayList<ServerDirectory>();
		// Only folders this call created; rollback deletes exactly these and leaves folders that
		// already existed alone.
		List<ServerDirectory> createdDirs = new ArrayList<ServerDirectory>();
		
		// Stage markers pushed as each step finishes; the catch block pops them so later steps are
		// undone first.
		final String RB_CREATED_DIRS = lookupStrings[20];
		final String RB_STOPPED_SVCS = lookupStrings[17];
		final String RB_PUT_DIRS = lookupStrings[16];
		final String RB_UNSTAMP = lookupStrings[22];
		Stack<String> executedStages = new Stack<String>();
		// Registers an operation context for the edit; the finally block unregisters it on both
		// success and failure.
		AdminOperationContextManager.registerContext(
				new AdminOperationContext(lookupStrings[15]));
		ServiceManager svcM
			= SiteManager.getInstance().getServiceManager();
		try
		{
			olddir = this.store.getServerDirByName(newdir.getName());
			if(olddir == null)
				throw new Exception(AgsadminLogCode.DIR_DOES_NOT_EXIST.
						params(newdir.getName()).message());
			
			File ndf = new File(newdir.getDirectoryPath());
			// A missing or empty virtual path falls back to the lookupStrings[21] prefix plus the
			// name, as in registerDirectory.
			if(newdir.getVirtualPath() == null || newdir.getVirtualPath().equals(""))
				newdir.setVirtualPath(lookupStrings[21] + newdir.getName());
			// Compared without case, so "/Data/Sys" and "/data/sys" count as unchanged and take
			// the else branch, which only rewrites the store entry.
			boolean dirChanged =  
					!olddir.getDirectoryPath().equalsIgnoreCase(newdir.getDirectoryPath());
			if(dirChanged)
			{		
				if(ndf.getName().contains(SystemManager.JOB_REG_DIR))
				{
					throw new IllegalArgumentException(
							AgsadminLogCode.INVALID_DIR_PATH.
							params(newdir.getDirectoryPath()).message());
				}
				
				// getPath equals getAbsolutePath only for an absolute path; "data/sys" differs
				// from its resolved form, for example "/opt/app/data/sys", and is rejected.
				if(!ndf.getPath().equals(ndf.getAbsolutePath()))
				{
					throw new IllegalArgumentException(
							AgsadminLogCode.SERVER_DIR_NOT_ABSOLUTE
							.message());
				}
				
				newdir.setDirectoryPath(ndf.getAbsolutePath());
				// The directory being edited is skipped by name, so it may keep its own path while
				// no other entry may share the new one.
				for(ServerDirectory d: store.getAllServerDirs())
				{
					if(!d.getName().equals(olddir.getName()))
					{
						if(FileUtil.isSameDir(new File(d.getDirectoryPath()), ndf))
						{
							throw new AdminException(
									AgsadminLogCode.SERVER_DIRPATH_EXISTS.
									params(newdir.getDirectoryPath()));
						}
					}
				}
				
				// The other-site stamp check is needed only when the folder really differs from
				// the current one and the type is not sharable.
				if(!FileUtil.isSameDir(ndf, new File(olddir.getDirectoryPath())) && 
						!newdir.getDirectoryType().isSharable())
				{
					if(checkServerDirectoriesBelongToASite(newdir))
					{
						throw new AdminException(
								AgsadminLogCode.SERVER_DIR_BELONGS_TO_ANOTHER_SITE.
								params(newdir.getDirectoryPath()));
					}
				}
				
				oldDirs.add(olddir);
				newDirs.add(newdir);	

				// Moving the SYSTEM directory also moves its five registered child entries into
				// fixed subfolders of the new path, so all of them are stamped, created and
				// written together.
				if(newdir.getDirectoryType() == ServerDirectoryType.SYSTEM)
				{

					ServerDirectory oldInput = getAllDirectories(ServerDirectoryType.INPUT)[0];
					ServerDirectory newInput = getAllDirectories(ServerDirectoryType.INPUT)[0];
					newInput.setDirectoryPath(
							newdir.getDirectoryPath() + File.separator + lookupStrings[12]);
					oldDirs.add(oldInput);
					newDirs.add(newInput);
					
					ServerDirectory oldIndex = getAllDirectories(ServerDirectoryType.INDEX)[0];
					ServerDirectory newIndex = getAllDirectories(ServerDirectoryType.INDEX)[0];
					newIndex.setDirectoryPath(
							newdir.getDirectoryPath() + File.separator + lookupStrings[11]);
					oldDirs.add(oldIndex);
					newDirs.add(newIndex);

					
					ServerDirectory oldKML = getAllDirectories(ServerDirectoryType.KML)[0];
					ServerDirectory newKML = getAllDirectories(ServerDirectoryType.KML)[0];
					newKML.setDirectoryPath(
							newdir.getDirectoryPath() + File.separator + lookupStrings[14]);
					oldDirs.add(oldKML);
					newDirs.add(newKML);
					
					ServerDirectory oldUploads = getAllDirectories(ServerDirectoryType.UPLOADS)[0];
					ServerDirectory newUploads = getAllDirectories(ServerDirectoryType.UPLOADS)[0];
					newUploads.setDirectoryPath(
							newdir.getDirectoryPath() + File.separator + lookupStrings[10]);
					oldDirs.add(oldUploads);
					newDirs.add(newUploads);
					
					ServerDirectory oldJobRegistry = getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
					ServerDirectory newJobRegistry = getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
					newJobRegistry.setDirectoryPath(
							newdir.getDirectoryPath() + File.separator + lookupStrings[13]);
					oldDirs.add(oldJobRegistry);
					newDirs.add(newJobRegistry);
					
				}				
				// Each target folder is either created, then checked for write access and recorded
				// for rollback, or, if it exists, it must be a directory and must not be the exact
				// path of any registered entry.
				for(ServerDirectory d : newDirs)
				{
					File dir = new File(d.getDirectoryPath());
					if(!dir.exists())
					{
						// The RB_CREATED_DIRS marker is pushed once for each created folder, and
						// each pop deletes everything in createdDirs.
						if(!dir.mkdirs())
						{
							throw new AdminException(AgsadminLogCode.FOLDER_CREATE_FAILED.params(d.getDirectoryPath()));
						}
						if(!FileUtil.canWrite(d.getDirectoryPath()))
						{
							throw new AdminException(
								AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS.
									params(d.getDirectoryPath()));
						}
						createdDirs.add(d);
						executedStages.push(RB_CREATED_DIRS);
					}
					else
					{
						//can not create child if the file exists 
						//and its not a directory
						if(!dir.isDirectory())
						{
							throw new IllegalArgumentException(AgsadminLogCode.INVALID_DIR_PATH.params(d.getDirectoryPath()).message());
						}
						// the path must not already be used by a registered directory
						for(ServerDirectory dd: store.getAllServerDirs())
						{
							// Exact string equality is used here, unlike the isSameDir checks
							// above.
							if(dd.getDirectoryPath().equals(d.getDirectoryPath()))
							{
								throw new IllegalArgumentException(
										AgsadminLogCode.SERVER_DIR_USED_BY_TYPE.params(
												d.getDirectoryPath(), dd.getDirectoryType()).message());
							}
						}
					}
				}
				
				// All new targets are stamped before remote validation, so other machines can find
				// the stamp when they check the path.
				stampServerDirectories(newDirs.toArray(new ServerDirectory[0]));

				// Same parallel remote validation as in registerDirectory, on the edited
				// directory's new path only; the first failure aborts the edit.
				ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
				String adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
				List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
				for(ServerMachine machine : machines)
				{
					if(!IPUtil.isLocalHost(machine.getMachineName()))
					{
						tasks.add(new LocalDirValidationTask(machine, adminToken, newdir.getDirectoryPath()));
					}
				}
				if(tasks.size() > 0)
				{
					List<Future<Void>> results = CallableUtil.execute(tasks, defaultTimeout, TimeUnit.MINUTES);
					for(Future<Void> result : results)
					{
						try 
						{
							result.get();
						} 
						catch (Exception e)
						{								
							if(e.getCause() instanceof AdminClientException)
							{
								throw new AdminException(((AdminClientException)e.getCause()).getMessage());
							}		
							else
								throw new AdminException(AgsadminLogCode.DIR_VALIDATION_FAIL.message());
						}
					}
				}
				// now we can safely acquire the site lock because
				// no more calls that require remote validation are coming 
				this.store.acquireSiteLock(SiteManager._maxLockWaitTime);
				
				//un-stamp existing SDs
				if(!FileUtil.isSameDir(new File(olddir.getDirectoryPath()), 
						new File(newdir.getDirectoryPath())))
				{
					// Old stamps are removed only when the folder really changed; RB_UNSTAMP lets
					// rollback stamp the old folders again.
					unstampServerDirectories(oldDirs.toArray(new ServerDirectory[0]));
					executedStages.push(RB_UNSTAMP);
				}
				
				// register new SDs
				for(ServerDirectory d : newDirs)				
				{
					// Every entry in newDirs is written, and RB_PUT_DIRS makes rollback write each
					// entry in oldDirs back.
					store.putServerDir(d);
				}
				executedStages.push(RB_PUT_DIRS);
				
				// here we need to stop the services
				Folder[] folders = store.getAllFolders();
				// Every service whose real-time state is not STOPPED is queued for stopping,
				// except the GPServer service named by lookupStrings[18]; every running GPServer
				// service, that one included, first gets a service archive.
				for(Folder folder : folders)
				{				
					Service[] services = store.getAllServices(folder.getName());
					for(Service svc : services)
					{
						if(svcM.getServiceStatus(folder.getName(), 
								svc.getName(), svc.getType()).getRealTimeState() != State.STOPPED)
						{
							if(!(svc.getType().equals(GISServiceTypes.GPServer.toString()) 
									&& svc.getName().equals(lookupStrings[18]))) {
								stoppedServices.add(
									new FQServiceName(folder.getName(),
											svc.getName(), svc.getType()));
							}
							
							if(svc.getType().equals(GISServiceTypes.GPServer.toString())) {
								SiteManager.getInstance().getServiceManager().createServiceArchive(
										folder.getName(), svc);
							}
						}
					}
				}
			
				// The queued services are stopped in one call before any content is copied, so
				// they are not running while the directory moves.
				svcM.stopServices(stoppedServices);
				executedStages.push(RB_STOPPED_SVCS);
				
				// Contents are copied unless the entry is a CACHE directory or the old and new
				// paths are the same folder.
				if(olddir.getDirectoryType() != ServerDirectoryType.CACHE &&
						!FileUtil.isSameDir(new File(olddir.getDirectoryPath()), 
								new File(newdir.getDirectoryPath())))
				{
					// A SYSTEM copy passes ExcludeSuffixFilter, which skips every path ending in
					// its excluded suffix; other types copy everything.
					if(olddir.getDirectoryType() == ServerDirectoryType.SYSTEM)
					{
						// skip entries with the suffix excluded by the filter
						FileUtil.copyDir(olddir.getDirectoryPath(), 
								newdir.getDirectoryPath(),
								true, new ExcludeSuffixFilter());
					}
					else
					{
						FileUtil.copyDir(olddir.getDirectoryPath(), 
							newdir.getDirectoryPath(),
							true);
					}
				}
				
				// After a SYSTEM move, occurrences of the old path in config files under the new
				// input subfolder and under the config-store subfolder are replaced with the new
				// path.
				if(newdir.getDirectoryType() == ServerDirectoryType.SYSTEM)
				{
					replacePathsInInputDirs(newdir.getDirectoryPath() + File.separator + lookupStrings[12], 
							olddir.getDirectoryPath(), 
							newdir.getDirectoryPath());
					replacePathsInConfigStoreDirs(PathFinder.getDefaultConfigStoreDir(false) + File.separator
							+ lookupStrings[19], 
							olddir.getDirectoryPath(), 
							newdir.getDirectoryPath());
				}
				
				
				// The lock is released before the services restart, so the restart runs without
				// it.
				this.store.releaseSiteLock();
				
				if(stoppedServices.size()>0)
				{
					// Restarts the stopped services in batches of 10; a service that fails to
					// start is logged but does not fail the edit or trigger rollback.
					Map<FQServiceName, ServiceStartupResult> result = 
							svcM.startServicesInBatches(stoppedServices, 10);
					for(Map.Entry<FQServiceName, ServiceStartupResult> entry : result.entrySet())
					{
						if(entry.getValue().getState(null) != ServiceStartupState.STARTED)
						{
							logger.log(Level.SEVERE, 
									AgsadminLogCode.SERVICE_START_FAILED, entry.toString());
						}
					}
				}
			}
			else
			{
				// Path unchanged: only the entry itself is rewritten under the site lock, with no
				// copy, no service stop and no stamp change.
				this.store.acquireSiteLock(SiteManager._maxLockWaitTime);
				// RB_PUT_DIRS is pushed here with oldDirs still empty, so a later rollback of this
				// stage writes nothing back.
				store.putServerDir(newdir);
				executedStages.push(RB_PUT_DIRS);
			}
			
			if(newdir.getDirectoryType() == ServerDirectoryType.SYSTEM)
			{
				// Upload props can be edited as a part of system dir
				// and not as a part of upload specific dir change
				ServerDirectory uploads = 
						store.getAllServerDirs(ServerDirectoryType.UPLOADS)[0];
				// Runs on both branches: the SYSTEM directory's cleanup mode and max file age move
				// to the UPLOADS entry, and the SYSTEM entry is then reset to NONE and 0.
				uploads.setCleanupMode(newdir.getCleanupMode());
				uploads.setMaxFileAge(newdir.getMaxFileAge());
				store.putServerDir(uploads);	
				
				// set system dir as immune from cleanup
				ServerDirectory sys = 
						store.getAllServerDirs(ServerDirectoryType.SYSTEM)[0];
				sys.setCleanupMode(ServerDirectoryCleanupMode.NONE);
				sys.setMaxFileAge(0L);
				store.putServerDir(sys);
				
			}			
			// Cleared after every successful edit so cached REST views show the new path and
			// settings.
			RestConfigManager.clearRestCache(null, null, null);
			logger.log(Level.INFO, AgsadminLogCode.SERVER_DIR_EDITED.params(newdir.getName()));

		}
		catch(Exception x)
		{
			// Rollback errors are logged and swallowed, so the exception that stopped the edit is
			// the one that propagates.
			try
			{
				// rollback 
				while(!executedStages.empty())
				{
					// Stages come off the stack last-in-first-out, so restarted services, restored
					// entries, restamped folders and deleted folders are undone in the reverse of
					// the order they were done.
					String op = executedStages.pop();
					if(op == RB_UNSTAMP)
					{
						for(ServerDirectory d: oldDirs)
						{
							stampServerDirectories(d);
						}
					}
					if(op == RB_PUT_DIRS)
					{
						for(ServerDirectory d: oldDirs)
						{
							store.putServerDir(d);
						}
					}
					if(op == RB_STOPPED_SVCS)
					{
						// Restarts with startServices, not in batches as on success, and only when
						// something was stopped.
						if(stoppedServices.size() > 0)
						{
							svcM.startServices(stoppedServices);
						}
					}
					if(op == RB_CREATED_DIRS)
					{
						for(ServerDirectory d: createdDirs)
						{
							// Deletes the folders this call created, along with anything copied
							// into them.
							FileUtil.deleteDir(d.getDirectoryPath());
						}
					}
				}
				RestConfigManager.clearRestCache(null, null, null);

			}
			catch(Exception ee)
			{
				logger.log(Level.SEVERE, AgsadminLogCode.SERVER_DIR_ROLLBACK_FAILED, ee);
			}
			// An AdminException is rethrown unchanged; any other exception is wrapped under
			// SERVER_DIR_EDIT_FAILED with the directory name.
			if(x instanceof AdminException)
			{
				logger.log(Level.SEVERE, AgsadminLogCode.SERVER_DIR_EDIT_FAILED.params(newdir.getName()), x);
				throw (AdminException)x;
			}
			
			LogCode logCode = AgsadminLogCode.SERVER_DIR_EDIT_FAILED.params(newdir.getName());
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
		finally {
			// Runs on success and failure, so the lock is released and the operation context is
			// removed even when rollback itself fails.
			this.store.releaseSiteLock();
			AdminOperationContextManager.unregisterContext();
		}
	}
	
	/**
	 * Walks siteDir recursively: a folder whose path ends in lookupStrings[4] counts as a service
	 * folder and has its config files rewritten, and every other folder is searched deeper. Plain
	 * files at any level are ignored.
	 */
	private static void replacePathsInConfigStoreDirs(String siteDir, String oldDirPath, String newDirPath)
	{
		// Off Windows both paths are turned into backslash form behind the lookupStrings[2]
		// prefix, so "/data/sys" is matched as lookupStrings[2] + "\data\sys"; both sides get the
		// same change.
		if(!OSUtil.isWindows()){
			oldDirPath = lookupStrings[2] + oldDirPath.replace('/','\\');
			newDirPath = lookupStrings[2] + newDirPath.replace('/','\\');
		}
				
		File parent = new File(siteDir);
		if(parent.exists() && parent.isDirectory())
		{
			for(File f : parent.listFiles())
			{
				if(f.isDirectory())
				{
					String path = f.getAbsolutePath();
					// A service folder's config sits at lookupStrings[7]/lookupStrings[6] below
					// it; a service folder is not searched any deeper.
					if(!(path.indexOf("")==-1) && path.endsWith(lookupStrings[4]))
					{
						String appConfig = path + File.separator + lookupStrings[7] 
								+ File.separator + lookupStrings[6];
						if(new File(appConfig).exists())
						{
							// The text file lookupStrings[3] and the JSON file lookupStrings[1]
							// are each rewritten only if present, so either, both or neither may
							// change.
							String textConfig = appConfig + File.separator + lookupStrings[3];
							String jsonConfig = appConfig + File.separator + lookupStrings[1];
							
							File textConfigFile = new File(textConfig);
							File jsonConfigFile = new File(jsonConfig);
							
							if(textConfigFile.exists())
							{
								replaceInFile(textConfig,oldDirPath, newDirPath);
							}
							if(jsonConfigFile.exists())
							{
								replaceInJsonFile(jsonConfig, oldDirPath, newDirPath);
							}
						}						
					} else {
						replacePathsInConfigStoreDirs(f.getAbsolutePath(), oldDirPath, newDirPath);
					}
				}					
			}
		}
	}
	
	/**
	 * Same walk as replacePathsInConfigStoreDirs, except that a service folder's config sits
	 * directly in its lookupStrings[0] subfolder.
	 */
	private static void replacePathsInInputDirs(String rootDir, String oldPath, String newPath)
	{
		// Converted exactly as in replacePathsInConfigStoreDirs, so both walks match the same path
		// form.
		if(!OSUtil.isWindows()){
			oldPath = lookupStrings[2] + oldPath.replace('/','\\');
			newPath = lookupStrings[2] + newPath.replace('/','\\');
		}
		File parent = new File(rootDir);
		if(parent.exists() && parent.isDirectory())
		{
			for(File f : parent.listFiles())
			{
				if(f.isDirectory())
				{
					String path = f.getAbsolutePath();
					if(!(path.indexOf("")==-1) && path.endsWith(lookupStrings[4]))
					{
						String appConfig = path + File.separator + lookupStrings[0];
						if(new File(appConfig).exists())
						{
							String textConfig = appConfig + File.separator + lookupStrings[3];
							String jsonConfig = appConfig + File.separator + lookupStrings[1];
							
							File textConfigFile = new File(textConfig);
							File jsonConfigFile = new File(jsonConfig);
							
							if(textConfigFile.exists())
							{
								replaceInFile(textConfig,oldPath, newPath);
							}
							if(jsonConfigFile.exists())
							{
								replaceInJsonFile(jsonConfig, oldPath, newPath);
							}
						}						
					} else {
						replacePathsInInputDirs(f.getAbsolutePath(), oldPath, newPath);
					}
				}					
			}
		}
	}
	
	/**
	 * Replaces every literal occurrence of oldPath, with no regular expressions, and writes the
	 * file back only when something changed; any read or write error is ignored, so one bad file
	 * does not stop the walk.
	 */
	private static void replaceInFile(String fullPath, String oldPath, String newPath)
	{
		try
		{
			String str = FileUtil.readFileAsString(fullPath);
			if (str.contains(oldPath))
			{
				FileUtil.writeStringToFile(fullPath,str.replace(oldPath, newPath),true);
			}
		}
		catch(Exception ex)
		{}
	}

	/**
	 * Expects a top-level object whose every value is an array of objects holding string values;
	 * each string that contains oldPath has all its occurrences replaced.
	 */
	private static void replaceInJsonFile(String fullPath, String oldPath, String newPath)
	{
		try
		{
			// Any other shape makes a getter throw; because the write happens only after the full
			// scan, such a file is left exactly as it was.
			JSONObject obj = new JSONObject(FileUtil.readFileAsString(fullPath));
			boolean isChanged = false;
			Iterator<?> keys = obj.keys();
			while (keys.hasNext()) {
				JSONArray dataSource = obj.getJSONArray(((String)keys.next()).toString());
				for (int i = 0 ; i < dataSource.length(); i ++)
				{
					JSONObject item = dataSource.getJSONObject(i);
					Iterator<?> items = item.keys();
					while (items.hasNext()) {
						String key = (String) items.next();
						
						String value = item.getString(key);
						if (value.contains(oldPath))
						{
							item.put(key, value.replace(oldPath, newPath));
							isChanged = true;
						}
					}
				}
			}
			
			// Writes the file only when at least one value changed, so untouched files keep their
			// original formatting.
			if (isChanged)
				FileUtil.writeStringToFile(fullPath, obj.toString(), true);
		}
		catch(Exception ex)
		{}
	}


	/**
	 * Registers a batch of directory entries
	 * @param dirs - The array of directory entries to register
	 * @throws AdminException - Thrown when an argument is null, or if there is a
	 * registration error
	 */
	public void registerDirectories(ServerDirectory[] dirs) throws AdminException
	{
		// All or nothing: registration stops at the first failure and unregisters the directories
		// this call already registered. With [a, b, c] and b failing, a is unregistered and c is
		// never tried.
		Args.checkForNull(dirs);
		try
		{
			AdminException ax = null;
			List<ServerDirectory> registeredDirs = new ArrayList<ServerDirectory>();
			for(ServerDirectory dir : dirs)
			{
				try
				{
					logger.log(Level.INFO, AgsadminLogCode.REGISTERING_SERVER_DIR.
							params(dir.getName()));		
					this.registerDirectory(dir);
					registeredDirs.add(dir);
				}
				catch(AdminException a)
				{
					logger.log(Level.INFO, 
							AgsadminLogCode.FAILED_TO_REGISTER_SERVER_DIR.
							params(dir.getName()), a);
					ax = a;
					// Stops at the first failure, so later entries are never attempted.
					break;
				}
			}
			if(ax != null)
			{
				for(ServerDirectory dir : registeredDirs)
				{
					this.unregisterDirectory(dir.getName());
				}
				// The new exception carries only the failed registration's message, not its cause.
				throw new AdminException(ax.getMessage());
			}
		}
		catch(AdminException a)
		{
			logger.debug(a.getLocalizedMessage());
			throw a;
		}		
		catch(Exception x)
		{
			logger.debug(x.getLocalizedMessage());
			throw new AdminException(x);
		}
	}
	
	/**
	 * Unregisters a directory based on its name
	 * @param dirName - The directory name
	 * @throws AdminException - Thrown when a directory is null, or if 
	 * cannot be unregistered, or if it is in use
	 */
	public void unregisterDirectory(String dirName) 
			throws AdminException
	{
		// Refuses while any service property mentions the directory's path, and otherwise removes
		// the entry, clears the REST cache and deletes the stamp.
		Args.checkForNull(dirName);
		ServerDirectory dir = null;
		try
		{
			dir = this.getDirectory(dirName);
			if(dir == null)
				throw new AdminException(AgsadminLogCode.SERVER_DIR_DOES_NOT_EXIST.params(dirName).message());
		
			String usedBy = "";
			// Lowercases the path and turns both slash kinds into '.', so "C:\Data\Out" and
			// "c:/data/out" both become "c:.data.out" and compare equal.
			String nPath = dir.getDirectoryPath().toLowerCase().replace('/', '.').replace('\\', '.');
			ServiceManager smgr = SiteManager.getInstance().getServiceManager();
			Map<String,Service> svcMap = 
					new HashMap<String,Service>();
			
			// The map gathers every service of every folder, keyed by its fully qualified name.
			for(Folder folder : smgr.getAllFolders())
			{
				String f = folder.getName();
				for(Service svc : smgr.getAllServices(f))
				{
					svcMap.put(svc.toFQServiceName(f).getFQSN(), svc);
				}
			}
			
			int sCount = 0;
			// The labeled continue moves to the next service after the first matching property, so
			// each service is counted once.
			fl: for(String sfullname : svcMap.keySet())
			{
				for(String v : svcMap.get(sfullname).getServiceProperties().values())
				{
					// Substring match on the normalized value: a property holding
					// "c:/data/out/x.gdb" matches "c:.data.out", and so does one holding
					// "c:/data/out2".
					if(v.toLowerCase().replace('/', '.').replace('\\', '.').indexOf(nPath)>-1)
					{
						if(sCount>0)
							usedBy += lookupStrings[5];
						// Lists each service by the text of its fully qualified name before the
						// last '.', joined with lookupStrings[5].
						usedBy += sfullname.substring(0, sfullname.lastIndexOf('.'));
						sCount++;
						continue fl;
					}
				}				
			}
			
			if(sCount>0)
			{
				LogCode logCode = AgsadminLogCode.SERVER_DIR_USED_BY.params(sCount,usedBy);
				throw new AdminException(logCode);
			}
			
			// The entry is removed and the cache cleared before unstamping, so a stamp that fails
			// to delete still sends the catch block to restore the entry.
			this.store.removeServerDir(dirName);
			RestConfigManager.clearRestCache(null, null, null);

			unstampServerDirectories(dir);
		}
		catch(Exception x)
		{
			// Puts the entry back whenever it was found, which also covers a failure after
			// removal; a missing directory (dir still null) is not written.
			if (dir != null)
				store.putServerDir(dir);
			LogCode logCode = AgsadminLogCode.FAILED_TO_UNREGISTER_SERVER_DIRECTORY.params(dirName);
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
	}
	
	/**
	 * Retrieves a serverdirectory by name
	 * @param dirName - The name of the directory
	 * @return ServerDirectory
	 * @throws AdminException - Thrown when an argument is null,
	 * or cannot access the config store
	 */
	public ServerDirectory getDirectory(String dirName) throws AdminException
	{
		Args.checkForNull(dirName);
		try
		{
			// unregisterDirectory treats a null result from the store as the directory not being
			// registered.
			return this.store.getServerDirByName(dirName);
		}
		catch(AdminException x)
		{
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName), x);
			throw x;
		}
		catch(Exception x)
		{
			LogCode logCode = AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName);
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
	}
	
	/**
	 * Search and return the directory definition that matches the user specified directory name and directory type.
	 * @param dirName name of the target directory
	 * @param dirType type of the target directory
	 * @return the target server directory object
	 * @throws AdminException
	 */
	public ServerDirectory getDirectoryByNameAndType(String dirName, ServerDirectoryType dirType) throws AdminException {
		Args.checkForNull(dirName, dirType);
		try
		{
			// Get all server directories from the config store, then search for the matching 
			// directory based on the user specified name and type.
			ServerDirectory[] dirs = this.store.getAllServerDirs();
			// The name match ignores case while the type must be equal; the first match wins, and
			// null is returned when none matches.
			for(ServerDirectory currDir : dirs) {
				if (dirName.equalsIgnoreCase(currDir.getName()) && dirType == currDir.getDirectoryType() )
					return currDir;
			}
		}
		catch(AdminException x)
		{
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName), x);
			throw x;
		}
		catch(Exception x)
		{
			LogCode logCode = AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName);
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
		return null;
	}

	/**
	 * Retrieves all server directories
	 * @return ServerDirectory[] - The array of server directories
	 * @throws AdminException - Thrown when an exception occurs retrieving
	 * all the server directories
	 */
	public ServerDirectory[] getAllDirectories() throws AdminException
	{
		try
		{
			return this.store.getAllServerDirs();
		}
		catch(AdminException x)
		{
			logger.log(Level.SEVERE, 
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(x.getLocalizedMessage()), x);
			throw x;
		}
		catch(Exception x)
		{
			logger.log(Level.SEVERE, 
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(x.getLocalizedMessage()), x);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(x.getLocalizedMessage()), x);
		}
	}
	
	/**
	 * Retrieves all public server directories
	 * @return ServerDirectory[] - The array of server directories
	 * @throws AdminException - Thrown when an exception occurs retrieving
	 * all the server directories
	 */
	public ServerDirectory[] getAllPublicDirectories() throws AdminException
	{
		List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
		try
		{
			for(ServerDirectory dir : this.store.getAllServerDirs())
			{
				// Only OUTPUT, JOBS, CACHE and SYSTEM entries count as public; every other type is
				// left out, and a store with none of them gives an empty array.
				if(dir.getDirectoryType() == ServerDirectoryType.OUTPUT
						|| dir.getDirectoryType() == ServerDirectoryType.JOBS
						|| dir.getDirectoryType() == ServerDirectoryType.CACHE
						|| dir.getDirectoryType() == ServerDirectoryType.SYSTEM)
					dirs.add(dir);
			}
			return dirs.toArray(new ServerDirectory[0]);
		}
		catch(AdminException x)
		{
			logger.log(Level.SEVERE, 
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(x.getLocalizedMessage()), x);
			throw x;
		}
		catch(Exception x)
		{
			logger.log(Level.SEVERE, 
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(x.getLocalizedMessage()), x);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(x.getLocalizedMessage()), x);
		}
	}

	/**
	 * Retrieves all directories of a specified type
	 * @param t - The directory type to fetch
	 * @return ServerDirectory[] - The array of server directories
	 * @throws AdminException - Thrown when an argument is null, or there is 
	 * an error retrieving server directories by type
	 */
	public ServerDirectory[] getAllDirectories(ServerDirectoryType t) 
			throws AdminException
	{
		Args.checkForNull(t);
		try
		{
			return this.store.getAllServerDirs(t);
		}
		catch(AdminException x)
		{
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR_TYPE.params(t), x);
			throw x;
		}
		catch(Exception x)
		{
			LogCode logCode = AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR_TYPE.params(t);
			logger.log(Level.SEVERE, logCode, x);
			throw new AdminException(logCode, x);
		}
	}
	
	public Event[] getAllEvents() throws AdminException
	{
		throw new AdminException(AgsadminLogCode.UNIMPLEMENTED_MSG.message());
	}
	
	// Validate local path on a remote server machine in parallel
	private class LocalDirValidationTask implements Callable<Void>
	{
		
		/**
		 * One task per remote machine, holding the machine, the shared admin token and the path to
		 * validate.
		 */
		private ServerMachine machine = null;
		private String adminToken = null;
		private String dirPath = null;
		
		public LocalDirValidationTask(ServerMachine machine, String adminToken, String dirPath)
		{
			Args.checkForNull(machine, adminToken);
			this.machine = machine;
			this.adminToken = adminToken;
			this.dirPath = dirPath;
		}
		
		@Override
		public Void call() throws Exception {
			// Calls the machine's admin URL with the token and has it validate the path locally; a
			// failure propagates to Future.get, which the directory methods unwrap.
			AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
			client.validateServerDirLocal(dirPath);
			return null;
		}	
		
	}
	
	/**
	 * Accepts every path except one whose lowercased absolute form ends in excludedSuffix;
	 * editDirectory uses it to skip such entries when copying a SYSTEM directory.
	 */
	static class ExcludeSuffixFilter implements FileFilter {
		
		/**
		 * Decoded once, when the class is initialized, with its own five key values rather than
		 * those used for lookupStrings.
		 */
		private final static String excludedSuffix = decode("", 43, 20, 55, 120, 60);
		@Override
		public boolean accept(File pathname) {
			// The path is lowercased before the comparison, so case differences in the file name
			// do not get past the filter.
			if(pathname.getAbsolutePath().toLowerCase().
					endsWith(excludedSuffix))
			{
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Assigned once in the static block below and only read afterward; every use selects an entry
	 * by fixed index.
	 */
	private static final String[] lookupStrings;

	// the strings are stored encoded and decoded once when the class is loaded
	static {
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
		};
		// The decoded array has the same length as the encoded one, so each index maps to one
		// entry.
		lookupStrings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			// Every entry is decoded with the same five key values.
			lookupStrings[n] = decode(encoded[n], 13, 46, 106, 120, 116);
		}
	}

	// XORs each character with the key value selected by its position modulo 5
	private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4)
	{
		// Works on a copy from toCharArray, so the argument is left unchanged; an empty input
		// returns an empty result.
		char[] chars = encoded.toCharArray();
		int n = 0;
		while (n < chars.length)
		{
			int k;
			// Positions 0, 5, 10 use k0, positions 1, 6 use k1, and so on; for example, a
			// character code of 65 at position 0 with k0 = 13 becomes 65 ^ 13 = 76.
			switch (n % 5) {
			case 0:
				k = k0;
				break;
			case 1:
				k = k1;
				break;
			case 2:
				k = k2;
				break;
			case 3:
				k = k3;
				break;
			default:
				k = k4;
				break;
			}
			// XOR is its own inverse, so running decode again with the same keys gives back the
			// input.
			chars[n] = (char) (chars[n] ^ k);
			n++;
		}
		// intern returns the pooled instance, so equal decoded strings are the same object.
		return new String(chars).intern();
	}
}
