package com.esri.arcgis.discovery.nodeagent;

/** The node agent or one of its plug-ins failed. */
public class NodeAgentException extends Exception {

	/**
	 * Fixed version; serialized exceptions from another build still read if the form is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public NodeAgentException(String message) {
		super(message);
	}

	public NodeAgentException(Throwable cause) {
		super(cause);
	}

	public NodeAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
