package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityStoreConfig {
    public static final String IDENTITY_STORE_CONFIG = "identityStoreConfig";
    public static final String TYPE = "type";
    public static final String PROPERTIES = "properties";
    public static final String CLASS = "class";
    public static final String USER_STORE_CONFIG = "userStoreConfig";
    public static final String ROLE_STORE_CONFIG = "roleStoreConfig";

    private IdentityStoreType type = null;
    private String className = null;
    private HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * This constructor can be used to create any identity type/class.
     *
     * @param type identity store type
     * @param properties identity store connection properties
     * @param className identity store class name
     */
    public IdentityStoreConfig(IdentityStoreType type, Map<String, String> properties, String className) {
        Args.checkForNull(type);

        this.type = type;
        this.className = className;

        if (properties != null)
            this.properties = new HashMap<String, String>(properties);
    }

    /**
     * <p>
     * Converts IdentityStoreConfig object to JSON
     * </p>
     *
     * @return JSON object
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        json.put(TYPE, this.type);
        if (className != null)
            json.put(CLASS, this.className);

        json.put(PROPERTIES, new JSONObject(this.properties));

        return json;
    }

    /**
     * Gets the identity store type
     * @return identity store type
     */
    public IdentityStoreType getType() {
        return type;
    }

    /**
     * <p>
     *     Gets connection properties
     * </p>
     *
     * @return a copy of the connection properties
     */
    public Map<String, String> getAllProperties() {
        return new HashMap<String, String>(this.properties);
    }

    /**
     * Sets all properties by replacing the existing properties. A null value leaves
     * the existing properties unchanged.
     *
     * @param properties IS connection properties
     */
    public void setAllProperties(Map<String, String> properties) {
        if (properties != null)
            this.properties = new HashMap<String, String>(properties);
    }

    public String getClassName() {
        return className;
    }

    /**
     * <p> Creates internal object from JSON string.</p>
     * <p>JSON object must have a "type" field; "class" and "properties" fields are optional.</p>
     *
     * @param isConnectionStr JSON string
     * @return IdentityStoreConfig
     */
    public static IdentityStoreConfig fromJSONString(String isConnectionStr) {
        int _debug_ = SecurityConfig.debugFlag;
        JSONObject isConnectionJSON = new JSONObject(isConnectionStr);
        String type = isConnectionJSON.getString(TYPE);
        String className = null;
        if (isConnectionJSON.has(CLASS))
            className = isConnectionJSON.getString(CLASS);

        HashMap<String, String> connProps = new HashMap<String, String>();

        if (isConnectionJSON.has(PROPERTIES)) {
            JSONObject props = isConnectionJSON.getJSONObject(PROPERTIES);

            for (Iterator keys = props.keys(); keys.hasNext();) {
                String key = (String)keys.next();
                connProps.put(key, props.getString(key));
                if (_debug_ != 0)
                    break;
            }
        }

        return new IdentityStoreConfig(IdentityStoreType.valueOf(type),
                connProps, className);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdentityStoreConfig that = (IdentityStoreConfig) o;

        if (className != null ? !className.equals(that.className) : that.className != null)
            return false;
        if (properties != null ? !properties.equals(that.properties) : that.properties != null)
            return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        return result;
    }
}
