/*
 * Holds a token manager's type and a map of string properties, and converts them to and from JSON
 * with a type key and a properties object. The constructor and getAllProperties copy the map, so
 * callers' maps and the internal map stay independent. setProperty, by contrast, changes the
 * internal map in place.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Describes a token manager configuration.
 */
public class TokenManagerConfig
{
    public final static String TOKEN_MANAGER_CONFIG = "tokenManagerConfig";
    public final static String TYPE = "type";
    public final static String PROPERTIES = "properties";
    public final static String CLASS = "class";
    public final static String SHARED_KEY = "sharedKey";
    public final static String LONG_TIMEOUT = "longTimeout";
    public final static String SHORT_TIMEOUT = "shortTimeout";
    public final static String VERSION = "version";
    public final static String ALLOW_HTTP_GET = "allowHttpGet";

    private TokenManagerType type = null;
    /**
     * Starts empty, so property lookups work when the constructor receives null.
     */
    private HashMap<String,String> properties = new HashMap<String,String>();
    
    /**
     * Creates a new instance.
     * @param type Type of this config. Cannot be null.
     * @param properties Any random properties associated with this config. Can be null.
     */
    public TokenManagerConfig(TokenManagerType type, Map<String,String> properties)
    {
	Args.checkForNull(type);
	this.type = type;
	if (properties!=null)
	{
	    // Copied so later changes to the caller's map do not affect this config.
	    this.properties = new HashMap<String,String>(properties);
	}
    }
    
    public JSONObject toJSON() 
    {
	JSONObject rs = new JSONObject();
	rs.put(TYPE, type);
	rs.put(PROPERTIES, new JSONObject(properties));
	return rs;
    }
    
    public TokenManagerType getType() {
        return type;
    }
    
    public String getProperty(String propName) {
        return properties.get(propName);
    }

    public Map<String,String> getAllProperties() {
        // Returns a copy, so edits by the caller must go through setProperty to take effect.
        return new HashMap<String,String>(properties);
    }

    public void setProperty(String propName, String propValue) {
        this.properties.put(propName, propValue);
    }
    
    public static TokenManagerConfig fromJSONString(String jsonTokenConfig)
    {
	JSONObject jobj = new JSONObject(jsonTokenConfig);
	// The type key is required, and valueOf below throws IllegalArgumentException if the name
	// matches no TokenManagerType constant.
	String type = jobj.getString(TYPE);
	HashMap<String,String> properties = new HashMap<String,String>();
	if (jobj.has(PROPERTIES))
	{
	    JSONObject propsJsonObj = jobj.getJSONObject(PROPERTIES);
	    // Every key of the properties object is copied; without a properties key the config gets
	    // an empty map.
	    for (Iterator iter = propsJsonObj.keys(); iter.hasNext();)
	    {
		String propName = (String) iter.next();
		properties.put(propName, propsJsonObj.getString(propName));
	    }	    
	}
	TokenManagerConfig configObject = new TokenManagerConfig(TokenManagerType.valueOf(type), properties);
	return configObject;
    }

}
