/*
 * Finds, builds and saves the description of where the configuration store lives, then turns that
 * description into a live store. Every connection is read from or written to one XML file in the
 * etc directory. Each getter loads the class named by the connection through reflection and checks
 * that it is a ConfigStore. It then connects it, or also validates it first, as each method
 * requires. The default connection is a filesystem store rooted at the default config store
 * directory.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

public class ConfigStoreFactory 
{
  /**
   * Joined to the etc directory by every method here that reads, writes or deletes the saved
   * connection.
   */
  public static final String CONFIG_STORE_CONN_FILE = "config-store-connection.xml";

  public static int pendingCount;
  public static int flowGuard;

  /**
   * Used to build the error raised when the configured class is not a ConfigStore: part 1 goes
   * before the class name and part 0 after it.
   */
  private static final String[] messageParts = { decode(""), decode("") };

  // XOR-decodes an obfuscated string literal
  private static String decode(String s)
  {
    // The key cycles every five characters, so character 5 uses key[0] again; interning makes
    // equal results share one instance.
    int[] key = { 84, 12, 44, 69, 83 };
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }
  
  /**
   * True whenever the saved connection can be built without an exception, false on any exception.
   * A constructor result is never null, so the null test never decides the outcome.
   */
  public static boolean isConnected()
  {
    try
    {
      ConfigStoreConnection conn = getConfigStoreConnection();
      if (conn != null)
      {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Only builds a filesystem connection object and writes nothing. The create flag is passed to
   * PathFinder when it resolves the default directory.
   */
  public static ConfigStoreConnection getDefaultConnection(boolean create)
    throws Exception
  {
    String configStoreRoot = PathFinder.getDefaultConfigStoreDir(create);
   
    File rootFile = new File(configStoreRoot);
    
    ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
    conn.setConfigStoreClass(FSConfigStore.class.getName());
    
    conn.setConnectionString(configStoreRoot);
    return conn;
  }

  /**
   * Resolves the default directory with create set to true, then saves the connection over the
   * file in the etc directory.
   */
  public static void createDefaultConnection() throws Exception
  {
    writeConfigStoreConnection(getDefaultConnection(true));
  }
  
  /**
   * Asks PathFinder for the etc directory with create set to true, then builds the connection from
   * the file at that path.
   */
  public static ConfigStoreConnection getConfigStoreConnection() throws Exception
  {
    String filePath = PathFinder.getEtcDir(true) + File.separator + CONFIG_STORE_CONN_FILE;
    ConfigStoreConnection connection = new ConfigStoreConnection(filePath);
    return connection;
  }
  
  /**
   * A missing file is not an error. A file that exists but cannot be deleted raises an exception
   * carrying the file path.
   */
  public static void deleteConfigStoreConnection() throws Exception
  {
    String filePath = PathFinder.getEtcDir(true) + File.separator + CONFIG_STORE_CONN_FILE;
    File file = new File(filePath);
    if (file.exists())
    {
      if (!file.delete())
      {
        throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(filePath).message());
      }
    }
  }
  
  public static void writeConfigStoreConnection(ConfigStoreConnection storeConn) throws Exception
  {
    Args.checkForNull(new Object[] { storeConn });
    
    String filePath = PathFinder.getEtcDir(true) + File.separator + CONFIG_STORE_CONN_FILE;
    storeConn.writeToFile(filePath);
  }
  
  /**
   * Creates the store through the class's no-argument constructor and lets the store check the
   * connection. Only after that does it connect, so a connection that fails its check is never
   * opened. Class loading and creation errors pass through to the caller.
   */
  public static ConfigStore validate(ConfigStoreConnection storeConn)
    throws Exception
  {
    String className = storeConn.getConfigStoreClass();
    Object obj = Class.forName(className).newInstance();

    if (!(obj instanceof ConfigStore))
    {
      throw new Exception(messageParts[1] + className + messageParts[0]);
    }

    ConfigStore configStore = (ConfigStore)obj;
    configStore.validate(storeConn);

    configStore.connect(storeConn);

    return configStore;
  }

  /**
   * Same as getConfigStoreEx(true): the store built from the saved connection, already connected.
   */
  public static ConfigStore getConfigStore()
    throws Exception
  {
    return getConfigStoreEx(true);
  }
  
  /**
   * With doConnect false, the caller gets an instance that has not been connected and must call
   * connect itself.
   */
  public static ConfigStore getConfigStoreEx(boolean doConnect)
    throws Exception
  {
    ConfigStoreConnection conn = getConfigStoreConnection();

    String className = conn.getConfigStoreClass();
    Object obj = Class.forName(className).newInstance();

    if (!(obj instanceof ConfigStore))
    {
      throw new Exception(messageParts[1] + className + messageParts[0]);
    }

    ConfigStore configStore = (ConfigStore)obj;
    if (doConnect) configStore.connect(conn);

    return configStore;
  }
  
  /**
   * Same steps as getConfigStoreEx, but uses the caller's connection instead of reading the saved
   * file.
   */
  public static ConfigStore getConfigStore(ConfigStoreConnection conn, boolean connect)
    throws Exception
  {
    String className = conn.getConfigStoreClass();
    Object obj = Class.forName(className).newInstance();

    if (!(obj instanceof ConfigStore))
    {
      throw new Exception(messageParts[1] + className + messageParts[0]);
    }

    ConfigStore configStore = (ConfigStore)obj;
    if (connect) configStore.connect(conn);

    return configStore;  	  
  }  
}
