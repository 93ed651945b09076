/*
 * Holds the outcome of starting one service on one machine: a state, a message and a numeric code.
 * These are set through the put methods or read from JSON under the keys state, message and code.
 * `toJSON` always writes the code, while `toJSONEx(false)` leaves it out. `toString` joins the
 * name, machine, state and message between fixed text pieces.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class ServiceStartupReport {

    protected FQServiceName fqsn = null;

    protected String machineName = null;

    public static final String STATE = "state";

    public static final String MESSAGE = "message";

    public static final String CODE = "code";

    private String message = null;

    private int code = 0;

    /**
     * UNKNOWN until `putState` or `fromJSON` sets it.
     */
    private ServiceStartupState state = ServiceStartupState.UNKNOWN;

    private static final String[] strings;
    static {
        // Filled at class load. `fromJSON` and `toString` read fixed text from this table.
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
    }

    /* XOR-masks each character with a mask chosen by its position */
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its position modulo 5; for example,
        // position 3 uses mask 41. An empty input yields an empty string.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 43;
                break;

            case 1:
                mask = 36;
                break;

            case 2:
                mask = 115;
                break;

            case 3:
                mask = 41;
                break;

            default:
                mask = 12;
                break;
            }

            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    public ServiceStartupReport(FQServiceName fqsn, String machineName) {
        this.fqsn = fqsn;
        this.machineName = machineName;
    }

    public void putState(ServiceStartupState state) {
        this.state = state;
    }

    public ServiceStartupState getState() {
        return state;
    }

    public FQServiceName getFQServiceName() {
        return fqsn;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getMessage() {
        return message;
    }

    public void putMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void putCode(int code) {
        this.code = code;
    }

    public void fromJSON(JSONObject jsonObj) throws AdminException {
        Args.checkForNull(jsonObj);
        // A state that is missing or null makes the object invalid. A state name that is not a
        // `ServiceStartupState` constant makes `valueOf` throw `IllegalArgumentException`.
        if (jsonObj.isNull(STATE)) {
            throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(strings[0], STATE).message());
        }
        state = ServiceStartupState.valueOf(jsonObj.getString(STATE));
        // Message and code are optional. The service name and machine name are never read from
        // JSON and keep their constructor values.
        message = jsonObj.optString(MESSAGE);
        code = jsonObj.optInt(CODE);
    }

    public JSONObject toJSON() {
        return toJSONEx(true);
    }

    public JSONObject toJSONEx(boolean showCode) {
        JSONObject jObj = new JSONObject();
        // The state is written by its constant name, which is the form `fromJSON` reads back
        // through `valueOf`.
        jObj.put(STATE, String.valueOf(state));
        jObj.put(MESSAGE, message);
        if (showCode) {
            // The code is written as its decimal text, for example 0 becomes "0".
            jObj.put(CODE, String.valueOf(code));
        }
        return jObj;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(strings[2]);
        // A null `fqsn` makes this throw `NullPointerException`, while a null machine name, state
        // or message is appended as "null".
        buf.append(fqsn.toString());
        buf.append(strings[1]);
        buf.append(machineName);
        buf.append(strings[4]);
        buf.append(String.valueOf(state));
        buf.append(strings[3]);
        buf.append(message);
        return buf.toString();
    }

}
