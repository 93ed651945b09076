package com.esri.arcgis.discovery.util;

/**
 * A lock held on a path, obtained from {@link LockManager}. Release it once.
 */
public class Lock {

	private final LockManager.Entry entry;
	private final boolean write;
	private boolean released;

	Lock(LockManager.Entry entry, boolean write) {
		this.entry = entry;
		this.write = write;
	}

	/**
	 * Later calls are ignored, so each lock lowers its entry's count only once.
	 */
	public synchronized void release() {
		if (!released) {
			released = true;
			entry.release(write);
		}
	}
}
