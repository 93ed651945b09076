package com.esri.arcgis.discovery.util;

/**
 * Argument checks shared by the admin classes.
 */
public class Args {

	/**
	 * Throws an IllegalArgumentException naming the position of the first null argument.
	 */
	public static void checkForNull(Object... args) {
		// checkForNull((Object[]) null) or a single null literal arrive here as a null array. That
		// is reported as argument 1.
		if (args == null) {
			throw new IllegalArgumentException("Argument 1 is null");
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				// Positions are counted from 1. Only the first null is named.
				throw new IllegalArgumentException("Argument " + (i + 1) + " is null");
			}
		}
	}
}
