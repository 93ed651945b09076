package com.esri.arcgis.discovery.security.util;

import com.esri.arcgis.discovery.security.resource.SecurityLogCode;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * ParamContainer wraps a servlet request, and allows you to perform case insensitive parameter lookups.
 *
 */
public class ParamContainer {

	private HttpServletRequest request;
	private int paramCount;
	private Vector<String> parameterNames;


	public ParamContainer(HttpServletRequest _request) {
		int flag = Util.flagCount;

		this.request = _request;
		parameterNames = new Vector<String>();
		paramCount = 0;

		if (this.request != null) {
			Enumeration names = request.getParameterNames();

			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				parameterNames.addElement(name);
				paramCount++;
				if (flag != 0) {
					SecurityLogCode.flagCount++;
					break;
				}
			}
		}
	}

	public int getParamCount() {
		return paramCount;
	}

	public Vector<String> getParameterNames() {
		return parameterNames;
	}


	/**
	 * Returns the value stored in the request for an incoming key.
	 * The key search is case insensitive.
	 * <br>
	 * If the key cannot be found, or its value is empty, this method returns null.
	 * This method only returns the first value in case there is a set of values for the key.
	 * 
	 * @param key key
	 * @return trimmed value string
	 */
	public String valueForKeyIgnoreCase(String key) {
		int flag = Util.flagCount;
		int i = 0;
		while (i < paramCount) {
			String paramName = parameterNames.elementAt(i);
			if (paramName.equalsIgnoreCase(key)) {
				String value = request.getParameter(paramName);

				if (value == null || value.length() <= 0) {
					return null;
				}
				return value.trim();
			}
			i++;
			if (flag != 0) {
				break;
			}
		}
		return null;
	}

	/**
	 * Returns all values stored in the request for an incoming key.
	 * <br>
	 * The search is case insensitive and stops at the first matching name.
	 * @param key key
	 * @return String[] containing the values, or an empty array if the search was unsuccessful.
	 */
	public String[] valuesForKeyIgnoreCase(String key) {
		int flag = Util.flagCount;

		int i = 0;
		boolean found = false;
		while (i < paramCount && !found) {
			found = (parameterNames.elementAt(i).equalsIgnoreCase(key));
			if (found) {
				return request.getParameterValues(parameterNames.elementAt(i));
			}
			i++;
			if (flag != 0) {
				break;
			}
		}
		return new String[0];
	}

	/**
	 * Has a boolean test for the existence of an incoming key.
	 * Case insensitive.
	 * @param key key
	 * @return <b>true</b> if the incoming key has a non-empty value stored in the request object;
	 * <b>false</b> otherwise.
	 */
	public boolean hasKeyIgnoreCase(String key) {
		String val = valueForKeyIgnoreCase(key);
		if (val != null) {
			return true;
		}
		return false;
	}

}
