/*
 * Holds server-wide system properties as a JSON object, with key names shared as constants.
 * Construction can encrypt the JPIP password in place, and validate checks the Java extension port
 * range and the suspend duration.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;

public class SystemProperties extends JSONObject {

  public static final String WEB_CONTEXT_URL = "WebContextURL";
  public static final String PUSH_IDENTITY_TO_DATABASE = "pushIdentityToDatabase";
  public static final String MESSAGE_FORMAT = "messageFormat";
  public static final String MESSAGE_VERSION = "messageVersion";
  public static final String SUSPEND_SERVICE = "suspendServiceAtStartup";
  public static final String SUSPEND_DURATION = "suspendDuration";
  public static final String BEGIN_PORT = "javaExtsBeginPort";
  public static final String END_PORT = "javaExtsEndPort";
  public static final String JPIP_PASSWORD = "JPIPPassword";
  public static final String DISABLE_IP_INFO_IN_LOGS = "disableIPLogging";

  private Logger logger = LoggerFactory.getAdminLogger();

  public SystemProperties() {
  }

  public SystemProperties(String config) throws AdminException {
    this(config, false);
  }

  /**
   * With cryptJPIP set, a non-empty JPIP password is replaced by its encrypted form. Any failure,
   * including a JSON parse error from the superclass, reaches the caller as an AdminException.
   */
  public SystemProperties(String config, boolean cryptJPIP) throws AdminException {
    super(config);

    if (cryptJPIP)
      try {
        String jpipPassword = optString(JPIP_PASSWORD);
        if (jpipPassword != null && jpipPassword.length() > 0)
          put(JPIP_PASSWORD, new Cryptographer().encrypt(jpipPassword));
      } catch (Exception e) {
        throw new AdminException(e);
      }
  }

  public void validate() throws AdminException {
    // The two port keys must appear together; one without the other is rejected.
    if (
            (has(BEGIN_PORT) && !has(END_PORT))
                    ||
                    (has(END_PORT) && !has(BEGIN_PORT))) {
      throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_UNSPECIFIED);
    }

    if (has(BEGIN_PORT)) {
      int begin = getInt(BEGIN_PORT);
      int end = getInt(END_PORT);

      // A begin port of 65535 is rejected while an end port of 65535 is allowed. For example,
      // begin 4000 with end 4000 fails the next check because the range must be non-empty.
      if (begin >= 65535 || end > 65535) {
        throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_INVALID);
      }

      if (begin >= end) {
        throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_INVALID);
      }
    }

    if (has(SUSPEND_DURATION))
      getInt(SUSPEND_DURATION);
  }
}
