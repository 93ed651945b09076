package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.LogMessage;

import java.util.List;

/** One page of log records, newest first, and whether more records matched. */
public class LogQueryResponse {

	public boolean hasMore;
	public int messageCount;
	public List<LogMessage> messages;

	public LogQueryResponse(List<LogMessage> messages) {
		this.messages = messages;
		// Set once here, so messageCount does not follow later changes to messages.
		this.messageCount = messages.size();
	}
}
