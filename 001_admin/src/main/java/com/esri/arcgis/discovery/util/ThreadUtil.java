package com.esri.arcgis.discovery.util;

/**
 * Thread helpers.
 */
public class ThreadUtil {

	/** The stack trace of the calling thread, one frame a line. */
	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		// skip getStackTrace of Thread and of this class
		for (int i = 2; i < frames.length; i++) {
			// Each frame reads like a line of a printed exception trace.
			sb.append("\tat ").append(frames[i]).append('\n');
		}
		return sb.toString();
	}
}
