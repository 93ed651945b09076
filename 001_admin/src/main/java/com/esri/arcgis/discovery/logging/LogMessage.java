/*
 * Holds one immutable log record and converts it to and from a JSON object with the keys named by
 * the constants below, so that a record written with toJSON reads back through fromJSON.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * One log record. It is written as one JSON object per line of a log file;
 * records sort newest first.
 */
public class LogMessage implements Comparable<LogMessage> {

	/**
	 * These key names are shared by toJSON and fromJSON, so renaming one stops records already
	 * written under the old name from reading back.
	 */
	private static final String TIME = "time";
	private static final String LEVEL = "level";
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	private static final String SOURCE = "source";
	private static final String MACHINE = "machine";
	private static final String EXCEPTION = "exception";

	private final long time;
	private final Level level;
	private final int code;
	private final String message;
	private final String source;
	private final String machine;
	private final String exception;

	public LogMessage(long time, Level level, int code, String message, String source,
			String machine, String exception) {
		this.time = time;
		this.level = level;
		this.code = code;
		this.message = message;
		this.source = source;
		this.machine = machine;
		this.exception = exception;
	}

	public long getTime() {
		return time;
	}

	public Level getLevel() {
		return level;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getSource() {
		return source;
	}

	public String getMachine() {
		return machine;
	}

	/** The exception's stack trace, or null. */
	public String getException() {
		return exception;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(TIME, time);
		// The level is stored by its enum name, which fromJSON turns back through Level.valueOf;
		// an unknown name there throws IllegalArgumentException.
		json.put(LEVEL, level.name());
		json.put(CODE, code);
		json.put(MESSAGE, message);
		json.put(SOURCE, source);
		json.put(MACHINE, machine);
		// A record without an exception gets no exception key, and fromJSON then reads null
		// through optString with null as the default.
		if (exception != null) {
			json.put(EXCEPTION, exception);
		}
		return json;
	}

	public static LogMessage fromJSON(JSONObject json) {
		return new LogMessage(json.getLong(TIME), Level.valueOf(json.getString(LEVEL)),
				json.getInt(CODE), json.optString(MESSAGE, null), json.optString(SOURCE, null),
				json.optString(MACHINE, null), json.optString(EXCEPTION, null));
	}

	/** Newest first. */
	@Override
	public int compareTo(LogMessage other) {
		// The arguments are swapped: for times 5 and 9, the record at 5 compares as greater
		// because Long.compare(9, 5) is 1, so sorting puts the time-9 record first.
		return Long.compare(other.time, time);
	}
}
