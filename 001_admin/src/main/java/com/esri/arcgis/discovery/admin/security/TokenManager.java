package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Defines a GIS token manager. A token manager manages tokens.
 */
public interface TokenManager {
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	public final static String CLIENTID = "clientid";
	public final static String CLIENT = "client";
	public final static String EXPIRATION = "expiration";
	public final static String IP = "";
	public final static String REFERER = "referer";
	public final static String REF = "ref";
	public final static String REQUESTIP = "requestip";

	/**
	 * Initializes the instance using given initialization properties.
	 * 
	 * @param initProperties
	 *            Initialization properties specific to the token manager
	 *            implementation.
	 * @param userStore
	 *            User store that can be used for user authentication. Can be
	 *            null.
	 * @param roleStore
	 *            Role manager that can be used for getting roles. Can be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong.
	 */
	public void initialize(Map<String, String> initProperties,
			UserStore userStore, RoleStore roleStore)
			throws AGSSecurityException;

	/**
	 * Generates a GIS token that would be valid for the specified time period.
	 * 
	 * @param tokenParams
	 *            Parameters needed to generate the new token. Must contain all
	 *            required parameters. Cannot be null.
	 * @return Generated token.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if tokenParams is null or
	 *             empty.
	 */
	public Token generateToken(TokenParams tokenParams)
			throws AGSSecurityException;

	/**
	 * Validates the input token.
	 * 
	 * @param token
	 *            Token to validate. Cannot be null.
	 * @param requestParams
	 *            Request parameters. Can be null.
	 * @return Token validation parameters if validation was successful. Cannot
	 *         be null.
	 * @throws AGSSecurityException
	 *             Thrown if something goes wrong or if token is null.
	 * @throws InvalidTokenException
	 *             Thrown if input token was not found or if not valid.
	 */
	public TokenParams validateToken(String token, RequestParams requestParams)
			throws InvalidTokenException, AGSSecurityException;

	/**
	 * Encrypts the input string.
	 * 
	 * @param s
	 *            String to encrypt. Can be null.
	 * @return Encrypted string.
	 */
	public String encrypt(String s);

	/**
	 * Decrypts the input string (encrypted by a call to {@link #encrypt(String)}.
	 * 
	 * @param s
	 *            String to decrypt. Can be null.
	 * @return Decrypted string.
	 */
	public String decrypt(String s);
}
