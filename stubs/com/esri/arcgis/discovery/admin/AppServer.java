/*
 * Stand-in for the application server that runs services on each machine, a host these machines lack.
 * It keeps in memory what it is given (the machines configured, whether it is started, the cluster
 * each machine joined and the services deployed) and answers from that.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AppServer {

    /** Names of the ports the application server listens on. */
    private static final List<String> PORT_NAMES = Arrays.asList("appServerPort", "appServerAdminPort");

    private static final AppServer INSTANCE = new AppServer();

    private final Map<String, ServerMachineConfig> machines = new HashMap<String, ServerMachineConfig>();
    private final Map<String, String> clusterOfMachine = new HashMap<String, String>();
    private final Set<String> deployedServices = new HashSet<String>();
    private String configuredMachine = null;
    private boolean started = false;

    private AppServer() {
    }

    public static AppServer getInstance() {
        return INSTANCE;
    }

    public List<String> getAllPortNames() {
        return PORT_NAMES;
    }

    /** Configures the application server of this machine with the machine's ports. */
    public synchronized void configure(ServerMachineConfig machine, String user, String password) throws AdminException {
        machines.put(machine.getMachineName(), machine);
        configuredMachine = machine.getMachineName();
    }

    /** Sets the credentials the application server accepts; nothing to keep in this stand-in. */
    public synchronized void setupSecurity(String user, String password) {
    }

    public synchronized void start(String user, String password, long timeout) throws AdminException {
        started = true;
    }

    public synchronized void stop(String user, String password, long timeout) throws AdminException {
        started = false;
    }

    public synchronized boolean isStarted(String user, String password) {
        return started;
    }

    /** True when the given machine is the one this application server runs on and it is started. */
    public synchronized boolean isStartedOnMachine(String user, String password, ServerMachineConfig machine) {
        return started && machine != null && machine.getMachineName().equalsIgnoreCase(configuredMachine);
    }

    /** Records the cluster each of the given machines joined. */
    public synchronized void joinCluster(Cluster cluster, ServerMachineConfig[] machineConfigs, String user, String password) {
        for (ServerMachineConfig machine : machineConfigs) {
            machines.put(machine.getMachineName(), machine);
            clusterOfMachine.put(machine.getMachineName(), cluster.getClusterName());
        }
    }

    /** Lookup properties of a cluster: each machine's application server address. */
    public synchronized Properties getEJBLookupProperties(Cluster cluster, ArrayList<ServerMachineConfig> machineConfigs) {
        Properties properties = new Properties();
        for (ServerMachineConfig machine : machineConfigs) {
            Integer port = machine.getAllPorts().get(PORT_NAMES.get(0));
            properties.setProperty(machine.getMachineName(), machine.getMachineName() + ":" + port);
        }
        return properties;
    }

    /** Removes every service deployed to this application server. */
    public synchronized void cleanAllServices(String user, String password) {
        deployedServices.clear();
    }

    /** Records a service as deployed to this application server. */
    public synchronized void deployService(String folderName, String serviceName, String serviceType) {
        deployedServices.add(key(folderName, serviceName, serviceType));
    }

    /** Removes a service from this application server. */
    public synchronized void undeployService(String folderName, String serviceName, String serviceType) {
        deployedServices.remove(key(folderName, serviceName, serviceType));
    }

    /** Instances of the service running here: one when it is deployed and the server started, else 0. */
    public synchronized int isServiceStarted(String folderName, String serviceName, String serviceType,
            String user, String password) {
        return started && deployedServices.contains(key(folderName, serviceName, serviceType)) ? 1 : 0;
    }

    /** Instances of the service running on the given machine. */
    public synchronized int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType,
            String user, String password, ServerMachineConfig machine) {
        return isStartedOnMachine(user, password, machine)
                ? isServiceStarted(folderName, serviceName, serviceType, user, password) : 0;
    }

    /** The archive the application server deploys a service from: its configuration as JSON. */
    public byte[] createServiceArchive(String folderName, Service service) throws Exception {
        return service.toJSON(false).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String key(String folderName, String serviceName, String serviceType) {
        return (folderName == null ? "" : folderName) + "/" + serviceName + "." + serviceType;
    }
}
