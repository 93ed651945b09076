package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.impl.LogService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A named logger. Its records go to the log service, which writes those at or
 * above the configured level to the current log file.
 */
public class Logger {

	/** The code that debug records carry. */
	private static final int DEBUG_CODE = 0;

	private final String name;

	/**
	 * Package-private, so loggers come only from LoggerFactory.
	 */
	Logger(String name) {
		this.name = name;
	}

	public void log(Level level, LogCode code) {
		write(level, code.getCode(), code.message(), null);
	}

	/** Logs the code's message followed by the non-empty details. */
	public void log(Level level, LogCode code, String... details) {
		StringBuilder text = new StringBuilder(code.message());
		if (details != null) {
			for (String detail : details) {
				// Null and empty details are skipped, so no double spaces appear. For example, "A"
				// with "x", null, "y" gives "A x y".
				if (detail != null && !detail.isEmpty()) {
					text.append(' ').append(detail);
				}
			}
		}
		write(level, code.getCode(), text.toString(), null);
	}

	/**
	 * Logs the code's message for a request: the method that logged it, the user it ran for
	 * and its elapsed time in seconds (negative when not timed), then the details.
	 */
	public void log(Level level, LogCode code, String method, String user, double elapsed, String... details) {
		// Three slots come before the details, for method, user and elapsed. A null slot is
		// dropped by the overload called below.
		String[] all = new String[(details == null ? 0 : details.length) + 3];
		all[0] = method;
		all[1] = user;
		// For example, 1.5 adds "1.5" and -1 adds nothing.
		all[2] = elapsed < 0 ? null : String.valueOf(elapsed);
		if (details != null) {
			System.arraycopy(details, 0, all, 3, details.length);
		}
		log(level, code, all);
	}

	public void log(Level level, LogCode code, Throwable t) {
		write(level, code.getCode(), code.message(), t);
	}

	public void debug(String message) {
		write(Level.DEBUG, DEBUG_CODE, message, null);
	}

	public void debug(Throwable t) {
		// String.valueOf gives "null" text for a null throwable rather than throwing.
		write(Level.DEBUG, DEBUG_CODE, String.valueOf(t), t);
	}

	/** The configuration the log service currently writes with. */
	public LogConfig getConfig() {
		return LogService.getService().getConfiguration();
	}

	private void write(Level level, int code, String message, Throwable t) {
		// This is checked before a stack trace is built, so filtered records cost little.
		// LogService.write checks the level again.
		if (!LogService.getService().isLoggable(level)) {
			return;
		}
		String exception = null;
		if (t != null) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			exception = trace.toString();
		}
		LogService.getService().write(new LogMessage(System.currentTimeMillis(), level, code, message,
				name, LogService.getMachineName(), exception));
	}
}
