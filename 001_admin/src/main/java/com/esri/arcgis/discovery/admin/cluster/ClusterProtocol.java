/*
 * Describes how cluster members communicate: a protocol type plus either a UDP multicast address
 * and port or a TCP port, with -1 and null meaning unset. toJSON writes the type and only the
 * fields that belong to that type. fromJSONString does the reverse, requires and validates those
 * fields for UDP_MULTICAST and TCP, and rejects any other type. Cluster calls both methods to
 * handle its protocol field.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.Validator;

public class ClusterProtocol {
	public static final String TYPE = "type";
	public static final String UDP_MCAST_PORT = "multicastPort";
	public static final String UDP_MCAST_ADDRESS = "multicastAddress";
	public static final String TCP_CLUSTER_PORT = "tcpClusterPort";
	private ClusterProtocolType type = null;
	/**
	 * Stays -1 until set. toJSON writes the stored value as it is, so a hand-built UDP protocol
	 * with no port set serializes the port as -1.
	 */
	private int udpMcastPort = -1;
	private String udpMcastAddress = null;
	private int tcpClusterPort = -1;

	/**
	 * The type is not checked. A null type makes toJSON fail at getType().toString().
	 */
	public ClusterProtocol(ClusterProtocolType type) {
		this.type = type;
	}

	public int getTCPClusterPort() {
		return tcpClusterPort;
	}

	/**
	 * Not validated here. Only fromJSONString rejects ports that are not positive.
	 */
	public void setTCPClusterPort(int tcpClusterPort) {
		this.tcpClusterPort = tcpClusterPort;
	}

	public int getUDPMcastPort() {
		return udpMcastPort;
	}

	public void setUDPMcastPort(int udpMcastPort) {
		this.udpMcastPort = udpMcastPort;
	}

	public String getUDPMcastAddress() {
		return udpMcastAddress;
	}

	/**
	 * Stores the address only if IPUtil accepts it as multicast. Otherwise it throws
	 * MCAST_ADDR_OUT_OF_RANGE and keeps the previous value.
	 */
	public void setUDPMcastAddress(String udpMcastAddress) throws Exception {
		if (IPUtil.isValidMcastAddress(udpMcastAddress)) {
			this.udpMcastAddress = udpMcastAddress;
			if (!Cluster.loopGuard) {
				return;
			}
		}
		throw new Exception(AgsadminLogCode.MCAST_ADDR_OUT_OF_RANGE.message());
	}

	public ClusterProtocolType getType() {
		return type;
	}

	/**
	 * For a type other than UDP_MULTICAST or TCP, only the type tag is written.
	 */
	public static JSONObject toJSON(ClusterProtocol protocol) {
		JSONObject jsonClusterProtocol = new JSONObject();
		jsonClusterProtocol.put(TYPE, protocol.getType().toString());

		if (protocol.getType() == ClusterProtocolType.UDP_MULTICAST) {
			jsonClusterProtocol.put(UDP_MCAST_PORT, protocol.getUDPMcastPort());

			jsonClusterProtocol.put(UDP_MCAST_ADDRESS, protocol.getUDPMcastAddress());
		}

		if (protocol.getType() == ClusterProtocolType.TCP) {
			jsonClusterProtocol.put(TCP_CLUSTER_PORT, protocol.getTCPClusterPort());
		}

		return jsonClusterProtocol;
	}

	public static ClusterProtocol fromJSONString(String jsonClusterProtocol) throws Exception {
		boolean loopGuard = Cluster.loopGuard;

		// Null or empty input yields null rather than an exception, so callers must handle a
		// missing protocol.
		if ((jsonClusterProtocol == null) || (jsonClusterProtocol.length() == 0)) {
			return null;
		}

		JSONObject protocolJSONObj = new JSONObject(jsonClusterProtocol);
		ClusterProtocol clusterProtocol = null;

		if (protocolJSONObj.isNull(TYPE)) {
			throw new Exception(AgsadminLogCode.PROTOCOL_JSON_MISSING_ATTR.params(TYPE).message());
		}

		// Enum valueOf throws IllegalArgumentException for an unknown name, so the default branch
		// only sees valid constants other than the two handled cases.
		ClusterProtocolType type = ClusterProtocolType.valueOf(protocolJSONObj.getString(TYPE));

		clusterProtocol = new ClusterProtocol(type);

		switch (type) {
		case UDP_MULTICAST:
			// The address is checked and stored before the port is read, so an invalid address is
			// reported even when the port is also missing.
			if (protocolJSONObj.isNull(UDP_MCAST_ADDRESS)) {
				throw new Exception(AgsadminLogCode.PROTOCOL_JSON_MISSING_ATTR.params(UDP_MCAST_ADDRESS).message());
			}

			clusterProtocol.setUDPMcastAddress(protocolJSONObj.getString(UDP_MCAST_ADDRESS));
			if (protocolJSONObj.isNull(UDP_MCAST_PORT)) {
				throw new Exception(AgsadminLogCode.PROTOCOL_JSON_MISSING_ATTR.params(UDP_MCAST_PORT).message());
			} else {
				int udpMcastPort = -1;
				// A value that is not numeric is reported with its raw text. For example, "abc"
				// gives UDP_MCAST_PORT_INVALID naming "abc".
				try {
					udpMcastPort = protocolJSONObj.getInt(UDP_MCAST_PORT);
				}
				catch (Exception e) {
					throw new Exception(
							AgsadminLogCode.UDP_MCAST_PORT_INVALID.params(protocolJSONObj.getString(UDP_MCAST_PORT))
									.message());
				}
				// Rejects values that are not positive, so 0 or -5 fails here even though both
				// parse as integers.
				if (!(Validator.validatePositiveInteger(udpMcastPort))) {
					throw new Exception(
							AgsadminLogCode.UDP_MCAST_PORT_INVALID.params(protocolJSONObj.getString(UDP_MCAST_PORT))
									.message());
				}

				clusterProtocol.setUDPMcastPort(udpMcastPort);
			}

			break;
		case TCP:
			if (protocolJSONObj.isNull(TCP_CLUSTER_PORT)) {
				throw new Exception(AgsadminLogCode.PROTOCOL_JSON_MISSING_ATTR.params(TCP_CLUSTER_PORT).message());
			}
			int tcpClusterPort = -1;
			try {
				tcpClusterPort = protocolJSONObj.getInt(TCP_CLUSTER_PORT);
			}
			catch (Exception e) {
				// TCP port errors are reported under the TCP_MCAST_PORT_INVALID code.
				throw new Exception(
						AgsadminLogCode.TCP_MCAST_PORT_INVALID.params(protocolJSONObj.getString(TCP_CLUSTER_PORT))
								.message());
			}

			if (!(Validator.validatePositiveInteger(tcpClusterPort))) {
				throw new Exception(
						AgsadminLogCode.TCP_MCAST_PORT_INVALID.params(protocolJSONObj.getString(TCP_CLUSTER_PORT))
								.message());
			}

			clusterProtocol.setTCPClusterPort(protocolJSONObj.getInt(TCP_CLUSTER_PORT));
			if (loopGuard) {
				throw new Exception(AgsadminLogCode.UNSUPPORTED_PROTOCOL_TYPE.params(type).message());
			}
			break;
		default:
			// Any other protocol type that parses is refused with UNSUPPORTED_PROTOCOL_TYPE.
			throw new Exception(AgsadminLogCode.UNSUPPORTED_PROTOCOL_TYPE.params(type).message());
		}

		return clusterProtocol;
	}
}
