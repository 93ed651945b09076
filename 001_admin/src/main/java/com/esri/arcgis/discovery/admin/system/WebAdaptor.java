/*
 * Holds one web adaptor's settings (URL, id, machine name and IP, description, ports, admin flag
 * and two intervals) and converts them to and from a JSONObject keyed by the public constants. The
 * constructor requires a URL and assigns a random UUID as id. fromJSONString builds through that
 * constructor, then overwrites only the fields whose keys are present, so absent keys keep the
 * field defaults. toJSON writes every field under the same keys that fromJSONString reads.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.UUID;

/**Contains WebAdaptor instance details
 */
public class WebAdaptor {

    //Json fields
    public final static String WEB_ADAPTORS = "webAdaptors";
    public final static String WEB_ADAPTOR = "webAdaptor";
    /**
     * DESCRIPTION through MACHINE_IP are the keys shared by toJSON and fromJSONString, so renaming
     * one changes the JSON format in both directions.
     */
    public final static String DESCRIPTION = "description";
    public final static String WA_ID = "";
    public final static String WA_URL = "webAdaptorURL";
    public final static String ADMIN_ENABLED = "isAdminEnabled";
    public final static String WA_SERVER_NAME = "serverName";
    public final static String WA_HTTP_PORT = "httpPort";
    public final static String WA_HTTPS_PORT = "httpsPort";
    /**
     * The constant's name differs from its JSON key, but both methods use it only for
     * refreshServerListInterval.
     */
    public final static String WA_CACHE_UPDATE_INTERVAL = "refreshServerListInterval";
    public final static String WA_RECONNECT_INTERVAL = "reconnectServerOnFailureInterval";
    public final static String MACHINE_NAME = "machineName";
    public final static String MACHINE_IP = "machineIP";

    private String machineName = null;
    private String machineIP = null;
    private String description = null;
    /**
     * Ports stay -1 unless a setter or a JSON port key supplies a value, and toJSON writes -1 as
     * it stands.
     */
    private int httpPort = -1;
    private int httpsPort = -1;
    private String id = null;
    private String url = null;
    /**
     * These defaults survive fromJSONString whenever the matching key is absent, for example JSON
     * holding only a URL still yields adminEnabled true and both intervals 1.
     */
    private boolean adminEnabled = true;
    private int refreshServerListInterval = 1;
    private int reconnectServerOnFailureInterval = 1;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public boolean isAdminEnabled() {
        return adminEnabled;
    }

    public void setAdminEnabled(boolean adminEnabled) {
        this.adminEnabled = adminEnabled;
    }

    /**
     * @param URL -mandatory
     */
    public WebAdaptor(String URL, String machineName, String machineIP){
        // A null URL is rejected before any field is assigned; machineName and machineIP may be
        // null, and fromJSONString passes null for both.
        Args.checkForNull(URL);
        this.url = URL;
        // Each construction draws a new random id, so parsing JSON that carries no id key gives a
        // different id on every call.
        this.id = UUID.randomUUID().toString();
        this.machineName = machineName;
        this.machineIP = machineIP;
    }

    /**
     * machineName and machineIP have no setters; only the constructor and fromJSONString, through
     * direct field access, assign them.
     */
    public String getMachineName() {
        return machineName;
    }

    public String getMachineIP() {
        return machineIP;
    }

    public int getRefreshServerListInterval() {
        return refreshServerListInterval;
    }

    public void setRefreshServerListInterval(int refreshServerListInterval) {
        this.refreshServerListInterval = refreshServerListInterval;
    }

    public int getReconnectServerOnFailureInterval() {
        return reconnectServerOnFailureInterval;
    }

    public void setReconnectServerOnFailureInterval(int reconnectServerOnFailureInterval) {
        this.reconnectServerOnFailureInterval = reconnectServerOnFailureInterval;
    }



    /**
     * Builds a new object on each call; every field is written, with description going through
     * putOpt rather than put.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(MACHINE_NAME, machineName);
        json.put(MACHINE_IP, machineIP);
        json.put(WA_URL, url);
        json.put(WA_ID, id);
        json.putOpt(DESCRIPTION, description);
        json.put(WA_HTTP_PORT, httpPort);
        json.put(WA_HTTPS_PORT, httpsPort);
        json.put(WA_CACHE_UPDATE_INTERVAL, refreshServerListInterval);
        json.put(WA_RECONNECT_INTERVAL, reconnectServerOnFailureInterval);
        json.put(ADMIN_ENABLED, adminEnabled);
        return json;
    }

    /**
     * The URL key is read without a has() check, so input must carry it; every other key is
     * optional and guarded by has().
     */
    public static WebAdaptor fromJSONString(String jsonWebAdap) {
        JSONObject object = new JSONObject(jsonWebAdap);
        String url = object.getString(WA_URL);
        WebAdaptor adaptor = new WebAdaptor(url, null, null);
        String machineName = null;
        String machineIP = null;
        if (object.has(MACHINE_NAME)) {
            // Assigned straight to the field because the class offers no setter for machine name
            // or IP.
            adaptor.machineName = object.getString(MACHINE_NAME);
        }
        if (object.has(MACHINE_IP)) {
            adaptor.machineIP = object.getString(MACHINE_IP);
        }
        if (object.has(WA_ID)) {
            adaptor.setId(object.getString(WA_ID));
        }
        if (object.has(DESCRIPTION)) {
            adaptor.setDescription(object.getString(DESCRIPTION));
        }
        // Ports and intervals are read with getInt and the admin flag with getBoolean, so those
        // keys must hold values of those types.
        if (object.has(WA_HTTPS_PORT)) {
            adaptor.setHttpsPort(object.getInt(WA_HTTPS_PORT));
        }
        if (object.has(WA_HTTP_PORT)) {
            adaptor.setHttpPort(object.getInt(WA_HTTP_PORT));
        }
        if (object.has(ADMIN_ENABLED)) {
            adaptor.setAdminEnabled(object.getBoolean(ADMIN_ENABLED));
        }
        if (object.has(WA_CACHE_UPDATE_INTERVAL)) {
            adaptor.setRefreshServerListInterval(object.getInt(WA_CACHE_UPDATE_INTERVAL));
        }
        if (object.has(WA_RECONNECT_INTERVAL)) {
            adaptor.setReconnectServerOnFailureInterval(object.getInt(WA_RECONNECT_INTERVAL));
        }
        return adaptor;
    }

}
