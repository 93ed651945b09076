package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.RSACrypto;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * <p>All interactions with the configuration store are done through this interface. Implementations of this interface must provide a way to store, retrieve
 * and manage different properties.</p>
 */
public interface ConfigStore {

	/**
	 * Used internally to indicate the config store version.
	 */
	public static final long _10_1_Beta_1 = 1;
	public static final long _10_1_Prerelease = 2;
	public static final long _10_1_Final = 3;
	public static final long _10_1_SP1 = 4;
	public static final long _10_2_Final = 5;
	public static final long _10_2_SP1 = 6;
	/**
	 * Internally used system property name for storing config store connection
	 * details.
	 */
	public static final String CONFIG_STORE_CONN = "configStoreConnection";

	/**
	 * Checks if the config store version is current version.
	 * 
	 * @param storeConn
	 *            Connection information
	 * @throws AdminException
	 */
	public void checkConfigStoreVersion(ConfigStoreConnection storeConn) throws AdminException;

	/**
	 * Once all the config store upgrade steps are successfully completed, the
	 * store version is updated.
	 * 
	 * @throws AdminException
	 */
	public void updateConfigStoreVersion() throws AdminException;

	/**
	 * Use this method to establish connection to your config store.
	 * 
	 * @param storeConn
	 *            Connection information
	 * @throws AdminException
	 */
	public void connect(ConfigStoreConnection storeConn) throws AdminException;

	/**
	 * Validates the given connection information.
	 * 
	 * @param storeConn
	 *            Connection information
	 * @throws AdminException
	 */
	public void validate(ConfigStoreConnection storeConn) throws AdminException;

	/**
	 * This method is called to wipe out all the data in the config store.
	 * 
	 * @throws AdminException
	 */
	public void cleanup() throws AdminException;

	/**
	 * Use this method to tear down any connection that has been created to the
	 * config store.
	 * 
	 * @throws AdminException
	 */
	public void disconnect() throws AdminException;

	/**
	 * Use this method to check if this object is open and active. Replies true
	 * if it is valid.
	 * 
	 * @return true if it is valid.
	 */
	public boolean isConnected();

	/**
	 * Fetches connection information for this config store.
	 * 
	 * @return Connection information for this config store.
	 */
	public ConfigStoreConnection getConfigStoreConnection();

	/**
	 * Makes a copy of this config store in the specified config store.
	 * 
	 * @param destConfigStore
	 *            Target config store.
	 * @throws AdminException
	 */
	public void copy(ConfigStore destConfigStore) throws AdminException;

	// locking

	/**
	 * Acquire the site lock
	 * 
	 * @param lockTimeoutMillis
	 *            Maximum amount of time you want to wait for lock acquisition.
	 *            Zero means you'll wait forever.
	 * @throws AdminException
	 *             if unable to acquire lock.
	 */
	public void acquireSiteLock(long lockTimeoutMillis) throws AdminException;

	// unlocking

	/**
	 * Release the site lock. If cannot release lock or a lock has not been
	 * acquired, nothing happens.
	 */
	public void releaseSiteLock();

	/**
	 * Acquire the server machine lock for the specified machine.
	 * 
	 * @param url
	 *            The URL for the machine to lock.
	 * @param lockTimeoutMillis
	 *            Maximum amount of time you want to wait for lock acquisition.
	 *            Zero means you'll wait forever.
	 * @throws AdminException
	 *             if unable to acquire lock.
	 */
	public void acquireServerMachineLock(String url, long lockTimeoutMillis) throws AdminException;

	// unlocking

	/**
	 * Release the server machine lock for the specified machine. If cannot
	 * release lock or a lock has not been acquired, nothing happens.
	 * 
	 * @param url
	 *            The URL for the machine to unlock. Cannot be null.
	 */
	public void releaseServerMachineLock(String url);

	/**
	 * Acquire the cluster lock for the specified cluster.
	 * 
	 * @param name
	 *            The name of the cluster to lock. Cannot be null.
	 * @param lockTimeoutMillis
	 *            Maximum amount of time you want to wait for lock acquisition.
	 *            Zero means you'll wait forever.
	 * @throws AdminException
	 *             if unable to acquire lock.
	 */
	public void acquireClusterLock(String name, long lockTimeoutMillis) throws AdminException;

	// unlocking

	/**
	 * Release the cluster lock for the specified cluster. If cannot release
	 * lock or a lock has not been acquired, nothing happens.
	 * 
	 * @param name
	 *            The name of the cluster to unlock. Cannot be null.
	 */
	public void releaseClusterLock(String name);

	/**
	 * Acquire the security config lock
	 * 
	 * @param lockTimeoutMillis
	 *            Maximum amount of time you want to wait for lock acquisition.
	 *            Zero means you'll wait forever.
	 * @throws AdminException
	 *             if unable to acquire lock.
	 */
	public void acquireSecurityConfigLock(long lockTimeoutMillis) throws AdminException;

	// unlocking

	/**
	 * Release the security config lock. If cannot release lock or a lock has
	 * not been acquired, nothing happens.
	 */
	public void releaseSecurityConfigLock();

	/**
	 * Acquire the service lock for the specified service.
	 * 
	 * @param user
	 *            The user requesting the lock.
	 *            <ul>
	 *            <li>SOAP/REST - The name of the user submitting the SOAP/REST
	 *            request
	 *            <li>SERVERCONTEXT - The user the server context is executing
	 *            as while service is being initialized
	 *            </ul>
	 * @param name
	 *            The name of the service to lock. Cannot be null.
	 * @param type
	 *            The type of the service to lock. Cannot be null.
	 * @param lockTimeoutMillis
	 *            Maximum amount of time you want to wait for lock acquisition.
	 *            Zero means you'll wait forever.
	 * @throws AdminException
	 *             if unable to acquire lock
	 */
	public void acquireServiceLock(String user, String name, String type, long lockTimeoutMillis) throws AdminException;

	// unlocking

	/**
	 * Release the service lock for the specified service. If cannot release
	 * lock or a lock has not been acquired, nothing happens.
	 * 
	 * @param user
	 *            The user requesting the lock.
	 *            <ul>
	 *            <li>SOAP/REST - The name of the user submitting the SOAP/REST
	 *            request
	 *            <li>SERVERCONTEXT - The user the server context is executing
	 *            as while service is being initialized
	 *            </ul>
	 * @param name
	 *            The name of the service to unlock. Cannot be null.
	 * @param type
	 *            The type of the service to unlock. Cannot be null.
	 */
	public void releaseServiceLock(String user, String name, String type);

	// -----

	/**
	 * Saves the server machine in the config store.
	 * 
	 * @param machine
	 *            Server machine to be created or updated in this config store.
	 * @throws AdminException
	 */
	public void putServerMachine(ServerMachine machine) throws AdminException;

	/**
	 * Saves the server machine config in the config store.
	 * 
	 * @param machineConfig
	 *            Server machine configuration to be created or updated in this
	 *            config store.
	 * @throws AdminException
	 */
	public void putServerMachineConfig(ServerMachineConfig machineConfig) throws AdminException;

	/**
	 * Fetches server machine from the config store.
	 * 
	 * @param url
	 *            The URL for the machine to be fetched
	 * @throws AdminException
	 */
	public ServerMachine getServerMachine(String url) throws AdminException;

	/**
	 * Fetches server machine config from the config store.
	 * 
	 * @param url
	 *            The URL for the machine configuration to be fetched
	 * @throws AdminException
	 */
	public ServerMachineConfig getServerMachineConfig(String url) throws AdminException;

	/**
	 * Fetches all machines in this config store.
	 */
	public ServerMachine[] getAllServerMachines() throws AdminException;

	/**
	 * Returns whether machine exists in store.
	 * 
	 * @param url
	 *            The URL for the machine whose existence is being determined.
	 */
	public boolean existsServerMachine(String url) throws AdminException;

	/**
	 * Removes machine from the config store.
	 * 
	 * @param url
	 *            The URL for the machine to be removed.
	 */
	public void removeServerMachine(String url) throws AdminException;

	/**
	 * Removes all machines from the config store.
	 */
	public void removeAllServerMachines() throws AdminException;

	/**
	 * Removes machine config from the config store.
	 * 
	 * @param url
	 *            The URL for the machine configuration to be removed.
	 */
	public void removeServerMachineConfig(String url) throws AdminException;

	/**
	 * Saves cluster in the config store.
	 * 
	 * @param cluster
	 *            Cluster to be created or updated in this config store.
	 * @throws AdminException
	 */
	public void putCluster(Cluster cluster) throws AdminException;

	/**
	 * Fetches a specific cluster from the config store.
	 * 
	 * @param name
	 *            The name of the cluster to be returned.
	 * @throws AdminException
	 */
	public Cluster getCluster(String name) throws AdminException;

	/**
	 * Fetches all clusters from the config store.
	 * 
	 * @throws AdminException
	 */
	public Cluster[] getAllClusters() throws AdminException;

	/**
	 * Looks through all cluster definitions on this config store for a
	 * particular machine, and returns the cluster to which it belongs, if any.
	 * 
	 * @param url
	 *            The URL for the machine whose cluster is being returned.
	 * @return null If no cluster is found.
	 */
	public Cluster getClusterForMachine(String url) throws AdminException;

	/**
	 * Returns whether cluster exists in store.
	 * 
	 * @param name
	 *            The name of the cluster whose existence is being determined
	 * @throws AdminException
	 */
	public boolean existsCluster(String name) throws AdminException;

	/**
	 * Removes cluster from the config store.
	 * 
	 * @param name
	 *            The name of the cluster to be removed.
	 * @throws AdminException
	 */
	public void removeCluster(String name) throws AdminException;

	/**
	 * Removes all clusters from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeAllClusters() throws AdminException;

	/**
	 * Saves a service in the config store.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service is being saved.
	 * @param service
	 *            Service to be created or updated in this config store.
	 * @throws AdminException
	 */
	public void putService(String folderName, Service service) throws AdminException;

	/**
	 * Saves a service's service item info in the config store.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service (e.g. MapServer) which will be saved
	 *            along with the service name.
	 * @param itemInfo
	 *            The service item info to be created or updated in this config
	 *            store.
	 * @param markPublished
	 *            If <code>True</code>, marks the last published metadata time to
	 *            be now.
	 * @throws AdminException
	 */
	public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo, boolean markPublished)
			throws AdminException;

	/**
	 * Uploads item info data for a service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @param componentType
	 *            The type of service component.
	 * @param relativePath
	 *            The location of where the uploaded resource needs to be
	 *            persisted.
	 * @param data
	 *            InputStream of data to be saved
	 * @param resourceFlag
	 *            True implies the resource file, false implies deleting the
	 *            resource with this relativePath
	 * @throws AdminException
	 */
	public void uploadServiceItemInfoData(String folderName, String serviceName, String serviceType, String componentType, String relativePath,
			InputStream data, boolean resourceFlag) throws AdminException;

	/**
	 * Returns all the uploaded files associated with a service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * 
	 * @return Returns all the uploaded files associated with a service, or null
	 *         if not found.
	 */
	public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Deletes service item info from the config store.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @throws AdminException
	 */
	public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Fetches the service item info for the specified service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @return The service item info for the specified service, or null if not
	 *         found
	 * @throws AdminException
	 */
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException;

	public Metadata getServiceMetadata(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Fetches the uploaded content for a service component.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @param type
	 *            The type of component.
	 * @return The uploaded content for a service component, or null if not
	 *         found.
	 * @throws AdminException
	 */
	public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String type)
			throws AdminException;

	/**
	 * Fetches the service from the config store
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @return The specified service, or null if not found.
	 * @throws AdminException
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Fetches all the services from the config store for the specified folder.
	 * 
	 * @param folderName
	 *            The name of the folder for which services need to be fetched
	 * @return The all the services from the config store for the specified
	 *         folder, or null if not found.
	 * @throws AdminException
	 */
	public Service[] getAllServices(String folderName) throws AdminException;

	/**
	 * Fetches all the services associated with a particular cluster from the
	 * config store
	 * 
	 * @param clusterName
	 *            the name of cluster
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @return All the services from the config store for the specified cluster,
	 *         or null if not found.
	 * @throws AdminException
	 */
	public Service[] getServicesForCluster(String clusterName, String folderName) throws AdminException;

	/**
	 * Returns whether service exists in store.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @throws AdminException
	 */
	public boolean existsService(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Removes service from the config store.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service rsides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @throws AdminException
	 */
	public void removeService(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Removes all services for the specified folder from the config store.
	 * 
	 * @param folderName
	 *            The name of the folder for which all services will be removed.
	 * @throws AdminException
	 */
	public void removeAllServices(String folderName) throws AdminException;

	/**
	 * Save the service archive for a published service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @param serviceArchive
	 *            The service archive.
	 * @throws AdminException
	 */
	public void putServiceArchive(String folderName, String serviceName, String serviceType, InputStream serviceArchive) throws AdminException;

	/**
	 * Gets the service archive for a published service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @return The service archive, or null if not found.
	 * @throws AdminException
	 */
	public InputStream getServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Deletes the service archive for a published service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 * @throws AdminException
	 */
	public void removeServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Returns whether service archive exists for the service.
	 * 
	 * @param folderName
	 *            The name of the folder in which the service resides.
	 * @param serviceName
	 *            The name of the service.
	 * @param serviceType
	 *            The type of the service.
	 */
	public boolean existsServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Saves the folder in the config store.
	 * 
	 * @param folder
	 *            Folder to be created or updated in this config store.
	 * @throws AdminException
	 */
	public void putFolder(Folder folder) throws AdminException;

	/**
	 * Fetches the folder from the config store for the specified folder.
	 * 
	 * @param folderName
	 *            The name of the folder
	 * @return The folder from the config store for the specified folder, or null
	 *         if not found.
	 * @throws AdminException
	 */
	public Folder getFolder(String folderName) throws AdminException;

	/**
	 * Fetches all the folders from the config store.
	 * 
	 * @return The all the folders from the config store, or null if not found.
	 * @throws AdminException
	 */
	public Folder[] getAllFolders() throws AdminException;

	/**
	 * Returns whether folder exists in store.
	 * 
	 * @param folderName
	 *            The name of the folder
	 * @throws AdminException
	 */
	public boolean existsFolder(String folderName) throws AdminException;

	/**
	 * Removes folder from the config store.
	 * 
	 * @param folderName
	 *            The name of the folder to be removed
	 * @throws AdminException
	 */
	public void removeFolder(String folderName) throws AdminException;

	/**
	 * Removes all folders from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeAllFolders() throws AdminException;

	/**
	 * Saves server directory in the config store.
	 * 
	 * @param serverDir
	 *            Server directory to be created or updated in this config
	 *            store.
	 * @throws AdminException
	 */
	public void putServerDir(ServerDirectory serverDir) throws AdminException;

	/**
	 * Returns the server directory with the specified name.
	 * 
	 * @param name
	 *            The name of the server directory.
	 */
	public ServerDirectory getServerDirByName(String name) throws AdminException;

	/**
	 * Returns all the server directories in the config store.
	 */
	public ServerDirectory[] getAllServerDirs() throws AdminException;

	/**
	 * Returns all the server directories of the specified type from the config
	 * store.
	 * 
	 * @param type
	 *            The type of the server directory.
	 * @throws AdminException
	 */
	public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException;

	/**
	 * Returns true if the given server directory name is in the config store.
	 */
	public boolean existsServerDir(String name) throws AdminException;

	/**
	 * Returns true if the server directory of the specified type exists in the
	 * config store.
	 * 
	 * @param type
	 *            The type of the server directory.
	 */
	public boolean existsServerDirType(ServerDirectoryType type) throws AdminException;

	/**
	 * Removes the server directory with the given name.
	 * 
	 * @param name
	 *            The name of the server directory.
	 */
	public void removeServerDir(String name) throws AdminException;

	/**
	 * Removes all the server directories from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeAllServerDirs() throws AdminException;

	/**
	 * Saves the packages or folders with resource in the config store.
	 * 
	 * @param item
	 *            Package to be created or updated in this config store.
	 * @throws AdminException
	 */
	public void putPkg(Item item) throws AdminException;

	/**
	 * Fetches the specified package from the config store.
	 * 
	 * @param id
	 *            ID for the package being fetched
	 * @throws AdminException
	 */
	public Item getPkg(String id) throws AdminException;

	/**
	 * Fetches all the packges from the config store.
	 * 
	 * @return The packages from the config store.
	 * @throws AdminException
	 */
	public Item[] getAllPkgs() throws AdminException;

	/**
	 * Returns whether package exists in store.
	 * 
	 * @param id
	 *            ID for the package being checked
	 */
	public boolean existsPkg(String id) throws AdminException;

	/**
	 * Removes package from the config store.
	 * 
	 * @param id
	 *            ID for the package being removed
	 * @throws AdminException
	 */
	public void removePkg(String id) throws AdminException;

	/**
	 * Removes all packages from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeAllPkgs() throws AdminException;

	/**
	 * Returns {@link Dataspace} object for this config store.
	 * 
	 * @return the dataspace object from the config store
	 * @throws AdminException
	 */
	public Dataspace getDataspace() throws AdminException;

	/**
	 * Saves dataspace in the config store.
	 * 
	 * @param dataspace
	 *            dataspace to be saved
	 * @throws AdminException
	 */
	public void putDataspace(Dataspace dataspace) throws AdminException;

	/**
	 * Saves dataspace configuration in the config store.
	 * 
	 * @param dataspaceConfig
	 *            dataspace configuration to be saved
	 * @throws AdminException
	 */
	public void putDataspaceConfig(DataspaceConfig dataspaceConfig) throws AdminException;

	/**
	 * Returns {@link DataspaceConfig} object for this config store.
	 * 
	 * @return the dataspace configuration from the config store
	 * @throws AdminException
	 */
	public DataspaceConfig getDataspaceConfig() throws AdminException;

	/**
	 * Returns the last modified timestamp for the security configuration in
	 * milliseconds; -1 if no configuration exists.
	 * 
	 * @return the last modified timestamp for the security configuration in
	 *         milliseconds; -1 if no configuration exists.
	 * @throws AdminException
	 */
	public long securityConfigLastModified() throws AdminException;

	/**
	 * Set the last modified timestamp for the security configuration.
	 * 
	 * @param value
	 *            the timestamp for the security configuration last modified
	 *            time.
	 * @throws AdminException
	 */
	public void setSecurityConfigLastModified(long value) throws AdminException;

	/**
	 * Saves the {@link SecurityConfig} object in the config store
	 * 
	 * @param securityConfig
	 *            security configuration to be saved
	 * @throws AdminException
	 */
	public void putSecurityConfig(SecurityConfig securityConfig) throws AdminException;

	/**
	 * Saves tokenManager in the config store.
	 * 
	 * @param tokenManagerConfig
	 *            TokenManagerConfig to be saved
	 * @throws AdminException
	 */
	public void putTokenManagerConfig(TokenManagerConfig tokenManagerConfig) throws AdminException;

	/**
	 * Returns {@link SecurityConfig} object from the config store.
	 * 
	 * @return the security configuration
	 * @throws AdminException
	 */
	public SecurityConfig getSecurityConfig() throws AdminException;

	/**
	 * Returns {@link TokenManagerConfig} object from the config store.
	 * 
	 * @return the token manager config
	 * @throws AdminException
	 */
	public TokenManagerConfig getTokenManagerConfig() throws AdminException;

	/**
	 * Saves {@link User} object in the config store.
	 * 
	 * @param su
	 *            super user instance to be saved
	 * @throws AdminException
	 */
	public void putSuperUser(User su) throws AdminException;

	/**
	 * Removes credentials for the site administrator in the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeSuperUser() throws AdminException;

	/**
	 * Returns site administrator from the config store.
	 * 
	 * @return super user instance from the config store
	 * @throws AdminException
	 */
	public User getSuperUser() throws AdminException;

	/**
	 * Returns true if the given credentials for the site exists in the config
	 * store.
	 * 
	 * @param siteUsername
	 *            username
	 * @param sitePassword
	 *            password
	 */
	public boolean validateSuperUser(String siteUsername, String sitePassword) throws AdminException;

	/**
	 * Validates the site credentials in the database.
	 * 
	 * @param key
	 *            Site key used for data encryption.
	 * @param password
	 *            Site password used for data encryption.
	 * 
	 * @return True if the credentials are valid.
	 * 
	 * @throws AdminException
	 *             unable to validate the site credentials.
	 */
	public boolean validateSiteCredentials(String key, String password) throws AdminException;

	/**
	 * Stores [PRIVILEGE] for the given role in the config store.
	 * 
	 * @param role
	 *            Role name
	 * @throws AdminException
	 */
	public void putRolePrivilege(String role, Privilege privilege) throws AdminException;

	/**
	 * Returns [PRIVILEGE] for the given role from the config store.
	 * 
	 * @param role
	 *            Role name
	 * @throws AdminException
	 */
	public Privilege getRolePrivilege(String role) throws AdminException;

	/**
	 * Gets an array of role names that are assigned the given privilege from
	 * the configuration store. An empty array is returned if no roles
	 * correspond to the privilege.
	 * 
	 * @param privilege
	 *            The privilege that a role must have in order for it to be
	 *            included in the list of roles returned.
	 * @return an array of role names that have the given privilege.
	 * @exception AdminException
	 *                when the roles cannot be accessed from the
	 *                configurationstore.
	 */
	public String[] getAllRolesWithPrivilege(Privilege privilege) throws AdminException;

	/**
	 * Removes [PRIVILEGE] for the given role from the config store.
	 * 
	 * @param role
	 *            Role name
	 */
	public void removeRolePrivilege(String role) throws AdminException;

	/**
	 * Store site key in the config store.
	 * 
	 * @param key
	 *            Site key string to be saved
	 * @throws AdminException
	 */
	public void putSiteKey(String key) throws AdminException;

	/**
	 * Store site password in the config store.
	 * 
	 * @param password
	 *            Site password string for site password to be saved
	 * @throws AdminException
	 */
	public void putSitePassword(String password) throws AdminException;

	/**
	 * Fetches site key from the config store.
	 * 
	 * @return the site key
	 * @throws AdminException
	 */
	public String getSiteKey() throws AdminException;

	/**
	 * Fetches site password from the config store.
	 * 
	 * @return the site password
	 * @throws AdminException
	 */
	public String getSitePassword() throws AdminException;

	/**
	 * Removes site password from config store.
	 * 
	 * @throws AdminException
	 */
	public void removeSitePassword() throws AdminException;

	/**
	 * Returns site key exists within the config store or not
	 * 
	 * @return <code>true</code>If site key exists, else <code>false</code>
	 * @throws AdminException
	 */
	public boolean siteKeyExists() throws AdminException;

	/**
	 * Removes site key from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeSiteKey() throws AdminException;

	/**
	 * Saves the Private and Public Keys in the config store.
	 * 
	 * @param publicKey
	 *            public key string to be saved
	 * @param privateKey
	 *            private key string to be saved
	 * @throws AdminException
	 */
	public void putKeys(String publicKey, String privateKey) throws AdminException;

	/**
	 * Retrieves the Public Key from the config store.
	 * 
	 * @throws AdminException
	 */
	public String getPublicKey() throws AdminException;

	/**
	 * Retrieves the Private Key from the config store.
	 * 
	 * @throws AdminException
	 */
	public String getPrivateKey() throws AdminException;

	/**
	 * Updates the Web Adaptor Configuration in the config store.
	 * 
	 * @param config
	 *            Web Adaptor Configuration to be saved
	 * @throws AdminException
	 */
	public void putWebAdaptorConfig(WebAdaptorConfig config) throws AdminException;

	/**
	 * Retrieves the Web Adaptor Configurations from the config store.
	 * 
	 * @return the WebAdaptorConfiguration
	 * @throws AdminException
	 */
	public WebAdaptorConfig getWebAdaptorConfig() throws AdminException;

	/**
	 * Deletes the Present Web Adaptor Configuration from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeWebAdaptorConfig() throws AdminException;

	/**
	 * Saves the Web Adaptor in the config store.
	 * 
	 * @param adaptor
	 *            Web Adaptor to be saved
	 * @throws AdminException
	 */
	public void putWebAdaptor(WebAdaptor adaptor) throws AdminException;

	/**
	 * Retrieves the Web Adaptor from the config store.
	 * 
	 * @param machineName
	 *            The Machine name whose Web Adaptor is to be returned
	 * 
	 * @return WebAdaptor for the given machine.
	 * 
	 * @throws AdminException
	 */
	public WebAdaptor getWebAdaptor(String machineName) throws AdminException;

	/**
	 * Retrieves all the registered Web Adaptors from the config store.
	 * 
	 * @return Array of {@link WebAdaptor}
	 * 
	 * @throws AdminException
	 */
	public WebAdaptor[] getAllWebAdaptors() throws AdminException;

	/**
	 * Deletes the webadaptor for the given machine name from the config store.
	 * 
	 * @param machineName
	 *            The Machine name whose Web Adaptor is to be deleted
	 * @throws AdminException
	 */
	public void removeWebAdaptor(String machineName) throws AdminException;

	/**
	 * Retrieves the {@link LogConfig} object from the config store.
	 * 
	 * @return LogConfig object
	 * @throws AdminException
	 */
	public LogConfig getLogConfig() throws AdminException;

	/**
	 * Stores the {@link LogConfig} object in the config store.
	 * 
	 * @param logConfig
	 *            LogConfig object
	 * @throws AdminException
	 */
	public void putLogConfig(LogConfig logConfig) throws AdminException;

	/**
	 * Stores the extension file in the config store.
	 * 
	 * @param fileName
	 *            extension file name
	 * @param extPackageInput
	 *            stream of byte array.
	 * @throws AdminException
	 */
	public void putExtensionFile(String fileName, InputStream extPackageInput) throws AdminException;

	/**
	 * Returns the extension file
	 * 
	 * @param fileName
	 *            extension file name
	 * @return extension file as inpuutstream
	 * @throws AdminException
	 */
	public InputStream getExtensionFile(String fileName) throws AdminException;

	/**
	 * Removes the specified extension file from the machine.
	 * 
	 * @param fileName
	 *            extension file name
	 * @throws AdminException
	 */
	public void removeExtensionFile(String fileName) throws AdminException;

	/**
	 * Returns names of all the registered extension files in the config store.
	 * 
	 * @return names of all the extension files.
	 * @throws AdminException
	 */
	public String[] getAllExtensionFilenames() throws AdminException;

	/**
	 * Stores extensions to Server Types Mapping XML in the config store
	 * 
	 * @param fileContent
	 *            content of the file
	 * @throws AdminException
	 */
	public void putServerTypesExtFile(String fileContent) throws AdminException;

	/**
	 * Retrieves extensions to Server Types Mapping XML string from the config
	 * store
	 * 
	 * @return content of the file
	 * @throws AdminException
	 */
	public String getServerTypesExtFile() throws AdminException;

	/**
	 * Stores the {@link SystemProperties} object in the config store.
	 * 
	 * @param systemProperties
	 *            SystemProperties object to be stored.
	 * @throws AdminException
	 */
	public void putSystemProperties(SystemProperties systemProperties) throws AdminException;

	/**
	 * Retrieves the {@link SystemProperties} object from the config store.
	 * 
	 * @return SystemProperties object.
	 * @throws AdminException
	 */
	public SystemProperties getSystemProperties() throws AdminException;

	public void activateServiceStartupReports(String severity, String folderName, String serviceName, String serviceType, int maxNoOfReports)
			throws AdminException;

	public void deactivateServiceStartupReports(String severity, String folderName, String serviceName, String serviceType) throws AdminException;

	public boolean isServiceStartupReportsActive(String severity, String folderName, String serviceName, String serviceType) throws AdminException;

	public int getNumberOfReports(String severity, String folderName, String serviceName, String serviceType) throws AdminException;

	public void putServiceStartupReport(String severity, String folderName, String serviceName, String serviceType, ServiceStartupReport report)
			throws AdminException;

	public ServiceStartupReport[] getAllServiceStartupReports(String severity, String folderName, String serviceName, String serviceType)
			throws AdminException;

	/**
	 * Creates an entry in the config store for an asynchronous job with no
	 * attributes, messages, or errors.
	 * 
	 * @param jobId
	 *            The identifier for the job to store into the configuration
	 *            store.
	 * @throws AdminException
	 *             when the job details cannot be stored.
	 */
	public void putAsyncJob(String jobId) throws AdminException;

	/**
	 * Stores an attribute associated with an asynchronous job into the
	 * configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job with which the attribute is
	 *            associated.
	 * @param name
	 *            The name of the attribute to store.
	 * @param value
	 *            The value of the attribute to store.
	 * @throws AdminException
	 *             when the attribute cannot be stored.
	 */
	public void putAsyncJobAttr(String jobId, String name, Object value) throws AdminException;

	/**
	 * Gets the value of an attribute that was stored with the asynchronous job
	 * having the supplied identifier in the configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job to associate with the attribute.
	 * @param attrName
	 *            The name of the attribute whose value should be retrieved.
	 * @return the value associated with the attribute or <code>null</code> when
	 *         the job does not exist or the attribute has not been set.
	 * @throws AdminException
	 *             when the attribute value cannot be accessed.
	 */
	public Object getAsyncJobAttr(String jobId, String attrName) throws AdminException;

	/**
	 * Gets all attributes associated with the async job having the supplied
	 * identifier in the configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job whose attributes should be
	 *            retrieved.
	 * @return a Map containing the attributes associated with the job. The map
	 *         is empty if no attributes exist or the job does not exist.
	 * @throws AdminException
	 *             when the attributes cannot be accessed.
	 */
	public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

	/**
	 * Stores the status of an asynchronous job in the configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job whose status should be stored.
	 * @param status
	 *            The current status of the job.
	 * @throws AdminException
	 *             when the status cannot be stored.
	 */
	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

	/**
	 * Stores message associated with an asynchronous job in the configuration
	 * store.
	 * 
	 * @param jobId
	 *            The identifier for the job to associate with the message.
	 * @param msg
	 *            The message to store.
	 * @throws AdminException
	 *             when the message cannot be stored.
	 */
	public void putAsyncJobMessage(String jobId, String msg) throws AdminException;

	/**
	 * Stores an error associated with an asynchronous job in the configuration
	 * store.
	 * 
	 * @param jobId
	 *            The identifier for the job to associate with the error.
	 * @param error
	 *            The error to store.
	 * @throws AdminException
	 *             when the error cannot be stored.
	 */
	public void putAsyncJobError(String jobId, String error) throws AdminException;

	/**
	 * Gets all errors associated with the async job having the supplied
	 * identifier in the configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job whose errors should be retrieved.
	 * @return an array containing the errors associated with the job. This
	 *         array is empty if no errors exist or the job does not exist.
	 * @throws AdminException
	 *             when the errors cannot be accessed.
	 */
	public String[] getAsyncJobErrors(String jobId) throws AdminException;

	/**
	 * Gets the status for the asynchronous job having the supplied identifier
	 * in the configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job whose status should be retrieved.
	 * @return the status of the job from the configuration store or
	 *         <code>null</code> when the job does not exist or the status has
	 *         not been set.
	 * @throws AdminException
	 *             when the async job status cannot be accessed.
	 */
	public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

	/**
	 * Gets all messages associated with the async job having the supplied
	 * identifier in the configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job whose messages should be retrieved.
	 * @return an array containing the messages associated with the job. The
	 *         array is empty if no messages exist or the job does not exist.
	 * @throws AdminException
	 *             when the messages cannot be accessed.
	 */
	public String[] getAsyncJobMessages(String jobId) throws AdminException;

	/**
	 * Gets all asynchronous job identifiers that are stored in the
	 * configuration store.
	 * 
	 * @return an array of all asynchronous job identifiers that are stored in
	 *         the configuration store or an empty array if no jobs exist.
	 * @throws AdminException
	 *             when the job identifiers cannot be accessed.
	 */
	public String[] getAllAsyncJobs() throws AdminException;

	public void putAsyncJobName(String jobId, String name) throws AdminException;

	public String getAsyncJobName(String jobId) throws AdminException;

	/**
	 * Stores the result of an asynchronous job in the configuration store. If
	 * the job already has a result stored, the current result is replaced with
	 * the supplied result. If the job does not exist, a new entry is created in
	 * the configuration store with the supplied result.
	 * 
	 * @param jobId
	 *            The identifier of the job whose result should be stored.
	 * @param result
	 *            The result being placed into the configuration store.
	 * @exception AdminException
	 *                when a result cannot be stored.
	 */
	public void putAsyncJobResult(String jobId, Object result) throws AdminException;

	/**
	 * Gets the result of an asynchronous job from the configuration store.
	 * 
	 * @param jobId
	 *            The identifier of the job whose result should be retrieved.
	 * 
	 * @return The result of the job or <code>null</code> if no such job exists
	 *         or has a result stored.
	 * 
	 * @exception AdminException
	 *                when the result cannot be retrieved.
	 */
	public Object getAsyncJobResult(String jobId) throws AdminException;

	/**
	 * Deletes all information associated with an asynchronous job from the
	 * configuration store.
	 * 
	 * @param jobId
	 *            The identifier for the job.
	 */
	public void removeAsyncJob(String jobId);

	/**
	 * Deletes all information associated with all asynchronous jobs from the
	 * configuration store.
	 */
	public void removeAllAsyncJobs();

	/**
	 * Store the key-value properties that hold information about all the user's
	 * handlers
	 * 
	 * @param params
	 *            Properties hold for asynchronous jobs and their understanding
	 *            handlers.
	 * @throws AdminException
	 */
	public void putHandlersConfigParams(Map<String, String> params) throws AdminException;

	/**
	 * Returns the Map containing all registered job handlers and their
	 * attributes.
	 * 
	 * @return Map of registered handler infos
	 * @throws AdminException
	 */
	public Map<String, String> getHandlersConfigParams() throws AdminException;

	/**
	 * Generates selfsigned certificate and stores it in the config store.
	 * 
	 * @param alias
	 *            The string which will be used as key to store the certificate
	 *            inside keystore.
	 * @param commonName
	 *            The common name for generating certificate.
	 * @param days
	 *            The valid days for keeping certificate valid.
	 * @param organizationName
	 *            The organization name for generating certificate.
	 * @param organizationalUnit
	 *            The organizational unit for generating certificate.
	 * @param city
	 *            The city name
	 * @param state
	 *            The state name
	 * @param keyAlgorithm
	 *            The key encryption algorithm
	 * @param keySize
	 *            The valid key bit size for the key encryption.
	 * @param machine
	 *            The machine on which certificate needs to be imported.
	 * @param keyStoreLocation
	 *            Stores keystore location
	 * @param keyStorePassword
	 *            Stores keystore password
	 * @param sslProtocol
	 *            Stores the ssl protocol details
	 * @param encryptPassword
	 *            Indicates whether password is encrypted or not
	 * 
	 * @throws AdminException
	 */
	public void generateSSLCertificate(String alias, String commonName, int days, String organizationName, String organizationalUnit, String city,
			String state, int keySize, ServerMachine machine, String keyAlgorithm, String keyStoreLocation, String keyStorePassword,
			String sslProtocol, String encryptPassword) throws AdminException;

	/**
	 * Imports and stores the appropriate certificate for the machine.
	 * 
	 * @param alias
	 *            The string which will be used as key to store the certificate
	 *            inside keystore.
	 * @param machine
	 *            The machine on which certificate needs to be imported.
	 * @param certificateFile
	 *            The Stream of byte array containing the certificate files in
	 *            .cer/.jks format.
	 * @param privateKeyExternal
	 *            The private key for the certificate. Applicable to the pfx
	 *            certificate. null for other certificates.
	 * @param keyStoreLocation
	 *            Stores keystore path
	 * @param keyStorePassword
	 *            Stores keystore password
	 * @param sslProtocol
	 *            Stores the ssl protocol details
	 * @param encryptPassword
	 *            Indicates whether password is encrypted or not
	 * 
	 * @return Status of the imported certificate.
	 * 
	 * @throws AdminException
	 */
	public String importSSLCertificate(String alias, ServerMachine machine, InputStream certificateFile, String privateKeyExternal,
			String keyStoreLocation, String keyStorePassword, String sslProtocol, String encryptPassword) throws AdminException;

	/**
	 * Overrides existing keysotre file with uploaded keystore file.
	 * 
	 * @param storePassword
	 *            Stores keystore password
	 * @param keystoreLocation
	 *            Stores keystore path
	 * @param certificateFile
	 *            keystore file content
	 * @param sslProtocol
	 *            Stores the ssl protocol details
	 * @param alias_j2c
	 *            Stores the j2c alias details
	 * @param encryptPassword
	 *            Indicates whether password is encrypted or not
	 * 
	 * @return message of importing keystore file
	 * @throws AdminException
	 */
	public String importKeyStore(String storePassword, String keystoreLocation, String storeType, ServerMachine machine, InputStream certificateFile,
			String sslProtocol, String alias_j2c, String encryptPassword, String alias, String privateKeyExternal) throws AdminException;

	/**
	 * Exports certificate for the specified the alias name and machine ID.
	 * 
	 * @param alias
	 *            The alias name of the certificateFile.
	 * @param machineID
	 *            The machine ID on which the certificate needs to be exported.
	 * 
	 * @return List of objects containing certificate file data and the message
	 *         indicating the success of the export operation.
	 * 
	 * @throws AdminException
	 */
	public List<Object> exportSSLCertificate(String alias, String machineID) throws AdminException;

	/**
	 * Deletes entries having given alias from the keystore file of given
	 * machine.
	 * 
	 * @param machineID
	 *            The ID of the machine for which certificate needs to be
	 *            deleted.
	 * @param alias
	 *            The locator for the certificate to be deleted from keystore.
	 * @param keystoreLocation
	 *            Stores keystore path
	 * @param keystorePassword
	 *            Stores keystore password
	 * @param sslProtocol
	 *            Stores the ssl protocol details
	 * @param encryptPassword
	 *            Indicates whether password is encrypted or not
	 * 
	 * @return The message indicating the status of the delete operation.
	 * 
	 * @throws AdminException
	 */
	public String deleteSSLCertificate(String machineID, String alias, String keystoreLocation, String keystorePassword, String sslProtocol,
			String encryptPassword) throws AdminException;

	/**
	 * Lists all details of a machine keystore.
	 * 
	 * @param machine
	 *            The machine for which keystore details need to be listed for.
	 * @param keystorePath
	 *            Stores keystore path
	 * @param keystorePassword
	 *            Stores keystore password
	 * @param keystoreType
	 *            Stores the keystore type
	 * 
	 * @return List of details corresponding to each certificate certificate in
	 *         the keystore.
	 * 
	 * @throws AdminException
	 */
	public List<String> listSSLCertificates(ServerMachine machine, String keystorePath, String keystorePassword, String keystoreType)
			throws AdminException;

	/**
	 * Lists all details of a particular certificate for a specified machine.
	 * 
	 * @param alias
	 *            The alias name of the certificate.
	 * @param machine
	 *            The machine for which keystore details need to be listed for.
	 * @param keystorePath
	 *            Stores keystore path
	 * @param keystorePassword
	 *            Stores keystore password
	 * @param keystoreType
	 *            Stores the keystore type
	 * 
	 * @return List of details corresponding to the certificate in the keystore.
	 * 
	 * @throws AdminException
	 */
	public List<String> listSSLCertificate(String alias, ServerMachine machine, String keystorePath, String keystorePassword, String keystoreType)
			throws AdminException;

	/**
	 * Generates and stores CSR file.
	 * 
	 * @param alias
	 *            The alias name of the certificate.
	 * @param machine
	 *            The machine for generating CSR.
	 * @param keystoreLocation
	 *            Stores keystore path
	 * @param keystorePassword
	 *            Stores keystore password
	 * @param sslProtocol
	 *            Stores the ssl protocol details
	 * @param encryptPassword
	 *            Indicates whether password is encrypted or not
	 * 
	 * @return String message
	 * 
	 * @throws AdminException
	 */
	public String generateCSR(String alias, ServerMachine machine, String keystoreLocation, String keystorePassword, String sslProtocol,
			String encryptPassword) throws AdminException;

	/**
	 * Change password for a KeyStore.
	 * 
	 * @param machine
	 *            The machine for which the keystore password needs to be
	 *            changed.
	 * @param oldPassword
	 *            The existing keystore password.
	 * @param newPassword
	 *            The kystore password to be set.
	 * @param keystoreLocation
	 *            Stores keystore path
	 * @param keystoreType
	 *            Stores the keystore type
	 * 
	 * @return The status after changing password of the keystore.
	 * 
	 * @throws AdminException
	 */
	public String changeKeyStorePassword(ServerMachine machine, String oldPassword, String newPassword, String keystoreLocation, String keystoreType)
			throws AdminException;

	/**
	 * Copy keystore and certificate from one machine to another.
	 * 
	 * @param fromMachineID
	 *            Id of the machine from whom the keystore needs to be copied.
	 * @param toMachineID
	 *            Id of the machine to who the keystore needs to be copied.
	 * 
	 * @throws AdminException
	 */
	public void copyKeyStoreAndCerts(String fromMachineID, String toMachineID) throws AdminException;

	/**
	 * Copy keystore and certs item file in server/config folder.
	 * 
	 * @param dataStream
	 *            Input stream of the byte containing data.
	 * @param machine
	 *            The machine on which current configstore operates.
	 * @param resourceRelativeUri
	 *            Relative URI for the file to be created.
	 * @param createFile
	 *            true if file needs to be created otherwise false for creating
	 *            only directories.
	 */
	public void copyKeyStoreAndCerts(InputStream dataStream, ServerMachine machine, String resourceRelativeUri, boolean createFile)
			throws AdminException;

	/**
	 * Validate keystore existence from the file system of a machine.
	 * 
	 * @param machine
	 *            Check keystore for this input server machine
	 * @param keystoreLocation
	 *            Stores the keystore location
	 * @param keystorePassword
	 *            Stores the keystore password
	 * @param keystoreType
	 *            Stores the keystore type
	 * @param encryptPassword
	 *            Indicates whether password is required to encrypt or not
	 * @return True if keystore is valid, otherwise false
	 * @throws AdminException
	 *             If keystore is not valid.
	 */
	public boolean validateKeyStore(ServerMachine machine, String keystoreLocation, String keystorePassword, String keystoreType, boolean encryptPassword)
			throws AdminException;

	/**
	 * Updates web server SSL configurations for a server machine
	 * 
	 * @param sslCertificatePort
	 *            The SSL port at which the server must be fronted.
	 * 
	 * @param sslCertificateFileName
	 *            The server certificate file name
	 * 
	 * @param machine
	 *            The server machine to update.
	 * 
	 * @throws AdminException
	 */
	public void updateWebServerSSLConfig(int sslCertificatePort, String sslCertificateFileName, ServerMachine machine, String machineRoles,
			String encryptPassword) throws AdminException;

	/**
	 * Updates keystore path from the web server SSL configuration file.
	 * 
	 * @param keystoreLocation
	 *            Keystore path which is required to update in config store
	 * 
	 * @param machine
	 *            For which machine keystore path is to be updated in config
	 *            store
	 * 
	 * @throws AdminException
	 *             If are unable to update keystore path in web server SSL
	 *             config file
	 */
	public void updateWebServerKeystorePath(String keystoreLocation, ServerMachine machine) throws AdminException;

	/**
	 * Generates RSA public and private Keys and stores it in the config store.
	 * 
	 * 
	 * @throws AdminException
	 */
	public RSACrypto generateRSAkeys() throws AdminException;

	public RSACrypto storeRSAkeys(RSACrypto keys) throws AdminException;

	/**
	 * Removes RSA Keys from the config store.
	 * 
	 * @throws AdminException
	 */
	public void removeRSAKeys() throws AdminException;

	public RSACrypto getRSACryptoInstance() throws AdminException;

	public String getVersion() throws AdminException;

	public void putVersion(String version) throws AdminException;
}
