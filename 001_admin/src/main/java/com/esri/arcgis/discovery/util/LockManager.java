package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read and write locks on paths that hold among the threads of this process and among the processes of
 * this machine. Within the process, readers share and a writer excludes everyone; across processes the
 * same rule holds through a shared or exclusive java.nio file lock on a lock file kept in the folder
 * "discovery-locks" of the temp directory (named after the locked path, so the locked folders stay clean).
 * Each call waits up to its timeout and returns null when the lock could not be had.
 */
public class LockManager {

	private static final long POLL_MILLIS = 20;
	/**
	 * One Entry per absolute path for the life of the process; entries are never removed.
	 */
	private static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

	/** A shared lock on the path. */
	public static Lock readLock(String path, long timeoutMillis) {
		return entry(path).acquire(false, timeoutMillis);
	}

	/** An exclusive lock on the path. */
	public static Lock writeLock(String path, long timeoutMillis) {
		return entry(path).acquire(true, timeoutMillis);
	}

	/** An exclusive lock on the path if it is free now, otherwise null. */
	public static Lock tryWriteLock(String path) {
		return writeLock(path, 0);
	}

	/** An exclusive lock that guards a whole store (the path names it). */
	public static Lock globalLock(String path, long timeoutMillis) {
		return writeLock(path, timeoutMillis);
	}

	private static Entry entry(String path) {
		// The absolute path is the key, so a relative path and its absolute form share a lock; "."
		// and ".." are not normalized.
		String key = new File(path).getAbsolutePath();
		return entries.computeIfAbsent(key, Entry::new);
	}

	/** The lock state of one path in this process. */
	static class Entry {
		private final File lockFile;
		private int readers;
		private boolean writer;
		private boolean acquiring;
		private RandomAccessFile file;
		private FileLock fileLock;

		Entry(String path) {
			File dir = new File(System.getProperty("java.io.tmpdir"), "discovery-locks");
			dir.mkdirs();
			// Every process of this machine that locks the same absolute path derives the same
			// lock file name, from the first 32 characters of the path's hash.
			lockFile = new File(dir, HashUtil.getSHAHash(path).substring(0, 32) + ".lock");
		}

		Lock acquire(boolean write, long timeoutMillis) {
			// A timeout of 0 sets the deadline to now; the file lock is still tried once below.
			long deadline = System.currentTimeMillis() + timeoutMillis;
			synchronized (this) {
				// Waits while a thread of this process writes, is getting the file lock, or holds
				// read locks that a write would need gone.
				while (writer || acquiring || (write && readers > 0)) {
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) {
						return null;
					}
					waitQuietly(left);
				}
				// Later readers join the file lock the first reader holds.
				if (!write && readers > 0) {
					// the file lock is held for the readers already
					readers++;
					return new Lock(this, false);
				}
				// The file lock is polled outside the monitor so release is not blocked meanwhile;
				// the flag keeps other threads out until this one is done.
				acquiring = true;
			}
			FileLock fl = null;
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(lockFile, "rw");
				FileChannel ch = raf.getChannel();
				// Tries at least once, then every 20 ms until the deadline.
				while ((fl = tryLock(ch, write)) == null && System.currentTimeMillis() < deadline) {
					Thread.sleep(POLL_MILLIS);
				}
			} catch (IOException | InterruptedException e) {
				// I/O failure and interruption both count as a timeout.
				fl = null;
			}
			synchronized (this) {
				acquiring = false;
				// Wakes threads that waited on the acquiring flag, whether this attempt succeeded
				// or not.
				notifyAll();
				if (fl == null) {
					closeQuietly(raf);
					return null;
				}
				file = raf;
				fileLock = fl;
				if (write) {
					writer = true;
				} else {
					readers++;
				}
				return new Lock(this, write);
			}
		}

		/** The file lock, or null while another holds it (another process, or another copy of this class). */
		private static FileLock tryLock(FileChannel ch, boolean write) throws IOException {
			try {
				// Whole-file range; shared for readers, exclusive for writers.
				return ch.tryLock(0, Long.MAX_VALUE, !write);
			} catch (OverlappingFileLockException e) {
				return null;
			}
		}

		synchronized void release(boolean write) {
			if (write) {
				writer = false;
			} else {
				readers--;
			}
			// Only the writer or the last reader gives up the file lock and closes the file.
			if (write || readers == 0) {
				try {
					fileLock.release();
				} catch (IOException e) {
					// the channel closes below
				}
				closeQuietly(file);
				fileLock = null;
				file = null;
			}
			notifyAll();
		}

		private void waitQuietly(long millis) {
			try {
				wait(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}

		private static void closeQuietly(RandomAccessFile raf) {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
