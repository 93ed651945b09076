/*
 * Holds a folder name, service name and service type, plus an optional description and a fully
 * qualified name that ServiceNameBuilder builds from the three parts in the constructor. toString
 * builds a second, classic form from the same parts each time it is called. fromJSONString and
 * toJSON convert between this object and a JSON object. Both read their four key names from the
 * strings array, which the static initializer fills when the class loads, before either method can
 * run.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * This class provides an abstraction for fully qualified service names made of
 * a folder name, a service name and a service type.
 */
public class FQServiceName {
   private String folderName = null;
   private String serviceName = null;
   private String serviceType = null;
   /**
    * Computed once in the constructor. The setters below do not rebuild it, so after a setter call
    * getFQSN still reflects the original parts while toString reflects the new ones.
    */
   private String fqsn = null;
   private String description = null;

   /**
    * Constructs an <code>FQServiceName</code> with the specified folder name,
    * service name and service type.
    * 
    * @param folderName
    * @param serviceName
    * @param serviceType
    **/
   public FQServiceName(String folderName, String serviceName, String serviceType) {
      // Only the service name and type are passed to the null check. The folder name may stay
      // null, which is how fromJSONString handles input with no folder key.
      Args.checkForNull(new Object[] { serviceName, serviceType });
      this.folderName = folderName;
      this.serviceName = serviceName;
      this.serviceType = serviceType;

      // Built after all three fields are assigned, from the constructor arguments, and never
      // updated afterwards.
      this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
   }

   public String getFolderName() {
      return folderName;
   }

   /**
    * Changes only this field. Call sites that need getFQSN to match must build a new FQServiceName
    * instead.
    */
   public void setFolderName(String folderName) {
      this.folderName = folderName;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }
   
   public String getServiceType() {
	return serviceType;
}

public void setServiceType(String serviceType) {
	this.serviceType = serviceType;
}

/**
 * Returns the name fixed at construction, not one derived from the current field values.
 */
public String getFQSN() {
      return fqsn;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * @return the classic form of the folder name, service name and service
    *         type.
    **/
   @Override
   public String toString() {
      // Unlike getFQSN, this is rebuilt on every call, so it tracks any setter changes.
      return ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
   }

   /**
    * Holds the four JSON key names at indices 0 to 3. fromJSONString and toJSON both index into
    * it, so the slot each key lives in must stay the same in both methods.
    */
   private static final String[] strings;

   // decodes the encoded key strings at class load
   static {
      // Fills decoded in the order of index 0, then 1, 2 and 3, one pass of the outer loop per
      // slot. The array is assigned to strings only after the last slot is written.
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
                        key = 35;
                        break;
                     case 1:
                        key = 125;
                        break;
                     case 2:
                        key = 63;
                        break;
                     case 3:
                        key = 79;
                        break;
                     default:
                        key = 87;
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
    * Folder and description are optional in the input, while service name and type are read
    * without a presence check. The result goes through the normal constructor, so the fully
    * qualified name is built from the parsed parts.
    */
   public static FQServiceName fromJSONString(String jsonFQServiceName) {
      Args.checkForNull(jsonFQServiceName);
      JSONObject fqsnJSONObj = new JSONObject(jsonFQServiceName);
      String f = null, n = null, t = null, d = null;

      // Guarded by has, so a missing key leaves f or d null rather than reading an absent value.
      if(fqsnJSONObj.has(strings[1]))
         f = fqsnJSONObj.getString(strings[1]);
      if(fqsnJSONObj.has(strings[0]))
         d = fqsnJSONObj.getString(strings[0]);

      n = fqsnJSONObj.getString(strings[3]);
      t = fqsnJSONObj.getString(strings[2]);

      // The description is set after construction because the constructor takes only the three
      // name parts.
      FQServiceName fqsn = new FQServiceName(f, n, t);
      fqsn.setDescription(d);

      return fqsn;
   }

   /**
    * Writes all four keys from the getters, including folder and description when they are null,
    * using the same slots of strings that fromJSONString reads.
    */
   public static JSONObject toJSON(FQServiceName fqsn) {
      Args.checkForNull(new Object[] { fqsn });
      JSONObject fqsnJSONObj = new JSONObject();

      fqsnJSONObj.put(strings[1], fqsn.getFolderName());
      fqsnJSONObj.put(strings[3], fqsn.getServiceName());
      fqsnJSONObj.put(strings[2], fqsn.getServiceType());
      fqsnJSONObj.put(strings[0], fqsn.getDescription());

      return fqsnJSONObj;
   }
}
