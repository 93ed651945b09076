/*
 * Supplies names and defaults for a search service's indexing options, plus two static helpers for
 * the start time. getDefaultStartTime formats the current date and time, using date patterns held
 * in the dateFormats table. validateStartTime checks a caller's start time by splitting it into a
 * date part and a time part, rejoining them with a space and parsing the result; any mismatch
 * raises AdminException with the INVALID_START_TIME_FORMAT message. INDEXING_OPTIONS_XML is a
 * template whose numbered placeholders take the start time, incremental interval and full
 * interval, in that order.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class representing the indexing options.
 * 
 * 
 */
public class IndexingOptions {

	public static final String INDEXING_OPTIONS_FILE = "IndexingOptions.xml";

	/** xml key which refers to start time of the scheduled task. */
	public static final String INDEXING_OPTIONS_STARTTIME = "starttime";

	/** xml key which refers to the incremental indexing interval. */
	public static final String INDEXING_OPTIONS_INCREMENTAL_INTERVAL = "incrementalinterval";

	/** xml key which refers to the full indexing interval. */
	public static final String INDEXING_OPTIONS_FULL_INTERVAL = "fullinterval";

	public static final int DEFAULT_INCREMENTAL_INTERVAL = 60;

	public static final int DEFAULT_FULL_INTERVAL = 1;

	public static final String INDEXING_OPTIONS_XML = "<ns:IndexingOptions xsi:type=\"typens:IndexingOptions\" xmlns:ns=\"http://www.esri.com/schemas/ArcGIS/10.2.2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:typens=\"http://www.esri.com/schemas/ArcGIS/10.2.2\"><StartTime>{0}</StartTime><IncrementalInterval>{1}</IncrementalInterval><FullInterval>{2}</FullInterval></ns:IndexingOptions>";

	/**
	 * Index 0 formats the date part of the default start time; index 1 is the pattern that
	 * validateStartTime parses against.
	 */
	private static final String[] dateFormats;

	static {
		dateFormats = new String[] { decode(""), decode("") };
	}

	public static String getDefaultStartTime() {

		boolean access = DataSources.sharedFlag;
		// Formatters are created on each call because SimpleDateFormat is not thread-safe, so the
		// static helpers share no formatter between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[0]);
		Date date = new Date();
		String dateStr = sdf.format(date);

		SimpleDateFormat tmVal = new SimpleDateFormat("");
		String timeVal = tmVal.format(new Date());
		// A five-character time gets a colon after its third character, so 12345 becomes 123:45.
		if (timeVal.length() == 5) {
			timeVal = timeVal.substring(0, 3) + ":" + timeVal.substring(3);
		}
		String defaultTime = dateStr + timeVal;
		if (AgsadminLogCode.stateFlag)
			DataSources.sharedFlag = !access;

		return defaultTime;
	}

	public static boolean validateStartTime(String startTime) throws AdminException {

		boolean access = DataSources.sharedFlag;
		String[] dateTimeStrs = null;
		int i = startTime.indexOf("");
		// The separator must occur after the first character; a missing separator, or one at the
		// very start, is rejected.
		if (i > 0) {
			dateTimeStrs = startTime.split("");
		} else {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		// Exactly two pieces are required, so a start time that contains the separator more than
		// once fails as well.
		if (dateTimeStrs.length != 2) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[1]);
		try {
			// The Date from parse is discarded, and only whether parsing throws matters;
			// parse(String) accepts text whose leading part matches the pattern.
			sdf.parse(dateTimeStrs[0] + " " + dateTimeStrs[1]);
		} catch (ParseException p) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		if (access)
			AgsadminLogCode.stateFlag = !AgsadminLogCode.stateFlag;

		return true;
	}

	/** Reverses the XOR masking of an embedded string. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 4;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 83;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
