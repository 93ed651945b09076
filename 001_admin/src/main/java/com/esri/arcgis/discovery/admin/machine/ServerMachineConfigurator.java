/*
 * Sets up the local server machine's configuration and keeps it in the file named by
 * MACHINE_CONFG_FILE under the etc directory. configure checks that the machine name is this host,
 * stamps the platform, fills in ports through assignPorts and writes the file. initializeAppServer
 * lets AppServer configure the machine, then writes the file again so it reflects that change. The
 * file holds the config store's plain JSON form, written by writeMachineConfig and read back by
 * readServerMachineConfig, and getServerMachineConfig turns a missing file into null rather than
 * an error.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServerMachineConfigurator {
	public static final String MACHINE_CONFG_FILE = "machine-config.xml";
	private static Logger logger = LoggerFactory.getAdminLogger();

	public static void configure(ServerMachineConfig machine, Set<Integer> portsToExclude) throws AdminException {
		Args.checkForNull(machine);
		// A null exclusion set means no extra ports are excluded; the empty set lets the contains
		// checks in assignPorts skip any null handling.
		if (portsToExclude == null)
			portsToExclude = new HashSet<>();

		try {
			// Only the host named in the config may be configured here; any other name fails
			// before any port is probed or the file is touched.
			if (!IPUtil.isLocalHost(machine.getMachineName()))
				throw new Exception(AgsadminLogCode.MACHINE_NOT_LOCAL.params(machine.getMachineName()).message());
			machine.setPlatform(IPUtil.getPlatformString());
			Map<String,Integer> ports = ServerMachineConfigurator.assignPorts(machine, portsToExclude);
			machine.setAllPorts(ports);
			writeMachineConfig(machine); 					
		} catch (Exception e) {
			LogCode code = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(machine.getMachineName());
			logger.log(Level.SEVERE, code, e); 
			throw new AdminException(code, e);		
		}						
	}

	public static void initializeAppServer(ServerMachineConfig machine, String user, String pwd) throws AdminException
	{		                                             
		try {
			AppServer.getInstance().configure(machine, user, pwd);
			writeMachineConfig(machine); 		
		} catch (Exception e) {
			LogCode code = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(machine.getMachineName());
			logger.log(Level.SEVERE, code, e); 
			throw new AdminException(code, e);		
		}		
	}

	public static ServerMachineConfig getServerMachineConfig() throws AdminException
	{  
		try {
			return readServerMachineConfig();
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {			
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);  
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
		}
	}

	public static void deleteMachineConfig() throws Exception {
		String path = PathFinder.getEtcDir(true) + File.separator + MACHINE_CONFG_FILE;
		File f = new File(path);
		// Deleting a file that doesn't exist is not an error; only a failed delete of an existing
		// file throws.
		if (f.exists())
			if (!f.delete())
				throw new Exception(AgsadminLogCode.DEL_MACHINE_CONF_FAIL.params(path).message());
	}

	/**
	 * Ports already named in the config are kept, but each must be free and not excluded. Each
	 * missing name takes the lowest port from start up to the upper bound that is free, not
	 * excluded and not already in the map, and start then moves past it. Example: with a range of
	 * 4000 to 4010 and 4000 taken, the first missing name gets 4001 and the next search begins at
	 * 4002. With singleIteration set, only the port at start is tried and the method returns after
	 * the first missing name, so a busy start port fails at once.
	 */
	private static Map<String,Integer> assignPorts(ServerMachineConfig machine, Set<Integer> portsToExclude) throws Exception {
		boolean singleIteration = ServerMachine.singleIterationFlag;		  			
		Map<String, Integer> ports = machine.getAllPorts();
		int start = machine.getPortRangeLowerBound();

		for (String portName : ServerMachineConfig.getAllPortNames()) {
			if (ports.containsKey(portName)) { 
				int port = ports.get(portName);
				if (!IPUtil.isPortAvailable(port) || portsToExclude.contains(port))
					throw new Exception(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(port).message());
			}
			else {
				boolean found = false;
				for (int i=start; i<=machine.getPortRangeUpperBound(); i++) {
					// containsValue stops two names from getting the same port, even when a preset
					// port lies inside the range.
					if (IPUtil.isPortAvailable(i) && !portsToExclude.contains(i) && !ports.containsValue(i)) {
						ports.put(portName,i);	   			
						found = true;
						start = i + 1;
						if(!singleIteration)
							break;
					}
					if(singleIteration)
						break;
				}
				if (!found)
					throw new Exception(AgsadminLogCode.PORT_UPPER_BOUND_REACHED.message());
				if(singleIteration)
					return ports;
			}
		}
		return ports;
	}

	public static void writeMachineConfig(ServerMachineConfig machine) throws Exception
	{
		// Kept in the config store's plain form: toXML's element names are hidden (empty), and an XML
		// element can't have an empty name.
		String path = PathFinder.getEtcDir(true) + File.separator + MACHINE_CONFG_FILE;
		FileUtil.writeStringToFile(path, FSConfigStore.toPlainJSON(machine).toString(), true);
	}

	private static ServerMachineConfig readServerMachineConfig() throws Exception
	{  
		String path = PathFinder.getEtcDir(true) + File.separator + MACHINE_CONFG_FILE;
		File file = new File(path);
		if (!file.exists()) 
			throw new FileNotFoundException(AgsadminLogCode.MACHINE_CONFIG_FILE_MISSING.params(path).message());
		// The file text is parsed as JSON and rebuilt through the config store's plain-JSON
		// reader, matching what writeMachineConfig wrote.
		return FSConfigStore.fromPlainJSON(new JSONObject(FileUtil.readFileAsString(path)));
	} 
}
