/*
 * Extends the JSON object type so that each of its six constructors, after the matching JSONObject
 * constructor has run, adds an isHosted key set to false if the source data did not supply one.
 * Any PortalProperties instance can therefore be read for isHosted without a presence check. An
 * isHosted value already in the source is kept.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class PortalProperties extends JSONObject {
   public static final String PORTAL_PROPERTIES = "portalProperties";
   public static final String IS_HOSTED = "isHosted";
   public static final String PORTAL_ITEMS = "portalItems";
   public static final String ITEM_ID = "itemID";
   public static final String ITEM_URL = "itemURL";
   public static final String ITEM_TYPE = "type";
   
   public PortalProperties() {
      super();
      // The check comes after super so that a value parsed from the input wins over the false
      // default.
      if(!this.has(IS_HOSTED)) {
         this.put(IS_HOSTED, false);
      }
   }

   public PortalProperties(JSONObject jo, String[] names) throws JSONException {
      super(jo, names);
      if(!this.has(IS_HOSTED)) {
         this.put(IS_HOSTED, false);
      }
   }

   public PortalProperties(JSONTokener x) throws JSONException {
      super(x);
      if(!this.has(IS_HOSTED)) {
         this.put(IS_HOSTED, false);
      }
   }

   public PortalProperties(Map map) {
      super(map);
      if(!this.has(IS_HOSTED)) {
         this.put(IS_HOSTED, false);
      }
   }

   public PortalProperties(Object object, String[] names) {
      super(object, names);
      if(!this.has(IS_HOSTED)) {
         this.put(IS_HOSTED, false);
      }
   }

   public PortalProperties(String string) throws JSONException {
      super(string);
      if(!this.has(IS_HOSTED)) {
         this.put(IS_HOSTED, false);
      }
   }
}
