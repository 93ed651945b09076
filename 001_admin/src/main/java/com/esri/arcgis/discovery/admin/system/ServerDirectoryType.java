package com.esri.arcgis.discovery.admin.system;

/** The kinds of server directory; only cache directories may be shared with another site. */
public enum ServerDirectoryType {
	/**
	 * Only CACHE passes true, so isSharable is false for every other type.
	 */
	CACHE(true), JOBS(false), OUTPUT(false), INPUT(false), SYSTEM(false), UPLOADS(false), KML(false),
	INDEX(false), JOBREGISTRY(false);

	private final boolean sharable;

	ServerDirectoryType(boolean sharable) {
		this.sharable = sharable;
	}

	public boolean isSharable() {
		return sharable;
	}
}
