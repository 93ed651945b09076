/*
 * Deploys one service to one machine and can wait until startup there is confirmed, then hands
 * back per-instance startup reports for that machine. `call` first activates report collection in
 * the config store and then deploys. If instances already run, deployment is skipped and STARTED
 * reports are written instead. When waiting is requested, it polls once per second until startup
 * is seen. Failures change `startupState` and `statusMessage`, which `getReports` uses to pad any
 * reports that are missing. Callers run `call`, then read `getReports`, then call `cleanUp`, which
 * is the order `ServiceStarter` follows.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class ServiceDeployer implements Callable<Void> {

    private FQServiceName fqServiceName = null;
    private String folderName = null, serviceName = null, serviceType = null;
    private ServerMachine machine = null;
    private String machineName = null;
    private int minInstances = 0;
    private ConfigStore configStore = null;
    private Logger logger = null;
    /**
     * Stays TIMEOUT unless `call` fails with an IO-related error, which turns it into FAILED. It
     * is used only as the state of padded reports.
     */
    private ServiceStartupState startupState = ServiceStartupState.TIMEOUT;
    private String statusMessage = strings[3];
    private boolean waitForStart = false;
    /**
     * Filled at most once by `getReports`. The same list object is returned on every later call.
     */
    private ArrayList<ServiceStartupReport> reports = new ArrayList<ServiceStartupReport>();
    private static final String[] strings;

    static {
        // Built once, when the class is loaded. The instance field `statusMessage` reads
        // `strings[3]`, which depends on this table being ready before any constructor runs.
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
    }

    /* XOR-masks each character with a mask chosen by its position */
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its position modulo 5; for example,
        // position 7 gives 7 % 5 = 2 and mask 75. Applying the same masks again restores the
        // input, and an empty input yields an empty string.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 127;
                break;

            case 1:
                mask = 72;
                break;

            case 2:
                mask = 75;
                break;

            case 3:
                mask = 71;
                break;

            default:
                mask = 63;
                break;
            }

            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public ServiceDeployer(FQServiceName fqsn, ServerMachine machine, boolean doWaitTillStarted) throws Exception {
        // A null name is rejected here. A null machine fails with a NullPointerException a few
        // lines later at `getMachineName`.
        Args.checkForNull(fqsn);
        logger = LoggerFactory.getAdminLogger();
        this.fqServiceName = fqsn;
        this.machine = machine;
        this.folderName = fqsn.getFolderName();
        serviceName = fqsn.getServiceName();
        serviceType = fqsn.getServiceType();
        this.machineName = machine.getMachineName();
        this.waitForStart = doWaitTillStarted;
        configStore = ConfigStoreFactory.getConfigStore();
        // The expected per-machine instance count comes from the stored service definition. It
        // drives both the wait loop and the padding in `getReports`.
        minInstances = configStore.getService(folderName, serviceName, serviceType).getMinInstancesPerNode();
    }

    @Override
    public Void call() throws Exception {
        try {
            // Collection is activated before deployment because `getReports` reads stored reports
            // only while collection is active for this machine.
            configStore.activateServiceStartupReports(folderName, serviceName, serviceType, machineName, minInstances);
            deployService(fqServiceName, machine, true);
            
            if (waitForStart) {
                // With no minimum instances, no reports are expected, so completion is detected by
                // asking the app server until `isServiceStarted` returns 0. Neither loop has a
                // limit of its own; each ends only when its condition holds or when an interrupt
                // or another exception reaches the catch.
                if (minInstances == 0) {
                    String localAdminURL = AdminProperties.get(strings[0]);
                    String sitePassword = configStore.getSitePassword();
                    AppServer appServer = AppServer.getInstance();
                    while (true) {
                        int targetAppInstance = appServer.isServiceStarted(folderName, serviceName, serviceType, localAdminURL, sitePassword);
                        if (targetAppInstance == 0)
                            break;
                        Thread.sleep(1000);
                    }
                } else {
                    while (true) {
                        // Completion requires the stored report count to equal `minInstances`. For
                        // example, with 2 it waits for exactly two reports.
                        if (configStore.getNumberOfReports(folderName, serviceName, serviceType, machineName) == minInstances)
                            break;
                        Thread.sleep(1000);
                    }
                }
            }
        }
        catch (Exception exp) {
            // An interrupt is recorded as TIMEOUT and rethrown as an interrupt so the caller sees
            // it. Collection is not deactivated on this path.
            if (ExceptionUtil.isInterruptedException(exp)) {
                startupState = ServiceStartupState.TIMEOUT;
                statusMessage = AgsadminLogCode.SERVICE_STARTUP_TIMEOUT.message();
                throw ExceptionUtil.getInterruptedException(exp);
            } else if (ExceptionUtil.contains(exp, IOException.class)) {
                ServerMachineManager manager = SiteManager.getInstance().getServerMachineManager();
                manager.setSynchronizeFlag(true, machineName);
                statusMessage = AgsadminLogCode.SERVICE_STARTUP_FAILED.params(machineName).message();
                startupState = ServiceStartupState.FAILED;
                return null;
            }

            // Every other error deactivates collection before it is wrapped and thrown.
            cleanUp();
            logger.debug(strings[1]);
            throw new AdminException(exp);
        }
        return null;
    }

    public List<ServiceStartupReport> getReports() throws Exception {
        // Reports are loaded only on the first call with an empty cache, and only while collection
        // is active; otherwise an empty list is returned. For example, with `minInstances` 3, one
        // stored report and an IO failure, the result is the stored report plus two FAILED ones.
        if ((reports.size() == 0) && (configStore.isServiceStartupReportsActive(folderName, serviceName, serviceType, machineName))) {
            ServiceStartupReport[] seq = configStore.getAllServiceStartupReports(folderName, serviceName, serviceType, machineName);
            if (seq != null) {
                reports.addAll(Arrays.asList(seq));
            }
            while (reports.size() < minInstances) {
                ServiceStartupReport report = new ServiceStartupReport(fqServiceName, machineName);
                report.putState(startupState);
                report.putMessage(statusMessage);
                reports.add(report);
            }
        }
        return reports;
    }

    public void cleanUp() throws Exception {
        // After this call, `getReports` finds collection inactive and returns nothing new.
        configStore.deactivateServiceStartupReports(folderName, serviceName, serviceType, machineName);
    }


    public void deployService(FQServiceName fqsn, ServerMachine machine, boolean forceDeploy) throws Exception {
        List<FQServiceName> fqSNArray = new ArrayList<FQServiceName>();
        fqSNArray.add(fqsn);
        String machineName = machine.getMachineName();
        AppServer appServer = AppServer.getInstance();
        ServerMachineManager svrMchnMgr = SiteManager.getInstance().getServerMachineManager();
        ServerMachineConfig machineConfig = svrMchnMgr.getServerMachineConfig(machineName);
        // The check for running instances uses this object's own name fields, not the `fqsn`
        // argument.
        int numInstances = appServer.isServiceStartedOnMachine(folderName, serviceName, serviceType, AdminProperties.get(strings[0]),
                configStore.getSitePassword(), machineConfig);
        // Already running: one STARTED report is written per expected instance, so with
        // `minInstances` 2 the report count reaches 2 and the wait loop in `call` ends at once.
        if (numInstances > 0) {
            for (int i = 0; i < minInstances; i++) {
                ServiceStartupReport report = new ServiceStartupReport(fqsn, machineName);
                report.putState(ServiceStartupState.STARTED);
                report.putMessage(strings[2]);
                configStore.putServiceStartupReport(folderName, serviceName, serviceType, machineName, report);
            }
            return;
        }

        // A local machine deploys through the service manager with `forceDeploy`. A remote machine
        // is called at its admin URL with a freshly generated admin token, and that call receives
        // only the service list.
        if (IPUtil.isLocalHost(machineName)) {
            SiteManager.getInstance().getServiceManager().deployServicesLocal(fqSNArray, forceDeploy);
        } else {
            try {
                String url = machine.getAdminURL();
                String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
                AdminClient client = new AdminClient(url, token);
                client.deployServicesLocal(fqSNArray);
            } catch (Exception e) {
                throw e;
            }
        }
    }

}
