/*
 * Holds one message recorded during a site import, with its level, tag, text and optional JSON
 * details, and turns it into a JSON object under the key constants declared here.
 */
package com.esri.arcgis.discovery.admin.site;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;

public class ImportOpMsg {

  Level level;
  String tag;
  String message;
  JSONObject details;
  public static final String TAG = "tag";
  public static final String LEVEL = "level";
  public static final String MESSAGE = "message";
  public static final String DETAILS = "details";

  ImportOpMsg(Level level, String tag, String message, JSONObject details) {
    this.level = level;
    this.tag = tag;
    this.message = message;
    this.details = details;
  }

  /**
   * Only non-null fields become keys, so a message without details or tag yields an object lacking
   * those keys rather than holding nulls.
   */
  JSONObject toJSON() {
    JSONObject jom = new JSONObject();
    if( this.level!=null ) {
      jom.put(LEVEL, level);
    }
    if( this.tag!=null ) {
      jom.put(TAG, tag);
    }
    if( this.message!=null ) {
      jom.put(MESSAGE, message);
    }
    if( this.details!=null ) {
      jom.put(DETAILS, details);
    }
    return jom;
  }

  public Level getLevel() {
    return level;
  }

  public String getTag() {
    return tag;
  }

  public String getMessage() {
    return message;
  }

  public JSONObject getDetails() {
    return details;
  }
}
