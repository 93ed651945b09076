package com.esri.arcgis.discovery.util;

/**
 * Looks into the cause chains of exceptions.
 */
public class ExceptionUtil {

	/** True when the exception or one of its causes is of that type. */
	public static boolean contains(Throwable e, Class<? extends Throwable> type) {
		return getContained(e, type) != null;
	}

	/** The exception or its first cause that is of that type, or null. */
	public static <T extends Throwable> T getContained(Throwable e, Class<T> type) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return type.cast(t);
			}
			// Stops on a cause that points to itself, which would otherwise loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return null;
	}

	public static boolean isInterruptedException(Exception e) {
		return contains(e, InterruptedException.class);
	}

	/** The InterruptedException in the cause chain, or null. */
	public static InterruptedException getInterruptedException(Exception e) {
		return getContained(e, InterruptedException.class);
	}

	/** The innermost cause of the exception (the exception itself when it has none). */
	public static Throwable getActualCause(Exception e) {
		Throwable t = e;
		// The self-reference check keeps this loop finite for an exception that is its own cause.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}

	/** The message of the exception without the class-name prefixes that wrapping adds. */
	public static String stripExceptionString(Exception e) {
		String s = e.getMessage() != null ? e.getMessage() : e.toString();
		String prev;
		do {
			prev = s;
			// One wrapping prefix is removed per pass until nothing changes. For example,
			// "java.io.IOException: java.lang.IllegalStateException: disk full" gives "disk full".
			s = s.replaceFirst("^\\s*([\\w$]+\\.)+[\\w$]*(Exception|Error)(:\\s*|$)", "");
		} while (!s.equals(prev));
		return s;
	}
}
