package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in of the node agent: loaded with its init properties, started when the
 * node agent starts and stopped when it stops. A periodic plug-in (a
 * {@link NodeAgentPeriodicTask}) is also run at its interval.
 */
public interface NodeAgentPlugin {

	String getName();

	void load(Map<String, String> initProps, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	/**
	 * NodeAgent schedules a plug-in only when this is true and the plug-in also extends
	 * NodeAgentPeriodicTask.
	 */
	boolean isPeriodicTask();

	/** The interval between two runs of a periodic plug-in, in minutes. */
	long getPeriodicInterval();
}
