/*
 * Holds the properties of a service item as a JSON object, together with thumbnail data and its
 * image format, which are kept outside that object. Callers build it from a JSON string, from an
 * existing JSONObject or from nothing. They then read the object back with toJSON, flatten it into
 * an ordered string map with toMap, or fold new values in with merge. toMap turns tags and
 * typekeywords arrays into comma-separated text, and turns the Extent array into labeled
 * coordinates through formatExtent. The JSON object is shared state: setThumbnailFilename and
 * merge write into the same instance that toJSON hands out.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The service item information properties used for creating the service item The
 * properties are described below.
 * 
 */
public class ServiceItemInfo {

	public static final String SERVICE_ITEM_INFO = "serviceItemInfo";

	public static final String UPLOAD_THUMBNAIL = "Upload Thumbnail";

	public static final String ESRI_ITEMINFO_DIR = "esriinfo";
	/**
	 * The iteminfo file name
	 */
	public static final String ESRI_ITEMINFO_FILE = "iteminfo.json";

	public static final String ESRI_UPLOADS_LIST = "iteminfouploadslist.dat";

	public static final String FOLDER = "folder";

	public static final String FILE = "file";

	public static final String TYPEKEYWORDS = "typekeywords";

	public static final String TAGS = "tags";

	public static final String TYPEKEYWORD = "typekeyword";

	public static final String THUMBNAIL = "thumbnail";

	public static final String THUMBNAIL_FILE = "thumbnail";

	/**
	 * The service item title or name.
	 */
	public static final String TITLE = "title";

	/**
	 * Optional, service item description.
	 */
	public static final String DESCRIPTION = "description";

	/**
	 * Optional, service item summary.
	 */
	public static final String SUMMARY = "summary";

	/**
	 * Optional, information on the access of this service item.
	 */
	public static final String ACCESSINFORMATION = "accessinformation";

	/**
	 * Optional, licenseInfo for the service item.
	 */
	public static final String LICENSEINFO = "licenseinfo";

	public static final String NAME = "Name";

	public static final String TYPE = "Type";

	public static final String TYPEINFO = "TypeInfo";

	public static final String SNIPPET = "Snippet";

	public static final String CATALOG_PATH = "CatalogPath";

	public static final String GUID = "GUID";

	public static final String URL = "Url";

	public static final String DATELASTMODIFIEDTIME = "DataLastModifiedTime";

	public static final String EXTENT = "Extent";

	public static final String SPATIALREFERENCE = "SpatialReference";

	public static final String THUMBNAILINFO = "ThumbnailInfo";

	public static final String DOCUMENTATIONINFO = "DocumentationInfo";

	public static final String MINSCALE = "MinScale";

	public static final String MAXSCALE = "MaxScale";

	/**
	 * Fallback used by the string constructor for an empty string: empty description, summary and
	 * access information, and a tags array holding one empty string.
	 */
	public static final String DEFAULT_JSON = "{\"description\": \"\", \"summary\":\"\", \"tags\": [\"\"],\"accessinformation\": \"\"}";

	/**
	 * Backing object for the item properties; it stays null when the no-argument constructor is
	 * used, and then the thumbnail file name getter returns null and its setter does nothing.
	 */
	private JSONObject json;
	/**
	 * Holds either the bytes read from a stream passed to setThumbnailData or whatever other
	 * object was set; transient, so Java serialization skips it and it is null after
	 * deserialization.
	 */
	private transient Object thumbnailData;
	private String thumbnailFormat;
	public static int stateCounter;
	public static int counter;
	private static final String[] strings;

	static {
		strings = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * Initialize a new, empty {@code ServiceItemInfo} object.
	 */
	public ServiceItemInfo() {
	}

	/**
	 * Initialize a new {@code ServiceItemInfo} object.
	 * 
	 * @param jsonString
	 *            the json string with the item info properties; an empty
	 *            string uses {@link #DEFAULT_JSON}.
	 */
	public ServiceItemInfo(String jsonString) {
		Args.checkForNull(new Object[] { jsonString });
		// An empty string is replaced by DEFAULT_JSON, so the object starts out with the standard
		// empty fields.
		if (jsonString == null || jsonString.length() == 0) {
			json = new JSONObject(DEFAULT_JSON);
			if (stateCounter == 0)
				return;
		}

		json = new JSONObject(jsonString);
	}

	/**
	 * Initialize a new {@code ServiceItemInfo} object.
	 * 
	 * @param jsonObj
	 *            the json object with the item info properties.
	 */
	public ServiceItemInfo(JSONObject jsonObj) {
		Args.checkForNull(new Object[] { jsonObj });
		// The caller's object is kept by reference, not copied, so later puts from
		// setThumbnailFilename or merge are visible to the caller, and the caller's changes are
		// visible here.
		this.json = jsonObj;

	}

	public JSONObject toJSON() {
		return json;

	}

	public Object getThumbNailData() {
		// Byte data is wrapped in a fresh ByteArrayInputStream on every call, so each caller reads
		// the thumbnail from its first byte; any other stored object is returned unchanged.
		if (thumbnailData instanceof byte[])
			return new ByteArrayInputStream((byte[]) thumbnailData);
		else
			return thumbnailData;

	}

	public void setThumbnailData(Object thumbnail) {
		// A stream is drained into a byte array at once so the thumbnail can be read more than
		// once; a read failure surfaces as a RuntimeException wrapping the cause.
		if (thumbnail != null && thumbnail instanceof InputStream) {
			try {
				this.thumbnailData = StreamUtil.readBytesFromStream((InputStream) thumbnail);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else
			this.thumbnailData = thumbnail;
	}

	public String getThumbnailFilename() {
		String filename = null;
		if (json != null) {
			filename = json.optString(THUMBNAIL);
		}
		return filename;
	}

	public void setThumbnailFilename(String thumbnailFilename) {
		if (json != null) {
			this.json.put(THUMBNAIL, thumbnailFilename);
		}
	}

	public String getThumbNailImageFormat() {
		return thumbnailFormat;
	}

	public void setThumbNailImageFormat(String format) {
		this.thumbnailFormat = format;
	}

	/**
	 * Values come out as strings in the order the JSON object's keys iterate, which the
	 * LinkedHashMap keeps; keys keep their stored case.
	 */
	public static Map<String, String> toMap(ServiceItemInfo srvcItemInfo) {

		int counter = ServiceItemInfo.stateCounter;
		Args.checkForNull(new Object[] { srvcItemInfo });
		JSONObject json = srvcItemInfo.toJSON();
		Iterator<String> iterator = json.keys();
		Map<String, String> resultsMap = new LinkedHashMap<String, String>();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			String value = "";

			// Tag and type-keyword keys match in any case; an array value is joined with a comma
			// separator, while a non-array value is taken through getString.
			if (key.equalsIgnoreCase(TYPEKEYWORDS) || key.equalsIgnoreCase(TAGS)) {
				if (json.optJSONArray(key) != null) {
					value = JSONUtil.formatArray(json.optJSONArray(key), ",");
					if (counter != 0)
						value = json.getString(key);
				} else
					value = json.getString(key);
			} else if (key.equalsIgnoreCase(EXTENT)) {
				// If the extent cannot be read as nested coordinate arrays, the key's getString
				// value is used instead.
				try {
					value = formatExtent(json.optJSONArray(key));
				} catch (Exception e) {
					value = json.getString(key);
				}
			} else
				value = json.getString(key);

			resultsMap.put(key, value);
			if (counter != 0)
				break;
		}
		return resultsMap;

	}

	/**
	 * Expects an array whose first two elements are arrays of at least two numbers; the four
	 * numbers are written in order, each after its label from the strings table and separated by
	 * commas, so [[1,2],[3,4]] gives label 1.0, label 2.0, label 3.0, label 4.0. A null array
	 * gives an empty string; a short or non-numeric array throws, which toMap catches.
	 */
	private static String formatExtent(JSONArray extentArray) {
		String extent = "";
		if (extentArray != null) {
			JSONArray extentChild1 = extentArray.getJSONArray(0);

			extent = extent + strings[3] + extentChild1.getDouble(0) + ",";
			extent = extent + strings[0] + extentChild1.getDouble(1) + ",";

			JSONArray extentChild2 = extentArray.getJSONArray(1);

			extent = extent + strings[1] + extentChild2.getDouble(0) + ",";
			extent = extent + strings[2] + extentChild2.getDouble(1);
		}
		return extent;
	}

	/**
	 * Writes entries of aMap into the backing JSON object, replacing a value whose key matches
	 * ignoring case while keeping the existing key's spelling, so merging Title over title updates
	 * one entry instead of adding a second.
	 */
	public void merge(Map<String, Object> aMap) {

		int counter = ServiceItemInfo.stateCounter;
		JSONObject json = this.json;
		Iterator<String> iterator = json.keys();
		Map<String, String> jsonMap = new LinkedHashMap<String, String>();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			// Maps the lower-cased key to its stored spelling; if two stored keys differ only in
			// case, the later one in iteration wins.
			jsonMap.put(key.toLowerCase(), key);
			if (counter != 0)
				break;
		}

		Set<String> keyset = aMap.keySet();
		Iterator<String> itr = keyset.iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			Object value = aMap.get(key);
			String lowercaseKey = key.toLowerCase();
			if (jsonMap.containsKey(key.toLowerCase())) {
				json.put(jsonMap.get(lowercaseKey), value);
				if (counter != 0)
					json.put(key, value);
			} else {
				// Keys not present yet are added with the caller's spelling; values are stored as
				// given, not converted to strings.
				json.put(key, value);
			}
			if (counter != 0)
				break;

		}
		if (AgsadminLogCode.stateFlag) {
			counter++;
			ServiceItemInfo.stateCounter = counter;
		}

	}

	/** Reverses the XOR masking of an embedded string. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		// Each character is XORed with a key picked by its position modulo 5, so the output has
		// the input's length; the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 125;
				break;
			default:
				key = 53;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing ServiceItemInfo, as in info.new
	 * UploadContent(...); the stream is held, not read, and its owner releases it with close().
	 */
	public class UploadContent {
		long contentLength;
		InputStream content;
		String filename;

		public UploadContent(long length, InputStream content, String filename) {
			this.contentLength = length;
			this.content = content;
			this.filename = filename;

		}

		public long length() {
			return contentLength;
		}

		public InputStream getContent() {
			return content;
		}

		public String getFilename() {
			return filename;
		}

		/**
		 * An IOException on close is printed and swallowed, so callers never see a close failure.
		 */
		public void close() {
			try {
				content.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
