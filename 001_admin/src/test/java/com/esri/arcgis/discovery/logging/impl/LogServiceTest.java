/*
 * Checks that configuring the log service with a maximum log file age deletes, during configure
 * itself, files in this machine's log folder older than that many days while keeping younger ones.
 */
package com.esri.arcgis.discovery.logging.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void defaults() {
		// Resets the log service to its defaults so the age setting and temp folder do not reach
		// later tests.
		LogService.getLogServiceMXBean().configure(null);
	}

	@Test
	public void removesLogFilesOlderThanTheMaxAge() throws Exception {
		// Log files live under a subfolder named for this machine, which is where the cleanup
		// looks.
		File machineDir = new File(tmp.getRoot(), LogService.getMachineName());
		machineDir.mkdirs();
		File old = new File(machineDir, "server-1.log");
		File recent = new File(machineDir, "server-2.log");
		old.createNewFile();
		recent.createNewFile();
		// At 10 days old and 3 days old, the two files fall on either side of the 5-day maximum
		// set below.
		old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
		recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));

		LogConfig config = new LogConfig();
		config.setLogDir(tmp.getRoot().getPath());
		config.setMaxLogFileAge(5);
		LogService.getLogServiceMXBean().configure(config);

		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}
