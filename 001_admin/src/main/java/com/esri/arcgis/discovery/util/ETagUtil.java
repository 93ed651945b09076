package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;

/**
 * Entity tags of shared files: the tag is the modification time of the tag file, so every process that
 * shares the files sees when one of them touched it.
 */
public class ETagUtil {

	/** Touches the tag file (creating it if needed) and returns the new tag. */
	public static long writeETag(String directory, String fileName) throws IOException {
		File f = new File(directory, fileName);
		// The parent directory is created first, otherwise createNewFile would fail.
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		long old = f.lastModified();
		// the new tag must differ from the old one even within the file system's time granularity
		long tag = Math.max(System.currentTimeMillis(), old + 1000) / 1000 * 1000;
		f.setLastModified(tag);
		// The time is read back, because the file system may store it more coarsely than it was
		// set.
		return f.lastModified();
	}

	/** The current tag, 0 when there is no tag file. */
	public static long readETag(String directory, String fileName) {
		// File.lastModified returns 0 for a missing file.
		return new File(directory, fileName).lastModified();
	}

	public static boolean eTagExists(String directory, String fileName) {
		return new File(directory, fileName).exists();
	}

	public static boolean areETagsEqual(String directory, String fileName, long eTag) {
		return eTagExists(directory, fileName) && readETag(directory, fileName) == eTag;
	}
}
