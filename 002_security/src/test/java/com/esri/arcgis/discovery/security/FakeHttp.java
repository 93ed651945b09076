package com.esri.arcgis.discovery.security;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request carrying parameters under any name, the empty one included (which an HTTP request to
 * the embedded server cannot carry: it drops parameters without a name), and a response that keeps
 * what is written to it. A forward is recorded in the request attribute {@link #FORWARD}.
 */
public final class FakeHttp {

	/** The request attribute that holds the path a request was forwarded to. */
	public static final String FORWARD = "forwarded to";

	private FakeHttp() {
	}

	/**
	 * No path info and no headers.
	 */
	public static HttpServletRequest request(String method, String query, Map<String, String> params) {
		return request(method, null, query, params, Collections.<String, String>emptyMap());
	}

	/** A request with the given path info (may be null) and headers. */
	public static HttpServletRequest request(String method, String pathInfo, String query, Map<String, String> params,
			Map<String, String> headers) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		// Each parameter has exactly one value. getParameterMap and getParameterValues wrap it in
		// a one-element array.
		params.forEach((name, value) -> paramMap.put(name, new String[] { value }));
		return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getQueryString": return query;
					// The URI, URL and context path are the same for every request, whatever the
					// method or query.
					case "getRequestURI": return "/tokens/generateToken";
					case "getRequestURL": return new StringBuffer("http://127.0.0.1/tokens/generateToken");
					case "getContextPath": return "/tokens";
					case "getPathInfo": return pathInfo;
					case "getParameterMap": return paramMap;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameter": return params.get(args[0]);
					case "getParameterValues": return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
					case "getRemoteAddr": return "127.0.0.1";
					case "getHeaderNames": return Collections.enumeration(headers.keySet());
					case "getHeader": return headers.get(args[0]);
					case "setAttribute": attributes.put((String) args[0], args[1]); return null;
					case "getAttribute": return attributes.get(args[0]);
					// Any call on the dispatcher, forward or include, records the path asked for
					// under FORWARD. Nothing is rendered.
					case "getRequestDispatcher": return (RequestDispatcher) Proxy.newProxyInstance(
							FakeHttp.class.getClassLoader(), new Class<?>[] { RequestDispatcher.class },
							(d, dm, dargs) -> attributes.put(FORWARD, args[0]));
					// Unlisted methods answer null. One with a primitive return type then fails
					// with NullPointerException, so it needs a case here before code under test
					// may call it.
					default: return null;
					}
				});
	}

	/** A response whose written text and status are in the given map under "body" and "status". */
	public static HttpServletResponse response(Map<String, Object> result) {
		// Status starts at 200, so an unset status reads as success.
		StringWriter body = new StringWriter();
		result.put("status", 200);
		return (HttpServletResponse) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					// Each getWriter call wraps the same buffer. The body reaches the map only
					// when a writer is closed, so an unclosed writer leaves no body entry.
					case "getWriter": return new PrintWriter(body) {
						@Override
						public void close() {
							super.close();
							result.put("body", body.toString());
						}
					};
					case "setStatus": result.put("status", args[0]); return null;
					default: return null;
					}
				});
	}
}
