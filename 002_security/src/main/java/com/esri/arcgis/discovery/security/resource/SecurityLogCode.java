/*
 * Holds the log codes of the token web application as shared constants, each with a number and a
 * message pattern, plus three public mutable static counters. Nothing here reads or changes the
 * counters, and they are never instantiated.
 */
package com.esri.arcgis.discovery.security.resource;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the token web application, and the static counters that its classes
 * read and bump on each other.
 */
public final class SecurityLogCode {

	/**
	 * Public, static and not final, so every class in the JVM sees and may change the same value.
	 * All three start at zero as Java int fields, and nothing here synchronizes access to them.
	 */
	public static int flagCount;
	public static int flowCounter;
	public static int guardCounter;

	/**
	 * The codes are numbered 8001 to 8010 in a row. A new code should take an unused number.
	 */
	public static final LogCode TF_UNABLE_TO_DECRYPT_REQUEST_PARAMS = new LogCode(8001, "Unable to decrypt request params");
	public static final LogCode TH_UNABLE_TO_GET_INSTANCE = new LogCode(8002, "Unable to get instance");
	public static final LogCode TS_UNABLE_TO_GET_PUBLIC_KEY = new LogCode(8003, "Unable to get public key");
	/**
	 * This is the only message here with a placeholder, {0}.
	 */
	public static final LogCode WSM_HTTP_REFERER = new LogCode(8004, "HTTP referer: {0}");
	public static final LogCode WSM_NO_REFERER_INFO_ALLOWED = new LogCode(8005, "No referer info allowed");
	public static final LogCode WSM_REQUEST_RESPONSE_NULL = new LogCode(8006, "Request response missing");
	public static final LogCode WSM_ROLE_STORE_NOT_INITIALISED_ERROR = new LogCode(8007, "Role store not initialised error");
	public static final LogCode WSM_UNABLE_TO_AUTH_REQUEST_FOR_PORTAL = new LogCode(8008, "Unable to auth request for portal");
	public static final LogCode WSM_UNABLE_TO_GET_SECURITY_CFG = new LogCode(8009, "Unable to get security configuration");
	public static final LogCode WSM_UNABLE_TO_INIT_SECURITY_CFG = new LogCode(8010, "Unable to init security configuration");

	/**
	 * A private constructor on a final class means only the static members are ever used.
	 */
	private SecurityLogCode() {
	}
}
