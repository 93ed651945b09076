package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

/**
 * The log settings: the folder the log files go to, the level records must
 * reach to be written, how many days log files are kept and how many error
 * reports are kept. A new LogConfig holds the defaults: the home folder's log
 * folder, level WARNING.
 */
public class LogConfig {

	public static final Level DEFAULT_LOG_LEVEL = Level.WARNING;
	public static final int DEFAULT_MAX_LOG_FILE_AGE = 90;
	public static final int DEFAULT_MAX_ERROR_REPORTS_COUNT = 10;

	/**
	 * This is built each time a LogConfig is made, so a new config follows the home folder as it
	 * is then.
	 */
	private String logDir = PathFinder.getArcGISHomeDir() + File.separator + "logs";
	private Level logLevel = DEFAULT_LOG_LEVEL;
	private int maxLogFileAge = DEFAULT_MAX_LOG_FILE_AGE;
	private int maxErrorReportsCount = DEFAULT_MAX_ERROR_REPORTS_COUNT;

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	/** Days a log file is kept. */
	public int getMaxLogFileAge() {
		return maxLogFileAge;
	}

	/**
	 * There is no range check. removeOldLogs deletes files last written before now minus this many
	 * days, so 0 or less removes nearly every log file.
	 */
	public void setMaxLogFileAge(int maxLogFileAge) {
		this.maxLogFileAge = maxLogFileAge;
	}

	public int getMaxErrorReportsCount() {
		return maxErrorReportsCount;
	}

	public void setMaxErrorReportsCount(int maxErrorReportsCount) {
		this.maxErrorReportsCount = maxErrorReportsCount;
	}

	/** Whether the folder exists or can be made, and can be written to. */
	public static boolean isValidLogDir(String logDir) {
		// Null, empty and blank paths fail before any folder is made.
		if (logDir == null || logDir.trim().isEmpty()) {
			return false;
		}
		File dir = new File(logDir);
		// This makes the folder as a side effect of checking. Its result is ignored, because
		// isDirectory decides, and an existing folder also passes.
		dir.mkdirs();
		return dir.isDirectory() && dir.canWrite();
	}
}
