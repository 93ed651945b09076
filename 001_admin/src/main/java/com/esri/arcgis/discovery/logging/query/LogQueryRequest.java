package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/**
 * A log query: the records at or above a level, written in the time range
 * [startTime, endTime) (milliseconds since the epoch), that pass the filter
 * (see {@link LogQueryFilter}), at most pageLimit of them, newest first. The
 * next page is asked for with endTime set to the time of the last record of
 * this page.
 */
public class LogQueryRequest {

	private final Level level;
	private final long startTime;
	private final long endTime;
	private final String filterString;
	/**
	 * Boxed so that null can mean LogQuery.DEFAULT_PAGE_LIMIT.
	 */
	private final Integer pageLimit;

	/**
	 * @param level the least severe level to return; null for every level
	 * @param filterString the filter's JSON text; null or empty for no filter
	 * @param pageLimit the most records to return; null for the default
	 */
	public LogQueryRequest(Level level, long startTime, long endTime, String filterString,
			Integer pageLimit) {
		this.level = level;
		this.startTime = startTime;
		// The range is not checked. With startTime at or after endTime, no record matches.
		this.endTime = endTime;
		this.filterString = filterString;
		this.pageLimit = pageLimit;
	}

	public Level getLevel() {
		return level;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getFilterString() {
		return filterString;
	}

	public Integer getPageLimit() {
		return pageLimit;
	}
}
