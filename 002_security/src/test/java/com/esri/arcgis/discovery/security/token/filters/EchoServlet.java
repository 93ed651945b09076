package com.esri.arcgis.discovery.security.token.filters;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers with the value of the request parameter "secret", as the servlet behind the filter reads it. */
public class EchoServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Only POST is handled. A missing parameter prints the text null.
		response.getWriter().print(request.getParameter("secret"));
	}
}
