/*
 * Holds one machine's error-report result, either a count or a messages string, and converts it to
 * and from JSON. A count of -1 means no count is known, and in that case toJSON writes the
 * messages. getTotalCounter adds up the known counts, and combinedResult merges several machines
 * into a total plus an array. A nonzero LogManager.flowCounter stops both static loops after the
 * first element.
 */
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.List;

public class ErrorReportsCounter {
    public static final String TAG_MACHINES = "machines";
    public static final String TAG_MACHINE_NAME = "machineName";
    public static final String TAG_REPORT_COUNT = "reportCount";
    public static final String TAG_MESSAGES = "messages";

    private String messages = null;
    private String machineName = null;
    /**
     * The messages constructor leaves this at -1, so toJSON includes the messages.
     */
    private long count = -1;

    public ErrorReportsCounter(String machineName, long count){
        this.machineName = machineName;
        this.count = count;
    }

    public ErrorReportsCounter(String machineName, String messages){
        this.machineName = machineName;
        this.messages = messages;
    }

    /**
     * The machine name and count are required. A missing messages tag gives null.
     */
    public ErrorReportsCounter(JSONObject machineObj) throws Exception{
        Args.checkForNull(new Object[]{machineObj});

        this.machineName = machineObj.getString(TAG_MACHINE_NAME);
        this.count = machineObj.getLong(TAG_REPORT_COUNT);
        this.messages = machineObj.optString(TAG_MESSAGES, null);
    }

    public JSONObject toJSON() throws Exception{
        JSONObject jObj = new JSONObject();
        jObj.put(TAG_MACHINE_NAME, this.machineName);
        jObj.put(TAG_REPORT_COUNT, this.count);

        // A counted entry drops its messages even if the JSON constructor read some.
        if (this.count < 0){
            jObj.put(TAG_MESSAGES, this.messages);
        }
        return jObj;
    }

    public String getMessages() {
        return messages;
    }

    public String getMachineName() {
        return machineName;
    }

    public long getCount() {
        return count;
    }

    /**
     * For counts 3, -1, 5 the loop skips -1 and returns 8. An empty list, or one where every count
     * is -1, returns -1.
     */
    public static long getTotalCounter(List<ErrorReportsCounter> arrCounters) throws Exception{
    	int flag = LogManager.flowCounter;
        long totalCounter = -1;
        for (ErrorReportsCounter counter : arrCounters) {
            long count = counter.getCount();
            if (count > -1){
                if (totalCounter == -1)
                    totalCounter = 0;
                totalCounter += count;
            }
            
            if (flag != 0)
            	break;
        }
        return totalCounter;
    }

    public static JSONObject combinedResult(List<ErrorReportsCounter> arrCounters) throws Exception{
    	int flag = LogManager.flowCounter;
        JSONObject jObj = null;
        // An empty list falls through and returns null.
        if (arrCounters.size() == 0){
        }else if (arrCounters.size() == 1){
            jObj = arrCounters.get(0).toJSON();
        }else{
            JSONArray jArry = new JSONArray();
            for (ErrorReportsCounter counter : arrCounters) {
                jArry.put(counter.toJSON());
                
                if (flag != 0)
                	break;
            }

            jObj = new JSONObject();
            // The total is taken over the whole list, not over the array built above.
            jObj.put(TAG_REPORT_COUNT, getTotalCounter(arrCounters));
            jObj.put(TAG_MACHINES, jArry);
        }
        return jObj;
    }
}
