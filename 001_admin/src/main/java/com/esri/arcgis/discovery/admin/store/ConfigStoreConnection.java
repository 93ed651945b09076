package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigStoreConnection {

	/**
	 * The type of the config store, String. It holds the value indicating the
	 * store type. e.g. filesystem
	 */
	public static final String TYPE = "type";

	/**
	 * The class of the config store, String. It holds the value indicating the
	 * store class. e.g. com.esri.arcgis.discovery.admin.store.file
	 * .FSConfigStore
	 */
	public static final String CLASS = "class";

	/**
	 * The connection string of the config store, String. It holds the value
	 * indicating the store connection string.
	 */
	public static final String CONNECTION_STRING = "connectionString";

	/**
	 * The unique ID of the config store.
	 */
	public static final String SITE_STAMP = "siteStamp";

	/**
	 * Status of the config store.
	 */
	public static final String STATUS = "status";

	// instance fields
	private ConfigStoreType type = null;
	private String connectionString = null;
	private String siteStamp = null;
	private String configStoreClass = null;
	private String status = null;

	/**
	 * Constructs config store connection for a given config store type.
	 * 
	 * @param type
	 *            Config store type.
	 */
	public ConfigStoreConnection(ConfigStoreType type) {
		Args.checkForNull(type);
		this.type = type;
	}

	/**
	 * Constructs config store connection out of data present in a conn. file.
	 * 
	 * @param storeConnFilePath
	 *            String path of the file in which conn. info. of conf. store
	 *            are kept. (in XMl format).
	 */
	public ConfigStoreConnection(String storeConnFilePath) throws Exception {
		Args.checkForNull(storeConnFilePath);

		FileInputStream fistream = null;

		try {
			fistream = new FileInputStream(storeConnFilePath);
			Properties props = new Properties();
			props.loadFromXML(fistream);

			if (!props.containsKey(TYPE)) {
				throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(TYPE)
						.message());
			}

			if (!props.containsKey(CONNECTION_STRING)) {
				throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(CONNECTION_STRING)
						.message());
			}

			// set the type
			this.type = ConfigStoreType.valueOf(props.getProperty(
					ConfigStoreConnection.TYPE).toUpperCase());

			// set the class
			this.configStoreClass = props.getProperty(ConfigStoreConnection.CLASS);

			// set the connection string
			this.connectionString = props
					.getProperty(CONNECTION_STRING);

			// set the status
			this.status = props.getProperty(STATUS);

		} catch (FileNotFoundException e) {
			throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), e);
		} finally {
			if (fistream != null) {
				try {
					fistream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fetches connection status of this config store
	 * 
	 * @return config store connection status
	 */
	public String getStatus() {
		return this.status;
	}

	/**
	 * Sets the status of the connection.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Gets the config store type
	 * 
	 */
	public ConfigStoreType getType() {
		return this.type;
	}

	/**
	 * Returns the connection string for the config store.
	 * 
	 * @return string returns the string
	 */
	public String getConnectionString() {
		return this.connectionString;
	}

	/**
	 * Sets the store class.
	 * 
	 * @param configStoreClass
	 *            String name of the class.
	 */
	public void setConfigStoreClass(String configStoreClass) {
		Args.checkForNull(configStoreClass);
		this.configStoreClass = configStoreClass;
	}

	/**
	 * Sets the connection string for the config store.
	 * 
	 * @param connectionString
	 *            String Sets the string
	 */
	public void setConnectionString(String connectionString) {
		Args.checkForNull(connectionString);
		this.connectionString = connectionString;
	}

	/**
	 * Sets the unique site identifier string.
	 * 
	 */
	public void setSiteStamp(String siteStamp) {
		this.siteStamp = siteStamp;
	}

	/**
	 * Gets the unique site identifier string.
	 * 
	 */
	public String getSiteStamp() {
		return this.siteStamp;
	}

	/**
	 * Gets the store class name.
	 * 
	 */
	public String getConfigStoreClass() {
		return this.configStoreClass;
	}

	/**
	 * Gets the Properties instance for config store.
	 * 
	 * @return Properties of the config store.
	 */
	public Properties toProperties() {
		Properties connProps = new Properties();
		connProps.setProperty(TYPE, this.type.toString());
		if (this.configStoreClass != null) {
			connProps.setProperty(CLASS, this.configStoreClass);
		}
		connProps.setProperty(CONNECTION_STRING, this.connectionString);

		if (this.status != null) {
			connProps.setProperty(STATUS, this.status);
		}

		return connProps;
	}

	/**
	 * Writes this instance data to a file
	 * 
	 * @param filePath
	 *            String path of a file in which the config store connection
	 *            instance will be written.
	 * @throws IOException
	 *             throws IO exception.
	 */
	public void writeToFile(String filePath) throws IOException {
		Args.checkForNull(filePath);

		FileOutputStream fostream = null;
		try {
			fostream = new FileOutputStream(filePath, false);

			Properties connProps = this.toProperties();
			connProps.storeToXML(fostream, stringTable[0]);
			fostream.flush();
		} finally {
			if (fostream != null) {
				try {
					fostream.flush();
					fostream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Converts config store connection instance to a JSON object.
	 * 
	 * @param storeConn
	 *            the config store connection to be written.
	 * @return JSONObject returns the JSON object
	 */
	public static JSONObject toJSON(ConfigStoreConnection storeConn) {
		Args.checkForNull(storeConn);

		JSONObject obj = new JSONObject();
		obj.put(TYPE, storeConn.getType());
		obj.put(CONNECTION_STRING, storeConn.getConnectionString());
		obj.put(CLASS, storeConn.getConfigStoreClass());

		if (storeConn.getSiteStamp() != null) {
			obj.put(SITE_STAMP, storeConn.getSiteStamp());
		}
		obj.put(STATUS, storeConn.getStatus());

		return obj;
	}

	/**
	 * Constructs and returns the instance of ConfigStoreConnection from the
	 * JSON input.
	 * 
	 * @param jsonStoreConn
	 *            the string from input of JSON.
	 * @return store conn. returns the object
	 */
	public static ConfigStoreConnection fromJSONString(String jsonStoreConn)
			throws Exception {
		Args.checkForNull(jsonStoreConn);

		JSONObject storeConnObj = new JSONObject(jsonStoreConn);

		String configStoreTypeStr = null;
		if (storeConnObj.has(TYPE)) {
			configStoreTypeStr = storeConnObj.getString(TYPE);
		} else {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(TYPE)
					.message());
		}

		String connectionString = null;
		if (storeConnObj.has(CONNECTION_STRING)) {
			connectionString = storeConnObj.getString(CONNECTION_STRING);
		} else {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(CONNECTION_STRING)
					.message());
		}

		ConfigStoreType cs_type = null;
		try {
			cs_type = ConfigStoreType.valueOf(configStoreTypeStr);
		} catch (Exception e) {
			String validTypes = "";
			for (ConfigStoreType validType : ConfigStoreType.values()) {
				validTypes += validType + stringTable[3];
			}
			throw new Exception(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE
					.params(TYPE, validTypes).message());
		}

		ConfigStoreConnection storeConn = new ConfigStoreConnection(cs_type);
		storeConn.setConnectionString(connectionString);

		if (storeConnObj.has(CLASS)) {
			storeConn.setConfigStoreClass(storeConnObj.getString(CLASS));
		}
		if (storeConnObj.has(SITE_STAMP)) {
			storeConn.setSiteStamp(storeConnObj.getString(SITE_STAMP));
		}
		if (storeConnObj.has(STATUS)) {
			storeConn.setStatus(storeConnObj.getString(STATUS));
		}

		return storeConn;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object storeConnection) {
		if (!(storeConnection instanceof ConfigStoreConnection)) {
			return false;
		}

		ConfigStoreConnection storeConn = (ConfigStoreConnection) storeConnection;

		// If class is not same then store connection are not same.
		if (storeConn.getConfigStoreClass() == null ? this.configStoreClass != null
				: !storeConn.getConfigStoreClass().equalsIgnoreCase(this.configStoreClass)) {
			return false;
		}

		// If class is same then compare others attributes.
		if (this.getType() == storeConn.getType()) {
			switch (this.getType()) {
			case FILESYSTEM:

				// For the file system config store, the site stamp file must
				// exist under both connection strings.
				if (FSConfigStore.class.getName().equals(
						this.getConfigStoreClass())) {
					if (this.getConfigStoreClass().equals(storeConn.getConfigStoreClass())) {
						if (this.getSiteStamp() != null) {
							File fileSiteStamp1 = new File(
									this.getConnectionString() + File.separator
											+ stringTable[1] + File.separator + this.getSiteStamp() + stringTable[2]);
							File fileSiteStamp2 = new File(storeConn.getConnectionString() + File.separator
											+ stringTable[1] + File.separator
											+ this.getSiteStamp()
											+ stringTable[2]);
							if (fileSiteStamp1.exists()
									&& fileSiteStamp2.exists()) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
				// Otherwise fall back to comparing the connection strings.
				break;
			default:
				break;
			}

			if (!storeConn.getConnectionString().equalsIgnoreCase(
					this.connectionString)) {
				return false;
			}
		}

		return true;
	}

	private static final String[] stringTable;

	static {
		String[] encoded = new String[] { "", "", "", "" };
		String[] strs = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strs[i] = decode(encoded[i]);
		}
		stringTable = strs;
	}

	/**
	 * XOR-decodes an encoded string literal with a five-value rolling key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 77;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 72;
				break;
			default:
				key = 41;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
