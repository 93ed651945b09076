/*
 * Removes one service from server machines, either one machine per call or several in parallel.
 * undeployService(machines, ...) builds one undeployer per machine and hands them to
 * CallableUtil.execute with the shared timeout in seconds. It then waits on each future in turn.
 * Each undeployer's call() undeploys through the local service manager when the machine is this
 * host, and otherwise through an AdminClient REST call carrying the admin token. An unreachable or
 * cancelled machine is flagged for later synchronization instead of failing; any other failure
 * ends the batch as an AdminException.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServiceUndeployer implements Callable<Void> {

    private FQServiceName serviceName = null;
    /**
     * Left null by the one-argument constructor; call() and the failure paths read its machine
     * name, and the per-machine tasks built in undeployService(machines, ...) always set it.
     */
    private ServerMachine machine = null;
    private Logger logger = LoggerFactory.getAdminLogger();
    private boolean waitTillStopped = false;
    /**
     * Generated once per instance from the config store, so each per-machine task carries its own
     * token into the remote AdminClient call.
     */
    private String adminToken = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());

    private static long timeout;
    private static final String[] strings;
    // the string table and the timeout property key are stored encoded
    static {
        String[] sa = new String[2];
        sa[0] = decodeString(xorChars(""));
        sa[1] = decodeString(xorChars(""));
        strings = sa;
        // Long.parseLong throws if the property is missing or not a whole number, which fails
        // class initialization, so no undeployer can then be created.
        timeout = Long.parseLong(AdminProperties.get(decodeString(xorChars(""))));
    }   // static

    public ServiceUndeployer(FQServiceName serviceName) throws Exception {
        Args.checkForNull(serviceName);
        this.serviceName = serviceName;
    }// constructor()

    public ServiceUndeployer(
              FQServiceName serviceName,
              ServerMachine machine,
              boolean waitTillStopped) throws Exception  {

        // Only false is accepted here; true makes construction fail with the second table message,
        // so undeployService(machines, true) fails while building its first task and reports an
        // AdminException.
        if (waitTillStopped)
            {throw new Exception(strings[1]);}

        Args.checkForNull(serviceName);
        this.logger = LoggerFactory.getAdminLogger();
        this.serviceName = serviceName;
        this.machine = machine;
        this.waitTillStopped = waitTillStopped;
    }   // constructor(...)

    @Override
    public Void call() throws Exception {

        try {

            undeployService(this.serviceName, this.machine, this.adminToken);
            return null;

        } catch (Exception e) {

            // Interruption is rethrown as the underlying interrupted exception, not wrapped in
            // AdminException.
            if (ExceptionUtil.isInterruptedException(e))
                {throw ExceptionUtil.getInterruptedException(e);}
            // When e contains an IOException, the machine counts as unreachable: it is flagged for
            // synchronization, a warning is logged and the task returns normally, so its future
            // succeeds and the batch goes on.
            if (ExceptionUtil.contains(e, IOException.class)) {
                SiteManager.getInstance().getServerMachineManager()
                    .setSynchronizeFlag(true, machine.getMachineName());
                this.logger.log(
                    Level.WARNING, 
                    AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                return null;
            }
            cleanUp();
            this.logger.debug(strings[0]);
            throw new AdminException(e);
        }

    }   // call()

    public void cleanUp() throws Exception {
    }

    /**
     * Runs the undeploy of serviceName on every given machine and returns only after each future
     * has been read, in task order.
     */
    public void undeployService(ServerMachine[] machines, boolean waitTillStopped) throws Exception {

        try {

            List<ServiceUndeployer> undeployers = new ArrayList<ServiceUndeployer>();
            for (ServerMachine machine : machines) {
                undeployers.add(new ServiceUndeployer(serviceName, machine, waitTillStopped));
            }   // for

            // Futures are read by index alongside undeployers, so the code relies on CallableUtil
            // returning them in the same order as the tasks.
            List<Future<Void>> f = CallableUtil.execute(undeployers, timeout, TimeUnit.SECONDS);
            int i = 0;

            while (i < undeployers.size()) {
                try {
                    f.get(i).get();
                } catch (ExecutionException e) {
                    throw(e);
                } catch (CancellationException e) {
                    SiteManager.getInstance().getServerMachineManager()
                        .setSynchronizeFlag(true, undeployers.get(i).machine.getMachineName());
                }
                undeployers.get(i).cleanUp();
                i++;
            }

        } catch (Exception e) {

            if (ExceptionUtil.isInterruptedException(e))
                {throw ExceptionUtil.getInterruptedException(e);}

            cleanUp();
            this.logger.debug(strings[0]);
            throw new AdminException(ExceptionUtil.getActualCause(e));

        }

    }   // undeployService(...)

    /**
     * Undeploys a single service on one machine; the name is wrapped in a one-element list because
     * both undeploy targets take a list.
     */
    public static void undeployService(
          final FQServiceName name,
          ServerMachine machine,           
          final String adminToken
    ) throws Exception {
        
        final List<FQServiceName> names = new ArrayList<FQServiceName>();
        names.add(name);
        
        // A machine name that IPUtil resolves to this host is undeployed in-process, with no REST
        // call and no use of the token.
        if (IPUtil.isLocalHost(machine.getMachineName())) {
            SiteManager.getInstance().getServiceManager().undeployServicesLocal(names);
            return;
        }

        AdminClient restClient = new AdminClient(
            machine.getAdminURL(), adminToken);
        restClient.undeployServicesLocal(names);
        
    }   // undeployService(...)

/**
 * Returns the characters of s, masked once more only when s has exactly one character;
 * decodeString then applies 64 at position 0, so such a value gets a net mask of 126 ^ 64 = 62.
 */
private static char[] xorChars(String s)
{
	char[] chars = s.toCharArray();
	// only a single-character value gets this extra mask
	if (chars.length == 1)
		chars[0] ^= 126;
	return chars;
}

/**
 * XORs each character in place with a key picked by its position modulo 5 (64, 2, 102, 83, 126),
 * so position 7 uses key 102; the result is interned.
 */
private static String decodeString(char[] chars)
{
	boolean notDone = true;
	int i = 0;
	int end = chars.length;
	while (notDone) 
	{
		if (end <= i)
			break;
		switch (i % 5)
		{
			case 0:
				chars[i] = ((char)(chars[i] ^ 64));
				break;
			case 1:
				chars[i] = ((char)(chars[i] ^ 2));
				break;
			case 2:
				chars[i] = ((char)(chars[i] ^ 102));
				break;
			case 3:
				chars[i] = ((char)(chars[i] ^ 83));
				break;
			default:
				chars[i] = ((char)(chars[i] ^ 126));
		}
		i++;
		if (end != 0) continue;
		notDone = false;
	}
	return new String(chars).intern();
}
}
