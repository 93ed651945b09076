package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.rules.TemporaryFolder;

/**
 * The token web app of this test JVM, served by the node's web server on loopback: a site on a fresh
 * home folder, the web app from src/main/webapp at /tokens (its classes come from the test classpath),
 * and a second web app at /echo that puts TokenFilter in front of a servlet echoing its parameters.
 */
public final class TokenWebApp {

	public static final String ADMIN = "tokenadmin";
	/**
	 * Stays -1 until start has run, then holds the running server's port.
	 */
	private static int port = -1;

	private TokenWebApp() {
	}

	/** Starts the site and the web server once; returns the web server's base URL. */
	public static synchronized String start() throws Exception {
		// Synchronized and guarded by the port, so all test classes in this JVM share one site and
		// one server.
		if (port < 0) {
			TemporaryFolder home = new TemporaryFolder();
			home.create();
			// The home outlives each test class and is deleted only when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(home::delete));
			System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getAbsolutePath());
			// Port 0 lets the system pick a free port. The socket is closed so the web server can
			// bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty(TomcatUtil.HTTP_PORT, String.valueOf(port));
			SiteManager.createSite(ADMIN, ADMIN + "-pass1");

			File webapps = new File(PathFinder.getWebappsDir());
			File tokens = new File(webapps, "tokens/WEB-INF");
			tokens.mkdirs();
			// The path is relative: tests must run with the module folder as working directory.
			Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), new File(tokens, "web.xml").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			File echo = new File(webapps, "echo/WEB-INF");
			echo.mkdirs();
			try (InputStream in = TokenWebApp.class.getResourceAsStream("echo-web.xml")) {
				// No REPLACE_EXISTING: the home is fresh, and the guard above keeps this from
				// running twice.
				Files.copy(in, new File(echo, "web.xml").toPath());
			}
			WebServerUtil.startServer();
		}
		return "http://127.0.0.1:" + port;
	}

	/** Posts the fields as a multipart form (the only form in which a field may have the empty name). */
	public static String post(String url, Map<String, String> fields) throws IOException {
		// Names and values are written as they are, so neither may contain a double quote, CRLF or
		// the boundary.
		String boundary = "----test-boundary";
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.append("--").append(boundary).append("\r\n");
			body.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n");
			body.append(field.getValue()).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Error answers come from the error stream, which may be null. The result is the status, a
		// space, then the body, e.g. "200 " for an empty one.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(text);
			in.close();
		}
		return conn.getResponseCode() + " " + text.toString("UTF-8");
	}
}
