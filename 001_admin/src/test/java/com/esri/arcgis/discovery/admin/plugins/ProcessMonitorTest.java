/*
 * Starts ProcessMonitor against the fixture site with the web server's HTTP port set to a free
 * port. It checks that the web server answers and the application server is started, then stops
 * the web server and waits for the monitor to bring it back. The @After method stops the web
 * server so the next test starts without one.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class ProcessMonitorTest {

	@After
	public void stopWebServer() throws Exception {
		WebServerUtil.stopServer();
	}

	@Test
	public void startsTheServersAndRestartsTheWebServerWhenItStopped() throws Exception {
		SiteFixture.site();
		int port = freePort();
		// Set before the monitor starts, so the web server it starts listens on this port.
		System.setProperty(TomcatUtil.HTTP_PORT, String.valueOf(port));
		ProcessMonitor monitor = new ProcessMonitor();
		// the check interval, in minutes, is read under the empty property name
		monitor.load(Collections.singletonMap("", "0"), new NodeAgentContext(LoggerFactory.getAdminLogger()));
		monitor.start();
		try {
			assertTrue(answers(port));
			assertTrue(AppServer.getInstance().isStarted(null, null));

			WebServerUtil.stopServer();
			// The restart happens on the monitor's thread, so the test polls every 200 ms for up
			// to 20 seconds.
			long until = System.currentTimeMillis() + 20000;
			while (!answers(port) && System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			assertTrue(answers(port));
		} finally {
			monitor.stop();
		}
	}

	/**
	 * Binding port 0 lets the operating system pick a free port. Closing the socket on return
	 * releases that port for the web server.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Any HTTP response counts as answering, even an error status. Only an IOException, such as a
	 * refused connection, gives false.
	 */
	public static boolean answers(int port) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
			conn.getResponseCode();
			conn.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
