package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;

/**
 * Reads, writes and deletes single files under the {@link LockManager} lock of each file.
 */
public class LockUtil {

	/** How long a call waits for the lock of its file. */
	public static final long LOCK_TIMEOUT_MILLIS = 60000;

	public static void lockAndWriteFile(String content, String path) throws IOException {
		Lock lock = acquire(path, true);
		try {
			// The write lock keeps readers and other writers, in this and other processes, out
			// during the write.
			FileUtil.writeStringToFile(path, content, true);
		} finally {
			lock.release();
		}
	}

	/** The file's text, or null when the file does not exist. */
	public static String lockAndReadFileAsString(String path) throws IOException {
		Lock lock = acquire(path, false);
		try {
			// Checked under the lock, so a writer cannot delete the file between the check and the
			// read.
			if (!new File(path).exists()) {
				return null;
			}
			return FileUtil.readFileAsString(path);
		} finally {
			lock.release();
		}
	}

	/** Deletes the file; true when it is gone. */
	public static boolean lockAndDeleteFile(File file) throws IOException {
		Lock lock = acquire(file.getAbsolutePath(), true);
		try {
			// A file that was already absent counts as deleted.
			return file.delete() || !file.exists();
		} finally {
			lock.release();
		}
	}

	private static Lock acquire(String path, boolean write) throws IOException {
		// Waits up to 60 s and throws instead of returning null, so callers always hold a lock to
		// release in finally.
		Lock lock = write ? LockManager.writeLock(path, LOCK_TIMEOUT_MILLIS)
				: LockManager.readLock(path, LOCK_TIMEOUT_MILLIS);
		if (lock == null) {
			throw new IOException("Timed out waiting for the lock of " + path);
		}
		return lock;
	}
}
