package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LogMessage;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.util.OSUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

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
			assertTrue(monitor.isPeriodicTask());
			monitor.run();
		} finally {
			LogService.getService().configure(null);
		}
		assertTrue(logged(NodeAgentLogCode.FILE_HANDLES_USED.getCode()));
	}

	private boolean logged(int code) throws Exception {
		try (Stream<Path> files = Files.walk(logs.getRoot().toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					if (LogMessage.fromJSON(new JSONObject(line)).getCode() == code) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
