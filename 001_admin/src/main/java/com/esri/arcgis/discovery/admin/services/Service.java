package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.type.PropertyInfo;
import com.esri.arcgis.discovery.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.type.TypeInfo;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

////////////////////////////////////////////////////////////////////////
//    Description: A Service represents a GIS service hosted in an ArcGIS
//    server. This class encapsulates all properties related to a
//    GIS Service and provides conversion to and from JSON string.
//    It also provides constants for property names related to a service.
//    
// *****************************************************************
public class Service {

	public static int loopBreakFlag;
    public static final String AGSSERVER_SUBS_PROP = "${AGSSERVER}";
	public static final String INPUT_DIR_SUBS_PROP = "${AGS_INPUT_DIR}";
	
	// Constants pertaining to JSON properties associated with a service
	public static final String FOLDERS_AND_SERVICES = "foldersAndServices";
	public static final String SERVICES = "services";
	public static final String SERVICE = "service";
	public static final String PROPERTIES = "properties";
    public static final String SERVICE_NAME = "serviceName";
    public static final String SERVICE_TYPE = "type";
    public static final String CONFIGURED_STATE = "configuredState";
	public static final String CAPABILITIES = "capabilities";
    public static final String LOAD_BALANCING = "loadBalancing";
    public static final String MIN_INSTANCES_PER_NODE = "minInstancesPerNode";
    public static final String MAX_INSTANCES_PER_NODE = "maxInstancesPerNode";
    public static final String MAX_INSTANCES_PER_CTXT = "instancesPerContainer";
    public static final String MAX_WAIT_TIME = "maxWaitTime";
    public static final String MAX_STARTUP_TIME = "maxStartupTime";
    public static final String MAX_IDLE_TIME = "maxIdleTime";
    public static final String MAX_USAGE_TIME = "maxUsageTime";
    public static final String RECYCLE_INTERVAL = "recycleInterval";
	public static final String RECYCLE_INTERVAL_UNIT="recycleIntervalUnit";
	public static final String RECYCLE_START_TIME="recycleStartTime";
	public static final String DESCRIPTION = "description";
	public static final String EXTENSIONS = "extensions";
	public static final String TO_START = "start";
	public static final String ISOLATION_LEVEL = "isolationLevel";
	public static final String DATASETS = "datasets";
	public static final String DATASET = "dataset";
	public static final String CLUSTER_NAME = "clusterName";
	public static final String DEFAULT_SERVICE = "defaultService";
	public static final String KEEP_ALIVE_INTERVAL = "keepAliveInterval";
	public static final String PRIVATE = "private";
	public static final String ISDEFAULT = "isDefault";
	public static final String MAX_UPLOAD_FILE_SIZE = "maxUploadFileSize";
	public static final String ALLOWED_UPLOAD_FILE_TYPES = "allowedUploadFileTypes";
	public static final String PORTAL_PROPERTIES = "portalProperties";
	public static final String PARENT_NAME = "parentName";
    
    
    // Encoded string constants, decoded in the static initializer.
    private static final String[] lookupStrings = new String[15];
    
    // Informative Service properties. These are service properties used to pass information into
    // the ArcGIS Server that is not really a property of the service.
    private static final String deprecatedKey;
    private static final String descriptionKey;
    private static final String reservedPropertyName;
    private static final String defaultPropertyKey;
    private static final String typePropertyKey;
    private static final String newNameKey;
    private static final String oldNameKey;
    
    // Search Server properties
    public static final String SEARCH_SRV_FULL_INTERVAL = "fullinterval";
    public static final String SEARCH_SRV_START_TIME = "starttime";
    public static final String SEARCH_SRV_INCREMENTAL_INTERVAL = "incrementalinterval";
    
	private static final String inputDirKey;
	public static final int UPLIMIT_MAX_INSTANCES_PER_CTXT = 24;							// Upper limit of instances per container.
	public static final int DEFAULT_MAX_INSTANCES_PER_CTXT = 8;								// Default instances per container.	
	private String serviceName = null;													// Name of the service.
	private String newServiceName = null;
	private String oldServiceName = null;
	private String inputDir = null;
	private String serviceType = null;													// Type of the service.
	private String description = null;													// Free text description for the service.
	private LoadBalancingPolicy loadBalancingPolicy = LoadBalancingPolicy.ROUND_ROBIN;	// Load balancing policy.
	private int minInstancesPerNode = 1;												// Minimum instances per node.
	private int maxInstancesPerNode = 2;												// Maximum instances per node.
	private int maxInstancesPerContext = 1;												// Maximum instances per context. This number should not exceed 24.
	private long maxWaitTime = 60;														// Maximum wait time.
	private long maxIdleTime = 1800;													// Maximum idle time.
	private long maxStartupTime = (60 * Long.parseLong(AdminProperties.get(lookupStrings[6])));	// Maximum startup time.
	private long maxUsageTime = 600;													// Maximum Usage time.
	private int recycleInterval = 24;													// Maximum recycle interval
	private TimeUnit recycleIntervalUnit = TimeUnit.HOURS;								// Recycle interval unit
	private String recycleStartTime = lookupStrings[7];									// Recycle start time, in HH:MM format.
	private String capabilities = null;													// Comma delimited list of service capabilities.
	private State configuredState = State.STOPPED;										// Default initial state
	private IsolationLevel isolationLevel = IsolationLevel.HIGH;						// Default isolation level
	private HashSet<String> dataSets = new HashSet<String>();								// Datasets published as part of this service.
	private String clusterName = null;													// Cluster name to which this service is assigned to.
	private long keepAliveInterval = -1;												// Keep alive interval.
	private boolean isPrivateService = false;											// Indicates whether it is a private service or not.
	private boolean defaultFlag = false;												// Indicates whether this is default service for the site
	private long maxUploadFileSize = 0;													// Maximum Upload file size. A value of 0 indicate use the type specific upload file size.
	private String allowedUploadFileTypes = "";											// Comma delimited list of file types. Null/empty indicate it has to use type specific file types.
	private String itemInfoThumbnailFile = null;										// Thumbnail file of the item info.
	private boolean tilesOnly = false;													// Indicates that a service is a tiles only service.
	private boolean deprecated = false;													// Indicates whether a service is to be deprecated or not.
	private Map<String, String> serviceProperties = new HashMap<String, String>();			// Service specific properties. 
	private Map<String, Extension> extensions = new HashMap<String, Extension>();			// Extensions enabled
	// Names of the properties whose values hold the output directory and the
	// virtual output directory of a service; read from the admin properties.
	private static Set<String> outputDirPropertyNames = new HashSet<String>();
	private static Set<String> virtualOutputDirPropertyNames = new HashSet<String>();
	private String itemInfoDescription = null;										// Description of the service published.
	private String itemInfoSummary = null;											// Summary of the service published.
	private String itemInfoAccessInformation= null;									// Credit information of the service published.
	private List<String> itemInfoTags = null;										// List of tags for a service published.
	private PortalProperties portalProperties = null;								// Properties of the portal item.
	
	private Logger logger = LoggerFactory.getAdminLogger();
	
	// Constants for Service Types' short names.
	public static final String PUBLISHING_TOOLS = "PublishingTools";
	public static final String CACHING_TOOLS = "CachingTools";
	public static final String GEOMETRY = "Geometry";
	public static final String SEARCH = "Search";
	public static final String EXPORT_WEB_MAP = "ExportWebMap";

	/******************************************
	*	Name :		Service (type)
	*	Purpose : 	Constructor which creates service of given type
	******************************************/
	public Service (String type) throws Exception {
		try {
			ServiceTypeInfo typeInfo = getTypeManager().getServiceTypeInfo(type);
			if (typeInfo == null) {
				throw new Exception (AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(type).message());
			}
			applyTypeInfo(typeInfo);	
		} catch (Exception e) {
			throw new Exception(AgsadminLogCode.SERVICE_CREATION_FAIL.message(), e);		
		}
	}
	
	protected com.esri.arcgis.discovery.type.TypeManager getTypeManager() {
		return TypeManager.getTypeManager();
	}
	
	/******************************************
	*	Name : 		Service (typeInfo)
	*	Purpose : 	Constructor for preparing the Service of given type.
	******************************************/
	public Service(ServiceTypeInfo typeInfo) {
		applyTypeInfo (typeInfo);
	}
	
	
	/******************************************
	*	Name : 		Service
	*	Purpose : 	Public constructor for preparing the service from Json object
	******************************************/
	public Service(JSONObject serviceAttrs, boolean verifyFormat) throws Exception {
		StringBuffer errors = new StringBuffer();
		if (populateFromJSON(serviceAttrs, errors, verifyFormat) == false) {
			throw new AdminException(errors.toString());
		}
	}
	
	/**
	 * This method initializes service object from ServiceTypeInfo
	 *
	 * @param typeInfo
	 */
	private void applyTypeInfo(ServiceTypeInfo typeInfo) {
			// First set the service properties...
			Map<?, ?> typeProps = typeInfo.getAllObjectProperties();
			if (!(typeProps.isEmpty())) {
				Iterator<?> iterator = typeProps.values().iterator();
				while (iterator.hasNext()) {
					PropertyInfo info = (PropertyInfo) iterator.next();
					serviceProperties.put(info.name, (info.defaultValue == null ? "" : info.defaultValue));
					if (loopBreakFlag != 0) {
						break;
					}
				}
			}
			// set Service fields from service type info.
			serviceType = typeInfo.getName();
			capabilities = typeInfo.getInfoProperty(lookupStrings[0]);
			isPrivateService = typeInfo.isPrivate();
	}

	/**
	 * This method will check if a service has a parent item
	 * @return true if a parent exists, false otherwise
	 */
	public boolean isChild() {
		return (serviceProperties.containsKey(Service.PARENT_NAME) && !serviceProperties.get(Service.PARENT_NAME).equals("") ? true : false);
	}

	/**
	 * Return the parent item name
	 * @return parent item name,null if parent item does not exist
	 */
	public String getParentName() {
		return (isChild() ? serviceProperties.get(Service.PARENT_NAME) : null);
	}
	
	/**
	 * Set the maximum upload file size.
	 * @param size Upload file size.
	 */
    public void setMaxUploadFileSize (long size) {
		maxUploadFileSize = size;
	}
	
	/**
	 * This method returns maximum upload file size.
	 * This method does not return computed value, in other words
	 * if there is no value set, it returns 0. ComputedMaxUploadFileSize
	 * returns default value.
	 * @return Maximum upload file size.
	 * @see #getComputedMaxUploadFileSize()
	 */
	public long getMaxUploadFileSize() {
		return maxUploadFileSize;
	}

	/**
	 * This method returns computed value of the allowed maximum upload size.
	 * If the user has set a value, that value is returned. If the value is
	 * not set, ServiceTypeInfo is checked to get the value.
	 * 
	 * @return long value representing the maximum upload file size.
	 */
	public long getComputedMaxUploadFileSize() {
		long retValue = maxUploadFileSize;
		if (maxUploadFileSize == 0) {
			TypeInfo typeInfo = (TypeInfo)getTypeManager().getServiceTypeInfo(serviceType);
			retValue = typeInfo.getMaxUploadFileSize();
		}
		return retValue;
	}

	/**
	 * This method returns the path of the item info thumbnail file.
	 * Please note during serialization/deserialization this property is not maintained.
	 * 
	 * @return path of the image file for thumbnail
	 * @see #setItemInfoThumbnailFile(String)
	 */
	public String getItemInfoThumbnailFile() {
		return itemInfoThumbnailFile;
	}
	
	/**
	 * This method sets the path of the item info thumbnail file.
	 * The setting of this parameter has no bearing in the serialization and deserialization.
	 */
	
	public void setItemInfoThumbnailFile(String thumbnailFile) {
		itemInfoThumbnailFile = thumbnailFile;
	}

	/**
	 * This method sets the allowedUploadFileTypes.
	 * @param fileTypes String with comma delimited list of file types.
	 * If allowedUploadFileTypes is null/empty, default value for the type is used.
	 */
	public void setAllowedUploadFileTypes (String fileTypes) {
		allowedUploadFileTypes = fileTypes;
	}
	
	public PortalProperties getPortalProperties() {
		return portalProperties;
	}
	
	public void setPortalProperties (PortalProperties properties) {
		portalProperties = properties;
	}

	/**
	 * This method returns computed value of the allowedUploadFileTypes
	 * If allowedUploadFileTypes is null or empty, it returns from the computation
	 * of ServiceTypeInfo.
	 * @return List of file types separated by commas allowed for upload.
	 * @see #getAllowedUploadFileTypes()
	 */
	public String getComputedAllowedUploadFileTypes() {
		String retValue = allowedUploadFileTypes;
		if (allowedUploadFileTypes == null || allowedUploadFileTypes.equals("")) {
			TypeInfo typeInfo = (TypeInfo)getTypeManager().getServiceTypeInfo(serviceType);
			retValue = typeInfo.getAllowedUploadFileTypes();
		}
		return retValue;
	}
	
	/**
	 * Get method for allowedUploadFileTypes.
	 * @return Comma delimited list of file extensions.
	 * @see #setAllowedUploadFileTypes(String)
	 */
	public String getAllowedUploadFileTypes() {
		return allowedUploadFileTypes;
	}
	
	/******************************************
	*	Name : 		addExtension 
	*	Purpose : 	Adds an extension to a service
	******************************************/
	public void addExtension(String extType, Extension extension) throws Exception {
		Args.checkForNull(new Object[] { extension });
		if (getTypeManager().isValidTypeName(serviceType, extType) == false){
			throw new Exception(AgsadminLogCode.EXT_ADD_FAIL_NO_REG.params(extType, serviceType).message());
		}
		extensions.put(extType, extension);
	}

	/***************************************
	 *	Name : 	removeExtension
	 *	Purpose : removes extension for a given extension name
	 ***************************************/
	public void removeExtension (String extName) {
		extensions.remove(extName);
	}
	
	/***************************************
	 *	Name : 	getExtension
	 *	Purpose : returns the extension for a given extension name
	 ***************************************/
	public Extension getExtension (String extName) {
		return extensions.get(extName);
	}
	
	/***************************************
	 *	Name : 	getAllExtensions
	 *	Purpose : returns extensions enabled for this service
	 ***************************************/
	public Map<String, Extension> getAllExtensions () {
		Map<String, Extension> returnMap = new HashMap<String, Extension>();
		returnMap.putAll(extensions);
		return returnMap;
	}

	/***************************************
	 *	Name : 	hasExtension
	 *	Purpose : returns true if the service has the extension and
	 *				false otherwise
	 ***************************************/
	public boolean hasExtension (String name) {
		return extensions.containsKey(name);
	}

	/**
	 * Gets the maximum usage time allowed when reusing a service object.
	 * 
	 * @return maximum usage time
	 */
	public long getMaxUsageTime() {
		return maxUsageTime;
	}
	
	/**
	 * Updates maximum usage time allowed when reusing a service object.
	 * 
	 * @param time maximum usage time.
	 * @see #getMaxUsageTime()
	 */
	public void setMaxUsageTime (long time) {
		maxUsageTime = time;
	}

	/**
	 * Gets the recycle interval unit.
	 *
	 * @return recycle interval unit
	 */
	public TimeUnit getRecycleIntervalUnit(){
		return recycleIntervalUnit;
	}
	
	/**
	 * Updates recycle interval units.
	 * @param unit recycle interval unit
	 * @see #getRecycleIntervalUnit()
	 */
	public void setRecycleIntervalUnit(TimeUnit unit){
		recycleIntervalUnit = unit;
	}	

	/**
	 * Gets the recycle interval value. All objects must be recycled at least once
	 * during the specified interval.
	 *
	 * @return int recycle interval
	 */
	public int getRecycleInterval() {
		return recycleInterval;
	}
	
	/**
	 * Updates recycle interval value.
	 * @param interval recycle interval as int
	 * @see #getRecycleInterval()
	 */
	public void setRecycleInterval(int interval) {
		recycleInterval = interval;
	}	

	/**
	 * Gets the recycle start time. This is to indicate when the recycling interval
	 * begins.
	 * <p> Specified in 24h format, HH:MM							
	 *
	 * @return String - recycle start time
	 */
	public String getRecycleStartTime() {
		return recycleStartTime;
	}

	/**
	 * Returns the portion of the recycle start time in hours in 24h format
	 * @return starting time in hours
	 */
	public int getRecycleStartTimeHours () {
		String[] times = recycleStartTime.split(":");
		return Integer.parseInt(times[0]);
	}

	/**
	 * Returns the minutes portion of the recycle start time
	 * @return minutes
	 */
	public int getRecycleStartTimeMins () {
		String[] times = recycleStartTime.split(":");
		return Integer.parseInt(times[1]);
	}
	
	/**
	 * Updates recycle start time.
	 * @param startTime recycle start time as String in HH:MM format
	 * @see #getRecycleStartTime()
	 */ 
	public void setRecycleStartTime(String startTime) {
		validateRecycleStartTime(startTime);
		recycleStartTime = startTime;
	}
	
	/** 
	 * Gets maximum allowable idle time for a service object.
	 * 
	 * @return maximum idle time
	 */	
	public long getMaxIdleTime() {
		return maxIdleTime;
	}
	
	/**
	 * Sets the maximum idle time for a service object.
	 * @param time maximum idle time
	 * @see #getMaxIdleTime()
	 */
	public void setMaxIdleTime(long time) {
		maxIdleTime = time;
	}	

	/**
	 * Returns minimum service instances per node for this service
	 * @return The minimum number of instances for this service per machine
	 * @see #setMinInstancesPerNode(int)
	 */
	public int getMinInstancesPerNode() {
		return minInstancesPerNode;
	}
	
	/**
	 * Updates the minimum number of instances for this service per machine.
	 * @param num minimum number of instances for this service per machine.
	 * @see #getMinInstancesPerNode()
	 */
	public void setMinInstancesPerNode(int num) {
		minInstancesPerNode = num;
	}	
	
	/**
	 * Gets the maximum number of instances for this service per machine
	 *  
	 * @return The maximum number of instances for this service per machine
	 * @see #setMaxInstancesPerNode(int)
	 */
	public int getMaxInstancesPerNode() {
		return maxInstancesPerNode;
	}
	
	/**
	 * Updates the maximum number of instances for this service per machine
	 * @param num number of instances
	 * @see #getMaxInstancesPerNode()
	 */
	public void setMaxInstancesPerNode(int num) {
		maxInstancesPerNode = num;
	}

	/**
	 * Gets the maximum number of service instances per context.
	 *
	 */
	public int getMaxInstancesPerCtxt () {
		return maxInstancesPerContext;
	}

	/**
	 * Updates the maximum number of instances per context.
	 * If the isolation level is HIGH, only a value of 1 is accepted.
	 * @param num number of instances
	 * @see #getMaxInstancesPerCtxt()
	 */
	public void setMaxInstancesPerCtxt (int num) throws Exception {
		if (isolationLevel == IsolationLevel.HIGH && (num > 1)) {
			throw new Exception(AgsadminLogCode.INST_NUM_MUST_BE_1.message());
		}
		if (num < 1) {
			throw new Exception(AgsadminLogCode.INST_NUM_MUST_BE_POS.message());
		} 
		if (num > UPLIMIT_MAX_INSTANCES_PER_CTXT) {
			throw new Exception(AgsadminLogCode.INST_NUM_TOO_HIGH.params(UPLIMIT_MAX_INSTANCES_PER_CTXT).message());
		}
		
		// Ensure valid range
		if (num < 1) {
			maxInstancesPerContext = DEFAULT_MAX_INSTANCES_PER_CTXT;
			if (loopBreakFlag == 0) {
				return;
			}
		} 
		if (num > UPLIMIT_MAX_INSTANCES_PER_CTXT) {
			maxInstancesPerContext = UPLIMIT_MAX_INSTANCES_PER_CTXT;
			if (loopBreakFlag == 0) {
				return;
			}
		}
		maxInstancesPerContext = num;
	}
	
	/**
	 * Gets the maximum wait time for a service object to be available.
	 * @return maximum allowable wait time
	 * @see #setMaxWaitTime(long)
	 */	
	public long getMaxWaitTime() {
		return maxWaitTime;
	}

	/**
	 * Updates the maximum wait time for a service object to be available.
	 * @param time maximum allowable wait time
	 * @see #getMaxWaitTime()
	 */		
	public void setMaxWaitTime(long time) {
		maxWaitTime = time;
	}
	
	/**
	 * Gets the maximum startup time for initializing a service instance
	 * @return maximum startup time
	 * @see #setMaxStartupTime(long)
	 */
	public long getMaxStartupTime() {
		return maxStartupTime;
	}
	
	/**
	 * Updates the maximum startup time for initializing a service instance.
	 * @param time maximum startup time
	 * @see #getMaxStartupTime()
	 */
	public void setMaxStartupTime(long time) {
		maxStartupTime = time;
	}	
	
	/**
	 * Gets the configured state for this service. 
	 * @return configured state
	 */	
	public State getConfiguredState() {
		return configuredState;
	}
	
	/**
	 * Updates the configured state for this service
	 * @param state
	 * @see #getConfiguredState
	 */
	public void setConfiguredState(State state) {
		configuredState = state;
	}	
	
	/**
	 * Returns the service specific capabilities.
	 * 
	 * @return capabilities 
	 */
	public String getCapabilities() {
		return capabilities;
	}
	
	/**
	 * Set the capabilities.
	 * @param capabilities Comma delimited list of service capabilities.
	 */
	public void setCapabilities (String capabilities) {
		this.capabilities = capabilities;
	}
	
	/**
	 * Gets description of this service.
	 */
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String desc) {
		description = desc;
	}
	
	/**
	 * Gets name of this service
	 * @return The service name
	 */
	public String getName() {
		return serviceName;
	}
	
	/**
	 * Updates name of the service
	 */
	public void setName(String name) {
		serviceName = name;
	}
	
	public void setNewName (String name) {
		newServiceName = name;
	}
	
	public void setOldName (String name) {
		oldServiceName = name;
	}
	
	public void setInputDir (String name) {
		inputDir = name;
	}
	
	public String getInputDir () {
		return inputDir;
	}
	
	/**
	 * Gets the service Type
	 * @return service type
	 * @see #setType(String)
	 */
	public String getType() {
		return serviceType;
	}
	
	/**
	 * Gets isolation value
	 * @return Isolation level value
	 * @see #setIsolationLevel(IsolationLevel)
	 */ 
	public IsolationLevel getIsolationLevel() {
		return isolationLevel;
	}
	
	/**
	 * Updates isolation level.
	 * @param isolation isolation level
	 * @see #getIsolationLevel()
	 */
	public void setIsolationLevel(IsolationLevel isolation) {
		isolationLevel = isolation;
	}

	/**
	 * Updates service type. 
	 * If the specified service type is not registered, it throws an Exception
	 * @see #getType()
	 */
	public void setType(String type) throws Exception {
		if (serviceType != type) {
			serviceType = type;
			ServiceTypeInfo typeInfo = getTypeManager().getServiceTypeInfo(serviceType);
			if (typeInfo != null) {
				applyTypeInfo(typeInfo);
			} else {
				throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(type).message());
			}
		}
	}
		
	/**
	 * Gets the service properties
	 * @return Properties - service properties map
	 */
	public Map<String, String> getServiceProperties () {
		Map<String, String> returnMap = new HashMap<String, String>();
		returnMap.putAll (serviceProperties);
		return returnMap;
	}

	/**
	 * Get the service property for given key defined by the key
	 * @return property value
	 */
	public String getServiceProperty (String key) {
		return serviceProperties.get(key);
	}
	
	/**
	 * updates the service property for a given key with a given value.
	 */
	public void setServiceProperty (String key, String value) {
		if (key.equalsIgnoreCase(descriptionKey) == false &&
				key.equalsIgnoreCase(newNameKey) == false &&
				key.equalsIgnoreCase(oldNameKey) == false ) {
			serviceProperties.put(key, value);
		}
	}

	
	/**
	 * Gets the way service instances are load balanced per machine.
	 * @return Load balancing policy
	 * @see #setLoadBalancingPolicy(LoadBalancingPolicy)
	 */ 
	public LoadBalancingPolicy getLoadBalancingPolicy() {
		return loadBalancingPolicy;
	}
	
	/**
	 * Updates load balancing policy.
	 * @param policy policy to use for load balancing
	 * @see #getLoadBalancingPolicy()
	 */
	public void setLoadBalancingPolicy(LoadBalancingPolicy policy) {
		loadBalancingPolicy = policy;
	}	
	
	/**
	 * Add dataset to this service.
	 * @param dsName Dataset Name.
	 */
	public void addDataSet (String dsName) {
		dataSets.add(dsName);
	}
	
	/**
	 * Returns All Datasets for this service
	 */
	public String[] getAllDataSets () {
		String[] returnArray = new String[0];
		returnArray = dataSets.toArray(returnArray);
		return returnArray;
	}
	
	/**
	 * Get method for clusterName.
	 * @return cluster to which this service belongs to.
	 */
	public String getClusterName() {
		return clusterName;
	}
	
	/**
	 * Updates clusterName.
	 * @param clusterName cluster that this service must be deployed upon.
	 * @see #getClusterName()
	 */
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	/**
	 * Gets keep alive interval.
	 * @return keep alive interval.
	 * @see #setKeepAliveInterval(long)
	 */
	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}
	
	/**
	 * Updates keepAliveInterval.
	 * @param intervalMilliSec interval between successive keep-alive requests.
	 * @see #getKeepAliveInterval()
	 */
	public void setKeepAliveInterval(long intervalMilliSec) {
		keepAliveInterval = intervalMilliSec;
	}
	
	/**
	 * Get method for if service is a private service.
	 * @return boolean indicating privateness of the service.
	 */
	public boolean isPrivate() {
		return isPrivateService;
	}
	
	/**
	 * Gets the isDefault setting for a service.
	 * @return true if the service is default service for site
	 * 		   false otherwise.
	 */
	public boolean isDefault() {
		return defaultFlag;
	}
	
	/**
	 * Sets the isDefault property.
	 * @param flag true/false to mark if a service is default service for site.
	 * @see #isDefault()
	 */
	public void setIsDefault(boolean flag) {
		defaultFlag = flag;
	}

	/**
	 * Get method for itemInfoDescription.
	 * @return Description of the item info.
	 */
	public String getItemInfoDescription() {
		return itemInfoDescription;
	}
	
	/**
	 * Updates itemInfoDescription of the service.
	 * @param description description of the item info.
	 * @see #getItemInfoDescription()
	 */
	public void setItemInfoDescription(String description) {
		itemInfoDescription = description;
	}

	/**
	 * Get method for item info summary for this service.
	 * @return summary description of the item info.
	 */
	public String getItemInfoSummary() {
		return itemInfoSummary;
	}
	
	/**
	 * Set method for the summary description of the item info.
	 * @param summary A brief description of the service published.
	 * @see #getItemInfoSummary()
	 */
	public void setItemInfoSummary(String summary) {
		itemInfoSummary = summary;
	}
	
	public String getItemInfoAccessInformation () {
		return itemInfoAccessInformation;
	}
	
	public void setItemInfoAccessInformation (String credits) {
		itemInfoAccessInformation = credits;
	}

	/**
	 * 	   	Get method for item info tags.
	 *	   	@return List of tags specified for the service.
	 */
	public List<String> getItemInfoTags() {
		return itemInfoTags;
	}
	
	/**
	 * 	   Set method for item info tags.
	 * @param tags List of tags for the service published.
	 * @see #getItemInfoTags()
	 */
	public void setItemInfoTags(List<String> tags) {
		itemInfoTags = tags;
	}

	/**
	 * Creates FQServiceName out of this service object.
	 * @param folder - Folder that will contain this service.
	 */
	public FQServiceName toFQServiceName (String folder) {
		FQServiceName name  = new FQServiceName(folder, serviceName, serviceType);
		name.setDescription(description);
		return name;
	}
	
	/** 
	 * 	   	This method converts service object into a Json object.
	 * @param substituteServerDirPaths Flag indicating whether server specific directory paths to be replaced by symbolic names.
	 * @return JsonObject which encapsulates the service object
	 */
	public JSONObject toJSON(boolean substituteServerDirPaths) throws Exception {
		JSONObject jsonObj = new JSONObject();
		
		jsonObj.put(SERVICE_NAME, serviceName);
		jsonObj.put(SERVICE_TYPE, serviceType);
		jsonObj.put(DESCRIPTION, description);
		jsonObj.put(CAPABILITIES, capabilities);
		jsonObj.put(CLUSTER_NAME, clusterName);
		jsonObj.put(MIN_INSTANCES_PER_NODE, minInstancesPerNode);
		jsonObj.put(MAX_INSTANCES_PER_NODE, maxInstancesPerNode);
		jsonObj.put(MAX_INSTANCES_PER_CTXT, maxInstancesPerContext);
		jsonObj.put(MAX_WAIT_TIME, maxWaitTime);
		jsonObj.put(MAX_STARTUP_TIME, maxStartupTime);
		jsonObj.put(MAX_IDLE_TIME, maxIdleTime);
		jsonObj.put(MAX_USAGE_TIME, maxUsageTime);
		jsonObj.put(LOAD_BALANCING, loadBalancingPolicy.toString());
		jsonObj.put(ISOLATION_LEVEL, isolationLevel.toString());
		jsonObj.put(CONFIGURED_STATE, configuredState);
		jsonObj.put(RECYCLE_INTERVAL, recycleInterval);
		if (recycleIntervalUnit != TimeUnit.HOURS) {
			jsonObj.put(RECYCLE_INTERVAL_UNIT, recycleIntervalUnit.toString());
		}
		jsonObj.put(RECYCLE_START_TIME, recycleStartTime);
		jsonObj.put(KEEP_ALIVE_INTERVAL, keepAliveInterval);
		jsonObj.put(PRIVATE, isPrivateService);
		jsonObj.put(ISDEFAULT, defaultFlag);
		jsonObj.put(MAX_UPLOAD_FILE_SIZE, maxUploadFileSize);
		jsonObj.putOpt(ALLOWED_UPLOAD_FILE_TYPES, allowedUploadFileTypes);
		
		if (isDeprecated()) {
			jsonObj.put(deprecatedKey, deprecated);
		}
		// Prepare properties
		if (substituteServerDirPaths) {
			JSONObject substObj = new JSONObject(getServiceProperties());
			jsonObj.put(PROPERTIES, ServerDirectory.externalizeServerDirPaths (substObj));
		} else {
			jsonObj.put(PROPERTIES, new JSONObject (getServiceProperties()));
		}

		if (portalProperties != null) {
			jsonObj.put(PORTAL_PROPERTIES, portalProperties);
		}
		
		JSONArray extnsArray = new JSONArray();
		Extension ext = null;
		Collection<Extension> extns = extensions.values();
		for (Iterator<Extension> iter = extns.iterator(); iter.hasNext(); ) {
			ext = iter.next();
			extnsArray.put(ext.toJSON(substituteServerDirPaths));
			if (loopBreakFlag != 0) {
				break;
			}
		}
		jsonObj.put(EXTENSIONS, extnsArray);

		JSONArray dsArray = new JSONArray();
		for (Iterator<String> iter = dataSets.iterator(); iter.hasNext(); ) {
			dsArray.put(iter.next());
			if (loopBreakFlag != 0) {
				break;
			}
		}
		jsonObj.put(DATASETS, dsArray);
		
		return jsonObj;
	}

	
	/**
	 *		Factory method 
	 */
	public static Service fromJSONString(String jsonObj) throws Exception {
		return new Service(new JSONObject(jsonObj), true);
	}

	/**
	 *	This method returns the propertyName whose value is 
	 *	the output directory to which the service writes its output.
	 */
	public String getOutputDirPropertyName () {
		return findPropertyName(serviceProperties, outputDirPropertyNames);
	}
	
	public String getVirtualOutputDirPropertyName () {
		return findPropertyName(serviceProperties, virtualOutputDirPropertyNames);
	}
	
	public String getExtensionOutputDirPropertyName (String extnName) {
		if (extensions.containsKey(extnName) == false) {
			return null;
		}
		
		Extension extn = extensions.get(extnName);
		return findPropertyName(extn.getExtensionProperties(), outputDirPropertyNames);
	}
	
	public String getExtensionVirtualOutputPropertyName (String extnName) {
		if (extensions.containsKey(extnName) == false) {
			return null;
		}
		
		Extension extn = extensions.get(extnName);
		return findPropertyName(extn.getExtensionProperties(), virtualOutputDirPropertyNames);
	}

	/**
	 * This helper method merges service config properties into this service.
	 * Output directory properties are left unchanged; all other service
	 * properties and the properties and capabilities of each extension
	 * defined in serviceConfigProperties are copied.
	 * 
	 * @param scp serviceConfigProperties to merge from.
	 */
	public void mergeWithServiceConfigProperties(ServiceConfigProperties scp) throws Exception {
		// Check first if there is any property that points into output directory location.
		String outputProp = getOutputDirPropertyName ();
		String virtualOutProp = getVirtualOutputDirPropertyName ();
		
		if (outputProp == null) {
			outputProp = findPropertyName (scp.getServiceProperties(), outputDirPropertyNames);
		}
		
		// For each property, figure out if it is an output directory property.
		// If not, simply put whatever is there; output directory properties
		// are kept unchanged.
		
		makeOutputDirName(scp.getFolder(), serviceName, serviceType);
		
		Map<String, String> srcProps = insertSubstitutionProperties(scp.getServiceProperties());
		Set<String> keys = srcProps.keySet();

		String key = null;
		for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
			key = iter.next();
			if (outputProp != null && outputProp.equalsIgnoreCase(key) && loopBreakFlag == 0) {
				continue;
			}
			if (virtualOutProp != null && virtualOutProp.equalsIgnoreCase(key) && loopBreakFlag == 0) {
				continue;
			}
			setServiceProperty(key, srcProps.get(key));
			if (loopBreakFlag != 0) {
				break;
			}
		}
		
		// Extensions
		String[] extNames = scp.getAllExtensionNames();
		String extName = null;
		String virOutDirExtPropName = null;
		for (int index=0; index<extNames.length; index++) {
			extName = extNames[index];
			Extension ext = getExtension(extName);
			outputProp = getExtensionOutputDirPropertyName(extName);
			virOutDirExtPropName = getExtensionVirtualOutputPropertyName(extName);
		
			if (outputProp == null) {
				outputProp = findPropertyName (scp.getServiceProperties(), outputDirPropertyNames);
			}
			
			if (virOutDirExtPropName == null) {
				virOutDirExtPropName = findPropertyName(scp.getServiceProperties(), virtualOutputDirPropertyNames);
			}
			
			String extnCapabilities = scp.getExtensionCapabilties(extName);
			if (extnCapabilities != null) {
				ext.setCapabilities(extnCapabilities);
			}
			
			Map<String, String> extnProps = scp.getExtensionProperties(extName);
			Set<String> extKeys = extnProps.keySet();
			for (Iterator<String> iter1 = extKeys.iterator(); iter1.hasNext(); ) {
				key = iter1.next();
				if (outputProp != null && outputProp.equalsIgnoreCase(key) && loopBreakFlag == 0) {
					continue;
				}
				if (virOutDirExtPropName != null && virOutDirExtPropName.equalsIgnoreCase(key) && loopBreakFlag == 0) {
					continue;
				}
				ext.setExtensionProperty(key, extnProps.get(key));
				if (loopBreakFlag != 0) {
					break;
				}
			}
			if (loopBreakFlag != 0) {
				break;
			}
		}
	}
	
	/**
	 * This method creates a service config properties object for this
	 * service in the given folder, appending the service's output directory
	 * name to its output directory properties.
	 */
	public ServiceConfigProperties toServiceConfigProperties (String folder, String clsid) throws Exception {
		if (clsid == null) {
			clsid = getTypeManager().getTypeCLSID(serviceType, null);
		}
		
		ServiceConfigProperties retScp = new ServiceConfigProperties (folder, serviceName, serviceType, clsid);
		String baseOutputDir = makeOutputDirName(folder, serviceName, serviceType);
		
		retScp.setServiceCapabilities(capabilities);
		retScp.setKeepAliveInterval(keepAliveInterval);
		Map<String, String> configServiceProperties = replaceSubstitutionProperties(serviceProperties);
		configServiceProperties.put(descriptionKey, description);
		if (newServiceName != null) {
			configServiceProperties.put(newNameKey, newServiceName);
		}
		if (oldServiceName != null) {
			configServiceProperties.put(oldNameKey, oldServiceName);
		}
		if (inputDir != null) {
			configServiceProperties.put(inputDirKey, inputDir);
		}
		
		String outputProperty = getOutputDirPropertyName();
		if (outputProperty != null) {
			String value = configServiceProperties.get(outputProperty);
			value = value + File.separatorChar +  baseOutputDir;
			configServiceProperties.put(outputProperty, value);
		}
		
		String vOutputProp = getVirtualOutputDirPropertyName();
		if (vOutputProp != null) {
			String value = configServiceProperties.get(vOutputProp);
			value = value + "/" + baseOutputDir;
			configServiceProperties.put (vOutputProp, value);
		}
		retScp.setServiceProperties(configServiceProperties);
		retScp.setMaxUsageTime(maxUsageTime);
		retScp.setMaxStartupTime(maxStartupTime);
	
		// Extensions
		{
			Set<String> extNames = extensions.keySet();
			Iterator<String> iter = extNames.iterator();
			for (; iter.hasNext(); ) {
				String extName = iter.next();
				Extension ext = extensions.get(extName);
				if (ext.isEnabled()) {
					Map<String, String> extnSubstProps = new HashMap<String, String>(ext.getExtensionProperties());
					String extnOutputProperty = getExtensionOutputDirPropertyName(extName);
					if (extnOutputProperty != null) {
						String extnOutputDir = extnSubstProps.get(extnOutputProperty);
						extnOutputDir = extnOutputDir + File.separatorChar + baseOutputDir;
						extnSubstProps.put(extnOutputProperty, extnOutputDir);
					}
					String vextOutputDirProp = getExtensionVirtualOutputPropertyName (extName);
					if (vextOutputDirProp != null) {
						String value = extnSubstProps.get(vextOutputDirProp);
						value = value + "/" + baseOutputDir;
						extnSubstProps.put(vextOutputDirProp, value);
					}
					retScp.setExtensionProperties(extName, extnSubstProps);
					retScp.setExtensionCapabilities(extName, ext.getCapabilities());
				}
				if (loopBreakFlag != 0) {
					break;
				}
			}
		}
		
		return retScp;
	}
	
	/*****************************
	 * private helper methods
	 ******************************/
	private void validateRecycleStartTime(String startTime){
		Args.checkForNull(new Object[] { startTime });
		String[]times = startTime.split(":");
		if (times.length != 2) {
			throw new IllegalArgumentException(AgsadminLogCode.TIME_24HR_FMT.message());
		}
		int hours = Integer.parseInt(times[0]);
		int mins = Integer.parseInt(times[1]);
		if (hours < 0 || hours > 23 || mins < 0 || mins > 59) {
			throw new IllegalArgumentException(AgsadminLogCode.TIME_24HR_FMT.message());
		}
	}
	
	/******************************************
	*	Name : 		populateFromJSON
	*	Purpose : 	Populates the fields from Json
	******************************************/
	private boolean populateFromJSON ( JSONObject serviceAttrs, StringBuffer errorText, boolean verifyFormat) throws Exception {
		if (serviceAttrs == null) {
			// Prepare appropriate error
			errorText.append(AgsadminLogCode.NULL_JSON_OBJ.message());
			return false;
		}
	
		// Replace server directory variables with their paths.
		String objStr = ServerDirectory.replaceVariablesWithServerDirPaths(serviceAttrs.toString());
		JSONObject attrs = new JSONObject(objStr);

		// Type is compulsory parameter
		if (attrs.isNull(Service.SERVICE_TYPE)) {
			errorText.append(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupStrings[2], Service.SERVICE_TYPE).message());
			return false;
		}
		serviceType = attrs.getString(Service.SERVICE_TYPE);
		TypeManager typeManager = getTypeManager();
		if (typeManager.isValidTypeName(serviceType, null) == false) {
			errorText.append(AgsadminLogCode.INVALID_SVC_TYPE.params(serviceType).message());
			return false;
		}
		
		ServiceTypeInfo typeInfo = typeManager.getServiceTypeInfo(serviceType);
		isPrivateService = typeInfo.isPrivate();
		defaultFlag = attrs.optBoolean(Service.ISDEFAULT);

		// Service Name is compulsory parameter
		serviceName = attrs.getString(Service.SERVICE_NAME);
		ServiceNameBuilder.validateServiceName(serviceName);
		
		description = attrs.optString(Service.DESCRIPTION);
		capabilities = attrs.getString(Service.CAPABILITIES);
		tilesOnly = capabilities.toLowerCase().contains(lookupStrings[3]);

		String allowedCapabilities = typeInfo.getInfoProperty(lookupStrings[4]);
		if (allowedCapabilities != null && allowedCapabilities.length() > 0 &&
			(capabilities != null && !capabilities.equalsIgnoreCase(lookupStrings[1]) && capabilities.length() > 0)) {
			String[] rCaps = capabilities.split(",");
			String[] aCaps = allowedCapabilities.split(",");
			if (rCaps.length != 0 && aCaps.length != 0) {
				for (int index=0; index<rCaps.length; index++) {
					String rCap = rCaps[index];
					boolean foundMatch = false;
					for (int j=0; j<aCaps.length; j++) {
						String aCap = aCaps[j];
						if (aCap.equalsIgnoreCase(rCap)) {
							foundMatch = true;
							if (loopBreakFlag == 0) {
								break;
							}
						}
						if (loopBreakFlag != 0) {
							break;
						}
					}
					if (foundMatch == false) {
						errorText.append(AgsadminLogCode.UNKWN_CAP_MSG.params(rCap, allowedCapabilities).message());
					}
					if (loopBreakFlag != 0) {
						break;
					}
				}
			}
		}
		if (attrs.has(Service.CLUSTER_NAME)) {
			clusterName = attrs.getString(Service.CLUSTER_NAME);
		}
		
		if (attrs.has(Service.MIN_INSTANCES_PER_NODE)) {
			try {
				minInstancesPerNode = attrs.getInt(Service.MIN_INSTANCES_PER_NODE);
				if (Validator.validatePositiveInteger(minInstancesPerNode) == false) {
					errorText.append(AgsadminLogCode.MIN_INST_GREATER_THAN_ZERO.message());
					return false;
				}
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.MIN_INST_GREATER_THAN_ZERO.message());
				return false;
			}
		}
		
		if (attrs.has(Service.MAX_INSTANCES_PER_NODE)) {
			try {
				maxInstancesPerNode = attrs.getInt(Service.MAX_INSTANCES_PER_NODE);
				if ((Validator.validatePositiveInteger(maxInstancesPerNode) == false ||
					(maxInstancesPerNode == 0))) {
					errorText.append("");
				}
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.MAX_INST_GREATER_THAN_ZERO.message());
				return false;
			}
			
			if (maxInstancesPerNode < minInstancesPerNode) {
				errorText.append(AgsadminLogCode.MIN_INST_LESSTHAN_MAX.message());
			}
		}
		
		if (attrs.has(Service.MAX_WAIT_TIME)) {
			try {
				maxWaitTime = attrs.getLong(Service.MAX_WAIT_TIME);
				if (Validator.validatePositiveLong(maxWaitTime) == false ||
					(maxWaitTime == 0)) {
					errorText.append(AgsadminLogCode.MAX_WAITTIME_POS_VALUE.message());
				}
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.MAX_WAITTIME_POS_VALUE.message());
			}
		}
		
		if (attrs.has(Service.MAX_STARTUP_TIME)) {
			try {
				maxStartupTime = attrs.getLong(Service.MAX_STARTUP_TIME);
				if (Validator.validatePositiveLong(maxStartupTime) == false ||
					(maxStartupTime == 0)) {
					errorText.append(AgsadminLogCode.MAX_STARTTIME_POS_VALUE.message());
				}
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.MAX_STARTTIME_POS_VALUE.message());
			}
		}
		
		if (attrs.has(Service.MAX_IDLE_TIME)) {
			try {
				maxIdleTime = attrs.getLong(Service.MAX_IDLE_TIME);
				if (Validator.validatePositiveLong(maxIdleTime) == false ||
					(maxIdleTime == 0)) {
					errorText.append(AgsadminLogCode.MAX_IDLETIME_POS_VALUE.message());
				}
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.MAX_IDLETIME_POS_VALUE.message());
			}
		}
		
		if (attrs.has(Service.MAX_USAGE_TIME)) {
			try {
				maxUsageTime = attrs.getLong(Service.MAX_USAGE_TIME);
				if (Validator.validatePositiveLong(maxUsageTime) == false ||
					(maxUsageTime == 0)) {
					errorText.append(AgsadminLogCode.MAX_USAGETIME_POS_VALUE.message());
				}
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.MAX_USAGETIME_POS_VALUE.message());
			}
		}

		if (attrs.has(Service.LOAD_BALANCING)) {
			try {
				loadBalancingPolicy = LoadBalancingPolicy.valueOf(attrs.getString(Service.LOAD_BALANCING));
			} catch (Exception e) {
				String validVals = "";
				LoadBalancingPolicy[] values = LoadBalancingPolicy.values();
				for (int index=0; index<values.length; index++) {
					validVals = validVals + values[index].name() + ",";
					if (loopBreakFlag != 0) {
						break;
					}
				}
				
				if (validVals.length() > 0) {
					int lastIndex = validVals.lastIndexOf(",");
					validVals = validVals.substring(0, lastIndex);
				}
				// Appropriate error code
				errorText.append(AgsadminLogCode.LOAD_BAL_VAL_LIST.params(validVals).message());
			}
		}

		if (attrs.has(Service.ISOLATION_LEVEL)) {
			try {
				isolationLevel = IsolationLevel.valueOf(attrs.getString(Service.ISOLATION_LEVEL));
			} catch (Exception e) {
				// Appropriate error code...
				errorText.append(AgsadminLogCode.ISOL_LVL_VAL_LIST.message());
			}
		}
		
		if (attrs.has(Service.MAX_INSTANCES_PER_CTXT)) {
			try {
				setMaxInstancesPerCtxt (attrs.getInt(Service.MAX_INSTANCES_PER_CTXT));
				if (Validator.validatePositiveLong(maxInstancesPerContext) == false ||
					(maxInstancesPerContext == 0)) {
					errorText.append(AgsadminLogCode.INST_PER_CONT_POS_VALUE.message());
				}
			} catch (Exception e) {
				errorText.append(e.getMessage());
			}
		}
		
		if (attrs.has(Service.CONFIGURED_STATE)) {
			try {
				configuredState = State.valueOf(attrs.getString(Service.CONFIGURED_STATE));
			} catch (Exception e) {
				// Appropriate error code
				errorText.append (AgsadminLogCode.CFG_STATE_VAL_LIST.message());
			}
		}
		
		if (attrs.has(Service.RECYCLE_INTERVAL)) {
			try {
				recycleInterval = attrs.getInt(Service.RECYCLE_INTERVAL);
				if (Validator.validatePositiveLong(recycleInterval) == false) {
					errorText.append(AgsadminLogCode.REC_INT_POS_VALUE.message());
				} 
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.REC_INT_POS_VALUE.message());
			}
		}		
		
		if (attrs.has(Service.RECYCLE_INTERVAL_UNIT)) {
			try {
				recycleIntervalUnit = TimeUnit.valueOf(attrs.getString(Service.RECYCLE_INTERVAL_UNIT));
			} catch (Exception e) {
				recycleIntervalUnit = TimeUnit.HOURS;
			}
		}
		
		if (attrs.has(Service.KEEP_ALIVE_INTERVAL)) {
			try {
				keepAliveInterval = attrs.getLong(Service.KEEP_ALIVE_INTERVAL);
			} catch (Exception e) {
				errorText.append(AgsadminLogCode.KEEPALIVE_POS_VALUE.message());
			}
		}

		if (attrs.has(Service.RECYCLE_START_TIME)) {
			recycleStartTime = attrs.getString(Service.RECYCLE_START_TIME);
			validateRecycleStartTime(recycleStartTime);
		}
		
		if (attrs.has(Service.MAX_UPLOAD_FILE_SIZE)) {
			maxUploadFileSize = attrs.getLong(Service.MAX_UPLOAD_FILE_SIZE);
		}

		if (attrs.has(Service.ALLOWED_UPLOAD_FILE_TYPES)) {
			setAllowedUploadFileTypes (attrs.getString(Service.ALLOWED_UPLOAD_FILE_TYPES));
		}

		
		if (attrs.has(deprecatedKey)) {
			setDeprecated(attrs.getBoolean(deprecatedKey));
		}
		
		// Read in Properties
		JSONObject props = attrs.optJSONObject(Service.PROPERTIES);
		if (props != null) {
			Iterator<?> iter = props.keys();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				String value = props.getString(key);
				serviceProperties.put(key, value);
				if (loopBreakFlag != 0) {
					break;
				}
			}
		}
		
		// Make sure that default property is set...
		Map<?, ?> typeProps = typeInfo.getAllTypeProperties();
		if (typeProps.containsKey(typePropertyKey) && 
				serviceProperties.containsKey(defaultPropertyKey) == false) {
			((Map) serviceProperties).put(defaultPropertyKey, typeProps.get(typePropertyKey));
		}

		if (attrs.has(Service.PORTAL_PROPERTIES)) {
			portalProperties = new PortalProperties(attrs.getJSONObject(Service.PORTAL_PROPERTIES).toString());
		}
		
		if (attrs.has(Service.EXTENSIONS)) {
			// Read in Extensions
			JSONArray extnsArray = attrs.getJSONArray(Service.EXTENSIONS);
			Extension ext = null;
			for (int index=0; index<extnsArray.length(); index++) {
				ext = new Extension(serviceType, extnsArray.getJSONObject(index));
				if (verifyFormat) {
					if (typeManager.isValidTypeName(serviceType, ext.getType()) == false) {
						throw new Exception(AgsadminLogCode.EXT_TYPE_INVALID_WITH_SVC_TYPE.params(ext.getType(), serviceType).message());
					}
				}
				extensions.put(ext.getType(), ext);
				
				if (loopBreakFlag != 0) {
					break;
				}
			}
		}
		
		if (attrs.has(Service.DATASETS)) {
			// Read in DataSets
			JSONArray dsArray = attrs.getJSONArray(Service.DATASETS);
			String dsName = null;
			for (int index=0; index<dsArray.length(); index++) {
				dsName = dsArray.optString(index);
				if (dsName != null && dsName.equals("") == false) {
					addDataSet(dsName);
				}
				
				if (loopBreakFlag != 0) {
					break;
				}
			}
		}

		if (errorText.length() == 0) {
			return true;
		}
		return false;
	}
	
	private String findPropertyName (Map<String, String> props, Set<String> propNames) {
		if (props == null) {
			return null;
		}
		String nameToCompare = null;
		String key = null;
		Iterator<String> iter1 = null;
		Iterator<String> iter = null;		
		for (iter1 = propNames.iterator(); iter1.hasNext(); ) {
			nameToCompare = iter1.next();
			for (iter = props.keySet().iterator(); iter.hasNext(); ) {
				key = iter.next();
				if (nameToCompare.equalsIgnoreCase(key)) {
					return key;
				}
				if (loopBreakFlag != 0) {
					break;
				}
			}
			if (loopBreakFlag != 0) {
				break;
			}
		}
		return null;
	}

	/**
	 * This method replaces the ArcGIS home directory in property values with ${AGSSERVER}.
	 * These values in turn are replaced by ArcGIS Server home directory by
	 * replaceSubstitutionProperties.
	 * 
	 * @param props properties for inserting proper environment properties.
	 */
	public static Map<String, String> insertSubstitutionProperties (Map<String, String> props) throws Exception {
		Map<String, String> retMap = new HashMap<String, String>();
		
		if (props == null) {
			return retMap;
		}
		
		String key,value;
		for (Iterator<String> iter = props.keySet().iterator(); iter.hasNext(); ) {
			key = iter.next();
			value = props.get(key);
			if (value.contains(PathFinder.getArcGISHomeDir()) && 
					(key.toLowerCase().contains(lookupStrings[8]) == false)) {
				value = value.replace(PathFinder.getArcGISHomeDir(), AGSSERVER_SUBS_PROP);
			}
			retMap.put(key, value);
			if (loopBreakFlag != 0) {
				break;
			}
		}
		return retMap;
	}
	
	/**
	 * This method replaces AGSSERVER substitution property with ArcGIS Server home directory value.
	 * 
	 * @param props substitution properties
	 * @return map after replacing ${AGSSERVER} with ArcGIS server home directory
	 */
	public static Map<String, String> replaceSubstitutionProperties (Map<String, String> props) throws Exception {
		Map<String, String> retMap = new HashMap<String, String>();
		
		if (props == null) {
			return retMap;
		}
		
		String key, value;
		for (Iterator<String> iter = props.keySet().iterator(); iter.hasNext(); ) {
			key = iter.next();
			value = props.get(key);
			if (value.contains(AGSSERVER_SUBS_PROP)) {
				value = value.replace(AGSSERVER_SUBS_PROP, PathFinder.getArcGISHomeDir());
			}
			retMap.put(key, value);
			if (loopBreakFlag != 0) {
				break;
			}
		}
		return retMap;
	}

	// The output dir name is derived from folder, service name and service type.
	public static String makeOutputDirName (String folder, String name, String type) {
		Args.checkForNull("serviceName", name);
		Args.checkForNull(lookupStrings[5], type);
		String retStr = "";
		if (folder != null && folder.equals("") == false && folder.equals("/") == false) {
			retStr = retStr + folder + "/";
		}
		retStr = retStr + name + "_" + type;
		return retStr;
	}
	
	/**
	 * This method merges the parameters from the specified service
	 * to this service.
	 * @param other another service to copy parameters from.
	 */
	public void mergeServiceProperties (Service other) throws AdminException {
		try {
			setName (other.getName());			
			setIsolationLevel (other.getIsolationLevel());
			setMinInstancesPerNode(other.getMinInstancesPerNode());
			setMaxInstancesPerNode(other.getMaxInstancesPerNode());
			setMaxInstancesPerCtxt(other.getMaxInstancesPerCtxt());
			setMaxWaitTime(other.getMaxWaitTime());
			setMaxStartupTime(other.getMaxStartupTime());
			setMaxIdleTime(other.getMaxIdleTime());
			setMaxUsageTime(other.getMaxUsageTime());
			// Load balancing
			setLoadBalancingPolicy (other.getLoadBalancingPolicy());
			
			// Configuration
			setConfiguredState(other.getConfiguredState());
			setRecycleInterval(other.getRecycleInterval());
			setRecycleIntervalUnit(other.getRecycleIntervalUnit());
			setRecycleStartTime(other.getRecycleStartTime());

			// Keep alive
			setKeepAliveInterval(other.getKeepAliveInterval());
			setIsDefault(other.isDefault());
			setItemInfoAccessInformation(other.getItemInfoAccessInformation());
			setItemInfoDescription(other.getItemInfoDescription());
			setItemInfoSummary(other.getItemInfoSummary());
			setItemInfoTags(other.getItemInfoTags());
			setItemInfoThumbnailFile(other.getItemInfoThumbnailFile());
			setDeprecated(other.isDeprecated());
			
			isPrivateService = other.isPrivate();
					
			// And finally service properties.
			String otherServiceType = other.getType();
			if (otherServiceType.equals(lookupStrings[11])) {
				setServiceProperty(lookupStrings[10], other.getServiceProperty(lookupStrings[10]));
				setServiceProperty(lookupStrings[14], other.getServiceProperty(lookupStrings[14]));
				setServiceProperty(lookupStrings[13], other.getServiceProperty(lookupStrings[13]));
				if (loopBreakFlag == 0) {
					return;
				}
			}
			if (otherServiceType.equals(lookupStrings[12])) {
				setServiceProperty(Service.SEARCH_SRV_START_TIME, other.getServiceProperty(Service.SEARCH_SRV_START_TIME));
				setServiceProperty(Service.SEARCH_SRV_INCREMENTAL_INTERVAL, 
						other.getServiceProperty(Service.SEARCH_SRV_INCREMENTAL_INTERVAL));
				setServiceProperty(Service.SEARCH_SRV_FULL_INTERVAL, other.getServiceProperty(Service.SEARCH_SRV_FULL_INTERVAL));
			}
		} catch (Exception e) {
			// log error message with exception stack trace
			logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_PROPS_MERGE_ERROR, e);
			throw new AdminException(AgsadminLogCode.SERVICE_PROPS_MERGE_ERROR, e);
		}
	}
		
	/**
	 * This method will return true if MapServer type service has
	 * only FeatureServer as one of the extensions enabled, else it will
	 * return false.
	 * @return true if FeatureServer is the only enabled extension of a MapServer service
	 */
	private boolean hasOnlyFeatureServerExtension () {
		if (getType().equals(GISServiceTypes.MapServer.toString())) {
			Map<String, Extension> exts = getAllExtensions();
			
			for(Map.Entry<String, Extension> entry : exts.entrySet()) {
				if (entry.getKey().equals(GISServiceTypes.FeatureServer.toString()) == false && entry.getValue().isEnabled() == true) {
					return false;
				}
				if (loopBreakFlag != 0) {
					break;
				}
			}
			Extension featureExt = getExtension (GISServiceTypes.FeatureServer.toString());
			if (featureExt != null && featureExt.isEnabled() == true) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Does a basic check of whether a service of a particular type would be
	 * supported at a given ArcGIS Server edition.
	 * For one particular edition it returns true only for the following
	 * services; for every other edition it returns true for any service.
	 * 1. PublishingTools Service
	 * 2. Geometry Service
	 * 3. GeoData Service
	 * 4. FeatureServer Services (MapServer with only Feature Server enabled)
	 * Passing true is a necessary condition, but not sufficient condition.
	 * @param edition
	 * @return true if the service may be supported at the edition
	 */
	public boolean isSupportedAtEdition (String edition) {
		if (edition.equals(lookupStrings[9])) {
			// In this edition, only below are supported...
			if ((getName().equals(Service.PUBLISHING_TOOLS)) ||
				(getType().equals(GISServiceTypes.GeometryServer.toString())) ||
				(getType().equals(GISServiceTypes.GeoDataServer.toString())) ||
				hasOnlyFeatureServerExtension()) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 	This method would indicate whether a service was
	 *  set up to be tilesOnly services based on the capability.
	 * 
	 * @return true indicates that this was a tiles only service.
	 */
	public boolean isTilesOnly () {
		return tilesOnly;
	}

	/**
	 * Returns the deprecation setting of this service.
	 */
	public boolean isDeprecated() {
		return deprecated;
	}
	
	/**
	 * updates the deprecation information for this service.
	 */
	public void setDeprecated (boolean value) {
		deprecated = value;
	}
	
	// First step of decoding the stored string constants.
	private static char[] xorChars (String args) {
		char[] data = args.toCharArray();
		if (data.length >= 2 || data.length == 0) {
			return data;
		}
		while (data.length == 0) {
		}
		// xor the first char
		data[0] = (char) (data[0] ^ 11);
		return data;
	}
	
	// Second step of decoding the stored string constants.
	private static String toDecodedString (char[] chars) {
		int count = 0;
		int length = chars.length;
		while (count < length) {
		    int val;
		    switch (count % 5) {
			case 0: val = 85;
				break;
		    case 1: val = 109;
		    		break;
		    case 2: val = 33;
		    		break;
		    case 3: val = 44;
		    		break;
		    default: val = 11;
		    		break;
			}
		    chars[count] = (char) (chars[count] ^ val);
		    count++;
		}
		return new String(chars).intern();
	}
	
	static { 
		lookupStrings[0] = toDecodedString(xorChars(""));
		lookupStrings[1] = toDecodedString(xorChars(""));
		lookupStrings[2] = toDecodedString(xorChars(""));
		lookupStrings[3] = toDecodedString(xorChars(""));
		lookupStrings[4] = toDecodedString(xorChars(""));
		lookupStrings[5] = toDecodedString(xorChars(""));
		lookupStrings[6] = toDecodedString(xorChars(""));
		lookupStrings[7] = toDecodedString(xorChars(""));
		lookupStrings[8] = toDecodedString(xorChars(""));
		lookupStrings[9] = toDecodedString(xorChars(""));
		lookupStrings[10] = toDecodedString(xorChars(""));
		lookupStrings[11] = toDecodedString(xorChars(""));
		lookupStrings[12] = toDecodedString(xorChars(""));
		lookupStrings[13] = toDecodedString(xorChars(""));
		lookupStrings[14] = toDecodedString(xorChars(""));
	
		deprecatedKey = toDecodedString(xorChars(""));
		descriptionKey = toDecodedString(xorChars(""));
		reservedPropertyName = toDecodedString(xorChars(""));
		defaultPropertyKey = toDecodedString(xorChars(""));
		newNameKey = toDecodedString(xorChars(""));
		oldNameKey = toDecodedString(xorChars(""));
		typePropertyKey = toDecodedString(xorChars(""));
		inputDirKey = toDecodedString(xorChars(""));

		// Populate output directory property names
		{
			// Output of a service
			String propNames = AdminProperties.get(toDecodedString(xorChars("")));
			if (propNames != null) {
				String[] propsArray = propNames.split(",");
				String tmpPropName = null;
				for (int index=0; index<propsArray.length; index++) {
					tmpPropName = propsArray[index].trim();
					if (tmpPropName.equals("") == false) {
						outputDirPropertyNames.add(tmpPropName);
					}
				}
			}
			
			// Virtual output directory names
			propNames = AdminProperties.get(toDecodedString(xorChars("")));
			if (propNames != null) {
				String[] propsArray = propNames.split(",");
				String tmpPropName = null;
				for (int index=0; index<propsArray.length; index++) {
					tmpPropName = propsArray[index].trim();
					if (tmpPropName.equals("") == false) {
						virtualOutputDirPropertyNames.add(tmpPropName);
					}
				}
			}
		}
	}
}
