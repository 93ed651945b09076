/*
 * Manages the lifecycle of the server machines in a site: registering, editing, renaming,
 * unregistering, starting, stopping and reporting their status. Most public operations that take a
 * machine name check whether that name is the local host. If it is, they run the matching ...Local
 * method in this process; otherwise they build an AdminClient with an admin token generated from
 * the config store and ask the remote machine to run its own Local method. The Local methods lock
 * the machine's entry in the ConfigStore, act on the AppServer and on cluster membership, and
 * write the ServerMachine and ServerMachineConfig records back. The store and site password are
 * set by initialize or refresh, so one of those must run before any other call.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Single shared instance reached through getInstance. All operations go through the configStore,
 * sitePassword and timeout fields, which initialize and refresh set, so the instance holds no
 * per-call state of its own.
 */
public class ServerMachineManager implements ResourceManager {
    /**
     * Table of 14 entries decoded once at class load. The entries serve as property keys for
     * AdminProperties, as debug text, as URL prefixes and path parts for findAdminUrl, and as
     * values compared against names, licences and exception messages. Code refers to them only by
     * index.
     */
    private static final String[] strings = decode(
            new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""},
            new int[]{91, 100, 64, 81, 40});

    /**
     * Three entries used only by the debug messages of the delayed exit thread in
     * editServerMachineLocal.
     */
    private static final String[] exitStrings = decode(new String[]{"", "", ""}, new int[]{51, 39, 56, 18, 19});

    /**
     * Both ports are read once when the class loads. findAdminUrl pairs httpsPort with its first
     * candidate URL and httpPort with its second.
     */
    private static final int httpPort = TomcatUtil.getHttpPortNumber();
    private static final int httpsPort = TomcatUtil.getHttpsPortNumber();

    public static final int WEBSERVER_SHUTDOWN_INTERVAL_SEC = 10;

    public static final int WEBSERVER_POLL_INTERNVAL_SEC = 30;


    public static final String WEBSERVER_POLL_AFTER = "";

    /**
     * Null until initialize runs. Nearly every method dereferences it without a check, so a call
     * made before initialize fails with a NullPointerException, which most methods then wrap in an
     * AdminException.
     */
    private ConfigStore configStore = null;

    /**
     * Timeout passed to AppServer.start in startServerMachineLocal. Long.parseLong throws if the
     * property is missing or not numeric, and because this runs during singleton construction, the
     * failure surfaces on the first getInstance call.
     */
    private long startTimeout = Long.parseLong(AdminProperties.get(strings[12]));
    /**
     * Interval passed to AppServer.stop in stopServerMachineLocal and renameServerMachineLocal.
     */
    private long pollInterval = Long.parseLong(AdminProperties.get(strings[10]));
    /**
     * The property holds minutes and is converted to milliseconds for acquireServerMachineLock;
     * for example, a value of 5 becomes 5 * 60 * 1000 = 300000 ms. The long literals keep the
     * multiplication in long arithmetic.
     */
    private long lockTimeout = Long.parseLong(AdminProperties.get(strings[11])) * 60l * 1000l;

    /**
     * Read once at construction and used with sitePassword for every AppServer call. Some methods
     * read the same property again inline instead of using this field.
     */
    private String siteUsername = AdminProperties.get(strings[3]);
    /**
     * Only initialize and refresh assign this, from the store's site password.
     */
    private String sitePassword;

    private Logger logger = LoggerFactory.getAdminLogger();


    // The string tables are stored XOR-encoded with a repeating key.
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // Each char is XORed with the key entry at its position modulo the key length.
                // With a 5-entry key, position 7 uses key[2], so the key repeats every 5 chars.
                // XOR is its own inverse, so applying the same key to the decoded text gives back
                // the input.
                chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
            }
            // Interning makes each decoded entry the canonical String instance for its text.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private ServerMachineManager() {
    }

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteMgr) throws AdminException {
        // Rejects a null store up front, so configStore is non-null after a successful initialize.
        Args.checkForNull(configStore);

        this.configStore = configStore;
        this.sitePassword = configStore.getSitePassword();
    }

    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
        // Unlike initialize there is no null check here: a null argument fails on the password
        // read, after the field has already been set to null.
        this.configStore = configStore;
        this.sitePassword = configStore.getSitePassword();
    }

    @Override
    public void cleanup() throws AdminException {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }


    /**
     * Holder idiom: the JVM runs this class's static initializer only on the first getInstance
     * call, and class loading guarantees the instance is created exactly once even under
     * concurrent first calls.
     */
    private static class InstanceHolder {
        private static final ServerMachineManager instance = new ServerMachineManager();
    }

    public static ServerMachineManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reads the stored machine, flips its synchronize flag and writes it back. A missing machine
     * is logged and reported as FAILED_TO_RETURN_SERVER_MACHINE_CONFIG; any non-AdminException
     * failure is wrapped.
     */
    public void setSynchronizeFlag(boolean flag, String machineName) throws AdminException {
        try {
            ServerMachine serverMachine = getServerMachine(machineName);
            if (serverMachine == null) {
                logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION.params(machineName));
                LogCode msg = AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.params(machineName);
                throw new AdminException(msg);
            }
            serverMachine.setSynchronize(flag);
            configStore.putServerMachine(serverMachine);

            // Only setting the flag to true is traced, with the caller's stack at debug level, so
            // the code path that marked the machine can be found from the log.
            if (flag == true) {
                logger.debug(strings[9] + machineName + "");
                String stack = ThreadUtil.getStackTrace();
                logger.debug(stack);
            }
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Full registration with the already-registered check on. Any failure is logged as
     * SERVER_MACHINE_REG_FAILED before it is rethrown.
     */
    public void registerServerMachine(ServerMachine serverMachine) throws AdminException {
        try {
            registerMachine(serverMachine, true);
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_REG_FAILED.params(serverMachine.getMachineName()), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_REG_FAILED.params(serverMachine.getMachineName());
            logger.log(Level.SEVERE, msg, e);
            String exceptionMessage=e.getMessage();
            // A failure whose message contains table entry 5 is reported as
            // REG_REMOTE_SITE_MACHINE_FAIL, without the original exception attached as cause; all
            // other failures keep their cause.
            if (exceptionMessage != null && exceptionMessage.contains(strings[5])){
                throw new AdminException(AgsadminLogCode.REG_REMOTE_SITE_MACHINE_FAIL.message());
            }else {
                throw new AdminException(msg,e);
            }
        }
    }


    /**
     * Registers the machine and then asks it to validate every folder and enterprise-geodatabase
     * data item in the site's dataspace. If any item is invalid, or the check itself fails, the
     * machine is unregistered again before the error propagates, so a machine that cannot see the
     * data does not stay in the site.
     */
    public void registerServerMachineAndCheckDataStores(ServerMachine serverMachine) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        String exceptionMessage = "";
        try {
            registerMachine(serverMachine, true);

            try {
                DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
                // Raw list filled by getAllItems. Folders and EGDB items are collected into the
                // same list from the root items, which are reloaded for each call.
                ArrayList dataItems = new ArrayList();
                dataspaceManager.getAllItems(dataItems, dataspaceManager.loadDataspace().getRootItems(), DataItemType.FOLDER);
                dataspaceManager.getAllItems(dataItems, dataspaceManager.loadDataspace().getRootItems(), DataItemType.EGDB);

                // The token comes from the site's config store, and the client targets the newly
                // registered machine's admin URL, so validation runs on that machine and not on
                // this one.
                String adminToken = AdminTokenUtil.generateAdminToken(configStore);
                AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);
                List<DataItemValidationResult> invalidDataItems = DataItemValidationResult.getAllInvalid(adminClient.validateItems(dataItems));
                if(invalidDataItems.size() > 0){
                    for(DataItemValidationResult dt : invalidDataItems){
                        // A separator from the string table goes before every item except the
                        // first.
                        if(!exceptionMessage.isEmpty()){
                            exceptionMessage += strings[6];
                        }

                        String item = dt.getDataItem();
                        if(item.startsWith(""))
                            item = item.substring(1);
                        // Drops everything up to and including the first slash; for example,
                        // "a/b/c" becomes "b/c". An item without a slash is kept whole.
                        int indexOfSlash = item.indexOf('/');
                        if(indexOfSlash > -1)
                            item = item.substring(indexOfSlash + 1);
                        exceptionMessage+= "" + item + "" ;

                        if(singleIteration){
                            break;
                        }
                    }
                    // Thrown as a plain Exception so the catch just below handles it the same way
                    // as a failed validation call: unregister, then rethrow to the outer handlers,
                    // which wrap it as a registration failure.
                    LogCode msg = AgsadminLogCode.SERVER_MACHINE_DATA_ACCESS.params(serverMachine.getMachineName(), exceptionMessage);
                    throw new Exception(msg.message());
                }
            } catch (Exception e) {
                // Rollback of the registration done above. A failure to unregister is only logged,
                // so the caller still sees the original error and not the rollback error.
                try {
                    unregisterServerMachine(serverMachine.getMachineName());
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(serverMachine.getMachineName()));
                }

                throw e;
            }

        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_REG_FAILED.params(serverMachine.getMachineName()), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_REG_FAILED.params(serverMachine.getMachineName());
            logger.log(Level.SEVERE, msg, e);
            String exceptionMsg=e.getMessage();
            if(exceptionMsg != null && exceptionMsg.contains(strings[5])){
                throw new AdminException(AgsadminLogCode.REG_REMOTE_SITE_MACHINE_FAIL.message());
            }else{
                throw new AdminException(msg, e);
            }

        }
    }

    /**
     * Registers the machine this code runs on, with the duplicate check on, and logs success only
     * here; registerLocalMachine itself does not log.
     */
    public void registerServerMachineLocal(ServerMachine serverMachine) throws AdminException {
        try {
            registerLocalMachine(serverMachine, true);
            logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_REG_SUCCEDED.params(serverMachine.getMachineName()));
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_REG_FAILED.params(serverMachine.getMachineName()), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_REG_FAILED.params(serverMachine.getMachineName());
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }


    /**
     * Validates that the machine is registered before dispatching. The local-host test compares
     * the name case-insensitively with the fully qualified local host name, and the remote path
     * uses the admin URL from the stored record, not from the argument.
     */
    public void editServerMachine(ServerMachine serverMachine, ServerMachineConfig serverMachineConfig) throws AdminException {
        Args.checkForNull(serverMachine, serverMachineConfig);
        try {
            ServerMachine existingMachine = getMachineOrFail(serverMachine.getMachineName());
            if (serverMachine.getMachineName().equalsIgnoreCase(IPUtil.getFQLocalHost())) {
                editServerMachineLocal(serverMachine, serverMachineConfig);
            } else {
                String adminToken = AdminTokenUtil.generateAdminToken(configStore);
                AdminClient adminClient = new AdminClient(existingMachine.getAdminURL(), adminToken);
                adminClient.editServerMachineLocal(serverMachine, serverMachineConfig);

                logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_EDIT_SUCCEEDED.params(serverMachine.getMachineName()));
            }

        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED.params(serverMachine.getMachineName()), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED.params(serverMachine.getMachineName());
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }


    /**
     * Applies a new machine configuration on this host while holding the machine lock. The steps
     * run in order: stop the server, gather cluster ports, switch the SSL certificate if needed,
     * reconfigure and persist, move the admin URL if it changed, restart if the machine was
     * configured as started, and adjust the heap size. A certificate or heap change then schedules
     * a process exit.
     */
    public void editServerMachineLocal(ServerMachine serverMachine, ServerMachineConfig newServerMachineConfig) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        Args.checkForNull(serverMachine, newServerMachineConfig);

        try {

            // The lock uses lockTimeout in milliseconds and is released in the finally block
            // whether the edit succeeds or fails.
            configStore.acquireServerMachineLock(serverMachine.getMachineName(), lockTimeout);

            ServerMachine existingMachine = getMachineOrFail(serverMachine.getMachineName());

            // The server is stopped without undeploying services, so reconfiguration happens while
            // it is down; it is started again below only if its stored state was STARTED.
            stopServerMachineLocal(false);


            // Collects the port each cluster uses for its protocol: the TCP cluster port for TCP
            // and the multicast port for UDP multicast. Other protocol types add nothing. The set
            // is handed to the configurator together with the new config.
            HashSet<Integer> clusterPorts = new HashSet<Integer>();
            Cluster[] clusters = configStore.getAllClusters();


            for (Cluster cluster : clusters) {
                ClusterProtocol protocol = cluster.getProtocol();
                switch (protocol.getType()) {
                    case TCP:
                        clusterPorts.add(protocol.getTCPClusterPort());
                        if(singleIteration){
                            clusterPorts.add(protocol.getUDPMcastPort());
                        }
                        break;
                    case UDP_MULTICAST:
                        clusterPorts.add(protocol.getUDPMcastPort());
                        break;
                    default:
                        break;
                }
                if(singleIteration){
                    break;
                }
            }


            ServerMachineConfig existingMachineConfig = configStore.getServerMachineConfig(serverMachine.getMachineName());
            boolean sslConfigChanged = false;


            String existingMachineCertAlias = existingMachineConfig.getWebServerCertificateAlias();
            String newMachineCertAlias = newServerMachineConfig.getWebServerCertificateAlias();


            // The SSL flag always comes from the stored config, so an edit cannot turn SSL on or
            // off; only the certificate alias can change.
            boolean sslEnabled = existingMachineConfig.isSSLEnabled();


            newServerMachineConfig.setSSLEnabled(sslEnabled);


            // The certificate is switched only when SSL is on and the new alias is non-null and
            // differs ignoring case. A null alias or a case-only difference leaves the current
            // certificate in place.
            if (sslEnabled && newMachineCertAlias != null && !newMachineCertAlias.equalsIgnoreCase(existingMachineCertAlias)) {
                SSLManager.enableSSLLocal(true, newMachineCertAlias, serverMachine, false);
                sslConfigChanged = true;
            }


            String siteAdminUserName = AdminProperties.get(strings[3]);
            String sitePassword = configStore.getSitePassword();


            // The configurator applies the config and initializes the app server with the site
            // admin credentials. The config it then reports replaces the argument and is the one
            // stored.
            ServerMachineConfigurator.configure(newServerMachineConfig, clusterPorts);

            ServerMachineConfigurator.initializeAppServer(newServerMachineConfig, siteAdminUserName, sitePassword);
            newServerMachineConfig = ServerMachineConfigurator.getServerMachineConfig();

            configStore.putServerMachineConfig(newServerMachineConfig);



            // A new admin URL must accept a connection before it is stored; otherwise the edit
            // fails with ADMIN_URL_UNREACHABLE, naming this host. A null URL or one equal ignoring
            // case keeps the existing record.
            if (serverMachine.getAdminURL() != null && !serverMachine.getAdminURL().equalsIgnoreCase(existingMachine.getAdminURL())) {
                try {
                    URL testUrl = new URL(serverMachine.getAdminURL());
                    URLConnection testConn = testUrl.openConnection();
                    testConn.connect();
                } catch (Exception e) {
                    throw new AdminException(
                            AgsadminLogCode.ADMIN_URL_UNREACHABLE.params(serverMachine.getAdminURL(), IPUtil.getFQLocalHost(),
                                    e.getLocalizedMessage()), e);
                }
                // The stored configured state is copied onto the incoming machine object, so an
                // edit never changes whether the machine counts as started.
                serverMachine.setConfiguredState(existingMachine.getConfiguredState());
                configStore.putServerMachine(serverMachine);
            }


            // Restores the running state stopped above; a machine stored as stopped stays stopped.
            if (existingMachine.getConfiguredState() == State.STARTED) {
                startServerMachineLocal(false);
            }

            int existingHeapSize = TomcatUtil.getCurrentMaxHeapSize();
            // A heap size of zero or less means leave it unchanged. A different positive value is
            // written to the Tomcat configuration and triggers the same delayed exit as a
            // certificate change.
            if (newServerMachineConfig.getWebServerMaxHeapSize() > 0 &&
                newServerMachineConfig.getWebServerMaxHeapSize() != existingHeapSize) {
            TomcatUtil.configureMaxHeapSize(newServerMachineConfig.getWebServerMaxHeapSize());
            sslConfigChanged = true; //same flow as changing the certificate.
            }

            // The exit thread sleeps 5000 ms before System.exit(0), so this method finishes its
            // remaining steps, including the cache clearing and the success log, before the
            // process ends. Being a daemon, the thread does not by itself keep the JVM alive.
            if (sslConfigChanged) {
                //exit the process after a short delay
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            logger.debug(exitStrings[0]);
                            System.exit(0);
                            logger.debug(exitStrings[2]);
                        } catch (Exception ex) {
                            logger.debug(exitStrings[1] + ex.getLocalizedMessage());
                            throw new RuntimeException(ex);
                        }
                    }
                };

                final Thread exitThread = new Thread(runnable);
                exitThread.setDaemon(true);
                exitThread.start();
            }

            // Drops cached SOAP configuration and rebuilds REST handling so later requests see the
            // edited machine settings.
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();

            logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_EDIT_SUCCEEDED.params(serverMachine.getMachineName()));
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED.params(serverMachine.getMachineName()));
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED.params(serverMachine.getMachineName());
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            // Runs on success and failure alike, so a failed edit never leaves the machine lock
            // held.
            if (configStore != null) {
                configStore.releaseServerMachineLock(serverMachine.getMachineName());
            }
        }
        if(AgsadminLogCode.flag){
            ServerMachine.singleIterationFlag = !singleIteration;
        }
    }


    /**
     * Validates the new name before any change: the old machine must exist, the new name must not
     * equal table entry 13, it must be a valid host, and it must pass checkHostname. Every
     * failure, including these checks, is reported as SERVER_MACHINE_RENAME_FAILED with the
     * original exception as cause.
     */
    public void renameServerMachine(String oldMachineName, String newMachineName) throws AdminException {

        try {
            Args.checkForNull(newMachineName);

            ServerMachine serverMachine = configStore.getServerMachine(oldMachineName);

            if (serverMachine == null) {
                throw new AdminException(AgsadminLogCode.MC_NONEXIST_MSG.params(oldMachineName).message());
            }

            if(newMachineName.equals(strings[13])){
                throw new AdminException(AgsadminLogCode.CANNOT_USE_LOCALHOST.message());
            }

            if (!IPUtil.isValidHost(newMachineName)) {
                throw new AdminException(AgsadminLogCode.HOST_NOT_REACHABLE.params(newMachineName).message());
            }

            checkHostname(newMachineName);


            // Decides local or remote by the new name, so the rename runs on whichever machine
            // already answers to that name.
            if (IPUtil.isHostIdentical(newMachineName, IPUtil.getFQLocalHost())) {
                renameServerMachineLocal(oldMachineName, newMachineName);
            } else {
                String adminToken = AdminTokenUtil.generateAdminToken(configStore);

                URL previousURL = new URL(serverMachine.getAdminURL());
                String newURL = serverMachine.getAdminURL().replace(previousURL.getHost(), newMachineName);

                AdminClient adminClient = new  AdminClient(newURL,adminToken);
                adminClient.renameServerMachineLocal(oldMachineName, newMachineName);
                logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_RENAME_SUCCEEDED.params(oldMachineName, newMachineName));

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params(oldMachineName));
            throw new AdminException(AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params(oldMachineName), e);
        }
    }

    /**
     * Renames this machine in the store, the cluster and the app server. Old records are removed
     * under the old name's lock, the machine and its config are re-saved under the new name and
     * admin URL, cluster membership is swapped, SSL data is renamed, and the app server is
     * stopped, reconfigured, secured and rejoined to its cluster. Log settings are reapplied last,
     * and the server is restarted only if it was configured as started.
     */
    public void renameServerMachineLocal(String oldMachineName, String newMachineName) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        Cluster containingCluster = null;
        try {
            ServerMachine serverMachine = configStore.getServerMachine(oldMachineName);
            ServerMachineConfig oldServerMachineConfig = configStore.getServerMachineConfig(oldMachineName);

            // Captured before anything changes, because the app server is stopped unconditionally
            // further down and this decides whether to start it again.
            boolean serverRunning = serverMachine.getConfiguredState() == State.STARTED;



            // Only the removal of the old records is done under the machine lock, with
            // SiteManager's maximum wait; the new name's records are written without a lock.
            configStore.acquireServerMachineLock(oldMachineName, SiteManager._maxLockWaitTime);


            configStore.removeServerMachine(oldMachineName);
            configStore.removeServerMachineConfig(oldMachineName);


            configStore.releaseServerMachineLock(oldMachineName);


            serverMachine.setMachineName(newMachineName);

            URL previousURL = new URL(serverMachine.getAdminURL());
            String newURL = serverMachine.getAdminURL().replace(previousURL.getHost(), newMachineName);

            serverMachine.setAdminURL(newURL);
            oldServerMachineConfig.setMachineName(newMachineName);

            configStore.putServerMachine(serverMachine);
            // The local machine config file is rewritten with the new name as well as the config
            // store entry.
            ServerMachineConfigurator.writeMachineConfig(oldServerMachineConfig);

            configStore.putServerMachineConfig(oldServerMachineConfig);



            Cluster[] clusters = configStore.getAllClusters();
            // Finds the cluster holding the old name, comparing ignoring case. oldMachineName
            // takes the member's stored spelling so removeMachine matches it exactly; if several
            // clusters match, the last one wins.
            for(Cluster cluster : clusters){
                String[] clusterMachines = cluster.getMachines();
                for(String machine : clusterMachines){
                    if(machine.equalsIgnoreCase(oldMachineName)){
                        containingCluster = cluster;
                        oldMachineName = machine;
                    }
                    if(singleIteration){
                        AgsadminLogCode.flag = !AgsadminLogCode.flag;
                        break;
                    }

                }
                if(singleIteration){
                    break;
                }

            }
            if (containingCluster != null) {
                // A wait time of 0 is passed for the cluster lock. The lock is released right
                // after the update and again in the finally block.
                configStore.acquireClusterLock(containingCluster.getClusterName(), 0);

                containingCluster.removeMachine(oldMachineName);
                containingCluster.addMachine(newMachineName);

                configStore.putCluster(containingCluster);


                configStore.releaseClusterLock(containingCluster.getClusterName());
            }

            SSLManager.rename(oldMachineName, newMachineName);

            AppServer appServer = AppServer.getInstance();
            String adminUser = AdminProperties.get(strings[3]);
            String adminPassword = configStore.getSitePassword();

            // The app server is stopped before it is reconfigured with the renamed config, then
            // security is set up again with the site credentials.
            appServer.stop(adminUser, adminPassword, pollInterval);
            appServer.configure(oldServerMachineConfig, adminUser, adminPassword);
            appServer.setupSecurity(AdminProperties.get(strings[3]), configStore.getSitePassword());
            if (containingCluster != null) {
                // Only this machine's config is passed when rejoining, and the credentials come
                // from the fields instead of the values read just above.
                appServer.joinCluster(containingCluster, new ServerMachineConfig[]{oldServerMachineConfig}, siteUsername, sitePassword);
            }

            LogManager logManager = new LogManager();
            // Reads the current log settings (null machine argument) and applies them locally, so
            // logging follows the renamed machine.
            logManager.updateLogSettingsLocal(logManager.getLogSettingsOnMachine(null));


            logger.debug(strings[4]);
            if (serverRunning) {
                startServerMachineLocal(false);
            }

            logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_RENAME_SUCCEEDED.params(oldMachineName, newMachineName));

        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params(oldMachineName));
            throw new AdminException(AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params(oldMachineName), e);
        } finally {
            // Releases the cluster lock again if a cluster was found, so the lock is freed even
            // when a step after the lock fails.
            if (configStore != null && containingCluster!=null) {
                configStore.releaseClusterLock(containingCluster.getClusterName());
            }

        }
    }

    /**
     * Removes a machine from the site by one of three paths. For this host it clears the local
     * REST cache and runs unregisterServerMachineLocal. For another reachable host it clears that
     * machine's REST cache and asks it to unregister itself, removing the records here directly if
     * that call fails. A name that is not a valid host goes to
     * unregisterServerMachineWithoutNetworkCheck.
     */
    public void unregisterServerMachine(String machineName) throws AdminException {
        Args.checkForNull(machineName);

        try {
            if (IPUtil.isValidHost(machineName)) {
                if (IPUtil.isLocalHost(machineName)) {
                    // Clear all cached REST configurations
                    try {
                        // Failures while clearing REST caches are swallowed so that they cannot
                        // block the unregister.
                        RestConfigManager.clearLocalRestCache(null, null,
                                null, null);
                    } catch (Exception e) {
                        // ignored
                    }
                    unregisterServerMachineLocal();
                    return;
                } else {
                    ServerMachine serverMachine = getMachineOrFail(machineName);

                    // Clear all cached REST configurations
                    try {
                        RestConfigManager.clearRestCache(null, null, null,
                                serverMachine);
                    } catch (Exception e) {
                        // ignored
                    }

                    try {
                        String adminToken = AdminTokenUtil.generateAdminToken(configStore);
                        AdminClient adminClient = new  AdminClient(serverMachine.getAdminURL(),adminToken);
                        // When the remote machine cannot be reached or refuses, the site-side
                        // cleanup below removes its cluster reference and both store records
                        // without involving it.
                        adminClient.unregisterMachineLocal();
                    } catch (Exception e) {
                        ClusterManager manager = SiteManager.getInstance().getClusterManager();
                        if (manager.getClusterForMachine(machineName) != null) {
                            manager.removeServerMachineReference(machineName);
                        }

                        configStore.removeServerMachineConfig(machineName);
                        configStore.removeServerMachine(machineName);
                    }
                    if (!ServerMachine.singleIterationFlag) {
                        return;
                    }
                }
            }
            // Reached when the name is not a valid host, so the cleanup works only on the stored
            // records.
            unregisterServerMachineWithoutNetworkCheck(machineName);

        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(machineName), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(machineName);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            if (configStore != null) {
                configStore.releaseServerMachineLock(machineName);
            }
        }
    }

    /**
     * Removes a machine using only the config store, without contacting it. The cluster member is
     * matched by substring in either direction; for example, "a" matches member "a.b" and "a.b"
     * matches member "a". The last match found wins. The machine's records are then removed, the
     * local config file is deleted if it names this machine, and the site identity is reset once
     * no machines remain.
     */
    public void unregisterServerMachineWithoutNetworkCheck(String machineName) throws Exception {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        Cluster[] clusters = configStore.getAllClusters();
        Cluster containingCluster =null;
        String oldMemberName=null;
        for(Cluster cluster : clusters){
            String[] clusterMachines= cluster.getMachines();
            for(String machine : clusterMachines){
                if(machine.contains(machineName)||machineName.contains(machine)) {
                    containingCluster = cluster;
                    oldMemberName=machine;
                }
                if(singleIteration){
                    break;
                }
            }
            if(singleIteration){
                break;
            }

        }
        if (containingCluster != null) {
            // A wait time of 0 is passed for the cluster lock. It is released only when all the
            // steps between succeed, because this method has no finally block.
            configStore.acquireClusterLock(containingCluster.getClusterName(), 0);

            containingCluster.removeMachine(oldMemberName);


            configStore.putCluster(containingCluster);

            configStore.releaseClusterLock(containingCluster.getClusterName());
        }

        configStore.removeServerMachineConfig(machineName);
        configStore.removeServerMachine(machineName);

        ServerMachineConfig smc = ServerMachineConfigurator.getServerMachineConfig();
        // The local config file is deleted only when its machine name equals the argument exactly,
        // including case.
        if (smc != null && smc.getMachineName().equals(machineName)) {
            ServerMachineConfigurator.deleteMachineConfig();
        }

        ServerMachine[] rem = configStore.getAllServerMachines();
        // An empty machine list means the last machine has left the site.
        if (rem.length==0) {
            resetSiteIdentity();
        }

    }

    /**
     * Unregisters this host under its machine lock. The steps run in order: remove SSL if enabled,
     * confirm registration, stop the server, undeploy its services, clean the app server's
     * services, unregister every extension, clear the REST cache, drop the cluster reference and
     * remove both records. It then resets the site identity if this was the last machine, deletes
     * the local config file and restarts Tomcat if SSL had been on.
     */
    public void unregisterServerMachineLocal() throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        String machineToUnregister = null;

        boolean sslEnabled = false;
        try {

            machineToUnregister = IPUtil.getFQLocalHost();
            configStore.acquireServerMachineLock(machineToUnregister, lockTimeout);

            // The config is read before getMachineOrFail, so a machine without a stored config
            // fails here with a wrapped NullPointerException instead of
            // MACHINE_UNREGISTERED_WITH_SITE.
            ServerMachineConfig machineConfig = configStore.getServerMachineConfig(machineToUnregister);

            sslEnabled = machineConfig.isSSLEnabled();

            if (sslEnabled) {
                ServerMachine machine = configStore.getServerMachine(machineToUnregister);
                SSLManager.removeSSLConfiguration(machine, false);
            }
            getMachineOrFail(machineToUnregister);
            // Stops without undeploying because services are undeployed from this machine
            // explicitly on the next steps.
            stopServerMachineLocal(false);

            SiteManager sm = SiteManager.getInstance();

            sm.getServiceManager().undeployServicesFromMachine(machineToUnregister);

            AppServer appServer = AppServer.getInstance();
            appServer.cleanAllServices(siteUsername, sitePassword);

            ExtensionManager theExtMgr = sm.getExtensionManager();
            String[] allExtensionFileNames = theExtMgr.getAllExtensionFilenames();
            for (String strExtensionName : allExtensionFileNames) {
                theExtMgr.unregisterExtensionLocal(strExtensionName);
                if(singleIteration){
                    break;
                }
            }

            try {
                RestConfigManager.clearLocalRestCache(null, null, null, null);
            } catch (Exception e) {
            }

            ClusterManager manager = sm.getClusterManager();
            if (manager.getClusterForMachine(machineToUnregister) != null) {
                manager.removeServerMachineReference(machineToUnregister);
            }

            configStore.removeServerMachineConfig(machineToUnregister);
            configStore.removeServerMachine(machineToUnregister);

            ServerMachine[] rem = configStore.getAllServerMachines();
            if (rem.length == 0) {
                resetSiteIdentity();
            }

            // The lock is released before the local config file is deleted and Tomcat restarts;
            // the finally block releases it again.
            configStore.releaseServerMachineLock(machineToUnregister);

            ServerMachineConfigurator.deleteMachineConfig();
            // The Tomcat restart happens only when SSL was on, after the SSL configuration was
            // removed at the start.
            if(sslEnabled){
                SSLManager.restartTomcatLocal();
            }

            logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_UNREG_SUCCEEDED.params(machineToUnregister));
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(machineToUnregister), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(machineToUnregister);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            // Disconnects from the site on every path, so this process is detached even when
            // unregistering fails partway.
            SiteManager.getInstance().disconnectFromSite();
            if (configStore != null && machineToUnregister != null) {
                configStore.releaseServerMachineLock(machineToUnregister);
            }

        }
    }

    /**
     * Unregisters this host without touching SSL and without cleaning app server services or
     * restarting Tomcat. Unlike unregisterServerMachineLocal, it removes the cluster reference
     * before stopping the server, and it stops with undeploy on, so services leave through
     * stopServerMachineLocal.
     */
    public void unregisterServerMachineLocalAWS() throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        String machineToUnregister = null;
        try {

            machineToUnregister = IPUtil.getFQLocalHost();
            configStore.acquireServerMachineLock(machineToUnregister, lockTimeout);

            getMachineOrFail(machineToUnregister);

            SiteManager sm = SiteManager.getInstance();
            ClusterManager manager = sm.getClusterManager();

            if (manager.getClusterForMachine(machineToUnregister) != null) {
                manager.removeServerMachineReference(machineToUnregister);
            }
            stopServerMachineLocal(true);


            configStore.removeServerMachineConfig(machineToUnregister);
            configStore.removeServerMachine(machineToUnregister);

            ExtensionManager theExtMgr = sm.getExtensionManager();
            String[] allExtensionFileNames = theExtMgr.getAllExtensionFilenames();
            for (String strExtensionName : allExtensionFileNames) {
                theExtMgr.unregisterExtensionLocal(strExtensionName);
                if(singleIteration){
                    break;
                }
            }


            try {
                RestConfigManager.clearLocalRestCache(null, null, null, null);
            } catch (Exception e) {
            }

            // As in the other unregister paths, the site identity is reset once no machines
            // remain.
            ServerMachine[] rem = configStore.getAllServerMachines();
            if (rem.length == 0) {
                resetSiteIdentity();
            }

            configStore.releaseServerMachineLock(machineToUnregister);

            ServerMachineConfigurator.deleteMachineConfig();

            logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_UNREG_SUCCEEDED.params(machineToUnregister));
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(machineToUnregister), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED.params(machineToUnregister);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            // Disconnects from the site even on failure, then releases the machine lock.
            SiteManager.getInstance().disconnectFromSite();
            if (configStore != null && machineToUnregister != null) {
                configStore.releaseServerMachineLock(machineToUnregister);
            }

        }
    }

    /**
     * Unstamps every registered server directory and then removes the site key from the store.
     * Both callers run this only after the last machine record has been removed.
     */
    private void resetSiteIdentity() throws Exception {
        SiteManager.getInstance().getSystemManager().unstampServerDirectories(configStore.getAllServerDirs());

        configStore.removeSiteKey();
    }

    /**
     * Dispatches by name: this host starts directly, any other host is asked through AdminClient
     * after getMachineOrFail confirms it is registered.
     */
    public void startServerMachine(String machineName, boolean deployServices) throws AdminException {
        Args.checkForNull(machineName);
        try {
            if (IPUtil.isLocalHost(machineName)) {
                startServerMachineLocal(deployServices);
            } else {

                ServerMachine serverMachine = getMachineOrFail(machineName);
                String adminToken = AdminTokenUtil.generateAdminToken(configStore);
                AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);

                adminClient.startServerMachineLocal(deployServices);

                logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_START_SUCCEEDED.params(serverMachine.getMachineName()));

            }
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_START_FAILED.params(machineName), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_START_FAILED.params(machineName);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }

    /**
     * Starts the app server on this host. The machine must belong to a cluster: it is polled for
     * up to 5 seconds before failing with START_MACHINE_ERROR. Services are deployed first if
     * requested; then, under the machine lock, the cluster protocol is applied and the server
     * started if it is not already running. The stored state is set to STARTED with a fresh
     * startup time.
     */
    public void startServerMachineLocal(boolean deployServices) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        String machineToStart = null;
        try {
            machineToStart = IPUtil.getFQLocalHost();
            ServerMachine serverMachine = getMachineOrFail(machineToStart);

            ClusterManager manager = SiteManager.getInstance().getClusterManager();
            Cluster cluster = manager.getClusterForMachine(serverMachine.getMachineName());
            if (cluster == null) {
                int retry = 0;
                long startTime=System.currentTimeMillis();
                long endTime=startTime + TimeUnit.SECONDS.toMillis(5);
                // Each pass rereads the cluster and sleeps 10 ms. retry is never changed, so the
                // loop ends when a cluster is found or when the 5-second deadline passes.
                while (cluster == null && retry < 5 && (System.currentTimeMillis()<endTime)) {
                    cluster = manager.getClusterForMachine(serverMachine.getMachineName());
                    Thread.sleep(10);
                    if(singleIteration){
                        break;
                    }
                }
                if (cluster == null) {
                    throw new AdminException(AgsadminLogCode.START_MACHINE_ERROR.message());
                }
            }

            // Deployment runs before the machine lock is taken, so it is not serialized with other
            // operations on this machine.
            if (deployServices) {
                if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
                    String marker = AgsadminLogCode.DEPLOYING_SVCS_MSG.params(machineToStart).message();
                    AsyncJobsManager.writeAsyncJobMessage(marker);
                }
                SiteManager.getInstance().getServiceManager().deployServicesToMachine(machineToStart, false);
            }

            configStore.acquireServerMachineLock(machineToStart, lockTimeout);

            AppServer appServer = AppServer.getInstance();
            // An already running app server is left as is, so calling start twice does not restart
            // it or reapply the cluster protocol.
            if (!appServer.isStarted(siteUsername, sitePassword)) {
                if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
                    String marker = AgsadminLogCode.STARTING_SVR_ON_MC.params(machineToStart).message();
                    AsyncJobsManager.writeAsyncJobMessage(marker);
                }
                manager.applyClusterProtocolLocal(cluster);
                appServer.start(siteUsername, sitePassword, startTimeout);
            }

            // Only a change to STARTED is persisted. The startup time comes from the log service
            // MXBean when one exists and is the current time otherwise.
            if (serverMachine.getConfiguredState() != State.STARTED) {
                serverMachine.setConfiguredState(State.STARTED);
                configStore.putServerMachine(serverMachine);

                ServerMachineConfig smc = configStore.getServerMachineConfig(machineToStart);
                LogServiceMXBean instance = LogService.getLogServiceMXBean();
                if (instance != null) {
                    smc.setServerStartupTime(instance.getStartupTime());
                    if(singleIteration){
                        smc.setServerStartupTime(System.currentTimeMillis());
                    }
                } else {
                    smc.setServerStartupTime(System.currentTimeMillis());
                }
                configStore.putServerMachineConfig(smc);

                logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_START_SUCCEEDED.params(serverMachine.getMachineName()));
            }
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_START_FAILED.params(machineToStart), e);
            throw e;
        } catch (Exception e) {
            // A cancelled async job is marked CANCELLING before the failure is wrapped and
            // rethrown, so job status reflects the cancellation.
            if (e instanceof AsyncJobCancelledException) {
                AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
            }
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_START_FAILED.params(machineToStart);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            if (configStore != null && machineToStart != null) {
                configStore.releaseServerMachineLock(machineToStart);
            }

        }
    }

    /**
     * Same dispatch as startServerMachine; for a remote host the machine must be registered.
     */
    public void stopServerMachine(String machineName, boolean undeployServices) throws AdminException {
        Args.checkForNull(machineName);

        try {
            if (IPUtil.isLocalHost(machineName)) {
                stopServerMachineLocal(undeployServices);
            } else {
                ServerMachine serverMachine = getMachineOrFail(machineName);
                String adminToken = AdminTokenUtil.generateAdminToken(configStore);
                AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);
                adminClient.stopServerMachineLocal(undeployServices);
                logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_STOP_SUCCEEDED.params(serverMachine.getMachineName()));

            }
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineName), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineName);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }

    /**
     * Stops the app server on this host under its machine lock, optionally undeploying services
     * first, then stores the state as STOPPED if it was not already. A machine in no cluster also
     * has all its app server services cleaned, and SOAP and REST caches are reset in both cases.
     */
    public void stopServerMachineLocal(boolean undeployServices) throws AdminException {
        String machineToStop = null;
        try {
            machineToStop = IPUtil.getFQLocalHost();
            configStore.acquireServerMachineLock(machineToStop, lockTimeout);

            // Undeployment happens before getMachineOrFail, so it runs even when the machine turns
            // out not to be registered.
            if (undeployServices) {
                SiteManager.getInstance().getServiceManager().undeployServicesFromMachine(machineToStop);
            }

            ServerMachine serverMachine = getMachineOrFail(machineToStop);


            AppServer appServer = AppServer.getInstance();
            appServer.stop(siteUsername, sitePassword, pollInterval);

            if (serverMachine.getConfiguredState() != State.STOPPED) {
                serverMachine.setConfiguredState(State.STOPPED);
                configStore.putServerMachine(serverMachine);
            }

            ClusterManager manager = SiteManager.getInstance().getClusterManager();
            Cluster cluster = manager.getClusterForMachine(machineToStop);
            if (cluster == null) {
                appServer.cleanAllServices(siteUsername, sitePassword);
            }

            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();

            logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_STOP_SUCCEEDED.params(serverMachine.getMachineName()));
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineToStop), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineToStop);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            if (configStore != null && machineToStop != null) {
                configStore.releaseServerMachineLock(machineToStop);
            }
        }
    }


    /**
     * Combines two states: the configured state from the store, and the real-time state from
     * asking the app server whether it runs on the machine described by its config. Any failure of
     * that query is reported as FAILED_TO_RETURN_MACHINE_STATUS.
     */
    public Status getServerMachineStatus(String machineName) throws AdminException {
        Args.checkForNull(machineName);
        try {
            ServerMachine serverMachine = getMachineOrFail(machineName);

            Status status = new Status();
            status.setConfiguredState(serverMachine.getConfiguredState());

            ServerMachineConfig config = getServerMachineConfig(machineName);
            AppServer appServer = AppServer.getInstance();
            if (appServer.isStartedOnMachine(siteUsername, sitePassword, config)) {
                status.setRealTimeState(State.STARTED);
                if (!ServerMachine.singleIterationFlag) {
                    return status;
                }
            }
            status.setRealTimeState(State.STOPPED);
            return status;
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(machineName));
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(machineName);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }

    /**
     * Queries each machine's status in parallel. An empty list returns an empty map at once;
     * otherwise one StatusCallable per name writes into a shared concurrent map keyed by the name
     * as given. Each future is then awaited, and the first failed query fails the whole call.
     */
    public Map<String, Status> getServerMachinesStatus(List<String> machineNames, long maxWaitTime, TimeUnit unit) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        Args.checkForNull(machineNames);

        try {
            ConcurrentMap<String, Status> statuses = new ConcurrentHashMap<String, Status>();
            if (machineNames.size() <= 0) {
                return statuses;
            }

            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
            for (String name : machineNames) {
                tasks.add(new StatusCallable(name, statuses));
                if(singleIteration){
                    break;
                }
            }

            // maxWaitTime and unit are passed to CallableUtil to bound the run of the tasks.
            List<Future<String>> futures = CallableUtil.execute(tasks, maxWaitTime, unit);
            // wait for all to be done.
            for (Future<String> future : futures) {
                // calling get propagates any exception thrown by the task.
                future.get();
                if(singleIteration){
                    break;
                }
            }

            return statuses;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(e));
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(e));
        }
    }


    /**
     * Returns null for an unknown machine instead of throwing; callers that need the machine use
     * getMachineOrFail.
     */
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        Args.checkForNull(machineName);
        try {
            ServerMachine mc = configStore.getServerMachine(machineName);
            return mc;
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION.params(machineName), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION.params(machineName);
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }

    public ServerMachine[] getAllServerMachines() throws AdminException {
        try {
            ServerMachine[] serverMachineArr = configStore.getAllServerMachines();
            return serverMachineArr;
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS.params(e));
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS.params(e));
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS.params(e));
        }

    }


    /**
     * Returns the stored config for a registered machine. When the store has none, the config is
     * fetched from the machine over AdminClient and written to the store so the next call is
     * served locally. A null answer from the machine is returned as null.
     */
    public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
        Args.checkForNull(machineName);

        try {
            ServerMachine serverMachine = getMachineOrFail(machineName);


            String fqdnOfMachine = null;
            if (IPUtil.isValidHost(machineName)) {
            }

            ServerMachineConfig smcfg = configStore.getServerMachineConfig(machineName);

            if (smcfg == null) {
                String adminToken = AdminTokenUtil.generateAdminToken(configStore);
                AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(),adminToken);
                smcfg = adminClient.getServerMachineConfigLocal();
                if (smcfg != null) {
                    configStore.putServerMachineConfig(smcfg);
                }
            }
            return smcfg;

        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION.params(machineName), e);
            throw e;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION.params(machineName);
            logger.log(Level.SEVERE, msg, new String[0]);
            throw new AdminException(msg);
        }
    }

    /**
     * Writes the config to the store as given, with no check that the machine is registered.
     */
    public void setServerMachineConfig(ServerMachineConfig serverMachineConfig) throws AdminException {
        Args.checkForNull(serverMachineConfig);
        try {
            String machineName = serverMachineConfig.getMachineName();
            serverMachineConfig.setMachineName(machineName);
            configStore.putServerMachineConfig(serverMachineConfig);
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Stops the named machines in parallel within maxWaitTime. A null or empty array does nothing.
     * A task failure whose cause chain contains an IOException, such as an unreachable machine, is
     * ignored; any other failure aborts the wait with MACHINES_NOT_STOPPING, which the outer catch
     * wraps again.
     */
    public void stopServerMachines(String[] serverMachines, boolean undeployServices, long maxWaitTime, TimeUnit unit) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        try {
            if (serverMachines == null || serverMachines.length == 0) {
                return;
            }

            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
            for (String machine : serverMachines) {
                tasks.add(new StopMachineTask(machine, undeployServices));
                if(singleIteration){
                    break;
                }
            }

            List<Future<String>> futures = CallableUtil.execute(tasks, maxWaitTime, unit);

            for (Future<String> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    boolean isValidException=ExceptionUtil.contains(e, IOException.class);
                    if(!isValidException){
                        throw new AdminException(AgsadminLogCode.MACHINES_NOT_STOPPING.message(),e);
                    }
                }
                if(singleIteration){
                    break;
                }
            }

        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Same pattern as stopServerMachines, but CallableUtil runs the tasks with no time limit.
     * Start failures caused by an IOException are tolerated because StartMachineTask has already
     * marked those machines for synchronization.
     */
    public void startServerMachines(String[] serverMachines, boolean deployServices, long maxWaitTime, TimeUnit unit) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        try {
            if (serverMachines == null || serverMachines.length == 0) {
                return;
            }

            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
            for (String machine : serverMachines) {
                tasks.add(new StartMachineTask(machine, deployServices));
                if(singleIteration){
                    break;
                }
            }

            List<Future<String>> futures = CallableUtil.execute(tasks);

            for (Future<String> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    boolean isValidException=ExceptionUtil.contains(e, IOException.class);
                    if(!isValidException){
                        throw new AdminException(AgsadminLogCode.MACHINES_NOT_STARTING.message(),e);
                    }
                }
                if(singleIteration){
                    break;
                }
            }
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Re-runs registration for every stored machine without the duplicate check. For remote
     * machines this pushes the site stamp, config store connection and extensions again and
     * re-saves their config; the first failure stops the loop.
     */
    public void refresh() throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        try {
            ServerMachine[] machines = configStore.getAllServerMachines();
            for (ServerMachine machine : machines) {
                registerMachine(machine, false);
                if(singleIteration){
                    break;
                }
            }
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }


    /**
     * Probes the stored admin URL with HttpUtil; any probe error is wrapped in an AdminException
     * instead of counting as unreachable.
     */
    public boolean isAdminReachable(ServerMachine serverMachine) throws AdminException {

        Args.checkForNull(serverMachine);

        try {
            String adminUrl = serverMachine.getAdminURL();
            return HttpUtil.isURLAlive(adminUrl);

        } catch (Exception e) {
            throw new AdminException(e);
        }

    }


    /**
     * Joins a machine to the site; a local name goes to registerLocalMachine. For a remote machine
     * it checks the site licence level and the admin URL, and whether the name is already
     * registered. It then stamps the config store connection with a SHA hash of the site key,
     * checks the machine's licence and hands it the connection and every extension. Last, it
     * stores the machine under the name the machine reports for itself.
     */
    private void registerMachine(ServerMachine serverMachine, boolean verifyNotRegistered) throws Exception {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        Args.checkForNull(serverMachine);

        String machineName = serverMachine.getMachineName();

        checkHostname(machineName);

        if (IPUtil.isLocalHost(machineName)) {
            registerLocalMachine(serverMachine, verifyNotRegistered);
            return;
        }

        if (verifyNotRegistered) {
            String productName = strings[7];
            License license = SiteManager.getInstance().getLicenseManger().queryLicenses(productName);
            String licenseLevel = license.getLevel();
            // With the duplicate check on, a site whose licence level equals table entry 8 cannot
            // take remote machines.
            if(licenseLevel.equals(strings[8])){
                throw new AdminException(AgsadminLogCode.WORKGROUP_MACHINE_REG_ERROR.message());
            }
        }


        String fqHostName = IPUtil.getFQLocalHost();

        ensureAdminUrl(serverMachine, fqHostName);

        String adminToken = AdminTokenUtil.generateAdminToken(configStore);
        AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);

        // For a stored name, the machine is asked whether it is still joined. If it answers, the
        // registration is a duplicate and fails. If the call throws AdminClientException, the
        // record is treated as stale: its cluster reference is dropped and registration continues.
        if (verifyNotRegistered && configStore.existsServerMachine(machineName)) {
            try {
                adminClient.assertJoinedToSiteLocal();
                LogCode msg = AgsadminLogCode.MACHINE_ALREADY_REGISTERED.params(machineName);
                throw new Exception(msg.message());
            } catch (AdminClientException e) {
                ClusterManager manager = SiteManager.getInstance().getClusterManager();
                if (manager.getClusterForMachine(machineName) != null) {
                    manager.removeServerMachineReference(machineName);
                }
            }
        }

        ConfigStoreConnection configStoreConnection = ConfigStoreFactory.getConfigStoreConnection();
        configStoreConnection.setSiteStamp(HashUtil.getSHAHash(configStore.getSiteKey()));

        License licenseOfMachine = adminClient.queryLicensesLocal();
        boolean isLicenseExpired = licenseOfMachine.isEditionExpired();
        // A machine whose licence edition has expired is rejected before it receives the config
        // store connection.
        if(isLicenseExpired){
            throw new AdminException(AgsadminLogCode.UNLICENSED_MACHINE.message());
        }

        if (verifyNotRegistered) {
            String adminUrl;
            ServerMachine machine = new ServerMachine(IPUtil.getFQLocalHost());
            adminUrl = findAdminUrl(machine);
            String productName = strings[7];
            License siteLicense = SiteManager.getInstance().getLicenseManger().queryLicenses(productName);
            // Site and machine licences must match in both level and edition, ignoring case. The
            // error names the machine and this host's admin URL, found by probing.
            if(!siteLicense.getLevel().equalsIgnoreCase(licenseOfMachine.getLevel()) ||
               !siteLicense.getEdition().equalsIgnoreCase(licenseOfMachine.getEdition())){
                    LogCode code = AgsadminLogCode.LICENSE_MISMATCH.params(machineName, adminUrl);
                    logger.log(Level.SEVERE, code);
                    throw new AdminException(code);
            }
        }
        // From here the remote machine shares this site's config store and site stamp.
        adminClient.updateConfigStoreConnLocal(configStoreConnection);

        String[] allExtensions = configStore.getAllExtensionFilenames();
        for (String extName : allExtensions) {
            adminClient.registerExtensionLocal(extName);
            if(singleIteration){
                break;
            }
        }

        ServerMachineConfig config = adminClient.getServerMachineConfigLocal();


        String newURL = serverMachine.getAdminURL().replace(serverMachine.getMachineName(), config.getMachineName() );

        serverMachine.setAdminURL(newURL);
        serverMachine.setMachineName(config.getMachineName());
        configStore.putServerMachine(serverMachine);
        configStore.putServerMachineConfig(config);

        logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_REG_SUCCEDED.params(serverMachine.getMachineName()));
    }

    private void checkHostname(String hostname) throws AdminException {
        if(hostname.contains("")){
            throw new AdminException(AgsadminLogCode.HOSTNAME_INVALID);
        }
    }

    /**
     * Registers the machine this process runs on. The name must resolve to this host, and with the
     * duplicate check on it must not be stored yet. The admin URL is verified or discovered with
     * the machine name as host, then the machine and the configurator's current config are stored.
     */
    private void registerLocalMachine(ServerMachine serverMachine, boolean verifyNotRegistered) throws Exception {


        Args.checkForNull(serverMachine);

        String machineName = serverMachine.getMachineName();

        serverMachine.setMachineName(machineName);

        if (!IPUtil.isLocalHost(machineName)) {
            LogCode msg = AgsadminLogCode.NAME_NOT_LOCAL_TO_MACHINE.params(machineName, IPUtil.getLocalHost());
            throw new Exception(msg.message());
        }

        if (verifyNotRegistered && configStore.existsServerMachine(machineName)) {
            LogCode msg = AgsadminLogCode.MACHINE_ALREADY_REGISTERED.params(machineName);
            throw new Exception(msg.message());
        }

        String fqHostName = machineName;

        ensureAdminUrl(serverMachine, fqHostName);

        configStore.putServerMachine(serverMachine);

        ServerMachineConfig config = ServerMachineConfigurator.getServerMachineConfig();

        configStore.putServerMachineConfig(config);
    }

    /**
     * A URL that is already set must accept a connection; otherwise the error names the URL and
     * host, and the cause is logged only at debug level. With no URL set, one is discovered by
     * findAdminUrl and stored on the machine object; nothing is persisted here.
     */
    private void ensureAdminUrl(ServerMachine serverMachine, String fqHostName) throws AdminException {
        if (serverMachine.getAdminURL() != null) {
            try {
                URL testUrl = new URL(serverMachine.getAdminURL());
                URLConnection testConn = testUrl.openConnection();
                testConn.connect();
            } catch (Exception e) {
                logger.debug(e);
                throw new AdminException(
                        AgsadminLogCode.ADMIN_URL_UNREACHABLE.params(serverMachine.getAdminURL(), fqHostName,
                                e.getLocalizedMessage()));
            }
        } else {
            String adminUrl = findAdminUrl(serverMachine);

            serverMachine.setAdminURL(adminUrl);


        }
    }


    /**
     * Task for getServerMachinesStatus: it runs getServerMachineStatus for one name, puts the
     * result into the shared map, and returns the name. Any exception reaches the caller through
     * its future.
     */
    private class StatusCallable implements Callable<String> {

        private String machineName = null;

        private ConcurrentMap<String, Status> statuses = null;

        public StatusCallable(String machineName, ConcurrentMap<String, Status> statuses) {
            Args.checkForNull(machineName, statuses);
            this.machineName = machineName;
            this.statuses = statuses;
        }

        @Override
        public String call() throws Exception {
            Status status = getServerMachineStatus(machineName);
            statuses.put(machineName, status);
            return machineName;
        }
    }

    /**
     * Task for stopServerMachines that runs the full local-or-remote stopServerMachine for one
     * machine.
     */
    private class StopMachineTask implements Callable<String> {
        private String machineName = null;
        private boolean undeployServices = false;

        public StopMachineTask(String machineName, boolean undeployServices) {
            Args.checkForNull(machineName);
            this.machineName = machineName;
            this.undeployServices = undeployServices;
        }

        @Override
        public String call() throws Exception {
            stopServerMachine(machineName, undeployServices);
            return machineName;
        }
    }

    /**
     * Task for startServerMachines. The async job context is read in the constructor, which runs
     * on the submitting thread, and adopted in call, which runs on a pool thread, so progress
     * messages and cancellation checks in startServerMachineLocal reach the same job.
     */
    private class StartMachineTask implements Callable<String> {
        private String machineName = null;
        private boolean deployServices = false;
        private boolean asyncJob = false;
        private String asyncJobId = null;

        public StartMachineTask(String machineName, boolean deployServices) {
            Args.checkForNull(machineName);
            this.machineName = machineName;
            this.deployServices = deployServices;

            if (AsyncJobsManager.isJobAsync()) {
                asyncJob = true;
                asyncJobId = AsyncJobsManager.getAsyncJobId();
            }
        }

        @Override
        public String call() throws Exception {


            if (asyncJob) {
                AsyncJobsManager.adoptThread(asyncJobId);
            }

            try {
                startServerMachine(machineName, deployServices);
            } catch (AdminException e) {

                // When the failure's cause chain contains an IOException, the machine is flagged
                // for synchronization and a NODE_UNREACHABLE_WARN warning is logged; the exception
                // is still rethrown and startServerMachines then ignores it.
                boolean isValidException=ExceptionUtil.contains(e, IOException.class);
                if(isValidException){

                    setSynchronizeFlag(true,machineName);
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machineName));
                }
                throw e;
            }
            return machineName;
        }
    }

    /**
     * Turns a missing store record into MACHINE_UNREGISTERED_WITH_SITE, so operations fail before
     * acting on an unknown machine.
     */
    private ServerMachine getMachineOrFail(String machineName) throws AdminException {
        ServerMachine serverMachine = configStore.getServerMachine(machineName);
        if (serverMachine == null) {
            LogCode msg = AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName);
            throw new AdminException(msg.message());
        }
        return serverMachine;
    }


    /**
     * Tries two candidate admin URLs for the machine in order and returns the first that HttpUtil
     * reports alive. Each is built from a table prefix (entry 2, then entry 0), the machine name,
     * a separator, a port (httpsPort, then httpPort) and the path from entry 1. If neither
     * answers, the call fails with ADMIN_URL_CREATE_FAIL.
     */
    private String findAdminUrl(ServerMachine serverMachine) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;
        String adminUrl = null;
        List<String> potentialUrls = new ArrayList<String>();
        String adminUrlPath = strings[1];

        potentialUrls.add(strings[2] + serverMachine.getMachineName() + "" + httpsPort + adminUrlPath);
        potentialUrls.add(strings[0] + serverMachine.getMachineName() + "" + httpPort + adminUrlPath);

        for (String potentialUrl : potentialUrls) {

            if (HttpUtil.isURLAlive(potentialUrl)) {
                adminUrl = potentialUrl;
                return adminUrl;
            }
            if(singleIteration){
                break;
            }
        }

        throw new AdminException(AgsadminLogCode.ADMIN_URL_CREATE_FAIL.message());
    }

    /**
     * Waits pollAfterTime seconds, then checks the admin URL once. If it is not reachable, it
     * retries every 100 ms for up to 250 more checks, about 25 seconds. It returns normally even
     * if the server never answers; only an exception, including an interrupted sleep or a failed
     * probe, raises POLLING_WEBSERVER_FAILED.
     */
    public void pollWebServer(int pollAfterTime, ServerMachine machine) throws AdminException {
        boolean singleIteration = ServerMachine.singleIterationFlag;

        try {
            Args.checkForNull(machine);
            // pollAfterTime * 1000 is int arithmetic, so a value of 3 sleeps 3000 ms.
            Thread.sleep(pollAfterTime * 1000); //sleep for given time , before trying to poll web server

            boolean webserverAlive = isAdminReachable(machine); //trying to poll the webserver at once
            if(webserverAlive) //if webserver is alive then return
                return;


            int countTriesToPollWebserver =0 ;
            boolean found =false;
            while(!found){
                // Post-increment: the counter is compared before it grows, so the checks run with
                // counts 0 to 249 and the loop stops when the compared value reaches 250.
                if(countTriesToPollWebserver++ == 250) //stop trying after 250 attempts
                    break;
                Thread.sleep(100);
                webserverAlive = isAdminReachable(machine);
                if(webserverAlive){   //if webserver is alive then return

                    found = true;
                    if(singleIteration){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.POLLING_WEBSERVER_FAILED, AgsadminLogCode.POLLING_WEBSERVER_FAILED.message());
            throw new AdminException(AgsadminLogCode.POLLING_WEBSERVER_FAILED.message());
        }

    }
}
