package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

/**
 * Represents a GIS token.
 */

public class Token implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static String TOKEN = "token";
	public final static String EXPIRATION_DATE = "expires";
	private String token = null;
	private String expirationDate = null;

	/**
	 * 
	 * @param token
	 *            The actual token. Cannot be null.
	 * @param expirationDate
	 *            Expiration date of the token.
	 */
	public Token(String token, String expirationDate) {
		Args.checkForNull(token);
		this.token = token;
		this.expirationDate = expirationDate;
	}

	public String getTokenString() {
		return token;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public JSONObject toJSON() {
		JSONObject rs = new JSONObject();
		rs.put(TOKEN, token);
		rs.put(EXPIRATION_DATE, expirationDate);
		return rs;
	}
}
