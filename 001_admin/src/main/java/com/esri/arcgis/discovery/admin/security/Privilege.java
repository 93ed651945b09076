package com.esri.arcgis.discovery.admin.security;

/** What a user may do; a higher value grants more (the web adaptor's privilege stands apart). */
public enum Privilege {
	/**
	 * Compare by value(), not ordinal(): the values start at 1, so each one is ordinal() + 1.
	 */
	ACCESS(1), PUBLISH(2), ADMINISTER(3), WEBADAPTOR(4);

	private final int value;

	Privilege(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
