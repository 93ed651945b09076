package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LogMessage;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * The log service of this JVM. It keeps the log files that loggers write: one
 * folder per machine in the configured log folder, holding files of one JSON
 * record per line. It writes the records at or above the configured level and
 * removes log files older than the configured number of days. Until it is
 * configured it uses the default settings, so it follows the home folder.
 */
public class LogService implements LogServiceMXBean {

	/** Log files end with this suffix. */
	public static final String LOG_FILE_SUFFIX = ".log";

	/**
	 * Guarded by the class lock through the static synchronized methods.
	 */
	private static LogService service;
	private static String machineName;

	private final long startupTime = System.currentTimeMillis();
	private LogConfig config;
	private String currentLog;

	private LogService() {
	}

	/** The log service of this JVM, registered in the platform MBean server. */
	public static synchronized LogService getService() {
		if (service == null) {
			service = new LogService();
			try {
				// If registration fails (for example, the name is already taken), the service
				// still works in this JVM. Proxies from getLogServiceMXBean(server) cannot reach
				// it.
				ManagementFactory.getPlatformMBeanServer().registerMBean(service, objectName());
			} catch (JMException e) {
				// runs unregistered
			}
		}
		return service;
	}

	public static LogServiceMXBean getLogServiceMXBean() {
		return getService();
	}

	/** The service in the given MBean server, or this JVM's one if the server is null. */
	public static LogServiceMXBean getLogServiceMXBean(MBeanServerConnection server) {
		if (server == null) {
			return getService();
		}
		return JMX.newMXBeanProxy(server, objectName(), LogServiceMXBean.class);
	}

	private static ObjectName objectName() {
		try {
			// This gives "com.esri.arcgis.discovery.logging.impl:type=LogService". Registration
			// and remote proxies both use it, so it must stay the same on both sides.
			return new ObjectName(LogService.class.getPackage().getName() + ":type=LogService");
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	/** This host's name, the machine that the records of this JVM carry. */
	public static synchronized String getMachineName() {
		if (machineName == null) {
			machineName = IPUtil.getFQLocalHost();
		}
		return machineName;
	}

	/** Applies the settings; null goes back to the default settings. */
	@Override
	public synchronized void configure(LogConfig config) {
		// Clearing currentLog makes the next write start a new file, in the new folder if it
		// changed.
		this.config = config;
		currentLog = null;
		// Old files go at once under the new age and folder, not only when the next file starts.
		removeOldLogs(getConfiguration());
	}

	@Override
	public synchronized LogConfig getConfiguration() {
		// When unconfigured, each call returns a new default, so changes to the returned object
		// are not kept.
		return config != null ? config : new LogConfig();
	}

	@Override
	public synchronized void resetCurrentLog() {
		currentLog = null;
	}

	@Override
	public long getStartupTime() {
		return startupTime;
	}

	/** True when records of the level reach the configured level. */
	public synchronized boolean isLoggable(Level level) {
		return getConfiguration().getLogLevel().includes(level);
	}

	/** Appends the record to the current log file if it reaches the configured level. */
	public synchronized void write(LogMessage message) {
		if (!isLoggable(message.getLevel())) {
			return;
		}
		LogConfig config = getConfiguration();
		if (currentLog == null) {
			removeOldLogs(config);
			// The name holds the creation time, for example server-1000.log. A new file starts
			// only after configure or resetCurrentLog, or on the first write.
			currentLog = "server-" + System.currentTimeMillis() + LOG_FILE_SUFFIX;
		}
		File dir = machineDir(config);
		// The folder is made on every write, so one removed underneath is made again.
		dir.mkdirs();
		try (Writer out = new OutputStreamWriter(
				new FileOutputStream(new File(dir, currentLog), true), StandardCharsets.UTF_8)) {
			out.write(message.toJSON().toString());
			out.write('\n');
		} catch (IOException e) {
			// The record is lost and the caller is not told. Only stderr shows the failure.
			System.err.println("Cannot write to the log: " + e);
		}
	}

	private static File machineDir(LogConfig config) {
		return new File(config.getLogDir(), getMachineName());
	}

	/** Removes this machine's log files that were last written more than max age days ago. */
	private static void removeOldLogs(LogConfig config) {
		// Only this machine's folder is scanned; other machines' folders under the log folder are
		// left alone. A missing folder gives null.
		File[] files = machineDir(config).listFiles((dir, name) -> name.endsWith(LOG_FILE_SUFFIX));
		if (files == null) {
			return;
		}
		// For example, with 90 days, files last modified before now minus 7,776,000,000 ms are
		// deleted.
		long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(config.getMaxLogFileAge());
		for (File file : files) {
			if (file.lastModified() < oldest) {
				// The result is ignored; a file that cannot be deleted stays until the next pass.
				file.delete();
			}
		}
	}
}
