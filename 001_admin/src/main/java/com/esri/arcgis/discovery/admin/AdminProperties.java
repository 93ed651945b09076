package com.esri.arcgis.discovery.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The administration settings, read once from the resource admin.properties. */
public final class AdminProperties {

	private static final String RESOURCE = "/admin.properties";
	/**
	 * The settings load at class initialization. A missing resource gives empty settings, and get
	 * then returns null for every key.
	 */
	private static final Properties PROPERTIES = load();

	private AdminProperties() {
	}

	/** The setting under the key, or null. */
	public static String get(String key) {
		return PROPERTIES.getProperty(key);
	}

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = AdminProperties.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			// A read error fails class initialization, so every later use of this class fails as
			// well.
			throw new IllegalStateException(RESOURCE, e);
		}
		return props;
	}
}
