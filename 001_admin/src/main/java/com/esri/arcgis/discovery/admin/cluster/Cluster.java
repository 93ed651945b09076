/*
 * Holds one cluster's name, its set of machine names, its protocol and its configured state, and
 * converts a cluster or an array of clusters to JSON and parses one back. Both directions use the
 * public static tag names that the static initializer assigns when the class loads. Protocol data
 * goes through ClusterProtocol.toJSON and ClusterProtocol.fromJSONString. On parse, the name and
 * protocol are required, while the state and machine list are optional. The tag fields are not
 * final, so reassigning one changes the keys both directions read and write.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashSet;

public class Cluster {
	// JSON TAGS
	public static String CLUSTERS;
	public static String CLUSTER;
	public static String DEFAULT_CLUSTER;
	public static String CLUSTER_NAME;
	public static String MACHINE_NAME;
	public static String MACHINES;
	public static String MACHINE_NAMES;
	public static String CLUSTER_PROTOCOL;
	public static String CONFIGURED_STATE;

	/**
	 * Never null, because the constructor and setClusterName both reject null through
	 * Args.checkForNull.
	 */
	private String clusterName = null;
	/**
	 * A set, so adding a name twice stores it once. Storage is case-sensitive while hasMachine
	 * compares ignoring case, so "Host1" and "HOST1" can both be stored.
	 */
	private HashSet<String> machines = new HashSet<String>();
	/**
	 * Null until setProtocol is called, and fromJSONString can also leave it null. toJSON passes
	 * it straight to ClusterProtocol.toJSON, which calls getType on it, so a protocol must be set
	 * before serializing.
	 */
	private ClusterProtocol protocol = null;
	/**
	 * Stays STARTED when the parsed JSON has no configured-state tag.
	 */
	private State configuredState = State.STARTED;

	public Cluster(String clusterName) {
		Args.checkForNull(new Object[] { clusterName });
		this.clusterName = clusterName;
	}

	public ClusterProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(ClusterProtocol protocol) {
		this.protocol = protocol;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void addMachine(String machineName) throws Exception {
		machines.add(machineName);
	}

	public void removeMachine(String machineName) {
		machines.remove(machineName);

	}

	/**
	 * Returns a new array on each call, in HashSet iteration order rather than insertion order, so
	 * the machine order in the JSON output is not fixed.
	 */
	public String[] getMachines() {
		return machines.toArray(new String[0]);
	}

	public void setClusterName(String clusterName) {
		Args.checkForNull(new Object[] { clusterName });
		this.clusterName = clusterName;
	}

	public State getConfiguredState() {
		return configuredState;
	}

	/**
	 * Rejects a null state, so getConfiguredState never returns null.
	 */
	public void setConfiguredState(State configuredState) {
		Args.checkForNull(new Object[] { configuredState, encodedStrings[0] });
		this.configuredState = configuredState;
	}

	/**
	 * Scans every stored name without case sensitivity. For example, with "Host1" stored,
	 * hasMachine("HOST1") returns true even though the set itself would not match it.
	 */
	public boolean hasMachine(String machineName) throws Exception {
		boolean loopGuard = Cluster.loopGuard;

		for (String machine : machines){
			if (machine.equalsIgnoreCase(machineName)){
				return true;
			}

			if (loopGuard) {
				break;
			}
		}

		return false;
	}

	public static JSONObject toJSON(Cluster cluster) {
		boolean loopGuard = Cluster.loopGuard;
		JSONObject jsonCluster = new JSONObject();
		jsonCluster.put(CLUSTER_NAME, cluster.getClusterName());
		jsonCluster.put(CLUSTER_PROTOCOL, ClusterProtocol.toJSON(cluster.getProtocol()));
		jsonCluster.put(CONFIGURED_STATE, cluster.getConfiguredState());
		JSONArray jsonMachines = new JSONArray();

		for (String machineName : cluster.getMachines()) {
			jsonMachines.put(machineName);

			if (loopGuard) {
				break;
			}
		}

		jsonCluster.put(MACHINE_NAMES, jsonMachines);
		return jsonCluster;
	}

	/**
	 * Wraps the per-cluster objects in an array under the CLUSTERS tag. An empty input array gives
	 * an object holding an empty array.
	 */
	public static JSONObject toJSON(Cluster[] clusters) {
		boolean loopGuard = Cluster.loopGuard;
		JSONArray jsonClusters = new JSONArray();

		for (Cluster cluster : clusters) {
			jsonClusters.put(toJSON(cluster));

			if (loopGuard) {
				break;
			}
		}

		JSONObject clustersJSON = new JSONObject();
		clustersJSON.put(CLUSTERS, jsonClusters);
		return clustersJSON;
	}

	/**
	 * Checks run in this order: the name must be present, then the state and machines are
	 * optional, then the protocol must be present. A missing name therefore fails before anything
	 * else is read.
	 */
	public static Cluster fromJSONString(String jsonClusterInfo) throws Exception {
		boolean loopGuard = Cluster.loopGuard;
		JSONObject clusterJSONObj = new JSONObject(jsonClusterInfo);
		Cluster newCluster = null;

		if (clusterJSONObj.isNull(CLUSTER_NAME)) {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(encodedStrings[2], CLUSTER_NAME).message());
		}

		newCluster = new Cluster(clusterJSONObj.getString(CLUSTER_NAME));

		if (clusterJSONObj.has(CONFIGURED_STATE)) {
			// Enum valueOf needs the exact constant name, so an unknown or differently cased state
			// throws IllegalArgumentException.
			newCluster.setConfiguredState(State.valueOf(clusterJSONObj.getString(CONFIGURED_STATE)));
		}

		if (!clusterJSONObj.isNull(MACHINE_NAMES)) {
			JSONArray machineNamesJSONArry = clusterJSONObj.getJSONArray(MACHINE_NAMES);

			for (int i=0; i < machineNamesJSONArry.length(); i++) {
				newCluster.addMachine(machineNamesJSONArry.getString(i));
				if (loopGuard) {
					break;
				}
			}
		}

		// An empty protocol string passes this null check, and ClusterProtocol.fromJSONString
		// returns null for it. The result is then a cluster with no protocol, which toJSON cannot
		// serialize.
		if (clusterJSONObj.isNull(CLUSTER_PROTOCOL)) {
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(encodedStrings[1], CLUSTER_PROTOCOL).message());
		}

		newCluster.setProtocol(ClusterProtocol.fromJSONString(clusterJSONObj.getString(CLUSTER_PROTOCOL)));
		return newCluster;
	}

	public static boolean loopGuard;

	private static final String[] encodedStrings;

	static {
		// Decode the string table first, then the JSON tag names
		String[] strings = new String[3];
		// The string table must be filled and assigned before the tag names, because
		// CONFIGURED_STATE copies entry 0 from it. Moving that line above the assignment would
		// throw a NullPointerException during class loading.
		strings[0] = xorToString(xorToChars(""));
		strings[1] = xorToString(xorToChars(""));
		strings[2] = xorToString(xorToChars(""));
		encodedStrings = strings;
		CLUSTERS = xorToString(xorToChars(""));
		CLUSTER = xorToString(xorToChars(""));
		DEFAULT_CLUSTER = xorToString(xorToChars(""));
		CLUSTER_NAME = xorToString(xorToChars(""));
		MACHINE_NAME = xorToString(xorToChars(""));
		MACHINES = xorToString(xorToChars(""));
		MACHINE_NAMES = xorToString(xorToChars(""));
		CLUSTER_PROTOCOL = xorToString(xorToChars(""));
		CONFIGURED_STATE = encodedStrings[0];
	}

	/**
	 * Returns the array unchanged when its length is 0 or 2 or more. Only a one-character input
	 * has the lowest bit of its character flipped.
	 */
	private static char[] xorToChars(String inputString) {
		char[] inputChars = inputString.toCharArray();
		int length;

		do {
			length = inputChars.length;
			if (length >= 2 || length == 0) {
				return inputChars;
			}
		} while (length == 0);
		inputChars[0] ^= 1;

		return inputChars;
	}

	/**
	 * Changes the array in place, XOR-ing each character with a key chosen by its position modulo
	 * 5. It then interns the result, so equal strings share one instance.
	 */
	private static String xorToString(char[] inputChars) {
		int len = inputChars.length;
		int i = 0;

		while (i < len) {
			int key;
			switch (i % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 57;
				break;
			case 2:
				key = 4;
				break;
			case 3:
				key = 14;
				break;
			default:
				key = 1;
				break;
			}
			inputChars[i] = (char) (inputChars[i] ^ key);
			i++;
		}

		return new String(inputChars).intern();
	}
}
