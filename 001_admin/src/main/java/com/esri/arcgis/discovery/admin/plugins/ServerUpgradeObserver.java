/*
 * Carries a configured site forward when the node agent upgrades, then brings the local machine
 * back in line with the site once the agent has started. upgrade sets the upgradeStarted flag and
 * does the following under the config store's site lock. It raises the stored config-store version
 * when that version is older than the version property, makes sure a web adaptor shared key
 * exists, keeps HTTP on if both protocols are off, and for stored versions up to 4 adds domain
 * prefixes to AD users and roles. After the lock is released, it validates the local keystore,
 * enables SSL locally if needed, and reconfigures the app server. afterStart reads the flag and,
 * when it is set, refreshes autodeployed services and synchronizes the local machine through an
 * AdminClient. On failure it sets the machine's synchronize flag instead.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.util.Map;

public class ServerUpgradeObserver implements NodeAgentObserver {
	private Logger logger;
	/**
	 * Set by upgrade before any check, so afterStart also tries the refresh and sync after upgrade
	 * returned early because no site was configured, or after it threw.
	 */
	private boolean upgradeStarted = false;
	private static final String[] STRINGS;

	// Decodes the obfuscated string table.
	static {
		String[] strings = new String[13];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		STRINGS = strings;
	}
	
	@Override
	public String getName() {
		return STRINGS[1];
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
	public void beforeStop() throws NodeAgentException {
	}
	
	@Override
	public void afterStart() throws NodeAgentException {
		if (upgradeStarted) { // upgrade was started.
			AdminClient adminClient;
			try {
				// The AdminClient targets the admin URL that the config store holds for this
				// host's fully qualified name and authenticates with a token generated from the
				// same store.
				ConfigStore configStore = ConfigStoreFactory.getConfigStore();
				ServerMachine localMachine = configStore.getServerMachine(IPUtil.getFQLocalHost());
				adminClient = new AdminClient(localMachine.getAdminURL(), 
						AdminTokenUtil.generateAdminToken(configStore));
				logMessage(AgsadminLogCode.UPGRADE_AUTODEPLOYED_SERVICES);
				adminClient.refreshAutodeployedServicesLocal();
				logMessage(AgsadminLogCode.UPGRADE_SYNC_WITH_SITE);
				adminClient.synchronizeWithSiteLocal();
			} catch (Exception ex) {
				StartupLogger.error(STRINGS[0], ex);
				logger.log(Level.SEVERE, AgsadminLogCode.UPGRADE_FAILED, ex);
				try {
					// When the refresh or sync fails, the local machine is flagged for
					// synchronization instead. A failure to set that flag is ignored, so
					// afterStart never throws from this block.
					SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, IPUtil.getFQLocalHost());
				} catch (Exception ex1) {
				}
			}
		}
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}

	@Override
	public void beforeUninstall() throws NodeAgentException {
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
	}

	@Override
	public void upgrade() throws NodeAgentException {
		upgradeStarted = true;
		logger.debug(STRINGS[7]);
		try {
			SiteManager siteManager = SiteManager.getInstance();
			if (!siteManager.isSiteConfigured()) {
				logMessage(AgsadminLogCode.UPGRADE_NO_SITE_TO_UPGRADE);
				return;
			}
			logMessage(AgsadminLogCode.UPGRADE_START);
			ConfigStore configStore = ConfigStoreFactory.getConfigStore();
			String username = AdminProperties.get(STRINGS[4]);
			// The username comes from a property and the password from the config store. Both are
			// passed to the app server configure and setupSecurity calls at the end.
			String password = configStore.getSitePassword();
			int currentVersion = Integer.parseInt(AdminProperties.get(STRINGS[2]));
			StartupLogger.sysout(STRINGS[12] + currentVersion + "");
			StartupLogger.sysout(STRINGS[10] + configStore.getVersion() + "");
			try {
				// The timeout is 10 * 60 * 1000 = 600000 ms. The finally block below releases the
				// lock whether or not the version work throws.
				configStore.acquireSiteLock(10 * 60 * 1000); // 10 mins
				// A null stored version skips all version work, and a non-numeric one throws
				// NumberFormatException, which the outer catch turns into a NodeAgentException.
				// With stored "3" and current 5 the body runs, and the domain-prefix step runs too
				// because 3 <= 4. With stored "5" nothing in the body runs.
				if (configStore.getVersion() != null && Integer.parseInt(configStore.getVersion()) < currentVersion) {
					// Captured before updateConfigStoreVersion changes the stored version, so the
					// domain-prefix check below tests the version the upgrade started from.
					int triggerVersion = Integer.parseInt(configStore.getVersion());
					logMessage(AgsadminLogCode.UPGRADE_CONFIGSTORE_VERSION_BEGIN.params(STRINGS[5]));
					configStore.updateConfigStoreVersion();
					logMessage(AgsadminLogCode.UPGRADE_CONFIGSTORE_VERSION_END.params(currentVersion));
					logMessage(AgsadminLogCode.UPGRADE_WEBADAPTOR_CONFIG.params(STRINGS[5]));
					WebAdaptorConfig whc = configStore.getWebAdaptorConfig();
					// A new random AES key is generated and stored only when there is no config or
					// its shared key is null or empty. An existing key is kept.
					if (whc == null || whc.getSharedKey() == null || whc.getSharedKey().length() == 0) {
						whc = new WebAdaptorConfig(KeyGen.generateRandomAESKey());
						configStore.putWebAdaptorConfig(whc);
					}
					SecurityConfig secConfig = configStore.getSecurityConfig();
					// Only the case where both protocols are off is changed: HTTP is switched on
					// and the security config is written back, so the site is not left with no
					// reachable protocol.
					if (!secConfig.isHttpEnabled() && !secConfig.isSslEnabled()) { // if both are disabled, enable HTTP
						StartupLogger.sysout(STRINGS[3]);
						logger.log(Level.WARNING, NodeAgentLogCode.ENABLED_HTTP_ON_SERVER);
						secConfig.setHttpEnabled(true);
						configStore.putSecurityConfig(secConfig);
					}
					if (triggerVersion <= 4) {
						logMessage(AgsadminLogCode.UPGRADE_DOMAIN_PREFIX.params(STRINGS[5]));
						SiteSecurityManager securityManager = SiteManager.getInstance().getSecurityManager();
						securityManager.prefixWithDomainForADRoles();
						securityManager.prefixWithDomainForADUsers();
						logMessage(AgsadminLogCode.UPGRADE_DOMAIN_PREFIX_DONE.params(STRINGS[5]));						
					}
				}
			} finally {
				configStore.releaseSiteLock();
			}
			// Everything from here runs after the site lock is released and works on the local
			// machine's entry, looked up by fully qualified host name.
			ServerMachine localServerMachine = configStore.getServerMachine(IPUtil.getFQLocalHost());
			logMessage(AgsadminLogCode.UPGRADE_VALIDATE_KEY_STORE);
			SSLManager.validateKeyStore(localServerMachine); // ensure keystore are fine.
			boolean sslEnabled = configStore.getSecurityConfig().isSslEnabled();
			boolean httpEnabled = configStore.getSecurityConfig().isHttpEnabled();
			int httpsPort = TomcatUtil.getHttpsPortNumber();
			// TomcatUtil returns -1 for the HTTPS port here when no HTTPS port is found; SSL is
			// then enabled locally only if the site's security config has SSL on. Inside this
			// branch sslEnabled is true, so the console prints STRINGS[8].
			if (sslEnabled && httpsPort == -1) { // enforce SSL settings.
				StartupLogger.sysout(sslEnabled ? STRINGS[8] : STRINGS[6]);
				SSLManager.enableSSLLocal(sslEnabled, null, localServerMachine, false, httpEnabled);
			}
			logMessage(AgsadminLogCode.UPGRADE_APPSERVER);
			AppServer app = AppServer.getInstance();
			app.configure(ServerMachineConfigurator.getServerMachineConfig(), username, password);
			app.setupSecurity(username, password);
			if (ProcessMonitor.legacyMode) {
				logMessage(AgsadminLogCode.UPGRADE_NO_SITE_TO_UPGRADE);
			}
		} catch (Exception cause) {
			// Any failure in the upgrade, including parse and lock errors, is printed to the
			// console, logged as SEVERE, and rethrown wrapped in a NodeAgentException.
			StartupLogger.error(STRINGS[11] + cause.getLocalizedMessage(), cause);
			logger.log(Level.SEVERE, AgsadminLogCode.UPGRADE_FAILED, cause);
			throw new NodeAgentException(STRINGS[9], cause);
		}
	}

	private void logMessage(LogCode code) {
		// Each step is recorded twice: at INFO level in the agent log and as the code's message on
		// the startup console.
		this.logger.log(Level.INFO, code);
		StartupLogger.sysout(code.message());
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each char is XORed with a key that cycles every five positions. Index 6 gives 6 % 5
			// = 1, so key 35. The result is interned.
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 99;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
