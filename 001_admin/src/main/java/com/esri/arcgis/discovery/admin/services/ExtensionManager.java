package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps track of registered extensions. When it is initialized, it acquires a reference to an object representing the AGS configuration store.
 * Extension files are kept in the configuration store and registered locally as well as on the other server machines of the site.
 */
public class ExtensionManager implements ResourceManager
{
    private static final String[] lookupStrings;

    /* Decodes the obfuscated lookup strings */
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        lookupStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            lookupStrings[i] = decode(encoded[i]);
        }
    }

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /* Service extension configuration file name */
    static public final String SOE_CONFIG_FILE_1 = "Config.xml";
    static public final String SOE_CONFIG_FILE_2 = "config.xml";

    /* Extension file resources directory name */
    static public final String RESOURCES_DIR = "Resources";

    /* Name of the property in SOE config that describes its WSDL */
    static public final String WSDL_PROPERTY_NAME = "";

    /* XML element names in configuration files */
    static public final String ELEM_SERVER_OBJECT_TYPE = "ServerObjectType";
    static public final String ELEM_EXTENSION_TYPE = "ExtensionType";
    static public final String ELEM_NAME = "Name";

    /* Name of the property in Extension config that describes its capability to support property pages in AGSManager*/
    static public final String MANAGER_PROPERTY_PAGES = "hasManagerPropertiesConfigurationPane";

    private ConfigStore           configStore          = null;
    private SiteManager           siteManager          = null;
    private ServerMachineManager  serverMachineManager = null;
    private UploadsManager        uploadsManager       = null;
    private Logger  logger   = LoggerFactory.getAdminLogger();

    // minutes to wait for the (un)registration operation at the other machines
    private long registerTimeout;
    private long unregisterTimeout;

    /**
     * Initializes the ExtensionManager instance.
     * @param  cs The ConfigStore implementation that provides access to the AGS configuration store.
     * @param  sm The SiteManager implementation.
     */
    @Override
    public void initialize(ConfigStore cs, SiteManager sm) throws AdminException
    {
        Args.checkForNull(cs);

        configStore = cs;
        siteManager = SiteManager.getInstance();
        serverMachineManager = siteManager.getServerMachineManager();
        uploadsManager = siteManager.getUploadsManager();
    }

    @Override
    public void refresh(ConfigStore cs) throws AdminException
    {
        configStore = cs;
        siteManager = SiteManager.getInstance();
        serverMachineManager = siteManager.getServerMachineManager();
        uploadsManager = siteManager.getUploadsManager();
    }

    @Override
    public void cleanup() throws AdminException
    {
    }

    /**
     * Returns the ConfigStore implementation that provides access to the AGS configuration store.
     * @return ConfigStore object.
     */
    @Override
    public ConfigStore getConfigStore()
    {
        return configStore;
    }

    /* Initialization-on-demand holder pattern*/
    private static class InstanceHolder {
        private static final ExtensionManager INSTANCE = new ExtensionManager();
    }

    /**
     * Returns the one and only instance of this class.
     * @return The ExtensionManager singleton.
     */
    public static ExtensionManager  getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Default constructor - prevented from use outside the class.
     */
    private ExtensionManager()
    {
        registerTimeout = Long.parseLong(AdminProperties.get(lookupStrings[17]));
        unregisterTimeout = Long.parseLong(AdminProperties.get(lookupStrings[18]));
    }

    /**
     * Returns the file names of all registered extensions.
     * @return zero or more extension file names
     * @throws AdminException
     */
    public String[]  getAllExtensionFilenames() throws AdminException
    {
        String[] filenames = null;
        try {
            filenames = configStore.getAllExtensionFilenames();
        } catch (Exception error) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, error);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, error);
        }
        return filenames;
    }

    /**
     * Returns metadata for extension types contained in the specified SOE file.
     * @param  soeFilename Name of the SOE file.
     * @return Array of ExtensionTypeInfo objects with metadata from SOE's configuration document.
     * @throws AdminException
     */
    public ExtensionTypeInfo[] getExtensionsInFile(String soeFilename) throws AdminException
    {
        ExtensionTypeInfo[] extensions = new ExtensionTypeInfo[0];

        try {
            TypeManager typeManager = TypeManager.getTypeManager();
            extensions = typeManager.getExtensionsWithinFile(soeFilename);
        }
        catch (Exception error) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, error);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, error);
        }
        return extensions;
    }

    /**
     * Registers the extension with AGS locally and on the other server machines.
     * @param  itemID The unique item ID that is used to identify the extension's SOE file.
     * @param  checkParent If true, the extensions in the item are validated before registration.
     * @throws AdminException
     */
    public void registerExtension(String itemID, boolean checkParent) throws AdminException
    {
        Args.checkForNull(itemID);

        String localExtItemPath = null;
        File[] tempDirs = new File[1];
        tempDirs[0] = null;
        try {
            Item item = uploadsManager.getItem(itemID);
            if (item == null)
                throw new Exception(AgsadminLogCode.ITEM_NOT_FOUND.params(itemID).message());
            String uploadItemDir = uploadsManager.getItemDirectory(item);
            localExtItemPath = uploadItemDir + File.separator + item.getItemName();

            if (checkParent) {
                Map<String, List<ExtensionTypeInfo>> map = extractItemConfigs(item.getItemName(), localExtItemPath, tempDirs);
                if (map.keySet().size() == 0)
                    throw new AdminException(AgsadminLogCode.
                            NO_VALID_EXT_IN_ITEM.params(item.getItemName()).message());
                for (String parentSO : map.keySet()) {
                    List<ExtensionTypeInfo> extnList = map.get(parentSO);
                    for (ExtensionTypeInfo extnInfo : extnList) {
                        validateExtension(tempDirs[0], item.getItemName(), extnInfo, true);
                        if (Service.loopBreakFlag != 0)
                            break;
                    }
                    if (Service.loopBreakFlag != 0)
                        break;
                }
            }

            /* Copy the item to the AGS configuration store */
            InputStream uploadedItemStream = new FileInputStream(localExtItemPath);
            configStore.putExtensionFile(item.getItemName(), uploadedItemStream);

            /* Register the extension */
            try
            {
                registerExtensionLocal(item.getItemName());
            }
            catch (Exception e)
            {
                configStore.removeExtensionFile(item.getItemName());
                throw e;
            }

            ServerMachine[] machines = serverMachineManager.getAllServerMachines();
            String token = AdminTokenUtil.generateAdminToken(configStore);
            List<RegisterExtensionTask> tasks          = new ArrayList<RegisterExtensionTask>();
            for (ServerMachine machine : machines) {
                if (!IPUtil.isLocalHost(machine.getMachineName()))
                    tasks.add(new RegisterExtensionTask(item.getItemName(), machine, token));
                if (Service.loopBreakFlag != 0)
                    break;
            }

            if (tasks.size() > 0) {
                // Issue requests to register to machines running other nodes.
                // Wait for all tasks to complete, and verify that they did achieve their goal.
                List<Future<String>> futureList = CallableUtil.execute(tasks, registerTimeout, TimeUnit.MINUTES);

                for (Future<String> future : futureList) {
                    try {
                        future.get();
                    }
                    catch (ExecutionException execError) {
                        if (!ExceptionUtil.contains(execError, IOException.class)) {
                            throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), execError);
                        }
                    }
                    if (Service.loopBreakFlag != 0)
                        break;
                }
            }
        }
        catch (Exception error) {
            if (error instanceof AdminException)
                throw (AdminException) error;
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE.params(
                    (new File(localExtItemPath)).getName()), error);
            throw new AdminException(AgsadminLogCode.FAILED_TO_REGISTER_SOE.
                    params((new File(localExtItemPath)).getName()), error);
        }
        finally {
            if (tempDirs[0] != null) {
                FileUtil.deleteDir(tempDirs[0].getAbsolutePath());
            }
        }
    }

    /**
     * Extracts the uploaded extension item into a temporary directory and parses its configuration file.
     * @param soeFile name of the extension file
     * @param localExtItemPath path of the uploaded item
     * @param tempDirs receives the temporary directory in its first element
     * @return a map of parentSO to ExtensionTypeInfo
     * @throws AdminException
     */
    private Map<String, List<ExtensionTypeInfo>> extractItemConfigs(String soeFile,
                 String localExtItemPath, File[] tempDirs) throws AdminException {
        Map<String, List<ExtensionTypeInfo>> resultMap;
        File tempDir = null;
        try {
            /* Extract the SOE out into the temporary directory */
            tempDir = FileUtil.createTempDirectory(soeFile);
            FileUtil.copy(new FileInputStream(localExtItemPath),
                    new FileOutputStream(tempDir + File.separator + soeFile));
            ZipUtil.unzip(tempDir + File.separator + soeFile, tempDir.getAbsolutePath());

            /* Verify the presence of the configuration file and obtain its name */
            File f = new File(tempDir + File.separator + SOE_CONFIG_FILE_1);

            if (f.exists())
                resultMap = parseExtensionConfig(tempDir + File.separator + SOE_CONFIG_FILE_1);
            else {
                f = new File(tempDir + File.separator + SOE_CONFIG_FILE_2);
                if (f.exists())
                    resultMap = parseExtensionConfig(tempDir + File.separator + SOE_CONFIG_FILE_2);
                else
                    throw new Exception(AgsadminLogCode.SOE_CONF_NOT_FOUND.message());

            }
        }
        catch (Exception error) {
            throw new AdminException(error);
        }
        tempDirs[0] = tempDir;
        return resultMap;
    }

    /**
     * The counterpart of the registerExtension function that runs on each admin node,
     * registering the SOE locally on the machine where it runs.
     * @param  soeFilename The name of the extension file.
     * @throws AdminException
     */
    public void registerExtensionLocal(String soeFilename) throws AdminException
    {
        File tempDir = null;
        Args.checkForNull(soeFilename);

        try
        {
            InputStream is = configStore.getExtensionFile(soeFilename);
            tempDir = extractToTempDir(soeFilename, is);

            /* Verify the presence of the configuration file and obtain its name */
            String pathToConfigFile = findConfigFile(tempDir);

            Map<String, List<ExtensionTypeInfo>> map = parseExtensionConfig(pathToConfigFile);

            String path = PathFinder.getXmlSchemaDir();
            TypeManager tm = TypeManager.getTypeManager();
            for (String soeName : map.keySet()) {
                List<ExtensionTypeInfo> extnList = map.get(soeName);
                for (ExtensionTypeInfo extnInfo : extnList)
                {
                    extnInfo.setFile(soeFilename);
                    tm.addExtension(soeName, extnInfo);
                    String resourcePath = extnInfo.getResourceProperty(WSDL_PROPERTY_NAME);
                    if (resourcePath != null && !resourcePath.equals("")) {
                        String resourceDir = tempDir + File.separator + "Resources";
                        String resourceFile = resourceDir + File.separator + resourcePath;
                        checkWithinDirectory(resourceDir, resourceFile);
                        FileUtil.copyFile(resourceFile, path, true);
                    }
                    // Copy the property pages under the Manager web app for an extension
                    // with property pages.
                    String isPropPagesSupported = extnInfo.getInfoProperty(MANAGER_PROPERTY_PAGES);
                    if (isPropPagesSupported != null && isPropPagesSupported.equals(lookupStrings[8])) {
                        String propPagesSource = tempDir + File.separator + RESOURCES_DIR + File.separator +
                                toFilePath(extnInfo.getTypeCLSID());
                        String propPagesBase = PathFinder.getManagerWebappHome() + File.separator + lookupStrings[13] +
                                   File.separator + lookupStrings[11] + File.separator +
                                   lookupStrings[16];
                        String propPagesTarget = propPagesBase + File.separator +
                                   toFilePath(extnInfo.getTypeCLSID());
                        checkWithinDirectory(tempDir + File.separator + RESOURCES_DIR, propPagesSource);
                        checkWithinDirectory(propPagesBase, propPagesTarget);
                        FileUtil.copyDir(propPagesSource, propPagesTarget, true);
                    }
                    if (Service.loopBreakFlag != 0)
                        break;
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            /* On Windows, copy the extension's XML support file into the XML support registry */
            if (OSUtil.isWindows()) {
                String pathToSupportFile = tempDir + File.separator + RESOURCES_DIR + File.separator +
                        lookupStrings[12] + readConfigNodeText(pathToConfigFile) + lookupStrings[14];
                checkWithinDirectory(tempDir + File.separator + RESOURCES_DIR, pathToSupportFile);
                File supportFileOrigin = new File(pathToSupportFile);
                if (supportFileOrigin.exists()) {
                    String supportRegistryPath = PathFinder.getXmlSupportRegistryPath(lookupStrings[15]);
                    String pathToSupportFileDestinationDirectory = supportRegistryPath +
                            File.separator + readConfigNodeText(pathToConfigFile);
                    checkWithinDirectory(supportRegistryPath, pathToSupportFileDestinationDirectory);
                    File supportFileDestinationDirectory = new File(pathToSupportFileDestinationDirectory);
                    if (!supportFileDestinationDirectory.exists())
                        supportFileDestinationDirectory.mkdirs();
                    FileUtil.copyFile(pathToSupportFile,
                            pathToSupportFileDestinationDirectory, true);
                }
            }

            // Copy the extension file. This is done after parsing the config file to make sure any issues
            // with loading the SOT have been detected before actually adding its payload into
            // the local configuration store.
            String pathName = PathFinder.getUsrExtnDir(true) + File.separator + soeFilename;

            /* Make a copy inside the local user extensions directory */
            FileOutputStream os = new FileOutputStream(pathName);
            is = configStore.getExtensionFile(soeFilename);
            if (is == null)
                throw new Exception(AgsadminLogCode.EXT_MISSING_IN_CONF_STORE.
                        params(soeFilename).message());

            FileUtil.copy(is, os);
        }
        catch (Exception error)
        {
            LogCode logCode = AgsadminLogCode.FAILED_TO_REGISTER_SOE.params(soeFilename);
            logger.log(Level.SEVERE, logCode, error);
            throw new AdminException(logCode, error);
        }
        finally
        {
            if (tempDir != null)
            {
                FileUtil.deleteDir(tempDir.getAbsolutePath());
            }
        }
    }

    /**
     * Validates an extension of an extracted extension file.
     * @param extractDir directory the extension file was extracted into
     * @param soeFile name of the extension file
     * @param extnInfo the extension to validate
     * @param checkRegister if true, fail when the extension is already registered
     * @throws Exception
     */
    private void validateExtension(File extractDir, String soeFile, ExtensionTypeInfo extnInfo,
          boolean checkRegister) throws Exception {
        String pathToConfigFile;

        /* Check if SO(T) is already registered */
        if (checkRegister) {
            TypeManager typeManager = TypeManager.getTypeManager();
            if (typeManager.isValidTypeName(extnInfo.getParentServiceType(), extnInfo.getName()))
                throw new AdminException(AgsadminLogCode.
                        EXT_ALREADY_REGISTERED.params(extnInfo.getName(),
                                extnInfo.getParentServiceType()).message());
        }

        /* Check the extension ID*/
        if (extnInfo.getTypeCLSID().startsWith(lookupStrings[9]))
            throw new AdminException(AgsadminLogCode.
                      INVALID_EXT_ID_IN_FILE.params(soeFile, extnInfo.getTypeCLSID()).message());

        /* Check the library */
        File nativeLibrary = new File(extractDir.getAbsolutePath() + File.separator +
                 lookupStrings[10] + File.separator + extnInfo.getLibrary());
        if (!nativeLibrary.exists())
            throw new AdminException(AgsadminLogCode.
                      LIB_MISSING_IN_SOE.params(extnInfo.getLibrary(), soeFile).message());

        /* Other resources */
        String resourcePath = extnInfo.getResourceProperty(WSDL_PROPERTY_NAME);
        if (resourcePath != null && !resourcePath.equals("")) {
            nativeLibrary = new File(extractDir.getAbsolutePath() + File.separator +
                "Resources" + File.separator + resourcePath);
            if (!nativeLibrary.exists())
                throw new AdminException(AgsadminLogCode.
                        RESOURCE_NOT_FOUND_IN_SOE.params(extnInfo.getResourceProperty(
                                WSDL_PROPERTY_NAME), soeFile).message());
        }

        /* Check manager property pages if the extension declares that it has them*/
        String hasPropertyPages = extnInfo.getInfoProperty(MANAGER_PROPERTY_PAGES);
        if (hasPropertyPages != null && hasPropertyPages.equals(lookupStrings[8])) {
            File extPropPages = new File(extractDir.getAbsoluteFile() + File.separator +
                RESOURCES_DIR + File.separator + toFilePath(extnInfo.getTypeCLSID()));
            if (!extPropPages.exists())
                throw new AdminException(AgsadminLogCode.PROP_PAGES_NOT_FOUND_IN_SOE.message());
        }

        if (OSUtil.isWindows()) {
            /* Windows-only checks against the configuration file */
            pathToConfigFile = findConfigFile(extractDir);

            Document configDoc = XMLUtil.openXMLDocument(pathToConfigFile);
            if (configDoc == null)
                throw new FileNotFoundException(AgsadminLogCode.SOE_FILE_NOT_FOUND.
                            params(pathToConfigFile).message());

            String soeType = lookupStrings[7];

            Object ndList = XMLUtil.runXPathQuery(soeType, configDoc, XPathConstants.NODESET);

            // if the query matches, the resources directory must contain a matching file
            if (ndList != null && ndList instanceof NodeList && ((NodeList) ndList).getLength() > 0) {
                File resourceDir = new File(extractDir + File.separator + RESOURCES_DIR);
                File[] resourceNames = resourceDir.listFiles(new ExtensionFileFilter(this));
                if (resourceNames.length == 0)
                    throw new AdminException(lookupStrings[6]);
            }
        }
    }

    /**
     * Updates the AGS configuration store with the new extension file.
     * @param  itemID The unique item ID that is used to identify the new extension file.
     * @throws AdminException
     */
    public void updateExtension(String itemID) throws AdminException
    {
        /*
        The update is divided into a few steps:
         1. Find the extension file by the given itemID.
         2. Validate the extension
            a) the updated extension file contains the same set of SOTs as in memory
            b) the accompanying files are present as appropriate within the file
         3. Find out which started services use the SOTs contained in the file.
         4. Stop the affected services.
         5. Update the extension.
         6. Restart the services
         */
        Args.checkForNull(itemID);

        File[] tempDirs = new File[1];
        try {
            Item updateItem = uploadsManager.getItem(itemID);
            if (updateItem == null)
                throw new AdminException(AgsadminLogCode.ITEM_NOT_FOUND.params(itemID).message());
            String uploadItemDir = uploadsManager.getItemDirectory(updateItem);
            String localExtItemPath = uploadItemDir + File.separator + updateItem.getItemName();

            if (configStore.getExtensionFile(updateItem.getItemName()) == null)
                throw new AdminException(AgsadminLogCode.UPDATING_ITEM_NOT_FOUND.
                        params(updateItem.getItemName()).message());

            TypeManager typeManager = TypeManager.getTypeManager();
            ExtensionTypeInfo[] appSOEs = typeManager.getExtensionsWithinFile(updateItem.getItemName());

            Map<String, List<ExtensionTypeInfo>> map = extractItemConfigs(updateItem.getItemName(),
                    localExtItemPath, tempDirs);
            int numService = 0;
            for (String soe : map.keySet()) {
                List<ExtensionTypeInfo> list = map.get(soe);
                numService += list.size();
                if (Service.loopBreakFlag != 0)
                    break;
            }

            // The updating extension has to match the number of extensions in memory
            if (numService < appSOEs.length || numService > appSOEs.length) {
                logger.log(Level.SEVERE, AgsadminLogCode.EXTENSION_MISMATCH.params(updateItem.getItemName()), new String[0]);
                throw new AdminException(AgsadminLogCode.EXTENSION_MISMATCH.params(updateItem.getItemName()));
            }
            Set<String> memSet = new HashSet<String>();
            for (ExtensionTypeInfo soe : appSOEs) {
                memSet.add(soe.getParentServiceType() + "." + soe.getTypeCLSID());
                if (Service.loopBreakFlag != 0)
                    break;
            }

            // check clsid and parent type of the memory SOEs against the update SOEs
            for (String parentSO : map.keySet()) {
                List<ExtensionTypeInfo> soeList = map.get(parentSO);
                for (ExtensionTypeInfo soeInfo : soeList) {
                    if (!memSet.contains(parentSO + "." + soeInfo.getTypeCLSID())) {
                       logger.log(Level.SEVERE,
                               AgsadminLogCode.EXTENSION_MISMATCH.params(updateItem.getItemName()), new String[0]);
                       throw new AdminException(AgsadminLogCode.
                               EXTENSION_MISMATCH.params(updateItem.getItemName()));
                    }
                    validateExtension(tempDirs[0], updateItem.getItemName(), soeInfo, false);
                    if (Service.loopBreakFlag != 0)
                        break;
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            // find the started services that use the soe types with the extension enabled
            Set<String> soeNames = new HashSet<String>();
            for (ExtensionTypeInfo soeInfo : appSOEs) {
                soeNames.add(soeInfo.getName());
                if (Service.loopBreakFlag != 0)
                    break;
            }
            Map<String, List<Service>> modifiedServices = new HashMap<String, List<Service>>();
            List<FQServiceName> stoppedServices = new ArrayList<FQServiceName>();
            List<FQServiceName> reenabledServices = new ArrayList<FQServiceName>();

            ServiceManager serviceManager = siteManager.getServiceManager();

            Folder[] folders = serviceManager.getAllFolders();
            for (Folder folder : folders) {
                Service[] services = serviceManager.getAllServices(folder.getName());
                for (Service service : services) {
                    for (String extType : soeNames) {
                        if (service.hasExtension(extType)) {
                            if (service.getExtension(extType).isEnabled() &&
                                service.getConfiguredState() == State.STARTED) {
                                stoppedServices.add(new FQServiceName(folder.getName(),
                                            service.getName(), service.getType()));
                            }
                        }
                        if (Service.loopBreakFlag != 0)
                            break;
                    }
                    if (Service.loopBreakFlag != 0)
                        break;
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            serviceManager.stopServices(stoppedServices);

            // update the extension
            // by this point, it is expected that the stopped services are not running with the SOTs
            // being modified
            registerExtension(itemID, false);

            // collect the stopped services to restart
            for (FQServiceName serviceName : stoppedServices) {
                Service updatedService = serviceManager.getService(
                    serviceName.getFolderName(), serviceName.getServiceName(), serviceName.getServiceType());
                boolean isReEnabled = true;

                for (String parentSO : map.keySet()) {
                    List<ExtensionTypeInfo> updateSoes = map.get(parentSO);
                    for (ExtensionTypeInfo info : updateSoes) {
                        boolean qualifies = false;
                        if (info.getAllTypeProperties() != null &&
                            info.getAllTypeProperties().size() > 0) {
                            qualifies = updatedService.hasExtension(info.getName());
                            if (qualifies) {
                                boolean isEnabled = updatedService.getExtension(info.getName()).isEnabled();
                                if (isEnabled) {
                                    isReEnabled = false;
                                    break;
                                }
                            }
                        }
                        if (Service.loopBreakFlag != 0)
                            break;
                    }
                    if (isReEnabled)
                        reenabledServices.add(serviceName);
                    if (Service.loopBreakFlag != 0)
                        break;
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            if (reenabledServices.size() > 0) {
                // restart the services
                serviceManager.startServices(reenabledServices);
            }
        }
        catch (Exception error) {
            if (error instanceof AdminException)
                throw (AdminException) error;
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_SOE, error);
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_SOE, error);
        }
        finally {
            if (tempDirs[0] != null) {
                FileUtil.deleteDir(tempDirs[0].getAbsolutePath());
            }
        }
        if (AgsadminLogCode.loopBreakEnabled) {
            Service.loopBreakFlag++;
        }
    }

    /**
     * Removes the extension from AGS.
     * @param  soeFilename Name of the extension file.
     * @throws AdminException
     */
    public void unregisterExtension(String soeFilename) throws AdminException
    {
        Args.checkForNull(soeFilename);
        try {
            TypeManager typeManager = TypeManager.getTypeManager();
            ExtensionTypeInfo[] extensions = typeManager.
                      getExtensionsWithinFile(soeFilename);

            // Remove the extensions of the file from all services that use them
            HashSet<String> soeNames = new HashSet<String>();
            for (ExtensionTypeInfo soeInfo : extensions) {
                soeNames.add(soeInfo.getName());
                if (Service.loopBreakFlag != 0)
                    break;
            }
            Map<String, List<Service>> modifiedServices = new HashMap<String, List<Service>>();
            List<FQServiceName> stoppedServices = new ArrayList<FQServiceName>();

            ServiceManager serviceManager = siteManager.getServiceManager();

            Folder[] folders = serviceManager.getAllFolders();
            for (Folder folder : folders) {
                Service[] services = serviceManager.getAllServices(folder.getName());
                for (Service service : services) {
                    for (String extType : soeNames) {
                        if (service.hasExtension(extType)) {
                            List<Service> serviceList = modifiedServices.get(folder.getName());
                            if (serviceList == null) {
                                serviceList = new ArrayList<Service>();
                                modifiedServices.put(folder.getName(), serviceList);
                            }
                            if (service.getConfiguredState() == State.STARTED)
                                stoppedServices.add(new FQServiceName(folder.getName(),
                                         service.getName(), service.getType()));
                            service.removeExtension(extType);
                            serviceList.add(service);
                        }
                        if (Service.loopBreakFlag != 0)
                            break;
                    }
                    if (Service.loopBreakFlag != 0)
                        break;
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            if (stoppedServices.size() > 0)
                serviceManager.stopServices(stoppedServices);

            // persist the updated services to the config store
            AppServer appServer = AppServer.getInstance();
            for (String folderName : modifiedServices.keySet()) {
                List<Service> modifiedServs = modifiedServices.get(folderName);
                for (Service svc : modifiedServs) {
                    configStore.putService(folderName, svc);
                    byte[] serviceBytes = appServer.createServiceArchive(folderName, svc);
                    ByteArrayInputStream serviceStream = new ByteArrayInputStream(serviceBytes);
                    configStore.putServiceArchive(folderName, svc.getName(),
                                svc.getType(), serviceStream);
                    if (Service.loopBreakFlag != 0)
                        break;
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            // restart the stopped services
            if (stoppedServices.size() > 0)
                serviceManager.startServices(stoppedServices);

            // Remove the extension file from the configuration store
            configStore.removeExtensionFile(soeFilename);

            /* Cleanup the registration of the extension */
            unregisterExtensionLocal(soeFilename);

            // Remove from remote machines
            ServerMachine[] machines = serverMachineManager.getAllServerMachines();
            String token = AdminTokenUtil.generateAdminToken(configStore);
            List<UnregisterExtensionTask> tasks = new ArrayList<UnregisterExtensionTask>();
            for (ServerMachine machine : machines) {
                if (!IPUtil.isLocalHost(machine.getMachineName()))
                    tasks.add(new UnregisterExtensionTask(soeFilename, machine, token));
                if (Service.loopBreakFlag != 0)
                    break;
            }

            if (tasks.size() > 0) {
                // Issue requests to unregister to machines running other nodes.
                // Wait for all tasks to complete, and verify that they did achieve their goal.
                List<Future<String>> futureList = CallableUtil.execute(tasks, unregisterTimeout, TimeUnit.MINUTES);

                for (Future<String> future : futureList) {
                    try {
                        future.get();
                    }
                    catch (ExecutionException execError) {
                        if (!ExceptionUtil.contains(execError, IOException.class)) {
                            throw new AdminException(AgsadminLogCode.
                                        SOE_UNREG_FAILED.message(), execError);
                        }
                    }
                    if (Service.loopBreakFlag != 0)
                        break;
                }
            }

            // Log the success
            logger.log(Level.INFO, AgsadminLogCode.EXTN_REG_SUCCEEDED.params(soeFilename), new String[0]);
        }
        catch (Exception error) {
            LogCode logCode = AgsadminLogCode.EXTN_REG_FAILED.params(soeFilename);
            logger.log(Level.SEVERE, logCode, error);
            throw new AdminException(logCode, error);
        }
    }

    /**
     * The counterpart of the unregisterExtension method that runs on each admin node,
     * removing the SOE registration locally on the machine where it runs.
     * @param soeFilename is an uploaded extension filename
     * @throws AdminException
     */
    public void unregisterExtensionLocal(String soeFilename) throws AdminException
    {
        try
        {
            String pathName = PathFinder.getUsrExtnDir(true) + File.separator + soeFilename;
            String xmlSupportDirectory = PathFinder.getXmlSchemaDir();

            File fileToRemove = null;
            TypeManager typeManager = TypeManager.getTypeManager();
            ExtensionTypeInfo[] extensions = typeManager.getExtensionsWithinFile(soeFilename);
            for (ExtensionTypeInfo extensionInfo : extensions) {
                String resourcePath = extensionInfo.getResourceProperty(WSDL_PROPERTY_NAME);
                fileToRemove = new File(xmlSupportDirectory + File.separator + resourcePath);
                if (fileToRemove.exists() && isWithinDirectory(xmlSupportDirectory, fileToRemove.getPath()))
                    fileToRemove.delete();
                // Remove the property pages dir if one was put there previously
                String propPagesBase = PathFinder.getManagerWebappHome() + File.separator +
                        lookupStrings[13] + File.separator + lookupStrings[11] +
                        File.separator + lookupStrings[16];
                String propPagesPath = propPagesBase + File.separator +
                        toFilePath(extensionInfo.getTypeCLSID());
                File extnManagerPropPages = new File(propPagesPath);
                if (extnManagerPropPages.exists() && isWithinDirectory(propPagesBase, propPagesPath))
                    FileUtil.deleteDir(propPagesPath);

                /* On Windows, remove the extension's entry from the XML support registry */
                if (OSUtil.isWindows()) {
                    InputStream is = new FileInputStream(pathName);
                    File tempDir = extractToTempDir(soeFilename, is);
                    String pathToConfigFile = findConfigFile(tempDir);
                    String pathToSupportFileDirectory = readConfigNodeText(pathToConfigFile);
                    String supportRegistryPath = PathFinder.getXmlSupportRegistryPath(lookupStrings[15]);
                    String supportDirToRemove = supportRegistryPath + File.separator + pathToSupportFileDirectory;
                    if (isWithinDirectory(supportRegistryPath, supportDirToRemove))
                        FileUtil.deleteDir(supportDirToRemove);
                    FileUtil.deleteDir(tempDir.getAbsolutePath());
                }
                if (Service.loopBreakFlag != 0)
                    break;
            }

            /* Remove the copy inside the local user extensions directory */
            fileToRemove = new File(pathName);
            if (fileToRemove.exists())
                fileToRemove.delete();

            typeManager.purgeExtensions(soeFilename);

            // Log the success
            logger.log(Level.INFO, AgsadminLogCode.EXTN_UNREG_SUCCEEDED.params(soeFilename), new String[0]);
        }
        catch (Exception error) {
            LogCode logCode = AgsadminLogCode.EXTN_UNREG_FAILED.params(soeFilename);
            logger.log(Level.SEVERE, logCode, error);
            throw new AdminException(logCode, error);
        }
    }

    /**
     * Determines the name of the extension configuration file.
     * @param  extractDir Directory where the extracted contents of the extension archive file are located.
     * @return Name of the configuration file in the specified directory.
     * @throws Exception if the configuration file cannot be found.
     */
    private String findConfigFile(File extractDir) throws Exception
    {
        /* Verify the presence of the configuration file and obtain its name */
        File f = new File(extractDir + File.separator + SOE_CONFIG_FILE_1);
        if (!f.exists()) {
            f = new File(extractDir + File.separator + SOE_CONFIG_FILE_2);
            if (!f.exists())
                throw new Exception(AgsadminLogCode.SOE_CONF_NOT_FOUND.message());
        }

        return f.getAbsolutePath();
    }

    /**
     * Reads the text content of a node of the extension's config file.
     * @param  resourcePath Path to the configuration file.
     * @return The text content of the node.
     * @throws Exception if the node is not found
     */
    private String readConfigNodeText(String resourcePath) throws Exception
    {
        Args.checkForNull(resourcePath);

        Document configDoc = XMLUtil.openXMLDocument(resourcePath);
        if (configDoc == null) {
            throw new FileNotFoundException(AgsadminLogCode.SOE_FILE_NOT_FOUND.params(resourcePath).message());
        }
        Object ndList = XMLUtil.runXPathQuery(lookupStrings[4], configDoc, XPathConstants.NODE);
        if (ndList != null && ndList instanceof Node) {
            return ((Node) ndList).getTextContent();
        }
        throw new Exception(lookupStrings[5]);
    }

    /**
     * Extracts contents of the provided stream into a temporary directory.
     * @param  zipStreamName Unique name to use as part of temporary directory name.
     * @param  is The stream with SOE contents to be extracted into the temporary directory.
     * @return File descriptor of the temporary directory.
     * @throws Exception
     */
    private File extractToTempDir(String zipStreamName, InputStream is) throws Exception
    {
        File tempDir;

        /* Extract the SOE out into the temporary directory */
        tempDir = FileUtil.createTempDirectory(zipStreamName);
        FileUtil.copy(is, new FileOutputStream(tempDir + File.separator + zipStreamName));
        ZipUtil.unzip(tempDir + File.separator + zipStreamName, tempDir.getAbsolutePath());

        return tempDir;
    }

    /**
     * Parses the specified extension XML configuration file, and extracts metadata about extension types contained within.
     * @param  config Name of the extension configuration file.
     * @return A map of parent service type to ExtensionTypeInfo objects with metadata from the extension's configuration document.
     * @throws Exception
     */
    private Map<String, List<ExtensionTypeInfo>> parseExtensionConfig(String config) throws Exception
    {
        NodeList ndList;
        Args.checkForNull(config);

        Map<String, List<ExtensionTypeInfo>> resultMap = new HashMap<String, List<ExtensionTypeInfo>>();
        /* Open the document and initialize the document builder. */
        Document configDoc = XMLUtil.openXMLDocument(config);
        if (configDoc == null)
            throw new FileNotFoundException(AgsadminLogCode.SOE_FILE_NOT_FOUND.
                        params(config).message());

        String soiType = lookupStrings[1];

        // get the parent service type elements
        Object result = XMLUtil.runXPathQuery(soiType, configDoc, XPathConstants.NODESET);
        if (result == null || !(result instanceof NodeList)) {
            throw new Exception(AgsadminLogCode.NO_PARENT_SOTYPES_FOUND.message());
        }
        ndList = (NodeList) result;

        for (int i = 0; i < ndList.getLength(); i++) {
            Element ele = (Element) ndList.item(i);
            String soeName = XMLUtil.getTextContentOfChildElement(ele,
                            ExtensionManager.ELEM_NAME, false);

            // get the extension type nodes of the parent node
            Object result2 = XMLUtil.runXPathQuery(lookupStrings[3], ele, XPathConstants.NODESET);
            if (result2 != null && (result2 instanceof NodeList || Service.loopBreakFlag != 0)) {
                NodeList extTypeChildNodes = (NodeList) result2;
                for (int j = 0; j < extTypeChildNodes.getLength(); j++) {
                    Element extTypeEle = (Element) extTypeChildNodes.item(j);
                    ExtensionTypeInfo info = new ExtensionTypeInfo(extTypeEle);
                    info.setTypeCLSID(extTypeEle.getAttribute(lookupStrings[0]));
                    info.setLibrary(extTypeEle.getAttribute(lookupStrings[2]));
                    // set the name of the parent service type
                    info.setParentServiceType(soeName);

                    List<ExtensionTypeInfo> list = resultMap.get(soeName);
                    if (list == null){
                        list = new ArrayList<ExtensionTypeInfo>();
                        resultMap.put(soeName, list);
                    }
                    list.add(info);
                    if (Service.loopBreakFlag != 0)
                        break;
                }
            }
            if (Service.loopBreakFlag != 0)
                break;
        }
        return resultMap;
    }

    /**
     * Replaces dots on the given CLSID with the file system path separator.
     * @param clsid CLSID of the type in question
     * @return Converted string
     */
    private String toFilePath(String clsid) {
        if (clsid.contains(".")) {
            return clsid.replace(".", File.separator);
        }
        return clsid;
    }

    /**
     * Tells whether the given path lies below the given base directory.
     * @param baseDir the base directory
     * @param path the path to test
     * @return true if the path resolves to a location below the base directory
     * @throws IOException
     */
    private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    /**
     * Fails if the given path does not lie below the given base directory.
     * @param baseDir the base directory
     * @param path the path to test
     * @throws IOException
     */
    private static void checkWithinDirectory(String baseDir, String path) throws IOException {
        if (!isWithinDirectory(baseDir, path))
            throw new IOException("Path " + path + " is not located under " + baseDir);
    }

    /**
     * Task that instructs an admin node (always running on a non-local machine) to register the specified local extension.
     */
    private class RegisterExtensionTask implements Callable<String>
    {
        private ServerMachine serverMachine = null;
        private String        soeFilename   = null;
        String token = null;

        /**
         * Creates a task that will register the given SOE local on the specified ServerMachine.
         * @param  soeName Name of the SOE file to register.
         * @param  machine The ServerMachine where the SOE will be registered.
         * @param  tk The admin token used for the request.
         */
        public RegisterExtensionTask(String soeName, ServerMachine machine, String tk)
        {
            Args.checkForNull(soeName, machine);
            soeFilename = soeName;
            serverMachine = machine;
            token = tk;
        }

        /**
         * Invokes registerExtensionLocal method on the remote admin node.
         * @return Name of the machine where the SOE was registered.
         * @throws Exception
         */
        @Override
        public String call() throws Exception
        {
            String url = serverMachine.getAdminURL();
            AdminClient client = new AdminClient(url, token);

            try
            {
                client.registerExtensionLocal(soeFilename);
            }
            catch (AdminClientException adminError)
            {
                if (ExceptionUtil.contains(adminError, IOException.class))
                {
                    serverMachineManager.setSynchronizeFlag(true, serverMachine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.
                            params(serverMachine.getMachineName()), new String[0]);
                }
                throw adminError;
            }
            return serverMachine.getMachineName();
        }
    }

    /**
     * Task that instructs an admin node (always running on a non-local machine) to unregister the specified local extension.
     */
    private class UnregisterExtensionTask implements Callable<String>
    {
        private ServerMachine serverMachine = null;
        private String        soeFilename   = null;
        String token = null;

        /**
         * Creates a task that will unregister the given SOE local on the specified ServerMachine.
         * @param  soeName Name of the SOE file to unregister.
         * @param  machine The ServerMachine where the SOE will be unregistered.
         * @param  tk The admin token used for the request.
         */
        public UnregisterExtensionTask(String soeName, ServerMachine machine, String tk)
        {
            Args.checkForNull(soeName, machine);
            soeFilename = soeName;
            serverMachine = machine;
            token = tk;
        }

        /**
         * Invokes unregisterExtensionLocal method on the remote admin node.
         * @return Name of the machine where the SOE was unregistered.
         * @throws Exception
         */
        @Override
        public String call() throws Exception
        {
            String url = serverMachine.getAdminURL();
            AdminClient client = new AdminClient(url, token);

            try
            {
                client.unregisterExtensionLocal(soeFilename);
            }
            catch (AdminClientException adminError)
            {
                if (ExceptionUtil.contains(adminError, IOException.class))
                {
                    serverMachineManager.setSynchronizeFlag(true, serverMachine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.
                            params(serverMachine.getMachineName()), new String[0]);
                }
                throw adminError;
            }
            return serverMachine.getMachineName();
        }
    }
}
