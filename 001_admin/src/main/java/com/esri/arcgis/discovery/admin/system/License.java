package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Represents the license information for the server.
 */
public class License {
	
	public static final String BASIC = "svrbasic";
	public static final String STANDARD = "svrstandard";
	public static final String ADVANCED = "svradvanced";
	public static final String WORKGROUP = "";
	public static final String ENTERPRISE = "svrenterprise";
	
	private static final String editionKey;
	private static final String levelKey;
	private static final String dataFeatureKey;
	private static final String extensionsKey;
	private static final String nameKey;
	private static final String expirationKey;
	private static final String versionKey;
	private static final String appIdKey;
	private static final String ecpCodeKey;
	private static final String checksumKey;
	private static final String expiresKey;
	private static final String spareKey;
	
	static {
		extensionsKey = unscramble("", 55, 57, 109, 40, 78);
		levelKey = unscramble("", 55, 57, 109, 40, 78);
		dataFeatureKey = unscramble("", 55, 57, 109, 40, 78);
		versionKey = unscramble("", 55, 57, 109, 40, 78);
		editionKey = unscramble("", 55, 57, 109, 40, 78);
		nameKey = unscramble("", 55, 57, 109, 40, 78);
		checksumKey = unscramble("", 55, 57, 109, 40, 78);
		expiresKey = unscramble("", 55, 57, 109, 40, 78);
		ecpCodeKey = unscramble("", 55, 57, 109, 40, 78);
		expirationKey = unscramble("", 55, 57, 109, 40, 78);
		spareKey = unscramble("", 55, 57, 109, 40, 78);
		appIdKey = unscramble("", 55, 57, 109, 40, 78);
	}
	
	// Reverses the XOR masking applied to the string constants, cycling through the five masks.
	private static String unscramble(String text, int mask0, int mask1, int mask2, int mask3, int mask4) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = mask0;
					break;
				case 1:
					mask = mask1;
					break;
				case 2:
					mask = mask2;
					break;
				case 3:
					mask = mask3;
					break;
				default:
					mask = mask4;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	private String edition;
	private String editionVersion;
	private Date editionExpiration;
	private String level;
	private String levelVersion;
	private Date levelExpiration;
	private String dataFeature;
	private String dataFeatureVersion;
	private Date dataFeatureExpiration;
	private String dataFeatureEcpCode;
	private String dataFeatureChecksum;
	protected Object licLockEdition = new Object();
	protected boolean isLoggedEdition = false;
	protected Object licLockLevel = new Object();
	protected boolean isLoggedLevel = false;
	
	/** Represents a licensed extension.
	 */
	public class Extension {
		
		private static final String extensionKeys[];
		static {
			extensionKeys = new String[] {
					unscramble("", 84, 56, 65, 74, 125),
					unscramble("", 84, 56, 65, 74, 125),
					unscramble("", 84, 56, 65, 74, 125),
					unscramble("", 84, 56, 65, 74, 125),
					unscramble("", 84, 56, 65, 74, 125),
					unscramble("", 84, 56, 65, 74, 125)
			};
		}
		private String name;
		private Date expiration;
		private String version;
		private String appId;
		// guards the one-time logging of the expiration
		protected Object extLock = new Object();
		protected boolean isLogged = false;
		
		public Extension(String inName, Date inExpiration, String inVersion, String inAppId) {
			name = inName;
			expiration = inExpiration;
			version = inVersion;
			appId = inAppId;
		}
		/**
		 * @return The name of the extension. 
		 */
		public String getName() {
			return name;
		}
		/**
		 * @return The expiration date if the extension is time restricted. 
		 */
		public Date getExpiration() {
			return expiration;
		}
		/**
		 * @return The version of the extension. 
		 */
		public String getVersion() {
			return version;
		}
		/**
		 * @return The app ID of the extension.
		 */
		public String getAppId() {
			return appId;
		}
		/**
		 * @return Boolean indicating whether the extension has expired. 
		 */
		public boolean isExpired() {
			Date now = new Date();
			return now.after(expiration);
		}
		/**
		 * Logs expiration if the extension is expired.
		 */
		public void checkLicense() {
			if (isExpired()) {
				// synchronized/exclusive access to logger.
				synchronized (extLock) {
					if (!isLogged) {
						LoggerFactory.getAdminLogger().log(Level.WARNING, AgsadminLogCode.SERVER_LICENSE_EXPIRED.params(name, expiration.toString()), new String[0]);
						isLogged = true;
					}
				}
			}
		}
		
		public boolean canExpire() {
			return this.expiration.before(LicenseManager.distantFuture);
		}
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put(extensionKeys[2], name);
			json.put(extensionKeys[5], version);
			
			json.put(extensionKeys[1], canExpire());
			if(canExpire()) {
				json.put(extensionKeys[3], expiration.getTime());
			}
			
			if(appId!=null && name.equals(extensionKeys[0])) {
				json.put(extensionKeys[4], appId);
			} 
			return json;
		}
		
	}
	
	private Map<String,Extension> extensions = new HashMap<String,Extension>();
	
	public void checkLicense() {
		if (isEditionExpired()) {
			// synchronized/exclusive access to logger.
			synchronized (licLockEdition) {
				if (!isLoggedEdition) {
					LoggerFactory.getAdminLogger().log(Level.SEVERE, AgsadminLogCode.SERVER_LICENSE_EXPIRED.params(getEdition(), getExpiration().toString()), new String[0]);
					isLoggedEdition = true;
				}
			}
		}
		if (isLevelExpired()) {
			// synchronized/exclusive access to logger.
			synchronized (licLockLevel) {
				if (!isLoggedLevel) {
					LoggerFactory.getAdminLogger().log(Level.SEVERE, AgsadminLogCode.SERVER_LICENSE_EXPIRED.params(getLevel(), getLevelExpiration().toString()), new String[0]);
					isLoggedLevel = true;
				}
			}
		}
		//check extensions
		for (Extension extension:getExtensions()) {
			extension.checkLicense();
         //DO NOT log the error again, because extension.checkLicense does that
		}
	}
	
	public boolean isEditionExpired() {
		if (editionExpiration == null)
			return true;
		Date now = new Date();
		return (now.after(editionExpiration)) || Float.valueOf(editionVersion) < Float.valueOf(minimumVersion);
	}
	
	public boolean isLevelExpired() {
		if (levelExpiration == null)
			return true;
		Date now = new Date();
		return (now.after(levelExpiration)) || Float.valueOf(levelVersion) < Float.valueOf(minimumVersion);
	}
	
	public boolean canLevelExpire() {
		return levelExpiration.before(LicenseManager.distantFuture);
	}
	public boolean canEditionExpire() {
		return editionExpiration.before(LicenseManager.distantFuture);
	}
	
	/**
	 * @return List of <code><a href="#Extension">Extension</a></code> objects.
	 */	
	public List<Extension> getExtensions() {
		List<Extension> list = new ArrayList<Extension>();
		for (String key:extensions.keySet()) {
			list.add(extensions.get(key));
		}
		return list;
	}
	
	/**
	 * @return The edition of the server license.
	 */	
	public String getEdition() {
		return edition;
	}
	
	/**
	 * @return The expiry date of the server license.
	 */	
	public Date getExpiration() {
		return editionExpiration;
	}
	
	/**
	 * @return The version of the server license.
	 */	
	public String getVersion() {
		return editionVersion;
	}	
	
	/**
	 * @return The level of the server license.
	 */
	public String getLevel() {
		return level;
	}
	/**
	 * @return The expiry date of the server license level.
	 */
	public Date getLevelExpiration() {
		return levelExpiration;
	}
	/**
	 * @return The version of the server level.
	 */	
	public String getLevelVersion() {
		return levelVersion;
	}
	/**
	 * @return The data feature.
	 */
	public String getDataFeature() {
		return dataFeature;
	}
	/**
	 * @return The data feature expiration date.
	 */
	public Date getDataFeatureExpiration() {
		return dataFeatureExpiration;
	}
	/**
	 * @return True if the data feature can expire.
	 */
	public boolean canDataFeatureExpire() {
		return dataFeatureExpiration.before(LicenseManager.distantFuture);
	}
	/**
	 * @return The data feature version.
	 */
	public String getDataFeatureVersion() {
		return dataFeatureVersion;
	}
	
	private static final String minimumVersion;
	static {
		minimumVersion = unscramble("", 55, 57, 109, 40, 78);
	}
	
	/**
	 * Sets the edition unless the current edition takes precedence over the new one.
	 * If the input version is less than the minimum version no values will be set. 
	 */	
	protected void setEdition(String inEdition, Date inExpiration, String inVersion) {
		if (Float.valueOf(inVersion) < Float.valueOf(minimumVersion)) {
			return;
		}
		if (edition != null) {
			if ((isEditionAdvanced() && !isEditionExpirationPast() && isAdvanced(inEdition) && editionExpiresAfter(inExpiration)) 
					|| (isEditionAdvanced() && !isEditionExpirationPast() && !isAdvanced(inEdition))
					|| isEditionStandard() && !isEditionExpirationPast() && (isBasic(inEdition) || isPast(inExpiration) || (isStandard(inEdition) && !editionExpiresBefore(inExpiration)))
					|| isEditionBasic() && (isPast(inExpiration) || isBasic(inEdition) && editionExpiresAfter(inExpiration))) {
				return;
			}
		}
		edition = inEdition;
		editionVersion = inVersion;
		editionExpiration = inExpiration;
	}
	private boolean isBasic(String value) {
		return value.equals(BASIC);
	}
	private boolean isStandard(String value) {
		return value.equals(STANDARD);
	}
	private boolean isAdvanced(String value) {
		return value.equals(ADVANCED);
	}
	private boolean isPast(Date date) {
		return date.before(new Date());
	}
	private boolean isEditionAdvanced() {
		return edition.equals(ADVANCED);
	}
	private boolean isEditionStandard() {
		return edition.equals(STANDARD);
	}
	public boolean isEditionBasic() {
		return edition.equals(BASIC);
	}
	private boolean isEditionExpirationPast() {
		return editionExpiration.before(new Date());
	}
	private boolean isLevelEnterprise() {
		return level.equals(ENTERPRISE);
	}
	private boolean isLevelWorkgroup() {
		return level.equals(WORKGROUP);
	}
	private boolean isLevelExpirationPast() {
		return levelExpiration.before(new Date());
	}
	private boolean isWorkgroup(String value) {
		return value.equals(WORKGROUP);
	}
	private boolean isEnterprise(String value) {
		return value.equals(ENTERPRISE);
	}
	private boolean editionExpiresBefore(Date date) {
		return editionExpiration.before(date);
	}
	private boolean editionExpiresAfter(Date date) {
		return editionExpiration.after(date);
	}
	private boolean levelExpiresAfter(Date date) {
		return levelExpiration.after(date);
	}

	/**
	 * Sets the level unless the current level takes precedence over the new one.
	 * If the input version is less than the minimum version no values will be set.
	 */	
	protected void setLevel(String inLevel, Date inExpiration, String inVersion) {
		if (Float.valueOf(inVersion) < Float.valueOf(minimumVersion)) {
			return;
		}
		if (level != null) {
			if ((isLevelEnterprise() && !isLevelExpirationPast() && isEnterprise(inLevel) && levelExpiresAfter(inExpiration)) 
					|| (isLevelWorkgroup() && (isPast(inExpiration) || isWorkgroup(inLevel) && levelExpiresAfter(inExpiration)))) {
				return;
			}
		}
		level = inLevel;
		levelExpiration = inExpiration;
		levelVersion = inVersion;
	}
	/**
	 * The data feature is set if none is set yet, or updated if the name is the same and the new expiration date is later.
	 * If the input version is less than the minimum version no values will be set.
	 */	
	protected void setDataFeature(String inDataFeature, Date inExpiration, String inVersion, String ecpcode, String checksum) {
		if (Float.valueOf(inVersion) < Float.valueOf(minimumVersion)) {
			return;
		}
		if (dataFeature == null || (dataFeature.equals(inDataFeature) && dataFeatureExpiration.before(inExpiration))) {
			dataFeature = inDataFeature;
			dataFeatureExpiration = inExpiration;
			dataFeatureVersion = inVersion;
			dataFeatureEcpCode = ecpcode;
			dataFeatureChecksum = checksum;
		}
	}
	/**
	 * The extension will be added if the name is new.
	 * If the name is not new the extension will be updated if the expiration date is later then the current extension expiration.
	 * If the input version is less than the minimum version no values will be set.
	 */		
	protected void setExtension(String inName, Date inExpiration, String inVersion, String inAppId) {
		if (Float.valueOf(inVersion) < Float.valueOf(minimumVersion)) {
			return;
		}		
		Extension ext = new Extension(inName, inExpiration, inVersion, inAppId);
		if (extensions.containsKey(inName)) {
			Extension updateExt = extensions.get(inName);
			if (updateExt.getExpiration().before(inExpiration)) {
				extensions.put(inName, ext);
			}
		} else {
			extensions.put(inName, ext);
		}
	}
	public String getDataFeatureChecksum() {
		return dataFeatureChecksum;
	}
	public String get_dataFeatureEcpCode() {
		return dataFeatureEcpCode;
	}

	public static JSONObject toJSON(License ll) {
		License l = ll;
		JSONObject json = new JSONObject();
		if (l.edition != null) {
			JSONObject eono = new JSONObject();
			eono.put(nameKey, l.edition);
			if (l.editionVersion != null)
				eono.put(versionKey, l.editionVersion);
			if (l.editionExpiration != null) {
				eono.put(expiresKey, l.canEditionExpire());
				if (l.canEditionExpire()) {
					eono.put(expirationKey, l.editionExpiration.getTime());
				}
			}

			JSONObject levo = new JSONObject();
			levo.put(nameKey, l.level);
			if (l.levelVersion != null)
				levo.put(versionKey, l.levelVersion);
			if (l.levelExpiration != null) {
				levo.put(expiresKey, l.canLevelExpire());
				if (l.canLevelExpire()) {
					levo.put(expirationKey, l.levelExpiration.getTime());
				}
			}

			JSONObject dfo = new JSONObject();
			if (l.dataFeature != null) {
				dfo.put(nameKey, l.dataFeature);
				dfo.put(versionKey, l.dataFeatureVersion);

				dfo.put(expiresKey, l.canDataFeatureExpire());
				if (l.canDataFeatureExpire()) {
					dfo.put(expirationKey, l.dataFeatureExpiration.getTime());
				}
				if (l.dataFeatureEcpCode != null)
					dfo.put(ecpCodeKey, l.dataFeatureEcpCode);
				if (l.dataFeatureChecksum != null)
					dfo.put(checksumKey, l.dataFeatureChecksum);
			}
			JSONArray ja = new JSONArray();
			for (String key:l.extensions.keySet()) {
				ja.put(l.extensions.get(key).toJSON());
			}
			
			json.put(editionKey, eono);
			json.put(levelKey, levo);
			json.put(dataFeatureKey, dfo);
			json.put(extensionsKey, ja);
		}
		return  json;
	}
	
	/** 
	 * Returns a License instance based on JSON input. 
	 * @return {@link License}
	 */
	public static License fromJSON(JSONObject json) {
		License l = new License();
		JSONObject eono = (JSONObject)json.get(editionKey);
		JSONObject levo = (JSONObject)json.get(levelKey);
		JSONObject dfo = (JSONObject)json.get(dataFeatureKey);
		JSONArray extensions =(JSONArray)json.get(extensionsKey);

		Date expiryDate = LicenseManager.distantFuture;
		if (eono.getBoolean(expiresKey)) {
			expiryDate = new Date(eono.getLong(expirationKey));
		}
		l.setEdition(eono.getString(nameKey), expiryDate, eono.getString(versionKey));
		
		expiryDate = LicenseManager.distantFuture;
		if (levo.getBoolean(expiresKey)) {
			expiryDate = new Date(levo.getLong(expirationKey));
		}
		l.setLevel(levo.getString(nameKey), expiryDate, levo.getString(versionKey));

		if(dfo!=null){
			expiryDate = LicenseManager.distantFuture;
			if (dfo.getBoolean(expiresKey)) {
				expiryDate = new Date(dfo.getLong(expirationKey));
			}
			l.setDataFeature(dfo.getString(nameKey), expiryDate, dfo.getString(versionKey), dfo.optString(ecpCodeKey), dfo.optString(checksumKey));
		}

		if(extensions!=null && extensions.length()>0){
			for (int i =0; i < extensions.length(); i++) {
				JSONObject extension = extensions.getJSONObject(i);
				String appId = null;
				if(extension.has(appIdKey))
					appId=extension.getString(appIdKey);
				expiryDate = LicenseManager.distantFuture;
			    //canExpire check
			    if(extension.getBoolean(expiresKey)) {
			    	expiryDate = new Date(extension.getLong(expirationKey));
			    } 
				l.setExtension(extension.getString(nameKey), expiryDate, extension.getString(versionKey), appId);
			}
		}
		return l;
	}
	
}
