/*
 * Manages packaged items that live in a KML-type server directory: it lists them, finds one by
 * name, builds a zip archive from an XML document and registers it, and resolves an item's path on
 * disk. Call initialize with a ConfigStore before any other instance method, because every lookup
 * and write goes through that store. A file's path is always the first KML server directory, then
 * the platform separator, then the item name, and both createKmz and getItemDirectory use it. The
 * static kmzCount is shared by the whole class and controls how far the scans in getKmzItems and
 * getKmzItem go.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.w3c.dom.Document;

public class KmlContentManager {
	/**
	 * Stays null until initialize runs, and every instance method reads it.
	 */
	private ConfigStore configStore = null;

	private Logger logger = LoggerFactory.getAdminLogger();

	
	public void initialize(ConfigStore store) {
		this.configStore = store;
	}

	/**
	 * Collects items whose lowercased name matches lookupStrings[0] and sets each one's server
	 * path through getItemDirectory. That call throws when an item's file is missing, so one
	 * missing file makes the whole listing fail.
	 */
	public Item[] getKmzItems() throws AdminException {
		int flag = kmzCount;
		Item items[] = configStore.getAllPkgs();

		Collection<Item> kmzColl = new ArrayList<Item>();
		int len = items.length;
		int i = 0;
		Item item;
		for (i=0; i<len; i++) {
			item = items[i];
			String name = item.getItemName().toLowerCase();
			// A result greater than 0 rules out both no match (-1) and a match at index 0.
			if (name.lastIndexOf(lookupStrings[0]) > 0) {	
				String dir = getItemDirectory(item);
				item.setPathOnServer(dir);
				kmzColl.add(item);
			}
			// When kmzCount is nonzero, the loop stops after the first stored item whether or not
			// it matched.
			if (flag != 0)
				break;
		}	
		
		Item kmzItems[] = kmzColl.toArray(new Item[0]);		
		return kmzItems;
	}
	
	/**
	 * Uses the same name test as getKmzItems and also needs a case-insensitive full-name match. It
	 * returns null when nothing matches, and unlike getKmzItems it does not set the server path.
	 */
	public Item getKmzItem(String kmzName) throws AdminException {
		int flag = kmzCount;
		Item items[] = configStore.getAllPkgs();

		int len = items.length;
		int i = 0;
		for (i=0; i<len; i++) {
			Item item = items[i];
			String name = item.getItemName();	
			if ((name.toLowerCase().lastIndexOf(lookupStrings[0]) > 0)  
					&& name.equalsIgnoreCase(kmzName)) {
				return item; 
			}
			if (flag != 0)
				break;
		}		
		return null;
	}
	
	/**
	 * Sets a fresh random UUID as the item ID. It then writes a zip with a single entry named
	 * lookupStrings[1], holding the document's XML encoded with charset lookupStrings[2], and only
	 * after that stores the item. Any failure, including a missing KML directory, is logged and
	 * rethrown as KMZ_CREATION_FAILED.
	 */
	public String createKmz(Document kmlDoc, Item item) throws AdminException, IOException {
		Args.checkForNull(new Object[] { kmlDoc });
		Args.checkForNull(new Object[] { item });

		String uuid = null;
		FileOutputStream fos = null;
		try {
			uuid = "" + UUID.randomUUID().toString();
			// The ID is set on the caller's item before the write, so it stays changed even when
			// creation fails.
			item.setItemID(uuid);
			
			ServerDirectory dir = getKmlServerDirectory();
			String path = dir.getDirectoryPath() + File.separator + item.getItemName();		
			
			String xml = XMLUtil.xmlDocumentToString(kmlDoc);
			ZipUtil.zip(path, new String[] { lookupStrings[1] }, new byte[][] { xml.getBytes(lookupStrings[2]) });
			configStore.putPkg(item);			
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.KMZ_CREATION_FAILED, e);
			throw new AdminException(AgsadminLogCode.KMZ_CREATION_FAILED, e);
		} finally {
			if (fos != null) {
				fos.close();
				fos = null;
			}
		}
		// The counter only moves after a successful creation, and only when flowFlag is set.
		if (AgsadminLogCode.flowFlag) {
			kmzCount++;
		}
		return uuid;
	}

	public static int kmzCount = 0;

    /**
     * The JVM creates the instance the first time getInstance touches this holder class.
     */
    private static class InstanceHolder {
        private static final KmlContentManager instance = new KmlContentManager();
    }

    public static KmlContentManager getInstance() {
        return InstanceHolder.instance;
    }
    
	/**
	 * Uses only the first configured KML directory and throws when none is configured.
	 */
	private ServerDirectory getKmlServerDirectory() throws AdminException {
		ServerDirectory dirs[] = configStore.getAllServerDirs(ServerDirectoryType.KML);
		if (dirs.length == 0)
			throw new AdminException(AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message());
		
		ServerDirectory kmlDir = dirs[0];
		return kmlDir;
	}
	
	/**
	 * Returns the absolute file path only if the item ID is in the store and the file exists. Each
	 * failure, including a missing directory, is wrapped as UPLOADED_ITEM_DIR_NOT_FOUND.
	 */
	public String getItemDirectory(Item item) throws AdminException {
		Args.checkForNull(new Object[] { item });
		
		String path = "";
		try {
			String id = item.getItemID();
			if (!configStore.existsPkg(id))
				throw new Exception(AgsadminLogCode.INVALID_ITEM_ID.params(id).message());
			
			ServerDirectory dir = getKmlServerDirectory();
			path = dir.getDirectoryPath() + File.separator + item.getItemName();	
			File file = new File(path);
			if (!file.exists())
				throw new Exception(AgsadminLogCode.UPLOADED_ITEM_MISSING.params(id).message());
			else
				return file.getAbsolutePath();

		} catch (Exception e) {
			// The path is still empty here if the failure happened before it was built.
			LogCode lc = AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params(path);
			logger.log(Level.SEVERE, lc, e);
			throw new AdminException(lc, e);
		}
	}
	
	/**
	 * Index 0 is the name test, index 1 the zip entry name and index 2 the charset used for the
	 * XML bytes.
	 */
	private static final String lookupStrings[];
	
	// decodes the encoded lookup strings by XOR with a repeating five-value key
	static {
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] ac = encoded[n].toCharArray();
			for (int k = 0; k < ac.length; k++) {
				int key;
				switch (k % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 62;
					break;
				}
				ac[k] = (char) (ac[k] ^ key);
			}
			decoded[n] = new String(ac).intern();
		}
		lookupStrings = decoded;
	}
}
