/*
 * Derives the handler web directories and a local admin URL once per instance, then pushes
 * configuration files to two webapps locations and stops, reloads or starts the handler contexts
 * by posting requests to that URL. The static block builds every string constant and a base URL
 * from the Tomcat HTTP port before any instance exists. The constructor must succeed for the
 * instance methods to work, because they build every file path from the fields it sets.
 * updateAndRedeployHandlers and resetAndRedeployHandlers share one sequence: copy templates,
 * optionally write and inject security settings, stop the three contexts, copy files, start the
 * contexts.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Deal with the web application configuration.
 * 
 */
public class WebAppConfig {
    /**
     * Used both as the action for plain reloads and as the suffix appended to every adminUrl the
     * constructor builds.
     */
    public static final String RELOAD = "";
    public static final String ARCGIS_REST_CONST = "";
    public static final String MANAGE_HANDLER_CONTEXT = "";

    /** Logger variable. */
    private static Logger logger = LoggerFactory
            .getAdminLogger();

    /** Various context names */
    private static final String tokenContextName;
    /**
     * Together with ARCGIS_REST_CONST these name the three contexts that the multi-context methods
     * act on, always in the order secure, REST, token.
     */
    private static final String secureContextName;

    /** Base URL for redeploying the admin handlers. */
    private static final String baseUrl;

    /** Members used for redeployment. */
    private static final String startAction;
    /**
     * Action values posted with a context name; the stop and start pair brackets the file copies
     * in the redeploy methods.
     */
    private static final String stopAction;
    /**
     * Static and public, so it is shared by all instances: resetAndRedeployHandlers increments it
     * when AgsadminLogCode.stateFlag is true, and updateAndRedeployHandlers reads it.
     */
    public static int redeployCount;

    /** Paths used for the handler configuration files. */
    String webXmlPath = null;
    /**
     * All of these stay null if the constructor fails before assigning them; later string
     * concatenation then puts the text null into the paths.
     */
    String webRootDir = null;
    String webDir = null;
    String securityXmlPath = null;
    String configFilePath = null;
    String sourceWebDir = null;
    String sourceRootDir = null;
    String webappsDir = null;
    String webappsServerDir = null;
    UserCredentials credentials = null;
    /**
     * The XSL file is resolved against sourceRootDir, and the key is the text that
     * replaceTextInFile swaps for the transform output in both copied files.
     */
    protected static final String WEB_XML_SECURITY_CONSTRAINT_XSL_FILE;
    protected static final String WEB_XML_SECURITY_CONSTRAINT_KEY;

    /** Admin or server URL to connect to. */
    String adminUrl = null;

    /** Decoded string table. */
    private static final String[] lookupStrings;

    static {
        // Each constant passes through xorChars and then decodeString, once at class load; an
        // exception here fails class initialisation, so no instance can be created.
        WEB_XML_SECURITY_CONSTRAINT_XSL_FILE = decodeString(xorChars(""));
        tokenContextName = decodeString(xorChars(""));
        startAction = decodeString(xorChars(""));
        WEB_XML_SECURITY_CONSTRAINT_KEY = decodeString(xorChars(""));
        secureContextName = decodeString(xorChars(""));
        stopAction = decodeString(xorChars(""));
        // Entries are looked up by position throughout the class, with 40 as the highest index
        // used, so inserting or reordering entries shifts the meaning of every later lookup.
        lookupStrings = new String[] { decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")) };
        // The port sits between a fixed prefix and suffix; with a Tomcat port of 8080 the middle
        // of baseUrl is the text 8080.
        StringBuilder buf = new StringBuilder();
        buf.append(decodeString(xorChars("")));
        buf.append(String.valueOf(TomcatUtil.getHttpPortNumber()));
        buf.append(decodeString(xorChars("")));
        baseUrl = buf.toString();
    }

    /**
     * No parameter constructor.
     * 
     */
    public WebAppConfig() {
        // Every failure is caught and logged, so the object is still constructed; fields assigned
        // before the failure keep their values and the rest stay null.
        try {
            // The appended home-dir segment follows the home directory with no separator in
            // between; sourceRootDir below is built from the same pieces, so the two roots are the
            // same path.
            this.webRootDir = PathFinder.getArcGISHomeDir() + lookupStrings[12] + File.separator + lookupStrings[11]
                    + File.separator + lookupStrings[20] + File.separator + lookupStrings[16];
            this.webDir = webRootDir + File.separator + lookupStrings[18];
            File webDirectory = new File(webDir);
            // If the web directory cannot be created the constructor stops here, leaving
            // webXmlPath, the webapps paths and adminUrl null.
            if (!webDirectory.exists()) {
                if (!webDirectory.mkdirs()) {
                    throw new Exception(lookupStrings[17] + webDir + lookupStrings[21]);
                }
            }
            this.webXmlPath = this.webRootDir + File.separator + lookupStrings[14];
            this.securityXmlPath = this.webDir + File.separator + lookupStrings[7];

            // webappsDir and webappsServerDir share every segment but the last, so each redeploy
            // copies one file into each of two sibling webapp trees.
            this.webappsDir = PathFinder.getArcGISHomeDir() + lookupStrings[12] + File.separator + lookupStrings[13]
                    + File.separator + lookupStrings[15] + File.separator + lookupStrings[19] + File.separator
                    + lookupStrings[10];
            this.webappsServerDir = PathFinder.getArcGISHomeDir() + lookupStrings[12] + File.separator + lookupStrings[13]
                    + File.separator + lookupStrings[15] + File.separator + lookupStrings[19] + File.separator
                    + lookupStrings[6];

            this.sourceRootDir = PathFinder.getArcGISHomeDir() + lookupStrings[12] + File.separator + lookupStrings[11]
                    + File.separator + lookupStrings[20] + File.separator + lookupStrings[16];
            // Because sourceRootDir equals webRootDir, sourceWebDir is the same directory as
            // webDir, which is the one created above.
            this.sourceWebDir = this.sourceRootDir + File.separator + lookupStrings[18];
            this.configFilePath = this.sourceWebDir + File.separator + lookupStrings[9];

            SiteManager sm = SiteManager.getInstance();

            // String.replace swaps every occurrence of the host marker for the local fully
            // qualified name; when no name is found the base URL is used as it stands.
            String url = baseUrl;
            String host = IPUtil.getFQLocalHost();
            if (host != null) {
                url = url.replace(lookupStrings[8], host);
            }

            // A registered admin URL for this host wins only when the site is configured and the
            // URL is non-empty; every other case falls back to the local URL.
            if (sm.isSiteConfigured()) {
                ServerMachine sloc = sm.getServerMachineManager().getServerMachine(host);
                if (sloc != null && sloc.getAdminURL() != null && sloc.getAdminURL().length() > 0) {
                    adminUrl = sloc.getAdminURL() + RELOAD;
                } else {
                    adminUrl = url + RELOAD;
                }
            } else {
                adminUrl = url + RELOAD;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.WEBAPPCONFIG_WARNING, e);
        }
    }

    /**
     * Updates the configuration files from the current security settings and redeploys the admin handlers.
     * 
     * @throws SecurityConfigException
     *             if the security configuration is missing or the redeployment fails.
     */
    public void updateAndRedeployHandlers() throws SecurityConfigException {
        try {
            // get the security configuration details first
            SecurityConfig config = SecurityFactory.getSecurityConfig();
            // This exception is thrown inside the try, so the catch below rewraps it with the
            // lookupStrings[22] prefix like any other failure.
            if (config == null) {
                throw new SecurityConfigException(AgsadminLogCode.NULL_SEC_CFG_MSG.message());
            }
            // 1) Copy the source files into the web directory.
            FileUtil.copyFile(sourceRootDir + File.separator + lookupStrings[25], sourceWebDir + File.separator
                    + lookupStrings[25], true);
            // Copying both templates fresh on each call means the constraint key is present again
            // for the text replacement below, instead of working on an already edited file.
            FileUtil.copyFile(sourceRootDir + File.separator + lookupStrings[24], sourceWebDir + File.separator
                    + lookupStrings[24], true);
            // With security disabled, the fresh copies are deployed unchanged and the security XML
            // is not rewritten.
            if (config.isSecurityEnabled()) {
                // 2) write the security xml according to the current security settings
                this.writeSecurityXml(config);
                // 3) for BASIC or DIGEST auth, insert the security constraint into both copied files
                if (AuthenticationMode.HTTP_BASIC == config.getAuthMode()
                        || AuthenticationMode.HTTP_DIGEST == config.getAuthMode()) {
                    // The transform reads securityXmlPath, so writeSecurityXml must run first for
                    // the output to reflect the current settings.
                    String xslFile = sourceRootDir + File.separator + WEB_XML_SECURITY_CONSTRAINT_XSL_FILE;
                    // The single transform output string is written into both copies, so both
                    // webapps receive the same constraint text.
                    String errUrls = Util.transformXML(securityXmlPath, xslFile);
                    Util.replaceTextInFile(sourceWebDir + File.separator + lookupStrings[25],
                            WEB_XML_SECURITY_CONSTRAINT_KEY, errUrls);
                    Util.replaceTextInFile(sourceWebDir + File.separator + lookupStrings[24], WEB_XML_SECURITY_CONSTRAINT_KEY,
                            errUrls);
                }
            }
            // The finally block runs the starts even after a failed stop or copy; if a start
            // itself throws, it replaces any earlier exception and the remaining starts are
            // skipped.
            try {
                // 4) Stop the handlers
                invokeManageHandlerURL(adminUrl, secureContextName, stopAction);
                invokeManageHandlerURL(adminUrl, ARCGIS_REST_CONST, stopAction);
                invokeManageHandlerURL(adminUrl, tokenContextName, stopAction);
                // 5) Copy the updated files to the webapps directories
                FileUtil.copyFile(sourceWebDir + File.separator + lookupStrings[25], webappsDir + File.separator
                        + lookupStrings[23] + File.separator + lookupStrings[9], true);
                // The lookupStrings[25] copy goes to webappsDir and the lookupStrings[24] copy to
                // webappsServerDir, each under the same subfolder and file name.
                FileUtil.copyFile(sourceWebDir + File.separator + lookupStrings[24], webappsServerDir + File.separator
                        + lookupStrings[23] + File.separator + lookupStrings[9], true);
            } finally {
                // 6) Start the handlers again, also when a stop or a copy failed
                invokeManageHandlerURL(adminUrl, secureContextName, startAction);
                invokeManageHandlerURL(adminUrl, ARCGIS_REST_CONST, startAction);
                invokeManageHandlerURL(adminUrl, tokenContextName, startAction);
            }
        } catch (Exception e) {
            // The new exception carries only lookupStrings[22] plus the original message; the
            // original exception is not attached as its cause.
            logger.debug(e.getLocalizedMessage());
            throw new SecurityConfigException(lookupStrings[22] + e.getMessage());
        }
        if (redeployCount != 0) {
            AgsadminLogCode.stateFlag = !AgsadminLogCode.stateFlag;
        }
    }

    /**
     * Restores the configuration files from the source directory and redeploys the admin handlers.
     * 
     * @throws SecurityConfigException
     *             on failure to stop and start the handlers.
     * 
     */

    public void resetAndRedeployHandlers() throws SecurityConfigException {
        // Follows the same copy, stop, copy, start sequence as updateAndRedeployHandlers but skips
        // the security XML and constraint steps, so the deployed files match the source templates.
        try {
            // 1) Copy the source files into the web directory.
            FileUtil.copyFile(sourceRootDir + File.separator + lookupStrings[25], sourceWebDir + File.separator
                    + lookupStrings[25], true);
            FileUtil.copyFile(sourceRootDir + File.separator + lookupStrings[24], sourceWebDir + File.separator
                    + lookupStrings[24], true);
            try {
                // 2) Stop the handlers
                invokeManageHandlerURL(adminUrl, secureContextName, stopAction);
                invokeManageHandlerURL(adminUrl, ARCGIS_REST_CONST, stopAction);
                invokeManageHandlerURL(adminUrl, tokenContextName, stopAction);
                // 3) Copy the files to the webapps directories
                FileUtil.copyFile(sourceWebDir + File.separator + lookupStrings[25], webappsDir + File.separator + lookupStrings[23]
                        + File.separator + lookupStrings[9], true);
                FileUtil.copyFile(sourceWebDir + File.separator + lookupStrings[24], webappsServerDir + File.separator
                        + lookupStrings[23] + File.separator + lookupStrings[9], true);
            } finally {
                // 4) Start the handlers again, also when a stop or a copy failed
                invokeManageHandlerURL(adminUrl, secureContextName, startAction);
                invokeManageHandlerURL(adminUrl, ARCGIS_REST_CONST, startAction);
                invokeManageHandlerURL(adminUrl, tokenContextName, startAction);
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            // Uses the same message prefix as updateAndRedeployHandlers, so callers cannot tell
            // the two failures apart by prefix.
            throw new SecurityConfigException(lookupStrings[22] + e.getMessage());
        }
        if (AgsadminLogCode.stateFlag) {
            redeployCount++;
        }
    }

    /**
     * Simple redeployment of all admin handlers.
     * 
     * @throws SecurityConfigException
     */
    public void redeployHandlers() throws SecurityConfigException {
        // Each context receives the RELOAD action in turn; the first failure skips the remaining
        // contexts and is rethrown with the REDEPLOY_APPS_MSG text.
        try {
            logger.debug(lookupStrings[39]);
            invokeManageHandlerURL(adminUrl, secureContextName, RELOAD);
            invokeManageHandlerURL(adminUrl, ARCGIS_REST_CONST, RELOAD);
            invokeManageHandlerURL(adminUrl, tokenContextName, RELOAD);
            logger.debug(lookupStrings[1]);
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.REDEPLOY_APPS_MSG.params(e.getMessage()).message());
        }
    }

    /**
     * Special method to redeploy only rest handler.
     */
    public void redeployRestHandlers() throws SecurityConfigException {
        // Reloads only the REST context and leaves the secure and token contexts running as they
        // are.
        try {
            logger.debug(lookupStrings[0]);
            invokeManageHandlerURL(adminUrl, ARCGIS_REST_CONST, RELOAD);
            logger.debug(lookupStrings[1]);
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.REDEPLOY_APPS_MSG.params(e.getMessage()).message());
        }
    }

    /**
     * Special method to start the token service.
     * 
     * @throws SecurityConfigException
     */
    public void startTokenService() throws SecurityConfigException {
        // Unlike the redeploy methods, a failure here is also logged at INFO with its own log code
        // before the exception is rethrown.
        try {
            invokeManageHandlerURL(adminUrl, tokenContextName, startAction);
            logger.debug(lookupStrings[40]);
        } catch (Exception e) {
            logger.log(Level.INFO, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, new String[0]);
            logger.debug(e.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.ERROR_START_TKN_SVC.params(e.getMessage()).message());
        }
    }

    /**
     * Special method to stop the token service.
     * 
     * @throws SecurityConfigException
     */
    public void stopTokenService() throws SecurityConfigException {
        // Stops only the token context; nothing here starts it again, so startTokenService must be
        // called to restore it.
        try {
            invokeManageHandlerURL(adminUrl, tokenContextName, stopAction);
            logger.debug(lookupStrings[2]);
        } catch (Exception e) {
            logger.log(Level.INFO, AgsadminLogCode.ERROR_STOPPING_TOKEN_SERVICE, new String[0]);
            logger.debug(e.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.ERROR_STOP_TKN_SVC.params(e.getMessage()).message());
        }
    }

    /**
     * Write the security xml file.
     * 
     * @param config
     * @throws Exception
     */
    private void writeSecurityXml(SecurityConfig config) throws Exception {
        // Builds a fresh document every call and overwrites securityXmlPath, so no setting from an
        // earlier write survives.
        Document doc = XMLUtil.createNewXMLDocument(lookupStrings[16]);
        Element rootEle = doc.getDocumentElement();
        // write properties
        XMLUtil.createChildElement(rootEle, lookupStrings[33], Boolean.toString(config.isSecurityEnabled()));
        XMLUtil.createChildElement(rootEle, lookupStrings[38], config.getAuthTier().toString());
        XMLUtil.createChildElement(rootEle, lookupStrings[35], config.getAuthMode().toString());
        if (config.getUserStoreConfig() != null) {
            Element userStoreEle = XMLUtil.createChildElement(rootEle, lookupStrings[31], null);
            // Store properties are written as the single toString text of the whole property
            // collection, not as one child element per property.
            XMLUtil.createChildElement(userStoreEle, lookupStrings[30], config
                    .getUserStoreConfig().getType().toString());
            XMLUtil.createChildElement(userStoreEle, lookupStrings[26], config.getUserStoreConfig()
                    .getAllProperties().toString());
        }
        if (config.getRoleStoreConfig() != null) {
            Element roleStoreEle = XMLUtil.createChildElement(rootEle, lookupStrings[37], null);
            XMLUtil.createChildElement(roleStoreEle, lookupStrings[30], config.getRoleStoreConfig()
                    .getType().toString());
            XMLUtil.createChildElement(roleStoreEle, lookupStrings[26], config.getRoleStoreConfig()
                    .getAllProperties().toString());
        }
        // The token manager section comes from the config store rather than from the
        // SecurityConfig passed in, and is written only when that store has one.
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        if (configStore.getTokenManagerConfig() != null) {
            Element tknMgrElem = XMLUtil.createChildElement(rootEle, lookupStrings[27], null);
            XMLUtil.createChildElement(tknMgrElem, lookupStrings[30], configStore.getTokenManagerConfig()
                    .getType().toString());
            XMLUtil.createChildElement(tknMgrElem, lookupStrings[26], configStore.getTokenManagerConfig()
                    .getAllProperties().toString());
        }

        /**
         * For web-tier security (either BASIC or DIGEST) a handler entry is added.
         * 
         */
        if (AuthenticationMode.HTTP_BASIC.equals(config.getAuthMode())
                || AuthenticationMode.HTTP_DIGEST.equals(config.getAuthMode())) {
            // The web-tier entry nests a handler element inside the handler list and gives its URL
            // element empty text plus one fixed attribute.
            Element sechdlrEle = XMLUtil.createChildElement(rootEle, lookupStrings[29], null);
            Element handlErEle = XMLUtil.createChildElement(sechdlrEle, lookupStrings[28], null);
            Element urlEle = XMLUtil.createChildElement(handlErEle, lookupStrings[36], "");
            urlEle.setAttribute(lookupStrings[32], lookupStrings[34]);
        }
        // The target directory is webDir, which the constructor creates if it is missing.
        XMLUtil.writeXMLDocument(doc, securityXmlPath);
    }

    /**
     * Invokes a server's admin handler by posting the context and action to the URL.
     * 
     * @param url
     *            of the admin handler, cannot be null
     * @param context
     *            the context of the app to act upon, cannot be null
     * @param action
     *            the action to perform, cannot be null
     * @return the response as a string
     * @throws Exception
     */
    public static String invokeManageHandlerURL(String url, String context, String action) throws Exception {
        // A null adminUrl, left by a failed constructor, ends every handler call here with the
        // INV_URL_CTXNAME_AXN message.
        if (url == null || context == null || action == null) {
            throw new Exception(AgsadminLogCode.INV_URL_CTXNAME_AXN.message());
        }

        try {
            // The request carries up to three form values: the context, the action and, when one
            // can be generated, an admin token.
            Map<String, String> props = new HashMap<String, String>();
            // add the job and action
            props.put(lookupStrings[4], context);
            props.put(lookupStrings[5], action);
            // If token generation throws, the exception is dropped and the request is still
            // posted, just without the token entry.
            try {
                // Add an admin token to the request when one can be generated
                ConfigStore store = ConfigStoreFactory.getConfigStore();
                String actoken = AdminTokenUtil.generateAdminToken(store);
                props.put(lookupStrings[3], actoken);
            } catch (Exception e) {
            }

            // The JSON response is checked with HttpUtil.assertResponseSuccess before its text is
            // returned to the caller.
            JSONObject resp = HttpUtil.postPropsToURL(url, props, null, null);
            HttpUtil.assertResponseSuccess(resp, url);
            return resp.toString();

        } catch (Exception e) {
            // Rethrowing as a plain Exception keeps only the message, so callers lose the original
            // exception type and stack trace.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Command-line entry point that runs a reset and redeploy; because the caught message already
     * starts with lookupStrings[22], the printed line shows that prefix twice.
     */
    public static void main(String args[]) {
        WebAppConfig redeploy = new WebAppConfig();
        try {
            redeploy.resetAndRedeployHandlers();
        } catch (Exception e) {
            System.out.println(lookupStrings[22] + e.getMessage());
        }
    }

    /*
     * First decoding step: a single character string is xor'ed with 0x3b.
     */
    private static char[] xorChars(String obfs) {
        // Only a string of exactly one character is changed; longer or shorter strings are
        // returned as their characters unchanged. For example, a single 0x41 becomes 0x41 ^ 0x3b =
        // 0x7a.
        char[] ca = obfs.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char) (ca[0] ^ 0x3b);
        }
        return ca;
    }

    /*
     * Second decoding step: each character is xor'ed with a five value key.
     */
    private static String decodeString(char[] obfs) {
        // The key value depends on the position modulo 5: 108, 75, 33, 105, 59; position 7 gives 7
        // % 5 = 2, so that character is xored with 33. The array is changed in place, and applying
        // the same loop again restores it.
        for (int i = 0; i < obfs.length; i++) {
            obfs[i] = (char) (obfs[i] ^ ((i % 5) == 0 ? 108 : ((i % 5) == 1 ? 75 : ((i % 5) == 2 ? 33 : ((i % 5) == 3 ? 105 : 59)))));
        }
        // Interning returns the shared pooled instance for equal text, so every equal constant
        // built here refers to the same String object.
        return new String(obfs).intern();
    }
}
