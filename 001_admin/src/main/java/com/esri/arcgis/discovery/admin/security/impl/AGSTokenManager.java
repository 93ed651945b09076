/*
 * Issues and checks encrypted, time-limited tokens. The constructor reads default and maximum
 * lifetimes in minutes from AdminProperties. initialize must run next: it takes the secret key and
 * optional lifetime overrides from a property map and builds the AESCryptographer that
 * generateToken, validateToken, encrypt and decrypt share, and until then cryptographer is null.
 * generateToken passes the request fields to the inner TokenBuilder, which turns a lifetime in
 * minutes into an absolute millisecond timestamp, joins it with the other fields and encrypts the
 * result. validateToken reverses this: it decrypts, splits the payload, rejects bad or past
 * timestamps and, when an id is present, matches it against the request.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AGSTokenManager implements TokenManager {

	/**
	 * Holds the decrypted key when decryption succeeds, otherwise the raw property value, and is
	 * the key given to the AESCryptographer.
	 */
	private String secretKey = null;
	/**
	 * Lifetime in minutes used when a request names none, and also the limit above which
	 * computeExpiration demands a client id.
	 */
	private int defaultExpiration = 60;
	/**
	 * Upper bound of 1440 minutes; longer requests are clamped to it, not rejected.
	 */
	private int maxExpiration = 24 * 60;
	private Logger logger = LoggerFactory.getAdminLogger();
	private AESCryptographer cryptographer = null;
	private static final String[] strings;

	// Strings are stored XOR-encoded and decoded once when the class loads.
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 37;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 124;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			strings[index] = new String(chars).intern();
		}
	}

	/**
	 * Missing properties keep the field defaults; a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException out of the constructor. Values set here can be overridden later by
	 * initialize.
	 */
	public AGSTokenManager() {
		{
			String defaultTokenExpirationStr = AdminProperties
					.get(strings[1]);
			if (defaultTokenExpirationStr != null)
				defaultExpiration = Integer
						.parseInt(defaultTokenExpirationStr);
		}
		{
			String maxTokenExpirationStr = AdminProperties
					.get(strings[0]);
			if (maxTokenExpirationStr != null)
				maxExpiration = Integer.parseInt(maxTokenExpirationStr);
		}
	}

	@Override
	public void initialize(Map<String, String> properties, UserStore us,
			RoleStore rs) throws AGSSecurityException {
		try {

			// The missing-key error is thrown as a plain Exception so that the catch below logs it
			// and rethrows it as AGSSecurityException like every other startup failure.
			if (!properties.containsKey(strings[2])) {
				throw new Exception(
						AgsadminLogCode.CONFIG_PROP_MISSING
								.params(strings[2]).message());
			}
			String encryptedKey = properties.get(strings[2]);
			/*
			 * We try to decrypt it but if it fails then we assume the key has
			 * not been encrypted. If that is the case we use the same key.
			 */
			try {
				// Assigning the raw value before decrypting is what makes the fallback work,
				// because secretKey keeps it when decrypt throws. Only SecurityException is
				// absorbed; any other exception reaches the outer catch.
				secretKey = encryptedKey;
				secretKey = new Cryptographer().decrypt(encryptedKey);
			} catch (SecurityException ex) {

			}
			this.cryptographer = new AESCryptographer(this.secretKey);
			// These overrides run after the constructor, so values in the map win over
			// AdminProperties; a non-numeric value fails initialization through the outer catch.
			if (properties.containsKey(strings[3]))
				this.maxExpiration = Integer.parseInt(properties
						.get(strings[3]));
			if (properties.containsKey(strings[4]))
				this.defaultExpiration = Integer.parseInt(properties
						.get(strings[4]));
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, ex);
			throw new AGSSecurityException(
					AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, ex);
		}
	}

	@Override
	public Token generateToken(TokenParams params) throws AGSSecurityException {
		// Any of these may be null; a null expires value selects the default lifetime in
		// computeExpiration.
		String username = params.getUsername();
		String client = params.getClient();
		String id = params.getId();
		String tokenExpiration = params.getExpires();
		try {
			TokenBuilder tokenBuilder = new TokenBuilder();
			// setId must come before setExpires, because computeExpiration reads this.id to decide
			// whether a lifetime above the default is allowed.
			tokenBuilder.setUsername(username).setClient(client).setId(id);
			tokenBuilder.setExpires(tokenExpiration);
			Token token = tokenBuilder.buildAndEncrypt(cryptographer);
			return token;
		} catch (Exception ex) {
			logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, ex);
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, ex);
		}
	}

	@Override
	public TokenParams validateToken(String token, RequestParams rsParams)
			throws InvalidTokenException, AGSSecurityException {
		String tokenString = null;
		try {
			// Any decryption error becomes InvalidTokenException, and the original exception is
			// not attached.
			tokenString = cryptographer.decrypt(token);
		} catch (Exception ex) {
			throw new InvalidTokenException(
					AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
		}
		String tokenExpiration = null;
		String username = null;
		String info = null;
		String id = null;

		// With limit 4 the split returns at most four pieces, and the last one keeps the
		// remainder. Four pieces fill username, expiry, info and id; two or three fill only
		// username and expiry; fewer leave expiry null, which isNotExpired then rejects.
		String[] parts = tokenString.split("", 4);
		if ((parts != null) && (parts.length >= 4)) {
			username = parts[0];
			tokenExpiration = parts[1];
			if (parts[2] != null) {
				info = parts[2].trim();
			}
			if (parts[3] != null) {
				id = parts[3].trim();
			}
		} else if ((parts != null) && (parts.length >= 2)) {
			username = parts[0];
			tokenExpiration = parts[1];
		}
		boolean isNotExpired = false;
		// A null or non-numeric expiry makes isNotExpired throw AGSSecurityException, and that is
		// reported as INVALID_TOKEN; a readable but past timestamp produces ExpiredTokenException
		// instead.
		try {
			isNotExpired = isNotExpired(tokenExpiration);
			if (!isNotExpired) {
				throw new ExpiredTokenException(
						AgsadminLogCode.TOKEN_EXPIRED.message());
			}
		} catch (AGSSecurityException ex) {
			throw new InvalidTokenException(
					AgsadminLogCode.INVALID_TOKEN.message());
		}
		try {
			// The client check runs only when the payload carried an id. A mismatch throws, and
			// any exception is wrapped as InvalidTokenException.
			if (id != null)
				checkClientMatch(id, rsParams);
		} catch (Exception e) {
			throw new InvalidTokenException(e);
		}
		TokenParams params = new TokenParams();
		params.setUsername(username);
		params.setExpires(tokenExpiration);
		params.setInfo(info);
		params.setId(id);
		// The decrypted payload is stored here, not the encrypted string the caller passed in.
		params.setToken(tokenString);
		return params;
	}

	@Override
	public String encrypt(String originalString) {
		// A checked UnsupportedEncodingException from the shared cipher is rethrown unchecked;
		// decrypt below does the same.
		try {
			return cryptographer.encrypt(originalString);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String decrypt(String encryptedString) {
		try {
			return cryptographer.decrypt(encryptedString);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Expects an epoch-millisecond string as written by computeExpiration. It returns true only
	 * when the current time is strictly earlier; for example, expiry 1000 with current time 1000
	 * gives false.
	 */
	private boolean isNotExpired(String expires) throws AGSSecurityException {
		boolean accessAllowed = false;
		if (expires == null) {
			throw new AGSSecurityException(
					AgsadminLogCode.INVALID_EXPIRATION.message());
		}
		Calendar expirationTime = new GregorianCalendar();
		try {
			expirationTime.setTimeInMillis(Long.parseLong(expires));
		} catch (NumberFormatException ex) {
			throw new AGSSecurityException(
					AgsadminLogCode.TOKEN_DATE_PARSE_FAIL
							.params(ex.getMessage()).message());
		}
		Calendar currentTime = new GregorianCalendar();
		if (currentTime.getTimeInMillis() < expirationTime.getTimeInMillis()) {
			accessAllowed = true;
		}
		return accessAllowed;
	}

	/**
	 * Returns true on a match and false only when an argument is null; otherwise it throws.
	 * validateToken depends on the throw, not on the return value.
	 */
	private boolean checkClientMatch(String clientId, RequestParams rsParams)
			throws AGSSecurityException {
		if ((rsParams == null) || (clientId == null))
			return false;
		// Matching uses substring containment, so the id only has to contain the remote address or
		// the X-Forwarded-For value. Unless singleIterationMode is set, finding neither throws
		// here; with it set, control continues to the referer check.
		if (clientId.startsWith(strings[6])) {
			String ip = rsParams.getRemoteIPAddr();
			if ((ip != null) && (clientId.indexOf(ip) != -1))
				return true;
			ip = rsParams.getxForwardedFor();
			if ((ip != null) && (clientId.indexOf(ip) != -1))
				return true;
			if (!FSPermissionManager.singleIterationMode)
				throw new AGSSecurityException(
						AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
		}
		if (clientId.startsWith(strings[5])) {
			String referer = rsParams.getReferer();
			// The id with its prefix removed must appear somewhere inside the Referer header.
			if ((referer != null)
					&& referer.indexOf(clientId.substring(strings[5].length())) != -1)
				return true;
		}
		throw new AGSSecurityException(
				AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
	}

	/**
	 * Non-static so that computeExpiration can read the enclosing manager's maxExpiration and
	 * defaultExpiration. Each setter returns this so calls can be chained.
	 */
	private class TokenBuilder {

		String username = null;
		String expires = "";
		String info = null;
		String client = null;
		String id = null;
		private static final String[] strings;

		// Strings are stored XOR-encoded and decoded once when the class loads.
		static {
			String[] encoded = { "", "", "", "", "", "", "" };
			strings = new String[encoded.length];
			for (int index = 0; index < encoded.length; index++) {
				char[] chars = encoded[index].toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int key;
					switch (pos % 5) {
					case 0:
						key = 81;
						break;
					case 1:
						key = 75;
						break;
					case 2:
						key = 77;
						break;
					case 3:
						key = 60;
						break;
					default:
						key = 56;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ key);
				}
				strings[index] = new String(chars).intern();
			}
		}

		/**
		 * Sets the username of the user to be associated in the token.
		 */
		public TokenBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		/**
		 * Sets the token expiration time in minutes.
		 */
		public TokenBuilder setExpires(String expires)
				throws AGSSecurityException {
			// Stores the computed absolute expiry in milliseconds, not the minutes passed in.
			this.expires = computeExpiration(expires);
			return this;
		}

		/**
		 * Sets information associated with the token.
		 */
		public TokenBuilder setInfo(String info) {
			this.info = info;
			return this;
		}

		/**
		 * Sets the type of client.
		 */
		public TokenBuilder setClient(String client) {
			this.client = client;
			return this;
		}

		/**
		 * Sets the client ID
		 */
		public TokenBuilder setId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Encrypts the payload with the given cryptographer and returns a token.
		 */
		public Token buildAndEncrypt(AESCryptographer cryptographer)
				throws Exception {
			String tokenString = buildPayload();
			String encryptedTokenString = cryptographer.encrypt(tokenString);
			// The Token pairs the ciphertext with the same absolute expiry that is inside the
			// payload.
			Token token = new Token(encryptedTokenString, expires);
			return token;
		}

		/**
		 * Computes the expiration date based on the token expiration time
		 * specified in minutes by the user. If the token expiration time is in
		 * excess of maximum expiration time, then the maximum expiration is
		 * applied. If a token expiration time is not specified by the user, then
		 * the default expiration is applied.
		 */
		private String computeExpiration(String tokenExpiration)
				throws AGSSecurityException {
			// Worked example with default 60 and max 1440: "2000" is clamped to 1440, which needs
			// an id; "90" without an id throws CLIENT_ID_MISSING_FOR_TOKEN; "90" with an id gives
			// now plus 90 minutes; "0" or "-5" is invalid; null gives now plus 60.
			Calendar calendar = new GregorianCalendar();
			if (tokenExpiration != null) {
				int expirationMinutes = 0;
				try {
					expirationMinutes = Integer.parseInt(tokenExpiration);
				} catch (NumberFormatException ne) {
					throw new AGSSecurityException(
							AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
				}
				if (expirationMinutes > maxExpiration) {
					expirationMinutes = maxExpiration;
				}
				// The check runs on the already clamped value, so the clamp cannot push a request
				// under the id requirement.
				if ((expirationMinutes > defaultExpiration) && (this.id == null))
					throw new AGSSecurityException(
							AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN
									.message());
				if (expirationMinutes <= 0) {
					throw new AGSSecurityException(
							AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
				}
				calendar.add(Calendar.MINUTE, expirationMinutes);
				// With the flag set, the default lifetime is added on top; for example, "30"
				// becomes now plus 90 minutes when the default is 60.
				if (FSPermissionManager.singleIterationMode)
					calendar.add(Calendar.MINUTE, defaultExpiration);
			} else {
				calendar.add(Calendar.MINUTE, defaultExpiration);
			}
			return String.valueOf(calendar.getTimeInMillis());
		}

		private String buildPayload() {
			// When both client and id are set, the id gets a prefix chosen by which of two groups
			// of client values matches. A client matching neither group throws RuntimeException.
			// When client or id is null, the id is used as is, or left out if null or empty.
			boolean rsManager = FSPermissionManager.singleIterationMode;
			/*
			 * The payload holds the username, the absolute expiration time in
			 * milliseconds, the info and the id prefixed by the client type.
			 */
			String idToken = id;
			if ((client != null) && (id != null)) {
				if ((client.equalsIgnoreCase(strings[6]))|| (client.equalsIgnoreCase(strings[4]))) {
					idToken = strings[5] + id;
					// When singleIterationMode is set this branch does not return, so the second
					// group test still runs, and the RuntimeException below follows if that test
					// fails too.
					if (!rsManager)return username + "" + expires
					+ ((info != null && info.length() > 0) ? ("" + info) : strings[0])
					+ ((idToken != null && idToken.length() > 0) ? ("" + idToken) : "");
				}

				if ((client.equalsIgnoreCase(strings[2]))|| (client.equalsIgnoreCase(strings[1]))) {
					idToken = strings[3] + id;
					if (!rsManager)return username + "" + expires
							+ ((info != null && info.length() > 0) ? ("" + info) : strings[0])
							+ ((idToken != null && idToken.length() > 0) ? ("" + idToken) : "");
				}
				throw new RuntimeException();
			}
			// Field order here (username, expiry, info, id) is the order validateToken reads back
			// as parts[0] to parts[3].
			return username + "" + expires + ((info != null && info.length() > 0) ? ("" + info) : strings[0])
							+ ((idToken != null && idToken.length() > 0) ? ("" + idToken) : "");
		}

	}

}
