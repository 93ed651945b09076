package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerType;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;

/**
 * The site this machine belongs to: the connection to its config store and the
 * resource managers that work on it. One instance per process (or web app).
 */
public class SiteManager {

    /** Longest wait for a site, machine or cluster lock, in milliseconds. */
    public static long _maxLockWaitTime = 60000L;

    private final Logger logger = LoggerFactory.getAdminLogger();

    /**
     * This is null when not connected. It is guarded by this instance's lock: getInstance and
     * createSite lock on the instance, and the accessors are synchronized.
     */
    private ConfigStore configStore = null;
    /**
     * The two cached managers are built on first use. connect, reinitialize and disconnectFromSite
     * reset them, so they are rebuilt against the new store.
     */
    private PermissionManager permissionManager = null;
    private TokenManager adminTokenManager = null;

    /**
     * The single instance is created by class initialization on first use, from getInstance or
     * createSite.
     */
    private static class InstanceHolder {
        private static final SiteManager INSTANCE = new SiteManager();
    }

    private SiteManager() {
    }

    /**
     * Returns the site, connected to the config store named in the etc dir's
     * connection file when there is one.
     */
    public static SiteManager getInstance() {
        SiteManager site = InstanceHolder.INSTANCE;
        // The lock lets only one thread connect. Any other thread waits, then sees configStore
        // set.
        synchronized (site) {
            if (site.configStore == null && ConfigStoreFactory.isConnected()) {
                try {
                    site.connect(ConfigStoreFactory.getConfigStore());
                } catch (Exception e) {
                    // connect sets configStore before initializing the managers, so a failed
                    // connect is undone here. The next getInstance tries again.
                    site.configStore = null;
                    site.logger.debug(e);
                }
            }
        }
        return site;
    }

    /**
     * Creates a new site on this machine: the default connection and file-system config store,
     * the site key and password, RSA keys, the primary site administrator, the token, security and
     * web adaptor settings, the local machine,
     * the default cluster and a server directory of each type under the home folder.
     * A default config store that holds a site already is refused.
     */
    public static SiteManager createSite(String adminUser, String adminPassword) throws Exception {
        // This check comes before anything is written, so an existing site's store is never
        // changed.
        if (isSiteInDefaultStore()) {
            throw new AdminException("The config store in " + PathFinder.getDefaultConfigStoreDir(false)
                    + " already holds a site.");
        }
        ConfigStoreFactory.createDefaultConnection();
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        store.putSiteKey(UUID.randomUUID().toString());
        store.putSitePassword(UUID.randomUUID().toString());
        store.generateRSAkeys();
        store.putSuperUser(new User(adminUser, adminPassword));
        // An existing token config is kept; only a store without one gets a generated secret.
        if (store.getTokenManagerConfig() == null) {
            // The token manager reads its secret key and its expirations under the same hidden (empty)
            // property name and parses the expirations as numbers, so the secret is a random number.
            String secret = String.valueOf(1 + new SecureRandom().nextInt(Integer.MAX_VALUE - 1));
            // The secret ranges from 1 to 2147483646, because nextInt gives 0 to Integer.MAX_VALUE
            // - 2 and one is added. It is never 0 or negative.
            store.putTokenManagerConfig(new TokenManagerConfig(TokenManagerType.BUILTIN,
                    Collections.singletonMap("", secret)));
        }
        // security as a new site has it: token authentication by the server, built-in users and roles
        SecurityConfig security = new SecurityConfig();
        security.setAuthTier(AuthenticationTier.GIS_SERVER);
        security.setUserStoreConfig(new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null));
        security.setRoleStoreConfig(new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null));
        store.putSecurityConfig(security);
        // the key web adaptors share with the site, made as registerWebAdaptor makes it
        store.putWebAdaptorConfig(new WebAdaptorConfig(KeyGen.generateRandomAESKey()));
        store.putLogConfig(new LogConfig());

        SiteManager site = InstanceHolder.INSTANCE;
        synchronized (site) {
            // The site is connected before the machine, cluster and directory steps, so the
            // managers used below are bound to this store.
            site.connect(store);
        }

        // the local machine: its ports, its application server, then the site's record of it
        String machineName = IPUtil.getFQLocalHost();
        // This is null when admin.properties has no such setting.
        String siteUser = AdminProperties.get("");
        ServerMachineConfig config = new ServerMachineConfig(machineName);
        ServerMachineConfigurator.configure(config, null);
        ServerMachineConfigurator.initializeAppServer(config, siteUser, store.getSitePassword());
        ServerMachine machine = new ServerMachine(machineName);
        // Unlike enableSSLLocal, no default port applies here when the HTTP port is not positive.
        machine.setAdminURL("http://" + machineName + ":" + TomcatUtil.getHttpPortNumber() + "/admin");
        // Because the machine is recorded as stopped, synchronizeWithSiteLocal stops it until its
        // state becomes STARTED.
        machine.setConfiguredState(State.STOPPED);
        // registerServerMachineLocal first checks that the admin URL answers, which no web server does
        // before the node agent starts one, so the machine is recorded as that method records it.
        store.putServerMachine(machine);
        store.putServerMachineConfig(ServerMachineConfigurator.getServerMachineConfig());

        ClusterManager clusters = site.getClusterManager();
        Cluster cluster = clusters.getDefaultCluster();
        // The default cluster is created after connect, so the cluster manager works on the new
        // store.
        clusters.createCluster(cluster);

        // SystemManager.registerDirectory ends by clearing the REST cache over HTTP, which can't be sent
        // here (HttpUtil's charset name is hidden), so the directories are recorded as it records them.
        String home = PathFinder.getArcGISHomeDir() + File.separator + "directories";
        SystemManager system = site.getSystemManager();
        for (ServerDirectoryType type : ServerDirectoryType.values()) {
            // The lower-cased type name is both the directory's name and the last element of its
            // path under home/directories.
            String name = type.name().toLowerCase();
            ServerDirectory dir = new ServerDirectory(name, home + File.separator + name, type);
            // Existing folders are kept, and mkdirs' false result is not checked.
            new File(dir.getDirectoryPath()).mkdirs();
            system.stampServerDirectories(dir);
            store.putServerDir(dir);
        }
        return site;
    }

    /** True when this home's default config store holds a site. */
    public static boolean isSiteInDefaultStore() throws Exception {
        // This checks the default connection's store, even when this process is connected to a
        // different one.
        return ConfigStoreFactory.getConfigStore(ConfigStoreFactory.getDefaultConnection(true), true).siteKeyExists();
    }

    /** Connects to the store and initializes every resource manager with it. */
    private void connect(ConfigStore store) throws AdminException {
        // The store is set before the managers are initialized, so a manager that asks this site
        // for its store during initialize gets the new one.
        this.configStore = store;
        this.permissionManager = null;
        this.adminTokenManager = null;
        // Managers are initialized in array order, and a failing one stops the rest. createSite
        // then leaves configStore set, while getInstance clears it.
        for (ResourceManager manager : getResourceManagers()) {
            manager.initialize(store, this);
        }
        KmlContentManager.getInstance().initialize(store);
        // Logging is configured from the store only here; reinitialize does not do it.
        LogService.getService().configure(store.getLogConfig());
    }

    private ResourceManager[] getResourceManagers() throws AdminException {
        // A new array is built on each call. getServiceManager may throw, and then no manager is
        // touched.
        return new ResourceManager[] { getServerMachineManager(), getClusterManager(), getSystemManager(),
                getUploadsManager(), getDataspaceManager(), getServiceManager(), getExtensionManager(),
                AsyncJobsManager.getInstance(), getSecurityManager() };
    }

    /** Reconnects to the config store and refreshes every resource manager with it. */
    public synchronized void reinitialize() throws AdminException {
        try {
            // The connection is read again, so a changed connection file is picked up. Unlike
            // connect, the managers are refreshed rather than initialized.
            ConfigStore store = ConfigStoreFactory.getConfigStore();
            this.configStore = store;
            this.permissionManager = null;
            this.adminTokenManager = null;
            for (ResourceManager manager : getResourceManagers()) {
                manager.refresh(store);
            }
            KmlContentManager.getInstance().initialize(store);
        } catch (AdminException e) {
            // An AdminException passes through as is; any other failure is wrapped.
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /** Leaves the site: deletes the connection file and drops the connection. */
    public synchronized void disconnectFromSite() {
        try {
            // The connection file is deleted before the store disconnects. A failure in either
            // step is only logged, and the fields are cleared regardless.
            ConfigStoreFactory.deleteConfigStoreConnection();
            if (configStore != null) {
                configStore.disconnect();
            }
        } catch (Exception e) {
            logger.debug(e);
        }
        configStore = null;
        permissionManager = null;
        adminTokenManager = null;
    }

    /** Brings this machine in line with the site: fresh managers, its cluster's protocol, its configured state. */
    public void synchronizeWithSiteLocal(SyncWithSiteRequestParams params) throws AdminException {
        // Reinitializing first means the machine, cluster and state below come from the current
        // store.
        reinitialize();
        String machineName = IPUtil.getFQLocalHost();
        ServerMachine machine = configStore.getServerMachine(machineName);
        if (machine == null) {
            // An unregistered machine fails before anything is started or stopped.
            throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName));
        }
        Cluster cluster = getClusterManager().getClusterForMachine(machineName);
        // A machine in no cluster skips the protocol step but is still started or stopped.
        if (cluster != null) {
            getClusterManager().applyClusterProtocolLocal(cluster);
        }
        // Any state other than STARTED, null included, stops the machine.
        if (machine.getConfiguredState() == State.STARTED) {
            getServerMachineManager().startServerMachineLocal(params.deployServices);
        } else {
            getServerMachineManager().stopServerMachineLocal(params.deployServices);
        }
    }

    /** What a synchronization with the site does besides refreshing. */
    public class SyncWithSiteRequestParams {
        /** Deploy (or undeploy) the services along with starting (or stopping) the machine. */
        public boolean deployServices = true;
    }

    /** True when connected to a site's config store. */
    public synchronized boolean isSiteConfigured() {
        // The held store and the factory must agree, so a deleted connection file makes this false
        // even while a store is held.
        return configStore != null && ConfigStoreFactory.isConnected();
    }

    /** True when connected and this machine is registered with the site. */
    public synchronized boolean isSiteReady() {
        try {
            // Any error from the store counts as not ready.
            return isSiteConfigured() && configStore.siteKeyExists()
                    && configStore.existsServerMachine(IPUtil.getFQLocalHost());
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized ConfigStore getConfigStore() {
        return configStore;
    }

    public ServerMachineManager getServerMachineManager() {
        return ServerMachineManager.getInstance();
    }

    public ClusterManager getClusterManager() {
        return ClusterManager.getInstance();
    }

    public ServiceManager getServiceManager() throws AdminException {
        return ServiceManager.getInstance();
    }

    public SystemManager getSystemManager() {
        return SystemManager.getInstance();
    }

    public SiteSecurityManager getSecurityManager() {
        return SiteSecurityManager.getInstance();
    }

    public UploadsManager getUploadsManager() {
        return UploadsManager.getInstance();
    }

    public DataspaceManager getDataspaceManager() {
        return DataspaceManager.getInstance();
    }

    public ExtensionManager getExtensionManager() {
        return ExtensionManager.getInstance();
    }

    public AsyncJobsManager getAsyncJobsManager() {
        return AsyncJobsManager.getInstance();
    }

    /** The licence manager (the name as the callers spell it). */
    public LicenseManager getLicenseManger() {
        return LicenseManager.getInstance();
    }

    /** The site's permission manager, created on first use. */
    public synchronized PermissionManager getPermissionManager() throws AdminException {
        // The manager is created once and kept until the store changes.
        if (permissionManager == null) {
            try {
                permissionManager = SecurityFactory.newPermissionManager();
            } catch (Exception e) {
                throw new AdminException(e);
            }
        }
        return permissionManager;
    }

    /** The permission manager, reloaded from the store when the given version is no longer current. */
    public synchronized PermissionManager getPermissionManager(long etag) throws AdminException {
        PermissionManager manager = getPermissionManager();
        // Any mismatch reloads the same manager object in place. For example, a caller holding 5
        // while the current version is 6 gets a reload. A caller passing -1 while the version
        // cannot be read gets none.
        if (etag != getEtag()) {
            try {
                manager.initialize(configStore);
            } catch (AGSSecurityException e) {
                throw new AdminException(e);
            }
        }
        return manager;
    }

    /** The current version of the site's permissions, -1 when it cannot be read. */
    public synchronized long getEtag() {
        try {
            // The lock is reentrant, so callers that already hold it can call this.
            return getPermissionManager().getETag();
        } catch (Exception e) {
            // Any failure gives -1.
            return -1L;
        }
    }

    /** The token manager for the site's own (machine to machine) tokens, on the site's token config. */
    public synchronized TokenManager getAdminTokenManager() throws AdminException {
        if (adminTokenManager == null) {
            // The manager is built from the store's token config. A later change to that config is
            // seen only after connect or reinitialize resets this cache.
            TokenManager manager = new AGSTokenManager();
            try {
                manager.initialize(configStore.getTokenManagerConfig().getAllProperties(), null, null);
            } catch (AGSSecurityException e) {
                throw new AdminException(e);
            }
            adminTokenManager = manager;
        }
        return adminTokenManager;
    }

    /** Decrypts a string encrypted with the site's public RSA key. */
    public String decryptString(String string) throws AdminException {
        try {
            // Without a connected store this fails, and the failure arrives wrapped in an
            // AdminException.
            return getConfigStore().getRSACryptoInstance().decrypt(string);
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /** The site's public RSA key: its public exponent and modulus (hex), or null without a site. */
    public String[] getPublicAndModulus() {
        try {
            RSACrypto rsa = getConfigStore().getRSACryptoInstance();
            return new String[] { rsa.getPublicExponent(), rsa.getModulus() };
        } catch (Exception e) {
            // Any failure, including having no site, is logged at debug level and gives null.
            logger.debug(e);
            return null;
        }
    }
}
