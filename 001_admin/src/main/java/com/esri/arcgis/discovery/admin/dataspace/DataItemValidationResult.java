/*
 * Holds the outcome of validating one data item at a path, and moves such outcomes between
 * objects, JSON and log text. Each result starts invalid with no message. putIsValid sets the flag
 * and fills in a default message only when none exists, so putMessage must come after it to
 * override that default. toJSON and fromJSON handle one item, while convertToJSON and
 * convertFromJSON wrap a list under a machine name with an overall status, and the single-item
 * variants reuse the list forms. convertToString and toString render failures through admin log
 * codes.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.List;

public class DataItemValidationResult {
  public static final String STATUS_SUCCEESS = "success";
  public static final String STATUS_ERROR = "error";
  /**
   * These are the per-item validationState values. fromJSON compares against SUCCEEDED ignoring
   * case, so any other value reads as a failure.
   */
  public static final String STATE_SUCCEEDED = "SUCCEEDED";
  public static final String STATE_FAILED = "FAILED";
  public static final String TAG_MACHINE = "machine";
  public static final String TAG_MACHINES = "machines";
  public static final String TAG_DATAITEMS = "dataItems";
  public static final String TAG_DATAITEM = "dataItem";
  public static final String TAG_PATH = "path";
  public static final String TAG_STATUS = "status";
  public static final String TAG_STATE = "validationState";
  public static final String TAG_MESSAGE = "message";
  /**
   * message stays null until putMessage or putIsValid sets it, and valid starts false, so a result
   * that is never marked counts as a failure.
   */
  private String message = null;
  private String dataItem = null;
  private String dataPath = null;
  private boolean valid = false;

  // String constants are kept masked and unmasked when the class is loaded.
  private static final String[] strings = new String[] { decode(""), decode(""), decode("") };
  
  public DataItemValidationResult(String dataItem, String dataPath) throws Exception {
    this.dataItem = dataItem;
    this.dataPath = dataPath;
  }
  
  public String getDataPath() {
    return this.dataPath;
  }
  
  public String getDataItem() {
    return this.dataItem;
  }
  
  public String getMessage() {
    return this.message;
  }
  
  public void putMessage(String message) {
    this.message = message;
  }
  
  public boolean isValid() {
    return this.valid;
  }
  
  public void putIsValid(boolean valid) {
    this.valid = valid;
    // A default is built from the stored constant pieces, picking the third or second by the flag,
    // only while message is null, so a message set earlier is never replaced.
    if (this.message == null)
      this.message = strings[0] + (valid ? strings[2] : strings[1]); 
  }
  
  /**
   * The keys match the TAG constants, and the boolean flag is written as SUCCEEDED or FAILED so
   * that fromJSON can read it back.
   */
  public JSONObject toJSON() {
    JSONObject obj = new JSONObject();
    obj.put("dataItem", this.dataItem);
    obj.put("path", this.dataPath);
    obj.put("validationState", this.valid ? "SUCCEEDED" : "FAILED");
    obj.put("message", this.message);
    return obj;
  }
  
  public static DataItemValidationResult fromJSON(JSONObject obj) throws Exception {
    Args.checkForNull(new Object[] { obj });
    DataItemValidationResult dataItemResult = new DataItemValidationResult(obj.getString("dataItem"), obj.getString("path"));
    // Any state other than SUCCEEDED, in any letter case, makes the result invalid: "succeeded" is
    // valid, "PENDING" is not.
    if (obj.getString("validationState").equalsIgnoreCase("SUCCEEDED")) {
      dataItemResult.putIsValid(true);
    } else {
      dataItemResult.putIsValid(false);
    } 
    // This runs after putIsValid, so a non-empty stored message replaces the default while an
    // empty one leaves the default in place.
    String message = obj.optString("message");
    if (!message.isEmpty())
      dataItemResult.putMessage(message); 
    return dataItemResult;
  }
  
  /**
   * Reads the dataItems array of a machine-level object of the shape convertToJSON builds, in
   * array order; the machine and status keys are not read.
   */
  public static List<DataItemValidationResult> convertFromJSON(JSONObject obj) throws Exception {
    Args.checkForNull(new Object[] { obj });
    List<DataItemValidationResult> results = new ArrayList<DataItemValidationResult>();
    JSONArray dataItemArray = obj.getJSONArray("dataItems");
    for (int i = 0; i < dataItemArray.length(); i++) {
      JSONObject dataItemObj = dataItemArray.getJSONObject(i);
      results.add(fromJSON(dataItemObj));
    } 
    return results;
  }
  
  /**
   * Status is error as soon as any item is invalid: a list of two results with one failure gives
   * error, and an empty list gives success.
   */
  public static JSONObject convertToJSON(List<DataItemValidationResult> dataItemResults, String machineName) {
    boolean isSuccess = true;
    JSONArray dataItemArray = new JSONArray();
    for (DataItemValidationResult dataItemResult : dataItemResults) {
      dataItemArray.put(dataItemResult.toJSON());
      if (!dataItemResult.isValid())
        isSuccess = false; 
    } 
    JSONObject obj = new JSONObject();
    obj.put("machine", machineName);
    obj.put("status", isSuccess ? "success" : "error");
    obj.put("dataItems", dataItemArray);
    return obj;
  }
  
  /**
   * Only invalid items contribute, each as its toString text plus a newline. If every item is
   * valid, or the list is empty, the empty string is returned; otherwise the lines are wrapped in
   * the data store validation failed message with the machine name.
   */
  public static String convertToString(List<DataItemValidationResult> dataItemResults, String machineName) {
    boolean isSuccess = true;
    String message = "";
    for (DataItemValidationResult dataItemResult : dataItemResults) {
      if (!dataItemResult.isValid()) {
        message = message + dataItemResult.toString() + "\n";
        isSuccess = false;
      } 
    } 
    if (!isSuccess)
      message = AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params(machineName, message).message(); 
    return message;
  }
  
  /**
   * Only the first item is returned; an empty dataItems array makes get(0) throw
   * IndexOutOfBoundsException.
   */
  public static DataItemValidationResult convertFromJSON1(JSONObject obj) throws Exception {
    Args.checkForNull(new Object[] { obj });
    List<DataItemValidationResult> dataItemResults = convertFromJSON(obj);
    return dataItemResults.get(0);
  }
  
  /**
   * Wraps one result in a single-element list so the output has the same machine shape as
   * convertToJSON, with a status that follows that one item's validity.
   */
  public static JSONObject convertToJSON1(DataItemValidationResult dataItemResult, String machineName) {
    List<DataItemValidationResult> dataItemResults = new ArrayList<DataItemValidationResult>();
    dataItemResults.add(dataItemResult);
    return convertToJSON(dataItemResults, machineName);
  }
  
  public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> dataItemList) {
    List<DataItemValidationResult> result = new ArrayList<DataItemValidationResult>();
    // Null or empty input yields a new empty list rather than null; otherwise failures keep their
    // input order.
    if (dataItemList == null || dataItemList.size() <= 0)
      return result; 
    for (DataItemValidationResult item : dataItemList) {
      if (!item.isValid())
        result.add(item); 
    } 
    return result;
  }
  
  @Override
  public String toString() {
    String message;
    // An invalid result is described by item, path and message, while a valid one names only the
    // item.
    if (!this.valid) {
      message = AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(this.dataItem, this.dataPath, this.message).message();
    } else {
      message = AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED.params(this.dataItem).message();
    } 
    return message;
  }

  // Removes the XOR mask from a stored string constant.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 13;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 91;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
