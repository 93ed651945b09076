package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kinds of data items. A type says whether items of it list the references to their data
 * and whether they report the total count of references held by them and their children.
 */
public enum DataItemType {
	/**
	 * The arguments are name, directReferences and totalRefCount, so FOLDER is the only type that
	 * reports a total count.
	 */
	FOLDER("folder", true, true),
	EGDB("egdb", true, false),
	FGDB("fgdb", true, false),
	/** A placeholder item, used only to look items up by path. */
	IGNORE("ignore", false, false);

	private final String name;
	private final boolean directReferences;
	private final boolean totalRefCount;

	DataItemType(String name, boolean directReferences, boolean totalRefCount) {
		this.name = name;
		this.directReferences = directReferences;
		this.totalRefCount = totalRefCount;
	}

	/** The name under which items of this type are stored and reported. */
	public String getName() {
		return name;
	}

	public boolean hasDirectReferences() {
		return directReferences;
	}

	public boolean reportTotalRefCount() {
		return totalRefCount;
	}

	/** The type with this name, case ignored, or null. */
	public static DataItemType fromName(String name) {
		for (DataItemType type : values()) {
			// equalsIgnoreCase is false for a null argument, so fromName(null) returns null rather
			// than throwing.
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
