package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;

/** Which data items a dataspace search returns. */
public class DataItemFilter {

	/** Items of the given types anywhere; children of a parent; descendants of an ancestor; the item with an id. */
	public enum FilterType {
		TYPES_ONLY, PARENT, ANCESTOR, ID
	}

	/**
	 * Nothing is checked here: any field may be null, whatever the filter type.
	 */
	private final FilterType filterType;
	private final String id;
	private final String parentPath;
	private final Collection<DataItemType> types;

	public DataItemFilter(FilterType filterType, String id, String parentPath, Collection<DataItemType> types) {
		this.filterType = filterType;
		this.id = id;
		this.parentPath = parentPath;
		// The caller's collection is kept, not copied, so later changes to it show through this
		// filter.
		this.types = types;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public String getId() {
		return id;
	}

	/** The path of the parent (or ancestor); "" for the root. */
	public String getParentPath() {
		return parentPath;
	}

	/** The types to keep; empty keeps every type. */
	public Collection<DataItemType> getTypes() {
		return types;
	}
}
