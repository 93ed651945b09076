/*
 * Issues an administrative token string for a site. generateAdminToken fills TokenParams with the
 * store's site key as user name, a fixed client value and the ADMIN_REFERER id, then asks the
 * site's admin TokenManager for the token. stopRequested is a shared flag that
 * ArcGISConfigFileWriter and CallableUtil read to leave their loops early.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;

import java.util.UUID;

public class AdminTokenUtil {
	public static boolean stopRequested;
	public static final String ADMIN_REFERER;
	static {
		// Random per class load, so every token issued through this class carries the same id
		// until the class is loaded again.
		ADMIN_REFERER = UUID.randomUUID().toString();
	}
	/**
	 * Entries 0 to 2 are pieces of debug messages and entry 3 is the client value given to
	 * TokenParams.
	 */
	private static final String[] constants = new String[] { xorDecodeToString("".toCharArray()),
			xorDecodeToString("".toCharArray()), xorDecodeToString("".toCharArray()),
			xorDecodeToString("".toCharArray()) };

	/**
	 * Generate an administrative token.
	 * 
	 * @param configStore
	 *            - Configuration store for the site
	 * 
	 * @return An administrative token.
	 * 
	 * @throws Exception
	 */
	public static String generateAdminToken(ConfigStore configStore) throws Exception {
		Args.checkForNull(configStore);

		// Generate admin token
		TokenManager adminTokenManager = SiteManager.getInstance().getAdminTokenManager();
		TokenParams tokenParams = new TokenParams();
		tokenParams.setUsername(configStore.getSiteKey());
		tokenParams.setClient(constants[3]);
		tokenParams.setId(ADMIN_REFERER);
		LoggerFactory.getAdminLogger().debug(constants[1] + ADMIN_REFERER + constants[2]);
		Token adminToken = adminTokenManager.generateToken(tokenParams);
		// The token string itself is kept out of the log; a fixed mask is printed in its place.
		LoggerFactory.getAdminLogger().debug(constants[0] + "****" + constants[2]);

		// Return
		return adminToken.getTokenString();
	}

	/**
	 * Decodes in place with five keys cycled by index mod 5: index 4 uses 0x75, and index 5 wraps
	 * back to 0x7A.
	 */
	private static final String xorDecodeToString(char[] u) {
		int i = 0;
		while (i < u.length) {
			u[i] = (char) (u[i] ^ (i % 5 == 0 ? 0x7A : (i % 5 == 1 ? 0x1D : (i % 5 == 2 ? 0x01 : (i % 5 == 3 ? 0x7F : 0x75)))));
			i++;
		}
		return new String(u).intern();
	}

}
