/*
 * Node agent startup hook that renames this server machine in the site when the name saved in the
 * local machine config no longer belongs to this host. beforeStart runs needsRename, captures the
 * old name, deletes the local machine-config file and asks the ServerMachineManager to rename the
 * machine to the fully qualified local host name. afterStart then logs a warning with the old and
 * new names. The renamed and oldMachineName fields carry the result from beforeStart to afterStart
 * on the same instance.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

public class AutomaticMachineRenameObserver implements NodeAgentObserver {
  private boolean renamed = false;
  private String oldMachineName = null;
  private Logger logger;

  public String getName() {
    return this.getClass().getSimpleName();
  }
  
  public void load(Map<String, String> initProps, NodeAgentContext context) throws NodeAgentException 
  {
    logger = context.getLogger();
  }
  
  public void install() throws NodeAgentException {}

  private static final String logTag = "".intern();
  public boolean beforeStart() throws NodeAgentException {
    try {
      if (needsRename()) {
        this.renamed = true;
        // The old name must be read before deleteMachineConfig removes the file it comes from.
        this.oldMachineName = getServerMachineConfig().getMachineName();
        deleteMachineConfig();
        getServerMachineManager().renameServerMachine(oldMachineName, IPUtil.getFQLocalHost());
      }
    }
    catch (Exception e) {
      // On AWS the failure is only logged and startup goes on; elsewhere it is wrapped and thrown
      // as a NodeAgentException.
      StartupLogger.error(logTag, e);
      if (NodeAgentContext.isRunningOnAWS());
      else throw new NodeAgentException(e);
    }
    // Returns true whenever no exception escapes, whether or not a rename took place.
    return true;
  }
  public void afterStart() throws NodeAgentException { if (renamed) {
    // Failures while logging the warning are ignored, so logging can't break startup after a
    // rename has already happened.
    try { logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_NAME_CHANGED.params(this.oldMachineName, IPUtil.getFQLocalHost()), new String[0]); } catch(Exception e) { }
    }
  }
  
  public void beforeStop() throws NodeAgentException {}
  public void afterStop() throws NodeAgentException {}
  public void beforeUninstall() throws NodeAgentException {}
  public void afterUninstall() throws NodeAgentException {}
  public void upgrade() throws NodeAgentException {}
  
  /**
   * A rename is considered only when the config store is connected, a local machine config exists
   * and the store holds a machine under that name. It is then needed if the name is not a valid
   * host, or if it is missing from this host's names and its resolved IP is also missing from this
   * host's IPs. Example: a saved name that resolves to an address not on this machine triggers a
   * rename, while a valid name listed among the local names never does.
   */
  private boolean needsRename() throws Exception {    
    boolean needsRename = false;
    boolean connectedToDB = isConfigStoreConnected();    
    if (connectedToDB) {
      ServerMachineConfig machineConfig = this.getServerMachineConfig();      
      if (machineConfig != null) {
        String machineName = machineConfig.getMachineName();
        ServerMachine machine = this.getServerMachine(machineName);                
        if (machine != null 
              ) {   
          List<String> possibleNamesForLocalhost = getAllNamesForLocalHost();        
          List<String> possibleIPsForLocalhost = getAllIPsForLocalHost();        

          if (!IPUtil.isValidHost(machineName) ||
                (!possibleNamesForLocalhost.contains(machineName) && !possibleIPsForLocalhost.contains(IPUtil.getIPFromHost(machineName)))
                )
            needsRename = true;    
        }
      }
    }
    return needsRename;
  }
  
  /**
   * Each of these delegates to a static lookup; as protected instance methods they can be replaced
   * by a subclass.
   */
  protected ServerMachineManager getServerMachineManager() throws AdminException { return SiteManager.getInstance().getServerMachineManager(); }  
  protected void deleteMachineConfig() throws Exception { ServerMachineConfigurator.deleteMachineConfig();  }
  protected List<String> getAllIPsForLocalHost() throws Exception { return IPUtil.getAllIPsForLocalHost();  }
  protected List<String> getAllNamesForLocalHost() throws Exception { return IPUtil.getAllNamesForLocalHost();  }
  protected ServerMachine getServerMachine(String name) throws Exception { return ConfigStoreFactory.getConfigStore().getServerMachine(name);  }
  protected ServerMachineConfig getServerMachineConfig() throws AdminException { return ServerMachineConfigurator.getServerMachineConfig(); }
  protected boolean isConfigStoreConnected() { return ConfigStoreFactory.isConnected(); }

}
