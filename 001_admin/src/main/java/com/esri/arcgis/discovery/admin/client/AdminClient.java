/*
 * Sends the local operations of one other site machine over HTTP and turns the answers back into
 * admin objects. Every public method goes through post, which builds the form, sends it and checks
 * the answer, and failures reach the caller as AdminClientException through call. The admin URL
 * and token are fixed at construction, so each instance talks to one machine with one token.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.logs.ErrorReportsCounter;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the local operations of another machine of the site: each posts to the
 * machine's admin URL with an admin token and reads the JSON answer.
 */
public class AdminClient {

    private final String adminURL;
    private final String token;

    public AdminClient(String adminURL, String token) {
        this.adminURL = adminURL;
        this.token = token;
    }

    /** Posts the operation with its parameters (name, value pairs) and returns the checked answer. */
    private JSONObject post(String operation, Object... params) throws AdminClientException {
        // For an admin URL ending in /admin and the operation "startMachine", this gives
        // .../admin/local/startMachine.
        String url = adminURL + "/local/" + operation;
        Map<String, String> form = new HashMap<String, String>();
        // Every request asks for JSON and carries the token, but a parameter with the same name
        // put later in the loop replaces either one.
        form.put("f", "json");
        form.put("token", token);
        // Params must alternate name and value. With an odd count, the last name has no value and
        // the index runs past the array before call is reached, so that exception is not wrapped.
        // A repeated name keeps only its last value.
        for (int i = 0; i < params.length; i += 2) {
            // String.valueOf sends a JSON object or array as its text and a boolean as "true" or
            // "false".
            form.put((String) params[i], String.valueOf(params[i + 1]));
        }
        // Only the sending and the checking run inside call; building the form above does not.
        return call(() -> {
            JSONObject answer = HttpUtil.postPropsToURL(url, form, null, null);
            // A null answer means the machine did not reply with JSON, which is reported as an
            // unresponsive remote admin.
            if (answer == null) {
                throw new AdminClientException(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            // The answer is returned only if this check passes, so callers that ignore the result
            // still fail when the remote operation reports an error.
            HttpUtil.assertResponseSuccess(answer, url);
            return answer;
        });
    }

    /** A body that may throw; {@link #call} turns its failure into an AdminClientException. */
    private interface Op<T> {
        T run() throws Exception;
    }

    /**
     * An AdminClientException is rethrown as it is, so a failure from a nested post is not wrapped
     * a second time. Any other exception becomes the cause of a new one.
     */
    private static <T> T call(Op<T> op) throws AdminClientException {
        try {
            return op.run();
        } catch (AdminClientException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminClientException(e);
        }
    }

    /**
     * Each service name becomes one JSON element, in list order, and is posted as the text of the
     * array.
     */
    private static JSONArray names(List<FQServiceName> services) {
        JSONArray array = new JSONArray();
        for (FQServiceName name : services) {
            array.put(FQServiceName.toJSON(name));
        }
        return array;
    }

    public void assertJoinedToSiteLocal() throws AdminClientException {
        post("assertJoinedToSite");
    }

    public void synchronizeWithSiteLocal() throws AdminClientException {
        post("synchronizeWithSite");
    }

    public void updateConfigStoreConnLocal(ConfigStoreConnection connection) throws AdminClientException {
        post("updateConfigStoreConnection", "connection", ConfigStoreConnection.toJSON(connection));
    }

    public ServerMachineConfig getServerMachineConfigLocal() throws AdminClientException {
        // The answer is written back to text and parsed again as a machine config; call wraps any
        // parse failure.
        return call(() -> ServerMachineConfig.fromJSONString(post("machineConfig").toString()));
    }

    public void editServerMachineLocal(ServerMachine machine, ServerMachineConfig config) throws AdminClientException {
        // The machine and its config are posted as two separate JSON parameters. The call wrapper
        // also covers failures while converting them to JSON.
        call(() -> post("editMachine", "machine", ServerMachine.toJSON(machine), "machineConfig",
                ServerMachineConfig.toJSON(config)));
    }

    public void renameServerMachineLocal(String oldName, String newName) throws AdminClientException {
        post("renameMachine", "machineName", oldName, "newMachineName", newName);
    }

    public void startServerMachineLocal(boolean deployServices) throws AdminClientException {
        // The flag is sent as "true" or "false"; stopServerMachineLocal sends its flag under the
        // name "undeployServices".
        post("startMachine", "deployServices", deployServices);
    }

    public void stopServerMachineLocal(boolean undeployServices) throws AdminClientException {
        post("stopMachine", "undeployServices", undeployServices);
    }

    public void unregisterMachineLocal() throws AdminClientException {
        post("unregisterMachine");
    }

    public License queryLicensesLocal() throws AdminClientException {
        return License.fromJSON(post("licenses"));
    }

    public void applyClusterProtocolLocal(Cluster cluster) throws AdminClientException {
        post("applyClusterProtocol", "cluster", Cluster.toJSON(cluster));
    }

    public void deployServicesLocal(List<FQServiceName> services) throws AdminClientException {
        post("deployServices", "services", names(services));
    }

    public void undeployServicesLocal(List<FQServiceName> services) throws AdminClientException {
        post("undeployServices", "services", names(services));
    }

    public void refreshAutodeployedServicesLocal() throws AdminClientException {
        post("refreshAutodeployedServices");
    }

    public void registerExtensionLocal(String fileName) throws AdminClientException {
        post("registerExtension", "fileName", fileName);
    }

    public void unregisterExtensionLocal(String fileName) throws AdminClientException {
        post("unregisterExtension", "fileName", fileName);
    }

    public void updateSecurityConfigLocal() throws AdminClientException {
        post("updateSecurityConfig");
    }

    public void updateIdentityStoreLocal() throws AdminClientException {
        post("updateIdentityStore");
    }

    public void updateTokenConfigLocal() throws AdminClientException {
        post("updateTokenConfig");
    }

    public void validateServerDirLocal(String path) throws AdminClientException {
        post("validateServerDirectory", "path", path);
    }

    public DataItemValidationResult validateItemLocal(DataItem item) throws AdminClientException {
        // The item's JSON is built inside the lambda, so call also wraps a failure from toJson,
        // not only from the reply.
        return call(() -> DataItemValidationResult.fromJSON(post("validateItem", "item", item.toJson())));
    }

    public List<DataItemValidationResult> validateAllItemsLocal() throws AdminClientException {
        return results(post("validateAllItems"));
    }

    /**
     * Sends all the items in one request as one JSON array, in list order; results then reads the
     * answer into a list.
     */
    public List<DataItemValidationResult> validateItems(List<DataItem> items) throws AdminClientException {
        JSONArray array = new JSONArray();
        for (DataItem item : items) {
            array.put(item.toJson());
        }
        return results(post("validateItems", "items", array));
    }

    /**
     * Parsing runs inside call, so a malformed answer becomes an AdminClientException.
     */
    private static List<DataItemValidationResult> results(JSONObject answer) throws AdminClientException {
        return call(() -> DataItemValidationResult.convertFromJSON(answer));
    }

    /**
     * Rebuilds the machine's log settings from four fields of the answer.
     */
    public LogConfig getLogSettingsLocal() throws AdminClientException {
        JSONObject answer = post("logSettings");
        LogConfig config = new LogConfig();
        // These reads run outside call, so any exception they or Level.valueOf throw reaches the
        // caller without being wrapped.
        config.setLogDir(answer.getString("logDir"));
        config.setLogLevel(Level.valueOf(answer.getString("logLevel")));
        config.setMaxLogFileAge(answer.getInt("maxLogFileAge"));
        config.setMaxErrorReportsCount(answer.getInt("maxErrorReportsCount"));
        return config;
    }

    public void updateLogSettingsLocal(LogConfig config) throws AdminClientException {
        post("updateLogSettings", "logDir", config.getLogDir(), "logLevel", config.getLogLevel().name(),
                "maxLogFileAge", config.getMaxLogFileAge(), "maxErrorReportsCount", config.getMaxErrorReportsCount());
    }

    public boolean validateLogLocationLocal(String logDir) throws AdminClientException {
        return post("validateLogLocation", "logDir", logDir).getBoolean("valid");
    }

    public void cleanAllLogsLocal() throws AdminClientException {
        post("cleanLogs");
    }

    public ErrorReportsCounter countErrorReportsLocal() throws AdminClientException {
        return call(() -> new ErrorReportsCounter(post("countErrorReports")));
    }

    public LogQueryResponse logQueryLocal(LogQueryRequest request) throws AdminClientException {
        // Null level, filter and page size are sent as empty strings. startTime and endTime go
        // through String.valueOf as they are.
        JSONObject answer = post("queryLogs", "level", request.getLevel() == null ? "" : request.getLevel().name(),
                "startTime", request.getStartTime(), "endTime", request.getEndTime(),
                "filter", request.getFilterString() == null ? "" : request.getFilterString(),
                "pageSize", request.getPageLimit() == null ? "" : request.getPageLimit());
        List<LogMessage> messages = new ArrayList<LogMessage>();
        JSONArray array = answer.getJSONArray("logMessages");
        for (int i = 0; i < array.length(); i++) {
            messages.add(LogMessage.fromJSON(array.getJSONObject(i)));
        }
        LogQueryResponse response = new LogQueryResponse(messages);
        // optBoolean gives false when the answer has no "hasMore", so a missing flag reads as no
        // more pages.
        response.hasMore = answer.optBoolean("hasMore");
        return response;
    }
}
