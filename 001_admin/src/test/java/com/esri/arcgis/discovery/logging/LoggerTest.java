/*
 * Sets the log service to write at INFO into a temp folder, logs at SEVERE, INFO, FINE and debug
 * through the admin logger, then reads the folder back with a log query. Only the two records at
 * INFO or above may come back, each with its code message filled in and its source, machine and
 * exception text recorded.
 */
package com.esri.arcgis.discovery.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void defaults() {
		// Null restores the default settings, so later tests do not keep writing into a temp
		// folder that is removed after each test.
		LogService.getLogServiceMXBean().configure(null);
	}

	@Test
	public void writesRecordsAtAndAboveItsLevelOnly() throws Exception {
		LogConfig config = new LogConfig();
		config.setLogDir(tmp.getRoot().getPath());
		config.setLogLevel(Level.INFO);
		LogService.getLogServiceMXBean().configure(config);

		Logger logger = LoggerFactory.getAdminLogger();
		// params fills {0}, so "C" turns the pattern into "disk C full".
		LogCode code = new LogCode(7001, "disk {0} full");
		logger.log(Level.SEVERE, code.params("C"), new IOException("no space"));
		// The extra text is appended after the formatted message with a space, giving "disk D full
		// now".
		logger.log(Level.INFO, code.params("D"), "now");
		logger.log(Level.FINE, code.params("E"));
		logger.debug("not written");

		// No level, the whole time range, no filter and no limit, so every written record comes
		// back.
		List<LogMessage> written = new LogQuery(
				new LogQueryRequest(null, 0, Long.MAX_VALUE, null, null), tmp.getRoot().getPath())
				.execute().messages;
		// Keyed by message text because the query returns newest first, and records written this
		// close together cannot be told apart reliably by time.
		Map<String, LogMessage> byText = new HashMap<String, LogMessage>();
		for (LogMessage m : written) {
			byText.put(m.getMessage(), m);
		}
		assertEquals(2, written.size());
		LogMessage severe = byText.get("disk C full");
		assertEquals(Level.SEVERE, severe.getLevel());
		assertEquals(7001, severe.getCode());
		assertEquals("admin", severe.getSource());
		assertEquals(IPUtil.getFQLocalHost(), severe.getMachine());
		assertTrue(severe.getException().contains("no space"));
		assertEquals(Level.INFO, byText.get("disk D full now").getLevel());
	}
}
