/*
 * Manages a site's registered data items and checks that they can be reached. The items are kept
 * as one Dataspace object in a ConfigStore. One shared instance must get its store through
 * initialize before anything loads, saves or validates stored items, because all of these go
 * through that field. Each change loads the whole dataspace, edits it in memory and writes it back
 * only when the edit reports success, so a failed edit leaves the stored copy as it was.
 * Validation runs in this process when the target machine is the local host. Otherwise it goes to
 * that machine's admin URL with a newly generated admin token.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataspaceManager implements ResourceManager{
    /**
     * Set by initialize and null until then, so loading or saving before that call throws
     * NullPointerException.
     */
    private ConfigStore configStore;
    public static int loopGuard;
    
    // index 0: EGDB type name, index 1: folder type name
    private static final String[] DATASOURCE_TYPES = {
        decode(""), decode(""), decode("")
    };
    
    private DataspaceManager(){}
    
    // Restores the obfuscated string literals
    private static String decode(String encoded){
        // Each character is XORed with a key chosen by its position modulo 5, so running the
        // routine twice gives back its input. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++){
            int key;
            // The keys repeat every five characters. For example, index 7 gives 7 % 5 = 2, which
            // selects key 103.
            switch (i % 5){
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * The JVM creates the instance lazily, the first time getInstance touches this holder class.
     * Class initialization makes that creation happen once, even when several threads call
     * getInstance at the same time.
     */
    private static class InstanceHolder{
        private static final DataspaceManager instance = new DataspaceManager();
    }
    
    public static DataspaceManager getInstance(){
        return InstanceHolder.instance;
    }

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) 
        throws AdminException {
        // The store goes through Args.checkForNull before it is kept for all later loads and
        // saves.
        Args.checkForNull(configStore);
        this.configStore = configStore;
    }

    /**
     * refresh and cleanup do nothing. The store passed to refresh is not kept, so the one from
     * initialize stays in use.
     */
    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
    }

    @Override
    public void cleanup() throws AdminException {
    }

    /**
     * Each call reads a new Dataspace from the store. A change to that object is lost unless it is
     * passed to saveDataspace.
     */
    public Dataspace loadDataspace() throws AdminException{
        return configStore.getDataspace();
    }
    
    public void saveDataspace(Dataspace dataspace) throws AdminException{
        configStore.putDataspace(dataspace);
    }
    
    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }
    
    public DataItemRegisterResult registerItem(DataItem item) throws AdminException{
        Args.checkForNull(item);
        
        Dataspace dataspace = loadDataspace();
        
        // The registration is applied to the copy that was just loaded, not to any earlier copy
        // held by a caller.
        DataItemRegisterResult result = dataspace.registerItem(item);
        
        // Only SUCCESS writes the dataspace back. Any other result leaves the store untouched and
        // is returned unchanged.
        if (result == DataItemRegisterResult.SUCCESS){
            saveDataspace(dataspace);
        }

        return result;
    }
    
    public DataItemUnregisterResult unregisterItem(String path) throws AdminException{
        Args.checkForNull(path);
        
        Dataspace dataspace = loadDataspace();

        DataItem item = dataspace.findItemByPath(path);
        
        // The lookup comes before dataspace.unregisterItem, so an unknown path returns
        // DOES_NOT_EXIST without touching the store.
        if (item == null) return DataItemUnregisterResult.DOES_NOT_EXIST;
        
        DataItemUnregisterResult result = dataspace.unregisterItem(path);
        
        // The store is rewritten only when the removal reports SUCCESS.
        if (result == DataItemUnregisterResult.SUCCESS){
            saveDataspace(dataspace);
                        
            if(item.getType() == DataItemType.FGDB){
            }
        }
        
        return result;
    }
    
    public DataspaceConfig getDataspaceConfig() throws AdminException{
        // Any exception from the store, checked or unchecked, is wrapped in AdminException, so
        // callers handle a single type.
        try{
            return configStore.getDataspaceConfig();
        }
        catch(Exception ex){
            throw new AdminException(ex);
        }
    }
    
    public void updateDataspaceConfig(DataspaceConfig dataspaceConfig) 
        throws AdminException{
        // Failures from the store are wrapped in AdminException, as in getDataspaceConfig.
        try{
            configStore.putDataspaceConfig(dataspaceConfig);
        }
        catch(Exception ex){
            throw new AdminException(ex);
        }
    }
    
    /**
     * Deletes the tree depth-first: plain files first, then subfolders by recursion, then the
     * folder itself. The boolean reflects only the last delete, so failures on children do not
     * show in it. A path that does not exist returns false.
     */
    private boolean deleteRecursively(File startup) {
        if (startup.exists()) {
            File children[] = startup.listFiles();

            for (int i = 0; i < children.length; i++){
                if (children[i].isDirectory()) {
                    deleteRecursively(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }

        return startup.delete();
    }

    /**
     * Returns false without saving when the path is not registered or when item.addReference
     * returns false. Only a true result writes the dataspace back.
     */
    public boolean addReference(String path, String gpServiceRef) throws AdminException{
        Dataspace dataspace = loadDataspace();
        DataItem item = dataspace.findItemByPath(path);
        
        if (item == null){
            return false;
        }
        
        boolean result = item.addReference(gpServiceRef);
        
        if (!result){
            return false;
        }
        
        saveDataspace(dataspace);
        return result;
    }
    
    /**
     * Mirrors addReference. An unknown path or a false result from item.removeReference returns
     * false and saves nothing.
     */
    public boolean removeReference(String path, String gpServiceRef) throws AdminException{
        Dataspace dataspace = loadDataspace();
        DataItem item = dataspace.findItemByPath(path);
        
        if (item == null){
            return false;
        }
        
        boolean result = item.removeReference(gpServiceRef);
        
        if (!result){
            return false;
        }
        
        saveDataspace(dataspace);
        return result;
    }
    
    public DataItemValidationResult validateItem(DataItem item, ServerMachine machine) throws AdminException{
        Args.checkForNull(item);
        Args.checkForNull(machine);
        
        try {
            // IPUtil.isLocalHost picks the path. True validates in this process. False sends the
            // item to the machine's admin URL.
            if (IPUtil.isLocalHost(machine.getMachineName())) {
                return validateItemLocal(item);
            } else {
                String url = machine.getAdminURL();
                // Every remote call generates a new token from the store that ConfigStoreFactory
                // returns, not from this manager's field.
                String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
                AdminClient adminClient = new AdminClient(url, token);
                return adminClient.validateItemLocal(item);
            }
        }
        catch (Exception ex) {
            // Every failure, including errors from AdminClient, reaches the caller as
            // AdminException.
            throw new AdminException(ex);
        }
    }
    
    /**
     * Uses the same local or remote split as validateItem, but covers every registered item
     * instead of one.
     */
    public List<DataItemValidationResult> validateAllItems(ServerMachine machine) throws AdminException{
        Args.checkForNull(machine);
        
        try {
            if (IPUtil.isLocalHost(machine.getMachineName())) {
                return validateAllItemsLocal();
            } else {
                String url = machine.getAdminURL();
                String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
                AdminClient adminClient = new AdminClient(url, token);
                return adminClient.validateAllItemsLocal();
            }
        }
        catch (Exception ex) {
            throw new AdminException(ex);
        }
    }
    
    /**
     * itemList is not null-checked here. On the local path a null list fails inside the loop and
     * comes back wrapped as AdminException.
     */
    public List<DataItemValidationResult> validateItems(List<DataItem> itemList, ServerMachine machine) 
        throws AdminException{
        Args.checkForNull(machine);
        
        try {
            if (IPUtil.isLocalHost(machine.getMachineName())) {
                return validateItemsLocal(itemList);
            } else {
                String url = machine.getAdminURL();
                String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
                AdminClient adminClient = new AdminClient(url, token);
                return adminClient.validateItems(itemList);
            }
        }
        catch (Exception ex) {
            throw new AdminException(ex);
        }
    }
    
    /**
     * Static, so it needs no initialized store. It uses only the item and ConfigFactoryProcessor.
     */
    public static DataItemValidationResult validateItemLocal(DataItem item) throws AdminException{
        Args.checkForNull(item);
        
        try {

            String type;
            // Only FOLDER and EGDB map to a datasource type name. Any other type, for example
            // FGDB, raises an error that names the type, and that error is wrapped as
            // AdminException.
            if (item.getType() == DataItemType.FOLDER)
                type = DATASOURCE_TYPES[1];
            else if (item.getType() == DataItemType.EGDB)
                type = DATASOURCE_TYPES[0];
            else
                throw new Exception(AgsadminLogCode.DATASTORE_TYPE_VALIDATE_ERROR.params(item.getType().toString()).message());

            // The result starts with the item path and the info path, and validateDatasource fills
            // in the rest.
            DataItemValidationResult vr = new DataItemValidationResult(
                item.getPath(),
                DataItem.getInfoPath(item)
            );

            ConfigFactoryProcessor.getInstance().validateDatasource(
                DataItem.getInfoPath(item),
                type,
                vr
            );

            return vr;
        } 
        catch(Exception ex){
            throw new AdminException(ex);
        }
    }
    
    public List<DataItemValidationResult> validateAllItemsLocal() throws AdminException{
        try{
            List<DataItem> items = new ArrayList<>();
            // All FOLDER items are collected first, then all EGDB items, and the dataspace is
            // loaded again for each pass. For example, roots [EGDB a, FOLDER b] give results in
            // the order b, a.
            getAllItems(items, loadDataspace().getRootItems(), DataItemType.FOLDER);
            getAllItems(items, loadDataspace().getRootItems(), DataItemType.EGDB);

            List<DataItemValidationResult> vrList = new ArrayList<>();

            // The first item that fails validation stops the loop and throws, so no partial list
            // is returned.
            for (DataItem it : items){
                vrList.add(validateItemLocal(it));
            }

            return vrList;
        }
        catch (Exception ex){
            throw new AdminException(ex);
        }
    }
    
    public List<DataItemValidationResult> validateItemsLocal(List<DataItem> itemList) throws AdminException{
        try{
            List<DataItemValidationResult> vrList = new ArrayList<>();

            // Results keep the order of itemList, one per item.
            for (DataItem it : itemList){
                vrList.add(validateItemLocal(it));
            }

            return vrList;
        }
        catch (Exception ex){
            throw new AdminException(ex);
        }
    }
    
    /**
     * Pre-order depth-first walk: each item is checked before its children are visited. For
     * example, FOLDER A with children FOLDER B and EGDB C, searched for FOLDER, adds [A, B]. A
     * null or empty collection ends that branch.
     */
    public void getAllItems(List<DataItem> result, Collection<DataItem> root, DataItemType type) 
        throws AdminException{
        if (root == null || root.isEmpty())
            return;
        
        for (DataItem it : root){
            if (it.getType() == type)
                result.add(it);
            
            getAllItems(result, it.getChildren(), type);
        }
    }
    
}
