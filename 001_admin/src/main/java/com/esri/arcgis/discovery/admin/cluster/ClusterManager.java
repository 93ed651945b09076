package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This singleton class provides the services to manage cluster lifecycle.
 * 
 */
public class ClusterManager implements ResourceManager {
    private static class InstanceHolder {
        private static final ClusterManager INSTANCE = new ClusterManager();
    }

    public static ClusterManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private String defaultName = strings[1];

    private ConfigStore configStore = null;

    private Logger logger = LoggerFactory.getAdminLogger();

    // the amount of time (in minutes) to wait for machines to start
    private long startTimeout = Long.parseLong(AdminProperties
            .get(strings[0]));

    // the amount of time (in minutes) to wait for machines to stop
    private long stopTimeout = Long.parseLong(AdminProperties
            .get(strings[2]));

    // the amount of time to wait (in milliseconds) for the cluster object lock
    private long lockTimeoutMillis = Long
            .parseLong(AdminProperties.get(strings[4]))
            * 60 * 1000;

    // cluster property passed to the application server when joining a cluster
    private String clusterProperty = AdminProperties
            .get(strings[3]);

    // password which was used to establish the site, cached for convenience
    private String sitePassword;

    // the default protocol type
    private static final ClusterProtocolType defaultProtocolType;

    private class RestartClusterTask implements Callable<Void> {
        private Cluster cluster = null;

        public RestartClusterTask(Cluster cluster) {
            Args.checkForNull(cluster);
            this.cluster = cluster;
        }

        public Void call() throws Exception {
            ClusterManager.this.stopCluster(cluster.getClusterName());
            ClusterManager.this.startCluster(cluster.getClusterName());
            return null;
        }
    }

    // encoded string table, decoded when the class is loaded
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 119;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        defaultProtocolType = ClusterProtocolType.TCP;
    }

    /**
     * Perform additional initialization of ClusterManager.
     * 
     * @param store
     *            the store containing configuration of the ClusterManager
     * @param siteManager
     *            site manager for site
     * @throws AdminException
     *             if initialization fails
     */
    @Override
    public void initialize(ConfigStore store,
            SiteManager siteManager) throws AdminException {
        // validate input
        Args.checkForNull(store);

        // set the config store dir
        this.configStore = store;

        // cache site password for profile editing
        this.sitePassword = store.getSitePassword();
    }

    /**
     * Has no effect on the cluster manager.
     */
    @Override
    public void refresh(ConfigStore store) throws AdminException {
        // NOP: not relevant for cluster manager
    }

    /**
     * Reverse any initialization done as part of initialize()
     * 
     * @throws AdminException
     *             if cleanup fails
     */
    @Override
    public void cleanup() throws AdminException {
        try {
            // get all clusters and delete them
            for (Cluster cluster : this.configStore.getAllClusters()) {
                deleteCluster(cluster.getClusterName());

                if (Cluster.loopGuard) {
                    break;
                }
            }
        } catch (AdminException ae) {
            logger.debug(ae.getLocalizedMessage());
            throw ae;
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Returns the instance of ConfigStore for this manager
     * 
     * @return the config store
     */
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Creates a new cluster configuration.
     * 
     * @param cluster
     *            the <code>DefaultCluster</code> to be added
     * @throws AdminException
     *             if the cluster creation fails
     */
    public void createCluster(Cluster cluster) throws AdminException {
        try {
            logger.log(Level.INFO, AgsadminLogCode.CREATING_CLUSTER
                    .params(cluster.getClusterName()));

            // Apply cluster, local and remote
            applyCluster(cluster, true);

            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_CREATED
                    .params(cluster.getClusterName()));
        } catch (Exception e) {
            // Add failure message and throw exception
            LogCode msg = AgsadminLogCode.CLUSTER_CREATION_FAILED
                    .params(cluster.getClusterName());
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        }
    }

    /**
     * The <code>start()</code> method begins the cluster and any server
     * machines that are a part of the cluster are also started.
     * 
     * @param clusterName
     *            cluster name
     * @throws AdminException
     *             if the cluster or any of its server machines fail to be
     *             started
     */
    public void startCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);

        try {
            // acquire a lock on the cluster
            this.configStore.acquireClusterLock(clusterName, lockTimeoutMillis);

            // Check if the DefaultCluster exists and if so then set its
            // configured-state
            // to STARTED and persist it
            Cluster cluster = getExistingCluster(clusterName);
            cluster.setConfiguredState(State.STARTED);
            configStore.putCluster(cluster);

            if (cluster.getMachines().length > 0) {
                // foward the call to start the cluster to the ServerMachine
                // ServerMachines that are a part of the cluster.
                SiteManager
                        .getInstance()
                        .getServerMachineManager()
                        .startServerMachines(cluster.getMachines(), false,
                                startTimeout, TimeUnit.MINUTES);
            }
            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_START_SUCCEEDED
                    .params(cluster.getClusterName()));
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED
                    .params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            // add failure message and throw exception
            throw new AdminException(AgsadminLogCode.CLUSTER_START_FAILED
                    .params(clusterName), e);
        } finally {
            if (this.configStore != null && clusterName != null) {
                // release the cluster lock
                this.configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Restarts all Server Clusters in the Site.
     * 
     * @throws AdminException
     *             if any cluster failed to restart
     */
    public void restartAllClusters() throws AdminException {
        try {
            Cluster[] clusters = this.getAllClusters();
            if (clusters.length == 0) {
                // no clusters, nothing to restart
                return;
            }

            // for each cluster, generate a RestartClusterTask, which restarts
            // its cluster
            List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
            for (Cluster cluster : clusters) {
                callables.add(new RestartClusterTask(cluster));

                if (Cluster.loopGuard) {
                    break;
                }
            }

            // calc timeout for restarting
            long executionTimeout = (stopTimeout + startTimeout) * 2;

            // execute all tasks asynchronously, wait for complete or timeout
            List<Future<Void>> futures = CallableUtil.execute(callables,
                    executionTimeout, TimeUnit.MINUTES);

            // wait for complete or timeout, fail on timeout
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw new AdminException(
                            AgsadminLogCode.CLUSTERS_RESTART_TIMEOUT.message(),
                            e);
                }

                if (Cluster.loopGuard) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * The <code>stop()</code> method shuts down the cluster and all server
     * machines that are a part of the cluster are also stopped.
     * 
     * @param clusterName
     *            cluster name
     * @throws AdminException
     *             if the cluster or any of its server machines fail to be
     *             stopped
     */
    public void stopCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);

        try {
            // acquire a lock on the cluster
            this.configStore.acquireClusterLock(clusterName, lockTimeoutMillis);

            // Check if the DefaultCluster exists and if so then set its
            // configured-state
            // to STOPPED and persist it
            Cluster cluster = getExistingCluster(clusterName);
            cluster.setConfiguredState(State.STOPPED);
            configStore.putCluster(cluster);

            if (cluster.getMachines().length > 0) {
                // foward the call to stop the cluster to the ServerMachines
                // that are a part of the cluster.
                SiteManager
                        .getInstance()
                        .getServerMachineManager()
                        .stopServerMachines(cluster.getMachines(), false,
                                stopTimeout, TimeUnit.MINUTES);
            }
            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED
                    .params(clusterName));
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED
                    .params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED
                    .params(clusterName), e);

            // add failure message and throw exception
            throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED
                    .params(clusterName), e);
        } finally {
            if (this.configStore != null && clusterName != null) {
                // release the cluster lock
                this.configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Stops all Server Clusters of the site.
     * 
     * @throws AdminException
     *             if any cluster failed to stop
     */
    public void stopAllClusters() throws AdminException {
        // hold the sitelock so no new clusters are created while we stop
        // existing ones
        String targetClusterName = null;
        try {
            // get the site lock
            configStore.acquireSiteLock(SiteManager._maxLockWaitTime);

            for (Cluster cluster : configStore.getAllClusters()) {
                targetClusterName = cluster.getClusterName();
                // Check if the DefaultCluster exists and if so then set its
                // configured-state
                // to STOPPED and persist it
                getExistingCluster(targetClusterName);
                cluster.setConfiguredState(State.STOPPED);
                configStore.putCluster(cluster);

                if (cluster.getMachines().length > 0) {
                    // forward the call to stop the cluster to the ServerMachies
                    // that are a part of the cluster.
                    SiteManager
                            .getInstance()
                            .getServerMachineManager()
                            .stopServerMachines(cluster.getMachines(), false,
                                    stopTimeout, TimeUnit.MINUTES);
                }
                logger.log(
                        Level.INFO,
                        AgsadminLogCode.CLUSTER_STOP_SUCCEEDED
                                .params(targetClusterName));
                if (Cluster.loopGuard) {
                    break;
                }
            }
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED
                    .params(targetClusterName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED
                    .params(targetClusterName), e);

            // add failure message and throw exception
            throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED
                    .params(targetClusterName), e);
        } finally {
            // release the site lock
            if (configStore != null) {
                configStore.releaseSiteLock();
            }
        }
    }

    /**
     * The <code>editProtocol</code> method enables user to edit the protocol
     * for a given <code>Cluster</code>
     * 
     * @param clusterName
     *            name of the cluster for which the protocol is to be edited
     * @param newProtocol
     *            is the new protocol
     * @throws AdminException
     *             thrown on exception
     */
    public void editProtocol(String clusterName, ClusterProtocol newProtocol)
            throws AdminException {
        Args.checkForNull(clusterName);

        try {
            // get the given cluster
            Cluster cluster = getExistingCluster(clusterName);

            // if the protocol to edit is null or the same as the current
            // protocol, don't do
            // anything
            if (newProtocol == null
                    || isSameProtocol(newProtocol, cluster.getProtocol())) {
                return;
            }

            // validate the new protocol
            cluster.setProtocol(validate(newProtocol, cluster.getProtocol()));

            // acquire a lock on the cluster
            this.configStore.acquireClusterLock(clusterName, lockTimeoutMillis);

            // persist
            configStore.putCluster(cluster);

            // stop the cluster
            stopCluster(cluster.getClusterName());
            // start the cluster
            startCluster(cluster.getClusterName());
            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_PROT_EDIT_SUCCEEDED
                    .params(clusterName));
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED
                    .params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED
                    .params(clusterName), e);

            // add failure message and throw exception
            throw new AdminException(AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED
                    .params(clusterName), e);
        } finally {
            if (this.configStore != null && clusterName != null) {
                // release the cluster lock
                this.configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * An internal utility method used to evaluate if two <code>Protocol</code>
     * objects are the same.
     * 
     * @param newProtocol
     *            the new protocol
     * @param oldProtocol
     *            the old protocol
     * @return <b>true</b> if the two protocol are the same, <b>false</b>
     *         otherwise
     */
    private boolean isSameProtocol(ClusterProtocol newProtocol,
            ClusterProtocol oldProtocol) {
        // validate input
        Args.checkForNull(newProtocol, oldProtocol);

        if (newProtocol.getType() != oldProtocol.getType()) {
            return false;
        }

        switch (newProtocol.getType()) {
        case TCP:
            if (newProtocol.getTCPClusterPort() == oldProtocol
                    .getTCPClusterPort()) {
                return true;
            } else {
                return false;
            }
        case UDP_MULTICAST:
            if (newProtocol.getUDPMcastAddress().equals(
                    oldProtocol.getUDPMcastAddress())
                    && newProtocol.getUDPMcastPort() == oldProtocol
                            .getUDPMcastPort()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Deletes the cluster from the configuration store after it has been
     * stopped.
     * 
     * @param clusterName
     *            cluster name
     * @throws AdminException
     *             if the cluster fails to be removed from service
     */
    public void deleteCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);

        try {
            // acquire a lock on the cluster
            this.configStore.acquireClusterLock(clusterName, lockTimeoutMillis);

            // Check if the DefaultCluster exists and if so remove it from
            // configuration store.
            Cluster cluster = getExistingCluster(clusterName);

            // remove the cluster's machines from the cluster
            removeServerMachines(cluster.getClusterName(),
                    cluster.getMachines());

            // remove mapping from services
            SiteManager.getInstance().getServiceManager()
                    .removeClusterReferences(clusterName);

            // persist
            configStore.removeCluster(clusterName);

            // clear soap cache and reinitialize REST manager
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();

            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_DELETE_SUCCEEDED
                    .params(clusterName));
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED
                    .params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED
                    .params(clusterName), e);
            // add failure message and throw exception
            throw new AdminException(AgsadminLogCode.CLUSTER_DELETE_FAILED
                    .params(clusterName), e);
        } finally {
            if (this.configStore != null && clusterName != null) {
                // release the cluster lock
                this.configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Returns a default cluster with all server machines which are not
     * clustered so far.
     * 
     * @return default cluster
     * @throws AdminException
     *             if retrieval fails
     */
    public Cluster getDefaultCluster() throws AdminException {
        try {
            Cluster defaultCluster = new Cluster("");
            HashSet<String> serverMachines = new HashSet<String>();

            // get all registered server machines and put them in hashset
            for (ServerMachine sm : SiteManager.getInstance()
                    .getServerMachineManager().getAllServerMachines()) {
                serverMachines.add(sm.getMachineName());

                if (Cluster.loopGuard) {
                    AgsadminLogCode.branchGuard = !AgsadminLogCode.branchGuard;
                    break;
                }
            }

            HashSet<String> clusteredMachines = new HashSet<String>();

            // get all clusters
            for (Cluster cluster : getAllClusters()) {
                // get all cluster machines and put them in hashset
                clusteredMachines.addAll(Arrays.asList(cluster.getMachines()));

                if (Cluster.loopGuard) {
                    break;
                }
            }

            // add the machines that are not clustered to the default cluster
            for (String sm : serverMachines) {
                boolean clustered = false;
                for (String cm : clusteredMachines) {
                    if (sm.equals(cm)) {
                        clustered = true;
                        break;
                    }

                    if (Cluster.loopGuard) {
                        break;
                    }
                }
                if (!clustered) {
                    defaultCluster.addMachine(sm);
                }

                if (Cluster.loopGuard) {
                    break;
                }
            }

            // validate the default protocol for the default cluster
            defaultCluster.setProtocol(validate(null, null));

            return defaultCluster;
        } catch (AdminException ae) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
        }
    }

    /**
     * Returns the cluster configuration corresponding to the given name.
     * 
     * @param clusterName
     *            cluster name
     * @return cluster object
     * @throws AdminException
     *             if the cluster name is invalid or the method fails for any
     *             other reason
     */
    public Cluster getCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);

        try {
            return configStore.getCluster(clusterName);
        } catch (AdminException ae) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION
                            .params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION
                            .params(clusterName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION
                    .params(clusterName), e);
        }
    }

    /**
     * Returns an array of all the clusters configured in the site.
     * 
     * @return the configurations of all the clusters in this site
     * @throws AdminException
     *             if the method fails for some reason
     */
    public Cluster[] getAllClusters() throws AdminException {
        try {
            return configStore.getAllClusters();
        } catch (AdminException ae) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
        }
    }

    /**
     * Returns the cluster configuration corresponding to the given Server
     * Machine.
     * 
     * @param machineName
     *            name of server machine
     * @return cluster object
     * @throws AdminException
     *             if the cluster name is invalid or the method fails for any
     *             other reason
     */
    public Cluster getClusterForMachine(String machineName)
            throws AdminException {
        Args.checkForNull(machineName);

        try {
            return configStore.getClusterForMachine(machineName);
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION
                            .params(machineName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION
                            .params(machineName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION
                            .params(machineName), e);
        }
    }

    /**
     * Adds a server machine to the cluster in an asynchronous job.
     * 
     * @param clusterName
     *            cluster name
     * @param machineNames
     *            list of <code>ServerMachine</code> to be added to the cluster.
     * @return an asynchronous job Id, a unique id that maps to a submitted
     *         asynchronous operation
     * @throws AdminException
     *             if fails to submit the job successfully
     */
    public String addServerMachinesAsync(String clusterName,
            String[] machineNames) throws AdminException {
        try {
            return SiteManager
                    .getInstance()
                    .getAsyncJobsManager()
                    .submitOperation(
                            strings[8],
                            this,
                            getClass().getMethod(
                                    strings[7],
                                    new Class[] { String.class, String[].class }),
                            clusterName, machineNames);
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED
                    .params(clusterName));
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED
                    .params(clusterName), e);
            throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED
                    .params(clusterName), e);
        }
    }

    /**
     * Adds a server machine to the cluster and deploys services if they were
     * deployed to this machine previously.
     * 
     * @param clusterName
     *            cluster name
     * @param machineNames
     *            list of <code>ServerMachine</code> to be added to the cluster.
     * @throws AdminException
     *             if any machine failed to be added to the cluster
     */
    public synchronized void addServerMachines(String clusterName,
            String[] machineNames) throws AdminException {
        addServerMachines(clusterName, machineNames, true);
    }

    /**
     * Adds a server machine to the cluster and deploys services if
     * deploy is true and services were deployed to this machine
     * previously.
     * 
     * @param clusterName
     *            cluster name
     * @param machineNames
     *            list of <code>ServerMachine</code> to be added to the cluster.
     * @param deploy
     *            parameter to deploy services if true, else don't deploy
     * @throws AdminException
     *             if any machine failed to be added to the cluster
     */
    public synchronized void addServerMachinesEx(String clusterName,
            String[] machineNames, boolean deploy)
            throws AdminException {
        addServerMachines(clusterName, machineNames, deploy);
    }

    /**
     * Adds a server machine to the cluster and optionally deploys services when
     * deployServices is true and services were deployed to this machine
     * previously.
     * 
     * @param clusterName
     *            cluster name
     * @param machineNames
     *            list of <code>ServerMachine</code> to be added to the cluster.
     * @param deployServices
     *            parameter to deploy services if true, else don't deploy
     * @throws AdminException
     *             if any machine failed to be added to the cluster
     */
    @WritesAsyncMessages
    public void addServerMachines(String clusterName, String[] machineNames,
            boolean deployServices) throws AdminException {
        // validate arguments
        Args.checkForNull(clusterName, machineNames);

        // Get the DefaultCluster object
        Cluster cluster = null;

        try {
            // Nothing to do if no machine names are passed
            if (machineNames.length == 0) {
                return;
            }

            if (AsyncJobsManager.isJobAsync()
                    && !AsyncJobsManager.isJobCancelled(true)) {
                // Total steps: Increment step count by 2:
                // 1. The initial message is saved here.
                // 2. Grouping together in a single step, since it will take
                // similar time, whic are:
                // a. writes the cluster configuration into store.
                // b. calls start on all requested ServerMachines which were
                // either in the cluster or newly added.
                AsyncJobsManager.writeAsyncJobTotalStepCount(2);
                // Save the first step message below.
                AsyncJobsManager.incrementAsyncJobStepCount();
            }

            // acquire a lock on the cluster
            this.configStore.acquireClusterLock(clusterName, lockTimeoutMillis);

            //  Check if the DefaultCluster exists and if so then add the new
            // ServerMachine to the cluster.
            Cluster cluster1 = getExistingCluster(clusterName);
            cluster = getExistingCluster(clusterName);

            // if machine is not yet set as cluster machine, add it
            ServerMachineManager smManager = SiteManager
                    .getInstance().getServerMachineManager();
            String invalidMachineNamesMsgAppx = "";
            int invalidCount = 0;
            // All ServerMachines to be started
            ArrayList<String> mcSet = new ArrayList<String>();
            for (String machineName : machineNames) {
                // In case of async job, save a status message for this machine
                if (AsyncJobsManager.isJobAsync()
                        && !AsyncJobsManager.isJobCancelled(true)) {
                    AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.MC_VAL_ASYNC_MSG
                            .params(machineName).message());
                }
                if (cluster1.hasMachine(machineName) && !Cluster.loopGuard) {
                    // machineName is already in the cluster; skip validation
                    continue;
                }

                // ensure that ServerMachine is not in a cluster
                Cluster mc1 = getClusterForMachine(machineName);
                if (null != mc1) {
                    String errorMsg = AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER
                            .params(machineName).message();
                    throw new AdminException(errorMsg);
                }

                // Validate if the machine is registered with this site.
                ServerMachine sm = smManager.getServerMachine(machineName);
                // ServerMachine machinename null if not registered.
                if (sm == null) {
                    String errorMsg = AgsadminLogCode.UNREGISTERED_MACHINE
                            .params(machineName).message();
                    throw new AdminException(errorMsg);
                }

                // attempt to reach admin API of the machine to add
                if (smManager.isAdminReachable(sm)) {
                    //
                    // Add machine to the temporary DefaultCluster object
                    //
                    cluster1.addMachine(sm.getMachineName());
                    mcSet.add(sm.getMachineName());
                    if (Cluster.loopGuard) {
                        invalidMachineNamesMsgAppx += AgsadminLogCode.UNREADABLE_MACHINE
                                .params(machineName).message();
                        invalidCount++;
                    }
                } else {
                    // Save invalid machine name message
                    invalidMachineNamesMsgAppx += AgsadminLogCode.UNREADABLE_MACHINE
                            .params(machineName).message();
                    invalidCount++;
                }

                if (Cluster.loopGuard) {
                    break;
                }
            }

            if (mcSet.size() == 0) {
                // None of specified machines added to cluster configuration
                if (invalidCount > 0) {
                    throw new AdminException(invalidMachineNamesMsgAppx);
                }
                return;
            }

            if (invalidCount < machineNames.length) {
                //
                // last point until which rollback is possible, persist
                // DefaultCluster config
                //
                configStore.putCluster(cluster1);
            }

            // In case of async job, increment 1 more step count before
            // proceeding
            // to start machines.
            if (AsyncJobsManager.isJobAsync()
                    && !AsyncJobsManager.isJobCancelled(true)) {
                AsyncJobsManager.incrementAsyncJobStepCount();
            }

            // forward the call to start the ServerMachine to manager
            if (mcSet.size() == 1) {
                smManager.startServerMachine(mcSet.get(0), deployServices);
                if (Cluster.loopGuard) {
                    // must have timeout
                    smManager.startServerMachines(
                            mcSet.toArray(new String[] {}), deployServices,
                            startTimeout, TimeUnit.MINUTES);
                }
            } else {
                smManager
                        .startServerMachines(
                                mcSet.toArray(new String[] {}),
                                deployServices,
                                startTimeout, TimeUnit.MINUTES);
            }

            // throw exception if some validations failed
            if (invalidCount > 0) {
                throw new AdminException(invalidMachineNamesMsgAppx);
            } else {
                // clear soap cache and reinitialize REST manager
                SoapConfigManager.clearSoapCache();
                RestConfigManager.reinitializeRest();

                logger.log(Level.INFO, AgsadminLogCode.MACHINES_ADDED_TO_CLUSTER.params(clusterName));
            }
        } catch (AdminException ae) {
            if (cluster != null) {
                // restore the cluster configuration as it was before any
                // machine was added
                configStore.putCluster(cluster);
            }
            logger.log(Level.SEVERE,
                    AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED
                            .params(clusterName));
            throw ae;
        } catch (Exception e) {
            if (cluster != null) {
                // restore the cluster configuration as it was before any
                // machine was added
                configStore.putCluster(cluster);
            }
            // In case of async job, if cancelled, set the status to
            // CANCELLING.
            if (e instanceof AsyncJobCancelledException) {
                AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
            }
            logger.log(Level.SEVERE,
                    AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED
                            .params(clusterName), e);
            throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED
                            .params(clusterName), e);
        } finally {
            if (this.configStore != null && clusterName != null) {
                // release the cluster lock
                this.configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Removes a server machine from a cluster.
     * 
     * @param clusterName
     *            cluster name
     * @param machineNames
     *            list of <code>ServerMachine</code> to be removed from the
     *            cluster.
     * @throws AdminException
     *             if unable to remove machine from the cluster
     */
    public synchronized void removeServerMachines(String clusterName,
            String[] machineNames) throws AdminException {
        // validate arguments
        Args.checkForNull(clusterName, machineNames);

        try {
            // Nothing to do if no machine names are passed
            if (machineNames.length == 0) {
                return;
            }

            // Check if the DefaultCluster exists and if so then remove the
            // given ServerMachines from the cluster and save the cluster
            Cluster cluster = getExistingCluster(clusterName);

            // acquire a lock on the cluster
            this.configStore.acquireClusterLock(clusterName, lockTimeoutMillis);

            ServerMachineManager serverMachineManager = SiteManager
                    .getInstance().getServerMachineManager();
            ArrayList<String> mcSet = new ArrayList<String>();
            for (String machineName : machineNames) {
                // ensure the machine is a part of the cluster
                boolean mcFound = false;
                for (String mcn : cluster.getMachines()) {
                    if (mcn.equals(machineName)) {
                        mcFound = true;
                    }
                    if (Cluster.loopGuard) {
                        break;
                    }
                }

                if (!mcFound) {
                    // cluster doesn't have machine specified
                    String errorMsg = AgsadminLogCode.SERVER_MACHINE_NONLOCAL
                            .params(machineName, clusterName).message();
                    throw new AdminException(errorMsg);
                }

                // machine found, so remove it from the local cluster object
                // this enables us to potentially roll back the removal easily
                cluster.removeMachine(machineName);
                mcSet.add(machineName);

                if (Cluster.loopGuard) {
                    break;
                }
            }

            //
            // last point until which rollback is possible, persist DefaultCluster
            // config
            //
            configStore.putCluster(cluster);

            // forward the call to stop the ServerMachine to manager
            if (mcSet.size() == 1) {
                serverMachineManager.stopServerMachine(mcSet.get(0), true);
                if (Cluster.loopGuard) {
                    // must have timeout
                    serverMachineManager.stopServerMachines(
                            mcSet.toArray(new String[] {}), true, stopTimeout,
                            TimeUnit.MINUTES);
                }
            } else {
                serverMachineManager
                        .stopServerMachines(
                                mcSet.toArray(new String[] {}), true, stopTimeout,
                                TimeUnit.MINUTES);
            }

            // clear soap cache and reinitialize REST manager
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();
        } catch (AdminException ae) {
            logger.log(
                    Level.SEVERE,
                    AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED
                            .params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(
                    Level.SEVERE,
                    AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED
                            .params(clusterName), e);
            // add failure message and throw exception
            throw new AdminException(AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED
                            .params(clusterName), e);
        } finally {
            if (this.configStore != null && clusterName != null) {
                // release the cluster lock
                this.configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * This method returns a <code>Map</code> of all cluster information that is
     * needed to locate and connect to a JNDI name service.
     * 
     * @return a <code>Map</code> containing all the cluster information
     *         required to lookup an EJB by jndi name.
     */
    public Map<String, Properties> getClusterLookupInfos() throws AdminException {
        try {
            // get the serverMachineManager that manages the ServerMachine
            ServerMachineManager serverMachineManager = SiteManager
                    .getInstance().getServerMachineManager();

            // get application server instance
            AppServer appServer = AppServer.getInstance();

            // create a map to store the properties of all clusters
            Map<String, Properties> clusterProperties = new HashMap<String, Properties>();
            for (Cluster cluster : configStore.getAllClusters()) {
                String[] machineNames = cluster.getMachines();

                // setup the list of machine configs
                ArrayList<ServerMachineConfig> machineConfigs = new ArrayList<ServerMachineConfig>();
                for (String mcn : machineNames) {
                    ServerMachineConfig mcConfig = serverMachineManager
                            .getServerMachineConfig(mcn);
                    machineConfigs.add(mcConfig);

                    if (Cluster.loopGuard) {
                        break;
                    }
                }

                Properties cProperties = appServer.getEJBLookupProperties(
                        cluster,
                        machineConfigs);
                clusterProperties.put(cluster.getClusterName(), cProperties);

                if (Cluster.loopGuard) {
                    break;
                }
            }
            return clusterProperties;
        } catch (AdminException ae) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
        }
    }

    /**
     * Applies the protocol of the given cluster on the local machine by
     * joining the local application server to the cluster.
     * 
     * @param cluster
     *            cluster whose protocol is applied
     * @throws AdminException
     *             if applying the protocol fails
     */
    public void applyClusterProtocolLocal(Cluster cluster)
            throws AdminException {
        boolean loopGuard = Cluster.loopGuard;
        // validate input
        Args.checkForNull(cluster, cluster.getProtocol());

        String machineName = null;
        try {
            machineName = IPUtil.getFQLocalHost();
            String[] machinesInCluster = cluster.getMachines();
            ArrayList<ServerMachineConfig> machineConfigs = new ArrayList<ServerMachineConfig>();
            for (int i = 0; i < machinesInCluster.length; i++) {
                ServerMachineConfig config = configStore
                        .getServerMachineConfig(machinesInCluster[i]);

                // check if the profile is missing
                if (config == null) {
                    // remove cluster reference to this machine
                    removeServerMachineReference(machinesInCluster[i]);
                    if (Cluster.loopGuard) {
                        machineConfigs.add(config);
                    }
                } else {
                    // add the profile to the machine configs
                    machineConfigs.add(config);
                }

                if (Cluster.loopGuard) {
                    break;
                }
            }

            // lock the local server machine while joining the cluster
            configStore.acquireServerMachineLock(machineName,
                    lockTimeoutMillis);

            // join the application server to the cluster
            AppServer appServer = AppServer.getInstance();
            appServer.joinCluster(cluster, machineConfigs
                    .toArray(new ServerMachineConfig[] {}), clusterProperty,
                    sitePassword);
        } catch (AdminException ae) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED
                            .params(cluster.getClusterName()), ae);
            throw ae;
        } catch (Exception e) {
            LogCode msg = AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED
                    .params(cluster.getClusterName());
            logger.log(Level.SEVERE, msg, e);
            throw new AdminException(msg, e);
        } finally {
            if (this.configStore != null && machineName != null) {
                // release the server machine lock
                this.configStore.releaseServerMachineLock(machineName);
            }
        }
        if (AgsadminLogCode.branchGuard) {
            Cluster.loopGuard = !loopGuard;
        }
    }

    /**
     * removes a machine and reference to the machine from a cluster
     * 
     * @param machineName
     *            the machine to remove
     * @throws AdminException
     *             if fails to remove from cluster
     */
    public void removeServerMachineReference(String machineName)
            throws AdminException {
        Args.checkForNull(machineName);
        
        try {
            // get the cluster the machine is part of
            Cluster cluster = getClusterForMachine(machineName);

            // if no cluster found, return
            if (cluster == null) {
                return;
            }
            cluster.removeMachine(machineName);
            configStore.putCluster(cluster);
            logger.log(Level.INFO, AgsadminLogCode.MACHINE_REMOVED_FROM_CLUSTER.params(machineName));
        } catch (AdminException ae) {
            logger.log(
                    Level.SEVERE,
                    AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED
                            .params(machineName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode code = AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED
                    .params(machineName);
            logger.log(Level.SEVERE, code, e);
            throw new AdminException(code, e);
        }
    }

    /**
     * Refreshes all clusters, applying cluster configuration to all cluster
     * members.
     * 
     * @throws AdminException
     *             if refresh fails
     */
    public void refresh() throws AdminException {
        try {
            for (Cluster cluster : configStore.getAllClusters()) {
                applyCluster(cluster, false);

                if (Cluster.loopGuard) {
                    break;
                }
            }
        } catch (AdminException ae) {
            logger.debug(ae.getLocalizedMessage());
            throw ae;
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Applies the given cluster and all its aspects to local and remote
     * machines part of that cluster. This method is meant as utility method to
     * aid logic in createCluster and refresh.
     * 
     * @param cluster
     *            cluster to be applied
     * @param createNew
     *            if set, the cluster is checked as a new cluster and gets a
     *            validated protocol
     * @throws Exception
     *             in case of failure to apply cluster
     */
    private void applyCluster(Cluster cluster, boolean createNew)
            throws Exception {
        // validate arguments
        Args.checkForNull(cluster);

        try {
            if (createNew) {
                // check if a cluster with the same name does not exists
                if (configStore.existsCluster(cluster.getClusterName())) {
                    // log the failure and throw exception
                    String msg = AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(
                            cluster.getClusterName()).message();
                    logger.log(Level.SEVERE,
                            AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(
                                    cluster.getClusterName()));
                    throw new Exception(msg);
                }
            }

            // lock the cluster for modification
            configStore.acquireClusterLock(cluster.getClusterName(),
                    lockTimeoutMillis);

            // Check each ServerMachine in the cluster. If one is unknown then
            // throw an exception.
            String[] machineNames = cluster.getMachines();
            ServerMachineManager smManager = SiteManager
                    .getInstance().getServerMachineManager();

            String errorMsg;
            for (String machineName : machineNames) {

                ServerMachine mc = smManager.getServerMachine(machineName);

                if (mc == null) {
                    errorMsg = AgsadminLogCode.UNREGISTERED_MACHINE_ADDED
                            .params(machineName).message();
                    logger.debug(errorMsg);
                    throw new Exception(errorMsg);
                }

                if (createNew) {
                    // check that ServerMachine is not part of another cluster
                    Cluster mc1 = getClusterForMachine(machineName);
                    if (null != mc1) {
                        errorMsg = AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER
                                .params(machineName).message();
                        logger.debug(errorMsg);
                        throw new Exception(errorMsg);
                    }
                }

                if (Cluster.loopGuard) {
                    break;
                }
            }

            // Validate the protocol field of the given cluster
            ClusterProtocol protocol = null;
            if (createNew) {
                // get a valid protocol from the given protocol
                protocol = validate(cluster.getProtocol(), null);
            } else {
                // just get the protocol straight from cluster, in later step it
                // will be applied to cluster machines
                protocol = cluster.getProtocol();
            }
            cluster.setProtocol(protocol);

            // Persist the cluster
            this.configStore.putCluster(cluster);

            // start all machines of the cluster
            startCluster(cluster.getClusterName());

            // clear soap cache and reinitialize REST manager
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();
        } catch (AdminException ae) {
            throw ae;
        } catch (Exception e) {
            throw new AdminException(e);
        } finally {
            // unlock the cluster if a lock was aquired
            if (configStore != null && cluster.getClusterName() != null) {
                configStore.releaseClusterLock(cluster.getClusterName());
            }
        }
    }

    /**
     * Applies protocol changes into specified machines of cluster. This method
     * applies the protocol in parallel on all given machines of the cluster;
     * machines whose admin-API is unreachable are skipped.
     * 
     * @param cluster
     *            cluster containing machines to apply protocol change to
     * @param machineNames
     *            the machine names in the cluster to apply the protocol to,
     *            specify null for all machines in cluster.<br>
     *            NOTE: the specified machines must be a subset of the machines
     *            in the given cluster.
     * @throws AdminException
     *             if protocol fails to be applied while connectivity of all
     *             machines was confirmed
     */
    private void applyProtocolToMachines(Cluster cluster,
            String[] machineNames) throws Exception {
        if (machineNames == null) {
            // apply to all machines
            machineNames = cluster.getMachines();
        }

        // exit if no machines in cluster
        if (machineNames.length == 0) {
            return;
        }

        // generate an admin token for connecting to the machines
        String adminToken = AdminTokenUtil.generateAdminToken(configStore);

        // generate list of call-able tasks starting applying of protocol on
        // machines
        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        for (String machineName : machineNames) {
            callables.add(new ApplyProtocolTask(machineName, cluster,
                    adminToken));

            if (Cluster.loopGuard) {
                break;
            }
        }

        // perform protocol apply operations in parallel, cancel all running and
        // pending tasks if timeout occurs (on timeout all tasks are considered
        // failed)
        List<Future<Void>> futures = CallableUtil.execute(callables,
                startTimeout, TimeUnit.MINUTES);

        // wait for each future, analyze error if any
        for (Future<?> future : futures) {
            // wait for completion or timeout
            try {
                future.get();
            } catch (Exception e) {
                // check cause of the error
                if (!ExceptionUtil
                        .contains(e, IOException.class)) {
                    // not an IOException, even though connectivity was
                    // confirmed, must be a problem in the protocol apply,
                    // re-throw
                    throw new AdminException(
                            AgsadminLogCode.APPLY_PROTOCOL_FAIL.message(), e);
                }
                // else admin-API unreachable was confirmed, NOP
            }

            if (Cluster.loopGuard) {
                break;
            }
        }
    }

    /**
     * <code>validate</code> takes the given protocol and its old value and tries
     * to validate it. If the given protocol is null, then the old protocol or
     * a new default protocol is returned. If the given new protocol is same as
     * the old one then no validation is required and the same protocol is
     * returned. In any other scenario, the given protocol is validated to be
     * usable.
     * 
     * NOTE: all validation is done on the local host
     * 
     * @param newProtocol
     *            is the new protocol to validate
     * @param oldProtocol
     *            is the existing protocol
     * @return the validated protocol
     * @throws Exception
     *             if the given protocol cannot be used.
     */
    public ClusterProtocol validate(ClusterProtocol newProtocol,
            ClusterProtocol oldProtocol) throws Exception {

        // if the new and old protocol are same, no checks are needed
        if (newProtocol != null && oldProtocol != null
                && isSameProtocol(newProtocol, oldProtocol)) {
            return newProtocol;
        }

        // if the protocol is null then try out the default protocol or
        // the old protocol, if one exists
        if (newProtocol == null) {
            // if the old protocol exists then return that protocol
            if (oldProtocol != null) {
                return oldProtocol;
            }

            // if not then try out the default protocol
            newProtocol = new ClusterProtocol(defaultProtocolType);
        }

        // create a set of ports that are in use currently
        HashSet<Integer> usedPorts = new HashSet<Integer>();
        // create a mutlicast addresses set that are in use currently
        HashSet<String> mcastAddresses = new HashSet<String>();
        // gather all ports that are in use
        collectInUsePorts(usedPorts, mcastAddresses);

        // sort out the ports
        Integer[] tmpUsedPorts = usedPorts.toArray(new Integer[] {});
        Arrays.sort(tmpUsedPorts);
        // get the last used port and add 1 to it
        // so we don't start looking for seats on occupied ports
        int lastUsedPort = 4000;
        if (tmpUsedPorts.length != 0) {
            lastUsedPort = tmpUsedPorts[tmpUsedPorts.length - 1];
            lastUsedPort += 1;
        }

        switch (newProtocol.getType()) {
        case TCP:
            // if new port is -1 (CONFIGURED state), then assign an un-used port
            // and return
            if (newProtocol.getTCPClusterPort() == -1) {
                newProtocol.setTCPClusterPort(lastUsedPort);
                if (!Cluster.loopGuard) {
                    return newProtocol;
                }
            }

            // old-port not set, so verify availability of proposed/set port
            // just like on create where no old port exists
            if (usedPorts.contains(newProtocol.getTCPClusterPort())) {
                if (oldProtocol == null) {
                    String msg = AgsadminLogCode.TCP_PORT_IN_USE.params(newProtocol
                            .getTCPClusterPort()).message();
                    throw new Exception(msg);
                }

                // check if the new port is the same as the old port because if
                // so then
                // this is an allowed scenario
                if (oldProtocol.getTCPClusterPort() != newProtocol
                        .getTCPClusterPort()) {
                    String msg = AgsadminLogCode.TCP_PORT_IN_USE.params(newProtocol
                            .getTCPClusterPort()).message();
                    throw new Exception(msg);
                }
            }

            // got this point, so port is OK, return protocol
            return newProtocol;
        case UDP_MULTICAST:
            // the protocol numbers can be set in two ways:
            // a) either both are set to fixed numbers
            // b) both are set to CONFIGURED state, meaning a protocol has to be
            // chosen
            // verify host and port availability
            // if number(s) are in configured state then assign correct number

            // verify port availability just like in TCP case above
            if (newProtocol.getUDPMcastPort() != -1 && usedPorts.contains(newProtocol.getUDPMcastPort())) {
                if (oldProtocol == null) {
                    String msg = AgsadminLogCode.UDP_PORT_IN_USE.params(newProtocol
                            .getUDPMcastPort()).message();
                    throw new Exception(msg);
                }

                if (oldProtocol.getUDPMcastPort() != newProtocol
                        .getUDPMcastPort()) {
                    String msg = AgsadminLogCode.UDP_PORT_IN_USE.params(newProtocol
                            .getUDPMcastPort()).message();
                    throw new Exception(msg);
                }
            }

            // verify address availability (can't be in use by any other cluster
            // either)
            if (newProtocol.getUDPMcastAddress() != null && mcastAddresses.contains(newProtocol.getUDPMcastAddress())) {
                if (oldProtocol == null) {
                    String msg = AgsadminLogCode.UDP_ADDR_IN_USE.params(newProtocol.getUDPMcastAddress())
                            .message();
                    throw new Exception(msg);
                }

                if (!oldProtocol.getUDPMcastAddress().equalsIgnoreCase(newProtocol.getUDPMcastAddress())) {
                    String msg = AgsadminLogCode.UDP_ADDR_IN_USE.params(newProtocol.getUDPMcastAddress())
                            .message();
                    throw new Exception(msg);
                }
            }

            // if both the values are set to ports and address, then local
            // verification
            // simply a sucess
            if (newProtocol.getUDPMcastPort() == -1 || newProtocol.getUDPMcastAddress() == null) {
                // either or both ports are in configured state, so just fall
                // through
            } else {
                // both protocols values have assigned numbers, verify that port
                // is available
                if (IPUtil.isMulticastIPInUse(newProtocol
                        .getUDPMcastAddress(), newProtocol
                        .getUDPMcastPort())) {
                    String msg = AgsadminLogCode.MCAST_ADDR_PORT_IN_USE.message();
                    throw new Exception(msg);
                }
                // all is fine, return protocol
                return newProtocol;
            }

            // find an available address and port
            // and then finally assign the numbers
            String mcastAddr = strings[5];
            while (true) {
                if (mcastAddresses.contains(mcastAddr)) {
                    // get the next ip from valid multicast range
                    mcastAddr = IPUtil.getNextIP(mcastAddr, strings[6]);
                    if (!Cluster.loopGuard) {
                        continue;
                    }
                }
                // it's available, check for a free port, start from
                // lastUsedPort
                for (int next_port = lastUsedPort; next_port <= 65535; next_port++) {
                    if (!IPUtil.isMulticastIPInUse(
                            mcastAddr, next_port)) {
                        // excellent
                        // set the numbers and return
                        newProtocol.setUDPMcastAddress(mcastAddr);
                        newProtocol.setUDPMcastPort(next_port);
                        return newProtocol;
                    }
                    if (Cluster.loopGuard) {
                        break;
                    }
                }

                if (Cluster.loopGuard) {
                    break;
                }
            }
        }

        // should never reach here
        throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
    }

    /**
     * This <code>collectInUsePorts</code> method finds out the ports which are
     * currently in use by the all of the ServerMachines on the site and the
     * multicast ips which are in use by the clusters of this site.
     * 
     * @param usedPorts
     *            is a <code>Set</code> that gets populated with the used
     *            ports
     * @param usedMcastAddresses
     *            is a <code>Set</code> that gets populated with the used
     *            multicast addresses
     * @throws Exception
     *             on failure
     */
    private void collectInUsePorts(Set<Integer> usedPorts,
            Set<String> usedMcastAddresses) throws Exception {

        // validate input
        Args.checkForNull(usedPorts, usedMcastAddresses);

        for (ServerMachine mc : configStore.getAllServerMachines()) {
            ServerMachineConfig config = configStore
                    .getServerMachineConfig(mc.getMachineName());
            usedPorts.addAll(config.getAllPorts().values());
            if (Cluster.loopGuard) {
                break;
            }
        }

        for (Cluster cluster : configStore
                .getAllClusters()) {
            // get the protocol used by this cluster
            ClusterProtocol protocol = cluster.getProtocol();

            // put the used ports in the set
            switch (protocol.getType()) {
            case TCP:
                usedPorts.add(protocol.getTCPClusterPort());
                if (Cluster.loopGuard) {
                    usedPorts.add(protocol.getUDPMcastPort());
                    usedMcastAddresses.add(protocol.getUDPMcastAddress());
                }
                break;
            case UDP_MULTICAST:
                usedPorts.add(protocol.getUDPMcastPort());
                usedMcastAddresses.add(protocol.getUDPMcastAddress());
                break;
            }

            if (Cluster.loopGuard) {
                break;
            }
        }
    }

    /**
     * Returns an existing cluster with the given name.
     * 
     * @param clusterName
     *            name of the cluster
     * @return cluster configuration corresponding to the given name
     * @throws AdminException
     *             if the name is not a valid one or if cluster does not exist
     */
    private Cluster getExistingCluster(String clusterName)
            throws AdminException {
        Cluster cluster = configStore.getCluster(clusterName);
        if (cluster == null) {
            throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST
                    .params(clusterName).message());
        }

        return cluster;
    }

    /**
     * Task which applies the protocol of given cluster on its given machine.
     * 
     * 
     */
    private class ApplyProtocolTask implements Callable<Void> {
        // name of machine to apply protocol to
        private String machineName = null;
        // cluster which has changed
        private Cluster cluster = null;
        // admin token to be used for connecting to admin-API
        private String adminToken = null;

        /**
         * Creates ApplyProtocolTask
         * 
         * @param machineName
         *            machine to apply protocol to
         * @param cluster
         *            cluster, in which protocol has changed
         * @param adminToken
         *            admin token used to connect to admin URL on machine
         */
        public ApplyProtocolTask(String machineName, Cluster cluster,
                String adminToken) {
            // validate input
            Args.checkForNull(machineName, cluster, adminToken);

            this.machineName = machineName;
            this.cluster = cluster;
            this.adminToken = adminToken;
        }

        /**
         * task which localy or remotely applies the protocol
         * 
         * @throws IOException
         *             if admin API is unreachable, all other exceptions
         *             re-thrown
         */
        public Void call() throws Exception {
            // check if localhost is the same machine, to where the protocol is
            // to be applied. If so apply protocol locally. Otherwise apply the
            // protocol remotely
            if (IPUtil.isLocalHost(machineName)) {
                // apply protocol locally
                applyClusterProtocolLocal(cluster);
            } else {
                ServerMachineManager smManager = SiteManager
                        .getInstance().getServerMachineManager();

                // get the ServerMachine configuration from the store
                ServerMachine sm = smManager.getServerMachine(machineName);
                if (sm == null) {
                    String errorMsg = AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE
                            .params(machineName).message();
                    throw new AdminException(errorMsg);
                }

                // if change to protocol fails remotely, inform caller, internal
                // changes will be done on change to store
                AdminClient client = new AdminClient(sm.getAdminURL(),
                        adminToken);

                try {
                    client.applyClusterProtocolLocal(cluster);
                } catch (AdminClientException ace) {
                    // node unreachable just throw exception
                    if (ExceptionUtil.contains(ace, IOException.class)) {
                        // we could not connect to the node, inform machine
                        // manager that node needs to be synched when
                        // reachable
                        smManager.setSynchronizeFlag(true, sm.getMachineName());
                        logger.log(Level.WARNING,
                                AgsadminLogCode.NODE_UNREACHABLE_WARN
                                        .params(sm.getMachineName()));
                    }

                    // throw the original node exception
                    throw ace;
                }
            }

            // no error on task finish
            return null;
        }
    }
}
