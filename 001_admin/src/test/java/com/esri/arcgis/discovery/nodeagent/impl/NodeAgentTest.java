package com.esri.arcgis.discovery.nodeagent.impl;

import static com.esri.arcgis.discovery.admin.plugins.ProcessMonitorTest.answers;
import static com.esri.arcgis.discovery.admin.plugins.ProcessMonitorTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;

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

	@Test
	public void createsTheSiteOnFirstStartAndConnectsToItOnTheNext() throws Exception {
		System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getAbsolutePath());
		int port = freePort();
		System.setProperty(TomcatUtil.HTTP_PORT, String.valueOf(port));

		NodeAgent agent = new NodeAgent();
		agent.start();
		String siteKey;
		try {
			assertTrue(new File(PathFinder.getEtcDir(false), "config-store-connection.xml").exists());
			assertTrue(SiteManager.getInstance().isSiteReady());
			siteKey = SiteManager.getInstance().getConfigStore().getSiteKey();
			assertTrue(answers(port));
			assertTrue(AppServer.getInstance().isStarted(null, null));
		} finally {
			agent.stop();
		}
		assertFalse(answers(port));
		assertFalse(AppServer.getInstance().isStarted(null, null));

		agent = new NodeAgent();
		agent.start();
		try {
			assertEquals(siteKey, SiteManager.getInstance().getConfigStore().getSiteKey());
			assertTrue(answers(port));
		} finally {
			agent.stop();
		}
	}
}
