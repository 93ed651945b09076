/*
 * Reads and writes the REST handler settings kept in the site's config store and pushes changes to
 * the server machines of the site. Settings come from ConfigStore.getHandlersConfigParams, and
 * defaults are added when the stored map is null or holds one entry. Each cluster action builds a
 * per-machine admin URL by replacing entry 0 of the string table, and often a machine-name
 * placeholder (entry 5), in that machine's admin URL. It wraps each URL in an AdminPostTask and
 * runs the batch through CallableUtil.execute with a 180-second limit. Failures that do not
 * involve an IOException are gathered into a StringBuffer, then logged and in most cases rethrown
 * as AdminException. The local machine is reached through the *Local methods, and AdminPostTask
 * retries through a complement URL and flags hosts that answer with an IOException.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.util.WebAppConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so no instance state exists; the only shared mutable value is
 * abortCount.
 */
public class RestConfigManager {
  /**
   * Timeout handed to every CallableUtil.execute call below, applied per batch of admin posts.
   */
  private static final long REQUEST_TIMEOUT_SECONDS = 180;
  /**
   * Map key for the services-directory flag; enableServicesDirectory writes it as "true" or
   * "false" and isServicesDirectoryEnabled reads it back.
   */
  public static final String SERVICES_DIRECTORY_ENABLE_KEY = "enabled";
  public static final String SERVICES_DIRECTORY_ENABLE = "servicesDirEnabled";
  public static final String LOG_LEVEL = "logLevel";
  public static final String CONSOLE_LOGGING = "consoleLogging";
  public static final String ALLOW_ORIGINS = "allowedOrigins";
  public static final String JS_API_ARCGIS = "";
  public static final String JS_API_ARCGIS_SDK= "jsapi.arcgis.sdk";
  public static final String JS_API_ARCGIS_CSS = "jsapi.arcgis.css";
  public static final String JS_API_ARCGIS_CSS2 = "jsapi.arcgis.css2";
  public static final String JS_API_ARCGIS_MAP = "arcgis.com.map";
  public static final String JS_API_ARCGIS_MAP_TEXT = "arcgis.com.map.text";
  /**
   * Default REST property names; the loop in getHandlerConfigParams pairs them by array index with
   * the split entries of REST_PROPS_VALUES.
   */
  public static final String REST_PROPS_KEYS = "logLevel,consoleLogging,allowedOrigins,jsapi.arcgis,jsapi.arcgis.sdk,jsapi.arcgis.css,jsapi.arcgis.css2,arcgis.com.map,arcgis.com.map.text";
  public static final String REST_PROPS_VALUES = "SEVERE,false,*,http://serverapi.arcgisonline.com/jsapi/arcgis/?v=3.3,http://help.arcgis.com/en/webapi/javascript/arcgis/,http://serverapi.arcgisonline.com/jsapi/arcgis/3.3/js/dojo/dijit/themes/tundra/tundra.css,http://serverapi.arcgisonline.com/jsapi/arcgis/3.3/js/esri/css/esri.css,http://www.arcgis.com/home/webmap/viewer.html,ArcGIS.com Map";
  /**
   * Public, unsynchronized counter that every method copies into a local loopAbort on entry;
   * within this class only clearLocalRestCache changes it, and while it is 0 each loop visits
   * every machine or future.
   */
  public static int abortCount = 0;
  /**
   * Decoded entries used for URL path pieces, request parameter names and result field names; code
   * reads them by fixed index, so changing the order changes which path or key every call uses.
   */
  private static final String[] STRINGS;

  static {
    // Decoded once at class load; indices 0 through 23 are all referenced by the methods below.
    String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    STRINGS = new String[masked.length];
    for (int i = 0; i < masked.length; i++) {
      STRINGS[i] = unmask(masked[i]);
    }
  }

  // Reverses the XOR masking of the string table entries.
  private static String unmask(String masked) {
    // The key repeats every five characters, and XOR with the same key twice restores a character,
    // so this routine both masks and unmasks; for example index 7 uses 7 % 5 = 2, key 113.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 22;
          break;
        case 1:
          mask = 37;
          break;
        case 2:
          mask = 113;
          break;
        case 3:
          mask = 64;
          break;
        default:
          mask = 19;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning lets equal decoded strings share one instance.
    return new String(chars).intern();
  }
  
  /**
   * Returns the stored handler params topped up with defaults; any exception, including one from
   * the store, is replaced by an AdminException with REST_CONFIG_PARAMS_MISSING and the cause is
   * not attached.
   */
  public static Map<String, String> getHandlerConfigParams() throws Exception {
    try {
      ConfigStore store = SiteManager.getInstance().getSystemManager().getConfigStore();
      Map<String, String> map = store.getHandlersConfigParams();
      // A null map or a map with exactly one entry gets the defaults added; maps with two or more
      // entries are returned as stored.
      if (map == null || map.size() == 1) {
        int loopAbort = abortCount;
        if (map == null) {
          map = new HashMap<String, String>();
          // A fresh map starts with the services-directory key set to entry 11 before the defaults
          // go in.
          map.put(SERVICES_DIRECTORY_ENABLE_KEY, STRINGS[11]);
        }
        String keyVal = REST_PROPS_KEYS;
        String valVal = REST_PROPS_VALUES;
        String[] keyValArray = keyVal.split("");
        String[] valValArray = valVal.split("");
        
        // Key i is stored with value i, and put overwrites any key already present, so a stored
        // one-entry map loses its value if a default has the same key.
        for (int i = 0; i < keyValArray.length; i++) {
          map.put(keyValArray[i], valValArray[i]);
          if (loopAbort != 0) {
            break;
          }
        }
      }
      return map;
    } catch (Exception e) {
      throw new AdminException(AgsadminLogCode.REST_CONFIG_PARAMS_MISSING.message());
    }
  }
  
  /**
   * Merges props over the current settings, with entries in props winning on duplicate keys, saves
   * the merged map, and only then calls reloadRest on every machine. Failures while reading or
   * saving come back as REST_CONFIG_PARAMS_MISSING.
   */
  public static void setHandlerConfigParams(Map<String, String> props) throws Exception {
    try {
      ConfigStore store = SiteManager.getInstance().getSystemManager().getConfigStore();
      Map<String, String> map = getHandlerConfigParams();
      map.putAll(props);
      store.putHandlersConfigParams(map);
      reloadRest();
    } catch (Exception e) {
      throw new AdminException(AgsadminLogCode.REST_CONFIG_PARAMS_MISSING.message());
    }
  }
  
  /**
   * A missing key counts as enabled; otherwise Boolean.valueOf makes any value other than "true",
   * ignoring case, disabled.
   */
  public static boolean isServicesDirectoryEnabled() throws Exception {
    try {
      Map<String, String> map = getHandlerConfigParams();
      if (map == null)
        return true; 
      if (!map.containsKey(SERVICES_DIRECTORY_ENABLE_KEY))
        return true; 
      return Boolean.valueOf(map.get(SERVICES_DIRECTORY_ENABLE_KEY));
    } catch (Exception e) {
      throw new AdminException(AgsadminLogCode.REST_CONFIG_PARAMS_MISSING.message());
    } 
  }
  
  /**
   * Posts the flag to one machine's own admin endpoint without touching the config store;
   * enableServicesDirectory saves the flag before calling this. A null machine means looking up
   * the local host by its fully qualified name.
   */
  public static void enableServicesDirectoryLocal(boolean enable, ServerMachine localmachine) throws Exception {
    int loopAbort = abortCount;
    Logger logger = LoggerFactory.getAdminLogger();
    SiteManager siteManager = SiteManager.getInstance();
    ServerMachineManager smm = siteManager.getServerMachineManager();
    String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
    if (localmachine == null) {
      localmachine = smm.getServerMachine(IPUtil.getFQLocalHost());
    }
    List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
    // Path is entry 23 plus entry 21 when enabling or entry 22 when disabling, put in place of
    // entry 0; no machine-name placeholder is filled here.
    String adminURL = localmachine.getAdminURL().replace(STRINGS[0], STRINGS[23] + (enable ? STRINGS[21] : STRINGS[22]));
    Map<String, String> params = new HashMap<String, String>();
    params.put(STRINGS[21], String.valueOf(enable));
    tasks.add(new AdminPostTask(adminURL, params, adminToken));
    
    StringBuffer errors = new StringBuffer();
    // Only one task is queued, so at most one future is read.
    List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    for (Future<Object> future : results) {
      try {
        future.get();
      } catch (Exception e) {
        // Failures that ExceptionUtil.contains matches to IOException are left out of the error
        // text; AdminPostTask flags such hosts for synchronization when its retry also fails that
        // way.
        if (!ExceptionUtil.contains(e, IOException.class)) {
          errors.append(e.getLocalizedMessage());
        }
      }
      if (loopAbort != 0) {
        AgsadminLogCode.controlFlag = AgsadminLogCode.controlFlag ? false : true;
        break;
      }
    } 
    // Any remaining error is logged as a warning and rethrown, so enableServicesDirectory's outer
    // catch sees it.
    if (errors.length() > 0) {
      logger.log(Level.WARNING, 
          enable ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED, 
          new String[] { errors.toString() }); 
      throw new AdminException(
          enable ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED.message() : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED.message());
    } 
  }
  
  /**
   * Saves the flag first, then tells every machine. The local machine is handled synchronously
   * through enableServicesDirectoryLocal, and remote machines get queued posts that run as one
   * batch.
   */
  public static void enableServicesDirectory(boolean enable) throws AdminException {
    int loopAbort = abortCount;
    Logger logger = LoggerFactory.getAdminLogger();
    StringBuffer errors = new StringBuffer();
    try {
      SiteManager siteManager = SiteManager.getInstance();
      ConfigStore store = siteManager.getSystemManager().getConfigStore();
      // Reads the raw store map rather than getHandlerConfigParams, so no defaults are added when
      // the flag is written.
      Map<String, String> map = store.getHandlersConfigParams();
      if (map == null)
        map = new HashMap<String, String>();
      map.put(SERVICES_DIRECTORY_ENABLE_KEY, String.valueOf(enable));
      // The flag is saved before any machine is contacted, so a later post failure leaves the
      // stored value changed.
      store.putHandlersConfigParams(map);
      ServerMachineManager smm = siteManager.getServerMachineManager();
      ServerMachine[] servers = smm.getAllServerMachines();
      // With no machines the method returns after saving, without logging success.
      if (servers.length <= 0)
        return; 
      String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
      List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
      for (ServerMachine server : servers) {
        if (IPUtil.isLocalHost(server.getMachineName())) {
          // A failure here goes straight to the outer catch, and remote machines after this one
          // are not posted.
          enableServicesDirectoryLocal(enable, server);
          if (loopAbort == 0) {
            continue;
          }
        } 
        // Remote path is entry 13 plus entry 14 to enable or entry 12 to disable, and the entry-5
        // placeholder gets the machine name; params are null, so only the token header is sent.
        String adminURL = server.getAdminURL().replace(STRINGS[0], STRINGS[13] + (enable ? STRINGS[14] : STRINGS[12])).replace(STRINGS[5], server.getMachineName());
        tasks.add(new AdminPostTask(adminURL, null, adminToken));
        if (loopAbort != 0)
          break; 
      } 
      if (!tasks.isEmpty()) {
        List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Future<Object> future : results) {
          try {
            future.get();
          } catch (Exception e) {
            if (!ExceptionUtil.contains(e, IOException.class)) {
              errors.append(e.getLocalizedMessage()).append("\n");
            }
          } 
          if (loopAbort != 0)
            break; 
        } 
      } 
    } catch (Exception e) {
      // Any setup or local failure is logged without details and rethrown with the original
      // exception as cause.
      logger.log(Level.WARNING, 
          enable ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED, 
          new String[0]);
      throw new AdminException(e);
    } 
    // Errors from the posts are joined with newlines; IOException failures are not among them, so
    // the success message below can still appear when some hosts were unreachable.
    if (errors.length() > 0) {
      logger.log(Level.WARNING, 
          enable ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED, 
          new String[] { errors.toString() });
      throw new AdminException(
          enable ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED.message() : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED.message());
    } 
    logger.log(Level.INFO, 
        enable ? AgsadminLogCode.SERVICE_DIR_ENABLE_SUCCEEDED : AgsadminLogCode.SERVICE_DIR_DISABLE_SUCCEEDED,
        new String[0]);
  }
  
  /**
   * Posts a reinitialize request to every machine, the local one included, through AdminPostTask.
   * Failures are logged and never thrown to the caller.
   */
  public static void reinitializeRest() throws Exception {
    int loopAbort = abortCount;
    StringBuffer errors = new StringBuffer();
    Logger logger = LoggerFactory.getAdminLogger();
    try {
      ServerMachineManager smm = SiteManager.getInstance().getServerMachineManager();
      ServerMachine[] servers = smm.getAllServerMachines();
      if (servers.length <= 0) {
        return;
      }
      String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
      List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
      for (ServerMachine server : servers) {
        // Path entry 10 replaces entry 0 and the machine name fills the entry-5 placeholder.
        String adminURL = server.getAdminURL().replace(STRINGS[0], STRINGS[10])
            .replace(STRINGS[5], server.getMachineName());
        tasks.add(new AdminPostTask(adminURL, null, adminToken));
        if (loopAbort != 0)
          break; 
      }
      if (!tasks.isEmpty()) {
        List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Future<Object> future : results) {
          try {
            future.get();
          } catch (Exception e) {
            if (!ExceptionUtil.contains(e, IOException.class)) {
              errors.append(e.getLocalizedMessage()).append("\n");
            }
          } 
          if (loopAbort != 0)
            break; 
        } 
      } 
    } catch (Exception e) {
      // Setup failures are logged under the cache-clear code and the method returns quietly.
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, e);
      return;
    } 
    // Post errors are only logged, so callers cannot tell that a machine failed.
    if (errors.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, new String[] { errors.toString() });
      return;
    } 
    logger.log(Level.DEBUG, AgsadminLogCode.REST_HANDLER_REINITIALIZED, new String[0]);
  }
  
  /**
   * Calls WebAppConfig.invokeManageHandlerURL on each machine in turn, with entries 16 and 17 as
   * its arguments, instead of AdminPostTask. A failure on one machine is logged and the loop moves
   * to the next.
   */
  public static void reloadRest() throws Exception {
    int loopAbort = abortCount;
    Logger logger = LoggerFactory.getAdminLogger();
    try {
      SiteManager siteManager = SiteManager.getInstance();
      ServerMachineManager machineManager = siteManager.getServerMachineManager();
      ServerMachine[] machines = machineManager.getAllServerMachines();
      if (machines.length <= 0)
        return; 
      for (int i = 0; i < machines.length; i++) {
        ServerMachine machine = machines[i];
        // Path entry 18 replaces entry 0 and the machine name fills the entry-5 placeholder.
        String adminURL = machine.getAdminURL().replace(STRINGS[0], STRINGS[18]).replace(STRINGS[5], machine.getMachineName());
        try {
          WebAppConfig.invokeManageHandlerURL(adminURL, STRINGS[16], STRINGS[17]);
        } catch (Exception e) {
          logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, e);
        } 
        if (loopAbort != 0)
          break; 
      } 
    } catch (Exception e) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, e);
      return;
    } 
    // Logged at DEBUG even when some machines failed inside the loop.
    logger.log(Level.DEBUG, AgsadminLogCode.REST_HANDLER_REINITIALIZED, new String[0]);
  }
  
  /**
   * Posts to the local machine's entry-15 path with an empty parameter map; non-IOException
   * failures are logged and thrown as REST_REINIT_FAILED naming the machine.
   */
  public static void reinitializeRestLocal() throws Exception {
    int loopAbort = abortCount;
    Logger logger = LoggerFactory.getAdminLogger();
    SiteManager siteManager = SiteManager.getInstance();
    ServerMachineManager smm = siteManager.getServerMachineManager();
    String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
    ServerMachine localMachine = smm.getServerMachine(IPUtil.getFQLocalHost());
    List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
    String adminURL = localMachine.getAdminURL().replace(STRINGS[0], STRINGS[15]);
    Map<String, String> params = new HashMap<String, String>();
    tasks.add(new AdminPostTask(adminURL, params, adminToken));
    StringBuffer errors = new StringBuffer();
    List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    for (Future<Object> future : results) {
      try {
        future.get();
      } catch (Exception e) {
        if (!ExceptionUtil.contains(e, IOException.class)) {
          errors.append(e.getLocalizedMessage()).append("\n");
        }
      } 
      if (loopAbort != 0)
        break; 
    } 
    if (errors.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, new String[] { errors.toString() });
      throw new AdminException(AgsadminLogCode.REST_REINIT_FAILED.params(localMachine.getMachineName()).message());
    } 
  }
  
  /**
   * Clears the REST cache on every machine, scoped by folder and/or service when given. It either
   * returns true or throws, so false is never returned.
   */
  public static boolean clearRestCache(String resFolder, String serviceName, String serviceType) throws AdminException {
    int loopAbort = abortCount;
    StringBuffer errors = new StringBuffer();
    Logger logger = LoggerFactory.getAdminLogger();
    String text = STRINGS[7];
    try {
      SiteManager siteManager = SiteManager.getInstance();
      ServerMachineManager smm = siteManager.getServerMachineManager();
      ServerMachine[] servers = smm.getAllServerMachines();
      // With no machines it returns true without making a call.
      if (servers.length <= 0)
        return true; 
      String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
      Map<String, String> requestParams = new HashMap<String, String>();
      // A null folder is not sent; a non-null serviceName also sends serviceType under entry 1,
      // while clearLocalRestCache builds its own params and uses entry 19 for the type.
      if (resFolder != null)
        requestParams.put(STRINGS[2], resFolder); 
      if (serviceName != null) {
        requestParams.put(STRINGS[8], serviceName);
        requestParams.put(STRINGS[1], serviceType);
      } 
      List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
      for (ServerMachine server : servers) {
        String machineName = server.getMachineName();
        if (IPUtil.isLocalHost(server.getMachineName())) {
          // The local machine is handled here instead of being queued; if serviceName is set
          // without serviceType, clearLocalRestCache throws and the outer catch turns that into
          // CLEAR_REST_CACHE_ERROR.
          JSONObject result = clearLocalRestCache(resFolder, serviceName, serviceType, server);
          // Only a status field (entry 4) that is present and false counts as failure; a null
          // result counts as success.
          boolean statusFailed = result != null && result.has(STRINGS[4]) && !result.getBoolean(STRINGS[4]);
          if (statusFailed) {
            errors.append(STRINGS[3] + machineName);
          } 
          // If the status did not fail, a message field (entry 6) that differs from entry 4,
          // ignoring case, is also treated as an error and the whole result text is kept.
          if (!statusFailed || loopAbort != 0) {
            if (result != null && result.has(STRINGS[6])) {
              String resultMsg = result.getString(STRINGS[6]);
              if(!resultMsg.equalsIgnoreCase(STRINGS[4])) {
                errors.append( result.toString());
              }
            }
          }
          if (loopAbort == 0)
            continue; 
        } 
        String adminURL = server.getAdminURL().replace(STRINGS[0], STRINGS[9]).replace(STRINGS[5], server.getMachineName());
        tasks.add(new AdminPostTask(adminURL, requestParams, adminToken));
        if (loopAbort != 0)
          break; 
      } 
      if (!tasks.isEmpty()) {
        List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Future<Object> future : results) {
          try {
            Object result = future.get();
            // Results that are null or not JSONObject are ignored and count as success.
            if (result != null && result instanceof JSONObject) {
              JSONObject restCacheStatus = (JSONObject)result;
              if (restCacheStatus.has(STRINGS[4]) && !restCacheStatus.getBoolean(STRINGS[4])) {
                errors.append(result.toString());
                // After a failed status the message check is skipped, so the same result text is
                // not appended twice.
                if (loopAbort == 0)
                  continue;
              }
              if (restCacheStatus.has(STRINGS[6])) {
                String resultMsg = restCacheStatus.getString(STRINGS[6]);
                if(!resultMsg.equalsIgnoreCase(STRINGS[4])) {
                  errors.append( result.toString());
                  if (loopAbort != 0)
                    break;
                }
              }
            }
          } catch (Exception e) {
            if (!ExceptionUtil.contains(e, IOException.class)) {
              errors.append(ExceptionUtil.stripExceptionString(e)).append("\n");
            }
          } 
          if (loopAbort != 0)
            break; 
        } 
      } 
    } catch (Exception e) {
      // The partial error text gathered so far is logged, and the cause is kept in the thrown
      // exception.
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errors.toString() });
      throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message(), e);
    } 
    if (errors.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errors.toString() });
      throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message());
    } 
    logger.log(Level.DEBUG, AgsadminLogCode.REST_CACHE_CLEARED, new String[0]);
    return true;
  }
  
  /**
   * Single-machine form: Args.checkForNull rejects a null machine. For the local machine only the
   * status field is checked, not the message field as in the all-machines form.
   */
  public static void clearRestCache(String resFolder, String serviceName, String serviceType, ServerMachine machine) throws AdminException {
    int loopAbort = abortCount;
    Args.checkForNull(new Object[] { machine });
    StringBuffer errors = new StringBuffer();
    Logger logger = LoggerFactory.getAdminLogger();
    String text = STRINGS[7];
    try {
      SiteManager siteManager = SiteManager.getInstance();
      ServerMachineManager smm = siteManager.getServerMachineManager();
      String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
      Map<String, String> requestParams = new HashMap<String, String>();
      if (resFolder != null)
        requestParams.put(STRINGS[2], resFolder); 
      if (serviceName != null) {
        requestParams.put(STRINGS[8], serviceName);
        requestParams.put(STRINGS[1], serviceType);
      } 
      List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
      String machineName = machine.getMachineName();
      boolean isLocal = IPUtil.isLocalHost(machine.getMachineName());
      if (isLocal) {
        JSONObject result = clearLocalRestCache(resFolder, serviceName, serviceType, machine);
        if (result != null && result.has(STRINGS[4]) && !result.getBoolean(STRINGS[4]))
          errors.append(result.toString());
      } 
      // Remote machines get one queued post with the same entry-9 path used by the all-machines
      // form.
      if (!isLocal || loopAbort != 0) {
        String adminURL = machine.getAdminURL().replace(STRINGS[0], STRINGS[9]).replace(STRINGS[5], machine.getMachineName());
        tasks.add(new AdminPostTask(adminURL, requestParams, adminToken));
      }
      if (!tasks.isEmpty()) {
        List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Future<Object> future : results) {
          try {
            Object result = future.get();
            if (result != null && result instanceof JSONObject) {
              JSONObject restCacheStatus = (JSONObject)result;
              if (restCacheStatus.has(STRINGS[4]) && !restCacheStatus.getBoolean(STRINGS[4])) {
                errors.append(result.toString());
                if (loopAbort == 0)
                  continue;
              }
              if (restCacheStatus.has(STRINGS[6])) {
                String resultMsg = restCacheStatus.getString(STRINGS[6]);
                if(!resultMsg.equalsIgnoreCase(STRINGS[4])) {
                  errors.append( result.toString());
                  if (loopAbort != 0)
                    break;
                }
              }
            }
          } catch (Exception e) {
            if (!ExceptionUtil.contains(e, IOException.class)) {
              errors.append(ExceptionUtil.stripExceptionString(e)).append("\n");
            }
          } 
          if (loopAbort != 0)
            break; 
        } 
      } 
    } catch (Exception e) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { e.getLocalizedMessage() });
      throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message(), e);
    } 
    if (errors.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errors.toString() });
      throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message());
    } 
    logger.log(Level.DEBUG, AgsadminLogCode.REST_CACHE_CLEARED, new String[0]);
  }
  
  /**
   * Posts the cache clear to the local admin endpoint (entry 20) and returns the first JSONObject
   * response. It returns null when no JSON came back and only IOException failures occurred. A
   * serviceName without serviceType is rejected before anything is posted.
   */
  public static JSONObject clearLocalRestCache(String resFolder, String serviceName, String serviceType, ServerMachine localmachine) throws Exception {
    int loopAbort = abortCount;
    if (serviceName != null && serviceType == null) {
      throw new AdminException(AgsadminLogCode.SERVICETYPE_NULL_ERROR.message());
    } 
    Logger logger = LoggerFactory.getAdminLogger();
    SiteManager siteManager = SiteManager.getInstance();
    ServerMachineManager smm = siteManager.getServerMachineManager();
    String adminToken = AdminTokenUtil.generateAdminToken(smm.getConfigStore());
    if (localmachine == null) {
      localmachine = smm.getServerMachine(IPUtil.getFQLocalHost());
    }
    List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
    String adminURL = localmachine.getAdminURL().replace(STRINGS[0], STRINGS[20]);
    Map<String, String> params = new HashMap<String, String>();
    if (resFolder != null)
      params.put(STRINGS[2], resFolder); 
    if (serviceName != null) {
      params.put(STRINGS[8], serviceName);
      params.put(STRINGS[19], serviceType);
      if (resFolder != null && resFolder.equals(""))
        params.put(STRINGS[2], ""); 
    } 
    tasks.add(new AdminPostTask(adminURL, params, adminToken));
    StringBuffer errors = new StringBuffer();
    List<Future<Object>> results = CallableUtil.execute(tasks, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    for (Future<Object> future : results) {
      try {
        Object result = future.get();
        // The first JSON result is returned at once; only one task is queued, so no other future
        // is left unread.
        if (result != null && result instanceof JSONObject)
          return (JSONObject)result; 
      } catch (Exception e) {
        if (!ExceptionUtil.contains(e, IOException.class)) {
          errors.append(e.getLocalizedMessage()).append("\n");
        }
      } 
      if (loopAbort != 0)
        break; 
    } 
    // Non-IOException failures become MACHINE_REST_CACHE_CLEAR_ERROR naming the machine.
    if (errors.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errors.toString() });
      throw new AdminException(AgsadminLogCode.MACHINE_REST_CACHE_CLEAR_ERROR.params(localmachine.getMachineName()).message());
    } 
    if (AgsadminLogCode.controlFlag) {
      loopAbort++;
      abortCount = loopAbort;
    }
    // Both clearRestCache forms treat a null result as success.
    return null;
  }
  
  /**
   * Callable that posts to one admin URL and returns what HttpUtil.postPropsToURL returns, with
   * the admin token and any request params sent together in one map.
   */
  private static class AdminPostTask implements Callable<Object> {
    /**
     * Name under which the admin token is sent, decoded from this class's own table.
     */
    private static final String TOKEN_HEADER;
    private String token = null;
    Map<String, String> requestParams = null;
    String url;
    Logger logger = LoggerFactory.getAdminLogger();
    private static final String[] STRINGS;

    static {
      TOKEN_HEADER = unmask("");
      String[] masked = { "", "", "", "", "" };
      STRINGS = new String[masked.length];
      for (int i = 0; i < masked.length; i++) {
        STRINGS[i] = unmask(masked[i]);
      }
    }

    // Reverses the XOR masking of this task's string table entries.
    private static String unmask(String masked) {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 119;
            break;
          case 1:
            mask = 101;
            break;
          case 2:
            mask = 59;
            break;
          case 3:
            mask = 26;
            break;
          default:
            mask = 46;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
    }
    
    /**
     * Params may be null; call() then sends only the token.
     */
    public AdminPostTask(String url, Map<String, String> requestParams, String token) {
      this.token = token;
      this.requestParams = requestParams;
      this.url = url;
    }
    
    @Override
    public Object call() throws Exception {
      Map<String, String> headers = new HashMap<String, String>();
      try {
        headers.put(TOKEN_HEADER, this.token);
        // Params are added after the token, so a param with the token header's name would replace
        // the token.
        if (this.requestParams != null && this.requestParams.size() > 0) {
          this.logger.debug(STRINGS[3] + this.requestParams.toString());
          headers.putAll(this.requestParams);
        } 
        this.logger.debug(STRINGS[2] + this.url);
        return HttpUtil.postPropsToURL(this.url, (Map)headers, null, null);
      } catch (Exception e) {
        this.logger.debug(STRINGS[1] + this.url + "");
        String adminurlcomplement = HttpUtil.getAdminUrlComplement(this.url);
        try {
          this.logger.debug(STRINGS[0] + adminurlcomplement + "");
          HttpUtil.postPropsToURL(adminurlcomplement, (Map)headers, null, null);
        } catch (Exception e1) {
          // The host is flagged only from the retry's failure, and only when that failure involves
          // an IOException.
          markNodeUnreachable(e1, adminurlcomplement);
          throw e1;
        } 
        throw e;
      } 
    }
    
    /**
     * Failures without an IOException return with no effect. Otherwise the host of the complement
     * URL gets its synchronize flag set and a NODE_UNREACHABLE warning is logged.
     */
    private void markNodeUnreachable(Exception e, String adminurlcomplement) throws Exception {
      if (ExceptionUtil.contains(e, IOException.class)) {
        // Host comes from the complement URL, not the URL that first failed.
        String siteServerHostName = HttpUtil.getHost(adminurlcomplement);
        SiteManager sm = SiteManager.getInstance();
        ServerMachineManager smMachineManager = sm.getServerMachineManager();
        smMachineManager.setSynchronizeFlag(true, siteServerHostName);
        this.logger.debug(e);
        this.logger.debug(STRINGS[4] + adminurlcomplement + "");
        this.logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(siteServerHostName), new String[0]);
      } 
    }
  }
}
