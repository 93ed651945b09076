package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The web server's settings: its HTTP and HTTPS ports and its maximum heap size, kept in
 * {@value #SETTINGS_FILE} in the etc dir of the home folder. A system property of the same
 * name as a setting (e.g. {@value #HTTP_PORT}) takes precedence over the file.
 */
public class TomcatUtil {

	public static final String SETTINGS_FILE = "webserver.properties";
	public static final String HTTP_PORT = "discovery.http.port";
	public static final String HTTPS_PORT = "discovery.https.port";
	public static final String MAX_HEAP_SIZE = "discovery.webserver.maxheap";

	public static final int DEFAULT_HTTP_PORT = 8080;
	/** No HTTPS port: the web server serves HTTP only. */
	public static final int DEFAULT_HTTPS_PORT = -1;

	/**
	 * A system property of this name wins over the file; without either the port is 8080.
	 */
	public static int getHttpPortNumber() {
		return getInt(HTTP_PORT, DEFAULT_HTTP_PORT);
	}

	/**
	 * Without a setting this is -1, meaning no HTTPS port.
	 */
	public static int getHttpsPortNumber() {
		return getInt(HTTPS_PORT, DEFAULT_HTTPS_PORT);
	}

	/**
	 * Synchronized so the read-modify-write of the file is not interleaved with
	 * configureMaxHeapSize in this JVM. While a system property is set, the getters keep returning
	 * it, not the stored value.
	 */
	public static synchronized void updatePortNumbers(int httpPort, int httpsPort) throws IOException {
		Properties settings = read();
		settings.setProperty(HTTP_PORT, String.valueOf(httpPort));
		settings.setProperty(HTTPS_PORT, String.valueOf(httpsPort));
		write(settings);
	}

	/** The web server's maximum heap size in MB: the setting, or else this JVM's. */
	public static int getCurrentMaxHeapSize() {
		// The fallback is this JVM's limit in MB: a 512 MB heap gives 536870912 / 1048576 = 512.
		return getInt(MAX_HEAP_SIZE, (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)));
	}

	/** Sets the web server's maximum heap size in MB, used from its next start. */
	public static synchronized void configureMaxHeapSize(int sizeMB) throws IOException {
		Properties settings = read();
		settings.setProperty(MAX_HEAP_SIZE, String.valueOf(sizeMB));
		write(settings);
	}

	private static int getInt(String name, int defaultValue) {
		String value = System.getProperty(name);
		// A value that is not an integer (after trimming) throws NumberFormatException rather than
		// falling back to the default.
		if (value == null) {
			value = read().getProperty(name);
		}
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	private static File settingsFile() {
		return new File(PathFinder.getEtcDir(false), SETTINGS_FILE);
	}

	/**
	 * A missing or unreadable file gives empty settings, so every getter falls back to its
	 * default.
	 */
	private static Properties read() {
		Properties settings = new Properties();
		File file = settingsFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				// unreadable settings: the defaults apply
			}
		}
		return settings;
	}

	private static void write(Properties settings) throws IOException {
		// The etc dir may not exist yet on a new home folder.
		new File(PathFinder.getEtcDir(true)).mkdirs();
		// Rewrites the whole file with every key read before, so keys set by other methods are
		// kept.
		try (OutputStream out = new FileOutputStream(settingsFile())) {
			settings.store(out, null);
		}
	}
}
