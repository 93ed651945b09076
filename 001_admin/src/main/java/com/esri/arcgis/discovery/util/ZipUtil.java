/*
 * Writes in-memory byte arrays as entries of a new zip file, and extracts a zip file's entries
 * into a directory. Both methods hold their streams in try-with-resources, so the files are closed
 * even when an entry fails part way.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes and extracts zip files.
 */
public class ZipUtil {

	/** Writes a zip file holding one entry per name with the matching content. */
	public static void zip(String zipPath, String[] names, byte[][] contents) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
			// names and contents are paired by index, so contents needs at least as many elements
			// as names.
			for (int i = 0; i < names.length; i++) {
				out.putNextEntry(new ZipEntry(names[i]));
				out.write(contents[i]);
				out.closeEntry();
			}
		}
	}

	/** Extracts every entry of the zip file below the directory. */
	public static void unzip(String zipPath, String destDir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				String destPath = new File(destDir).getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				// An entry whose canonical path is outside destDir is rejected: with destDir "/d",
				// the entry "../x" resolves to "/x", and a sibling "/dx" fails too because the
				// prefix carries the separator.
				if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made here because an entry's folders may have no entries of
				// their own.
				target.getParentFile().mkdirs();
				// Only out is closed here; in stays open for the next getNextEntry.
				try (OutputStream out = new FileOutputStream(target)) {
					StreamUtil.copy(in, out);
				}
			}
		}
	}
}
