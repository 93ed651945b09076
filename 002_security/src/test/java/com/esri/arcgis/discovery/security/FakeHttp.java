package com.esri.arcgis.discovery.security;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request carrying parameters under any name, the empty one included (which an HTTP request to
 * the embedded server cannot carry: it drops parameters without a name), and a response that keeps
 * what is written to it.
 */
public final class FakeHttp {

	private FakeHttp() {
	}

	public static HttpServletRequest request(String method, String query, Map<String, String> params) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getQueryString": return query;
					case "getRequestURI": return "/tokens/generateToken";
					case "getRequestURL": return new StringBuffer("http://127.0.0.1/tokens/generateToken");
					case "getContextPath": return "/tokens";
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameter": return params.get(args[0]);
					case "getParameterValues": return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
					case "getRemoteAddr": return "127.0.0.1";
					case "setAttribute": attributes.put((String) args[0], args[1]); return null;
					case "getAttribute": return attributes.get(args[0]);
					default: return null;
					}
				});
	}

	/** A response whose written text and status are in the given map under "body" and "status". */
	public static HttpServletResponse response(Map<String, Object> result) {
		StringWriter body = new StringWriter();
		result.put("status", 200);
		return (HttpServletResponse) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					switch (m.getName()) {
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
