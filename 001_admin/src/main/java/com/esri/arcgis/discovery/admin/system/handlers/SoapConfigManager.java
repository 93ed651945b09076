/*
 * Posts an admin token to server machines' admin URLs in parallel and logs the outcome as
 * reinitialization of the SOAP handler. clearSoapCache targets every machine from the
 * ServerMachineManager, while clearSoapCacheLocal targets only the config store's entry for the
 * local fully qualified host name. Both build PropsPostTask callables, run them through
 * CallableUtil.execute with a 180 second limit, gather non-IO failures into one warning, and stop
 * early once RestConfigManager.abortCount is nonzero. Each task retries once on the complementary
 * admin URL, and an IO failure on that retry marks the machine for synchronization. Exceptions
 * caught by the outer handlers are logged and not rethrown.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {

    /**
     * Passed with TimeUnit.SECONDS, so each batch of posts is given 180 seconds.
     */
    private static final long timeoutSeconds = 180;

    public static final String SERVICES_DIRECTORY_ENABLE_KEY = "";

    public static void clearSoapCache() throws Exception {
        StringBuffer errorMessage = new StringBuffer();
        Logger logger = LoggerFactory.getAdminLogger();
        try {
            ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
            ServerMachine[] machines = machineManager.getAllServerMachines();
            // With no machines the method returns without logging anything, not even the debug
            // success line.
            if (machines.length <= 0) {
                return;
            }
            // One token is generated up front and shared by every task in the batch.
            String token = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
            List<PropsPostTask> tasks = new ArrayList<PropsPostTask>();
            for (ServerMachine machine : machines) {
                String url = machine.getAdminURL().replace("", "").replace("", machine.getMachineName());
                tasks.add(new PropsPostTask(url, null, token));
                // The abort count is checked after each add, so the task just added is kept; for
                // example, with three machines and the count set after the first add, only one
                // task runs.
                if (RestConfigManager.abortCount != 0) {
                    break;
                }
            }
            if (!tasks.isEmpty()) {
                List<Future<Void>> results = CallableUtil.execute(tasks, timeoutSeconds, TimeUnit.SECONDS);
                for (Future<Void> task : results) {
                    try {
                        task.get();
                    } catch (Exception e) {
                        //ignore errors due to unreachable machines
                        if (!ExceptionUtil.contains(e, IOException.class)) {
                            // Each non-IO failure contributes one line to errorMessage, and all of
                            // them are logged together as a single warning after the loop.
                            errorMessage.append(e.getLocalizedMessage() + "\n");
                        }
                    }
                    // Checking after each get stops waiting on the remaining futures once an abort
                    // is signalled.
                    if (RestConfigManager.abortCount != 0) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Returning here skips the summary logging below, so a failure while setting up or
            // executing produces only this warning.
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
            return;
        }
        if (errorMessage.length() > 0) {
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, errorMessage.toString());
        } else {
            logger.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED);
        }
    }

    /**
     * Same flow as clearSoapCache but for the local machine alone, using the site manager's config
     * store for both the machine lookup and the token.
     */
    public static void clearSoapCacheLocal() throws Exception {
        StringBuffer errorMessage = new StringBuffer();
        Logger logger = LoggerFactory.getAdminLogger();
        try {
            SiteManager siteManager = SiteManager.getInstance();
            ConfigStore store = siteManager.getConfigStore();
            // The machine is found by the local fully qualified host name; a null result would
            // fail on the next use and land in the outer catch as a warning.
            ServerMachine machine = siteManager.getConfigStore().getServerMachine(IPUtil.getFQLocalHost());
            String token = AdminTokenUtil.generateAdminToken(store);
            List<PropsPostTask> tasks = new ArrayList<PropsPostTask>();
            String url = machine.getAdminURL().replace("", "").replace("", machine.getMachineName());
                tasks.add(new PropsPostTask(url, null, token));
                if (!tasks.isEmpty()) {
                    List<Future<Void>> results = CallableUtil.execute(tasks, timeoutSeconds, TimeUnit.SECONDS);
                    for (Future<Void> task : results) {
                        try {
                            task.get();
                        } catch (Exception e) {
                            //ignore errors due to unreachable machines
                            if (!ExceptionUtil.contains(e, IOException.class)) {
                                errorMessage.append(e.getLocalizedMessage() + "\n");
                            }
                        }
                        if (RestConfigManager.abortCount != 0) {
                            break;
                        }
                    }
                }

        } catch (Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
            return;
        }
        if (errorMessage.length() > 0) {
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, errorMessage.toString());
        } else {
            logger.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED);
        }
    }

    /**
     * Posts the token, plus any extra request parameters, to one admin URL, falling back once to
     * the complementary URL.
     */
    private static class PropsPostTask implements Callable<Void> {

        String url;
        Map<String, String> requestParameters = null;
        private String token = null;
        Logger logger = LoggerFactory.getAdminLogger();
        private final static String tokenKey = "";
        
        public PropsPostTask(String url, Map<String, String> requestParameters, String token) {
            this.token = token;
            this.requestParameters = requestParameters;
            this.url = url;
        }

        public Void call() throws Exception {
            Map<String, String> props = new HashMap<String, String>();
            props.put(tokenKey, token);
            // Parameters are merged after the token, so a parameter with the token's key replaces
            // it; both callers pass null, so only the token is sent.
            if (requestParameters != null && requestParameters.size() > 0) {
                props.putAll(requestParameters);
            }
            try {
                HttpUtil.postPropsToURL(url, props, null, null);
            } catch (Exception ex) {
                //retry with the complementary admin URL
                logger.debug("" + url + "");
                // A failure of any kind on the first post triggers this retry, not just IO
                // failures.
                String adminUrl = HttpUtil.getAdminUrlComplement(url);
                try {
                    logger.debug("" + adminUrl + "");
                    HttpUtil.postPropsToURL(adminUrl, props, null, null);
                } catch (Exception e) {
                    // reportUnreachable acts only on IO causes, so any other failure of the retry
                    // ends here and the future still completes normally.
                    reportUnreachable(e, adminUrl);
                }

            }
            return null;
        }

        /**
         * The host of the failed URL is used as the machine name; the machine is flagged for
         * synchronization and a node-unreachable warning is logged.
         */
        private void reportUnreachable(Exception e, String adminUrl) throws Exception {
            if (ExceptionUtil.contains(e, IOException.class)) {
                ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
                String machineName = HttpUtil.getHost(adminUrl);
                machineManager.setSynchronizeFlag(true, machineName);
                logger.debug(e);
                logger.debug("" + adminUrl + "");
                logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machineName));
            }
        }
    }

}
