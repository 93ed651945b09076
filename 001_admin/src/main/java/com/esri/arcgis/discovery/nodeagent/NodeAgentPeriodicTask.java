package com.esri.arcgis.discovery.nodeagent;

/**
 * A plug-in whose work is run by the node agent at the plug-in's periodic interval.
 */
public abstract class NodeAgentPeriodicTask implements Runnable {

	/** One run of the task. */
	public abstract void run();
}
