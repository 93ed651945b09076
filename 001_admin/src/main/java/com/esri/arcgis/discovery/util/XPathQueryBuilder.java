package com.esri.arcgis.discovery.util;

/**
 * Builds simple XPath location paths: element steps with attribute filters.
 * For example, CURRENT_CONTEXT, addElement("a"), openFilter(), addFilter("id", "=", "x"), closeFilter()
 * gives "./a[@id='x']".
 */
public class XPathQueryBuilder {

	/** Where the path starts. */
	public enum XPathQuerySearchType {
		/** Elements at any depth of the document: "//". */
		ANY_DEPTH("//"),
		/** Children of the context node: "./". */
		CURRENT_CONTEXT("./");

		private final String prefix;

		XPathQuerySearchType(String prefix) {
			this.prefix = prefix;
		}
	}

	private final StringBuilder path;
	private boolean inFilter;
	private boolean filterEmpty;
	/**
	 * The prefix already ends with '/', so the first step gets no separator; "//" then "a", then
	 * "b" gives "//a/b".
	 */
	private boolean firstElement = true;

	public XPathQueryBuilder(XPathQuerySearchType searchType) {
		path = new StringBuilder(searchType.prefix);
	}

	public void addElement(String name) {
		if (!firstElement) {
			path.append('/');
		}
		path.append(name);
		firstElement = false;
	}

	public void openFilter() {
		path.append('[');
		inFilter = true;
		// Reset for each filter, so a filter's first condition has no " and " before it.
		filterEmpty = true;
	}

	/** Adds the condition "@attribute operator 'value'"; conditions of one filter are joined with "and". */
	public void addFilter(String attribute, String operator, String value) {
		if (inFilter && !filterEmpty) {
			path.append(" and ");
		}
		path.append('@').append(attribute).append(operator).append('\'').append(value).append('\'');
		filterEmpty = false;
	}

	public void closeFilter() {
		path.append(']');
		inFilter = false;
	}

	/**
	 * Unclosed filters are not closed here; the caller must balance openFilter and closeFilter.
	 */
	public String toXPath() {
		return path.toString();
	}
}
