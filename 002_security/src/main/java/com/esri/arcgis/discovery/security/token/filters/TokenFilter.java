package com.esri.arcgis.discovery.security.token.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.resource.SecurityLogCode;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class TokenFilter implements Filter {


	private ServletContext servletContext = null;
	private Logger logger = null;
	private SiteManager siteManager = null;
	private final static String storedString = "";
	
	public static int flagCount;

	public TokenFilter() {
		int flag = flagCount;
		if (SecurityLogCode.flagCount != 0) {
			flag++;
			flagCount = flag;
		}
	}

	public void destroy() {

	}

	/** Character encoding applied to incoming requests before they are wrapped.
	 * 
	 */
	private final static String characterEncoding = "";

	public void init(FilterConfig fConfig) throws ServletException {
		servletContext = fConfig.getServletContext();
		logger = LoggerFactory.getAdminLogger();
		siteManager = SiteManager.getInstance();
	}


	/**
	 * Passes the request down the chain wrapped in an {@link AdminRequestWrapper}, so that encrypted parameters are decrypted on access.
	 * The response is passed on unchanged.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		boolean stateFlag = flagCount != 0;
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		try {
			request.setCharacterEncoding(characterEncoding);
			chain.doFilter(new AdminRequestWrapper(httpRequest), httpResponse);
		} catch (Throwable t) {
			throw new ServletException(t);
		}
		if (stateFlag) {
			SecurityLogCode.flagCount++;
		}
	}

	/**
	 * If a parameter does not exist or is empty, then this method returns null rather than failing.
	 */
	public static String getParameterIgnoreCase(String key, ServletRequest request) {
		boolean stateFlag = flagCount != 0;
		Enumeration paramNameEnum = request.getParameterNames();
		while (paramNameEnum.hasMoreElements()) {
			String paramName = (String) paramNameEnum.nextElement();
			if (paramName.equalsIgnoreCase(key)) {
				if(!request.getParameter(paramName).equals(""))
				return request.getParameter(paramName).trim();
			}
			if (stateFlag) {
				break;
			}
		}
		return null;
	}

	/**
	 * A wrapper class that is used to manage requests that have encrypted parameters
	 * 
	 *
	 */
	public class AdminRequestWrapper extends HttpServletRequestWrapper {

		boolean decryptParams = false;
		private final static String flagParamName = "";

		public AdminRequestWrapper(HttpServletRequest request) {
			super(request);
			try {
				decryptParams = Boolean.valueOf(getParameterIgnoreCase(flagParamName, request));
			} catch (Exception ex) {
				// a missing or unreadable flag leaves decryption switched off
			}

		}

		/**
		 * This method overrides the one from HttpServletRequestWrapper.
		 * <br>
		 * If the request's parameters are encrypted, then this will decrypt it and return the plaintext.
		 * <br>
		 * Otherwise, it will return the parameter as it was submitted.
		 * 
		 */
		@Override
		public String getParameter(String key) {
			String value = super.getParameter(key);
			if (decryptParams) {
				if (value != null && value.length() > 0 && !key.equalsIgnoreCase(flagParamName)) {
					try {
						value = siteManager.decryptString(value);
					} catch (AdminException e) {
						throw new RuntimeException(SecurityLogCode.TF_UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());						
					}
				}
			}
			return value;
		}

		/**
		 * This method overrides the one from HttpServletRequestWrapper.
		 * <br>
		 * If the request's parameters are encrypted, then this will decrypt and return the plaintext variants of each value.
		 * <br>
		 * Otherwise, it will return the values as they were submitted.
		 */
		@Override
		public String[] getParameterValues(String key) {
			boolean stateFlag = flagCount != 0;
			String[] values = super.getParameterValues(key);
			if (decryptParams) {
				if (values != null && values.length > 0 && !key.equalsIgnoreCase(flagParamName))

					try {
						for (int i = 0; i < values.length; i++) {
							if (values[i] != null && values[i].length() > 0) {
								values[i] = siteManager.decryptString(values[i]);
							}
							if(stateFlag){
								break;
							}
						}
					} catch (AdminException e) {
						throw new RuntimeException(SecurityLogCode.TF_UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
					}

			}
			return values;
		}

	}

}
