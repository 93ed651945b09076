package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalRole;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.security.resource.SecurityLogCode;
import com.esri.arcgis.discovery.util.IPUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * The Class WebSecurityManager.
 */
public class WebSecurityManager {
    /** The Constant AGS_ROLES. */
    public static final String AGS_ROLES = "AGS_ROLES";
    /** The Constant AGS_ROLES_COOKIE_INTERVAL. */
    public static final int AGS_ROLES_COOKIE_INTERVAL = 1 * 60; // one minute

    /** The Constant REMOTE_USER. */
    public static final String REMOTE_USER = "REMOTE_USER";
    public static final String TOKEN_CONST = "token";

    public static final int STATUS_INVALID_AUTH_TOKEN = 498;
    public static final int STATUS_AUTH_TOKEN_REQUIRED = 499;
    public static int guardCounter;
    public static final String INVALID_TOKEN = "Invalid Token";
    public static final String REQUIRED_TOKEN = "Token Required";

    /** The security config. */
    private static SecurityConfig securityConfig = null;
    /** The role store. */
    private static RoleStore roleStore = null;
    /** The token manager. */
    private static TokenManager tokenManager = null;
    /** The admin token manager. */
    private static TokenManager adminTokenManager = null;
    /** The site security manager. */
    private static SiteSecurityManager siteSecurityManager = null;
    /** The super user name. */
    private static String superUserName = null;
    /** The site key. */
    private static String siteKey = null;

    /** The web adaptor cryptographer. */
    private static AESCryptographer webAdaptorCryptographer = null;
    /** The web adaptor ips. */
    private static List<String> webAdaptorIps = null;
    /** The non builtin role store. */
    private static boolean nonBuiltinRoleStore = false;

    private static Logger logger = LoggerFactory.getServerLogger();

    /** The username. */
    private String username = null;
    /** The user roles. */
    private List<String> userRoles = new ArrayList<String>();
    /** The privilege. */
    private Privilege privilege = null;
    /** The request. */
    private HttpServletRequest request = null;
    /** The response. */
    private HttpServletResponse response = null;

    /** The Constant cookieCryptographer. */
    private final static Cryptographer cookieCryptographer = new Cryptographer();
    /** The add role cookie. */
    private boolean addRoleCookie = true;
    /** The resource cache. */
    private static TimeBasedLRUCache authCache = null;
    /** The portal identity store. */
    private static ArcGISPortalIdentityStore portalIdentityStore = null;

    /** The portal mode. */
    private static ArcGISPortalMode portalMode = null;

    /** The token. */
    private String token = null;

    private static boolean federationAuthorize = false;

    private static final String[] strings;
    static {
        // encoded literals, decoded once when the class is loaded
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        try {
            initialize();
        } catch (final WebSecurityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes a literal by xor-ing each character with a repeating five value key.
     *
     * @param value
     *        the encoded literal
     * @return the decoded, interned literal
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
            case 0:
                key = 62;
                break;
            case 1:
                key = 98;
                break;
            case 2:
                key = 64;
                break;
            case 3:
                key = 78;
                break;
            default:
                key = 94;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void initialize() throws WebSecurityManagerException {
        try {
            final ConfigStore store = ConfigStoreFactory.getConfigStore();
            securityConfig = SecurityFactory.getSecurityConfig();

            superUserName = store.getSuperUser().getUsername();
            siteKey = store.getSiteKey();
            try {
                roleStore = SecurityFactory.newRoleStore();
                logger.debug(strings[20]);
            } catch (final Exception e) {
                logger.debug(e);
                logger.log(
                        Level.WARNING,
                        SecurityLogCode.WSM_ROLE_STORE_NOT_INITIALISED_ERROR,
                        new String[] { e.getLocalizedMessage() });
            }

            if (securityConfig.getRoleStoreConfig().getType() != IdentityStoreType.BUILTIN) {
                nonBuiltinRoleStore = true;
            }

            if (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN) {
                adminTokenManager = SiteManager.getInstance().getAdminTokenManager();
            } else if (securityConfig.getAuthTier() == AuthenticationTier.WEB_ADAPTOR) {
                final String webAdaptorKey = store.getWebAdaptorConfig().getSharedKey();
                webAdaptorCryptographer = new AESCryptographer(webAdaptorKey);
                final WebAdaptor[] wats = store.getAllWebAdaptors();
                if (wats != null && wats.length > 0) {
                    webAdaptorIps = new ArrayList<String>();
                    for (final WebAdaptor webAdaptor : wats) {
                        final String ipAddress = webAdaptor.getMachineIP();
                        if (!isBlank(ipAddress)) {
                            webAdaptorIps.add(ipAddress.trim());
                        }
                    }
                }
                adminTokenManager = SiteManager.getInstance().getAdminTokenManager();
            } else if (securityConfig.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL) {
                adminTokenManager = SiteManager.getInstance().getAdminTokenManager();
                authCache = new TimeBasedLRUCache();
            }
            if (securityConfig == null) {
                throw new WebSecurityManagerException(
                        SecurityLogCode.WSM_UNABLE_TO_GET_SECURITY_CFG.message());
            }
            siteSecurityManager = SiteManager.getInstance().getSecurityManager();
            UserStore userStore = null;
            if (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
                userStore = siteSecurityManager.getUserStore();
                try {
                    if (userStore instanceof ArcGISPortalIdentityStore) {
                        portalIdentityStore = (ArcGISPortalIdentityStore) userStore;
                        portalMode = portalIdentityStore.getPortalMode();
                        federationAuthorize = portalIdentityStore.isAuthorizeUsingFederation();
                    }
                } catch (final Exception e) {
                    throw new WebSecurityManagerException(SecurityLogCode.WSM_UNABLE_TO_GET_SECURITY_CFG
                            .message(), e);
                }
            }
        } catch (final Exception e) {
            throw new WebSecurityManagerException(SecurityLogCode.WSM_UNABLE_TO_INIT_SECURITY_CFG
                    .message(), e);
        }
    }

    /**
     * Instantiates a new web security manager.
     *
     * @param request
     *        the request
     * @param response
     *        the response
     */
    public WebSecurityManager(final HttpServletRequest request, final HttpServletResponse response)
            throws WebSecurityManagerException {
        if (request == null || response == null) {
            throw new WebSecurityManagerException(SecurityLogCode.WSM_REQUEST_RESPONSE_NULL
                    .message());
        }
        this.request = request;
        this.response = response;
    }

    /**
     * Instantiates a new web security manager.
     *
     * @param request
     *        the request
     * @param response
     *        the response
     * @param logger
     *        the logger
     */
    public WebSecurityManager(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final Logger logger) throws WebSecurityManagerException {
        this(request, response);
        WebSecurityManager.logger = logger;
    }

    /**
     * Sets the adds the role cookie in response.
     *
     * @param flag
     *        if true, add AGS_ROLES cookie, false otherwise.
     */
    public void setAddRoleCookieInResponse(final boolean flag) {
        addRoleCookie = flag;
    }

    /**
     * Authenticate. This will check if security is enabled for ArcGIS server. If it is not enabled,
     * it will return immediately leaving username as null. If security is enabled, it will check
     * all the required credentials for different authentication mode and authenticate the user. And
     * it also sets the username.
     *
     * @throws WebSecurityManagerException
     *         if authentication failed.
     */
    public void authenticate(final String... tokenCookies) throws WebSecurityManagerException {
        if (!securityConfig.isSecurityEnabled()) {
            return;
        }
        AuthInfo authInfo = null;
        switch (securityConfig.getAuthMode()) {
        case HTTP_BASIC:
        case HTTP_DIGEST:
            authInfo = authenticateHttpBasic();
            break;
        case ARCGIS_TOKEN:
            authInfo = authenticateArcgisToken(tokenCookies);
            break;
        case WEB_ADAPTOR_AUTHENTICATION:
            authInfo = authenticateWebAdaptor();
            break;
        case ARCGIS_PORTAL_TOKEN:
            authInfo = authenticatePortalToken(tokenCookies);
            username = authInfo.getUsername();
            final String roles = authInfo.getUserRoles();
            final String[] rolesArr = new String[] { roles };
            userRoles = new ArrayList<String>(Arrays.asList(rolesArr));
            break;
        default:
            break;
        }
        if (authInfo != null && !isBlank(authInfo.getUsername())) {
            username = authInfo.getUsername();
            logRefererInfo(request, username);
            if (!isBlank(authInfo.getUserRoles())) {
                final String[] arr = authInfo.getUserRoles().split("");
                if (arr.length > 0) {
                    userRoles = new ArrayList<String>(Arrays.asList(arr));

                }
            }
            return;
        }
        logRefererInfo(request, strings[24]);
    }

    private void logRefererInfo(final HttpServletRequest request, final String username) {
        SystemProperties sysProps = null;
        try {
            sysProps = SiteManager.getInstance().getSystemManager().getProperties();
        } catch (final AdminException e) {

        }
        if (sysProps == null || !sysProps.has(strings[32]) ||
                !sysProps.getBoolean(strings[32])) {
            String referer = getHeaderIgnoreCase(strings[0], request);
            if (StringUtils.isNotEmpty(referer)) {
                logger.log(
                        Level.FINE,
                        SecurityLogCode.WSM_HTTP_REFERER.params(referer),
                        strings[31],
                        username,
                        -1.0,
                        new String[0]);
            } else {
                logger.log(
                        Level.FINE,
                        SecurityLogCode.WSM_NO_REFERER_INFO_ALLOWED,
                        strings[31],
                        username,
                        -1.0,
                        new String[0]);
            }
        }
    }



    /**
     * Checks if user is admin.
     *
     * @return true, if user is admin
     */
    public boolean isUserAdmin() {
        if (username == null) {
            return false;
        }
        if (privilege == null) {
            try {
                privilege = siteSecurityManager.computePrivilegeForUser(username, userRoles);
            } catch (final AdminException e) {
                logger.debug(strings[10] + e.getMessage());
                return false;
            }
        }
        return privilege == Privilege.ADMINISTER;
    }

    /**
     * Checks if user is publisher.
     *
     * @return true, if user is publisher or administrator
     */
    public boolean isUserPublisher() {
        if (username == null) {
            return false;
        }
        if (privilege == null) {
            try {
                privilege = siteSecurityManager.computePrivilegeForUser(username, userRoles);
            } catch (final AdminException e) {
                logger.debug(strings[10] + e.getMessage());
                return false;
            }
        }
        return privilege == Privilege.ADMINISTER || privilege == Privilege.PUBLISH;
    }

    public void showFolder(final String folderPath) throws WebSecurityManagerException {
        if (!securityConfig.isSecurityEnabled()) {
            return;
        }
        try {
            // Super or publisher user are allowed
            if (isSuperUser() || isUserPublisher()) {
                return;
            }
            if (siteSecurityManager.isFederatedServer()) {
                // root folder
                if (folderPath == null || folderPath.equals("")) {
                    return;
                }
                final Map<String, String> reqHeaders = new HashMap<String, String>();
                reqHeaders.put(strings[0], getHeaderIgnoreCase(strings[0], request));
                if (token != null) {
                    reqHeaders.put(TOKEN_CONST, token);
                }
                // check for direct access to service
                if (SiteManager.getInstance().getServiceManager().getAllServicesInFederatedMode(
                        folderPath,
                        Privilege.ACCESS,
                        reqHeaders).length > 0) {
                    return;
                }
                if (isBlank(username) &&
                        (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || securityConfig
                                .getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)) {
                    throw new WebSecurityManagerException(
                            STATUS_AUTH_TOKEN_REQUIRED,
                            REQUIRED_TOKEN);
                } else {
                    throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN,
                            strings[2]);
                }
            }
            final List<String> roles = getRoles();
            final List<String> allRoles = new ArrayList<String>(roles);
            allRoles.add(SpecialRoles.esriEveryone.toString());
            if (username == null) {
                allRoles.add(SpecialRoles.esriAnonymous.toString());
            } else {
                allRoles.add(SpecialRoles.esriAuthenticated.toString());
            }
            // Check when using portal with portal mode = federation.
            if (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN &&
                    portalMode != null && portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
                final Resource folderResource = new Resource(folderPath);
                authorizePortal(folderResource, null, roles);
                return;
            }
            final PermissionManager permManager =
                    SiteManager.getInstance().getPermissionManager();
            final Resource folderResource = new Resource(folderPath);
            if (permManager.checkPermission(allRoles, folderResource, null)) {
                return;
            }
            if (permManager.hasChildrenWithOpposingPermissions(
                    allRoles,
                    folderResource,
                    null)) {
                return;
            }
            if (isBlank(username) &&
                    (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || securityConfig
                            .getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)) {
                throw new WebSecurityManagerException(
                        STATUS_AUTH_TOKEN_REQUIRED,
                        REQUIRED_TOKEN);
            } else {
                throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN,
                        strings[2]);
            }
        } catch (final WebSecurityManagerException e) {
            throw e;
        } catch (final Exception e) {
            final String msg = strings[1] + folderPath + "" + e.getMessage();
            logger.debug(e.getLocalizedMessage());
            throw new WebSecurityManagerException(msg);
        }
    }

    /**
     * Authorize the user for access to resource. This will check if security is enabled for ArcGIS
     * server. If it is not enabled, it will return immediately(i.e authorized). If security is
     * enabled, first it will check if the user is super user, then skip the authorization step.
     * Then check if the authMode is portal token based and some kind of of federation is in effect.
     * If it is not, it will check all the authorization for normal flow.
     *
     */
    public void authorize(final Resource resource, final String permName)
            throws WebSecurityManagerException {
        if (!securityConfig.isSecurityEnabled()) {
            return;
        }
        try {
            if (isSuperUser()) {
                return;
            }
            final List<String> roles = getRoles();
            if (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN &&
                    (federationAuthorize || portalMode != null && portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION)) {
                authorizePortal(resource, permName, roles);
                return;
            }
            if (!siteSecurityManager.authorize(username, roles, resource, permName)) {
                if (isBlank(username) &&
                        (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || securityConfig
                                .getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)) {
                    throw new WebSecurityManagerException(
                            STATUS_AUTH_TOKEN_REQUIRED,
                            REQUIRED_TOKEN);
                } else {
                    throw new WebSecurityManagerException(
                            HttpServletResponse.SC_FORBIDDEN,
                            strings[13] + resource + strings[14]);
                }
            }
        } catch (final WebSecurityManagerException e) {
            throw e;
        } catch (final Exception e) {
            final String msg =
                    strings[15] + resource.toString() + "" + e.getMessage();
            logger.debug(e.getLocalizedMessage());

            if (isBlank(username) &&
                    (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || securityConfig
                            .getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)) {
                throw new WebSecurityManagerException(
                        STATUS_AUTH_TOKEN_REQUIRED,
                        REQUIRED_TOKEN);
            } else {
                throw new WebSecurityManagerException(msg, e);
            }
        }
    }

    /**
     * Authorize portal. First check the roles that are allowed all folders / services. If not,
     * check the cache for a previous request. Else call authorize method from Portal.
     *
     * @param resource
     *        the folder/service
     * @param permName
     *        the permName
     * @param roles
     *        the roles
     * @throws AGSSecurityException
     *         the aGS security exception
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    private void authorizePortal(
            final Resource resource,
            final String permName,
            final List<String> roles) throws AGSSecurityException, WebSecurityManagerException {
        if (roles != null && (roles.contains(strings[19]) ||
                roles.contains(strings[17]))) {
            // Authorize all the folder/services.
            return;
        }
        String reqReferer = request.getHeader(strings[16]);
        if (reqReferer == null || reqReferer.length() == 0) {
            reqReferer = request.getHeader(strings[0]);
        }
        CacheEntry cacheEntry = null;
        if (isBlank(token)) {
            final String anonymousKey = strings[18] + (reqReferer == null ? "" : reqReferer);
            cacheEntry = (CacheEntry) authCache.get(anonymousKey);
            if (cacheEntry == null) {
                cacheEntry = new CacheEntry(null, false);
                authCache.add(anonymousKey, cacheEntry);
            }
        } else {
            cacheEntry = (CacheEntry) authCache.get(token);
        }
        if (cacheEntry != null) {
            final List<Resource> resList = cacheEntry.getResources();
            if (resList.size() > 0) {
                for (final Resource res : resList) {
                    // equals case
                    if (res != null) {
                        final String resService = res.getServiceName();
                        final String toBeCheckedService = resource.getServiceName();
                        if ((resService != null && toBeCheckedService != null) &&
                                (toBeCheckedService.equalsIgnoreCase(resService))) {
                            return;
                        }
                        if (resService == null && toBeCheckedService == null) {
                            final String resFolder = res.getFolderName();
                            final String toBeCheckedFolder = resource.getFolderName();
                            if ((resFolder == null && toBeCheckedFolder == null) ||
                                    (resFolder != null && toBeCheckedFolder != null && toBeCheckedFolder
                                            .equalsIgnoreCase(resFolder))) {
                                return;
                            }
                        }
                    }
                }
            }
        }
        // test with portal
        final boolean auth =
                portalIdentityStore.authorize(token, reqReferer, username, roles, resource, permName);
        if (!auth) {
            if (isBlank(username)) {
                final String err = SecurityLogCode.WSM_UNABLE_TO_AUTH_REQUEST_FOR_PORTAL.message();
                final Exception authError = new Exception(err);
                throw new WebSecurityManagerException(
                        STATUS_AUTH_TOKEN_REQUIRED,
                        REQUIRED_TOKEN,
                        authError);
            } else {
                throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN,
                        strings[13] + resource + strings[14]);
            }
        } else {
            if (cacheEntry != null) {
                cacheEntry.getResources().add(resource);
            }
        }

    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUser() {
        return username;
    }

    /**
     * Gets the user roles. First the roles cookie is checked; if it gives no roles, the role store
     * is looked up and, if enabled, the roles cookie is added to the response.
     *
     * @return the roles
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    public List<String> getRoles() throws WebSecurityManagerException {
        if (userRoles.size() <= 0 && username != null && !isSuperUser()) {
            final Cookie[] cooks = request.getCookies();
            if (cooks != null) {
                for (final Cookie cook : cooks) {
                    if (cook.getName().equalsIgnoreCase(AGS_ROLES)) {
                        final String authCook = cook.getValue();
                        try {
                            final String roleCookieVal = cookieCryptographer.decrypt(authCook);
                            final String[] userrolesArr = roleCookieVal.split("", 2);
                            if (userrolesArr[0].equalsIgnoreCase(username)) {
                                userRoles.addAll(Arrays
                                        .asList(userrolesArr[1].split("")));
                                break;
                            } else {
                                break;
                            }
                        } catch (final Exception e) {
                            // an unreadable cookie is skipped
                        }
                    }
                }
            }
            if (userRoles.size() == 0) {
                try {
                    if (roleStore == null) {
                        try {
                            roleStore = SecurityFactory.newRoleStore();
                            logger.debug(strings[12]);
                        } catch (final Exception e) {
                            logger.debug(e);
                            logger.log(
                                    Level.WARNING,
                                    SecurityLogCode.WSM_ROLE_STORE_NOT_INITIALISED_ERROR,
                                    new String[] { e.getLocalizedMessage() });
                        }
                    }
                    roleStore.getRolesForUser(username, userRoles, null, -1);
                } catch (final Exception e) {
                }
                if (addRoleCookie) {
                    final String value = username + "" + getRolesAsString();
                    if (value != null && !value.equals("")) {
                        try {
                            final String encodedValue = cookieCryptographer.encrypt(value);
                            final Cookie cook = new Cookie(AGS_ROLES, encodedValue);
                            cook.setMaxAge(AGS_ROLES_COOKIE_INTERVAL);
                            response.addCookie(cook);
                        } catch (final Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        }
        return userRoles;
    }

    /**
     * Gets the user roles as string.
     *
     * @return the roles as string with individual roles separated by the role separator, or null if
     *         userRoles.size()==0.
     */
    public String getRolesAsString() {
        if (userRoles == null || userRoles.size() == 0) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer();
        for (final String role : userRoles) {
            buffer.append(role + "");
        }
        return buffer.substring(0, buffer.length() > 0 ? buffer.length() - 1 : 0);
    }

    /**
     * Checks if credentials correspond to the super user.
     *
     * @return true, if the credentials correspond to the super user
     */
    public boolean isSuperUser() {
        if (username == null || superUserName == null || siteKey == null) {
            return false;
        }
        return (superUserName.equalsIgnoreCase(username) || siteKey.equalsIgnoreCase(username));

    }

    /**
     * Authenticate web adaptor.
     *
     * @return the auth info
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    private AuthInfo authenticateWebAdaptor() throws WebSecurityManagerException {
        AuthInfo authInfo = new AuthInfo();
        String authString = request.getHeader(REMOTE_USER);
        if (!isBlank(authString)) {
            try {
                if (webAdaptorCryptographer != null) {
                    authString = webAdaptorCryptographer.decrypt(authString);
                }
            } catch (final Exception e) {
                final String msg = strings[7] + e.getMessage();
                logger.debug(msg);
                throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, msg);
            }
            // auth string = username, or username and roles (roles require a non
            // builtin identity store)
            if (authString.indexOf(strings[8]) > 0) {
                authInfo.setUsername(authString);
            } else {
                final String[] params = authString.split("", 2);
                if (params != null && params.length >= 2) {
                    authInfo.setUsername(params[0]);
                    if (nonBuiltinRoleStore) {
                        authInfo.setUserRoles(params[1]);
                    }
                } else if (params != null && params.length >= 1) {
                    authInfo.setUsername(params[0]);
                }
            }
            return authInfo;
        }
        final Map<?, ?> requestMap = request.getParameterMap();
        String tokenStr = null;
        tokenStr = getParameterValue(TOKEN_CONST, requestMap, true);
        if (tokenStr != null) {
            if (isLocalRequest(request)) {
                authInfo = authenticateToken(tokenStr);
                username = authInfo.getUsername();
                if (!isSuperUser()) {
                    throw new WebSecurityManagerException(
                            HttpServletResponse.SC_FORBIDDEN,
                            strings[9]);
                }
            }
        }
        return authInfo;
    }

    /**
     * Authenticate token.
     *
     * @param tokenStr
     *        the token str
     * @return the auth info
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    private AuthInfo authenticateToken(String tokenStr) throws WebSecurityManagerException {
        final AuthInfo authInfo = new AuthInfo();
        final RequestParams reqParams = new RequestParams();
        String remoteIPAddr = this.request.getRemoteAddr();
        String xForwardedFor = this.request.getHeader(strings[5]);
        final String refer = this.request.getHeader(strings[3]);
        logger.debug(strings[4]
                + refer);
        reqParams.setReferer(refer);
        reqParams.setRemoteIPAddr(remoteIPAddr);
        reqParams.setxForwardedFor(xForwardedFor);
        TokenParams tokenParams = null;
        try {
            tokenParams = adminTokenManager.validateToken(tokenStr, reqParams);
        } catch (final Exception e) {
            logger.debug(strings[6]
                    + e.getLocalizedMessage());
            throw new WebSecurityManagerException(STATUS_INVALID_AUTH_TOKEN, INVALID_TOKEN, e);
        }
        authInfo.setUsername(tokenParams.getUsername());
        authInfo.setUserRoles(tokenParams.getInfo());
        return authInfo;
    }

    /**
     * Checks if is local request.
     *
     * @param request
     *        the request
     * @return true, if is local request
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    private boolean isLocalRequest(final HttpServletRequest request)
            throws WebSecurityManagerException {
        try {
            String uri = request.getRequestURL().toString();
            final URL myURL = new URL(uri);
            String host = myURL.getHost();
            logger.debug(strings[29]
                    + host);
            String addr = request.getRemoteAddr();
            logger.debug(strings[30]
                    + addr);
            final String fqLocalHost = IPUtil.getFQLocalHost();
            boolean retVal = false;
            if (IPUtil.isHostIdentical(strings[25], addr)) {
                retVal = true;
            } else if (IPUtil.isHostIdentical(fqLocalHost, addr)) {
                retVal = true;
            } else {
                if (addr.contains("")) {
                    if (strings[26].equalsIgnoreCase(addr)) {
                        return true;
                    } else if (Inet6Address.getLocalHost().getHostAddress().equalsIgnoreCase(
                            addr)) {
                        return true;
                    }
                    return false;
                }
                if (strings[27].equalsIgnoreCase(addr)) {
                    return true;
                } else if (Inet4Address.getLocalHost().getHostAddress().equalsIgnoreCase(
                        addr)) {
                    return true;
                }
            }
            return retVal;
        } catch (final Exception e) {
            logger.debug(strings[28]
                    + e.getLocalizedMessage());
            throw new WebSecurityManagerException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e
                    .getLocalizedMessage());
        }
    }

    /**
     * Authenticate http basic or digest, using the user reported by request.getRemoteUser().
     *
     * @return the auth info
     */
    private AuthInfo authenticateHttpBasic() {
        final AuthInfo authInfo = new AuthInfo();
        final String remoteUser = request.getRemoteUser();
        if (isBlank(remoteUser)) {
            logger.debug(securityConfig.getAuthMode().toString() + strings[11]);
        }
        authInfo.setUsername(remoteUser);
        return authInfo;
    }

    /**
     * Authenticate the user using one of the token(in the order parameter, cookie, attribute) and
     * user roles. For the input request.getParameterMap(), the value of 'token' will be looked at.
     * If not, the value of 'token' will be searched in tokenCookies(optional param), if it is
     * there. And the value of attribute token will be searched if present. If no token is found,
     * null is returned. If the token is invalid, invalid token exception is thrown. The username
     * and user roles will be returned in AuthInfo.
     *
     * @param tokenCookies
     *        the token cookies, optional parameter.
     * @return the auth info
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    private AuthInfo authenticateArcgisToken(final String... tokenCookies)
            throws WebSecurityManagerException {
        final AuthInfo authInfo = new AuthInfo();
        try {
            final Map<?, ?> requestMap = request.getParameterMap();
            String tokenStr = null;
            tokenStr = getParameterValue(TOKEN_CONST, requestMap, true);
            if (isBlank(tokenStr) && tokenCookies != null) {
                tokenStr = getCookieValue(tokenCookies);
            }
            if (isBlank(tokenStr)) {
                tokenStr = (String) request.getAttribute(TOKEN_CONST);
            }
            if (isBlank(tokenStr)) {
                logger.debug(securityConfig.getAuthMode().toString() + strings[22]);
                return null;
            }
            final RequestParams reqParams = new RequestParams();
            final String remoteIPAddr = request.getRemoteAddr();
            final String xForwardedFor = request.getHeader(strings[5]);
            reqParams.setReferer(request.getHeader(strings[3]));
            reqParams.setRemoteIPAddr(remoteIPAddr);
            reqParams.setxForwardedFor(xForwardedFor);
            final TokenParams tokenParams =
                    adminTokenManager.validateToken(tokenStr, reqParams);
            authInfo.setUsername(tokenParams.getUsername());
            authInfo.setUserRoles(tokenParams.getInfo());
            return authInfo;
        } catch (final Exception e) {
            throw new WebSecurityManagerException(STATUS_INVALID_AUTH_TOKEN, INVALID_TOKEN, e);
        }

    }

    /**
     * Authenticate portal based token. The token will be looked up in the parameters(token); can be
     * in token cookie, if passed the name(s) of the cookie, and in the attribute(token), in the
     * respective order of check. A previously validated token is taken from the cache; otherwise
     * the token will be validated with the portal. The token user information will be returned to
     * the caller in AuthInfo. Later it can be used for authorization part. If the token is not
     * valid with the portal, a token parameter is checked with the admin token manager, but only
     * if the request is local. Else (invalid token) throw invalid token error.
     *
     * @param tokenCookies
     *        the token cookies
     * @return the auth info
     * @throws WebSecurityManagerException
     *         the web security manager exception
     */
    private AuthInfo authenticatePortalToken(final String... tokenCookies)
            throws WebSecurityManagerException {
        final AuthInfo authInfo = new AuthInfo();
        try {
            final Map<?, ?> requestMap = request.getParameterMap();
            token = getParameterValue(TOKEN_CONST, requestMap, true);
            // token priority--> in request, in cookie, in attributes.
            if (isBlank(token)) {
                token = getCookieValue(tokenCookies);
            }
            if (isBlank(token)) {
                token = (String) request.getAttribute(TOKEN_CONST);
            }
            if (isBlank(token)) {
                logger.debug(securityConfig.getAuthMode().toString() + strings[22]);
                // give privilege for all non logged in users
                authInfo.setUserRoles(ArcGISPortalRole.Anonymous.name());
                return authInfo;
            }
            CacheEntry ent = (CacheEntry) authCache.get(token);
            AuthInfo usr = null;
            if (ent != null) {
                usr = ent.getUser();
            }
            if (usr != null) {
                if (ent.isSSLrequired() && !request.isSecure()) {
                    throw new WebSecurityManagerException(
                            HttpServletResponse.SC_FORBIDDEN,
                            strings[21]);
                }
                return usr;
            }
            String reqReferer1 = request.getHeader(strings[16]);
            if (reqReferer1 == null ||
                    reqReferer1.length() == 0) {
                reqReferer1 = request.getHeader(strings[0]);
            }
            TokenParams tokenParams = null;
            try {
                tokenParams =
                        portalIdentityStore.validateToken(token, reqReferer1);
            } catch (final Exception e) {
                logger.debug(securityConfig.getAuthMode().toString() + strings[23]
                        + e.getMessage());
            }
            if (tokenParams == null || tokenParams.getUsername() == null ||
                    tokenParams.getUsername().length() <= 0) {
                final String tokenString = getParameterValue(TOKEN_CONST, requestMap, true);
                if (tokenString != null) {
                    if (isLocalRequest(request)) {
                        AuthInfo ginfo = authenticateToken(tokenString);
                        authCache.add(tokenString, new CacheEntry(ginfo, false));
                        authInfo.setUsername(ginfo.getUsername());
                        authInfo.setUserRoles(ginfo.getUserRoles());
                        authInfo.setPrivilege(ginfo.getPrivilege());
                    }
                }
            } else {
                if (tokenParams.isSSSLRequired()) {
                    if (!request.isSecure()) {
                        throw new WebSecurityManagerException(
                                HttpServletResponse.SC_FORBIDDEN,
                                strings[21]);
                    }
                }
                authInfo.setUsername(tokenParams.getUsername());
                authInfo.setUserRoles(tokenParams.getInfo());
                authInfo.setPrivilege(tokenParams.getPrivilege());
                ent = new CacheEntry(authInfo, tokenParams.isSSSLRequired());
                authCache.add(token, ent);
            }
            if (authInfo != null && authInfo.getUsername() == null) {
                // if it is invalid user or token expired
                if (token != null && token.length() > 0) {
                    throw new WebSecurityManagerException(
                            STATUS_INVALID_AUTH_TOKEN,
                            INVALID_TOKEN);
                }
            }
            if (authInfo.getUserRoles() == null) {
                final TokenParams tempParams = new TokenParams();
                tempParams.setUsername(null);
                // give privilege for all non logged in users
                tempParams.setInfo(ArcGISPortalRole.Anonymous.name());
            }
            return authInfo;
        } catch (final Exception e) {
            // remove cache - if any access
            if (!isBlank(token)) {
                authCache.remove(token);
            }
            if (e instanceof WebSecurityManagerException) {
                throw (WebSecurityManagerException) e;
            }
            throw new WebSecurityManagerException(
                    STATUS_INVALID_AUTH_TOKEN,
                    INVALID_TOKEN,
                    e);
        }
    }

    /**
     * Checks if string is null or empty.
     *
     * @param arg
     *        the arg
     * @return true, if arg is null or 0 length(trimmed)
     */
    private static boolean isBlank(final String arg) {
        return (arg == null || arg.trim().length() <= 0);
    }

    /**
     * Gets the value of the parameter name.
     *
     * @param paramName
     *        the param name
     * @param requestMap
     *        the request map
     * @param nocase
     *        the nocase
     * @return the parameter value. If it is array, first value is returned. NULL if not found.
     */
    private static String getParameterValue(
            final String paramName,
            final Map<?, ?> requestMap,
            final boolean nocase) {
        if (requestMap != null && paramName != null) {
            final Iterator<?> itr = requestMap.keySet().iterator();
            while (itr.hasNext()) {
                final String key = (String) itr.next();
                if ((nocase && paramName.equalsIgnoreCase(key)) ||
                        paramName.equals(key)) {
                    final Object val = requestMap.get(key);
                    return (val == null ? null :
                            (val instanceof String[] ? ((String[]) val)[0] : val.toString()));
                }
            }
        }
        return null;
    }

    /**
     * Gets the cookie value.
     *
     * @param cookieNames
     *        the cookie names
     * @return the cookie value
     */
    private String getCookieValue(final String... cookieNames) {
        if (cookieNames == null) {
            return null;
        }
        String cookie = null;
        final Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (final String name : cookieNames) {
            for (final Cookie cook : cookies) {
                if (name.equalsIgnoreCase(cook.getName())) {
                    cookie = cook.getValue();
                    return cookie;
                }
            }
        }
        return cookie;
    }

    /**
     * Gets the value ignore header name case. This is because http header name is case insensitive.
     *
     * @param headerName
     *        the header name
     * @param request
     *        the request
     * @return the header value for the specified header name
     */
    public static String getHeaderIgnoreCase(
            final String headerName,
            final HttpServletRequest request) {
        final Enumeration<?> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            final String name = (String) headers.nextElement();
            final String value = request.getHeader(name);
            if (name.equalsIgnoreCase(headerName) && !value.equals("")) {
                return value.trim();
            } else if ((headerName.equalsIgnoreCase(strings[16]) || headerName
                    .equalsIgnoreCase(strings[0])) &&
                    ((name.equalsIgnoreCase(strings[16]) || name
                            .equalsIgnoreCase(strings[0])))) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Authorization info class.
     */
    private class AuthInfo {

        /** The username. */
        String username;
        /** The user roles. */
        String userRoles;
        Privilege privilege = Privilege.ACCESS;

        /**
         * Gets the privilege.
         *
         * @return the privilege
         */
        public Privilege getPrivilege() {
            return privilege;
        }

        /**
         * Sets the privilege.
         *
         * @param privilege
         *        the new privilege
         */
        public void setPrivilege(final Privilege privilege) {
            this.privilege = privilege;
        }

        /**
         * Gets the username.
         *
         * @return the username
         */
        public String getUsername() {
            return username;
        }

        /**
         * Sets the username.
         *
         * @param username
         *        the new username
         */
        public void setUsername(final String username) {
            this.username = username;
        }

        /**
         * Gets the user roles.
         *
         * @return the user roles
         */
        public String getUserRoles() {
            return userRoles;
        }

        /**
         * Sets the user roles.
         *
         * @param userRoles
         *        the new user roles
         */
        public void setUserRoles(final String userRoles) {
            this.userRoles = userRoles;
        }

    };

    private class CacheEntry {
        AuthInfo user = null;
        boolean sslRequired = false;
        private List<Resource> resources = new CopyOnWriteArrayList<Resource>();

        /**
         * Instantiates a new cache entry.
         *
         * @param user
         *        the user
         * @param sslrequired
         *        the sslrequired
         */
        public CacheEntry(final AuthInfo user, final boolean sslrequired) {
            this.user = user;
            this.sslRequired = sslrequired;
        }

        /**
         * Gets the user.
         *
         * @return the user
         */
        public AuthInfo getUser() {
            return user;
        }

        /**
         * Checks if is sSL required.
         *
         * @return true, if is sSL required
         */
        public boolean isSSLrequired() {
            return sslRequired;
        }

        /**
         * Adds the resource.
         *
         * @param res
         *        the res
         */
        public void addResource(final Resource res) {
            resources.add(res);
        }

        /**
         * Gets the resources.
         *
         * @return the resources
         */
        public List<Resource> getResources() {
            return resources;
        }

    }
}
