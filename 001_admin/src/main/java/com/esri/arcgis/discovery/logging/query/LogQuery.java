package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads the records of the log files in a log folder back, as a request asks. */
public class LogQuery {

	/** The page size when the request gives none. */
	public static final int DEFAULT_PAGE_LIMIT = 1000;

	private final LogQueryRequest request;
	private final File logDir;

	public LogQuery(LogQueryRequest request, String logDir) {
		this.request = request;
		this.logDir = new File(logDir);
	}

	public LogQueryResponse execute() throws IOException {
		LogQueryFilter filter = new LogQueryFilter(request.getFilterString());
		List<LogMessage> found = new ArrayList<LogMessage>();
		read(logDir, filter, found);
		// Every matching record is held in memory and sorted newest first before the page is cut.
		Collections.sort(found);

		// For example, with limit 1000 and 1500 matches, the newest 1000 are returned with hasMore
		// true.
		int limit = request.getPageLimit() != null ? request.getPageLimit() : DEFAULT_PAGE_LIMIT;
		LogQueryResponse response;
		if (found.size() > limit) {
			// The page is copied, so the response does not hold a view over the whole list.
			response = new LogQueryResponse(new ArrayList<LogMessage>(found.subList(0, limit)));
			response.hasMore = true;
		} else {
			response = new LogQueryResponse(found);
		}
		return response;
	}

	/** Adds the matching records of the log files in dir and its subfolders. */
	private void read(File dir, LogQueryFilter filter, List<LogMessage> found) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Recursing reaches the per-machine folders, so one query covers every machine.
				read(file, filter, found);
			} else if (file.getName().endsWith(LogService.LOG_FILE_SUFFIX)) {
				// The whole file is read at once, with lines in the order they were written.
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					LogMessage message = parse(line);
					if (message != null && matches(message) && filter.accepts(message)) {
						found.add(message);
					}
				}
			}
		}
	}

	private boolean matches(LogMessage message) {
		return (request.getLevel() == null || request.getLevel().includes(message.getLevel()))
				&& message.getTime() >= request.getStartTime()
				&& message.getTime() < request.getEndTime();
	}

	/** The record of a line, or null for a line that holds none (e.g. cut short). */
	private static LogMessage parse(String line) {
		try {
			return LogMessage.fromJSON(new JSONObject(line));
		} catch (JSONException | IllegalArgumentException e) {
			return null;
		}
	}
}
