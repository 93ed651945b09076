package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;

import java.util.Map;

public class TokenManagerFactory {
	
	@SuppressWarnings("rawtypes")
	public static TokenManager getInstance(TokenManagerConfig tokenManagerConfig, 
			IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) throws Exception {
		TokenManagerType tokenManagerType = tokenManagerConfig.getType();
		Map tokenManagerProps = tokenManagerConfig.getAllProperties();
		TokenManager tokenManager = null;
				
		switch (tokenManagerType) {
			case CUSTOM:
				String className = (String)tokenManagerProps.get(ES(3));
				
				if (className == null) {
					throw new Exception(ES(2));
				}

				Object obj = Class.forName(className).newInstance();
					
				if (!(obj instanceof TokenManager)) {
					throw new Exception(ES(1) + className + ES(0));
				}
					
				tokenManager = (TokenManager)obj;						
				break;
			default:
				tokenManager = new AGSTokenManager();
		}
				
		tokenManager.initialize(tokenManagerProps, IdentityStoreFactory.getUserStore(userStoreConfig), 
				IdentityStoreFactory.getRoleStore(roleStoreConfig));		
		
		return tokenManager;		
			
	}
	
	/**
	 * Decodes the hard-coded string at the given index by XOR-ing each
	 * character with a repeating key.
	 * 
	 * @param i
	 *            - index of the encoded string
	 * @return the decoded string
	 */
	private static String ES(final int i) {
		char[] chars = encodedStrings[i].toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			chars[pos] = (char) (chars[pos] ^ KEY[pos % KEY.length]);
		}
		return new String(chars).intern();
	}

	/* XOR key used to decode the hard-coded strings */
	private static final int[] KEY = new int[] { 16, 116, 59, 18, 27 };

	/* Encoded strings - hard-coded in class */
	private static final String[] encodedStrings = new String[] { "", "", "", "" };

}
