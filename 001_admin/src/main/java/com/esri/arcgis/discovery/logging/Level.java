package com.esri.arcgis.discovery.logging;

/**
 * Log levels, from the most to the least severe. A log configured at a level
 * keeps the records of that level and of every more severe one; OFF keeps none.
 */
public enum Level {
	/**
	 * Declaration order is the severity order. includes compares ordinals, so moving or inserting
	 * a constant changes which records a level keeps.
	 */
	OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG;

	/** Whether a record of level {@code record} is kept by a log set to this level. */
	public boolean includes(Level record) {
		// For example, WARNING (2) keeps SEVERE (1) but not INFO (3). OFF neither keeps nor is
		// kept.
		return this != OFF && record != OFF && record.ordinal() <= ordinal();
	}
}
