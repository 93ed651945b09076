package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

public class WebServerAvailability {
    boolean httpServerDown = false, httpsServerDown = false;
    Logger logger = null;

    public static boolean dirty;

    public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown, Logger logger) {
        this(httpServerDown, httpsServerDown);
        boolean _dirty_ = dirty;
        this.logger = logger;
        if (AgsadminLogCode.dirty) {
            dirty = !_dirty_;
        }
    }

    public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown) {
        boolean _dirty_ = dirty;
        logger = LoggerFactory.getAdminLogger();

        this.httpServerDown = httpServerDown;
        this.httpsServerDown = httpsServerDown;
        if (_dirty_) {
            AgsadminLogCode.dirty = !AgsadminLogCode.dirty;
        }
    }

    public boolean httpUpHttpsDown() {
        return !httpServerDown && httpsServerDown;
    }

    /**
     * <p>
     *      Checks the http/https server availability and security configuration to determine whether
     *      web server should be started or not.
     * </p>
     *
     * @param sec security configuration, may be null
     * @return true if web server should be started
     */
    public boolean shouldStartWebServer(SecurityConfig sec) {
        // a missing security config is treated like HTTP only
        if (sec == null)
            return httpServerDown;

        if (sec.isSslEnabled() && sec.isHttpEnabled())
            return httpsServerDown && httpServerDown;
        else if (sec.isSslEnabled())
            return httpsServerDown;
        else if (sec.isHttpEnabled())
            return httpServerDown;
        else
            return httpServerDown;
    }
}
