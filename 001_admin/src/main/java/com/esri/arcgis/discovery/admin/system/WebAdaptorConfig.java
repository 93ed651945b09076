/*
 * Holds a single shared-key string and maps it to and from a JSONObject under SHARED_KEY; toJSON
 * writes exactly that one entry and fromJSONString reads it back through the constructor.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class WebAdaptorConfig{

    //Json fields
    public final static String WEB_ADAPTOR_CONFIG = "webAdaptorConfig";
    public final static String SHARED_KEY = "sharedKey";

    private String sharedKey = null;    

    public WebAdaptorConfig(String sharedKey){
        this.sharedKey = sharedKey;
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        object.put(SHARED_KEY, sharedKey);
        return object;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public static WebAdaptorConfig fromJSONString(String jsonConfig) {
        JSONObject object = new JSONObject(jsonConfig);
        // Read without a has() check, so the input JSON must carry this key.
        String sharedKey = object.getString(SHARED_KEY);
        return new WebAdaptorConfig(sharedKey);
    }
}
