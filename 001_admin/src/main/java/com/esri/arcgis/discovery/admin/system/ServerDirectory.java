/*
 * Models a registered server directory (name, physical path, type, plus optional virtual path,
 * description, cleanup mode and maximum file age) and converts it to and from JSON. It also
 * rewrites known directory paths inside property JSON into name-based placeholders, and turns such
 * placeholders back into paths. Both rewrites read the public static serverDirsMap, which
 * populateServerDirsMap fills from the site's config store. externalizeServerDirPaths and the
 * String form of replaceVariablesWithServerDirPaths refill that map before using it.
 * internalExternalizePaths reads the map as it stands, so it depends on an earlier fill.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerDirectory {

    /**
     * Key names shared by toJSON and fromJSONString, so a directory written by one can be read
     * back by the other; DIRECTORIES holds the array built by the array form of toJSON.
     */
    public static final String DIRECTORIES = "directories";
    public static final String DIRECTORY = "directory";
    public static final String PHYSICAL_PATH = "physicalPath";
    public static final String DIRECTORY_TYPE = "directoryType";
    public static final String VIRTUAL_PATH = "virtualPath";
    public static final String DESCRIPTION = "description";
    public static final String CLEANUP_MODE = "cleanupMode";
    public static final String MAX_FILE_AGE = "maxFileAge";
    public static final String NAME = "name";
    private String directoryPath = null;
    private String unusedText = null;
    private String virtualPath = null;
    private ServerDirectoryType directoryType = null;
    private String description = null;
    /**
     * Stays NONE unless a setter or a cleanupMode key in fromJSONString changes it.
     */
    private ServerDirectoryCleanupMode cleanupMode = ServerDirectoryCleanupMode.NONE;
    /**
     * Stays 0 unless set; fromJSONString only sets a value that Validator.validatePositiveLong
     * accepts.
     */
    private long maxFileAge = 0;
    private String name = null;

    /**
     * Maps a directory name to its physical path. On non-Windows hosts it also holds a second
     * entry per directory, under the name plus TEXTS[1], whose path is TEXTS[0] plus the path with
     * every "/" turned into "\". Entries are only added or overwritten by name; nothing in this
     * class removes them.
     */
    public static Map<String, String> serverDirsMap = new HashMap<String, String>();

    // Stored masked and unmasked when the class is loaded
    private static final String[] TEXTS = {
            decode(""), decode(".="), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("-:")
    };

    /**
     * XORs each character with a key chosen by its position modulo 5 (113, 71, 17, 75, 56, then
     * repeating), so index 6 uses 6 % 5 = 1 and key 71. Applying it twice returns the input, and
     * an empty input gives an empty string. The result is interned.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The three required values are passed to Args.checkForNull before being stored; every other
     * field is filled through setters afterwards.
     */
    public ServerDirectory(String name, String dirPath, ServerDirectoryType type) {
        Args.checkForNull(name, dirPath, type);
         
        this.name = name;
        
        this.directoryPath = dirPath;
        this.directoryType = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the constructor, this setter stores the value without a null check.
     */
    public void setDirectoryPath(String dirPath) {
        this.directoryPath = dirPath;
    }

    public String getVirtualPath() {
        return virtualPath;
    }

    public void setVirtualPath(String virtualPath) {
        this.virtualPath = virtualPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDirectoryPath() {

        return directoryPath;
    }

    public ServerDirectoryType getDirectoryType() {
        return this.directoryType;
    }

    public ServerDirectoryCleanupMode getCleanupMode() {
        return this.cleanupMode;
    }

    public void setCleanupMode(ServerDirectoryCleanupMode mode) {
        this.cleanupMode = mode;
    }

    public long getMaxFileAge() {
        return this.maxFileAge;
    }

    public void setMaxFileAge(long age) {
        this.maxFileAge = age;
    }

    /**
     * Each call builds a new ServerDirectoryCleaner around this instance and runs it.
     */
    public void clean() {
        ServerDirectoryCleaner cleaner = new ServerDirectoryCleaner(this);
        cleaner.clean();
    }

    /**
     * Converts a server directory to a JSONObject.
     *
     * @param serverDir the directory to convert
     * @return JSONObject
     */
    public static JSONObject toJSON(ServerDirectory serverDir) throws Exception {
        // The name, path and type are read first and passed to Args.checkForNull before anything
        // is written.
        JSONObject dirJSON = new JSONObject();
        String dirName = serverDir.getName();
        String physicalPath = serverDir.getDirectoryPath();
        ServerDirectoryType dirType = serverDir.getDirectoryType();
        Args.checkForNull(physicalPath, dirType, dirName);
        
        dirJSON.put(ServerDirectory.NAME, serverDir.name);
        dirJSON.put(ServerDirectory.PHYSICAL_PATH, physicalPath);
        dirJSON.put(ServerDirectory.DIRECTORY_TYPE, dirType.toString());
        // Type and cleanup mode are written by their toString values, which fromJSONString reads
        // back with valueOf.
        dirJSON.put(ServerDirectory.CLEANUP_MODE, serverDir.getCleanupMode().toString());
        dirJSON.put(ServerDirectory.MAX_FILE_AGE, serverDir.getMaxFileAge());


        // A null description or virtual path is written as an empty string, so the output has
        // these keys even when the values were never set.
        dirJSON.put(ServerDirectory.DESCRIPTION, (serverDir.getDescription() != null) ? serverDir.getDescription() : "");
        dirJSON.put(ServerDirectory.VIRTUAL_PATH, (serverDir.getVirtualPath() != null) ? serverDir.getVirtualPath() : "");


        return dirJSON;
    }

    /**
     * Converts the given server directories into a JSONObject containing a JSONArray.
     *
     * @param serverDirs the directories to convert
     * @return JSONObject
     */
    public static JSONObject toJSON(ServerDirectory[] serverDirs) throws Exception {
        // Each element goes through the single-directory toJSON, so the same checks apply; an
        // empty array yields a "directories" key holding an empty array.
        JSONObject dirListJSON = new JSONObject();
        JSONArray dirJSONArray = new JSONArray();
        for (ServerDirectory dir : serverDirs) {
            dirJSONArray.put(ServerDirectory.toJSON(dir));
        }
        dirListJSON.put(ServerDirectory.DIRECTORIES, dirJSONArray);
        return dirListJSON;
    }

    /**
     *
     * @param fromJSONString String a JSONObject representing a registered directory
     * @throws Exception
     * @return the directory read from the JSON
     */
    public static ServerDirectory fromJSONString(String fromJSONString) throws Exception {
        // Required keys are checked in a fixed order (name, physical path, type); a missing or
        // empty value throws an Exception carrying the matching log code message before any object
        // is built.
        JSONObject dirJSON = new JSONObject(fromJSONString);
        if (!dirJSON.has(ServerDirectory.NAME)) {
            throw new Exception(AgsadminLogCode.NULL_DIR_NAME.message());
        }

        String dirName = dirJSON.getString(ServerDirectory.NAME);
        if (dirName == null || dirName.length() == 0) {
            throw new Exception(AgsadminLogCode.NULL_DIR_NAME.message());
        }


        if (!dirJSON.has(ServerDirectory.PHYSICAL_PATH)) {
            throw new Exception(AgsadminLogCode.NULL_PHYS_PATH.message());
        }

        String physicalPath = dirJSON.getString(ServerDirectory.PHYSICAL_PATH);
        if (physicalPath == null || physicalPath.length() == 0) {
            throw new Exception(AgsadminLogCode.NULL_PHYS_PATH.message());
        }

        if (!dirJSON.has(ServerDirectory.DIRECTORY_TYPE)) {
            throw new Exception(AgsadminLogCode.NULL_DIR_TYPE.message());
        }
        String dirTypeStr = dirJSON.getString(ServerDirectory.DIRECTORY_TYPE);
        if (dirTypeStr == null || dirTypeStr.length() == 0) {
            throw new Exception(AgsadminLogCode.NULL_DIR_TYPE.message());
        }

        ServerDirectoryType directoryType = null;
        try {
            // valueOf needs the exact constant name. On failure the allowed names are listed: for
            // constants A and B, "A,B," is built and cut at the last comma to give "A,B".
            directoryType = ServerDirectoryType.valueOf(dirJSON.getString(ServerDirectory.DIRECTORY_TYPE));
        } catch (Exception e) {
            String allowedValues = "";
            for (ServerDirectoryType type : ServerDirectoryType.values()) {
                allowedValues += type.name() + ",";
            }
            if (allowedValues.length() > 0) {
                allowedValues = allowedValues.substring(0, allowedValues.lastIndexOf(","));
            }
            throw new Exception(AgsadminLogCode.SRV_DIR_TYPE_INVALID.params(allowedValues).message());
        }
        
        String virtualPath = dirJSON.optString(ServerDirectory.VIRTUAL_PATH);
        String description = dirJSON.optString(ServerDirectory.DESCRIPTION);
        // The null defaults here let an absent key be told apart, so the setters are skipped and
        // NONE and 0 are kept.
        String cleanupMode = dirJSON.optString(ServerDirectory.CLEANUP_MODE, null);
        String maxFileAge = dirJSON.optString(ServerDirectory.MAX_FILE_AGE, null);
        

        ServerDirectory dir = new ServerDirectory(dirName, physicalPath, directoryType);
        dir.setVirtualPath(virtualPath);
        dir.setDescription(description);
        
        if (cleanupMode != null) {
            try {
                dir.setCleanupMode(ServerDirectoryCleanupMode.valueOf(cleanupMode));
            } catch (Exception e) {
                String allowedValues = "";
                for (ServerDirectoryCleanupMode mode : ServerDirectoryCleanupMode.values()) {
                    allowedValues += mode.name() + ",";
                }
                if (allowedValues.length() > 0) {
                    allowedValues = allowedValues.substring(0, allowedValues.lastIndexOf(","));
                }
                throw new Exception(AgsadminLogCode.CLEANUP_MODE_LIST.params(allowedValues).message());
            }
        }
        // The explicit throw for a rejected age sits inside the try, so the catch replaces it. For
        // "-5", parsing gives -5, the validator rejects it, and the final message is built from
        // the raw string "-5"; "abc" fails in parseLong and ends the same way.
        if (maxFileAge != null) {
            try {
                long age = Long.parseLong(maxFileAge);
                if (Validator.validatePositiveLong(age)) {
                    dir.setMaxFileAge(age);
                } else {
                    throw new Exception(AgsadminLogCode.MAX_FILE_AGE_INVALID.params(age).message());
                }
            } catch (Exception e) {
                throw new Exception(AgsadminLogCode.MAX_FILE_AGE_INVALID.params(maxFileAge).message());
            }
        }

        return dir;
    }

    
    /**
     * Reads every directory from the config store, skips those of type SYSTEM and puts the rest
     * into serverDirsMap. Any exception is printed and rethrown wrapped in an AdminException.
     */
    private static void populateServerDirsMap() throws AdminException {
        try {
            ServerDirectory[] serverDirs = SiteManager.getInstance().getConfigStore().getAllServerDirs();
            for (ServerDirectory directory : serverDirs) {
                if (!directory.getDirectoryType().equals(ServerDirectoryType.SYSTEM)) {
                    ServerDirectory.serverDirsMap.put(directory.getName(), directory.getDirectoryPath());
                    
                    // Example: a directory with path "/a/b" gets a second entry, key name +
                    // TEXTS[1], with value TEXTS[0] + "\a\b".
                    if( !OSUtil.isWindows()){
                        ServerDirectory.serverDirsMap.put(directory.getName() + TEXTS[1],
                                TEXTS[0] + directory.getDirectoryPath().replace("/", "\\"));
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new AdminException(ex);
        }
    }

    public static JSONObject externalizeServerDirPaths(JSONObject propsJSONObject) throws Exception {
        // The map is refilled before rewriting, so paths come from the config store as it is at
        // the time of the call.
        populateServerDirsMap();

        return externalizeJsonPaths(propsJSONObject);
    }

    /**
     * Replaces server directory paths in the JSON values with variables. <br> Caveat: If two paths are very similar to each other, only the one that gets identified first will be replaced.
     *
     * @param jsonObject the object to scrub
     * @return a copy of the object with the paths replaced
     * @throws Exception
     */
    private static JSONObject externalizeJsonPaths(JSONObject jsonObject) throws Exception {
        // Values are read from the original and written into a copy made by a toString round trip,
        // so the caller's object is left as it was. Keys that are skipped keep their copied value.
        JSONObject jsonObjectClone = new JSONObject(jsonObject.toString());
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = jsonObject.get(key);
            Object newValue = null;
            if (value instanceof String) {
                // A string beginning with "[" or "{" is parsed and handled as nested JSON. If
                // parsing succeeds, the rewritten structure replaces the string in the result; if
                // parsing fails, the key is skipped.
                if (((String) value).startsWith("[")) {//see if it is an array
                    try {
                        value = new JSONArray((String) value);
                    } catch (JSONException exc) {
                        continue;
                    }
                } else if (((String) value).startsWith("{")) {//see if it is an object
                    try {
                        value = new JSONObject((String) value);
                    } catch (JSONException exc) {
                        continue;
                    }
                }
            }
            if (value instanceof JSONArray) {
                JSONObject tempObj = null;
                JSONArray arrayToProcess = new JSONArray();
                JSONArray originalArray = (JSONArray) value;
                // Only elements that are JSON objects are rewritten recursively; strings and
                // nested arrays inside an array are copied as they are.
                for (int i = 0; i < originalArray.length(); i++) {
                    tempObj = originalArray.optJSONObject(i);
                    arrayToProcess.put(tempObj == null ? originalArray.get(i) : externalizeJsonPaths(tempObj));
                }
                newValue = arrayToProcess;
            } else if (value instanceof JSONObject) {
                JSONObject tempObj = (JSONObject) value;
                tempObj = externalizeJsonPaths(tempObj);
                newValue = tempObj;
            } else if (value instanceof String) {
                //replace the known directory paths in path-like values
                if (((String) value).contains("\\") || ((String) value).contains("/")) {
                    //skip excluded keys
                    if (key.contains(TEXTS[3]) || key.contains(TEXTS[2])) {
                        continue;
                    }

                    // Only values containing "\" or "/" get here, and only for keys that contain
                    // neither TEXTS[2] nor TEXTS[3].
                    newValue = internalExternalizePaths((String) value);
                } else {
                    continue;
                }
            } else {
                continue;
            }
            jsonObjectClone.put(key, newValue);
        }
        return jsonObjectClone;

    }

    /**
     * Walks serverDirsMap in HashMap order and replaces each literal occurrence of an entry's path
     * with TEXTS[5] + name + "}". Pattern.quote makes the path match as plain text. The map is not
     * refilled here.
     */
    public static String internalExternalizePaths(String value) throws Exception {
        String updatedValue = value;


        for (Map.Entry<String, String> dirsMapEntry : ServerDirectory.serverDirsMap.entrySet()) {
            String dirPath = dirsMapEntry.getValue();
            String dirName = dirsMapEntry.getKey();
            // Paths containing a backslash are first rewritten with the regex replacement TEXTS[4]
            // → TEXTS[6] before they are matched.
            if (dirPath.contains("\\")) {
                dirPath = dirPath.replaceAll(TEXTS[4], TEXTS[6]);
            }
          updatedValue = updatedValue.replaceAll(Pattern.quote(dirPath), TEXTS[5] + dirName + "}");
            
            // For a path such as "C:\data", a second pass replaces "c:\data" as well, so both
            // spellings of the drive letter become the placeholder.
            if(dirPath.charAt(1) == ':'){
                char[] arrayPath = dirPath.toCharArray();
                arrayPath[0] = Character.toLowerCase(arrayPath[0]);
                dirPath = String.copyValueOf(arrayPath);
                updatedValue = updatedValue.replaceAll(Pattern.quote(dirPath), TEXTS[5] + dirName + "}");
            }

            // Stops at the first entry whose placeholder now appears, so later, similar paths are
            // not tried; this is the caveat described on externalizeJsonPaths.
            if (updatedValue.contains(TEXTS[7] + dirName + "}")) {
                break;
            }

        }



        return updatedValue;
    }

    /**
     * A null map is returned as given. Otherwise the result is a new map with the same keys and
     * each value run through the String form, which refills serverDirsMap from the config store
     * once per entry.
     */
    public static Map<String, String> replaceVariablesWithServerDirPaths(Map<String, String> stringsMap) throws Exception {
        Map<String, String> stringsUpdatedMap = null;
        if(stringsMap == null){
            return stringsMap;
        }
        

        stringsUpdatedMap = new HashMap<String, String>(stringsMap);
        
        for (Map.Entry<String, String> stringTokenEntry : stringsMap.entrySet()) {
            String string = stringTokenEntry.getValue();
            String replacedString = replaceVariablesWithServerDirPaths(string);
            stringsUpdatedMap.put(stringTokenEntry.getKey(), replacedString);
        }
        return stringsUpdatedMap;
    }

    /**
     * Returns null unchanged before any config read; otherwise it refills serverDirsMap and
     * replaces the pattern TEXTS[9] + name + TEXTS[10] with that directory's path, for every
     * entry.
     */
    public static String replaceVariablesWithServerDirPaths(String theString) throws Exception {
        String updatedTheString = theString;
        if (updatedTheString == null) {
            return updatedTheString;
        }
        populateServerDirsMap();


        for (Map.Entry<String, String> dirsMapEntry : ServerDirectory.serverDirsMap.entrySet()) {
            String dirPath = dirsMapEntry.getValue();

            if (dirPath.contains("\\")) {
                // Backslash paths are rewritten with TEXTS[4] → TEXTS[8] before being used as the
                // replacement.
                dirPath = dirPath.replaceAll(TEXTS[4], TEXTS[8]);
            }
            // Matcher.quoteReplacement makes "$" and "\" in the path appear literally instead of
            // being read as group references or escapes.
            updatedTheString = updatedTheString.replaceAll(TEXTS[9] + dirsMapEntry.getKey() + TEXTS[10], Matcher.quoteReplacement(dirPath));

        }

        return updatedTheString;
    }

}
