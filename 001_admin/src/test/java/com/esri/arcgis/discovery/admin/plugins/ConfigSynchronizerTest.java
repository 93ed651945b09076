/*
 * Runs the node agent's ConfigSynchronizer against the fixture site while the local machine is
 * flagged for synchronizing, and watches a temporary log folder for the synchronizer's error code.
 * Logging is pointed at that folder before the synchronizer starts. The synchronizer is stopped
 * and the log service is reconfigured in finally, so a failed assertion does not leave the thread
 * running.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigSynchronizerTest {

	@Rule
	public TemporaryFolder logs = new TemporaryFolder();

	/**
	 * The synchronizer takes up the flagged machine at once. Synchronizing first refreshes the site's security,
	 * which rewrites the security XML under hidden (empty) element names: it ends in the synchronizer's error,
	 * and the machine stays flagged for the next round.
	 */
	@Test
	public void synchronizesTheFlaggedMachine() throws Exception {
		ServerMachineManager machines = SiteFixture.site().getServerMachineManager();
		String machineName = IPUtil.getFQLocalHost();
		// The flag is set before start, so the synchronizer's first round already sees it.
		machines.setSynchronizeFlag(true, machineName);

		LogConfig config = new LogConfig();
		config.setLogDir(logs.getRoot().getAbsolutePath());
		config.setLogLevel(Level.WARNING);
		LogService.getService().configure(config);
		ConfigSynchronizer synchronizer = new ConfigSynchronizer();
		synchronizer.load(Collections.<String, String>emptyMap(), new NodeAgentContext(LoggerFactory.getAdminLogger()));
		synchronizer.start();
		try {
			// The synchronizer works on its own thread, so the test polls every 200 ms for up to
			// 20 seconds.
			long until = System.currentTimeMillis() + 20000;
			while (!logged(NodeAgentLogCode.ERROR_IN_SYNCHRONIZING.getCode()) && System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			assertTrue(logged(NodeAgentLogCode.ERROR_IN_SYNCHRONIZING.getCode()));
			assertTrue(machines.getServerMachine(machineName).shouldSynchronize());
		} finally {
			synchronizer.stop();
			LogService.getService().configure(null);
		}
	}

	/**
	 * Queries the log folder across the whole time range, from 0 to Long.MAX_VALUE, with a JSON
	 * filter that lists the one code. It returns true as soon as any matching message was written.
	 */
	private boolean logged(int code) throws Exception {
		return !new LogQuery(new LogQueryRequest(null, 0, Long.MAX_VALUE, "{\"codes\": [" + code + "]}", null),
				logs.getRoot().getPath()).execute().messages.isEmpty();
	}
}
