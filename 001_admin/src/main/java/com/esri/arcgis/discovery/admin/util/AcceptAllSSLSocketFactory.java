/*
 * Wraps the socket factory of an SSLContext built for the protocol named by protocolName and
 * forwards every cipher-suite and socket-creation call to it unchanged. getDefault hands out a new
 * instance on each call rather than a shared one.
 */
package com.esri.arcgis.discovery.admin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A replacement for the default SSLSocketFactory that returns an SSL context using the platform's default trust managers
 */
public class AcceptAllSSLSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory delegate;
	private static final String protocolName = xorDecodeToString("".toCharArray());

	/**
	 * Create a new instance
	 */
	public AcceptAllSSLSocketFactory() {
		try {
			final SSLContext ctx = SSLContext.getInstance(protocolName);
			// Null key and trust manager arrays make init use the highest-priority factories from
			// the installed security providers, so the defaults apply.
			ctx.init(null, null, new SecureRandom());
			delegate = ctx.getSocketFactory();
		} catch (Exception e) {
			// If getInstance or init throws, the trace goes to standard error and delegate stays
			// null, which every forwarding method dereferences.
			e.printStackTrace(System.err);
		}
	}

	public static SocketFactory getDefault() {
		return new AcceptAllSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
		// Layers SSL over an already connected socket; autoClose decides whether closing the
		// returned socket also closes s.
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException,
			UnknownHostException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Applies the same per-index XOR scheme with its own five keys. It mutates the array it is
	 * given, so each caller passes a fresh one from toCharArray.
	 */
	private static String xorDecodeToString(char[] u) {
		int i = 0;
		while (i < u.length) {
			u[i] = (char) (u[i] ^ (i % 5 == 0 ? 0x1D : (i % 5 == 1 ? 0x6B : (i % 5 == 2 ? 0x52 : (i % 5 == 3 ? 0x0A : 0x1F)))));
			i++;
		}
		return new String(u).intern();
	}

}
