package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * An observer of the node agent's life: told before and after it starts, stops,
 * is uninstalled, and when it is upgraded.
 */
public interface NodeAgentObserver {

	String getName();

	/**
	 * NodeAgent calls this once, right after the no-argument constructor and before any other
	 * call.
	 */
	void load(Map<String, String> initProps, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	/** Called before the plug-ins start. */
	boolean beforeStart() throws NodeAgentException;

	/** Called after the plug-ins started. */
	void afterStart() throws NodeAgentException;

	void beforeStop() throws NodeAgentException;

	void afterStop() throws NodeAgentException;

	void beforeUninstall() throws NodeAgentException;

	void afterUninstall() throws NodeAgentException;

	/**
	 * Called before beforeStart, only when the agent starts with the upgrade argument.
	 */
	void upgrade() throws NodeAgentException;
}
