/*
 * Reads a product's key-codes CSV into a cached License and uses it to decide which service and
 * extension types may be offered. A single lazily created instance holds the key-codes file, its
 * last-seen modification time and the parsed License. queryLicenses rebuilds the License only when
 * the file's timestamp has moved past the stored one, and otherwise reuses the cached one after
 * calling checkLicense on it. The support and filter methods each go through queryLicenses and,
 * for a Basic edition, narrow their answer to a fixed set of type names. File names, date patterns
 * and product names all come from a string table built once in the static initializer.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.CSVUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LicenseManager {

	private static final String keyCodesFileName;

	private static final String[] stringTable;

	/**
	 * Zero means nothing has been parsed yet, so the first queryLicenses call always reads the
	 * file.
	 */
	private long lastModifiedTime = 0;
	
	private License license;

	private File keyCodesFile = null;

	private Logger logger = LoggerFactory.getAdminLogger();
	
	public static final String SERVER_LICENSE_NAME = "";

	/**
	 * Static but assigned by the constructor; rows whose date column equals stringTable[1] get
	 * this date as their expiration.
	 */
	public static Date distantFuture;
	
	static {
		// The key codes file name, then the string table, each XOR-encoded with a cycling 5-char key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each character is XORed with one of five fixed values picked by its position modulo 5,
		// so positions 0, 5 and 10 share a value; applying the same XOR again restores the input.
		for (int m = 0; m < encoded.length; m++) {
			char[] ac = encoded[m].toCharArray();
			for (int j = 0; j < ac.length; j++) {
				int key;
				switch (j % 5) {
				case 0:
					key = 98;
					break;

				case 1:
					key = 115;
					break;

				case 2:
					key = 110;
					break;

				case 3:
					key = 40;
					break;

				default:
					key = 62;
					break;
				}
				ac[j] = (char) (ac[j] ^ key);
			}
			decoded[m] = new String(ac).intern();
		}
		// The first decoded entry is the file name and the next 17 fill stringTable, so the
		// encoded array must hold exactly 18 entries or arraycopy throws.
		keyCodesFileName = decoded[0];
		stringTable = new String[17];
		System.arraycopy(decoded, 1, stringTable, 0, 17);
	}
	
	public LicenseManager() {
		super();
		try {
			// A ParseException skips the keyCodesFile assignment on the next line, so keyCodesFile
			// is only set when the date parses.
			distantFuture = new SimpleDateFormat(stringTable[2], Locale.US).parse(stringTable[12]);
			keyCodesFile = new File(PathFinder.getKeyCodesDir(stringTable[10])+File.separator +keyCodesFileName);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The JVM initializes this holder class on the first getInstance call, so the single
	 * LicenseManager is built then and not at LicenseManager class load.
	 */
	private static class LicenseHolder {
		private static final LicenseManager instance = new LicenseManager();
	}

	public static LicenseManager getInstance() {
		return LicenseHolder.instance;
	}

	/**
	 * Any read failure is logged and reported as unlicensed rather than thrown to the caller.
	 */
	public boolean isLicensed(String productCode) {
		try {
			// Check for Server license
			return readKeyCodesFile(productCode).contains(SERVER_LICENSE_NAME);
		} catch (AdminException e) {
			// Log license error
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_NOT_LICENSED, e);

			return false;
		}
	}

	public String readKeyCodesFile(String productCode) throws AdminException {
		try {
			return FileUtil.readFileAsString(PathFinder
					.getKeyCodesDir(productCode)+File.separator +keyCodesFileName);
		} catch (Exception e) {
			// A missing file becomes SERVER_NOT_LICENSED with no cause attached; any other failure
			// becomes LIC_FILE_READ_ERROR and keeps the cause.
			if (e instanceof FileNotFoundException) {
				throw new AdminException(
						AgsadminLogCode.SERVER_NOT_LICENSED.message());
			} else
				throw new AdminException(
						AgsadminLogCode.LIC_FILE_READ_ERROR.message(), e);
		}
	}

	/**
	 * Never returns normally; the OS and a system property only choose which message the exception
	 * carries.
	 */
	public static void throwInvalidLicenseException() throws AdminException{

		try {
			if(! OSUtil.isWindows())
				throw new AdminException(
						AgsadminLogCode.MACHINE_INVALID_LICENSE_LINUX.params(	PathFinder.getArcGISHomeDir()+stringTable[16])
						.message());
			else {
				if(!System.getProperty(stringTable[15]).equalsIgnoreCase(stringTable[13]) &&
						!System.getProperty(stringTable[15]).equalsIgnoreCase(stringTable[14]))
					throw new AdminException(
							AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN.message());
				else
					throw new AdminException(
							AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN_8.message());
			}
		} catch (Exception e) {
			// The AdminException thrown inside the try is caught here too, so callers get a new
			// AdminException wrapping the specific one.
			throw new AdminException(e);
		}
	}

	/**
	 * Synchronized so the timestamp, the license field and the parse happen as one step for
	 * concurrent callers.
	 */
	public synchronized License queryLicenses(String productCode)
			throws AdminException {
		if (!keyCodesFile.exists())
			throwInvalidLicenseException();
		// The timestamp is taken from the file fixed in the constructor, while the parse below
		// reads the directory derived from productCode1.
		if (keyCodesFile.lastModified() > lastModifiedTime) {
			lastModifiedTime = keyCodesFile.lastModified();

			license = new License();
			// split takes a regular expression; if productCode splits into "10", "9" and "1",
			// productCode1 is "109". A code with fewer than two parts throws here, outside the try
			// below.
			String productCode1 = productCode.split(stringTable[9])[0]
					+ ""
					+ productCode.split(stringTable[9])[1].charAt(0);
			try {

				SimpleDateFormat sdf = new SimpleDateFormat(stringTable[2],
						Locale.US);
				CSVUtil csvUtil = new CSVUtil();
				csvUtil.parse(PathFinder.getKeyCodesDir(productCode1)+File.separator +keyCodesFileName);
				String[] lineTokens;
				// Columns used are product at 0, version at 1, data feature at 2, expiry date at
				// 3, feature info at 4 and an optional extension status at 5; a row with fewer
				// than four columns throws.
				while ((lineTokens = csvUtil.getNextTokens()) != null) {
					String product = lineTokens[0];
					String ver = lineTokens[1];
					String version = ver.substring(0, ver.length() - 1) + ""
							+ ver.substring(ver.length() - 1, ver.length());
					// When both the row version and the product code match their table entries,
					// the version is replaced by productCode1.
					if(version.equalsIgnoreCase(stringTable[8]) && productCode1.equalsIgnoreCase(stringTable[10])) 
						version = productCode1;
					
					String expDate = lineTokens[3];
					Date expirationDate =null;
					if(expDate.equals(stringTable[1]))
						expirationDate = distantFuture;
					else 
						expirationDate =sdf.parse(expDate);

					String extensionStatus = null;
					if (lineTokens.length == 6)
						extensionStatus = lineTokens[5];

					// Exact product matches are tested before the contains check, so a product
					// matching stringTable[7] is stored as a level even if it also contains
					// stringTable[5].
					if (product.equals(SERVER_LICENSE_NAME)) {
						// Save the Server Edition
						license.setEdition(stringTable[0], expirationDate,
								version);
					} else if (product.equals(stringTable[4]) || product.equals(stringTable[11])) {
						// Save the Server Edition
						license.setEdition(product, expirationDate, version);
					} else if (product.equals(stringTable[7])) {
						// Save the Server Level
						license.setLevel(product, expirationDate, version);
					} else if (product.contains(stringTable[5])) {
						if (product.equals(stringTable[3])) {
							// Save the Server
							// Level
							license.setLevel(stringTable[6], expirationDate,
									version);
						} else {
							// Only data-feature rows read columns 2 and 4, so these rows need at
							// least five columns.
							String dataFeature = lineTokens[2];
							String dataFeatureInfo = lineTokens[4];
							// Save the Data Feature
							license.setDataFeature(product, expirationDate, version,
									dataFeature, dataFeatureInfo);
						}
					} else {
						// Save the Extension
						license.setExtension(product, expirationDate, version,
								extensionStatus);
					}
				}

				// Close runs only when every row parses; an exception skips it.
				csvUtil.close();
			} catch (Exception e) {
				// Clearing the cached license keeps a half-filled License from being returned
				// later.
				license = null;
				// Force a re-read on the next call instead of using the cleared license
				lastModifiedTime = 0;
				if (e instanceof FileNotFoundException) {
					throw new AdminException(
							AgsadminLogCode.SERVER_NOT_LICENSED.message());
				} else
					throw new AdminException(
							AgsadminLogCode.LIC_QUERY_ERROR.message(), e);
			}
		}
		// Runs on every call, whether the license was just parsed or reused from cache.
		license.checkLicense();
		return license;
	}

	// Basic edition supports only the GeoData, Geometry and Map service types
	public boolean isServiceTypeSupported(ServiceTypeInfo eServiceType)
			throws Exception {
		// Each call goes through queryLicenses, so a changed key-codes file is picked up and
		// licensing failures surface as exceptions.
		if (queryLicenses(stringTable[10]).isEditionBasic()) {
			if (eServiceType.getName().equals(
					GISServiceTypes.GeoDataServer.toString())
					|| eServiceType.getName().equals(
							GISServiceTypes.GeometryServer.toString())
					|| eServiceType.getName().equals(
							GISServiceTypes.MapServer.toString()))
				return true;
			else
				return false;
		} else
			return true;
	}

	// Basic edition supports only the Feature extension type
	public boolean isExtensionTypeSupported(ExtensionTypeInfo extType)
			throws Exception {
		if (queryLicenses(stringTable[10]).isEditionBasic()) {
			if (extType.getName().equals(
					GISServiceTypes.FeatureServer.toString()))
				return true;
			else
				return false;
		}

		else
			return true;
	}

	// Removes service types unsupported by the Basic edition
	public ServiceTypeInfo[] filterServiceTypes(
			ServiceTypeInfo[] eServiceTypeInfo) throws Exception {

		// For Basic a new, possibly empty array is returned; for other editions the caller's own
		// array comes back unchanged.
		if (queryLicenses(stringTable[10]).isEditionBasic()) {
			List<ServiceTypeInfo> retServiceTypeList = new ArrayList<ServiceTypeInfo>();
			for (ServiceTypeInfo s : eServiceTypeInfo) {
				if (s.getName().equals(GISServiceTypes.GeoDataServer.toString())
						|| s.getName().equals(
								GISServiceTypes.GeometryServer.toString())
						|| s.getName().equals(GISServiceTypes.MapServer.toString()))
					retServiceTypeList.add(s);
			}
			ServiceTypeInfo[] retServiceTypes = retServiceTypeList
					.toArray(new ServiceTypeInfo[0]);
			return retServiceTypes;

		} else

			return eServiceTypeInfo;
	}

	// Removes extension types unsupported by the Basic edition
	public ExtensionTypeInfo[] filterExtensionTypes(
			ExtensionTypeInfo[] extensionTypeInfo) throws Exception {

		// Same rule as filterServiceTypes, keeping only entries named FeatureServer.
		if (queryLicenses(stringTable[10]).isEditionBasic()) {
			List<ExtensionTypeInfo> retExtensionTypeInfoList = new ArrayList<ExtensionTypeInfo>();
			for (ExtensionTypeInfo s : extensionTypeInfo) {
				if (s.getName().equals(GISServiceTypes.FeatureServer.toString()))
					retExtensionTypeInfoList.add(s);
			}
			ExtensionTypeInfo[] extTypes = retExtensionTypeInfoList
					.toArray(new ExtensionTypeInfo[0]);
			return extTypes;

		} else
			return extensionTypeInfo;

	}

}
