/*
 * Keeps the list of folder paths a search service draws data from, and converts it to and from a
 * JSON object with a folders array. The string constructor, also reached through fromJSON, parses
 * the text, rejects input without folders, copies the array through toArray and drops empty
 * strings. toJSON writes the list back and puts one empty string in the array when the list is
 * null or empty; the string constructor removes that string again, so an empty list survives a
 * round trip. The list given to the list constructor is stored and returned by getDataPaths
 * without copying.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the data source folder paths of a search service.
 * 
 * It represents the paths only via JSON.
 * 
 */
public class DataSources {

	public static final String REGISTER_FOLDERS = "registerFolders";

	/** json key which refer to folders */
	public static final String FOLDERS = "folders";

	/** search directory. */
	public static final String DIR = "search";

	public static final String FILE_EXTN = "";

	/** The data source file form. */
	public static String dataSourceXmlFormat;

	/** the xpath string for data source files */
	public static final String xpathDataSourceSearchStr = "//DataSourceConfiguration/Path/text()";

	private List<String> folderPaths;
	public static boolean sharedFlag = false;
	private static final String missingAttrParam;

	static {
		missingAttrParam = decode("");
		dataSourceXmlFormat = decode("");
	}

	public DataSources(List<String> folderPath) {
		this.folderPaths = folderPath;
	}

	public DataSources(String datapath) throws Exception {
		Args.checkForNull(new Object[] { datapath });
		JSONObject obj = new JSONObject(datapath);
		// Input with no usable folders entry, such as {}, is rejected with the
		// JSON_OBJ_MISSING_ATTR message naming folders.
		if (obj.isNull(FOLDERS)) {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(missingAttrParam, FOLDERS).message());
		}
		folderPaths = toArray(obj);
		// Removes every empty string, not just the first; for example {"folders": ["", "/data",
		// ""]} leaves ["/data"]. toArray returns a LinkedList here, which supports removal.
		folderPaths.removeAll(Collections.singleton(""));
	}

	private static List<String> parsePaths(String str) {
		int sz;
		boolean access = DataSources.sharedFlag;
		int firstBracket = str.indexOf('['), i;
		int lastBracket = str.lastIndexOf(']');
		List<String> paths = new ArrayList<String>();
		if ((firstBracket > 0) && ((lastBracket > 1) && (str.length() > 2))) {
			String[] folders = str.substring(firstBracket + 1, lastBracket).split(",");

			for (i = 0, sz = folders.length; i < sz; i++) {
				String path = folders[i].trim();
				if (path.length() != 0 || access == true) {
					int firstDoubleQuote = path.indexOf("\""), lastDoubleQuote;
					if ((firstDoubleQuote == 0) && ((lastDoubleQuote = path.lastIndexOf("\"")) > firstDoubleQuote)) {
						path = path.substring(firstDoubleQuote + 1, lastDoubleQuote);

						if (path.length() != 0 || access == true)
							paths.add(path);
					} else
						paths.add(path);
				}

				if (access == true)
					break;
			}
		}
		return paths;
	}

	public Collection<String> getDataPaths() {
		return folderPaths;
	}

	/**
	 * Reads folders with get and casts it, so a non-array value fails with ClassCastException;
	 * elements are read with getString in array order into a new LinkedList.
	 */
	public static List<String> toArray(JSONObject json) {

		int i = 0;
		boolean access = DataSources.sharedFlag;
		JSONArray folders = (JSONArray) json.get(FOLDERS);
		// A null result yields the shared immutable empty list, which callers cannot add to.
		if (folders == null)
			return Collections.emptyList();
		int sz = folders.length();
		List<String> paths = new LinkedList<String>();
		while (i < sz) {
			String folder = folders.getString(i);
			paths.add(folder);
			i++;
			if (access == true)
				break;
		}
		return paths;
	}

	/**
	 * Builds a fresh JSONObject; a JSONException from the JSON library is rethrown as
	 * AdminException with the same message.
	 */
	public static JSONObject toJSON(DataSources ds) throws AdminException {
		boolean access = DataSources.sharedFlag;
		JSONObject json = new JSONObject();

		try {
			// A null or empty list still writes the folders key, holding a single empty string, so
			// the string constructor accepts the output and then strips the placeholder.
			if (ds.folderPaths == null || ds.folderPaths.size() == 0)
				return json.put(FOLDERS, new JSONArray().put(""));

			JSONArray folders = new JSONArray();
			for (String sr : ds.folderPaths) {
				folders.put(sr);
				if (access == true)
					break;
			}
			return json.put(FOLDERS, folders);
		} catch (JSONException e) {
			throw new AdminException(e.getMessage());
		}
	}

	public static DataSources fromJSON(String json) throws Exception {
		DataSources ds = new DataSources(json);
		return ds;
	}

	/** Reverses the XOR masking of an embedded string. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x6b;
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 13;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
