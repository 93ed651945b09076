/*
 * Gives dataspace configuration the type of a JSON object without adding fields or behavior. Each
 * constructor passes its arguments unchanged to the matching JSONObject constructor, so parsing
 * and copying work exactly as in JSONObject.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class DataspaceConfig extends JSONObject {
  @SuppressWarnings("rawtypes")
  public DataspaceConfig(Map map) {
    super(map);
  }
  
  public DataspaceConfig(Object bean, String[] names) {
    super(bean, names);
  }
  
  public DataspaceConfig(JSONObject jSONObject, String[] names) throws JSONException {
    super(jSONObject, names);
  }
  
  public DataspaceConfig(String source) throws JSONException {
    super(source);
  }
  
  public DataspaceConfig(JSONTokener x) throws JSONException {
    super(x);
  }
  
  public DataspaceConfig() {}
}
