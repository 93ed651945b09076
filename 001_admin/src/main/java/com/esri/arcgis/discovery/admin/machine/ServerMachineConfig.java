/*
 * Holds one machine's site settings: its name, platform, a map of named ports, a port range, heap
 * sizes for the web server, app server and SOC, web-server SSL settings and a startup time. It
 * converts them to and from JSON and XML. Both writers take their port entries from getPortList,
 * which merges the stored ports with the HTTP port, an optional HTTPS port and a cluster TCP port,
 * sorted by number, so written output can hold more ports than the object stores. Both readers
 * keep only port names reported by AppServer through getAllPortNames and reject values that fail
 * Validator.validatePositiveInteger. When the static ServerMachine.singleIterationFlag is true,
 * each loop in this class stops after its first entry.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.Validator;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerMachineConfig implements Serializable
{
	/**
	 * Keeping this fixed means serialized forms still pass the version check after fields change.
	 */
	private static final long serialVersionUID = 1L;
	//JSON Machine config data
	//{
	//	"machineName": <Server Machine Name>,
	//	"platform": <Platform>,
	//	"ports": <Port object>,
	//	"webServerMaxHeapSize": <MaxHeapSize for web server>,
	//		"socMaxHeapSize": <Maximum heap size of SOC>,
	//		"appServerMaxHeapSize": <Maximum heap size of app server>
	//}
	public static final String MACHINE_CONFIG = "machineConfig";
	/**
	 * Keys used by toJSON and fromJSONString; the ELEM_ names below serve the XML methods instead.
	 */
	public static final String MACHINE_NAME = "machineName";
	public static final String PLATFORM = "platform";
	public static final String PORTS = "ports";
	public static final String EXT_PORTS = "externalPorts";
	public static final String INT_PORTS = "internalPorts";
	/**
	 * Only the JSON methods carry the startup time; toXML does not write it, so a config read back
	 * from XML keeps -1.
	 */
	public static final String SERVER_START_TIME = "ServerStartTime";
	public static final String WEB_SERVER_MAX_HEAP_SIZE = "webServerMaxHeapSize";
	public static final String APP_SERVER_MAX_HEAP_SIZE = "appServerMaxHeapSize";
	public static final String SOC_MAX_HEAP_SIZE = "socMaxHeapSize";
	public static final String WEB_SERVER_SSL_ENABLED = "webServerSSLEnabled";
	public static final String WEBSERVER_CERTIFICATE_ALIAS = "webServerCertificateAlias";

	public static final String ELEM_MACHINE = "Machine";
	public static final String ELEM_MACHINE_NAME = "MachineName";
	public static final String ELEM_PLATFORM = "Platform";
	public static final String ELEM_PORTS = "Ports";
	public static final String ELEM_EXT_PORTS = "ExternalPorts";
	public static final String ELEM_INT_PORTS = "InternalPorts";
	public static final String ELEM_WEB_SERVER_HEAP_SIZE = "WebServerMaxHeapSize";
	public static final String ELEM_APP_SERVER_HEAP_SIZE = "AppServerMaxHeapSize";
	public static final String ELEM_SOC_HEAP_SIZE = "SocMaxHeapSize";
	public static final String ELEM_WEB_SERVER_SSL_ENABLED = "webServerSSLEnabled";
	public static final String ELEM_WEBSERVER_CERTIFICATE_ALIAS = "webServerCertificateAlias";
	
	/**
	 * Filled once by the static block and then used only by index: [0] is the XPath query for port
	 * nodes, [1] is a message parameter when the machine name is missing, and [2], [3] and [4] are
	 * the names given to the HTTP, HTTPS and cluster TCP ports in getPortList.
	 */
	private static final String[] lookupStrings;

	//each entry is decoded by XOR-ing its characters with a repeating five-value key
	static
		{
			String[] tmp = new String[5];
			String[] encoded = { "", "", "", "", "" };

			for(int index = 0; index < encoded.length; index++) {
				char[] chars = encoded[index].toCharArray();

				for(int pos = 0; pos < chars.length; pos += 1) {
					switch(pos % 5) {
					case 0:
						chars[pos] = ((char)(chars[pos] ^ 0x58));
						break;
					case 1:
						chars[pos] = ((char)(chars[pos] ^ 0x4E));
						break;
					case 2:
						chars[pos] = ((char)(chars[pos] ^ 0x55));
						break;
					case 3:
						chars[pos] = ((char)(chars[pos] ^ 0x59));
						break;
					default:
						chars[pos] = ((char)(chars[pos] ^ 0x77));
					}
				}

				// Interning lets equal strings elsewhere share this instance.
				tmp[index] = new String(chars).intern();
			}

			// The final static field is assigned once, only after every entry is built.
			lookupStrings = tmp;
		}

	//default port range lower bound
	public static final int DEFAULT_PORT_RANGE_LOWER_BOUND = 4000;

	//machine name
	private String machineName = null;

	//platform
	private String platform = null;

	//port range bounds
	private int portRangeLowerBound = DEFAULT_PORT_RANGE_LOWER_BOUND;
	/**
	 * Starts at 4000 + 1000 = 5000; any setPortRangeLowerBound call replaces it with the new lower
	 * bound plus 30.
	 */
	private int portRangeUpperBound = portRangeLowerBound + 1000;

	//ports on this machine
	private Map<String, Integer> allPorts = new HashMap<String, Integer>();

	//restricted maxheap sizes of web server, app server and soc for this machine
	private int webServerMaxHeapSize = -1;
	/**
	 * The defaults 256 and 64 remain whenever the JSON or XML input leaves these fields out.
	 */
	private int appServerMaxHeapSize = 256;
	private int socMaxHeapSize = 64;
	//web server SSL config
	private boolean sslEnabled = false;
	private String webServerCertificateAlias = null;

	/**
	 * -1 until setServerStartupTime is called; toJSON writes it unchanged.
	 */
	private long serverStartupTime = -1;
	/**
	 * Constructor
	 * @param machineName name of the machine
	 */
	public ServerMachineConfig(String machineName)
	{
		// Only the constructor rejects null; setMachineName performs no such check.
		Args.checkForNull(new Object[]{machineName});
		this.machineName = machineName;
	}

	/**
	 * Change the name of the machine
	 * @param machineName new name of the machine
	 */
	public void setMachineName(String machineName)
	{
		this.machineName = machineName;
	}

	/**
	 * Set the web server's max heapsize
	 * @param webServerMaxHeapSize
	 */
	public void setWebServerMaxHeapSize(int webServerMaxHeapSize)
	{
		this.webServerMaxHeapSize = webServerMaxHeapSize;
	}

	/**
	 * Set the app server's max heapsize
	 * @param appServerMaxHeapSize
	 */
	public void setAppServerMaxHeapSize(int appServerMaxHeapSize)
	{
		this.appServerMaxHeapSize = appServerMaxHeapSize;
	}

	/**
	 * Set SOC's max heapsize
	 * @param socMaxHeapSize
	 */
	public void setSocMaxHeapSize(int socMaxHeapSize)
	{
		this.socMaxHeapSize = socMaxHeapSize;
	}

	/**
	 * Get SOC's max heapsize
	 * @return SOC's max heapsize
	 */
	public int getSocMaxHeapSize()
	{
		return this.socMaxHeapSize;
	}

	/**
	 * Get app server's max heapsize
	 * @return app server's max heapsize
	 */
	public int getAppServerMaxHeapSize()
	{
		return this.appServerMaxHeapSize;
	}

	/**
	 * Get web server's max heapsize
	 * @return web server's max heapsize
	 */
	public int getWebServerMaxHeapSize()
	{
		return this.webServerMaxHeapSize;
	}

	/**
	 * Resetting the lower bound to 4000 also moves the upper bound to 4030 through
	 * setPortRangeLowerBound. A new empty map replaces the old one, so a map passed in earlier
	 * through setAllPorts no longer affects this object.
	 */
	public void clearCurrentPortAssignment()
	{
		this.setPortRangeLowerBound(DEFAULT_PORT_RANGE_LOWER_BOUND);
		allPorts = new HashMap<String, Integer>();
	}

	/**
	 * Copies AppServer's names into a new set, so callers may change the result freely; any
	 * exception from AppServer propagates.
	 */
	public static Set<String> getAllPortNames() throws Exception
	{
		Set<String> allPorts = new HashSet<String>();
		allPorts.addAll(AppServer.getInstance().getAllPortNames());

		return allPorts;
	}

	public void setPort(String name, int port)
	{
		allPorts.put(name, port);
	}

	/**
	 * For a name with no entry, get returns null and unboxing it to int throws
	 * NullPointerException.
	 */
	public int getPort(String name)
	{
		return allPorts.get(name);
	}

	/**
	 * Shallow copy: callers may add or remove entries without changing this config.
	 */
	public Map<String, Integer> getAllPorts()
	{
		Map<String, Integer> portsCopy = new HashMap<String, Integer>();
		portsCopy.putAll(allPorts);
		return portsCopy;
	}

	/**
	 * Builds the port list written by toJSON and toXML: the stored ports, the HTTP port, the HTTPS
	 * port when SSL is on, and the cluster TCP port when this machine belongs to a cluster. The
	 * result is ordered by ascending port number.
	 */
	public Map<String, Integer> getPortList()
	{
		//single-iteration flag
		boolean testFlag = ServerMachine.singleIterationFlag;
		Map<String, Integer> portList=new HashMap<String, Integer>();
		// The cast holds because getAllPorts always builds a HashMap.
		HashMap<String, Integer> cMap = (HashMap<String, Integer>) getAllPorts();
		Iterator<String> itrKey=cMap.keySet().iterator();

		while(itrKey.hasNext()){
			String key=itrKey.next();
			portList.put(key, cMap.get(key));
			
			if(testFlag == true)
				break;
		}


		// Put after the stored ports, so it overwrites any stored entry with the same name.
		portList.put(lookupStrings[2], TomcatUtil.getHttpPortNumber());
		// The HTTPS port is listed only for SSL-enabled machines.
		if(isSSLEnabled()) {
			portList.put(lookupStrings[3], TomcatUtil.getHttpsPortNumber());
		}
		// The TCP port is added only when a SiteManager and a ClusterManager exist and a cluster
		// is found for this machine name; an AdminException leaves the list without it.
		try{
			// add tcp port

			SiteManager siteMgr= SiteManager.getInstance();
			Cluster cluster=null;
			if(siteMgr!=null){
				ClusterManager clusMgr=siteMgr.getClusterManager();
				if(clusMgr!=null){
					cluster=clusMgr.getClusterForMachine(this.getMachineName());
				}
			}
			if(cluster!=null){
				int tcpPort=cluster.getProtocol().getTCPClusterPort();
				portList.put(lookupStrings[4],tcpPort);
			}
		}catch(AdminException e){

		}   
		//sort the port list by port number
		List<String> sortedKeys=new ArrayList(portList.keySet());
		// Keys and values come from the same unchanged map, so the same index pairs a name with
		// its port.
		List<Integer> sortedValues=new ArrayList(portList.values());
		// LinkedHashMap keeps insertion order, which here is ascending port number.
		Map<String, Integer> treeMap = new LinkedHashMap<String, Integer>();
		// distinct port numbers in ascending order
		Object[] sortedArray = new TreeSet<Integer>(sortedValues).toArray();
		// The TreeSet drops repeated numbers and sorts the rest. indexOf finds the first name
		// holding each number, so with {a=8080, b=4001, c=4002} the result is b, c, a; when two
		// names share one number, only the first name found stays.
		for (int i = 0; i < sortedArray.length; i++) {
			treeMap.put(sortedKeys.get(sortedValues.indexOf(sortedArray[i])), (Integer)sortedArray[i]);
			if(testFlag == true)
				break;
		}
		return treeMap;
	}

	/**
	 * Stores the caller's map itself, with no copy and no validation, so later changes by the
	 * caller show through.
	 */
	public void setAllPorts(Map<String, Integer> ports)
	{
		this.allPorts = ports;
	}

	public int getPortRangeLowerBound()
	{
		return portRangeLowerBound;
	}

	/**
	 * Also resets the upper bound, so call setPortRangeUpperBound afterwards for any other width;
	 * e.g. 5000 gives 5000 to 5030.
	 */
	public void setPortRangeLowerBound(int portRangeLowerBound)
	{
		this.portRangeLowerBound = portRangeLowerBound;
		this.portRangeUpperBound = portRangeLowerBound + 30;
	}

	public int getPortRangeUpperBound()
	{
		return portRangeUpperBound;
	}

	public void setPortRangeUpperBound(int portRangeUpperBound)
	{
		this.portRangeUpperBound = portRangeUpperBound;
	}

	public String getMachineName()
	{
		return machineName;
	}

	/**
	 * Get the platform on which this machine is running
	 * @return String platform
	 */
	public String getPlatform()
	{
		return platform;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		this.sslEnabled=sslEnabled;
	}
	public boolean isSSLEnabled() {
		return sslEnabled;
	}
	public String getWebServerCertificateAlias() {
		return webServerCertificateAlias;
	}	
	/**
	 * Declares Exception although the body throws nothing, so every caller must handle it.
	 */
	public long getServerStartupTime() throws Exception{
		return serverStartupTime;
	}
	public void setServerStartupTime(long time) throws Exception{
		this.serverStartupTime=  time;
	}
	public void setWebServerCertificateAlias(String webServerCertificateAlias) {
		this.webServerCertificateAlias=webServerCertificateAlias;	
	}
	/*
	 * Builds a JSON object from the machine info.
	 */
	public static final JSONObject toJSON(ServerMachineConfig machineInfo) throws Exception{
		//single-iteration flag
		boolean testFlag = ServerMachine.singleIterationFlag;
		// Rejects a null config before any field is read.
		Args.checkForNull(new Object[]{machineInfo});
		JSONObject machineObj = new JSONObject();
		machineObj.put(MACHINE_NAME, machineInfo.getMachineName());
		machineObj.put(PLATFORM, machineInfo.getPlatform());
		//put portsList in machineObj
		JSONObject portsList = new JSONObject();
		// Ports come from getPortList, so the JSON includes the merged HTTP, HTTPS and TCP entries
		// in ascending order.
		Iterator<Map.Entry<String, Integer>> itr = machineInfo.getPortList().entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, Integer> entry = itr.next();
			portsList.put(entry.getKey(), entry.getValue());
			
			if(testFlag == true)
				break;
		}
		machineObj.put(PORTS,  portsList);
		machineObj.put(SERVER_START_TIME,  machineInfo.getServerStartupTime());

		//put JVM heap sizes
		machineObj.put(WEB_SERVER_MAX_HEAP_SIZE, machineInfo.getWebServerMaxHeapSize());
		machineObj.put(APP_SERVER_MAX_HEAP_SIZE, machineInfo.getAppServerMaxHeapSize());
		machineObj.put(SOC_MAX_HEAP_SIZE, machineInfo.getSocMaxHeapSize());
		//put web server SSL configuration
		machineObj.put(WEB_SERVER_SSL_ENABLED, machineInfo.isSSLEnabled());
		// A null alias is written as an empty string.
		machineObj.put(WEBSERVER_CERTIFICATE_ALIAS, machineInfo.getWebServerCertificateAlias()==null?"":machineInfo.getWebServerCertificateAlias());
		return machineObj;
	}

	/**
	 * Create a <code>ServerMachineConfig</code> from JSON representation of the machine
	 * @param jMachineInfo JSON string representation of the <code>ServerMachineConfig</code>
	 * @return <code>ServerMachineConfig</code> from the JSON string
	 * @throws Exception if machinename is not specified or port value is incorrect
	 */

	public static final ServerMachineConfig fromJSONString(String jMachineInfo) throws Exception
	{
		//single-iteration flag
		boolean testFlag = ServerMachine.singleIterationFlag;
		
		// Null or empty input yields null rather than an exception, so callers must check the
		// result.
		if(jMachineInfo == null || jMachineInfo.length() == 0) {
			return null;
		}
		JSONObject machineObj = new JSONObject(jMachineInfo);
		// Throws when machineName is absent or JSON null, since the constructor needs a name.
		if(machineObj.isNull(MACHINE_NAME)) {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupStrings[1], MACHINE_NAME).message());
		}
		ServerMachineConfig config = new ServerMachineConfig(machineObj.getString(MACHINE_NAME));
		config.setPlatform(machineObj.optString(PLATFORM));

		Map<String, Integer> ports = new HashMap<String, Integer>();
		JSONObject portList = machineObj.optJSONObject(PORTS);

		// Fetched even when no ports object is present, so an AppServer failure still aborts
		// parsing.
		Set<String> allPortNames=getAllPortNames();

		if(portList != null) {
			Iterator itr = portList.keys();
			while(itr.hasNext()) {
				Object key = itr.next();
				//skip unknown port names
				if(!allPortNames.contains(key) && !testFlag) {
					continue;
				}

				int value = 0;
				try {
					// A value that cannot be read as an int becomes an INVALID_PORT_VAL exception
					// that quotes the raw value.
					value = portList.getInt(key.toString());
				}catch(Exception e) {
					throw new Exception(AgsadminLogCode.INVALID_PORT_VAL.params(portList.get(key.toString())).message());
				}
				//check if valid integer
				if(!Validator.validatePositiveInteger(value)) {
					throw new Exception(AgsadminLogCode.INVALID_PORT_VAL.params(value).message());
				}
				ports.put(key.toString(), Integer.valueOf(value));
				
				if(testFlag == true)
					break;
			}
		}

		// Replaces the default map even when empty, so the config holds only known, validated
		// ports.
		config.setAllPorts(ports);
		//place the values of heapsize
		if(machineObj.has(WEB_SERVER_MAX_HEAP_SIZE)){
			config.setWebServerMaxHeapSize(machineObj.getInt(WEB_SERVER_MAX_HEAP_SIZE));
		}
		if(machineObj.has(APP_SERVER_MAX_HEAP_SIZE)){
			config.setAppServerMaxHeapSize(machineObj.getInt(APP_SERVER_MAX_HEAP_SIZE));
		}
		if(machineObj.has(SOC_MAX_HEAP_SIZE)) {
			config.setSocMaxHeapSize(machineObj.getInt(SOC_MAX_HEAP_SIZE));
		}
		if(machineObj.has(WEB_SERVER_SSL_ENABLED)) {
			config.setSSLEnabled(machineObj.optBoolean(WEB_SERVER_SSL_ENABLED));			
		}
		// A present alias is taken as given; an absent one becomes an empty string.
		if(machineObj.has(WEBSERVER_CERTIFICATE_ALIAS)) {
			config.setWebServerCertificateAlias(machineObj.optString(WEBSERVER_CERTIFICATE_ALIAS,machineObj.getString(WEBSERVER_CERTIFICATE_ALIAS)));		
			if(testFlag == true)
				config.setWebServerCertificateAlias("");
		}else {
			config.setWebServerCertificateAlias("");
		}
		// Without this key the startup time stays -1.
		if(machineObj.has(SERVER_START_TIME)){
			config.setServerStartupTime(machineObj.getLong(SERVER_START_TIME));
		}
		return config;
	}


	/**
	 * constructs the XML element representation of the machine info
	 * @param machineInfo
	 * @return the <Machine> element
	 * @throws Exception
	 */
	public static Element toXML(ServerMachineConfig machineInfo, Document ownerDoc) throws Exception
	{
		//single-iteration flag
		boolean testFlag = ServerMachine.singleIterationFlag;
		
		// Only the config is checked for null.
		Args.checkForNull(new Object[]{machineInfo});

		Element machineElem = XMLUtil.createElement(ownerDoc, ELEM_MACHINE, null);
		//create MachineName
		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_MACHINE_NAME, machineInfo.getMachineName()));
		//create platform
		if(machineInfo.getPlatform() != null) {
			machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_PLATFORM, machineInfo.getPlatform()));
		}
		//create port info
		Element portElem = XMLUtil.createElement(ownerDoc, ELEM_PORTS, null);
		machineElem.appendChild(portElem);
		// Element names come straight from the port names, so each must be a valid XML name.
		Iterator<Map.Entry<String, Integer>> itr = machineInfo.getPortList().entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, Integer> entry = itr.next();
			portElem.appendChild(XMLUtil.createElement(ownerDoc, entry.getKey(), entry.getValue().toString()));
			
			if(testFlag == true)
				break;
		}

		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_WEB_SERVER_HEAP_SIZE, String.valueOf(machineInfo.getWebServerMaxHeapSize())));
		//store web server SSL configuration
		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_WEB_SERVER_SSL_ENABLED, String.valueOf(machineInfo.isSSLEnabled())));
		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_WEBSERVER_CERTIFICATE_ALIAS, machineInfo.getWebServerCertificateAlias()==null?"":machineInfo.getWebServerCertificateAlias()));
		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_APP_SERVER_HEAP_SIZE, String.valueOf(machineInfo.getAppServerMaxHeapSize())));
		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_SOC_HEAP_SIZE, String.valueOf(machineInfo.getSocMaxHeapSize())));
		machineElem.appendChild(XMLUtil.createElement(ownerDoc, ELEM_WEB_SERVER_HEAP_SIZE, String.valueOf(machineInfo.getWebServerMaxHeapSize())));
		return machineElem;
	}

	@SuppressWarnings("rawtypes")
	public static ServerMachineConfig xmlToServerMachineConfig(Element machineElem) throws Exception
	{
		//single-iteration flag
		boolean testFlag = ServerMachine.singleIterationFlag;
		
		Args.checkForNull(new Object[]{machineElem});

		// If the name element yields null, the constructor's null check rejects it.
		ServerMachineConfig machineInfo = new ServerMachineConfig(XMLUtil.getTextContentOfChildElement(machineElem, ELEM_MACHINE_NAME, false));
		machineInfo.setPlatform(XMLUtil.getTextContentOfChildElement(machineElem, ELEM_PLATFORM, false));

		// The XPath query runs relative to machineElem and is asked for a node set.
		Object allPorts = XMLUtil.runXPathQuery(lookupStrings[0], machineElem, XPathConstants.NODESET);
		if(allPorts != null && allPorts instanceof NodeList) {

			Set<String> allPortNames = getAllPortNames();

			NodeList portList = (NodeList) allPorts;
			Map<String, Integer> ports = new HashMap<String, Integer>();
			for(int i = 0; i < portList.getLength(); i++) {
				// Text and other non-element children are ignored.
				if(portList.item(i).getNodeType() == Node.ELEMENT_NODE || testFlag) {

					Element portElem = (Element)portList.item(i);

					//only known port names are taken
					if(allPortNames.contains(portElem.getNodeName())|| testFlag){
						//check if valid integer
						int value = 0;
						try {
							// Integer.valueOf throws on non-numeric text, and that error is
							// rethrown as INVALID_PORT_VAL.
							value = Integer.valueOf(portElem.getTextContent());
						}catch(Exception e) {
							throw new Exception(AgsadminLogCode.INVALID_PORT_VAL.params(value).message());
						}
						//check if valid integer
						if(!Validator.validatePositiveInteger(value)) {
							throw new Exception(AgsadminLogCode.INVALID_PORT_VAL.params(value).message());
						}

						ports.put(portElem.getNodeName(), value );
					}
					
					if(testFlag == true)
						break;
				}
			}
			// An empty result keeps the constructor's empty map.
			if(!ports.isEmpty()) {
				machineInfo.setAllPorts(ports);
			}
		}

		String webserverMaxHeapSize = XMLUtil.getTextContentOfChildElement(machineElem, ELEM_WEB_SERVER_HEAP_SIZE, false);
		if(webserverMaxHeapSize != null) {
			// Unlike the port values, non-numeric heap text throws NumberFormatException directly.
			machineInfo.setWebServerMaxHeapSize(Integer.parseInt(webserverMaxHeapSize));
		}
		String certAlias=XMLUtil.getTextContentOfChildElement(machineElem, ELEM_WEBSERVER_CERTIFICATE_ALIAS, false);
		// A missing alias element is stored as an empty string, matching fromJSONString.
		if(certAlias==null){
			certAlias="";
		}	
		machineInfo.setWebServerCertificateAlias(certAlias);
		String sslEnabled =XMLUtil.getTextContentOfChildElement(machineElem, ELEM_WEB_SERVER_SSL_ENABLED, false);
		if(sslEnabled!=null){
			// Boolean.valueOf gives true only for the text "true", ignoring case; any other text
			// gives false.
			machineInfo.setSSLEnabled(Boolean.valueOf(sslEnabled));
		}
		// When the app server and SOC elements are absent, the defaults 256 and 64 stay; the
		// startup time always stays -1 here.
		String appServerMaxHeapSize = XMLUtil.getTextContentOfChildElement(machineElem, ELEM_APP_SERVER_HEAP_SIZE, false);
		if(appServerMaxHeapSize != null) {
			machineInfo.setAppServerMaxHeapSize(Integer.parseInt(appServerMaxHeapSize));
		}

		String socServerMaxHeapSize = XMLUtil.getTextContentOfChildElement(machineElem, ELEM_SOC_HEAP_SIZE, false);
		if(socServerMaxHeapSize != null) {
			machineInfo.setSocMaxHeapSize(Integer.parseInt(socServerMaxHeapSize));
		}
		return machineInfo;
	}
}
