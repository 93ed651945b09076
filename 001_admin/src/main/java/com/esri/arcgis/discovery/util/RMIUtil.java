package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

/**
 * The local RMI registry that the application server's processes use, on the port named
 * in {@value #SETTINGS_FILE} in the etc dir.
 */
public class RMIUtil {

	public static final String SETTINGS_FILE = "rmi.properties";

	private static Registry registry;

	/** The RMI settings, or null when there are none. */
	public static Properties readRMIProperties() throws IOException {
		File file = new File(PathFinder.getEtcDir(false), SETTINGS_FILE);
		if (!file.exists()) {
			// No settings file gives null, not empty properties.
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	/** Whether a registry answers on the port of this machine. */
	public static boolean isRMIDRunning(int port) {
		try {
			// list() forces a round trip; getRegistry alone contacts nothing and would succeed
			// with no registry running.
			LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostAddress(), port).list();
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	/** Starts a registry on the port in this process. */
	public static synchronized void startRMID(int port) throws RemoteException {
		// Kept in a static field so the registry lives as long as the class; a port already taken
		// makes createRegistry throw ExportException.
		registry = LocateRegistry.createRegistry(port);
	}
}
