/*
 * Keeps the local web server and application server processes alive as a node-agent plugin. start
 * clears pid files, pushes the port numbers to Tomcat, forces the web server up, starts the app
 * server, and then launches a daemon MonitorThread that rechecks both servers and the RMI daemon
 * every checkIntervalMinutes. stop halts the monitor and shuts both servers down in parallel on
 * LatchThreads joined by a CountDownLatch, killing pid-file processes if they time out.
 * webServerLock serializes web server start and stop, and machineLock does the same for app server
 * start and stop, across the monitor thread and stop callers. The shared static legacyMode flag
 * switches several paths to early returns, extra warnings or fall-throughs.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.plugins.helpers.WebServerAvailability;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.RMIUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class ProcessMonitor implements NodeAgentPlugin
{
  private static final long LOCK_TIMEOUT_MS = 20000L;
  private static final String PLUGIN_NAME;
  private static final String INTERVAL_PROPERTY_KEY;
  private static final long DEFAULT_INTERVAL_MINUTES = 10L;
  private static final int DEFAULT_HTTP_PORT;
  /**
   * Starts at the Tomcat port read at class load; refreshPortNumbers overwrites it before every
   * availability check.
   */
  private int httpPort = DEFAULT_HTTP_PORT;
  private static final int DEFAULT_HTTPS_PORT;
  private int httpsPort = DEFAULT_HTTPS_PORT;

  private Logger logger = null;
  /**
   * Interval in minutes, overridable in load; MonitorThread multiplies it by 60000 to get its
   * sleep in milliseconds.
   */
  private long checkIntervalMinutes = DEFAULT_INTERVAL_MINUTES;
  private MonitorThread monitorThread = null;

  private Object webServerLock = new Object();
  private Object machineLock = new Object();

  private boolean serverStartPending = false;
  // control-flow flag; toggled on construction depending on AgsadminLogCode
  public static boolean legacyMode;

  private static final String[] LOOKUP_STRINGS;
  /**
   * Class initialization fills the name, key and lookup table through decode, and captures the
   * Tomcat HTTP and HTTPS ports as they are configured when the class loads.
   */
  static
  {
    PLUGIN_NAME = decode("", 69, 8, 9, 22, 20);
    INTERVAL_PROPERTY_KEY = decode("", 69, 8, 9, 22, 20);

    String[] strings = new String[10];
    strings[0] = decode("", 69, 8, 9, 22, 20);
    strings[1] = decode("", 69, 8, 9, 22, 20);
    strings[2] = decode("", 69, 8, 9, 22, 20);
    strings[3] = decode("", 69, 8, 9, 22, 20);
    strings[4] = decode("", 69, 8, 9, 22, 20);
    strings[5] = decode("", 69, 8, 9, 22, 20);
    strings[6] = decode("", 69, 8, 9, 22, 20);
    strings[7] = decode("", 69, 8, 9, 22, 20);
    strings[8] = decode("", 69, 8, 9, 22, 20);
    strings[9] = decode("", 69, 8, 9, 22, 20);
    LOOKUP_STRINGS = strings;

    DEFAULT_HTTP_PORT = TomcatUtil.getHttpPortNumber();
    DEFAULT_HTTPS_PORT = TomcatUtil.getHttpsPortNumber();
  }

  public ProcessMonitor()
  {
    // The flip happens on every construction while invertFlags is set, so constructing two
    // instances restores the original value of this shared static.
    boolean flag = legacyMode;
    if (AgsadminLogCode.invertFlags) {
      legacyMode = !flag;
    }
  }

  // XOR-decodes a string with a repeating five-value key
  private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4)
  {
    // Each character is XORed with the key chosen by its index modulo 5, so index 7 uses k2. The
    // result is interned, so equal decoded values share one instance.
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
      case 0:
        key = k0;
        break;
      case 1:
        key = k1;
        break;
      case 2:
        key = k2;
        break;
      case 3:
        key = k3;
        break;
      default:
        key = k4;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }

  public String getName()
  {
    return PLUGIN_NAME;
  }

  public void load(Map<String, String> config, NodeAgentContext context)
    throws NodeAgentException
  {
    this.logger = context.getLogger();
    // With no entry the interval stays at 10 minutes; a non-numeric value makes Long.parseLong
    // throw NumberFormatException out of load.
    if (config.containsKey(INTERVAL_PROPERTY_KEY)) {
      this.checkIntervalMinutes = Long.parseLong(config.get(INTERVAL_PROPERTY_KEY));
    }
  }

  public void install()
    throws NodeAgentException
  {
  }

  public void start()
    throws NodeAgentException
  {
    try {
      // Pid files left by an earlier run are removed before any process is started.
      deletePidFiles();
      String machineName = IPUtil.getFQLocalHost();
      try {
        try {
          // A failure to write the port numbers is ignored, so the web server start is still
          // attempted.
          TomcatUtil.updatePortNumbers(this.httpPort, this.httpsPort);
        }
        catch (Exception e)
        {
        }

        // forceStart makes the start unconditional; if it fails, start returns here, so neither
        // the app server nor the monitor thread is started.
        ensureWebServerRunning(true);
      }
      catch (Exception e)
      {
        this.logger.log(Level.SEVERE, NodeAgentLogCode.WEB_SERVER_START_FAILED, e);
        return;
      }

      try
      {
        // With false, the app server starts whenever the site is ready; a failure is only logged
        // and monitoring still begins.
        startAppServer(false);
      }
      catch (Exception e) {
        this.logger.log(Level.SEVERE, NodeAgentLogCode.APP_SERVER_START_FAILED.params(new Object[] { machineName }), e);
      }

      this.monitorThread = new MonitorThread();
      this.monitorThread.start();
    }
    catch (Exception e) {
      // Any other failure, such as the host name lookup, is only debug-logged, so start never
      // throws.
      this.logger.debug(e.getLocalizedMessage());
    }
  }

  public void stop()
    throws NodeAgentException
  {
    System.out.println(LOOKUP_STRINGS[2]);

    try
    {
      // This only sets a flag without interrupting, so a sleeping monitor thread exits at its next
      // check.
      if (this.monitorThread != null) {
        this.monitorThread.stopThread();
      }
      Runnable webShutdown = new Runnable()
      {
        @Override
        public void run()
        {
          try {
            ProcessMonitor.this.stopWebServer();
          }
          catch (Exception e) {
            ProcessMonitor.this.logger.log(Level.WARNING, NodeAgentLogCode.WEB_SERVER_STOP_FAILED, e);
          }
        }
      };
      Runnable appShutdown = new Runnable()
      {
        @Override
        public void run()
        {
          try {
            ProcessMonitor.this.stopAppServer();
          }
          catch (Exception e) {
            ProcessMonitor.this.logger.log(Level.WARNING, NodeAgentLogCode.APP_SERVER_STOP_FAILED, e);

            // The rethrow reaches LatchThread.run, whose catch skips countDown, so the latch
            // cannot reach zero and the await below times out.
            throw new RuntimeException(e);
          }
        }
      };
      // The count of 2 matches the two shutdown tasks; each task counts down only when it
      // completes normally.
      CountDownLatch latch = new CountDownLatch(2);
      Thread threadWeb = new LatchThread(webShutdown, latch);
      Thread threadApp = new LatchThread(appShutdown, latch);
      threadWeb.start();
      threadApp.start();

      // If both tasks have not finished within 10 units of THREAD_KILL_WAIT_TIME_UNITS, processes
      // listed in the pid files are killed.
      if (!latch.await(10L, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS)) {
        this.logger.log(Level.VERBOSE, NodeAgentLogCode.FORCED_TERMINATING_PROCESSES, new String[0]);
        ProcessUtil.killProcessesFromPidFiles();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new NodeAgentException(e);
    }
    finally {
      try {
        // Cleanup runs whether shutdown succeeded or not. On Windows, three processes named in the
        // lookup table are killed, and errors here are swallowed so the original exception still
        // propagates.
        if (OSUtil.isWindows())
        {
          ProcessUtil.kill(LOOKUP_STRINGS[0], null);

          ProcessUtil.kill(LOOKUP_STRINGS[1], null);

          ProcessUtil.kill(LOOKUP_STRINGS[3], null);
        }

        deletePidFiles();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  public void uninstall()
    throws NodeAgentException
  {
  }

  public boolean isPeriodicTask()
  {
    return false;
  }

  public long getPeriodicInterval()
  {
    return 0L;
  }

  private void ensureWebServerRunning(boolean forceStart)
    throws Exception
  {
    // legacyMode is read once, so a flip during the call does not change this call's path.
    boolean flag = legacyMode;

    refreshPortNumbers();
    ConfigStore store = getConfigStore();
    SecurityConfig securityConfig = null;
    if (store != null) {
      securityConfig = store.getSecurityConfig();
    }
    boolean httpPortAvailable = IPUtil.isPortAvailable(this.httpPort);
    // A non-positive HTTPS port counts as unavailable without probing it.
    boolean httpsPortAvailable = (this.httpsPort > 0) && (IPUtil.isPortAvailable(this.httpsPort));
    WebServerAvailability portAvailability = new WebServerAvailability(httpPortAvailable, httpsPortAvailable);
    // Without forceStart, WebServerAvailability decides from the two port results and the security
    // config, which is null when no config store could be obtained.
    if ((forceStart) || (portAvailability.shouldStartWebServer(securityConfig)))
    {
      this.serverStartPending = false;
      if (forceStart) {
        this.logger.debug(LOOKUP_STRINGS[8]);
        if (flag) {
          this.logger.log(Level.WARNING, NodeAgentLogCode.STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED.params(new Object[] { LOOKUP_STRINGS[7] }), new String[0]);
        }
      }
      else
      {
        this.logger.log(Level.WARNING, NodeAgentLogCode.STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED.params(new Object[] { LOOKUP_STRINGS[7] }), new String[0]);
      }

      synchronized (this.webServerLock) {
        WebServerUtil.startServer();
      }
      this.logger.log(Level.INFO, NodeAgentLogCode.WEB_SERVER_START_SUCCEEDED, new String[0]);

      // Outside legacy mode a successful start ends here; in legacy mode control continues to the
      // forceStart check below.
      if (!flag) {
        return;
      }
    }

    // A forced call reaches this point only in legacy mode, because the block above always runs
    // when forceStart is true. The error names the HTTPS port when SSL is enabled and the HTTP
    // port otherwise.
    if (forceStart) {
      if ((securityConfig != null) && (securityConfig.isSslEnabled()))
      {
        throw new NodeAgentException(NodeAgentLogCode.WEB_SERVER_PORT_IN_USE.params(new Object[] { Integer.valueOf(this.httpsPort) }).message());
      }

      throw new NodeAgentException(NodeAgentLogCode.WEB_SERVER_PORT_IN_USE.params(new Object[] { Integer.valueOf(this.httpPort) }).message());
    }
  }

  private ConfigStore getConfigStore()
  {
    ConfigStore cs = null;
    try {
      // Any exception yields null, and callers treat null as having no security config.
      cs = ConfigStoreFactory.getConfigStore();
    } catch (Exception ignored) {
    }
    return cs;
  }

  private void refreshPortNumbers()
  {
    // When connected, the current Tomcat ports are kept, except in legacy mode, which falls
    // through and resets them to the class-load defaults; when not connected, the defaults are
    // used.
    if (ConfigStoreFactory.isConnected()) {
      this.httpPort = TomcatUtil.getHttpPortNumber();
      this.httpsPort = TomcatUtil.getHttpsPortNumber();

      if (!legacyMode) return;
    }
    this.httpPort = DEFAULT_HTTP_PORT;
    this.httpsPort = DEFAULT_HTTPS_PORT;
  }

  private void stopWebServer() throws Exception
  {
    this.logger.debug(LOOKUP_STRINGS[9]);
    System.out.println(LOOKUP_STRINGS[9]);
    synchronized (this.webServerLock) {
      WebServerUtil.stopServer();
    }
    this.logger.log(Level.INFO, NodeAgentLogCode.WEB_SERVER_STOP_SUCCEEDED, new String[0]);
  }

  private ServerMachine stopAppServer() throws Exception
  {
    // Holding machineLock stops a stop from overlapping a start made by the monitor thread.
    synchronized (this.machineLock) {
      SiteManager siteManager = SiteManager.getInstance();
      // The method returns null when the site is not ready, when this host has no registered
      // machine, or on AdminException.
      if (!siteManager.isSiteReady()) return null;

      String machineName = IPUtil.getFQLocalHost();
      ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
      ServerMachine localMachine = serverMachineManager.getServerMachine(machineName);
      if (localMachine == null) {
        return null;
      }
      ConfigStore configStore = serverMachineManager.getConfigStore();
      try
      {
        this.logger.debug(LOOKUP_STRINGS[6]);

        // The config-store lock is held for up to 20000 ms so the stop does not race other changes
        // to this machine; the finally block releases it on every path.
        configStore.acquireServerMachineLock(machineName, 20000L);

        serverMachineManager.stopServerMachineLocal(false);

        this.logger.log(Level.INFO, NodeAgentLogCode.APP_SERVER_STOP_SUCCEEDED, new String[0]);
        return localMachine;
      }
      catch (AdminException e) {
        this.logger.debug(e.getLocalizedMessage());
        return null;
      } finally {
        configStore.releaseServerMachineLock(machineName);
      }
    }
  }

  private ServerMachine startAppServer(boolean checkRealTimeState) throws Exception
  {
    synchronized (this.machineLock) {
      SiteManager siteManager = SiteManager.getInstance();
      if (!siteManager.isSiteReady()) return null;

      ServerMachineConfig config = ServerMachineConfigurator.getServerMachineConfig();
      if (config == null) return null;

      SiteManager site = SiteManager.getInstance();
      ServerMachineManager serverMachineManager = site.getServerMachineManager();

      // Refreshing from the store makes the machine and cluster lookups below reflect the current
      // site configuration.
      serverMachineManager.refresh(siteManager.getConfigStore());

      String machineName = config.getMachineName();
      ServerMachine localMachine = serverMachineManager.getServerMachine(machineName);

      // A machine that belongs to no cluster is never started.
      if (SiteManager.getInstance().getClusterManager().getClusterForMachine(machineName) == null) {
        return null;
      }
      // The unchecked start path is used at plugin start, where the server is started regardless
      // of its recorded state.
      if (!checkRealTimeState) {
        this.logger.debug(LOOKUP_STRINGS[4]);

        serverMachineManager.startServerMachineLocal(true);

        return localMachine;
      }

      Status status = serverMachineManager.getServerMachineStatus(machineName);

      // The monitor only acts when the configured state is STARTED and the real-time state is
      // STOPPED.
      switch (status.getConfiguredState()) {
      case STARTED:
        if (status.getRealTimeState() != State.STOPPED) break;

        ConfigStore configStore = serverMachineManager.getConfigStore();
        try
        {
          configStore.acquireServerMachineLock(machineName, 20000L);

          // The status is read again under the store lock, so a change made between the first
          // check and lock acquisition is honored before restarting.
          status = serverMachineManager.getServerMachineStatus(machineName);

          switch (status.getConfiguredState()) {
          case STARTED:
            if (status.getRealTimeState() != State.STOPPED) break;

            this.logger.log(Level.WARNING, NodeAgentLogCode.STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED.params(new Object[] { LOOKUP_STRINGS[5] }), new String[0]);
            serverMachineManager.startServerMachineLocal(true);

            this.logger.log(Level.INFO, NodeAgentLogCode.APP_SERVER_START_SUCCEEDED, new String[0]);
          }
        }
        catch (AdminException e) {
          this.logger.debug(e.getLocalizedMessage());
          return null;
        } finally {
          configStore.releaseServerMachineLock(machineName);
        }
      }

      // The machine is returned even when no restart was needed, which lets MonitorThread go on to
      // its RMI check; it is null if this machine is not registered.
      return localMachine;
    }
  }

  private void deletePidFiles()
  {
    boolean flag = legacyMode;

    try
    {
      File pids = new File(PathFinder.getPidsDir(false));
      // listFiles returns null for a missing directory, and the resulting exception is swallowed
      // by the catch below.
      for (File child : pids.listFiles()) {
        child.delete();

        // In legacy mode only the first listed file is deleted.
        if (flag) return;
      }
    }
    catch (Exception ignored)
    {
    }
  }

  private class LatchThread extends Thread {
    private CountDownLatch latch = null;
    private static final String THREAD_NAME;
    static
    {
      THREAD_NAME = ProcessMonitor.decode("", 92, 89, 74, 71, 4);
    }

    private LatchThread(Runnable runnable, CountDownLatch latch) {
      super(runnable);
      this.latch = latch;
      // As a daemon, a hung shutdown task does not keep the JVM alive.
      setDaemon(true);
      setName(THREAD_NAME);
    }

    @Override
    public void run()
    {
      try {
        super.run();
        // countDown runs only when the runnable returns normally, so a failed task leaves the
        // latch to time out.
        this.latch.countDown();
      } catch (Exception ignored) {
      }
    }
  }

  private class MonitorThread extends Thread
  {
    /**
     * volatile so the flag set by stopThread on the stopping thread is seen by this loop.
     */
    private volatile boolean stopRequested = false;

    private static final String[] LOOKUP_STRINGS;
    static
    {
      String[] strings = new String[2];
      strings[0] = ProcessMonitor.decode("", 113, 66, 10, 53, 36);
      strings[1] = ProcessMonitor.decode("", 113, 66, 10, 53, 36);
      LOOKUP_STRINGS = strings;
    }

    private MonitorThread()
    {
      setName(LOOKUP_STRINGS[0]);
      setDaemon(true);
    }

    public void stopThread() {
      this.stopRequested = true;
    }

    @Override
    public void run()
    {
      // The flag is captured once at thread start and governs the whole loop.
      boolean flag = ProcessMonitor.legacyMode;

      try
      {
        while (!this.stopRequested)
          try {
            // Sleeping first means the first check comes one full interval after start; at the
            // default of 10 minutes that is 600000 ms.
            Thread.sleep(ProcessMonitor.this.checkIntervalMinutes * 60L * 1000L);

            // The stop flag is rechecked after each blocking step so a requested stop does not
            // trigger a restart.
            if (this.stopRequested) {
              return;
            }

            ensureWebServerRunning(false);

            if (this.stopRequested) {
              return;
            }

            ServerMachine machine = startAppServer(true);

            if (this.stopRequested) {
              return;
            }
            // The RMI daemon is checked only when startAppServer returned a machine; its port
            // comes from the RMI properties, and it is started if not already running.
            if (machine != null) {
              Properties rmiProps = RMIUtil.readRMIProperties();
              if ((rmiProps != null) && (rmiProps.containsKey(LOOKUP_STRINGS[1])))
              {
                int port = Integer.parseInt(rmiProps.getProperty(LOOKUP_STRINGS[1]));
                if (!RMIUtil.isRMIDRunning(port))
                  RMIUtil.startRMID(port);
              }
            }
          }
          catch (Exception e)
          {
            ProcessMonitor.this.logger.debug(e);

            // An InterruptedException leaves the loop through the outer catch and ends the thread.
            if ((e instanceof InterruptedException)) {
              throw e;
            }

            // In legacy mode any other failure ends monitoring; otherwise the loop sleeps and
            // tries again.
            if (flag) {
              return;
            }
          }
      }
      catch (InterruptedException ignored)
      {
      }
      catch (Exception ignored)
      {
      }
    }
  }
}
