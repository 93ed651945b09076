/*
 * Collects import messages grouped by their source and exports them as a list or as JSON.
 * addResult filters each message and appends it to its source's list; getResults flattens all
 * groups, and toJSON emits one object per source holding its messages. Messages keep their
 * insertion order within a source, but sources follow HashMap iteration order, so their order in
 * either output is not fixed.
 */
package com.esri.arcgis.discovery.admin.site;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImportSiteOpResult {

  public static final String
    SOURCE_KEY  = "source",
    MESSAGES    = "messages",
    RESULT      = "result"
  ;

  Map<ImportOpMsgSource,List<ImportOpMsg>> resultsBySource = new HashMap<>();

  Logger logger = null;

  public ImportSiteOpResult(Logger l) {
    this.logger = l;
  }

  // messages containing this text are not recorded; the text is stored encoded
  private static final String skipText;
  static {char[] chars = "".toCharArray();int end = chars.length;boolean notDone = true;int i = 0;while (notDone) {if (end <= i) break;switch (i % 5) {case 0:chars[i] = ((char)(chars[i] ^ 70));break;case 1:chars[i] = ((char)(chars[i] ^ 43));break;case 2:chars[i] = ((char)(chars[i] ^ 112));break;case 3:chars[i] = ((char)(chars[i] ^ 7));break;default:chars[i] = ((char)(chars[i] ^ 32));}i++;if (end != 0) continue;notDone = false;}skipText= new String(chars).intern();}

  public void addResult(
        ImportOpMsgSource src, Level level, String tag, String message, JSONObject details) {
  // Null, empty and skip-text messages are dropped silently, so callers get no signal that a
  // message was discarded; level, tag and details are not checked.
  if (message == null)
    return;

  if (message.equals("")) {
    return;
  }
  if (message.contains(skipText))
    return;

    List<ImportOpMsg> ms = null;
	ImportOpMsg m = new ImportOpMsg(level, tag, message, details);
    // A source's list is created on its first message and stored by the put below; re-putting an
    // existing list is harmless since it is the same object.
    if( ! this.resultsBySource.containsKey(src) ) {
      ms = new LinkedList<>();
    }
    else {
      ms = this.resultsBySource.get(src);
    }
	ms.add(m);
    this.resultsBySource.put(src, ms);
  }

  public void clear() {
    this.resultsBySource.clear();
  }

  /**
   * Returns a new list on each call, so changes to it do not touch the stored groups, though the
   * message objects themselves are shared.
   */
  public List<ImportOpMsg> getResults() {
    List<ImportOpMsg> l = new LinkedList<>();
    for( Map.Entry<ImportOpMsgSource,List<ImportOpMsg>> e : resultsBySource.entrySet() ) {
      l.addAll(e.getValue());
    }
    return l;
  }

  public JSONArray toJSON() {
    JSONArray array = new JSONArray();
    for (Map.Entry<ImportOpMsgSource,List<ImportOpMsg>> e : resultsBySource.entrySet()) {
      JSONObject jo = new JSONObject();
      jo.put(SOURCE_KEY, e.getKey().toString());
      JSONArray mArray = new JSONArray();
      for( ImportOpMsg om: e.getValue() ) {
        mArray.put( om.toJSON() );
      }
      jo.put(MESSAGES, mArray);
      array.put(jo);
    }
    return array;
  }

}
