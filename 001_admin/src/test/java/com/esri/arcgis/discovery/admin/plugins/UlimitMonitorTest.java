/*
 * Runs one pass of UlimitMonitor by hand, with logging sent to a temporary folder, and then
 * searches that folder for the file-handles-used code. On Windows the test is skipped through
 * Assume. The log service is reconfigured in finally, before the query reads the files the pass
 * wrote.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.util.OSUtil;

import java.util.Collections;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UlimitMonitorTest {

	@Rule
	public TemporaryFolder logs = new TemporaryFolder();

	@Test
	public void logsTheFileHandlesInUse() throws Exception {
		Assume.assumeFalse(OSUtil.isWindows());
		LogConfig config = new LogConfig();
		config.setLogDir(logs.getRoot().getAbsolutePath());
		config.setLogLevel(Level.VERBOSE);
		LogService.getService().configure(config);
		try {
			UlimitMonitor monitor = new UlimitMonitor();
			monitor.load(Collections.<String, String>emptyMap(), new NodeAgentContext(LoggerFactory.getAdminLogger()));
			// The monitor reports itself as periodic, but the test calls run() once directly
			// instead of starting it.
			assertTrue(monitor.isPeriodicTask());
			monitor.run();
		} finally {
			LogService.getService().configure(null);
		}
		assertTrue(logged(NodeAgentLogCode.FILE_HANDLES_USED.getCode()));
	}

	/**
	 * Returns true when any message with this code is found in the log folder, over the time range
	 * 0 to Long.MAX_VALUE.
	 */
	private boolean logged(int code) throws Exception {
		return !new LogQuery(new LogQueryRequest(null, 0, Long.MAX_VALUE, "{\"codes\": [" + code + "]}", null),
				logs.getRoot().getPath()).execute().messages.isEmpty();
	}
}
