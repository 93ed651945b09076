/*
 * Holds shared constants: request parameter and header names, content types, a service path, HTTP
 * status codes, cookie and attribute keys, and message texts, all fixed except one mutable
 * counter.
 */
package com.esri.arcgis.discovery.security.constants;

public class Constants {
	
	public static final String USERNAME_CONST = "username";

	public static final String PASSWORD_CONST = "password";

	public static final String CLIENT_CONST = "client";

	public static final String CLIENT_ID_CONST = "clientid";

	public static final String USE_REQUEST_IP_CONST = "requestip";

	public static final String TOKEN_REQUEST = "gettoken";

	public static final String REQUEST_CONST = "request";
	
	public static final String JS_CALLBACK_CONST = "callback";

	public static final String TOKEN_CONST = "token";
	
	public static final String IP_CONST = "";

	public static final String EXPIRATION_CONST = "expiration";
	
	/**
	 * Header names are lower-case, which still matches because servlet header lookup by name is
	 * case-insensitive.
	 */
	public static final String XFORWARD_HOST_CONST = "x-forwarded-host";
	
	public static final String XFORWARD_FOR_CONST = "x-forwarded-for";
	
	public static final String EXPIRATION_COOKIE_TOK = "";

	public static final String FORMAT = "";

	/**
	 * The plain type names UTF-8 in its charset, while the HTML type names no charset.
	 */
	public static final String CONTENT_TYPE_PLAIN ="text/plain;charset=utf-8";

	public static final String CONTENT_TYPE_HTML ="text/html";
	
	public static final String SERVICE_CONTEXT ="/arcgis/tokens";
	
	public static final int STATUS_INVALID_WEBADAPTOR_IP = 401;

	/**
	 * 498 and 499 are outside the standard HTTP status set, so clients must recognise them by
	 * number.
	 */
	public static final int STATUS_INVALID_AUTH_TOKEN = 498;

	public static final int STATUS_AUTH_TOKEN_REQUIRED = 499;

	public static final String USER_ROLE_COOKIE = "userroles";

	public static final String USER_ROLES = "user_roles";

	public static final String AUTHENTICATED = "Authenticated";

	public static final String AUTHENTICATED_USER_NAME = "UserName";	

	public static final String INVALID_TOKEN = "Invalid Token";

	public static final String REQUIRED_TOKEN = "Token Required";	
	
	public static final String GENERATED_TOKEN = "generatedToken";
	
	public static final String REMOTE_USER = "REMOTE_USER";	
	
	public static final String PUBLIC_KEY = "PUBLIC_KEY";

	public static final String MODULUS = "MODULUS";
	
	/**
	 * Not final, so any code can change it at runtime, and it starts at zero like any static int
	 * field.
	 */
	public static  int reservedCount;
	

}
