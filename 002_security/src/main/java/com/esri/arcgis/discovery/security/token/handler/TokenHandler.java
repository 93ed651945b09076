package com.esri.arcgis.discovery.security.token.handler;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.security.resource.SecurityLogCode;

/**
 * This class supplies user validation, token generation and decryption for the token service.
 *
 */
public class TokenHandler {

    TokenManager tokenManager = null;
    SiteManager siteManager = null;

    /**
     * @throws TokenHandlerException if the token manager or site manager cannot be obtained
     */
    public TokenHandler() throws TokenHandlerException {
        boolean stateFlag = TokenHandlerException.stateFlag;

        try {
            tokenManager = SecurityFactory.newTokenManager();
            if (tokenManager == null) {

                throw new TokenHandlerException(SecurityLogCode.TH_UNABLE_TO_GET_INSTANCE.message());

            }
            siteManager = SiteManager.getInstance();

        } catch (Exception ex) {
            throw new TokenHandlerException(ex.getLocalizedMessage());
        }

        if (SecurityLogCode.flagCount != 0) {
            TokenHandlerException.stateFlag = !stateFlag;
        }

    }

    /**
     * Validate a user against the active security model for the site
     * @param username username
     * @param password password
     * @return <b>true</b> if the user is valid; <b>false</b> otherwise.
     * @throws AGSSecurityException AGSSecurityException
     * @throws Exception Exception 
     */
    public boolean validateUser(String username, String password) throws AGSSecurityException, Exception {
        return siteManager.getSecurityManager().validateUser(username, password);
    }

    /**
     * Generate a token in accordance with the incoming params
     * @param username username
     * @param roles roles (not used)
     * @param client client
     * @param id id
     * @param expiration expiration
	 * @return generated Token object
     * @throws AGSSecurityException AGSSecurityException
     * @throws Exception Exception
     */
    public Token getToken(String username, String roles, String client, String id, String expiration) throws AGSSecurityException, Exception {
        boolean stateFlag = TokenHandlerException.stateFlag;
        TokenParams params = new TokenParams();
        params.setUsername(username);
        params.setClient(client);
        params.setId(id);
        params.setExpires(expiration);
        Token token = tokenManager.generateToken(params);
        if (stateFlag) {
            SecurityLogCode.flagCount++;
        }
        return token;
    }

    /**
     * Return the public key and modulus for this site.
     * @return public key and modulus
     */
    public String[] getPublicKey() {
        return siteManager.getPublicAndModulus();
    }

    /**
     * Decrypt an encrypted string and return the plaintext string 
     * @param string encrypted string
     * @return plaintext string
     * @throws Exception exception
     */
    public String decryptString(String string) throws Exception {
        return siteManager.decryptString(string);
    }

}
