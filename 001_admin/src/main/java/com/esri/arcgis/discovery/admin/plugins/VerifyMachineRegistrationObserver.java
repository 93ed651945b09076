/*
 * Node-agent observer that, before the agent starts, polls the config store up to six times to see
 * whether this machine is still registered. If the store is reachable but the registration is
 * gone, it disconnects the machine from its site. load must run first because it supplies the
 * logger that every later step uses. beforeStart records the disconnection in a flag, and
 * afterStart reads that flag to log the machine name, so the two calls must come in that order.
 * The remaining lifecycle hooks do nothing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Map;

public class VerifyMachineRegistrationObserver implements NodeAgentObserver {
    private Logger logger = null;
    /**
     * Set only by beforeStart and read by afterStart; it stays false if the machine was found
     * registered or if the check threw.
     */
    private boolean machineDisconnected = false;


    public String getName() {
        return this.getClass().getSimpleName();
    }

    public void load(Map<String, String> config, NodeAgentContext context) throws NodeAgentException {
        logger = context.getLogger();
    }

    public void install() throws NodeAgentException {

    }

    public boolean beforeStart() throws NodeAgentException {

        try {
            // A true result means the store was reachable at least once but no check found this
            // machine registered; only then is the site disconnected.
            if (waitForRegistration()) {
                // this machine has been disconnected from config store
                machineDisconnected = true;

                logger.debug(strings[1]);
                SiteManager.getInstance().disconnectFromSite();
            }
        }
        catch (Exception ex) {
            // On AWS a failed check is swallowed and startup continues; elsewhere it is logged and
            // wrapped in a NodeAgentException, which aborts startup.
            if (!NodeAgentContext.isRunningOnAWS()) {
                StartupLogger.error(strings[2], ex);
                throw new NodeAgentException(ex);
            }
        }

        // Returns true whenever no exception escapes, so this observer never blocks the start
        // through its return value.
        return true;
    }

    public void afterStart() throws NodeAgentException {
        if (machineDisconnected) {
            String hostIdent = resolveMachineName();
            logger.debug(NodeAgentLogCode.MACHINE_DISCONNECTED.params(hostIdent).message());
        }
    }

    public void beforeStop() throws NodeAgentException {

    }

    public void afterStop() throws NodeAgentException {

    }

    public void beforeUninstall() throws NodeAgentException {

    }

    public void afterUninstall() throws NodeAgentException {

    }

    public void upgrade() throws NodeAgentException {

    }

    private String resolveMachineName() {
        String name = null;
        try {
            // Prefers the name from the machine configuration and falls back to the fully
            // qualified local host name when there is no configuration. An AdminException from the
            // lookup leads to the same fallback, and a failure there leads to the fixed table
            // entry.
            ServerMachineConfig m = ServerMachineConfigurator.getServerMachineConfig();
            name = m != null ? m.getMachineName() : IPUtil.getFQLocalHost();
        } catch (AdminException e1) {
            try {
                name = IPUtil.getFQLocalHost();
            } catch (Exception e) {
                name = strings[0];
            }
        }
        return name;
    }

    /**
     * <p>
     *     Checks up to six times whether this node is connected to the config store and whether
     *     the machine configuration exists in the config store.
     * </p>
     *
     * @return false as soon as the machine is found registered in the config store;
     *         true if the node was connected but the machine was not registered
     *         in at least one check and never found registered afterwards
     */
    private boolean waitForRegistration() throws Exception{
        // Read once before the loop. In legacy mode an unregistered check does not loop; it falls
        // through and returns false after one wait.
        boolean legacyMode = ProcessMonitor.legacyMode;
        boolean unregistered = false;
        // Counts from 0 and the loop test pre-increments, giving six checks in all, for iterations
        // 0 through 5.
        int iterations = 0;
        do {
            logger.debug(strings[6]);

            // When the store is not connected no wait happens, so the next check follows at once.
            if (ConfigStoreFactory.isConnected()) {
                logger.debug(strings[7]);

                ConfigStore cs = ConfigStoreFactory.getConfigStore();

                logger.debug(strings[5]);

                ServerMachineConfig machineConfig = ServerMachineConfigurator
                        .getServerMachineConfig();
                logger.debug(strings[3] + (machineConfig == null ? null : machineConfig.getMachineName()));

                // connected but machine is not registered
                if ((machineConfig == null)
                        || (cs.getServerMachine(machineConfig.getMachineName()) == null)) {
                    unregistered = true;

                    // Each unregistered check waits five seconds; in non-legacy mode, six
                    // unregistered checks take about 30 seconds before true is returned.
                    Thread.sleep(5000);

                    // continue jumps to the loop test, so the iteration counter still advances.
                    if (!legacyMode)
                        continue;
                }

                logger.debug(strings[4]);
                // Example: unregistered on check one and registered on check two returns false,
                // overriding the flag set earlier.
                return false;
            }
        } while (++iterations <= 5);

        logger.debug(strings[8]);
        // True only if some check saw the store connected and the machine missing; if the store
        // was disconnected in all six checks, the result is false.
        return unregistered;
    }

    private static final String[] strings;
    static {
        // XOR-decodes the obfuscated string table
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] ss = new String[encoded.length];
        // The key depends only on the position j modulo five, so the same character at different
        // positions maps differently. Each result is interned, and the table is built once at
        // class load.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 37;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 67;
                        break;
                    default:
                        key = 99;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            ss[i] = new String(chars).intern();
        }
        strings = ss;
    }

}
