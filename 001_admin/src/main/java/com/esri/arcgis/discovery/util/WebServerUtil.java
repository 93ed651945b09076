package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;

/**
 * The node's web server: an embedded Tomcat on {@link TomcatUtil}'s ports that serves every
 * web app in the webapps dir (a war or an exploded folder, at the context path of its name).
 */
public class WebServerUtil {

	private static Tomcat tomcat;

	/** Starts the web server, unless it runs already. */
	public static synchronized void startServer() throws Exception {
		if (tomcat != null) {
			return;
		}
		File base = new File(PathFinder.getArcGISHomeDir(), "webserver");
		// mkdirs also creates the base, which Tomcat uses as its work dir.
		new File(base, "webapps").mkdirs(); // the base and the host's app base
		Tomcat server = new Tomcat();
		server.setBaseDir(base.getAbsolutePath());
		server.setPort(TomcatUtil.getHttpPortNumber());
		// Fetched before start, which creates the HTTP connector on the port set above; its state
		// is checked after start.
		Connector connector = server.getConnector();
		// With auto deploy off, only the apps added below are served; apps dropped in later need a
		// restart.
		server.getHost().setAutoDeploy(false);
		server.getHost().getPipeline().addValve(new EncodingValve());
		// Each app must bring its own servlet configuration; Tomcat adds no default web.xml.
		server.setAddDefaultWebXmlToWebapp(false);

		File[] apps = new File(PathFinder.getWebappsDir()).listFiles();
		Set<String> paths = new HashSet<String>();
		if (apps != null) {
			for (File app : apps) {
				String name = app.getName();
				// "admin.war" is served at "/admin"; a folder "admin" is served at "/admin" too.
				if (name.endsWith(".war") && app.isFile()) {
					name = name.substring(0, name.length() - 4);
				} else if (!app.isDirectory()) {
					continue;
				}
				// When a war and a folder share a name, only the first one listed is served.
				// listFiles gives no fixed order, so either can win.
				if (paths.add(name)) {
					server.addWebapp("/" + name, app.getAbsolutePath());
				}
			}
		}
		server.start();
		// Returning from start is not taken as proof that the port is bound. A connector that did
		// not start stops and destroys the whole server, and the field stays null.
		if (connector.getState() != LifecycleState.STARTED) {
			server.stop();
			server.destroy();
			throw new IOException("The web server could not listen on port " + TomcatUtil.getHttpPortNumber());
		}
		tomcat = server;
	}

	/** Stops the web server, if it runs. */
	public static synchronized void stopServer() throws Exception {
		if (tomcat == null) {
			return;
		}
		// The field is cleared even when stop or destroy throws, so the next start builds a new
		// server.
		try {
			tomcat.stop();
			tomcat.destroy();
		} finally {
			tomcat = null;
		}
	}

	/**
	 * Lets the web apps ask for the request encoding under the empty name, which stands for the
	 * server's default encoding.
	 */
	private static class EncodingValve extends ValveBase {

		EncodingValve() {
			// The valve supports async requests.
			super(true);
		}

		@Override
		public void invoke(Request request, Response response) throws IOException, ServletException {
			// Each request is wrapped before the next valve, so the apps only see the wrapper.
			request.setRequest(new HttpServletRequestWrapper(request.getRequest()) {
				@Override
				public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
					// A null or empty name leaves the request's encoding as it was, so the server
					// default applies.
					if (env != null && !env.isEmpty()) {
						super.setCharacterEncoding(env);
					}
				}
			});
			getNext().invoke(request, response);
		}
	}
}
