package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * This class represents all the data required for a server machine
 * that will be part of ArcGIS Server site. Objects of this class will
 * be used internally to create the ArcGIS Server site on this machine.
 *
 */
public class ServerMachine
{
	//machine JSON object data
	//{
	//		"machineName": <Server Machine Name>,
	//		"adminURL": <Admin URL>,
	//		"configuredState": <Configured State (STARTED or STOPPED) default STOPPED>,
	//		"newMachineName": <New Server Machine Name>,
	//		"synchronize": <Whether Machine Configuration (certificates) needs to be synchronized with the site (true/false)>
	//}
	public static final String MACHINES = "machines";
	public static final String MACHINE = "machine";
	public static final String MACHINE_NAME = "machineName";
	public static final String ADMIN_URL = "adminURL";
	public static final String CONFIGURED_STATE = "configuredState";
	public static final String NEW_MACHINE_NAME = "newMachineName";
	public static final String SYNCHRONIZE = "synchronize";


	//name of the machine to be added
	private String machineName = null;

	//admin URL of the machine to be added
	private String adminURL = null;

	//Configured State
	private State configuredState = State.STOPPED;

	//Whether to synchronize the machine configuration with the site
	private boolean synchronize = false;

	//when true, the port loops stop after their first iteration
	public static boolean singleIterationFlag = false;
	
	/**
	 * Constructor
	 * @param machineName name of server machine
	 */
	public ServerMachine(String machineName)
	{
		Args.checkForNull("machineName", machineName);
		this.machineName = machineName;
	}

	/**
	 * Set/change machine name
	 * @param newMachineName new name of the machine
	 */
	public void setMachineName(String newMachineName)
	{
		this.machineName = newMachineName;
	}

	/**
	 * Get machine name
	 * @return name of the machine
	 */
	public String getMachineName()
	{
		return machineName;
	}

	/**
	 * Get admin URL
	 * @return admin URL
	 */
	public String getAdminURL()
	{
		return adminURL;
	}

	/**
	 * Set admin URL
	 * @param adminURL
	 */
	public void setAdminURL(String adminURL)
	{
		this.adminURL = adminURL;
	}

	/**
	 * Get the last configured state of this machine
	 * @return
	 */
	public State getConfiguredState()
	{
		return configuredState;
	}

	/**
	 * Set the last configured state of this machine
	 * @param configuredState
	 */
	public void setConfiguredState(State configuredState)
	{
		this.configuredState = configuredState;
	}

	/**
	 * Returns whether machine configuration needs to be synchronized with the site
	 * @return true if needs to be synchronized, otherwise false
	 */
	public boolean shouldSynchronize()
	{
		return synchronize;
	}

	/**
	 * Set if this machine's configuration needs to be synchronized with the site
	 * @param shouldSynchronize if true, machine configuration will be synchronized
	 * with site, otherwise won't be synchronized
	 */
	public void setSynchronize(boolean shouldSynchronize)
	{
		this.synchronize = shouldSynchronize;
	}

	/**
	 * Construct and return a <code>JSONObject</code> representing this <code>ServerMachine</code>
	 * @param serverMachine whose JSON object representation needs to be constructed
	 * @return <code>JSONObject</code> representing the server machine
	 */
	public static JSONObject toJSON(ServerMachine serverMachine)
	{
		Args.checkForNull(new Object[]{serverMachine});
		JSONObject machineObj = new JSONObject();
		machineObj.put(MACHINE_NAME, serverMachine.getMachineName());
		machineObj.put(ADMIN_URL, serverMachine.getAdminURL());
		machineObj.put(SYNCHRONIZE, serverMachine.shouldSynchronize());

		return machineObj;
	}

	/**
	 * Create a <code>ServerMachine</code> object from the JSON string representation
	 * of the server machine
	 * @param jString JSON string representation of the server machine object
	 * @return <code>ServerMachine</code> object (along with admin URL - if specified)
	 */
	public static ServerMachine fromJSONString(String jString)
	{
		Args.checkForNull(new Object[]{jString});
		JSONObject machineObj = new JSONObject(jString);
		String jsonMachineName = machineObj.getString(MACHINE_NAME);
		ServerMachine serverMachine = new ServerMachine(jsonMachineName);
		serverMachine.setAdminURL(machineObj.optString(ADMIN_URL, null));

		String state = machineObj.optString(CONFIGURED_STATE);
		if(!state.isEmpty())
			serverMachine.setConfiguredState(State.valueOf(state));

		if(machineObj.has(SYNCHRONIZE))
			serverMachine.setSynchronize(machineObj.getBoolean(SYNCHRONIZE));

		return serverMachine;
	}
}
