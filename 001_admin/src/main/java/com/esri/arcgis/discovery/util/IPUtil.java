package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host names, addresses and ports of this machine.
 */
public class IPUtil {

	/** The host name of this machine, in upper case as the site names machines. */
	public static String getLocalHost() {
		// The host name of this machine, or of the loopback address when the local name does not
		// resolve, so callers always get a name rather than an exception.
		try {
			return InetAddress.getLocalHost().getHostName().toUpperCase();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostName().toUpperCase();
		}
	}

	/** The fully qualified domain name of this machine, in upper case as the site names machines. */
	public static String getFQLocalHost() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName().toUpperCase();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostName().toUpperCase();
		}
	}

	/** The names by which this machine knows itself, in upper case. */
	public static List<String> getAllNamesForLocalHost() throws UnknownHostException {
		List<String> names = new ArrayList<String>();
		InetAddress local = InetAddress.getLocalHost();
		// addOnce keeps first occurrences, so the order is host name, canonical name, loopback
		// name, with duplicates dropped.
		addOnce(names, local.getHostName().toUpperCase());
		addOnce(names, local.getCanonicalHostName().toUpperCase());
		addOnce(names, InetAddress.getLoopbackAddress().getHostName().toUpperCase());
		return names;
	}

	/** The addresses of all network interfaces of this machine. */
	public static List<String> getAllIPsForLocalHost() throws SocketException {
		List<String> ips = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				// Addresses of every interface, IPv4 and IPv6, loopback included; an address on
				// two interfaces is listed once.
				addOnce(ips, a.getHostAddress());
			}
		}
		return ips;
	}

	/**
	 * A linear search per value, which suits the few names and addresses of one machine.
	 */
	private static void addOnce(List<String> list, String value) {
		if (!list.contains(value)) {
			list.add(value);
		}
	}

	/** The address of the host, or null when it does not resolve. */
	public static String getIPFromHost(String host) {
		try {
			// A literal address comes back as given without a lookup; null or "" yields the
			// loopback address.
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** True when the name or address belongs to this machine (including loopback). */
	public static boolean isLocalHost(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		// Name comparison comes first and saves a resolver lookup in the common case.
		if (host.equalsIgnoreCase(getLocalHost()) || host.equalsIgnoreCase(getFQLocalHost())) {
			return true;
		}
		try {
			for (InetAddress a : InetAddress.getAllByName(host)) {
				// The wildcard address counts as local, as does any address bound to an interface
				// here; getByInetAddress can throw SocketException, hence the IOException catch.
				if (a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null) {
					return true;
				}
			}
		} catch (IOException e) {
			// does not resolve: not this machine
		}
		return false;
	}

	/** True when both names are equal or resolve to a common address. */
	public static boolean isHostIdentical(String host1, String host2) {
		if (host1 == null || host2 == null) {
			return false;
		}
		if (host1.equalsIgnoreCase(host2)) {
			return true;
		}
		try {
			for (InetAddress a : InetAddress.getAllByName(host1)) {
				for (InetAddress b : InetAddress.getAllByName(host2)) {
					if (a.equals(b)) {
						return true;
					}
				}
			}
		} catch (UnknownHostException e) {
			// one of them does not resolve
		}
		return false;
	}

	/** True when the host name resolves. */
	public static boolean isValidHost(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		try {
			InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** True when the text is a multicast address. */
	public static boolean isValidMcastAddress(String address) {
		if (address == null || address.isEmpty()) {
			return false;
		}
		try {
			return InetAddress.getByName(address).isMulticastAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** The IPv4 address after the given one, or null when it would pass the last address. */
	public static String getNextIP(String address, String lastAddress) {
		long next = toLong(address) + 1;
		if (next > toLong(lastAddress)) {
			return null;
		}
		// Unpacks the 32-bit value into four octets, high octet first.
		return ((next >> 24) & 0xFF) + "." + ((next >> 16) & 0xFF) + "." + ((next >> 8) & 0xFF) + "." + (next & 0xFF);
	}

	private static long toLong(String address) {
		String[] parts = address.split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not an IPv4 address: " + address);
		}
		long value = 0;
		for (String p : parts) {
			value = (value << 8) | (Integer.parseInt(p) & 0xFF);
		}
		return value;
	}

	/** True when the multicast port cannot be bound exclusively on this machine. */
	public static boolean isMulticastIPInUse(String address, int port) {
		// Created unbound so SO_REUSEADDR can be switched off before bind; the other constructors
		// turn it on before binding, and a shared port would then never look busy.
		try (MulticastSocket socket = new MulticastSocket(null)) {
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(port));
			socket.joinGroup(InetAddress.getByName(address));
			socket.leaveGroup(InetAddress.getByName(address));
			return false;
		} catch (BindException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** True when a server socket can be bound to the port. */
	public static boolean isPortAvailable(int port) {
		try (ServerSocket socket = new ServerSocket()) {
			// With reuse off, a port still lingering from a closed connection reports unavailable;
			// the socket binds to the wildcard address and closes on return.
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The platform of this machine, as the operating system names it. */
	public static String getPlatformString() {
		return System.getProperty("os.name");
	}

}
