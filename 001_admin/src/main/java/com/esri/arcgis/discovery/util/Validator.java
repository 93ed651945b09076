package com.esri.arcgis.discovery.util;

/**
 * Value checks.
 */
public class Validator {

	/** True when the value is not negative (callers that need more than zero check for zero themselves). */
	public static boolean validatePositiveInteger(int value) {
		// Zero passes.
		return value >= 0;
	}

	/** True when the value is not negative (callers that need more than zero check for zero themselves). */
	public static boolean validatePositiveLong(long value) {
		// Zero passes.
		return value >= 0;
	}

	/** True when the text is a number. */
	public static boolean validateDouble(String value) {
		if (value == null) {
			return false;
		}
		try {
			Double.parseDouble(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
