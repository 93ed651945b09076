/*
 * Holds lockout counters for a user: a count of consecutive logon failures and two long time
 * values, all starting at zero, and converts them to and from JSON. toJSON always writes all three
 * keys, and fromJSONString sets only the keys present, so a record from toJSON round-trips
 * exactly.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;

public class UserLockoutInfo implements Serializable {

	public final static String CONSECUTIVE_LOGON_FAILURE_ATTEMPTS = "consecutiveLogonFailureAttempts";
	public final static String FIRST_LOGON_FAILURE_TIMESTAMP = "firstLogonFailureTime";
	public final static String LOCKED_UNTIL_TIMESTAMP = "lockedUntilTime";
	
	/**
	 * These zero defaults remain for any key the input to fromJSONString lacks. For example,
	 * {'consecutiveLogonFailureAttempts':3} yields a count of 3 with both times at 0.
	 */
	private int consecutiveLogonFailureAttempts = 0;
	private long firstLogonFailureTime = 0;
	private long lockedUntilTime = 0;
	
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(CONSECUTIVE_LOGON_FAILURE_ATTEMPTS, consecutiveLogonFailureAttempts);
		jsonObject.put(FIRST_LOGON_FAILURE_TIMESTAMP, firstLogonFailureTime);
		jsonObject.put(LOCKED_UNTIL_TIMESTAMP, lockedUntilTime);
		return jsonObject;
	}
	
	/**
	 * Starts from a fresh default instance and copies each key that is present through its setter.
	 * The two times are read with getLong, so they keep the full long range.
	 */
	public static UserLockoutInfo fromJSONString(String str) { 
		JSONObject jsonObject = new JSONObject(str);
		
		UserLockoutInfo lockoutInfo = new UserLockoutInfo();
		
		if (jsonObject.has(CONSECUTIVE_LOGON_FAILURE_ATTEMPTS)){
			lockoutInfo.setConsecutiveLogonFailureAttempts(jsonObject.getInt(CONSECUTIVE_LOGON_FAILURE_ATTEMPTS));
		}
		
		if (jsonObject.has(FIRST_LOGON_FAILURE_TIMESTAMP)){
			lockoutInfo.setFirstLogonFailureTime(jsonObject.getLong(FIRST_LOGON_FAILURE_TIMESTAMP));
		}
		
		if (jsonObject.has(LOCKED_UNTIL_TIMESTAMP)){
			lockoutInfo.setLockedUntilTime(jsonObject.getLong(LOCKED_UNTIL_TIMESTAMP));
		}
		
		return lockoutInfo;
		
	}

	public int getConsecutiveLogonFailureAttempts() {
		return consecutiveLogonFailureAttempts;
	}

	public void setConsecutiveLogonFailureAttempts(int _consecLogonFailureAttempts) {
		this.consecutiveLogonFailureAttempts = _consecLogonFailureAttempts;
	}
	
	public long getFirstLogonFailureTime() {
		return firstLogonFailureTime;
	}

	public void setFirstLogonFailureTime(long _firstLogonFailed) {
		this.firstLogonFailureTime = _firstLogonFailed;
	}

	public long getLockedUntilTime() {
		return lockedUntilTime;
	}

	public void setLockedUntilTime(long _lockedUntil) {
		this.lockedUntilTime = _lockedUntil;
	}
	
}
