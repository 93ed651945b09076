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

public class UploadsManager
  implements ResourceManager
{
  public static final String INCLUDES_EXTS_SYS_PROP = "uploadFileExtenstionWhitelist";
  public static final String ADMIN_UPLOAD_FOLDER = "admin";
  public static final String SERVICES_UPLOAD_FOLDER = "services";
  private FileExtensionWhitelist extensionWhitelist = new FileExtensionWhitelist(AdminProperties.get(strings[6]), "uploadFileExtenstionWhitelist");
  private ConfigStore configStore = null;
  private Logger logger = LoggerFactory.getAdminLogger();
  private static final String[] strings;

  // The string table is stored XOR-masked and unmasked once at class load.
  static
  {
    String[] arrayOfString = { "", "", "", "", "", "", "" };
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = unmask(arrayOfString[i]);
    }
    strings = arrayOfString;
  }

  private static String unmask(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int k;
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
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ k);
    }
    return new String(arrayOfChar).intern();
  }

  @Override
  public void initialize(ConfigStore paramConfigStore, SiteManager paramSiteManager)
    throws AdminException
  {
    Args.checkForNull(new Object[] { paramConfigStore });

    this.configStore = paramConfigStore;
  }

  @Override
  public void refresh(ConfigStore paramConfigStore)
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

  private static class InstanceHolder
  {
    private static final UploadsManager instance = new UploadsManager();
  }

  public static UploadsManager getInstance()
  {
    return InstanceHolder.instance;
  }

  public String registerItem(String paramString1, String paramString2)
    throws AdminException
  {
    try
    {
      this.extensionWhitelist.assertValidExtension(paramString1);

      Item localItem = new Item();
      localItem.setItemName(paramString1);
      localItem.setDescription(paramString2);
      localItem.setDate(System.currentTimeMillis());
      String str = "" + UUID.randomUUID().toString();
      localItem.setItemID(str);

      getItemFilePath(localItem);
      this.configStore.putPkg(localItem);
      return str;
    } catch (AdminException localAdminException) {
      throw localAdminException;
    } catch (Exception localException) {
      throw new AdminException(localException);
    }
  }

  public String registerServiceItem(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
    throws AdminException
  {
    try
    {
      Item localItem = new Item();
      localItem.setItemName(paramString1);
      localItem.setDescription(paramString5);
      localItem.setDate(System.currentTimeMillis());
      localItem.setServiceName(paramString2, paramString3, paramString4);
      String str = "" + UUID.randomUUID().toString();
      localItem.setItemID(str);
      getServiceItemFilePath(localItem, paramString2, paramString3, paramString4);
      localItem.setPathOnServer(getServiceItemDirectory(str, paramString2, paramString3, paramString4));
      this.configStore.putPkg(localItem);
      return str;
    } catch (AdminException localAdminException) {
      throw localAdminException;
    } catch (Exception localException) {
      throw new AdminException(localException);
    }
  }

  public void uploadPart(String paramString1, String paramString2, InputStream paramInputStream)
    throws AdminException
  {
    try
    {
      Item localItem = getItem(paramString1);
      if (localItem == null)
      {
        throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(paramString1).message());
      }
      String str = getItemDirectory(localItem);
      File itemDir = new File(str).getCanonicalFile();
      File partFile = new File(str, paramString2).getCanonicalFile();
      if (!itemDir.equals(partFile.getParentFile())) {
        throw new IllegalArgumentException(paramString2);
      }
      String partPath = str + File.separator + paramString2;
      FileUtil.copy(paramInputStream, new FileOutputStream(partPath));
      if ((localItem.getServiceName() != null) && (!localItem.getServiceName().equals(""))) {
        ServiceManager localServiceManager = SiteManager.getInstance().getServiceManager();
        String[] arrayOfString = ServiceNameBuilder.splitClassicFQServiceName(localItem.getServiceName());
        Service localService = localServiceManager.getService(arrayOfString[0], arrayOfString[1], arrayOfString[2]);
        if (localService != null) {
          long l = localService.getComputedMaxUploadFileSize() * 1024L * 1024L;
          long lTotal = 0L;
          for (String strTemp : listItemParts(paramString1)) {
            File localFile = new File(new StringBuilder().append(str).append(File.separator).append(strTemp).toString());
            System.out.println(new StringBuilder().append(localFile.getName()).append(strings[5]).append(localFile.length()).toString());
            lTotal += localFile.length();
            if (lTotal >= l) {
              new File(partPath).delete();
              this.logger.log(Level.WARNING, AgsadminLogCode.EXCEEDED_UPLOAD_SIZE, new String[0]);
              throw new AdminException(AgsadminLogCode.EXCEEDED_UPLOAD_SIZE);
            }
          }
        }
      }
    } catch (AdminException localAdminException) {
      throw localAdminException;
    } catch (Exception localException) {
      throw new AdminException(localException);
    } finally {
      try {
        paramInputStream.close();
      }
      catch (IOException localIOException1)
      {
      }
    }
  }

  public String[] listItemParts(String paramString)
    throws AdminException
  {
    try
    {
      Item localItem = getItem(paramString);
      if (localItem == null) {
        throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(paramString).message());
      }
      String str = getItemDirectory(localItem);
      ArrayList localArrayList = new ArrayList();
      for (File localFile : sort(new File(str).listFiles(new NumericFilenameFilter()))) {
        localArrayList.add(localFile.getName());
      }
      return (String[])localArrayList.toArray(new String[0]);
    } catch (AdminException localAdminException) {
      throw localAdminException;
    } catch (Exception localException) {
      throw new AdminException(localException);
    }
  }

  public void commitItem(String paramString, String[] paramArrayOfString, String paramString1)
    throws AdminException
  {
    try
    {
      Item localItem = getItem(paramString);
      if (localItem == null) {
        throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(paramString).message());
      }

      if ((paramArrayOfString == null) || (paramArrayOfString.length <= 0)) {
        paramArrayOfString = listItemParts(localItem.getItemID());
      } else {
        HashSet<String> localHashSet1 = new HashSet<String>(Arrays.asList(listItemParts(paramString)));
        HashSet<String> localHashSet2 = new HashSet<String>(Arrays.asList(paramArrayOfString));
        for (String str2 : localHashSet2) {
          if (localHashSet1.contains(str2)) {
            continue;
          }
          throw new Exception(AgsadminLogCode.INPUT_PART_NOT_FOUND.params(str2).message());
        }
      }

      String str1 = getItemDirectory(localItem);
      for (int i = 0; i < paramArrayOfString.length; i++) {
        paramArrayOfString[i] = (str1 + File.separator + paramArrayOfString[i]);
      }

      FileUtil.concatenate(str1 + File.separator + localItem.getItemName(), paramArrayOfString);

      localItem.setCommitted(true);
      this.configStore.putPkg(localItem);
      FileUtil.deleteFiles(paramArrayOfString);
    } catch (AdminException localAdminException) {
      throw localAdminException;
    } catch (Exception localException) {
      throw new AdminException(localException);
    }
  }

  public String uploadItem(Item paramItem, String paramString1, String paramString2, String paramString3)
    throws AdminException
  {
    Args.checkForNull(new Object[] { paramItem });
    Args.checkForNull(new Object[] { paramString1 });
    try
    {
      this.extensionWhitelist.assertValidExtension(paramItem.getItemName());
      InputStream localInputStream = HttpUtil.getFromURL(paramString1, null, paramString2, paramString3);

      return uploadItem(paramItem, localInputStream); } catch (AdminException localAdminException) {
      throw localAdminException;
    }
    catch (Exception localException) {
      throw new AdminException(localException);
    }
  }

  public String uploadItem(Item paramItem, InputStream paramInputStream)
    throws AdminException
  {
    Args.checkForNull(strings[2], paramItem);
    Args.checkForNull(strings[1], paramInputStream);
    FileOutputStream localFileOutputStream = null;
    try
    {
      this.extensionWhitelist.assertValidExtension(paramItem.getItemName());

      String str1 = "" + UUID.randomUUID().toString();
      paramItem.setItemID(str1);
      String str2 = getItemFilePath(paramItem);

      if ((paramItem.getItemName() != null) && (paramItem.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0) && 
        (new File(str2).exists())) {
        throw new Exception(AgsadminLogCode.DUPLICATE_NAMED_KMZ_FILE.params(paramItem.getItemName()).message());
      }

      localFileOutputStream = new FileOutputStream(str2);
      FileUtil.copy(paramInputStream, localFileOutputStream);
      paramItem.setPathOnServer(getItemDirectory(paramItem));
      paramItem.setCommitted(true);
      this.configStore.putPkg(paramItem);
      this.logger.log(Level.INFO, AgsadminLogCode.ITEM_UPLOADED.params(str1), new String[0]);
      return str1;
    } catch (Exception localException2) {
      LogCode localLogCode = AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(paramItem.getItemName());
      this.logger.log(Level.WARNING, localLogCode, localException2);
      throw new AdminException(localLogCode, localException2);
    }
    finally
    {
      try
      {
        if (localFileOutputStream != null)
          localFileOutputStream.close(); 
      }
      catch (Exception localException3) {
      }
    }
  }

  public String uploadServiceItem(Item paramItem, String paramString1, String paramString2, String paramString3, InputStream paramInputStream)
    throws AdminException
  {
    Args.checkForNull(strings[2], paramItem);
    Args.checkForNull(strings[1], paramInputStream);
    Args.checkForNull(strings[3], paramString2);
    Args.checkForNull(strings[0], paramString3);
    FileOutputStream localFileOutputStream = null;
    try
    {
      String str1 = "" + UUID.randomUUID().toString();
      paramItem.setItemID(str1);
      paramItem.setServiceName(paramString1, paramString2, paramString3);
      String str2 = getServiceItemFilePath(paramItem, paramString1, paramString2, paramString3);
      localFileOutputStream = new FileOutputStream(str2);
      FileUtil.copy(paramInputStream, localFileOutputStream);
      paramItem.setPathOnServer(getServiceItemDirectory(str1, paramString1, paramString2, paramString3));
      paramItem.setCommitted(true);
      this.configStore.putPkg(paramItem);
      this.logger.log(Level.INFO, AgsadminLogCode.ITEM_UPLOADED.params(str1), new String[0]);
      return str1;
    } catch (Exception localException2) {
      LogCode localLogCode = AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(paramItem.getItemName());
      this.logger.log(Level.SEVERE, localLogCode, localException2);
      throw new AdminException(localLogCode, localException2);
    }
    finally
    {
      try
      {
        if (localFileOutputStream != null)
          localFileOutputStream.close(); 
      }
      catch (Exception localException3) {
      }
    }
  }

  public void deleteItem(String paramString)
    throws AdminException
  {
    Args.checkForNull(new Object[] { paramString });
    try
    {
      if (!this.configStore.existsPkg(paramString)) {
        throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(paramString).message());
      }
      Item localItem = getItem(paramString);
      if ((localItem.getItemName() != null) && (localItem.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0)) {
        String str2 = getWritableServerDirectory(ServerDirectoryType.KML).getDirectoryPath();
        String file = str2 + File.separator + localItem.getItemName();
        if (!new File(file).delete()) {
          throw new Exception(AgsadminLogCode.KMZ_DELETE_FAIL.params(localItem.getItemName()).message());
        }
        this.configStore.removePkg(paramString);
        this.logger.log(Level.INFO, AgsadminLogCode.ITEM_DELETED.params(paramString), new String[0]);
        return;
      }

      String str1 = new File(localItem.getPathOnServer()).getAbsolutePath();
      if (!FileUtil.deleteDir(str1)) {
        throw new Exception(AgsadminLogCode.DELETE_DATAITEMDIR_FAILED.params(paramString).message());
      }

      this.configStore.removePkg(paramString);
      this.logger.log(Level.INFO, AgsadminLogCode.ITEM_DELETED.params(paramString), new String[0]);
    } catch (Exception localException) {
      LogCode localLogCode = AgsadminLogCode.FAILED_TO_DELETE_UPLOADED_ITEM.params(paramString);
      this.logger.log(Level.SEVERE, localLogCode, localException);
      throw new AdminException(localLogCode, localException);
    }
  }

  public Item getItem(String paramString)
    throws AdminException
  {
    try
    {
      Item localItem = this.configStore.getPkg(paramString);
      if (localItem.getPathOnServer() == null) {
        localItem.setPathOnServer(getItemDirectory(localItem));
      }
      return localItem;
    } catch (Exception localException) {
      LogCode localLogCode = AgsadminLogCode.UPLOADED_ITEM_NOT_FOUND.params(paramString);
      this.logger.log(Level.SEVERE, localLogCode, localException);
      throw new AdminException(localLogCode, localException);
    }
  }

  public boolean hasItem(String paramString) {
    try {
      return this.configStore.getPkg(paramString) != null;
    } catch (Exception localException) {
    }
    return false;
  }

  public String getItemDirectory(Item paramItem)
    throws AdminException
  {
    Args.checkForNull(new Object[] { paramItem });
    String str1 = paramItem.getItemID();
    Args.checkForNull(new Object[] { str1 });
    try {
      if (paramItem.getPathOnServer() != null)
        return paramItem.getPathOnServer();
      if ((paramItem.getItemName() != null) && (paramItem.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0)) {
        return getWritableServerDirectory(ServerDirectoryType.KML).getDirectoryPath();
      }
      ServerDirectory localServerDirectory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
      String str2 = localServerDirectory.getDirectoryPath() + File.separator + "admin" + File.separator + str1;
      return str2; } catch (Exception localException2) {
      LogCode localLogCode = AgsadminLogCode.FAILED_TO_RETURN_ITEM_DIR.params(paramItem.getItemID());
      this.logger.log(Level.SEVERE, localLogCode, localException2);
      throw new AdminException(localLogCode, localException2);
    }
  }

  public Item[] getAllItems()
    throws AdminException
  {
    try
    {
      Item[] arrayOfItem = this.configStore.getAllPkgs();
      for (Item localItem : arrayOfItem) {
        if (localItem.getPathOnServer() == null) {
          localItem.setPathOnServer(getItemDirectory(localItem));
        }
      }
      return arrayOfItem;
    } catch (Exception localException) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_ITEMS, localException);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_ITEMS, localException);
    }
  }

  private String getServiceItemDirectory(String paramString1, String paramString2, String paramString3, String paramString4)
    throws Exception
  {
    String classicFolderName = ServiceNameBuilder.buildClassicFQServiceName(paramString2, paramString3, paramString4);
    ServerDirectory localServerDirectory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
    File localFile = new File(localServerDirectory.getDirectoryPath() + File.separator + "services" + File.separatorChar + classicFolderName + File.separator + paramString1);
    if ((!localFile.exists()) && ((!localFile.mkdirs()) || (!localFile.canWrite()))) {
      throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(localFile.getAbsolutePath()).message());
    }
    return localFile.getAbsolutePath();
  }

  private ServerDirectory getWritableServerDirectory(ServerDirectoryType paramServerDirectoryType)
    throws AdminException
  {
    ServerDirectory[] arrayOfServerDirectory = this.configStore.getAllServerDirs(paramServerDirectoryType);
    if (arrayOfServerDirectory.length == 0) {
      throw new AdminException(AgsadminLogCode.UNCONFIGURED_DIR_OF_TYPE.params(paramServerDirectoryType.toString()).message());
    }
    ServerDirectory localServerDirectory = arrayOfServerDirectory[0];
    File localFile = new File(localServerDirectory.getDirectoryPath());
    if (!localFile.canWrite()) {
      throw new AdminException(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(localFile.getAbsolutePath()).message());
    }
    return localServerDirectory;
  }

  private String getItemFilePath(Item paramItem)
    throws Exception
  {
    if ((paramItem.getItemName() != null) && (paramItem.getItemName().toLowerCase().lastIndexOf(strings[4]) > 0)) {
      ServerDirectory localServerDirectory1 = getWritableServerDirectory(ServerDirectoryType.KML);
      return localServerDirectory1.getDirectoryPath() + File.separator + paramItem.getItemName();
    }

    ServerDirectory localServerDirectory2 = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
    File localFile = new File(localServerDirectory2.getDirectoryPath() + File.separator + "admin" + File.separator + paramItem.getItemID());

    if ((!localFile.exists()) && ((!localFile.mkdirs()) || (!localFile.canWrite()))) {
      throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(localFile.getAbsolutePath()).message());
    }
    return localFile.getAbsolutePath() + File.separator + paramItem.getItemName();
  }

  private String getServiceItemFilePath(Item paramItem, String paramString1, String paramString2, String paramString3)
    throws Exception
  {
    String classicFolderName = ServiceNameBuilder.buildClassicFQServiceName(paramString1, paramString2, paramString3);
    ServerDirectory localServerDirectory = getWritableServerDirectory(ServerDirectoryType.UPLOADS);
    File localFile = new File(localServerDirectory.getDirectoryPath() + File.separator + "services" + File.separator + classicFolderName + File.separator + paramItem.getItemID());
    if ((!localFile.exists()) && ((!localFile.mkdirs()) || (!localFile.canWrite()))) {
      throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(localFile.getAbsolutePath()).message());
    }
    return localFile.getAbsolutePath() + File.separator + paramItem.getItemName();
  }

  public static File[] sort(File[] paramArrayOfFile)
  {
    if ((paramArrayOfFile == null) || (paramArrayOfFile.length <= 1)) {
      return paramArrayOfFile;
    }
    Arrays.sort(paramArrayOfFile, new Comparator<File>()
    {
      @Override
      public int compare(File paramFile1, File paramFile2)
      {
        int i = Integer.parseInt(paramFile1.getName());
        int j = Integer.parseInt(paramFile2.getName());
        if (i == j) return 0;
        return i < j ? -1 : 1;
      }
    });
    return paramArrayOfFile;
  }

  private class NumericFilenameFilter
    implements FilenameFilter
  {
    @Override
    public boolean accept(File paramFile, String paramString)
    {
      paramString = paramString.toLowerCase();
      try {
        Integer.parseInt(paramString);
        return true;
      } catch (NumberFormatException localNumberFormatException) {
      }
      return false;
    }
  }
}
