/*
 * Starts a service on every machine of the cluster it is assigned to. The constructor resolves
 * those machines up front. `call` holds a per-service lock for the whole run, calls the
 * `beforeStart` hook and runs one waiting `ServiceDeployer` per machine through `CallableUtil`. It
 * then collects each deployer's reports in machine order and deactivates their collection, and
 * merges the reports into a `ServiceStartupResult`. If that result counts as started, the
 * configured state STARTED is saved and the `onStart` hook runs. A failing hook turns the result
 * into FAILED, sets the state back to STOPPED and undeploys the service.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ServiceStarter implements Callable<Void> {

    private FQServiceName fqServiceName = null;

    /**
     * Set from the service's cluster at construction, and can be replaced with `setMachines`
     * before `call`. `cleanUp` undeploys from whichever array is current.
     */
    private ServerMachine[] machines = null;

    private ServiceStartupResult startupResult = null;

    private Logger logger = LoggerFactory.getAdminLogger();

    /**
     * When it is not null, it is applied to the service with `setOldName` before the `beforeStart`
     * hook runs.
     */
    private String marker = null;

    private static long lockTimeout = 0;

    private static final String[] strings;
    static {
        String[] decoded = new String[2];
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        strings = decoded;
    }

    static {
        // The property is read in minutes and converted to milliseconds; for example, 5 gives 5 ×
        // 60 × 1000 = 300000. A value that is not a whole number makes `parseLong` throw, which
        // fails class initialization.
        lockTimeout = 60 * 1000L * Long.parseLong(AdminProperties.get(decodeString(decodeChars(""))));
    }

    public ServiceStarter(FQServiceName fqsn) throws Exception {
        this(fqsn, null);
    }

    public ServiceStarter(FQServiceName fqsn, String oldServiceName) throws Exception {
        Args.checkForNull(fqsn);
        this.fqServiceName = fqsn;
        // Resolving here means an unassigned service or an empty cluster fails at construction,
        // before any lock is taken.
        machines = resolveMachines(fqsn);
        this.marker = oldServiceName;
        // The initial TIMEOUT result is what `getStartupResult` returns until `call` replaces it.
        startupResult = new ServiceStartupResult(fqsn, ServiceStartupState.TIMEOUT, strings[0]);
    }

    public FQServiceName getFQServiceName() {
        return fqServiceName;
    }

    public ServiceStartupResult getStartupResult() {
        return startupResult;
    }

    public void setMachines(ServerMachine[] machines) {
        this.machines = machines;
    }

    @Override
    public Void call() throws Exception {
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        String folderName = fqServiceName.getFolderName();
        String serviceName = fqServiceName.getServiceName();
        String serviceType = fqServiceName.getServiceType();
        try {
            // The lock is released in the `finally` block, whichever way `call` ends.
            configStore.acquireServiceLock(folderName, serviceName, serviceType, lockTimeout);
            Service service = configStore.getService(folderName, serviceName, serviceType);
            service.getMaxStartupTime();
            if (marker != null) {
                service.setOldName(marker);
            }
            // The hook runs before any machine is asked to deploy.
            ConfigFactoryProcessor.getInstance().beforeStart(folderName, service);
            List<Callable<Void>> calls = new ArrayList<Callable<Void>>();
            for (ServerMachine machine : machines) {
                calls.add(new ServiceDeployer(fqServiceName, machine, true));
            }

            List<Future<Void>> futures = CallableUtil.execute(calls);

            List<ServiceStartupReport> reports = new ArrayList<ServiceStartupReport>();
            // `futures.get(i)` is paired with `calls.get(i)`, so the loop depends on the futures
            // coming back in call order.
            for (int i = 0; i < calls.size(); i++) {
                try {
                    // An `ExecutionException` aborts collection for all remaining machines. A
                    // cancelled deployer is skipped over, so its padded reports are still
                    // gathered.
                    futures.get(i).get();
                }
                catch (ExecutionException e) {
                    throw e;
                }
                catch (CancellationException e) {
                    // ignored
                }
                // Reports are read before `cleanUp` because `cleanUp` deactivates collection,
                // after which `getReports` would return nothing.
                ServiceDeployer deployer = (ServiceDeployer) calls.get(i);
                reports.addAll(deployer.getReports());
                deployer.cleanUp();
            }

            startupResult = new ServiceStartupResult(fqServiceName, reports.toArray(new ServiceStartupReport[0]));

            // The merged state across all machines decides whether the service is marked started.
            ServiceStartupState state = startupResult.getState(null);

            if ((state == ServiceStartupState.STARTED) || (state == ServiceStartupState.STARTED_WITH_ERRORS)) {
                // STARTED is saved before `onStart` runs. If the hook then fails, the state is
                // saved again as STOPPED.
                service.setConfiguredState(State.STARTED);
                configStore.putService(folderName, service);
                boolean fail = false;
                try {
                    ConfigFactoryProcessor.getInstance().onStart(folderName, service);
                }
                catch (Exception e) {
                    // The failure message prefers the description of a contained
                    // `AutomationException` over the outer exception's message.
                    AutomationException cause = ExceptionUtil.getContained(e, AutomationException.class);
                    if (cause != null) {
                        startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.FAILED, cause.getDescription());
                        fail = true;
                    } else {
                        startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.FAILED, e.getMessage());
                        fail = true;
                    }
                }

                if (fail) {
                    service.setConfiguredState(State.STOPPED);
                    configStore.putService(folderName, service);
                    // The result is now FAILED, so `cleanUp` undeploys from every machine.
                    cleanUp();
                }
            }
        }
        catch (Exception e) {
            // An interrupt resets the result to TIMEOUT and is rethrown without undeploying. Any
            // other error undeploys based on the current result, then rethrows the underlying
            // cause wrapped.
            if (ExceptionUtil.isInterruptedException(e)) {
                startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.TIMEOUT, strings[0]);
                throw ExceptionUtil.getInterruptedException(e);
            } else {
                cleanUp();
                logger.debug(strings[1]);
                throw new AdminException(ExceptionUtil.getActualCause(e));
            }
        }
        finally {
            configStore.releaseServiceLock(folderName, serviceName, serviceType);
        }
        return null;
    }

    public void cleanUp() throws Exception {
        // Undeploys from all machines unless the current result is STARTED or STARTED_WITH_ERRORS.
        // For example, a failure before any result is built leaves the initial TIMEOUT in place,
        // so an undeploy happens.
        if (startupResult == null) {
            return;
        }

        if ((startupResult.getState(null) == ServiceStartupState.STARTED)
                || (startupResult.getState(null) == ServiceStartupState.STARTED_WITH_ERRORS)) {
            /* nothing to clean up in these cases */
            return;
        }

        /* undeploy service from all machines */
        ServiceUndeployer undeployer = new ServiceUndeployer(fqServiceName);
        undeployer.undeployService(machines, false);
    }

    private ServerMachine[] resolveMachines(FQServiceName name) throws Exception {
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        Service service = configStore.getService(name.getFolderName(), name.getServiceName(), name.getServiceType());

        String clusterName = service.getClusterName();
        // A null or empty cluster name means the service is unassigned. An empty machine list for
        // the cluster also fails.
        if ((clusterName == null) || (clusterName.equals(""))) {
            throw new AdminException(AgsadminLogCode.UNASSIGNED_SERVICE.params(name.getFQSN()).message());
        }
        String[] clusterMachines = configStore.getCluster(clusterName).getMachines();
        if (clusterMachines.length <= 0) {
            throw new AdminException(AgsadminLogCode.EMPTY_CLUSTER.params(clusterName).message());
        }

        ServerMachineManager manager = SiteManager.getInstance().getServerMachineManager();
        List<ServerMachine> machines = new ArrayList<ServerMachine>();
        // Machines keep the cluster's listed order, which fixes the order of deployers and reports
        // in `call`.
        for (String machineName : clusterMachines) {
            ServerMachine machine = manager.getServerMachine(machineName);
            machines.add(machine);
        }
        return machines.toArray(new ServerMachine[0]);
    }

    /* single-character values get an extra mask before decodeString */
    private static char[] decodeChars(String encoded) {
        // Only a one-character input changes here: its first character is XORed with 0xF before
        // `decodeString` applies its own position-0 mask of 62. Empty inputs and inputs of two or
        // more characters come back unchanged.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        while (true) {
            if (length < 2) {
                boolean firstPass = true;
                do {
                    if (firstPass) {
                        if (length == 0) return chars;
                        firstPass = false;
                    }

                    chars[0] = (char) (chars[0] ^ 0xF);
                    break;

                } while (true);

                break;

            }

            break;
        }

        return chars;
    }

    /* XOR-masks each character with a mask chosen by its position */
    private static String decodeString(char[] chars) {
        // Works on the given array in place. Masks cycle every five positions; for example,
        // position 6 uses 6 % 5 = 1 and mask 34.
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 62;
                break;

            case 1:
                mask = 34;
                break;

            case 2:
                mask = 14;
                break;

            case 3:
                mask = 50;
                break;

            default:
                mask = 15;
                break;
            }

            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

}
