/*
 * Manages uploaded items: each item is registered or uploaded under a fresh random UUID, its file
 * is written to disk, and its metadata is stored through the ConfigStore with putPkg, getPkg and
 * removePkg. General items go to a per-ID folder under the first configured UPLOADS directory,
 * while names matching the strings[4] test go straight into the KML directory. Service items go to
 * a per-service, per-ID folder under the same uploads root. Chunked uploads go through
 * registerItem or registerServiceItem, then uploadPart once per numbered part, then commitItem,
 * which joins the parts into one file. Every method that touches the store needs initialize to
 * have run first.
 */
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;

/**
 * A process-wide instance is reached through getInstance, and all file locations are derived from
 * the server directories held in the ConfigStore.
 */
public class UploadsManager
  implements ResourceManager
{
  /**
   * Name handed to FileExtensionWhitelist together with the admin property value read under
   * strings[6].
   */
  public static final String INCLUDES_EXTS_SYS_PROP = "uploadFileExtenstionWhitelist";
  /**
   * Subfolder names under the uploads root: admin holds general items and services holds items
   * tied to a service.
   */
  public static final String ADMIN_UPLOAD_FOLDER = "admin";
  public static final String SERVICES_UPLOAD_FOLDER = "services";
  /**
   * Checked against item names in registerItem and both uploadItem overloads, but not for service
   * items.
   */
  private FileExtensionWhitelist extensionWhitelist = new FileExtensionWhitelist(AdminProperties.get(strings[6]), INCLUDES_EXTS_SYS_PROP);
  /**
   * Stays null until initialize is called.
   */
  private ConfigStore configStore = null;
  private Logger logger = LoggerFactory.getAdminLogger();
  private static final String[] strings;

  // The string table is stored XOR-masked and unmasked once at class load.
  static
  {
    // Each entry is replaced by its unmasked form before the array is published to strings.
    String[] decoded = { "", "", "", "", "", "", "" };
    for (int i = 0; i < decoded.length; i++) {
      decoded[i] = unmask(decoded[i]);
    }
    strings = decoded;
  }

  /**
   * XORs each char with a key picked by its index modulo 5, so the keys repeat every five chars;
   * applying it twice gives back the input.
   */
  private static String unmask(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      // For example, index 7 gives 7 % 5 = 2, so that char is XORed with 20.
      switch (i % 5) {
        case 0:
          k = 42;
          break;
        case 1:
          k = 79;
          break;
        case 2:
          k = 20;
          break;
        case 3:
          k = 33;
          break;
        default:
          k = 5;
          break;
      }
      chars[i] = (char)(chars[i] ^ k);
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager)
    throws AdminException
  {
    // A null store is rejected here, so later methods can use configStore without their own null
    // checks.
    Args.checkForNull(new Object[] { configStore });

    this.configStore = configStore;
  }

  /**
   * Does nothing, so the store passed to initialize stays in use even if a different one is passed
   * here.
   */
  @Override
  public void refresh(ConfigStore configStore)
    throws AdminException
  {
  }

  @Override
  public void cleanup()
    throws AdminException
  {
  }

  @Override
  public ConfigStore getConfigStore()
  {
    return this.configStore;
  }

  /**
   * The holder class is loaded, and the instance built, only on the first getInstance call; JVM
   * class initialization makes that a one-time, thread-safe step.
   */
  private static class InstanceHolder
  {
    private static final UploadsManager instance = new UploadsManager();
  }

  public static UploadsManager getInstance()
  {
    return InstanceHolder.instance;
  }

  /**
   * Starts a chunked upload: the item is validated, stored uncommitted with a new UUID, and the ID
   * is returned for the uploadPart and commitItem calls that follow.
   */
  public String registerItem(String itemName, String description)
    throws AdminException
  {
    try
    {
      this.extensionWhitelist.assertValidExtension(itemName);

      Item item = new Item();
      item.setItemName(itemName);
      item.setDescription(description);
      item.setDate(System.currentTimeMillis());
      String itemID = UUID.randomUUID().toString();
      item.setItemID(itemID);

      // Called only for its side effects: it creates the item's folder and rejects names that
      // resolve outside it. The returned path is discarded.
      getItemFilePath(item);
      this.configStore.putPkg(item);
      return itemID;
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Service-bound version of registerItem; it runs no extension check and tags the item with the
   * folder, service and type.
   */
  public String registerServiceItem(String itemName, String folderName, String serviceName, String serviceType, String description)
    throws AdminException
  {
    try
    {
      Item item = new Item();
      item.setItemName(itemName);
      item.setDescription(description);
      item.setDate(System.currentTimeMillis());
      item.setServiceName(folderName, serviceName, serviceType);
      String itemID = UUID.randomUUID().toString();
      item.setItemID(itemID);
      getServiceItemFilePath(item, folderName, serviceName, serviceType);
      // The path is stored explicitly because getItemDirectory, given no pathOnServer, would
      // derive the admin folder instead of the services one.
      item.setPathOnServer(getServiceItemDirectory(itemID, folderName, serviceName, serviceType));
      this.configStore.putPkg(item);
      return itemID;
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Writes one part file into the item's folder, enforcing the service's upload size limit for
   * service items; the input stream is closed whatever the outcome.
   */
  public void uploadPart(String itemID, String partName, InputStream in)
    throws AdminException
  {
    try
    {
      Item item = getItem(itemID);
      if (item == null)
      {
        throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(itemID).message());
      }
      String directory = getItemDirectory(item);
      File itemDir = new File(directory).getCanonicalFile();
      // Both paths are canonicalized so that names such as "../x" or "a/b" resolve to their real
      // location before the parent comparison.
      File partFile = new File(directory, partName).getCanonicalFile();
      // The part must sit directly in the item folder; any other location ends as an
      // IllegalArgumentException wrapped in AdminException.
      if (!itemDir.equals(partFile.getParentFile())) {
        throw new IllegalArgumentException(partName);
      }
      String partPath = directory + File.separator + partName;
      FileUtil.copy(in, new FileOutputStream(partPath));
      // The size limit applies only to items with a non-empty service name whose service still
      // exists; other items have no cap here.
      if ((item.getServiceName() != null) && (!item.getServiceName().equals(""))) {
        ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
        String[] serviceNameParts = ServiceNameBuilder.splitClassicFQServiceName(item.getServiceName());
        Service service = serviceManager.getService(serviceNameParts[0], serviceNameParts[1], serviceNameParts[2]);
        if (service != null) {
          // The computed limit is in megabytes; for example, 10 becomes 10 * 1024 * 1024 =
          // 10485760 bytes.
          long maxUploadSize = service.getComputedMaxUploadFileSize() * 1024L * 1024L;
          long totalSize = 0L;
          for (String part : listItemParts(itemID)) {
            File file = new File(directory + File.separator + part);
            System.out.println(file.getName() + strings[5] + file.length());
            totalSize += file.length();
            // The total includes the part just written, and reaching the limit exactly also fails.
            // The file removed is always the new part, whichever part pushed the sum over.
            if (totalSize >= maxUploadSize) {
              new File(partPath).delete();
              this.logger.log(Level.WARNING, AgsadminLogCode.EXCEEDED_UPLOAD_SIZE, new String[0]);
              throw new AdminException(AgsadminLogCode.EXCEEDED_UPLOAD_SIZE);
            }
          }
        }
      }
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    } finally {
      // Runs on success and failure alike, so uploadPart always closes the stream it was given.
      try {
        in.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }

  /**
   * Returns the names of the numerically named files in the item's folder, in numeric order.
   */
  public String[] listItemParts(String itemID)
    throws AdminException
  {
    try
    {
      Item item = getItem(itemID);
      if (item == null) {
        throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(itemID).message());
      }
      String directory = getItemDirectory(item);
      ArrayList<String> parts = new ArrayList<String>();
      // The filter keeps only integer names, so the committed file and any other file are never
      // listed, and sort can safely parse each name.
      for (File file : sort(new File(directory).listFiles(new NumericFilenameFilter()))) {
        parts.add(file.getName());
      }
      return parts.toArray(new String[0]);
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Joins part files into one file named after the item. With null or empty parts it uses every
   * stored part in numeric order; otherwise it uses the given names in the order given.
   */
  public void commitItem(String itemID, String[] parts, String paramString1)
    throws AdminException
  {
    try
    {
      Item item = getItem(itemID);
      if (item == null) {
        throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(itemID).message());
      }

      // The empty case falls back to the listing, which is already numerically sorted.
      if ((parts == null) || (parts.length <= 0)) {
        parts = listItemParts(item.getItemID());
      } else {
        // The check is done on sets, so repeated names pass it once; the original array, including
        // repeats, is still what gets concatenated.
        HashSet<String> existingParts = new HashSet<String>(Arrays.asList(listItemParts(itemID)));
        HashSet<String> requestedParts = new HashSet<String>(Arrays.asList(parts));
        for (String part : requestedParts) {
          if (existingParts.contains(part)) {
            continue;
          }
          throw new Exception(AgsadminLogCode.INPUT_PART_NOT_FOUND.params(part).message());
        }
      }

      String directory = getItemDirectory(item);
      // The caller's array is overwritten in place with full paths, which both concatenate and
      // deleteFiles then use.
      for (int i = 0; i < parts.length; i++) {
        parts[i] = (directory + File.separator + parts[i]);
      }

      // The output sits in the same folder as the parts; its name is the item name, which
      // NumericFilenameFilter does not list as a part as long as it does not parse as an integer.
      FileUtil.concatenate(directory + File.separator + item.getItemName(), parts);

      // The item is marked committed and stored before the parts are deleted, so a failed deletion
      // still leaves a committed item.
      item.setCommitted(true);
      this.configStore.putPkg(item);
      FileUtil.deleteFiles(parts);
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Fetches the content from the URL with the given credentials and passes the stream to
   * uploadItem(Item, InputStream), which gives the item a new ID.
   */
  public String uploadItem(Item item, String url, String username, String password)
    throws AdminException
  {
    Args.checkForNull(new Object[] { item });
    Args.checkForNull(new Object[] { url });
    try
    {
      // The extension is checked before the network fetch, so a rejected name causes no download.
      this.extensionWhitelist.assertValidExtension(item.getItemName());
      InputStream in = HttpUtil.getFromURL(url, null, username, password);

      return uploadItem(item, in); } catch (AdminException e) {
      throw e;
    }
    catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Single-shot upload: assigns a new UUID, overwriting any ID already on the item, writes the
   * stream to the item's file, and stores the item as committed.
   */
  public String uploadItem(Item item, InputStream in)
    throws AdminException
  {
    Args.checkForNull(strings[2], item);
    Args.checkForNull(strings[1], in);
    FileOutputStream out = null;
    try
    {
      this.extensionWhitelist.assertValidExtension(item.getItemName());

      String itemID = UUID.randomUUID().toString();
      item.setItemID(itemID);
      String filePath = getItemFilePath(item);

      // Items matching the strings[4] test share the KML directory and are stored by name alone,
      // so an existing file with the same name is refused instead of overwritten. Other items get
      // their own per-ID folder.
      if ((item.getItemName() != null) && (item.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0) && 
        (new File(filePath).exists())) {
        throw new Exception(AgsadminLogCode.DUPLICATE_NAMED_KMZ_FILE.params(item.getItemName()).message());
      }

      // The file is created only after the path check in getItemFilePath has passed.
      out = new FileOutputStream(filePath);
      FileUtil.copy(in, out);
      item.setPathOnServer(getItemDirectory(item));
      item.setCommitted(true);
      this.configStore.putPkg(item);
      this.logger.log(Level.INFO, AgsadminLogCode.ITEM_UPLOADED.params(itemID), new String[0]);
      return itemID;
    } catch (Exception e) {
      // Every failure, including an AdminException from the whitelist, is logged and rewrapped
      // under FAILED_TO_UPLOAD_ITEM.
      LogCode logCode = AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(item.getItemName());
      this.logger.log(Level.WARNING, logCode, e);
      throw new AdminException(logCode, e);
    }
    finally
    {
      // Only out is closed here; the input stream passed in is left open.
      try
      {
        if (out != null)
          out.close(); 
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Single-shot upload for a service item, stored under services/<classic service name>/<new ID>
   * in the uploads root.
   */
  public String uploadServiceItem(Item item, String folderName, String serviceName, String serviceType, InputStream in)
    throws AdminException
  {
    Args.checkForNull(strings[2], item);
    Args.checkForNull(strings[1], in);
    Args.checkForNull(strings[3], serviceName);
    Args.checkForNull(strings[0], serviceType);
    FileOutputStream out = null;
    try
    {
      String itemID = UUID.randomUUID().toString();
      item.setItemID(itemID);
      item.setServiceName(folderName, serviceName, serviceType);
      String filePath = getServiceItemFilePath(item, folderName, serviceName, serviceType);
      out = new FileOutputStream(filePath);
      FileUtil.copy(in, out);
      item.setPathOnServer(getServiceItemDirectory(itemID, folderName, serviceName, serviceType));
      item.setCommitted(true);
      this.configStore.putPkg(item);
      this.logger.log(Level.INFO, AgsadminLogCode.ITEM_UPLOADED.params(itemID), new String[0]);
      return itemID;
    } catch (Exception e) {
      LogCode logCode = AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(item.getItemName());
      // Same wrapping as uploadItem, but logged at SEVERE rather than WARNING.
      this.logger.log(Level.SEVERE, logCode, e);
      throw new AdminException(logCode, e);
    }
    finally
    {
      try
      {
        if (out != null)
          out.close(); 
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Removes an item's files and then its store record. A record is removed only after its files
   * are gone, so a failed delete leaves the item registered.
   */
  public void deleteItem(String itemID)
    throws AdminException
  {
    Args.checkForNull(new Object[] { itemID });
    try
    {
      if (!this.configStore.existsPkg(itemID)) {
        throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(itemID).message());
      }
      Item item = getItem(itemID);
      // Items matching the strings[4] test are a single file in the shared KML directory, so only
      // that file is deleted and not the directory.
      if ((item.getItemName() != null) && (item.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0)) {
        String kmlDirectory = getWritableServerDirectory(ServerDirectoryType.KML).getDirectoryPath();
        String file = kmlDirectory + File.separator + item.getItemName();
        if (!new File(file).delete()) {
          throw new Exception(AgsadminLogCode.KMZ_DELETE_FAIL.params(item.getItemName()).message());
        }
        // This branch returns early, so the directory deletion below is never run on the KML
        // directory.
        this.configStore.removePkg(itemID);
        this.logger.log(Level.INFO, AgsadminLogCode.ITEM_DELETED.params(itemID), new String[0]);
        return;
      }

      // For other items, the whole folder at pathOnServer is deleted, including any leftover
      // parts.
      String directory = new File(item.getPathOnServer()).getAbsolutePath();
      if (!FileUtil.deleteDir(directory)) {
        throw new Exception(AgsadminLogCode.DELETE_DATAITEMDIR_FAILED.params(itemID).message());
      }

      this.configStore.removePkg(itemID);
      this.logger.log(Level.INFO, AgsadminLogCode.ITEM_DELETED.params(itemID), new String[0]);
    } catch (Exception e) {
      LogCode logCode = AgsadminLogCode.FAILED_TO_DELETE_UPLOADED_ITEM.params(itemID);
      this.logger.log(Level.SEVERE, logCode, e);
      throw new AdminException(logCode, e);
    }
  }

  /**
   * Loads the item and fills in a derived pathOnServer when the stored one is null. Any failure,
   * including a null result from getPkg, surfaces as UPLOADED_ITEM_NOT_FOUND.
   */
  public Item getItem(String itemID)
    throws AdminException
  {
    try
    {
      Item item = this.configStore.getPkg(itemID);
      // The derived path is set on the returned object only; it is not written back with putPkg.
      if (item.getPathOnServer() == null) {
        item.setPathOnServer(getItemDirectory(item));
      }
      return item;
    } catch (Exception e) {
      LogCode logCode = AgsadminLogCode.UPLOADED_ITEM_NOT_FOUND.params(itemID);
      this.logger.log(Level.SEVERE, logCode, e);
      throw new AdminException(logCode, e);
    }
  }

  /**
   * Any store exception counts as "not present", so this never throws.
   */
  public boolean hasItem(String itemID) {
    try {
      return this.configStore.getPkg(itemID) != null;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Resolves the item's folder: a stored pathOnServer wins, then the KML directory for names
   * matching the strings[4] test, then <uploads>/admin/<itemID>.
   */
  public String getItemDirectory(Item item)
    throws AdminException
  {
    Args.checkForNull(new Object[] { item });
    String itemID = item.getItemID();
    Args.checkForNull(new Object[] { itemID });
    try {
      // Because of this early return, service items, whose pathOnServer is set at creation, keep
      // their services path.
      if (item.getPathOnServer() != null)
        return item.getPathOnServer();
      if ((item.getItemName() != null) && (item.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0)) {
        return getWritableServerDirectory(ServerDirectoryType.KML).getDirectoryPath();
      }
      ServerDirectory directory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
      // For example, uploads root "/u" and ID "abc" give "/u/admin/abc" on a system whose
      // separator is "/".
      return directory.getDirectoryPath() + File.separator + ADMIN_UPLOAD_FOLDER + File.separator + itemID; } catch (Exception e) {
      LogCode logCode = AgsadminLogCode.FAILED_TO_RETURN_ITEM_DIR.params(item.getItemID());
      this.logger.log(Level.SEVERE, logCode, e);
      throw new AdminException(logCode, e);
    }
  }

  /**
   * Returns every stored item, filling in missing paths the same way getItem does; one failing
   * item makes the whole call fail.
   */
  public Item[] getAllItems()
    throws AdminException
  {
    try
    {
      Item[] items = this.configStore.getAllPkgs();
      for (Item item : items) {
        if (item.getPathOnServer() == null) {
          item.setPathOnServer(getItemDirectory(item));
        }
      }
      return items;
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_ITEMS, e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_ITEMS, e);
    }
  }

  /**
   * Builds <uploads>/services/<classic name>/<itemID>, creating it if needed, and returns the
   * absolute path.
   */
  private String getServiceItemDirectory(String itemID, String folderName, String serviceName, String serviceType)
    throws Exception
  {
    String classicFolderName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
    ServerDirectory uploadsDirectory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
    File directory = new File(uploadsDirectory.getDirectoryPath() + File.separator + SERVICES_UPLOAD_FOLDER + File.separatorChar + classicFolderName + File.separator + itemID);
    // An existing folder is accepted as is; a missing one must be created and then be writable.
    if ((!directory.exists()) && ((!directory.mkdirs()) || (!directory.canWrite()))) {
      throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(directory.getAbsolutePath()).message());
    }
    return directory.getAbsolutePath();
  }

  /**
   * Only the first configured directory of the type is used, and it must be writable. An empty
   * configuration fails with UNCONFIGURED_DIR_OF_TYPE.
   */
  private ServerDirectory getWritableServerDirectory(ServerDirectoryType type)
    throws AdminException
  {
    ServerDirectory[] directories = this.configStore.getAllServerDirs(type);
    if (directories.length == 0) {
      throw new AdminException(AgsadminLogCode.UNCONFIGURED_DIR_OF_TYPE.params(type.toString()).message());
    }
    // Any further directories of the same type are ignored.
    ServerDirectory directory = directories[0];
    File file = new File(directory.getDirectoryPath());
    if (!file.canWrite()) {
      throw new AdminException(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(file.getAbsolutePath()).message());
    }
    return directory;
  }

  /**
   * Returns the target file path for a general item and creates its per-ID folder along the way;
   * the item must already have its ID.
   */
  private String getItemFilePath(Item item)
    throws Exception
  {
    // Same strings[4] test as getItemDirectory, so a file written here and the folder reported
    // there agree.
    if ((item.getItemName() != null) && (item.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0)) {
      ServerDirectory kmlDirectory = getWritableServerDirectory(ServerDirectoryType.KML);
      return fileInDirectory(kmlDirectory.getDirectoryPath(), item.getItemName());
    }

    ServerDirectory uploadsDirectory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
    File directory = new File(uploadsDirectory.getDirectoryPath() + File.separator + ADMIN_UPLOAD_FOLDER + File.separator + item.getItemID());

    if ((!directory.exists()) && ((!directory.mkdirs()) || (!directory.canWrite()))) {
      throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(directory.getAbsolutePath()).message());
    }
    return fileInDirectory(directory.getAbsolutePath(), item.getItemName());
  }

  /**
   * Service-item counterpart of getItemFilePath, using the same folder layout as
   * getServiceItemDirectory.
   */
  private String getServiceItemFilePath(Item item, String folderName, String serviceName, String serviceType)
    throws Exception
  {
    String classicFolderName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
    ServerDirectory uploadsDirectory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
    File directory = new File(uploadsDirectory.getDirectoryPath() + File.separator + SERVICES_UPLOAD_FOLDER + File.separator + classicFolderName + File.separator + item.getItemID());
    if ((!directory.exists()) && ((!directory.mkdirs()) || (!directory.canWrite()))) {
      throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(directory.getAbsolutePath()).message());
    }
    return fileInDirectory(directory.getAbsolutePath(), item.getItemName());
  }

  /**
   * Joins the name to the folder and refuses the result unless it resolves inside that folder. The
   * returned path is the plain joined form, not the canonical one.
   */
  private static String fileInDirectory(String directoryPath, String itemName)
    throws Exception
  {
    String filePath = directoryPath + File.separator + itemName;
    // For example, "../x" in "/u/admin/abc" resolves to "/u/admin/x" and is rejected. Adding the
    // separator stops a sibling such as "/u/admin/abcd" from passing a bare prefix test.
    if (!new File(filePath).getCanonicalPath().startsWith(new File(directoryPath).getCanonicalPath() + File.separator)) {
      throw new Exception(AgsadminLogCode.INVALID_ITEM_PATH.message());
    }
    return filePath;
  }

  /**
   * Sorts the array in place by the integer value of each name and returns the same array, so "9"
   * comes before "10". Null or single-element arrays are returned unchanged.
   */
  public static File[] sort(File[] files)
  {
    if ((files == null) || (files.length <= 1)) {
      return files;
    }
    Arrays.sort(files, new Comparator<File>()
    {
      @Override
      public int compare(File a, File b)
      {
        // A name that is not an integer throws NumberFormatException, so callers pass only
        // listings filtered by NumericFilenameFilter.
        int i = Integer.parseInt(a.getName());
        int j = Integer.parseInt(b.getName());
        if (i == j) return 0;
        return i < j ? -1 : 1;
      }
    });
    return files;
  }

  /**
   * Accepts only names that Integer.parseInt can read, which are the part names that listItemParts
   * and commitItem handle.
   */
  private class NumericFilenameFilter
    implements FilenameFilter
  {
    @Override
    public boolean accept(File dir, String name)
    {
      name = name.toLowerCase();
      try {
        // Signed forms such as "-1" pass, while names beyond the int range fail and are left out.
        Integer.parseInt(name);
        return true;
      } catch (NumberFormatException e) {
      }
      return false;
    }
  }
}
