/*
 * Periodically checks the agent's open-file count against its open-file limit on non-Windows hosts
 * and logs the result at a level set by how close the count is to the limit. load sets the logger
 * and may override the interval from the plugin properties. The scheduler then calls run at
 * getPeriodicInterval, and isPeriodicTask turns scheduling off on Windows. The start, stop,
 * install and uninstall hooks do nothing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.util.Map;

public class UlimitMonitor extends NodeAgentPeriodicTask implements NodeAgentPlugin {
	private static final String name;
	private static final String intervalPropertyKey;
	private static final long   defaultInterval = 10;
	/**
	 * Both counters are overwritten on every run, so values from an earlier run carry nothing
	 * over.
	 */
	private int maxOpenFiles = 0;
	private int openFiles = 0;
	private Logger logger = null;
	private long periodicInterval = defaultInterval;
	private static final String[] STRINGS;

	// Decodes the obfuscated string table.
	static {
		intervalPropertyKey = decode("");
		name = decode("");
		String[] strings = new String[4];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		STRINGS = strings;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
		this.logger = ctx.getLogger();
		
		// A present but non-numeric value makes parseLong throw, so load fails instead of falling
		// back to the default of 10.
		if (props.containsKey(intervalPropertyKey))
			this.periodicInterval = Long.parseLong(props.get(intervalPropertyKey));
	}
	
	@Override
	public void install() throws NodeAgentException {
	}

	@Override
	public void start() throws NodeAgentException {
	}

	@Override
	public void stop() throws NodeAgentException {
	}

	@Override
	public void uninstall() throws NodeAgentException {
	}
	
	@Override
	public boolean isPeriodicTask() {
		if (! OSUtil.isWindows()) {
			return true;
		}
		return false;
	}

	@Override
	public long getPeriodicInterval() {
		return periodicInterval;
	}

	@Override
	public void run() {
		final boolean legacyMode = ProcessMonitor.legacyMode;
		
		// run checks the platform itself as well as isPeriodicTask, so a direct call on Windows
		// does nothing.
		if (! OSUtil.isWindows()) {
			// Get max open files
			maxOpenFiles = ProcessUtil.runIntCommand(new String[] { STRINGS[1], STRINGS[2], STRINGS[0] }, 0);
			if (maxOpenFiles == 0) {
				// A result of 0 triggers exactly one retry of the same command, with the current
				// value, still 0, as the second argument.
				maxOpenFiles = ProcessUtil.runIntCommand(new String[] { STRINGS[1], STRINGS[2], STRINGS[0] }, maxOpenFiles);
			}
			// Get number of open files
			openFiles = ProcessUtil.runIntCommand(new String[] { STRINGS[1], STRINGS[2], STRINGS[3] }, 0);
			if (openFiles == 0) {
				openFiles = ProcessUtil.runIntCommand(new String[] { STRINGS[1], STRINGS[2], STRINGS[3] }, openFiles);
			}
			// With a limit of 1024, the thresholds are 921.6 and 819.2. A count of 950 logs
			// SEVERE, 900 logs WARNING, and 800 logs VERBOSE. If the limit stays 0, any positive
			// count is SEVERE, and a count of 0 is logged as VERBOSE.
			if (openFiles > 0.9 * maxOpenFiles) {
				logger.log(Level.SEVERE, NodeAgentLogCode.TOO_MANY_OPEN_FILES.params(openFiles, maxOpenFiles));
				// Outside legacy mode, the run stops after the first matching message. In legacy
				// mode, a count above 90% logs SEVERE, then WARNING, then VERBOSE.
				if (!legacyMode) {
					return;
				}
			}
			if (openFiles > 0.8 * maxOpenFiles) {
				logger.log(Level.WARNING, NodeAgentLogCode.TOO_MANY_OPEN_FILES.params(openFiles, maxOpenFiles));
				if (!legacyMode) {
					return;
				}
			}
			logger.log(Level.VERBOSE, NodeAgentLogCode.FILE_HANDLES_USED.params(openFiles, maxOpenFiles));
		}
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each char is XORed with a key that cycles every five positions. Index 8 gives 8 % 5
			// = 3, so key 105. The result is interned.
			switch (i % 5) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
