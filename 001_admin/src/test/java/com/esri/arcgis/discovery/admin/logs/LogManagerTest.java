/*
 * Exercises the log manager against the fixture's site: writing and reading the log settings,
 * querying logged messages by code and machine, clearing the logs, counting error reports and
 * moving log files between folders. Most tests first set the level with updateLogSettings, then
 * write through the admin logger and read back with a query. The codes 99101 to 99103 are used by
 * one test each, so each query matches only that test's messages. The temporary folder rule gives
 * the move test two folders that JUnit deletes afterwards.
 */
package com.esri.arcgis.discovery.admin.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log jobs on the one-machine site of the test fixture. */
public class LogManagerTest {

	/**
	 * Messages logged here are the ones the queries below read back.
	 */
	private final Logger logger = LoggerFactory.getAdminLogger();
	private LogManager logs;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Called only so the site exists and is connected; each test gets a new LogManager.
		SiteFixture.site();
		logs = new LogManager();
	}

	@Test
	public void updatesAndReadsTheLogSettings() throws Exception {
		LogConfig config = settings(Level.FINE);
		config.setMaxLogFileAge(30);
		logs.updateLogSettings(config);

		// A null machine and the local host's own name both give back the stored level.
		LogConfig stored = logs.getLogSettingsOnMachine(null);
		assertEquals(Level.FINE, stored.getLogLevel());
		assertEquals(30, stored.getMaxLogFileAge());
		assertEquals(Level.FINE, logs.getLogSettingsOnMachine(IPUtil.getFQLocalHost()).getLogLevel());

		// a new process: default log settings until it connects to the store
		SiteManager.getInstance().disconnectFromSite();
		// Passing null drops the settings the update above applied, so a FINE level seen
		// afterwards can only come from the store.
		LogService.getService().configure(null);
		// A new default store connection followed by getInstance() connects the site again, and
		// that is what puts the stored FINE level back on the log service.
		ConfigStoreFactory.createDefaultConnection();
		SiteManager.getInstance();
		assertEquals(Level.FINE, LogService.getService().getConfiguration().getLogLevel());
	}

	@Test
	public void queriesTheLogs() throws Exception {
		LogConfig config = settings(Level.INFO);
		// The log folder is moved under the home directory; the query below still finds the new
		// message there.
		config.setLogDir(PathFinder.getArcGISHomeDir() + File.separator + "other-logs");
		logs.updateLogSettings(config);
		LogCode code = new LogCode(99101, "log query test {0}");
		logger.log(Level.WARNING, code.params("kept"));
		// At level INFO the FINE message is not written, which is why exactly one match is
		// expected although the query asks from DEBUG up.
		logger.log(Level.FINE, code.params("below the level"));

		LogQueryResponse response = logs.query(request(99101));
		assertEquals(1, response.messageCount);
		assertEquals("log query test kept", response.messages.get(0).getMessage());
		assertFalse(response.hasMore);

		// The filter names the local host in lower case and two hosts that do not exist; the
		// unknown ones add nothing and the one message still matches.
		String machines = "\"machines\": [\"" + IPUtil.getFQLocalHost().toLowerCase() + "\", \"nohost1\", \"nohost2\"]";
		LogQueryRequest byMachine = new LogQueryRequest(Level.DEBUG, 0, Long.MAX_VALUE,
				"{\"codes\": [99101], " + machines + "}", 10);
		assertEquals(1, logs.query(byMachine).messageCount);
	}

	@Test
	public void cleansTheLogs() throws Exception {
		logs.updateLogSettings(settings(Level.INFO));
		LogCode code = new LogCode(99102, "log clean test {0}");
		logger.log(Level.SEVERE, code.params("before"));
		// Everything logged before the clean is gone, so only the message written after it is
		// found.
		logs.cleanAllLogs();
		logger.log(Level.SEVERE, code.params("after"));

		LogQueryResponse response = logs.query(request(99102));
		assertEquals(1, response.messageCount);
		assertEquals("log clean test after", response.messages.get(0).getMessage());
	}

	@Test
	public void countsTheErrorReports() throws Exception {
		logs.updateLogSettings(settings(Level.INFO));
		logger.log(Level.SEVERE, new LogCode(99103, "error report count test"));

		// A null machine counts for the local host, as the name check below shows.
		ErrorReportsCounter counter = logs.countErrorReportsOnMachine(null);
		File machineDir = new File(PathFinder.getLogHomeDir(), IPUtil.getFQLocalHost());
		assertEquals(IPUtil.getFQLocalHost(), counter.getMachineName());
		// The expected count is read from the machine's folder under the log home at run time, so
		// it holds whatever earlier runs left there.
		assertEquals(machineDir.list().length, counter.getCount());
	}

	/** A log whose name is taken at the new place and has no number to count up is not copied over it. */
	@Test(timeout = 10000)
	public void movingLogsOverwritesNoLog() throws Exception {
		File from = folder.newFolder("old");
		File to = folder.newFolder("new");
		Files.write(new File(from, "server.log").toPath(), "old".getBytes());
		Files.write(new File(to, "server.log").toPath(), "new".getBytes());
		logs.moveLogs(from.getPath(), to.getPath());
		// The file already at the destination keeps its content, and the source file stays where
		// it was.
		assertEquals("new", new String(Files.readAllBytes(new File(to, "server.log").toPath())));
		assertTrue(new File(from, "server.log").exists());
	}

	/** The default settings (the home folder's log folder) at the given level. */
	private static LogConfig settings(Level level) {
		LogConfig config = new LogConfig();
		config.setLogLevel(level);
		return config;
	}

	private static LogQueryRequest request(int code) {
		// DEBUG and the time span from 0 to Long.MAX_VALUE admit every message, so the code filter
		// alone picks the matches.
		return new LogQueryRequest(Level.DEBUG, 0, Long.MAX_VALUE, "{\"codes\": [" + code + "]}", 10);
	}
}
