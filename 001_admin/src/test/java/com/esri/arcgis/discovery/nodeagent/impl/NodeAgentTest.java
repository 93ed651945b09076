/*
 * Before each test, points the home property at a fresh temp folder and the HTTP port at a free
 * port, so every NodeAgent start works on an empty home. The tests check that a first start
 * creates the config store connection file and a ready site, and that a later start reconnects to
 * the same site key. They also check that a start after leaving the site keeps the stored site and
 * superuser, and that start(true) upgrades an older stored version. SiteManager and AppServer are
 * reached as singletons, so their state carries from one start to the next within a test. answers
 * and freePort come from ProcessMonitorTest.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import static com.esri.arcgis.discovery.admin.plugins.ProcessMonitorTest.answers;
import static com.esri.arcgis.discovery.admin.plugins.ProcessMonitorTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The node agent on a fresh home folder. It makes this JVM's site its own, so it runs in a JVM
 * of its own (see the module's surefire settings).
 */
public class NodeAgentTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Picked fresh per test so the app server started by the agent does not clash with one still
	 * closing.
	 */
	private int port;

	@Before
	public void setUp() throws Exception {
		// Must be set before NodeAgent runs, since PathFinder derives every folder from this
		// property.
		System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getAbsolutePath());
		port = freePort();
		System.setProperty(TomcatUtil.HTTP_PORT, String.valueOf(port));
	}

	@Test
	public void createsTheSiteOnFirstStartAndConnectsToItOnTheNext() throws Exception {
		NodeAgent agent = new NodeAgent();
		agent.start();
		String siteKey;
		try {
			// getEtcDir(false) is called with false, so it only reports the path here.
			assertTrue(new File(PathFinder.getEtcDir(false), "config-store-connection.xml").exists());
			assertTrue(SiteManager.getInstance().isSiteReady());
			siteKey = SiteManager.getInstance().getConfigStore().getSiteKey();
			assertTrue(answers(port));
			assertTrue(AppServer.getInstance().isStarted(null, null));
		} finally {
			// Stopping in finally frees the port and the app server even when an assertion above
			// fails.
			agent.stop();
		}
		// Once stopped, nothing answers on the port and the app server reports not started.
		assertFalse(answers(port));
		assertFalse(AppServer.getInstance().isStarted(null, null));

		agent = new NodeAgent();
		agent.start();
		try {
			// The same site key shows the second start reconnected to the stored site rather than
			// creating another.
			assertEquals(siteKey, SiteManager.getInstance().getConfigStore().getSiteKey());
			assertTrue(answers(port));
		} finally {
			agent.stop();
		}
	}

	/** A machine that left its site starts without one: the site in the home's config store stays as it was. */
	@Test
	public void aStartOnAStoreThatHoldsASiteKeepsIt() throws Exception {
		NodeAgent agent = new NodeAgent();
		agent.start();
		agent.stop();
		String siteKey = SiteManager.getInstance().getConfigStore().getSiteKey();
		// After leaving the site, this machine has no site, while the store in the home folder
		// still holds one.
		SiteManager.getInstance().disconnectFromSite();

		agent = new NodeAgent();
		agent.start();
		agent.stop();
		// Opens the default connection directly, not through SiteManager, to see what the store
		// itself holds after the second start.
		ConfigStore store = ConfigStoreFactory.getConfigStore(ConfigStoreFactory.getDefaultConnection(false), true);
		assertEquals(siteKey, store.getSiteKey());
		assertTrue(store.validateSuperUser("siteadmin", "siteadmin"));
	}

	@Test
	public void upgradeBringsTheStoreToTheCurrentVersion() throws Exception {
		NodeAgent agent = new NodeAgent();
		agent.start();
		agent.stop();
		ConfigStore store = SiteManager.getInstance().getConfigStore();
		// Writing an older version number makes the next start(true) run the upgrade.
		store.putVersion("4");

		agent = new NodeAgent();
		agent.start(true);
		agent.stop();
		// The version is stored as the string form of the _10_2_SP1 constant.
		assertEquals(String.valueOf(ConfigStore._10_2_SP1), store.getVersion());
	}
}
