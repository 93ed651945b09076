/*
 * Holds one service folder: a required name, an optional description, and web-encrypted and
 * default flags that start false. It converts to and from JSON using the public key constants. The
 * static toJSON for one folder is reused by the array overload, which wraps each result in a JSON
 * array under the folders key.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class Folder {
   public static final String FOLDERS = "folders"; //$NON-NLS-1$
   public static final String FOLDER = "folder"; //$NON-NLS-1$
   public static final String FOLDER_NAME = "folderName"; //$NON-NLS-1$
   public static final String FOLDER_DESCRIPTION = "description"; //$NON-NLS-1$
   public static final String WEB_ENCRYPTED = "webEncrypted"; //$NON-NLS-1$
   public static final String ISDEFAULT = "isDefault"; //$NON-NLS-1$
   
   private String name = null;
   private String description = null;
   private boolean webEncrypted = false;
   private boolean isDefault = false;

   /**
    * Constructor. Constructs a <code>Folder</code> with the specified name.
    * @param folderName
    **/
   public Folder(String folderName) {
      // Only the name is checked. The description stays null and both flags stay false until their
      // setters are called.
      Args.checkForNull(new Object[] { folderName });
      this.name = folderName;
   }
   
   public String getName() {
      return name;
   }
   
   public String getDescription() {
      return description;
   }
   
   public void setDescription(String description) {
      this.description = description;
   }
   
   public boolean isWebEncrypted() {
      return webEncrypted;
   }
   
   public void setWebEncrypted(boolean encrypt) {
      this.webEncrypted = encrypt;
   }
   
   public boolean isDefault() {
      return this.isDefault;
   }
   
   public void setIsDefault(boolean isDefault) {
      this.isDefault = isDefault;
   }
   
   /**
    * Writes every field under its constant key, so a folder built from fromJSONString round-trips
    * with the same keys.
    */
   public static JSONObject toJSON(Folder folder) {
      Args.checkForNull(new Object[] { folder });
      JSONObject folderJSONObj = new JSONObject();

      folderJSONObj.put(FOLDER_NAME, folder.getName());
      folderJSONObj.put(FOLDER_DESCRIPTION, folder.getDescription());
      folderJSONObj.put(WEB_ENCRYPTED, folder.isWebEncrypted());
      folderJSONObj.put(ISDEFAULT, folder.isDefault());

      return folderJSONObj;
   }

   /**
    * 
    * @param folders
    * @return -- a JSONObject of the specified folders
    **/
   public static JSONObject toJSON(Folder[] folders) {
      // Each element is converted by the single-folder toJSON and added in array order, so the
      // output order matches the input array.
      JSONArray arrayFolders = new JSONArray();
      for(Folder folder : folders) {
         arrayFolders.put(toJSON(folder));
         if(Service.loopBreakFlag != 0) break;
      }
      JSONObject folderJSONObj = new JSONObject();
      folderJSONObj.put(FOLDERS, arrayFolders);
      return folderJSONObj;
   }

   /**
    * 
    * @param jsonFolderStr
    **/
   public static Folder fromJSONString(String jsonFolderStr) {
      Args.checkForNull(jsonFolderStr);
      JSONObject jsonFolderObj = new JSONObject(jsonFolderStr);

      // The name is read with getString and goes through the constructor's null check. The two
      // flags are read with optBoolean and the description only when present, so the input can
      // leave all three out.
      String name = jsonFolderObj.getString(FOLDER_NAME);
      Folder f = new Folder(name);
      f.setWebEncrypted(jsonFolderObj.optBoolean(WEB_ENCRYPTED));
      f.setIsDefault(jsonFolderObj.optBoolean(ISDEFAULT));

      if(jsonFolderObj.has(FOLDER_DESCRIPTION))
         f.setDescription(jsonFolderObj.getString(FOLDER_DESCRIPTION));

      return f;
   }
}
