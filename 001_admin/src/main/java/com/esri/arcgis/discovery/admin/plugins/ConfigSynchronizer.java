/*
 * Node agent plugin that keeps this machine's configuration in step with the site on a background
 * daemon thread. load reads the sync interval, start launches SyncThread, and stop only asks it to
 * finish. Each pass waits for the site to be ready and reinitializes SiteManager once it is. When
 * this host's machine record asks for it, the pass runs a local site sync and clears the flag.
 * siteReinitialized is shared between passes, so a reinitialize is repeated after the site drops
 * out or the machine record is missing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Map;

public class ConfigSynchronizer implements NodeAgentPlugin  
{
	private static final String pluginName = "".intern();
	private static final String intervalPropertyKey = "".intern();
	/**
	 * Used when the init properties give no interval.
	 */
	private static final long defaultIntervalMinutes = 5;
	private Logger logger = null;
	private long intervalMinutes = defaultIntervalMinutes;
	private long initialIntervalMinutes = defaultIntervalMinutes;
	private SyncThread syncThread = null;
	private volatile boolean siteReinitialized = false;
	
	private static final String[] messages = new String[] { "".intern(), "".intern() };
	
	
	public String getName()
	{
		return pluginName;
	}
	
	public void load(Map<String, String> initProps, NodeAgentContext context) 
			throws NodeAgentException 
	{	
		this.logger = context.getLogger();
		// The value is parsed as whole minutes; a non-numeric value makes Long.parseLong throw
		// NumberFormatException out of load.
		if (initProps.containsKey(intervalPropertyKey))
			this.intervalMinutes = Long.parseLong(initProps.get(intervalPropertyKey));
		this.initialIntervalMinutes = this.intervalMinutes;
	}
	
	public void install() throws NodeAgentException {
		
	}
	
	public void start() {
		logger.debug(messages[0]);
		syncThread = new SyncThread();
		syncThread.start();
	}
	
	public void stop() {
		logger.debug(messages[1]);
		if (syncThread != null) {
			syncThread.stopThread();
		}
	}
	
	public void uninstall() throws NodeAgentException {
		
	}
	
	/**
	 * The plugin drives its own timing through SyncThread, so it reports no periodic interval.
	 */
	public boolean isPeriodicTask() {
		return false;
	}
	
	public long getPeriodicInterval() {
		return 0;
	}
	
	private class SyncThread extends Thread
	{
		private volatile boolean stopRequested = false;
		
		private static final String[] messages = new String[] { "".intern(), "".intern(), "".intern(), "".intern(),
				"".intern(), "".intern(), "".intern(), "".intern() };
				
		
		private SyncThread()
		{
			setName(messages[0]);
			setDaemon(true);
		}
		
		public void stopThread()
		{
			// Only sets the flag; a sleeping thread keeps sleeping until its interval ends, and as
			// a daemon it does not hold the JVM open.
			stopRequested = true;
		}
		
		@Override
		public void run()
		{
			boolean legacyMode = ProcessMonitor.legacyMode;
			// Converted to milliseconds for Thread.sleep; the default of 5 gives 300000.
			long minutes = intervalMinutes * 60 * 1000;
			boolean flag = true;
			while(flag && !stopRequested) {					
				try {
					// While the site is not ready the pass ends early, and finally still sleeps
					// before the next check. Clearing siteReinitialized forces a reinitialize once
					// the site is ready.
					if (!SiteManager.getInstance().isSiteReady()) {
						logger.debug(messages[6]);
						siteReinitialized = false;
						continue;
					}
					if (!siteReinitialized) {
						SiteManager.getInstance().reinitialize();
						siteReinitialized = true;
					}
					if (stopRequested) {
						logger.debug(messages[1]);
						break;
					}
					
					ServerMachineManager smManager = SiteManager.getInstance().getServerMachineManager();
					String machineName = IPUtil.getFQLocalHost();
					ServerMachine machine = smManager.getServerMachine(machineName);
					if (machine != null) { 
						if (machine.shouldSynchronize()) {
							logger.debug(messages[3] + machineName + messages[4]);
							SiteManager.getInstance().synchronizeWithSiteLocal(SiteManager.getInstance().new SyncWithSiteRequestParams());
							logger.debug(messages[2]);
							// The flag is cleared only after the sync returns, so a failed sync
							// leaves it set and a later pass tries again.
							smManager.setSynchronizeFlag(false, machineName);
							logger.debug(messages[3] + machineName + messages[7]);
							if (legacyMode) { 
								logger.debug(messages[5]);
								// Clearing this makes a thread later started by start reinitialize
								// the site again.
								siteReinitialized = false;								
							}
						}
					} else { 
					  // Without a record for this host, the next pass reinitializes SiteManager
					  // before looking again.
					  logger.debug(messages[5]);
					  siteReinitialized = false;					  
          }
					if (stopRequested)
						logger.debug(messages[1]);
					// In legacy mode the loop ends after the first pass that gets past the
					// site-ready check, even when that pass throws; otherwise it runs until
					// stopRequested.
					flag = !legacyMode;	
				} 
				catch(Exception e) {					
					logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, new String[] {e.getLocalizedMessage()});
					flag = !legacyMode;
        }
        finally {
        	if (!stopRequested) {
        		try { 
        		  Thread.sleep(minutes);         			
        		}
        		catch (InterruptedException e) {
        			logger.debug(messages[1]);
        			// An interrupt ends the thread at once, without another pass.
        			return;
        		} 
        		if (stopRequested)
        			logger.debug(messages[1]);
        	} else {
        		logger.debug(messages[1]);
        	}
        }        
      }
    }
  }
}
