package com.esri.arcgis.discovery.admin;

/** Binds the operation context to the threads that work for it. */
public final class AdminOperationContextManager {

	/**
	 * Each thread holds its own context, and ThreadLocal values are not inherited. A worker sees
	 * no context until attachCurrentThreadToContext is called on it.
	 */
	private static final ThreadLocal<AdminOperationContext> CURRENT = new ThreadLocal<AdminOperationContext>();

	private AdminOperationContextManager() {
	}

	/** Starts an operation on the current thread. */
	public static void registerContext(AdminOperationContext context) {
		CURRENT.set(context);
	}

	/** Ends the current thread's operation. */
	public static void unregisterContext() {
		// This uses remove rather than set(null), so a pooled thread keeps no context.
		CURRENT.remove();
	}

	/** The current thread's operation, or null. */
	public static AdminOperationContext getContext() {
		return CURRENT.get();
	}

	/** Lets a worker thread work for the given operation. */
	public static void attachCurrentThreadToContext(AdminOperationContext context) {
		// This works like registerContext. Pair it with detachCurrentThreadFromContext in a
		// finally block, or a pooled thread keeps a stale context.
		CURRENT.set(context);
	}

	public static void detachCurrentThreadFromContext() {
		CURRENT.remove();
	}
}
