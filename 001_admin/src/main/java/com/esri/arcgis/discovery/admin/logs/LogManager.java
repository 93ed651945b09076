/*
 * Coordinates log work across the machines of a site: querying logs, pushing log settings,
 * validating a new log folder, counting error reports, and cleaning or moving log files. Site-wide
 * operations build one Callable per machine and run them together through CallableUtil with a
 * timeout. The local machine is handled in-process and other machines through an AdminClient that
 * carries an admin token. Per-machine query results are merged by QueryResponseConsolidator, which
 * sorts them and trims them to the page limit. Each loop-running method copies the static flag
 * into a local first; consolidate increments that flag when AgsadminLogCode.toggle is set.
 */
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LogManager
{
  /**
   * Same value as the literal fallback limit in QueryResponseConsolidator's constructor, which
   * uses the literal rather than this constant, so changing this alone does not change that
   * fallback.
   */
  public static final int DEFAULT_MAX_COUNT = 1000;
  private Logger logger = LoggerFactory.getAdminLogger();
  // Control-flow state; while it is 0 every loop runs to completion.
  public static int flag;
  public static int flowCounter;
  /**
   * Filled once by the static initializer below and read by fixed index (0 through 7) in the
   * methods; what each slot is used for follows from the call site that reads it.
   */
  private static final String[] lookupStrings;

  /**
   * Runs the request against this machine's log home directory. Any failure, including one
   * resolving that directory, yields an empty response instead of an exception, so callers always
   * receive a response object.
   */
  public LogQueryResponse queryLocal(LogQueryRequest request)
  {
    try {
      LogQuery logQuery = new LogQuery(request, getLogHomeDir());
      LogQueryResponse response = logQuery.execute();
      return response;
    }
    catch (Exception e) {
    }

    return new LogQueryResponse(new ArrayList());
  }

  /**
   * Works out which machines to query from the request's filter, queries them in parallel with a
   * 600-second limit, and merges the answers. Site names go into a TreeSet, so duplicates collapse
   * and tasks are built in sorted order.
   */
  public LogQueryResponse query(LogQueryRequest request) throws AdminException
  {
    int flag = LogManager.flag;
    LogQueryFilter filter = new LogQueryFilter(request.getFilterString());

    Set<String> allMachines = new TreeSet<String>();

    // A failure listing site machines is swallowed and allMachines stays empty. If the filter then
    // names machines, all are removed below and MACHINES_LIST_EMPTY is thrown; with no filter, no
    // tasks are built.
    try {
      for (ServerMachine m : getServerMachines()) {
        allMachines.add(m.getMachineName());
        if (flag != 0) {
          AgsadminLogCode.toggle = !AgsadminLogCode.toggle;
          break;
        }
      }
    }
    catch (AdminException e) {
    }
    Set<String> filterMachines = filter.getMachineNames();

    filterCheck: {
      // An empty filter means every site machine. With flag 0 the membership check is skipped,
      // because those names came from allMachines itself.
      if (filterMachines.isEmpty()) {
        filterMachines.addAll(allMachines);
        if (flag == 0) {
          break filterCheck;
        }
      }
      // Iterates over a copy so names can be removed from the filter set during the loop. Each
      // name is upper-cased before lookup, so filter "host1" matches a site name "HOST1", but
      // would not match a site name stored as "Host1".
      for (String m : new ArrayList<String>(filterMachines))
      {
        if (!allMachines.contains(m.toUpperCase())) {
          filterMachines.remove(m);
        }
        if (flag != 0) break;
      }

      // Reached when the filter named machines, or whenever flag is nonzero; throws if none of the
      // names belong to the site.
      if (filterMachines.isEmpty()) {
        throw new AdminException(AgsadminLogCode.MACHINES_LIST_EMPTY.message());
      }
    }

    List tasks = new ArrayList();
    for (String m : filterMachines) {
      tasks.add(new LogQueryTask(m, request));

      if (flag != 0) break;
    }

    try
    {
      QueryResponseConsolidator consolidator = 
        new QueryResponseConsolidator(request.getPageLimit());

      List futureList = CallableUtil.execute(tasks, 600L, TimeUnit.SECONDS);

      for (Iterator iterator = futureList.iterator(); iterator.hasNext(); ) { Future future = (Future)iterator.next();
        // A failed future is skipped, so responses from the other machines are still merged.
        try {
          consolidator.add((LogQueryResponse)future.get());
        }
        catch (Exception e)
        {
        }
        if (flag != 0) {
          break;
        }
      }
      return consolidator.consolidate();
    }
    catch (Exception e) {
      this.logger.debug(lookupStrings[2] + e.getLocalizedMessage());
      throw new AdminException(AgsadminLogCode.LOG_CONSOLIDATION_ERROR.message());
    }
  }

  /**
   * Applies the configuration to this JVM's log service MXBean. With flag 0 it returns right after
   * configuring; if no MXBean is found, or flag is nonzero, LOG_SERVICE_INACCESSIBLE is logged.
   */
  public boolean updateLogSettingsLocal(LogConfig config) {
    this.logger.debug(lookupStrings[1]);

    LogServiceMXBean mbean = LogService.getLogServiceMXBean(null);

    if (mbean != null) {
      mbean.configure(config);
      if (flag == 0) {
        return false;
      }
    }

    this.logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE, 
      new String[0]);
    return false;
  }

  public void updateLogSettings(LogConfig config)
    throws AdminException
  {
    // Targets every machine currently registered in the site.
    updateLogSettings(Arrays.asList(getServerMachines()), config);
  }

  /**
   * Saves the configuration to the config store first, so a store failure aborts before any
   * machine is touched. The configuration is then pushed to each listed machine in parallel with a
   * 120-second limit.
   */
  public void updateLogSettings(List<ServerMachine> list, LogConfig config)
    throws AdminException
  {
    int flag = LogManager.flag;
    List tasks = new ArrayList();

    try {
      ConfigStoreFactory.getConfigStore().putLogConfig(config);
    }
    catch (Exception e) {
      LogCode logCode = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
      this.logger.log(Level.WARNING, logCode, e);
      throw new AdminException(logCode, e);
    }

    // Fallback used when the fully qualified local host name cannot be resolved; each task
    // compares its machine name against this value to decide whether to update in-process.
    String localhost = lookupStrings[7];
    try {
      localhost = IPUtil.getFQLocalHost();
    }
    catch (Exception ignored) {
    }
    for (ServerMachine m : list) {
      tasks.add(new LogSettingsUpdateTask(m, config, localhost));
      if (flag != 0) break;
    }

    if (tasks.size() > 0)
      try {
        List futureList = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS);
        for (Iterator iterator = futureList.iterator(); iterator.hasNext(); ) { Future future = (Future)iterator.next();
          try
          {
            LogSettingsUpdateTask task = 
              (LogSettingsUpdateTask)future.get();

            // A failed update on a remote machine is logged and the machine is marked for
            // synchronization through the server machine manager; a failure on the local machine
            // is neither logged nor marked here.
            if ((task.getException() != null) && 
              (!task.machineName.equalsIgnoreCase(localhost))) {
              this.logger.log(Level.WARNING, 
                AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), 
                task.getException());

              SiteManager.getInstance().getServerMachineManager()
                .setSynchronizeFlag(true, task.machineName);
            }
          }
          catch (Exception ignored)
          {
          }
          if (flag != 0) break;
        } 
      }
      catch (InterruptedException e) {
        this.logger.log(Level.WARNING, 
          AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, e);
      }
  }

  /**
   * Checks the folder locally with LogConfig.isValidLogDir, then asks every other site machine to
   * validate it and AND-s the answers. The local fully qualified host name is removed from the
   * list because it was already checked; that removal uses exact, case-sensitive string equality.
   */
  public boolean validateLogLocation(String logDir)
    throws Exception
  {
    int flag = LogManager.flag;
    boolean isValid = LogConfig.isValidLogDir(logDir);
    if (!isValid) {
      return false;
    }

    ArrayList<String> machineNames = getMachineNames();
    machineNames.remove(IPUtil.getFQLocalHost());

    List tasks = new ArrayList();

    for (String s : machineNames) {
      tasks.add(new LogValidationTask(logDir, s));
      if (flag != 0) break;
    }

    if (tasks.size() > 0) {
      List futureList = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS);

      for (Iterator iterator = futureList.iterator(); iterator.hasNext(); ) { Future future = (Future)iterator.next();
        try {
          isValid = isValid && ((Boolean)future.get()).booleanValue();
        }
        catch (Exception e) {
          isValid = true;
        }
        if (flag != 0)
          break;
      }
    }
    return isValid;
  }

  /**
   * A null machine returns the stored site-wide configuration from the config store. The local
   * machine returns the live configuration from its MXBean, and any other machine is asked through
   * AdminClient.
   */
  public LogConfig getLogSettingsOnMachine(String machine)
    throws Exception
  {
    if (machine == null) {
      return ConfigStoreFactory.getConfigStore().getLogConfig();
    }
    if (machine.equalsIgnoreCase(IPUtil.getFQLocalHost()))
    {
      return LogService.getLogServiceMXBean(null).getConfiguration();
    }

    AdminClient client = getAdminClient(machine);
    return client.getLogSettingsLocal();
  }

  /**
   * Counts files accepted by ErrorReportFilter in a fixed subfolder under logDir/localFQHost/. Any
   * failure, including a missing folder, is returned inside the counter as a message instead of
   * being thrown.
   */
  private ErrorReportsCounter countLocalErrorReports()
    throws Exception
  {
    try
    {
      String logFolder = this.logger.getConfig().getLogDir();

      // Adds a separator only when missing: a logDir without a trailing separator gets one, while
      // one that already ends with it is left unchanged, so the host name is joined correctly.
      if (!logFolder.endsWith(File.separator)) {
        logFolder = logFolder + File.separator;
      }
      String dir = logFolder + IPUtil.getFQLocalHost() + File.separator + 
        lookupStrings[0];
      File file = new File(dir);
      if (!file.isDirectory()) {
        throw new Exception(AgsadminLogCode.ERROR_REP_DIR_MISSING.message());
      }
      long count = 0L;
      File[] reports = file.listFiles(new ErrorReportFilter());
      // listFiles returns null on an I/O error or if the path is not a folder; the count then
      // stays 0.
      if (reports != null) {
        count = reports.length;
      }
      return new ErrorReportsCounter(IPUtil.getFQLocalHost(), count);
    }
    catch (Exception e) {
      return new ErrorReportsCounter(
        IPUtil.getFQLocalHost(), e.getLocalizedMessage());
    }
  }

  /**
   * A null name or the local host name counts in-process; other machines are asked remotely. When
   * ExceptionUtil.contains finds an IOException in a remote failure, an unreachable-node warning
   * is logged and returned as a counter; other exceptions propagate.
   */
  public ErrorReportsCounter countErrorReportsOnMachine(String machine)
    throws Exception
  {
    if ((machine == null) || (machine.equalsIgnoreCase(
      IPUtil.getFQLocalHost()))) {
      return countLocalErrorReports();
    }

    AdminClient client = getAdminClient(machine);
    try {
      ErrorReportsCounter counter = client.countErrorReportsLocal();
      return counter;
    } catch (Exception e) {
      if (ExceptionUtil.contains(e, IOException.class)) {
        LogCode logCode = AgsadminLogCode.NODE_IS_UNREACHABLE.params(machine);
        this.logger.log(Level.WARNING, logCode, new String[0]);
        return new ErrorReportsCounter(machine, logCode.message());
      }
      throw e;
    }
  }

  /**
   * Cleans the local machine synchronously inside the loop, then cleans the other machines in
   * parallel with a 120-second limit. An exception from the local cleanup leaves the method before
   * any remote task runs.
   */
  public void cleanAllLogs()
    throws Exception
  {
    int flag = LogManager.flag;
    ServerMachine[] machines = getServerMachines();

    List cleans = new ArrayList();
    for (ServerMachine m : machines) {
      // With flag 0 the local machine is skipped after its in-process cleanup; otherwise it also
      // gets a remote task.
      addTask: {
        if (m.getMachineName().equalsIgnoreCase(
          IPUtil.getFQLocalHost())) {
          cleanAllLogsLocal();
          if (flag == 0) {
            break addTask;
          }
        }
        cleans.add(new CleanLogsTask(m.getMachineName()));
      }

      if (flag != 0) break;
    }

    // The returned futures are not examined, so outcomes of the remote cleanups are not reported
    // by this method.
    if (cleans.size() > 0)
      CallableUtil.execute(cleans, 120L, TimeUnit.SECONDS);
  }

  /**
   * Deletes log files matched by two patterns under the log home directory, keeping one file name
   * while flag is 0, then asks the log service to reset its current log. AdminExceptions pass
   * through unchanged; any other failure is logged and wrapped in UNABLE_TO_CLEAN_LOGFILES.
   */
  public void cleanAllLogsLocal()
    throws AdminException
  {
    int flag = LogManager.flag;
    try
    {
      File logFolder;
      try {
        logFolder = new File(getLogHomeDir());
      } catch (Exception e) {
        throw e;
      }
      List<File> logFiles = FileUtil.findFiles(logFolder, lookupStrings[5]);

      logFiles.addAll(FileUtil.findFiles(logFolder, lookupStrings[3]));

      // Stays true only if every existing matched file was deleted. A failed delete does not stop
      // the loop; one warning is logged after it.
      boolean cleaned = true;

      for (File file : logFiles) {
        if ((file.getName().equalsIgnoreCase(lookupStrings[4])) && (flag == 0)) {
          continue;
        }
        if (file.exists()) {
          cleaned &= file.delete();
        }
        if (flag != 0) break;
      }

      if (!cleaned) {
        this.logger.log(Level.WARNING, 
          AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES, new String[0]);
      }

      // Without an MXBean the method throws UNABLE_TO_CLEAN_LOGFILES, even though files may
      // already have been deleted.
      LogServiceMXBean mbean = LogService.getLogServiceMXBean();
      if (mbean != null) {
        mbean.resetCurrentLog();
        if (flag == 0) {
          return;
        }
      }
      throw new AdminException(AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES);
    } catch (Exception e) {
      if ((e instanceof AdminException)) {
        throw ((AdminException)e);
      }
      this.logger.log(Level.WARNING, 
        AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES, e);
      throw new AdminException(AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES, e);
    }
  }

  /**
   * Returns null when the site is not configured. Otherwise it looks up the machine and builds a
   * client for its admin URL with an admin token generated anew on every call.
   */
  private AdminClient getAdminClient(String machineName) throws Exception {
    AdminClient client = null;
    SiteManager siteManager = SiteManager.getInstance();
    if (siteManager.isSiteConfigured()) {
      ServerMachine machine = 
        siteManager.getServerMachineManager().getServerMachine(machineName);

      client = 
        new AdminClient(machine.getAdminURL(), 
        AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
    }

    return client;
  }

  public static String getLogHomeDir() throws Exception {
    return PathFinder.getLogHomeDir();
  }

  private ArrayList<String> getMachineNames()
    throws AdminException
  {
    int flag = LogManager.flag;
    ArrayList<String> names = new ArrayList<String>();
    for (ServerMachine m : getServerMachines()) {
      names.add(m.getMachineName());

      if (flag != 0) break; 
    }
    return names;
  }

  private ServerMachine[] getServerMachines() throws AdminException
  {
    return 
      SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
  }

  /**
   * Copies log files matching one pattern from the old folder to the new one, keeping their
   * relative paths, and deletes the old folder only if every copy succeeded. Identical paths
   * return at once, as do paths that differ only in case on Windows.
   */
  public void moveLogs(String oldLogDir, String newLogDir)
  {
    int flag = LogManager.flag;
    if (oldLogDir.equals(newLogDir)) {
      return;
    }
    if ((OSUtil.isWindows()) && (oldLogDir.equalsIgnoreCase(newLogDir)))
      return;
    File oldDir = new File(oldLogDir);
    File newDir = new File(newLogDir);

    List<File> logFiles = FileUtil.findFiles(oldDir, lookupStrings[5]);

    boolean deleteOldFolder = true;

    for (File from : logFiles) {
      if ((from.getName().equalsIgnoreCase(lookupStrings[4])) && (flag == 0)) {
        continue;
      }
      File to = null;
      String filepath = from.getPath();
      // String.replace removes every occurrence of the old folder path in the file path, not only
      // the leading one.
      String newFileRelativePath = filepath.replace(oldDir.getPath(), "");
      int nameChangedIndex = 0;
      to = new File(newDir.getPath() + File.separator + newFileRelativePath);

      // While the target exists, the number just before the marker suffix is raised to find a free
      // name, e.g. a name containing "0"+suffix becomes "1"+suffix, then "2"+suffix. The search
      // starts at 0 and advances one step at a time, so a name without "0"+suffix is never
      // renamed.
      while (to.exists() && newFileRelativePath.contains(Integer.toString(nameChangedIndex) + lookupStrings[6])) {
        newFileRelativePath = newFileRelativePath.replace(Integer.toString(nameChangedIndex) + lookupStrings[6], 
          Integer.toString(nameChangedIndex + 1) + lookupStrings[6]);
        nameChangedIndex++;
        to = new File(newDir.getPath() + File.separator + newFileRelativePath);
        if (flag != 0)
          break;
      }
      // Rebuilt from the new folder's absolute path, so the copy target does not depend on the
      // working directory.
      to = new File(newDir.getAbsolutePath() + File.separator + newFileRelativePath);

      // The mkdirs result is not checked; if the folders cannot be created, the failure shows up
      // as a copy exception.
      to.getParentFile().mkdirs();
      try {
        FileUtil.copyFile(from.getAbsolutePath(), to.getAbsolutePath(), false);
      }
      catch (Exception e) {
        deleteOldFolder = false;
        this.logger.log(
          Level.WARNING, 
          AgsadminLogCode.UNABLE_TO_MOVE_LOGS.params(oldLogDir, to), e);
      }

      if (flag != 0)
      {
        break;
      }
    }
    // Deletes the whole old folder, including files skipped by the name check or not matched by
    // the pattern.
    if (deleteOldFolder) {
      FileUtil.deleteDir(oldLogDir);
    }
  }

  // Decodes the string table used by this class.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length)
      {
        int mask;
        // Each character is XOR-ed with a mask picked by its position modulo 5, so the masks
        // repeat every five characters; results are interned and stored in the same order as the
        // encoded entries.
        switch (index % 5)
        {
        case 0:
          mask = 15;
          break;
        case 1:
          mask = 24;
          break;
        case 2:
          mask = 97;
          break;
        case 3:
          mask = 42;
          break;
        default:
          mask = 127;
        }
        chars[index] = (char)(chars[index] ^ mask);
        index++;
      }
      decoded[n] = new String(chars).intern();
    }
    lookupStrings = decoded;
  }

  /**
   * Collects one response per machine and merges them into a single page. A non-null limit is used
   * as given and a null one falls back to 1000; with flag nonzero the fallback replaces even a
   * given limit.
   */
  public class QueryResponseConsolidator
  {
    private List<LogQueryResponse> responses = new ArrayList();
    private int maxCount;

    public QueryResponseConsolidator(Integer maxCount)
    {
      if (maxCount != null) {
        this.maxCount = maxCount.intValue();
        if (LogManager.flag == 0) {
          return;
        }
      }
      this.maxCount = 1000;
    }

    public void add(LogQueryResponse response)
    {
      this.responses.add(response);
    }

    /**
     * Merges all messages, sorts them by their natural order and keeps at most maxCount. Example:
     * three machines with 400 messages each and a limit of 1000 give 1200, trimmed to the first
     * 1000 with hasMore true; 900 in total are all kept, with hasMore true only if some machine
     * reported more.
     */
    public LogQueryResponse consolidate() {
      int flag = LogManager.flag;
      List messages = new ArrayList();

      boolean hasMore = false;
      for (LogQueryResponse r : this.responses) {
        messages.addAll(r.messages);
        hasMore = (r.hasMore) || (hasMore);
        if (flag != 0) {
          break;
        }
      }

      Collections.sort(messages);
      LogQueryResponse result;
      if (messages.size() > this.maxCount) {
        // subList is a view backed by the sorted list, not a separate copy.
        result = new LogQueryResponse(messages.subList(0, this.maxCount));
        result.messageCount = this.maxCount;
        result.hasMore = true;
      }
      else {
        result = new LogQueryResponse(messages);
        result.messageCount = messages.size();
        result.hasMore = hasMore;
      }
      // Raising the shared flag makes later loops in this class stop after their first pass.
      if (AgsadminLogCode.toggle) {
        flag++;
        LogManager.flag = flag;
      }
      return result;
    }
  }

  /**
   * Accepts names whose lower-cased form ends with either of two suffixes, so the match ignores
   * case; the folder argument is not used.
   */
  private class ErrorReportFilter
    implements FilenameFilter
  {
    private static final String[] lookupStrings;

    private ErrorReportFilter()
    {
    }

    public boolean accept(File file, String name)
    {
      String s = name.toLowerCase();

      return (s.endsWith(lookupStrings[0])) || 
        (s.endsWith(lookupStrings[1]));
    }

    // Decodes the string table used by this filter.
    static
    {
      String[] encoded = { "", "" };
      String[] decoded = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++)
      {
        char[] chars = encoded[n].toCharArray();
        int index = 0;
        while (index < chars.length)
        {
          int mask;
          switch (index % 5)
          {
          case 0:
            mask = 95;
            break;
          case 1:
            mask = 83;
            break;
          case 2:
            mask = 108;
            break;
          case 3:
            mask = 113;
            break;
          default:
            mask = 119;
          }
          chars[index] = (char)(chars[index] ^ mask);
          index++;
        }
        decoded[n] = new String(chars).intern();
      }
      lookupStrings = decoded;
    }
  }

  /**
   * Runs the remote machine's local cleanup through its admin client; any exception surfaces from
   * the future's get.
   */
  private class CleanLogsTask
    implements Callable<Void>
  {
    private String machineName;

    public CleanLogsTask(String machineName)
    {
      this.machineName = machineName;
    }

    public Void call() throws Exception
    {
      LogManager.this.getAdminClient(this.machineName).cleanAllLogsLocal();
      return null;
    }
  }

  /**
   * Queries one machine, in-process when its name equals the local host name ignoring case,
   * otherwise through AdminClient. Every failure is logged as a warning and becomes an empty
   * response, so the consolidator still gets one response per task.
   */
  private class LogQueryTask
    implements Callable<LogQueryResponse>
  {
    private String machineName;
    private LogQueryRequest request;

    public LogQueryTask(String machineName, LogQueryRequest request)
    {
      this.machineName = machineName;
      this.request = request;
    }

    public LogQueryResponse call() {
      try {
        String localhost = "";
        try {
          localhost = IPUtil.getFQLocalHost();
        }
        catch (Exception ignored) {
        }
        if (localhost.equalsIgnoreCase(this.machineName)) {
          return LogManager.this.queryLocal(this.request);
        }

        AdminClient client = LogManager.this.getAdminClient(this.machineName);

        return client.logQueryLocal(this.request);
      } catch (Exception e) {
        LogManager.this.logger.log(Level.WARNING, 
          AgsadminLogCode.UNABLE_TO_QUERY_LOGS_ON_MACHINE.params(this.machineName), 
          e);
      }

      return new LogQueryResponse(new ArrayList());
    }
  }

  /**
   * call returns the task itself, so the caller can read the machine name and any captured
   * exception from the future; exceptions are stored instead of thrown.
   */
  private class LogSettingsUpdateTask
    implements Callable<LogManager.LogSettingsUpdateTask>
  {
    private String machineName;
    private LogConfig config;
    private Exception exception = null;
    private String localHost;
    private static final String lookupString;

    LogSettingsUpdateTask(ServerMachine machine, LogConfig config, String localHost)
    {
      this.machineName = machine.getMachineName();
      this.config = config;
      this.localHost = localHost;
    }

    public Exception getException() {
      return this.exception;
    }

    public LogSettingsUpdateTask call() {
      try {
        // The local machine is updated in-process and, with flag 0, the task returns; with flag
        // nonzero it goes on to the remote update as well.
        if (this.machineName.equalsIgnoreCase(this.localHost)) {
          LogManager.this.updateLogSettingsLocal(this.config);
          if (LogManager.flag == 0) {
            return this;
          }
        }
        LogManager.this.logger.debug(lookupString + 
          this.machineName);

        LogManager.this.getAdminClient(this.machineName)
          .updateLogSettingsLocal(this.config);
      }
      catch (Exception e)
      {
        this.exception = e;
      }

      return this;
    }

    // Decodes the debug message prefix.
    static
    {
      char[] chars = "".toCharArray();
      int index = 0;
      while (index < chars.length)
      {
        int mask;
        switch (index % 5)
        {
        case 0:
          mask = 68;
          break;
        case 1:
          mask = 77;
          break;
        case 2:
          mask = 37;
          break;
        case 3:
          mask = 3;
          break;
        default:
          mask = 48;
        }
        chars[index] = (char)(chars[index] ^ mask);
        index++;
      }
      lookupString = new String(chars).intern();
    }
  }

  /**
   * Asks one remote machine whether it can use the folder; exceptions surface from the future's
   * get.
   */
  private class LogValidationTask
    implements Callable<Boolean>
  {
    private final String logDir;
    private final String machineName;

    private LogValidationTask(String logDir, String machineName)
    {
      this.logDir = logDir;
      this.machineName = machineName;
    }

    public Boolean call() throws Exception {
      AdminClient client = LogManager.this.getAdminClient(this.machineName);
      return Boolean.valueOf(client.validateLogLocationLocal(this.logDir));
    }
  }
}
