/*
 * Holds the descriptive metadata of one service (identity, status, instance statistics,
 * properties, extensions, item info, permissions and flags), set through plain accessors and
 * rendered by toJSON. Folder, name and type plus the three flags are always written, while each
 * other section is added only when its field is non-null. Extensions and permissions are flattened
 * by the two toSimplifiedJSON overloads to a few fields each. Several JSON keys and the null-check
 * labels come from a string table built once when the class loads.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Map;

public class ServiceSummary {

	public static final String STATUS = "status";
	public static final String INSTANCES = "instances";
	public static final String DESCRIPTION = "description";
	public static final String PROPERTIES = "properties";
	public static final String EXTENSIONS = "extensions";
	public static final String ITEM_INFO = "iteminfo";
	public static final String PERMISSIONS = "permissions";
	public static final String IS_PRIVATE = "isPrivate";
	public static final String HAS_MANIFEST = "hasManifest";
	public static final String IS_DEFAULT = "isDefault";
	
	
	
	private String folderName = null;
	private String serviceName = null;
	private String serviceType = null;
	private Status status = null;
	private ServiceStatInfo stats = null;
	private String description = null;
	private Map<String, String> properties = null;
	private Map<String, Extension> extensions = null;
	private ServiceItemInfo itemInfo = null;
	private Permission[] permissions = null;
	private boolean isPrivate = false;
	private boolean isDefault = false;
	private boolean hasManifest = false;
    private PortalProperties portalProperties = null;
	/**
	 * Filled by the static block below and read by fixed index, 0 to 10, in the constructor and
	 * the JSON methods.
	 */
	private static final String[] STRINGS;

	static {
		// XOR-masked string table, unmasked once at class load
		String[] masked = { "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			STRINGS[n] = unmask(masked[n]);
		}
	}

	/**
	 * XORs each character with one of five keys picked by its position modulo 5, so the same input
	 * always gives the same output and applying it twice restores the input; the result is
	 * interned.
	 */
	private static String unmask(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 58;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	/**
	 * Service name and type must be non-null, with each check labelled by a table entry; the
	 * folder name may be null.
	 */
	public ServiceSummary(String folderName, String serviceName, String serviceType) {

    Args.checkForNull(serviceName, STRINGS[1]);
    Args.checkForNull(serviceType, STRINGS[4]);
		
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean aPrivate) {
		isPrivate = aPrivate;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	public boolean hasManifest() {
		return hasManifest;
	}

	public void setHasManifest(boolean hasManifest) {
		this.hasManifest = hasManifest;
	}

	
	public String getFolderName() {
		return folderName;
	}
	
	public String getServiceName () {
		return serviceName;
	}
	
	public String getServiceType () {
		return serviceType;
	}
	
	/**
	 * Only the type can change after construction, since folder and service name have no setters.
	 */
	public void setServiceType (String serviceType) {
		this.serviceType = serviceType;
	}
	
	public ServiceItemInfo getItemInfo () {
		return itemInfo;
	}
	
	public void setItemInfo (ServiceItemInfo item) {
		this.itemInfo = item;
	}
	
	public Status getStatus () {
		return status;
	}
	
	public void setStatus (Status status) {
		this.status = status;
	}
	
	public ServiceStatInfo getStats () {
		return stats;
	}
	
	public void setStats (ServiceStatInfo stats) {
		this.stats = stats;
	}

    public PortalProperties getPortalProperties() {
        return portalProperties;
    }

    public void setPortalProperties(PortalProperties portalProperties) {
        this.portalProperties = portalProperties;
    }

    public String getDescription () {
		return description;
	}
	
	public void setDescription (String description) {
		this.description = description;
	}
	
	public Map<String, String> getProperties () {
		return properties;
	}
	
	public void setProperties (Map<String, String> properties) {
		this.properties = properties;
	}
	
	public Map<String, Extension> getExtensions () {
		return extensions;
	}
	
	public void setExtensions (Map<String, Extension> extensions) {
		this.extensions = extensions;
	}
	
	public void setPermissions (Permission[]permissions) {
		this.permissions = permissions;
	}
	
	public Permission[] getPermissions () {
		return permissions;
	}
	
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		// Identity and the three flags are written unconditionally, with the identity keys taken
		// from the string table.
		obj.put(STRINGS[3], folderName);
		obj.put(STRINGS[1],  serviceName);
		obj.put(STRINGS[2], serviceType);
		obj.putOpt(DESCRIPTION, description);
		obj.put(IS_DEFAULT, isDefault);		
		obj.put(IS_PRIVATE, isPrivate);		
		obj.put(HAS_MANIFEST, hasManifest);
        // Portal properties are added only when set, under a key taken from the first table entry.
        if (portalProperties != null)
            obj.putOpt(STRINGS[0], portalProperties);

		if(status != null)
			obj.putOpt(STATUS, Status.toJSON(status));
		
		if(stats != null)
			obj.putOpt(INSTANCES, ServiceStatInfo.toJSON(stats));
		
		if(properties != null)
			obj.putOpt(PROPERTIES, new JSONObject(properties));
		
		// Iteration follows the map's own key order, and because disabled entries are skipped,
		// each object emitted here carries an enabled value of true.
		if(extensions != null) {
			JSONArray array = new JSONArray();
      for (String key : extensions.keySet()) {
        Extension extension = extensions.get(key);
        // Only publish enabled extensions to the json
        if (extension.isEnabled())
          array.put(toSimplifiedJSON(extension));
      }
			obj.put(EXTENSIONS, array);
		}
		
		if(itemInfo != null)
			obj.putOpt(ITEM_INFO, itemInfo.toJSON());
		
		// Permissions keep their array order; an empty array, like an empty extension map, still
		// yields an empty list in the output.
		if(permissions != null) {
			JSONArray array = new JSONArray();
			for(Permission p : permissions) {
				array.put(toSimplifiedJSON(p));
			}
			obj.put(PERMISSIONS, array);
		}
		
		return obj;
	}
	
	public JSONObject toSimplifiedJSON(Permission p) {
		JSONObject obj = new JSONObject();
		obj.put(STRINGS[10], p.getPrincipal());
		obj.put(STRINGS[9], p.getRule().toJSON());
		// The resource goes through getChildURLAsNullIfRoot, so a permission on the root resource
		// carries a null value under this key.
		obj.put(STRINGS[7], p.getResource().getChildURLAsNullIfRoot());
		obj.put(STRINGS[8], p.getOperation());
		
		return obj;
	}
  /**
   * Reduces an extension to its type and enabled flag, leaving out any other extension settings.
   */
  public JSONObject toSimplifiedJSON(Extension extension) {
    JSONObject obj = new JSONObject();
    obj.put(STRINGS[6], extension.getType());
    obj.put(STRINGS[5], extension.isEnabled());

    return obj;
  }
}
