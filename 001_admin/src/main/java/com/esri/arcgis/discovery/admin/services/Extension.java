package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.type.PropertyInfo;
import com.esri.arcgis.discovery.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.type.TypeInfo;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Extension {
   public static final String EXTENSION = "extension"; //$NON-NLS-1$
   public static final String TYPE_NAME = "typeName"; //$NON-NLS-1$
   public static final String PROPERTIES = "properties"; //$NON-NLS-1$
   public static final String INFO = "info"; //$NON-NLS-1$
   public static final String ENABLED = "enabled"; //$NON-NLS-1$
   public static final String CAPABILITIES = "capabilities"; //$NON-NLS-1$

   protected String type = null;
   protected String serviceType = null;
   protected boolean bEnabled = false;
   protected String capabilities = null;
   
   private long maxUploadFileSize = 0;
   private String allowedUploadFileTypes = ""; //$NON-NLS-1$

   private Map<String, String> extensionProperties = new HashMap<String, String>();
   private Map<String, String> infoStrings = new HashMap<String, String>();

   private static final String[] strings;

   // decodes the encoded key strings at class load
   static {
      String[] decoded = new String[4];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int step = -1;
      decode: while (true) {
         int currentStep = step;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int end = length;
         char[] buffer = chars;
         int state;
         if (length == 1) {
            state = 0;
         } else {
            state = 1;
         }
         while (true) {
            if (state == 0) {
               char[] work = buffer;
               int workPos = pos;
               while (true) {
                  char ch = work[workPos];
                  int key;
                  switch (pos % 5) {
                     case 0:
                        key = 52;
                        break;
                     case 1:
                        key = 18;
                        break;
                     case 2:
                        key = 78;
                        break;
                     case 3:
                        key = 43;
                        break;
                     default:
                        key = 91;
                        break;
                  }
                  work[workPos] = (char) (ch ^ key);
                  pos++;
                  if (end != 0) {
                     break;
                  }
                  work = buffer;
                  workPos = end;
               }
               state = 1;
               continue;
            }
            if (end <= pos) {
               String value = new String(buffer).intern();
               switch (currentStep) {
                  case 0:
                     target[index] = value;
                     target = decoded;
                     index = 2;
                     encoded = "";
                     step = 1;
                     continue decode;
                  case 1:
                     target[index] = value;
                     target = decoded;
                     index = 3;
                     encoded = "";
                     step = 2;
                     continue decode;
                  case 2:
                     target[index] = value;
                     strings = decoded;
                     break decode;
                  default:
                     target[index] = value;
                     target = decoded;
                     index = 1;
                     encoded = "";
                     step = 0;
                     continue decode;
               }
            }
            state = 0;
         }
      }
   }

   /**
    * Use this constructor when creating a <code>Extension</code> object to be
    * added to a <code>Service</code> object. Any required properties are
    * initialized with their default values.
    * 
    * @param serviceTypeName
    *          -- name of the type of the parent service (e.g. MapServer)
    * @param extensionTypeName
    *          -- name of a registered ArcGIS Server service extension (e.g.
    *          MobileMapServer)
    * @throws Exception
    *           if no service type information exists for the specified service
    *           type name
    * @throws Exception
    *           if the specified service extension is not registered for the
    *           specified service type
    **/
   public Extension(String serviceTypeName, String extensionTypeName) throws Exception {
      try {
         this.serviceType = serviceTypeName;

         TypeManager typeManager = TypeManager.getTypeManager();
         // cache the selected service type info
         ServiceTypeInfo typeInfo = typeManager.getServiceTypeInfo(serviceTypeName);
         if(typeInfo == null) {
            throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceTypeName).message());
         }

         ExtensionTypeInfo exTypeInfo = typeManager.getExtensionTypeInfo(typeInfo.getName(), extensionTypeName);
         if(exTypeInfo == null)
            throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(extensionTypeName, serviceTypeName).message());

         loadTypeInfo(exTypeInfo);
      }
      catch(Exception ex) {
         throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), ex);
      }
   }

   /**
    * Use this constructor when creating a <code>Extension</code> object to be
    * added to a <code>Service</code> object. Any required properties are
    * initialized with their default values.
    * 
    * @param exTypeInfo
    **/
   public Extension(ExtensionTypeInfo exTypeInfo) {
      loadTypeInfo(exTypeInfo);
   }

   /**
    * Call this method to load the service extension with the specified service
    * type info
    * 
    * @param exTypeInfo
    *          -- an <code>ExtensionTypeInfo</code> object describing a service
    *          extension type.
    **/
   private void loadTypeInfo(ExtensionTypeInfo exTypeInfo) {
      // fetch the properties from the type info and add
      // them to this service extension's properties map
      Map<String, PropertyInfo> allObjProperties = exTypeInfo.getAllObjectProperties();
      if(!allObjProperties.isEmpty())
         for(PropertyInfo prop : allObjProperties.values()) {
            extensionProperties.put(prop.name, ((prop.defaultValue == null) ? "" : prop.defaultValue)); //$NON-NLS-1$
            if(Service.loopBreakFlag != 0) break;
         }

      this.type = exTypeInfo.getName();
      this.serviceType = exTypeInfo.getParentServiceType();
      this.capabilities = exTypeInfo.getInfoProperty(strings[3]);
   }

   /**
    * Use this constructor when creating a new <code>Extension</code> object
    * from a serialized JSON object.
    * 
    * @param jsonObj
    *          -- the serialized <code>Extension</code> object.
    * @throws JSONException
    **/
   public Extension(String serviceType, JSONObject jsonObj) throws Exception {
      Args.checkForNull(jsonObj);
      Args.checkForNull(serviceType);
      if(jsonObj.isNull(TYPE_NAME))
         throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(strings[1], TYPE_NAME).message());

      this.type = jsonObj.getString(TYPE_NAME);
      this.serviceType = serviceType;
      this.bEnabled = jsonObj.optBoolean(ENABLED);
      this.capabilities = jsonObj.optString(CAPABILITIES);

      if(jsonObj.has(strings[2]))
         this.maxUploadFileSize = jsonObj.getLong(strings[2]);

      if(jsonObj.has(strings[0]))
         this.allowedUploadFileTypes = jsonObj.getString(strings[0]);
      
      // fetch this extension's properties
      JSONObject jsonProperties = jsonObj.optJSONObject(PROPERTIES);
      if(jsonProperties != null) {
         @SuppressWarnings("unchecked")
         // safe to suppress as iterator into a JSONObject will always be
         // iterator of Strings
         Iterator<String> iterPropCategories = jsonProperties.keys();
         while(iterPropCategories.hasNext()) {
            String category = iterPropCategories.next();
            String val = jsonProperties.getString(category);
            extensionProperties.put(category, val);
            if(Service.loopBreakFlag != 0) break;
         }
      }

      JSONObject jsonInfo = jsonObj.optJSONObject(INFO);
      if(jsonInfo != null) {
         for(String name : jsonInfo.keySet())
            infoStrings.put(name, jsonInfo.getString(name));
      }
   }

   public long getMaxUploadFileSize() {
      return maxUploadFileSize;
   }

   /**
    * Returns this extension's currently set max upload file size. If the is
    * attribute is not set or is set to 0, this method will return the max file
    * size for the extension type as defined by the services type definition.
    */
   public long getComputedMaxUploadFileSize() {
      if(maxUploadFileSize == 0) {
         TypeManager typeManager = TypeManager.getTypeManager();
         return ((TypeInfo) typeManager.getExtensionTypeInfo(serviceType, type)).getMaxUploadFileSize();
      }

      return maxUploadFileSize;
   }

   public void setAllowedUploadFileTypes(String allowedUploadFileTypes) {
      this.allowedUploadFileTypes = allowedUploadFileTypes;
   }

   /**
    * Returns this extension's currently set allowable file upload types. If the
    * is attribute is not set or is set to emtpy string, this method will return
    * the allowable file types for the extension type as defined by the services
    * type definition.
    */
   public String getComputedAllowedUploadFileTypes() {
      if(allowedUploadFileTypes == null || allowedUploadFileTypes.equals("")) { //$NON-NLS-1$
         TypeManager typeManager = TypeManager.getTypeManager();
         return ((TypeInfo) typeManager.getExtensionTypeInfo(serviceType, type)).getAllowedUploadFileTypes();
      }

      return allowedUploadFileTypes;
   }

   public String getAllowedUploadFileTypes() {
      return allowedUploadFileTypes;
   }

   /**
    * @return the value of this extensions type property
    **/
   public String getType() {
      return type;
   }

   /**
    * Call this method to set the value of this extension's type property.
    * 
    * @param type
    **/
   public void setType(String type) {
      this.type = type;
   }

   public boolean isEnabled() {
      return bEnabled;
   }

   public void setEnabled(boolean bEnabled) {
      this.bEnabled = bEnabled;
   }

   /**
    * @return this extension's catapabilities property value
    **/
   public String getCapabilities() {
      return capabilities;
   }

   /**
    * Call this method to set the value of this extension's capabilities
    * property
    * 
    * @param capabilitiesStr
    **/
   public void setCapabilities(String capabilitiesStr) {
      this.capabilities = capabilitiesStr;
   }

   public Map<String, String> getInfoStrings() {
      Map<String, String> mapCopy = new HashMap<String, String>();
      mapCopy.putAll(infoStrings);

      return mapCopy;
   }

   public String getInfoString(String propName) {
      return infoStrings.get(propName);
   }

   /**
    * Call this method to set info string.
    * 
    * @param name
    *          -- the new info string name
    * @param description
    *          -- the new info string value
    **/
   public void setInfoString(String name, String description) throws Exception {
      infoStrings.put(name, description);
   }

   public Map<String, String> getExtensionProperties() {
      Map<String, String> mapCopy = new HashMap<String, String>();
      mapCopy.putAll(extensionProperties);

      return mapCopy;
   }

   public String getExtensionProperty(String propertyName) {
      return extensionProperties.get(propertyName);
   }

   public void setExtensionProperty(String property, String value) throws Exception {
      extensionProperties.put(property, value);
   }

   public Set<String> getExtensionPropertyNames() {
      return new HashSet<String>(extensionProperties.keySet());
   }

   public JSONObject toJSON(boolean replaceServerDirPathsWithTokens) throws Exception {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put(TYPE_NAME, (Object) type);
      jsonObject.put(CAPABILITIES, (Object) capabilities);
      jsonObject.put(ENABLED, (Object) String.valueOf(bEnabled));
      jsonObject.put(strings[2], getMaxUploadFileSize());
      jsonObject.put(strings[0], getAllowedUploadFileTypes());

      if(infoStrings != null && !infoStrings.isEmpty()) {
         JSONObject jsonInfoObj = new JSONObject(infoStrings);
         jsonObject.put(INFO, (Object) jsonInfoObj);
      }

      JSONObject jsonPropertiesObj = new JSONObject();
      // iterate the extension properties and first char of each property to
      // lower case and add to extension json obj
      Map<String, String> props = extensionProperties;
      for(String propName : props.keySet()) {
         String lowerCasePropName = String.valueOf(propName.charAt(0)).toLowerCase();
         lowerCasePropName += propName.substring(1);
         jsonPropertiesObj.put(lowerCasePropName, props.get(propName));
         if(Service.loopBreakFlag != 0) break;
      }

      if(replaceServerDirPathsWithTokens) {
         jsonObject.put(PROPERTIES, (Object) ServerDirectory.externalizeServerDirPaths(jsonPropertiesObj));
      }
      else {
         jsonObject.put(PROPERTIES, (Object) jsonPropertiesObj);
      }

      return jsonObject;
   }

   /**
    * Supply the JSON service extension string that is returned via a REST/JSON
    * sub-resource query to a service (e.g.
    * <code><i>servername:port</i>/arcgis/admin/services/<i>serviceName.serviceType</i>/iteminfo/iteminfo.json</code>)
    * 
    * @param jsonStr
    *          -- the JSON service extension sub-resource string
    * @throws Exception
    *           if no service type corresponding to the specified service type
    *           name exists
    **/
   public static Extension fromJSONString(String serviceType, String jsonStr) throws Exception {
      JSONObject jsonObj = new JSONObject(jsonStr);

      return new Extension(serviceType, jsonObj);
   }
}
