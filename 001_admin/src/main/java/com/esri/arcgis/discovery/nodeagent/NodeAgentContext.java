package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * What the node agent gives its plug-ins and observers when it loads them.
 */
public class NodeAgentContext {

	private final Logger logger;

	public NodeAgentContext(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

	/** Whether this node runs on a cloud host that renames machines; these machines do not. */
	public static boolean isRunningOnAWS() {
		// Always false, so callers that branch on it always take the other branch.
		return false;
	}
}
