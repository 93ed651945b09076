/*
 * Exercises LockManager's file locks on temp files. A write lock keeps out other writers and
 * readers until it is released. Read locks share among themselves but keep a writer out until
 * every one is released. A write lock held by a second JVM, started from this class's main, also
 * keeps this process out. Lock calls with a timeout in milliseconds return null when they cannot
 * get the lock in time.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeLockExcludesSecondHolderUntilReleasedAndTimesOut() throws Exception {
		String path = tmp.newFile("perms.xml").getAbsolutePath();
		Lock first = LockManager.writeLock(path, 1000);
		assertNotNull(first);

		long start = System.currentTimeMillis();
		// A refused writeLock waits at least its whole 300 ms timeout before giving up with null.
		assertNull(LockManager.writeLock(path, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertNull(LockManager.readLock(path, 50));
		// tryWriteLock answers at once with null while another holder has the lock.
		assertNull(LockManager.tryWriteLock(path));

		first.release();
		Lock second = LockManager.writeLock(path, 1000);
		assertNotNull(second);
		second.release();
	}

	@Test
	public void readersShareAndExcludeWriter() throws Exception {
		String path = tmp.newFile("user.json").getAbsolutePath();
		Lock r1 = LockManager.readLock(path, 1000);
		Lock r2 = LockManager.readLock(path, 1000);
		assertNotNull(r1);
		assertNotNull(r2);
		assertNull(LockManager.writeLock(path, 100));
		r1.release();
		// One reader still holds the file, so the writer stays out until r2 is also released.
		assertNull(LockManager.writeLock(path, 100));
		r2.release();
		Lock w = LockManager.writeLock(path, 1000);
		assertNotNull(w);
		w.release();
	}

	@Test
	public void writeLockHoldsAcrossProcesses() throws Exception {
		String path = tmp.newFile("shared.xml").getAbsolutePath();
		// The child runs this class's main with the same Java runtime and classpath, passing the
		// file path as its only argument.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), LockManagerTest.class.getName(), path).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
			// Waiting for "locked" makes sure the child holds the lock before this process tries
			// for it.
			assertEquals("locked", out.readLine());
			assertNull(LockManager.writeLock(path, 200));

			// Closing the child's stdin ends its read loop, after which it releases the lock and
			// exits.
			child.getOutputStream().close(); // the child releases and ends
			// Exit code 0 means the child's main ran to its end, releasing the lock.
			assertEquals(0, child.waitFor());
			Lock mine = LockManager.writeLock(path, 1000);
			assertNotNull(mine);
			mine.release();
		} finally {
			// destroy in finally stops the child if an assertion fails while it still holds the
			// lock.
			child.destroy();
		}
	}

	/** The other process of {@link #writeLockHoldsAcrossProcesses}: holds the lock until its input closes. */
	public static void main(String[] args) throws Exception {
		// Waits up to 5000 ms; a null lock prints "failed", which the parent's assertEquals
		// rejects.
		Lock lock = LockManager.writeLock(args[0], 5000);
		System.out.println(lock == null ? "failed" : "locked");
		// Flushing pushes the status line through the pipe at once, so the parent's readLine does
		// not block.
		System.out.flush();
		// Blocks until the parent closes this process's input, keeping the lock held until then.
		while (System.in.read() != -1) {
			// wait
		}
		lock.release();
	}
}
