package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File and directory helpers.
 */
public class FileUtil {

	/** Copies the stream into the file stream and closes both. */
	public static void copy(InputStream in, FileOutputStream out) throws IOException {
		try {
			StreamUtil.copy(in, out);
		} finally {
			try {
				// The nested finally closes out even when closing in throws.
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/** Copies a file; a destination that is a directory receives a file of the same name. */
	public static void copyFile(String source, String dest, boolean overwrite) throws IOException {
		File src = new File(source);
		File dst = new File(dest);
		// An existing directory as dest means "copy into it" under the source's name.
		if (dst.isDirectory()) {
			dst = new File(dst, src.getName());
		}
		if (dst.exists() && !overwrite) {
			throw new IOException("File exists: " + dst.getAbsolutePath());
		}
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		// REPLACE_EXISTING applies only when overwrite is true, because an existing file without
		// it already threw above.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyDir(String source, String dest, boolean overwrite) throws IOException {
		copyDir(source, dest, overwrite, null);
	}

	/** Copies a directory tree; files and directories that the filter rejects are skipped. */
	public static void copyDir(String source, String dest, boolean overwrite, FileFilter filter) throws IOException {
		File src = new File(source);
		File dst = new File(dest);
		// dest is created before source is checked, so a bad source still leaves an empty dest
		// directory.
		dst.mkdirs();
		File[] children = src.listFiles();
		if (children == null) {
			throw new IOException("Not a directory: " + source);
		}
		for (File child : children) {
			// The filter also sees directories. Rejecting one skips its whole subtree.
			if (filter != null && !filter.accept(child)) {
				continue;
			}
			File target = new File(dst, child.getName());
			if (child.isDirectory()) {
				copyDir(child.getAbsolutePath(), target.getAbsolutePath(), overwrite, filter);
			} else if (overwrite || !target.exists()) {
				Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Writes the files one after another into the target file. */
	public static void concatenate(String target, String[] parts) throws IOException {
		// The target is truncated first. A missing part throws and leaves the target holding only
		// the parts before it.
		try (OutputStream out = new FileOutputStream(target)) {
			for (String part : parts) {
				try (InputStream in = new FileInputStream(part)) {
					StreamUtil.copy(in, out);
				}
			}
		}
	}

	/** Creates a new empty directory in the temp folder whose name starts with the prefix. */
	public static File createTempDirectory(String prefix) throws IOException {
		// A prefix shorter than three characters gets "tmp" appended, for example "x" becomes
		// "xtmp...". A null prefix throws NullPointerException.
		return Files.createTempDirectory(prefix.length() < 3 ? prefix + "tmp" : prefix).toFile();
	}

	/** Deletes a directory (or file) with all its contents; true when it is gone. */
	public static boolean deleteDir(String path) {
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first, because File.delete fails on a directory that is not empty.
				deleteDir(child.getAbsolutePath());
			}
		}
		// A path that never existed also counts as gone.
		return dir.delete() || !dir.exists();
	}

	/** Deletes the files; true when every one is gone. */
	public static boolean deleteFiles(String[] paths) {
		boolean all = true;
		for (String path : paths) {
			File f = new File(path);
			// A failed delete does not stop the loop. A file that is already missing counts as
			// gone.
			if (!f.delete() && f.exists()) {
				all = false;
			}
		}
		return all;
	}

	/** The files (not directories) below the directory, at any depth, that the filter accepts. */
	public static List<File> findFiles(File dir, FileFilter filter) {
		List<File> found = new ArrayList<File>();
		File[] children = dir.listFiles();
		// A file or unreadable directory gives an empty list, not an exception.
		if (children == null) {
			return found;
		}
		for (File child : children) {
			// Directories are always descended into; the filter is applied only to files.
			if (child.isDirectory()) {
				found.addAll(findFiles(child, filter));
			} else if (filter == null || filter.accept(child)) {
				found.add(child);
			}
		}
		return found;
	}

	/** The files below the directory, at any depth, whose names end with the suffix (case ignored). */
	public static List<File> findFiles(File dir, final String suffix) {
		return findFiles(dir, new FileFilter() {
			public boolean accept(File f) {
				// Both sides are lower-cased with the default locale. A suffix like ".XML"
				// therefore matches "a.xml".
				return f.getName().toLowerCase().endsWith(suffix.toLowerCase());
			}
		});
	}

	/** The extension of a file name without the dot, or "" when it has none. */
	public static String getFileExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Only the last part of the name is used, so "a.tar.gz" gives "gz", ".bashrc" gives
		// "bashrc", and "dir.d/file" gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** True when the directory exists and a file can be created in it. */
	public static boolean canWrite(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory()) {
			return false;
		}
		try {
			// A probe file is actually created, so the result reflects real permissions. If the
			// probe cannot be deleted again, the result is false.
			File probe = File.createTempFile("write", ".tmp", dir);
			return probe.delete();
		} catch (IOException e) {
			return false;
		}
	}

	/** True when both denote the same directory. */
	public static boolean isSameDir(File a, File b) {
		try {
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		} catch (IOException e) {
			// When canonical paths cannot be resolved, absolute paths are compared, without
			// resolving links or "..".
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}

	public static byte[] readFileAsBytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Reads a UTF-8 file; a missing file gives FileNotFoundException. */
	public static String readFileAsString(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return StreamUtil.readStringFromStream(in);
		}
	}

	/** Writes the text as UTF-8; overwrite replaces the file, otherwise the text is appended. */
	public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
		// With overwrite false, the FileOutputStream opens in append mode and creates the file if
		// it is missing.
		try (OutputStream out = new FileOutputStream(path, !overwrite)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
