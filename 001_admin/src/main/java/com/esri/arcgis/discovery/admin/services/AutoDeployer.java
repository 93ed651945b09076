/*
 * Creates, replaces and starts the folders and services described by files in an auto-deploy
 * directory, using the site's service manager. The constructor loads a properties bundle from that
 * directory into a static field, which later lookups of folder descriptions, service descriptions
 * and item info read. deploy first scans the config store for an existing GeometryServer service.
 * It then walks each folder from the folders file plus the root folder: it creates the folder if
 * missing and parses that folder's services file after substituting server-directory tokens. Each
 * service is merged with any existing one, which is edited or deleted, then created or started,
 * and finally its item info and thumbnail are written. Every lookup goes through the positional
 * string table that the static initializer builds once.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The AutoDeployer creates the folders and services described in the auto-deploy directory.
 */

public class AutoDeployer {
	/**
	 * Positional table of constants used for file names, bundle keys, item-info keys, directory
	 * tokens and error messages. The static initializer at the end of the class fills it before
	 * any instance exists.
	 */
	private static final String[] strings;
	private String deployDir = null;
	private Logger logger = LoggerFactory.getAdminLogger();
	/**
	 * Static, so every instance reads the bundle loaded by the most recently constructed deployer;
	 * constructing another instance replaces it for all of them. It stays null when loading fails,
	 * and the lookup methods check for that.
	 */
	private static ResourceBundle resourceBundle;

	/**
	 * A null directory is rejected by Args.checkForNull before anything is stored. The directory
	 * must be set before getResourceBundle runs, because ResourceControl resolves the properties
	 * file against deployDir.
	 */
	public AutoDeployer(String autoDeployDir) {
		Args.checkForNull(autoDeployDir);
		deployDir = autoDeployDir;
	    final String autoDeployConfigFile = deployDir + File.separator + strings[15];		
		AutoDeployer.resourceBundle = getResourceBundle(autoDeployConfigFile);
	}

	/**
	 * Returns the qualified name of every service it created or started, in processing order. Any
	 * exception is printed, logged and rethrown wrapped in AdminException, so a failure part-way
	 * leaves the services handled before it already deployed.
	 */
	public List<FQServiceName> deploy(final String clusterName) throws AdminException {
		InputStream streamIn = null;
		Service existingGPService = null;
		String existingGPFolderName = null;
		String existingGPServiceName = null;
		try {

			// An option is set only when a current admin operation context exists; with no context
			// this step is skipped.
			AdminOperationContext context = AdminOperationContextManager.getContext();
			if(context != null)
				context.setOption(strings[27], strings[26]);

			// check what GP exists
			final ConfigStore configStore = SiteManager.getInstance().getConfigStore();
			// Every service in every stored folder is visited. If several GeometryServer services
			// exist, the last one visited wins, because each match overwrites all three variables.
			Folder[] allFolders = configStore.getAllFolders();
			for (final Folder aFolder : allFolders) {
				final Service[] services = configStore.getAllServices(aFolder.getName());
				for (final Service service : services) {
					if (service.getType().equals(GISServiceTypes.GeometryServer.toString())) {
						existingGPFolderName = aFolder.getName();
						existingGPServiceName = service.getName();
						existingGPService = service;
					}
				}
			}

			final List<FQServiceName> allFQServices = new ArrayList<FQServiceName>();
			final ServiceManager sm = SiteManager.getInstance().getServiceManager();

			// Folders named in the folders file come first and the root folder, fetched from the
			// service manager by empty name, is added last, so root-level services are deployed
			// after all subfolders.
			final List<Folder> foldersList = new ArrayList<Folder>(
					Arrays.asList(getAutoDeployFolders()));
			foldersList.add(sm.getFolder("")); //root folder

			for (Folder folder : foldersList) {
				// A folder is created only when the service manager does not return one, so a
				// rerun over folders that already exist does not try to create them again.
				if (sm.getFolder(folder.getName()) == null) {
					sm.createFolder(folder);
				}
				// A folder whose services file is missing or does not parse yields an empty array,
				// and nothing is deployed for it.
				final Service[] services = getServicesInFolder(folder.getName());
				for (final Service service : services) {
					Service existingService = null;
					String serviceName = service.getName();
					final String serviceType = service.getType();
					String folderName = folder.getName();

					// A GeometryServer in the deploy files is matched to the existing one from the
					// scan, whatever folder it lives in, and takes over that folder and name, so
					// the new definition replaces it instead of adding a second one. Other types
					// are matched by folder, name and type.
					if (serviceType.equals(GISServiceTypes.GeometryServer.toString())) {
						if (existingGPService != null) {
							existingService = existingGPService;
							folderName = existingGPFolderName;
							serviceName = existingGPServiceName;
						}
					} else {
						existingService = sm.getService(folderName, serviceName, serviceType);
					}
					
					// The existing service's stored item info is copied onto it first, so
					// mergeServiceProperties carries description, summary, tags, access
					// information and thumbnail over into the new definition.
					if (existingService != null) {
						// Merge the existing itemInfo values into the new service definition
						final String itemInfoString = SiteManager.getInstance().getServiceManager().
								getServiceItemInfo(folderName, serviceName, service.getType());
						final Map<String,String> itemInfo = ServiceItemInfo.toMap(new ServiceItemInfo(itemInfoString));						
						existingService.setItemInfoDescription(itemInfo.get(strings[12]));
						existingService.setItemInfoSummary(itemInfo.get(strings[13]));						
						existingService.setItemInfoTags(Arrays.asList(itemInfo.get(strings[6]).split("")));
						existingService.setItemInfoAccessInformation(itemInfo.get(strings[30]));
						existingService.setItemInfoThumbnailFile(itemInfo.get(strings[8]));
												
						service.mergeServiceProperties(existingService);
						// The existing service's cluster is kept as the starting point;
						// resolveClusterName below replaces it only if that cluster is gone.
						service.setClusterName(existingService.getClusterName());
						// For the type in strings[28], the existing service is edited in place on
						// a resolved cluster. Every other type is deleted here and created again
						// below.
						if(service.getType().equalsIgnoreCase(strings[28])) {
							service.setClusterName(resolveClusterName(service.getClusterName(),
									clusterName));
							sm.editService(folderName, service);
						} else {
							final List<FQServiceName> fqServiceName = new ArrayList<FQServiceName>();
							fqServiceName.add(new FQServiceName(folderName, serviceName, serviceType));
							sm.deleteServicesEx(fqServiceName, false);
						}
					}
					// Resolution runs for every service, including new ones whose cluster name
					// came straight from the deploy file.
					service.setClusterName(resolveClusterName(service.getClusterName(),
							clusterName));
					// The configured state decides whether a created service starts; it is also
					// the only trigger for starting an edited one.
					final boolean toBeRunning = (service.getConfiguredState() == State.STARTED);
					// For the edited type, a service is created only when none existed. An
					// existing one is started if it should run, and otherwise left in whatever
					// state editing left it. Every other type reaches createService because its
					// old copy was deleted above.
					if (service.getType().equalsIgnoreCase(strings[28])) {
						if (existingService == null) {
							sm.createService(folderName, service, toBeRunning);
						} else if (toBeRunning) {
							// the existing service was edited above, so it only needs to be started
							final List<FQServiceName> fqServiceName = new ArrayList<FQServiceName>();
							fqServiceName.add(new FQServiceName(folderName, serviceName, serviceType));
							sm.startServices(fqServiceName);
						}
					} else {
						sm.createService(folderName, service, toBeRunning);
					}
					// For a matched GeometryServer, the recorded name uses the existing service's
					// folder and name, not the ones from the deploy file.
					allFQServices.add(new FQServiceName(folderName, serviceName, serviceType));


					// New services prefer item info from the bundle; existing services, whose item
					// info was merged above, rebuild it from their own fields.
					final String serviceItemInfoJSON = buildItemInfoJson(folderName, service, existingService);
					if (serviceItemInfoJSON != null) {
						final ServiceItemInfo serviceItemInfo = new ServiceItemInfo(serviceItemInfoJSON);

						// get specified thumbnail image file
						final String thumbnailFileName= service.getItemInfoThumbnailFile();
						// The thumbnail is looked up under deployDir in a subdirectory formed from
						// strings[29], the service name and the type. Only the last path component
						// of the configured name is used, so any directories in it are ignored.
						if (thumbnailFileName != null) {
							// The configured name is recorded even when no file is found; it is
							// replaced by the real file name only when the file exists.
							serviceItemInfo.setThumbnailFilename(thumbnailFileName);
							String fileLoc = deployDir + File.separator
									+ strings[29]
											+ File.separator
											+ service.getName()
											+ ""
													+ service.getType()
													+ File.separator
													+ new File(thumbnailFileName).getName();
							File thumbnail = new File(fileLoc);
							if (thumbnail.exists()) {
								// The stream is held in a variable outside the loop so the finally
								// block can close it if updateServiceItemInfo throws.
								streamIn = new FileInputStream(thumbnail);
								serviceItemInfo.setThumbnailData(streamIn);
								serviceItemInfo.setThumbnailFilename(thumbnail.getName());
							}
						}
						sm.updateServiceItemInfo(folderName, service.getName(), service.getType(), serviceItemInfo);
						if(streamIn != null)
							streamIn.close();
					}
				}
			}
			return allFQServices;
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		} finally {
			// Closes a thumbnail stream left open by an exception; failures while closing are
			// ignored so they don't hide the original error.
			if(streamIn != null) {
				try {
					streamIn.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}

	}

	/**
	 * Picks the first of these that applies: the service's current cluster if it exists, else the
	 * target cluster if it exists, else the first cluster the manager lists, else the target name
	 * even though no such cluster exists. Example: current "A" and target "B" both missing,
	 * clusters [C, D], result "C".
	 */
	private String resolveClusterName(String currentClusterName,
			String targetClusterName) throws Exception{
		String result = null;
		ClusterManager cm = SiteManager.getInstance().getClusterManager();
		if (cm.getCluster(currentClusterName) != null) {
			result= currentClusterName;
		}
		else if (cm.getCluster(targetClusterName) != null) {
			result = targetClusterName;
		} else {
			final Cluster[] clusters = cm.getAllClusters();
			if (clusters != null && clusters.length > 0) {
				result = clusters[0].getClusterName();
			} else {
				result = targetClusterName;
			}
		}
		return result;
	}

	/**
	 * Returns an empty array when the folders file is missing, fails to parse, or the query yields
	 * no node set. Otherwise each element matched at any depth by the strings[3]/strings[1] path
	 * becomes a Folder, in document order.
	 */
	private Folder[] getAutoDeployFolders() throws Exception {
		final Folder[] emptyFolder = new Folder[0];
		final String servicesJsonPath = deployDir + File.separator + FOLDERS_FILE;
		if(!new File(servicesJsonPath).exists())
			return emptyFolder;
		final Document servicesJsonDoc = XMLUtil.openXMLDocument(servicesJsonPath);
		if(servicesJsonDoc == null)
			return emptyFolder;
		final XPathQueryBuilder xpBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		xpBuilder.addElement(strings[3]);
		xpBuilder.addElement(strings[1]);
		final Object found = XMLUtil.runXPathQuery(xpBuilder.toXPath(), servicesJsonDoc,
				XPathConstants.NODESET);
		if(found==null || !(found instanceof NodeList))
			return emptyFolder;
		final NodeList serviceFolders = (NodeList) found;
		Folder[] arrGISServiceFolders = new Folder[serviceFolders.getLength()];
		for(int i=0; i<serviceFolders.getLength(); i++) {
			final Element value = (Element)serviceFolders.item(i);
			final Folder folder = XMLSerializer.xmlToFolder(value);
			// containsKey guards getString, which throws for missing keys. The description is
			// overridden only when the bundle has the key strings[2] + folder name + strings[0].
			if(AutoDeployer.resourceBundle != null) {
				String key = strings[2] + folder.getName() + strings[0];
				String folderDescription = AutoDeployer.resourceBundle.containsKey(key) ? AutoDeployer.resourceBundle.getString(key) : null;
				if(folderDescription != null)
					folder.setDescription(folderDescription);
			}
			arrGISServiceFolders[i] = folder;
		}
		return arrGISServiceFolders;
	}

	/**
	 * Reads the folder's services file as text and replaces directory tokens before parsing.
	 * Substitution therefore applies to every value in the file, and a failure in it aborts the
	 * whole deployment.
	 */
	private Service[] getServicesInFolder(final String folderName) throws Exception {
		final String servicesJsonPath = getServiceFilePath(folderName);
		if(!new File(servicesJsonPath).exists())
			return new Service[0];
		final String configurationJSONString = FileUtil.readFileAsString(servicesJsonPath);
		final String configurationWithReplacedTokens = replaceDirectoryTokens(configurationJSONString);
		final Document servicesJsonDoc = XMLUtil.openXMLDocument(StreamUtil.convertToStream(configurationWithReplacedTokens));
		if(servicesJsonDoc == null)
			return new Service[0];
		final XPathQueryBuilder xQueryBuilder = new XPathQueryBuilder(
				XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		xQueryBuilder.addElement(strings[32]);
		xQueryBuilder.addElement(strings[33]);
		final Object found = XMLUtil.runXPathQuery(xQueryBuilder.toXPath(),
				servicesJsonDoc, XPathConstants.NODESET);
		if(found==null || !(found instanceof NodeList))
			return new Service[0];
		final NodeList serviceInfoList = (NodeList) found;
		Service[] services = new Service[serviceInfoList.getLength()];
		for(int i=0; i<serviceInfoList.getLength(); i++) {
			final Element value = (Element)serviceInfoList.item(i);
			final Service service = XMLSerializer.xmlToService(value);
			// A bundle description replaces the one from the file only when it is non-empty, so an
			// empty bundle entry keeps the file's value.
			if(AutoDeployer.resourceBundle != null) {
				String description = getDescriptionFromBundle(folderName,service.getName());
				if (description != null && description.length()>0) {
					service.setDescription(description);
				}
			}
			services[i] = service;
		}
		return services;
	}

	/**
	 * Builds the key strings[11] + folder name (only when the folder is non-empty) + service name
	 * + strings[10]. A missing key makes getString throw; the exception is logged and null is
	 * returned, which callers treat as no description.
	 */
	private String getDescriptionFromBundle(String folderName, String serviceName) {
		String description = null;
		String itemInfoPrefix = null;
		try {
			itemInfoPrefix = strings[11];
			if (folderName == null || folderName.equals(""))
				itemInfoPrefix = itemInfoPrefix + serviceName + "";
			else
			itemInfoPrefix = itemInfoPrefix + folderName + ""
					+ serviceName + "";
			
			String key = itemInfoPrefix+strings[10];
			description = AutoDeployer.resourceBundle.getString(key);
		} catch(Exception e)
	    {
	    	logger.debug(e.getLocalizedMessage());
    	}
		return description;
	}

	/**
	 * Replaces, in order, the home-directory token and then the physical and virtual path tokens
	 * of the output, jobs, index and cache directories; index has only a physical path token. Each
	 * replace changes every occurrence. The four directory lookups run whether or not their tokens
	 * appear, so each of those directory types must be registered or this throws.
	 */
	private String replaceDirectoryTokens(
			final String servicePropertiesString) throws Exception {
		String replacedString = servicePropertiesString;
		String virtualDirToken = strings[17];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,PathFinder.getArcGISHomeDir());
		}

		ServerDirectory directory = getOutputDirectory();
		virtualDirToken = strings[20];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getDirectoryPath());
		}
		virtualDirToken = strings[19];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getVirtualPath());
		}

		directory = getJobsDirectory();
		virtualDirToken = strings[21];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getDirectoryPath());
		}

		virtualDirToken = strings[24];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getVirtualPath());
		}

		directory = getIndexDirectory();
		virtualDirToken = strings[23];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getDirectoryPath());
		}

		directory = getCacheDirectory();
		virtualDirToken = strings[22];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getDirectoryPath());
		}
		virtualDirToken = strings[18];
		if(replacedString.contains(virtualDirToken)) {
			replacedString = replacedString.replace(virtualDirToken,directory.getVirtualPath());
		}

		return replacedString;
	}

	/**
	 * Uses the first registered cache directory as returned by the system manager, and throws with
	 * message strings[4] when none is registered. The three lookups below follow the same rule for
	 * their own types and messages.
	 */
	private ServerDirectory getCacheDirectory() throws Exception {
		final ServerDirectory[] arrCacheDirs = SiteManager.getInstance()
				.getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);
		if(arrCacheDirs.length==0)
			throw new Exception(strings[4]);
		return arrCacheDirs[0];
	}

	private ServerDirectory getIndexDirectory() throws Exception {
		final ServerDirectory[] arrIndexDirs = SiteManager.getInstance()
				.getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
		if(arrIndexDirs.length==0)
			throw new Exception(strings[16]);
		return arrIndexDirs[0];
	}

	private ServerDirectory getOutputDirectory() throws Exception {
		final ServerDirectory[] arrOutputDirs = SiteManager.getInstance()
				.getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);
		if(arrOutputDirs.length==0)
			throw new Exception(strings[25]);
		return arrOutputDirs[0];
	}

	private ServerDirectory getJobsDirectory() throws Exception {
		final ServerDirectory[] arrJobsDirs = SiteManager.getInstance()
				.getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);
		if(arrJobsDirs.length==0)
			throw new Exception(strings[31]);
		return arrJobsDirs[0];
	}

	/**
	 * Path is deployDir, separator, prefix, folder part, suffix. A null or empty folder name
	 * selects the root folder's file, which is the prefix directly followed by the suffix.
	 */
	private String getServiceFilePath(String folderName) throws Exception {		
		if(isBlank(folderName))
			folderName = "";
		else 
			folderName="" + folderName + "";
		return deployDir + File.separator + SERVICES_FILE_PREFIX + folderName + SERVICES_FILE_SUFFIX;
	}

	/**
	 * True for null or zero-length input, so null never reaches the string concatenation in
	 * getServiceFilePath.
	 */
	private boolean isBlank(String str) {
		if (str == null || str.length() == 0 || str.equalsIgnoreCase(""))
			return true;
		return false;
	}

	/**
	 * Returns item-info JSON built from the bundle, or null when there is no bundle or any step
	 * throws. Keys share the prefix strings[11] + folder (if non-empty) + service name +
	 * strings[5]. Because getString throws on a missing key, the description, summary and tags
	 * keys must all be present, or the result is null and buildItemInfoJson falls back to the
	 * service fields.
	 */
	public String getItemInfoFromResourceBundle(final String folder, final Service service) {
		try {
			if(AutoDeployer.resourceBundle == null)
				return null;
			String prefix = strings[11];
			if(folder != null && !folder.equals(""))
				prefix = prefix + folder + "";
			prefix = prefix + service.getName() + "" + strings[5];
			final JSONObject jsonObj = new JSONObject();

			// Description
			String description = AutoDeployer.resourceBundle.getString(prefix+strings[10]);
			// An empty bundle value falls back to the service description; the summary below falls
			// back to the same description.
			if(description == null || description.length() == 0)
				description = service.getDescription();
			jsonObj.putOpt(strings[12], description);

			// Summary
			String summary = AutoDeployer.resourceBundle.getString(prefix+strings[9]);
			if(summary == null || summary.length() == 0)
				summary = service.getDescription();
			jsonObj.putOpt(strings[13], summary);

			// Item Info tags
			String tagsString = AutoDeployer.resourceBundle.getString(prefix+strings[14]);
			// Bundle tags, when non-empty, are used alone. Otherwise the service's own tags are
			// used with an extra leading entry of service name + strings[7], and the tags key is
			// omitted if the service has no tags.
			if(tagsString != null & tagsString.length() > 0)
			{
				String[] tags =tagsString.split("");
				if(tags != null && tags.length > 0) {
					JSONArray jsonArray = new JSONArray();
					for(String tag : tags)
						jsonArray.put(tag);
					jsonObj.put(strings[6], jsonArray);
				}
			}
			else
			{
				List<String> serviceTags = service.getItemInfoTags();
				if(serviceTags != null && serviceTags.size() > 0) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(service.getName()+strings[7]);
					for(String tag : serviceTags)
						jsonArray.put(tag);
					jsonObj.put(strings[6], jsonArray);
				}
			}
			// Thumbnail image
			String itemInfoThumbnailFile = service.getItemInfoThumbnailFile();

			jsonObj.putOpt(strings[8], itemInfoThumbnailFile);
			return jsonObj.toString();
		} catch(Exception e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Existing services skip the bundle so merged item info is not overwritten. Unlike the bundle
	 * path, this path always writes a tags array: the service's tags, or just service name +
	 * strings[7] when it has none.
	 */
	private String buildItemInfoJson(final String folderName, final Service service, final Service existingService) {
		// New services take their itemInfo from the resource bundle when it has one.
		if(existingService == null) {
			final String itemInfoJson = getItemInfoFromResourceBundle(folderName, service);
			if(itemInfoJson != null)
				return itemInfoJson;
		}

		// Otherwise build the itemInfo from the service definition.
		final JSONObject jsonObj = new JSONObject();
		// description
		String description = service.getItemInfoDescription();
		if(description == null || description.length() == 0)
			description = service.getDescription();
		jsonObj.putOpt(strings[12], description);
		// summary
		String summary = service.getItemInfoSummary();
		if(summary == null || summary.length() == 0)
			summary = service.getDescription();
		jsonObj.putOpt(strings[13], summary);
		// tags
		List<String> serviceTags = service.getItemInfoTags();
		JSONArray jsonArray = new JSONArray();
		if(serviceTags != null && serviceTags.size() > 0) {
			for(String tag : serviceTags)
				jsonArray.put(tag);
		} else {
			jsonArray.put(service.getName()+strings[7]);
		}
		jsonObj.put(strings[6], jsonArray);
		// thumbnail image
		String itemInfoThumbnailFile = service.getItemInfoThumbnailFile();
		jsonObj.putOpt(strings[8], itemInfoThumbnailFile);
		return jsonObj.toString();
	}

	/**
	 * Loads the bundle with base name strings[15] through ResourceControl, which reads from
	 * deployDir. Any failure, including no matching file, is logged and yields null rather than
	 * stopping construction.
	 */
	public ResourceBundle getResourceBundle(final String filepath) {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(strings[15], new ResourceControl());
		} catch(Exception e)
		{
	    	logger.debug(e.getLocalizedMessage());
		}
		return bundle;
	}

	/**
	 * Inner class so newBundle can read the enclosing deployer's deployDir. It loads a properties
	 * file directly from that directory, not from the class path.
	 */
	public class ResourceControl extends ResourceBundle.Control {
		private static final String[] strings;

		static {
			// Builds the three-entry table: each pass XORs the current string's characters with a
			// key that repeats every five positions, then stores the result in the next slot (0,
			// 1, 2). The pass that fills slot 2 publishes the array and leaves the loop.
			String[] strs = new String[3];
			int i = 0;
			String str = "";
			int key = -1;
			decode: while(true){
				char[] ds = str.toCharArray();
				int n = ds.length;
				for (int i1=0; n>i1; ++i1) {
					char c = ds[i1];
					int m;
					switch (i1 % 5) {
						case 0:
							m = 92;
							break;
						case 1:
							m = 63;
							break;
						case 2:
							m = 12;
							break;
						case 3:
							m = 90;
							break;
						default:
							m = 8;
							break;
					}
					ds[i1] = (char) (c ^ m);
				}
				str = new String(ds).intern();
				switch (key) {
					case 0:
						strs[i] = str;
						str = "";
						key = 1;
						i = 2;
						break;
					case 1:
						strs[i] = str;
						strings = strs;
						break decode;
					default:
						strs[i] = str;
						str = "";
						key = 0;
						i = 1;
						break;
				}
			}
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IllegalAccessException, InstantiationException, IOException{

		  // Declines any format other than strings[0] by returning null, which lets getBundle try
		  // its remaining formats.
		  if(!format.equals(strings[0]))
			return null;
		  // Only the last dot-separated part of the locale-qualified name is used; for example
		  // "a.b.name_fr" becomes "name_fr".
		  String bundleName = toBundleName(baseName, locale);
		  ResourceBundle bundle = null;
		  final int separatorIndex = bundleName.lastIndexOf('.');
		  if(separatorIndex != -1)
			bundleName = bundleName.substring(separatorIndex+1);
		  final String resourceName = toResourceName(bundleName, strings[2]);
		  final File fResource = new File(deployDir, resourceName);
		  InputStreamReader isr = null;
		  FileInputStream fis = null;
		  // A missing file returns null, so getBundle moves on to its next candidate locale. Open
		  // and parse errors propagate as IOException.
		  if(fResource.isFile()) {
		    try {
			  fis = new FileInputStream(fResource);
			  // The file is decoded with the charset named by strings[1] instead of the platform
			  // default.
			  isr = new InputStreamReader(fis, Charset.forName(strings[1]));
			  bundle = new PropertyResourceBundle(isr);
			}
			finally {
			  // The reader is closed before its underlying stream; close errors are only logged,
			  // so they do not mask a bundle already read.
			  try{
				  if(isr!=null)
			  		isr.close();
				  if(fis!=null)
			  		fis.close();
			  }
			  catch(Exception e)
			  {
		    		logger.debug(e.getLocalizedMessage());
				}
			}
		  }
	   return bundle;
	  }
	}

	/**
	 * File name that getAutoDeployFolders resolves against deployDir.
	 */
	public static final String FOLDERS_FILE = "";

	/**
	 * Prefix and suffix that getServiceFilePath places around the folder name to name a folder's
	 * services file.
	 */
	public static final String SERVICES_FILE_PREFIX = "";

	public static final String SERVICES_FILE_SUFFIX = "";

	public static final String AGSSERVER = "";

	public static final String OUTPUT_DIR = "";

	public static final String VIRTUAL_OUTPUT_DIR = "";

	public static final String JOBS_DIR = "";

	public static final String VIRTUAL_JOBS_DIR = "";

	public static final String INDEX_DIR = "";

	public static final String CACHE_DIR = "";

	public static final String VIRTUAL_CACHE_DIR = "";

	public static final String SUBS_PROP_PREFIX = "";

	public static final String SUBS_PROP_SUFFIX = "";

	static {
		// Fills the 34-entry positional table the same way as in ResourceControl: each pass XORs
		// the current string with a five-position repeating key and stores it in the next slot.
		// The key variable only tracks which slot is filled next.
		String[] strs = new String[34];
		int i = 0; 
		String str = "";
		int key = -1;
		decode: while(true){
			char[] ds = str.toCharArray();
			int n = ds.length;
			for (int i1=0; n>i1; ++i1) {
				char c = ds[i1];				                  
				int m;
                switch (i1 % 5) {
                    case 0:
                         m = 52;
                         break;
                    case 1:
                         m = 96;
                         break;                    
                    case 2:
                         m = 30;
                         break;                    
                    case 3:
                         m = 78;
                         break;                    
                    default:
                         m = 33;
                         break;
				}
				ds[i1] = (char) (c ^ m);
			}
			str = new String(ds).intern();
			switch (key) {
                case 0:
                     strs[i] = str;
                     str = "";
                     key = 1;
                     i=2;
                     break;
                case 1:
                     strs[i] = str;
                     str = "";
                     key=2;
                     i =3;
                     break;
                case 2:
                     strs[i] = str;
                     str ="";
                     key=3;
                     i =4;
                     break;
                case 3:
                     strs[i] = str; 
                     str = "";
                     key = 4;
                     i =5;
                     break;
                case 4:
                     strs[i] = str;
                     str = "";
                    
                     key = 5;
                     i =6;
                     break;
                case 5:
                     strs[i] = str;
                     str = "";
                    
                     key = 6;
                     i =7;
                     break;
                case 6:
                     strs[i] = str;
                     str = "";
                    
                     key = 7;
                     i=8;
                     break;
                case 7:
                     strs[i] = str;
                     str = "";
                     
                     key = 8;
                     i =9;
                     break;
                case 8:
                     strs[i] = str;
                     str = "";
                    
                     key = 9;
                     i =10;
                     break;
                case 9:
                     strs[i] = str;
                     str = "";
                    
                     key = 10;
                     i =11;
                     break;
                case 10:
                     strs[i] = str;
                     str = "";
                
                     key = 11;
                     i =12;
                     break;
                case 11:
                     strs[i] = str;
                     str = "";
                   
                     key = 12;
                     i =13;
                     break;
                case 12:
                     strs[i] = str;
                     str = "";
                    
                     key = 13;
                     i =14; 
                     break;
                case 13:
                     strs[i] = str;
                     str = "";
                   
                     key = 14;
                     i =15;
                     break;
                case 14:
                     strs[i] = str;
                     str = "";
                   
                     key = 15;
                     i =16;
                     break;
                case 15:
                     strs[i] = str;
                     str = "";
                
                     key = 16;
                     i =17;
                     break;
                case 16:
                     strs[i] = str; 
                     str = "";
                    
                     key = 17;
                     i =18;
                     break;
                case 17:
                     strs[i] = str;
                     str = "";
                   
                     key = 18;
                     i =19;
                     break;
                case 18:
                     strs[i] = str;
                     str = "";
                   
                     key = 19;
                     i =20;
                     break;
                case 19:
                     strs[i] = str;
                     str = "";
                   
                     key = 20;
                     i =21;
                     break;
                case 20:
                     strs[i] = str;
                     str = "";
                    
                     key = 21;
                     i =22;
                     break;
                case 21:
                     strs[i] = str;
                     str = "";
                  
                     key = 22;
                     i =23;
                     break;
                case 22:
                     strs[i] = str;
                     str = "";
                  
                     key = 23;
                     i=24;
                     break;
                case 23:
                     strs[i] = str;
                     str = "";
                    
                     key = 24;
                     i =25;
                     break;
                case 24:
                     strs[i] = str;
                     str = "";
                  
                     key = 25;
                     i =26;
                     break;
                case 25:
                     strs[i] = str;
                     str = "";
                    
                     key = 26;
                     i=27;
                     break;
                case 26:
                     strs[i] = str;
                     str = "";
                     
                     key = 27;
                     i=28;
                     break;
                case 27:
                     strs[i] = str;
                     str = "";
                
                     key = 28;
                     i =29;
                     break;
                case 28:
                     strs[i] = str;
                     str = "";
                     
                     key = 29;
                     i =30;
                     break;
                case 29:
                     strs[i] = str;
                     str = "";
                     
                     key = 30;
                     i =31;
                     break;
                case 30:
                     strs[i] = str;
                     str = "";
                   
                     key = 31;
                     i =32;
                     break;
                case 31:
                     strs[i] = str;
                     str = "";
                    
                     key = 32;
                     i =33;
                     break;
                case 32:
                     strs[i] = str;
                     strings = strs;
                     // Runs once the last slot is filled, so the shared bundle field starts out
                     // null until a constructor loads one.
                     resourceBundle = null;
                     break decode;
                default:
                     strs[i] = str;
                     str = "";
                    
                     key = 0;
                     i =1;
                     break;
			}
		}

	}

}
