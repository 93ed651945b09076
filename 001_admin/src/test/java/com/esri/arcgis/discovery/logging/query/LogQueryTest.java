/*
 * Writes JSON log lines for two machines into per-machine folders of a temp log dir, then runs
 * LogQuery over them with a level, a time range, a JSON filter and a limit. Results from both
 * machines are merged newest first. The helpers reduce each response to its list of message times,
 * so each case is one comparison.
 */
package com.esri.arcgis.discovery.logging.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogQueryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File logDir;

	@Before
	public void writeLogs() throws Exception {
		logDir = tmp.newFolder("logs");
		// HOST1 holds 1000 SEVERE code 1 admin, 2000 WARNING code 2 server and 5000 DEBUG code 0
		// admin; HOST2 holds 3000 INFO code 1 admin and 4000 FINE code 3 server.
		write("HOST1", new LogMessage(1000, Level.SEVERE, 1, "a", "admin", "HOST1", null),
				new LogMessage(2000, Level.WARNING, 2, "b", "server", "HOST1", null),
				new LogMessage(5000, Level.DEBUG, 0, "e", "admin", "HOST1", null));
		write("HOST2", new LogMessage(3000, Level.INFO, 1, "c", "admin", "HOST2", null),
				new LogMessage(4000, Level.FINE, 3, "d", "server", "HOST2", null));
	}

	@Test
	public void filtersByLevelAndTimeRange() throws Exception {
		// WARNING keeps only WARNING and more severe records, which gives 2000 then 1000.
		assertEquals(Arrays.asList(2000L, 1000L), times(Level.WARNING, 0, Long.MAX_VALUE, null, null));
		// Records at 2000, 3000 and 4000 lie in range, yet only 3000 and 2000 return, so the start
		// is inclusive and the end exclusive.
		assertEquals(Arrays.asList(3000L, 2000L), times(null, 2000, 4000, null, null));
	}

	@Test
	public void filtersByCodesSourcesAndMachines() throws Exception {
		// Code 1 appears on both machines, at 3000 and 1000.
		assertEquals(Arrays.asList(3000L, 1000L), times(null, 0, Long.MAX_VALUE, "{\"codes\": [1]}", null));
		assertEquals(Arrays.asList(4000L, 2000L), times(null, 0, Long.MAX_VALUE, "{\"sources\": [\"server\"]}", null));
		// Lower-case "host2" still matches HOST2, so machine names compare without case.
		assertEquals(Arrays.asList(4000L, 3000L), times(null, 0, Long.MAX_VALUE, "{\"machines\": [\"host2\"]}", null));
		// Filters combine: code 1 appears at 1000 and 3000, and limiting to HOST1 leaves only
		// 1000.
		assertEquals(Arrays.asList(1000L),
				times(null, 0, Long.MAX_VALUE, "{\"codes\": [1], \"machines\": [\"HOST1\"]}", null));
	}

	@Test
	public void pagesNewestFirst() throws Exception {
		// With no level, DEBUG at 5000 counts too; limit 2 gives the two newest, and hasMore
		// because three older records remain.
		LogQueryResponse page = query(null, 0, Long.MAX_VALUE, null, 2);
		assertEquals(Arrays.asList(5000L, 4000L), times(page));
		assertEquals(2, page.messageCount);
		assertTrue(page.hasMore);

		// The next page uses the oldest time returned (4000) as the exclusive end, so no record is
		// repeated.
		page = query(null, 0, 4000, null, 2);
		assertEquals(Arrays.asList(3000L, 2000L), times(page));
		assertTrue(page.hasMore);

		// Only 1000 lies before 2000, so this last page is short and hasMore is false.
		page = query(null, 0, 2000, null, 2);
		assertEquals(Arrays.asList(1000L), times(page));
		assertFalse(page.hasMore);
	}

	private void write(String machine, LogMessage... messages) throws Exception {
		File dir = new File(logDir, machine);
		dir.mkdirs();
		// One JSON object per line in a single file per machine folder.
		try (Writer out = new FileWriter(new File(dir, "server-1.log"))) {
			for (LogMessage m : messages) {
				out.write(m.toJSON().toString() + "\n");
			}
		}
	}

	private LogQueryResponse query(Level level, long start, long end, String filter, Integer limit)
			throws Exception {
		return new LogQuery(new LogQueryRequest(level, start, end, filter, limit), logDir.getPath()).execute();
	}

	private List<Long> times(Level level, long start, long end, String filter, Integer limit) throws Exception {
		return times(query(level, start, end, filter, limit));
	}

	private static List<Long> times(LogQueryResponse response) {
		List<Long> times = new ArrayList<Long>();
		for (LogMessage m : response.messages) {
			times.add(m.getTime());
		}
		return times;
	}
}
