/*
 * Ties the local server machine's config-store lock and site registration to the node agent's
 * uninstall events; the other lifecycle hooks do nothing. afterUninstall registers an admin
 * operation context, records the machine name, acquires and then releases that machine's lock, and
 * unregisters the context. beforeUninstall releases the lock for whatever machineName a previous
 * afterUninstall left on this instance, then unregisters the local machine if the site is ready.
 * load must run first, because both uninstall hooks log through the logger it sets. The string
 * table is filled in a static block through toChars and decode before any instance exists.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;

import java.util.Map;

public class ServerUninstallObserver implements NodeAgentObserver {

	/**
	 * Set once in the static block and used as the name of the admin operation context that
	 * afterUninstall registers.
	 */
	private static String operationContextName;
	/**
	 * The property value is read as minutes and converted to milliseconds, so a value of 5 gives 5
	 * * 60 * 1000 = 300000. This initializer can read STRINGS because the static block has
	 * finished before any instance is created. A missing or non-numeric value makes parseLong
	 * throw, so construction fails.
	 */
	private long lockTimeout = Long.parseLong(AdminProperties.get(STRINGS[3])) * 60L * 1000L;
	/**
	 * Written only by afterUninstall and read by beforeUninstall, which releases a lock only when
	 * an earlier afterUninstall call left a name here.
	 */
	private String machineName;
	private Logger logger;
	private static final String[] STRINGS;

	// Decodes the obfuscated string table.
	static {
		String[] strings = new String[4];
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		STRINGS = strings;
		operationContextName = decode(toChars(""));
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
		this.logger = ctx.getLogger();
	}

	@Override
	public void install() throws NodeAgentException {
	}

	@Override
	public boolean beforeStart() throws NodeAgentException {
		return true;
	}

	@Override
	public void afterStart() throws NodeAgentException {
	}

	@Override
	public void beforeStop() throws NodeAgentException {
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}
	
	@Override
	public void beforeUninstall() throws NodeAgentException {
		// This call is outside the try below, so an exception from the release leaves
		// beforeUninstall before the unregister step is attempted.
		if (machineName != null)
			SiteManager.getInstance().getConfigStore().releaseServerMachineLock(machineName);
		
		try {
			SiteManager siteManager = SiteManager.getInstance();
			// Unregistering is skipped when the site is not ready. Any exception here is logged at
			// debug level and swallowed, so uninstall continues.
			if (siteManager.isSiteReady()) {
				logger.debug(STRINGS[1]);
				StartupLogger.sysout(STRINGS[1]);
				siteManager.getServerMachineManager().unregisterServerMachineLocal();
			}
		} catch (Exception ex) {
			logger.debug(STRINGS[2]);
			// The console gets a different table entry from the debug log line above. The
			// exception text itself goes only to the debug log.
			StartupLogger.sysout(STRINGS[0]);
			logger.debug(ex.getLocalizedMessage());
		}
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
		AdminOperationContextManager.registerContext(new AdminOperationContext(operationContextName));
		ConfigStore configStore = null;
		// Resetting to null first means a machine without a config leaves no stale name for
		// beforeUninstall to release.
		machineName = null;
		try {
			ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
			if (machineConfig != null) {
				machineName = machineConfig.getMachineName();
			}
			// configStore is assigned only in this branch. With no machine config it stays null
			// and the finally block releases nothing.
			if (machineConfig != null) {
				configStore = SiteManager.getInstance().getConfigStore();
				// If this call throws, configStore is already non-null, so the finally block still
				// calls release for the same machine name.
				configStore.acquireServerMachineLock(machineName, lockTimeout);
			}
		} catch (Exception ex) {
			// The return does not skip the finally block, so the context is unregistered on every
			// path.
			return;
		} finally {
			if (configStore != null)
				configStore.releaseServerMachineLock(machineName);
			AdminOperationContextManager.unregisterContext();
		}
	}

	@Override
	public void upgrade() throws NodeAgentException {
	}

	// Single-character entries get an extra XOR before decoding.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// A one-character input is XORed with 0x4b here and then XORed again by decode with its
		// position-0 key of 97.
		if (chars.length == 1) {
			chars[0] ^= 0x4b;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each char is XORed with a key that cycles every five positions. Index 7 gives 7 % 5
			// = 2, so key 79. Index 10 gives 0, so key 97. The result is interned, so equal
			// decoded strings share one instance.
			switch (i % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
