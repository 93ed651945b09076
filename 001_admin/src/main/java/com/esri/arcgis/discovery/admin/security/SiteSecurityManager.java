package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.security.util.WebAppConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Provides APIs to manage and configure local or site wide security operations.
 */
public class SiteSecurityManager implements ResourceManager
{
    // encoded strings, decoded once at class load
    private static final String[] lookupStrings = decode(
            new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" },
            new int[] { 45, 110, 106, 15, 48 });

    private String siteKey = null;
    private ConfigStore configStore = null;
    private ServerMachineManager serverMachineManager = null;
    private Logger logger = LoggerFactory.getAdminLogger();
    private long securityConfigTimestamp = 0;

    private SecurityConfig cachedSecurityConfig = null;
    private UserStore userStore = null;
    private RoleStore roleStore = null;
    private long taskTimeout;
    {
        taskTimeout = Long.parseLong(AdminProperties.get(lookupStrings[0]));
    }
    // optimization for permissions checking
    private Map<String, Boolean> authorizationCache = new ConcurrentHashMap<>();
    private PermissionManager permissionManager = null;
    private long etag = -1L;
    private volatile long cachedEtag = 0;

    private SiteSecurityManager()
    {
    }

    /**
     * XORs every character of each string with the key, cycling through the key.
     */
    private static String[] decode(String[] encoded, int[] key)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static class InstanceHolder
    {
        private static final SiteSecurityManager INSTANCE = new SiteSecurityManager();
    }

    /**
     * Gets an instance of the SiteSecurityManager.
     * @return an instance of the SiteSecurityManager
     */
    public static SiteSecurityManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void initialize(ConfigStore store, SiteManager siteMgr) throws AdminException
    {
        Args.checkForNull(store);

        this.configStore = store;
        this.userStore = null;
        this.roleStore = null;
        // While some of these objects may be null, we don't want to check the validity of
        // those objects at this point. They will be validated while retrieving them.
        this.serverMachineManager = SiteManager.getInstance().getServerMachineManager();
        this.permissionManager = SiteManager.getInstance().getPermissionManager();
        this.siteKey = store.getSiteKey();
        this.etag = SiteManager.getInstance().getEtag();
    }

    @Override
    public void refresh(ConfigStore store) throws AdminException
    {
        siteKey = store.getSiteKey();

        if (SiteManager.getInstance().isSiteReady())
        {
            this.updateSecurityConfigLocal();
            this.updateIdentityStoreLocal();
            this.updateTokenConfigLocal();
        }
    }

    @Override
    public void cleanup() throws AdminException
    {
    }

    @Override
    public ConfigStore getConfigStore()
    {
        return configStore;
    }

    /**
     * Gets the public key of the local server.
     * @return public key of the local server.
     * @throws AdminException if error occurs while getting the public key.
     */
    public String getPublicKey() throws AdminException
    {
        try
        {
            return configStore.getPublicKey();
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    /**
     * Enables the site's superuser account.
     * @throws AdminException if any error occurs while enabling the site's superuser
     * account.
     */
    public void enableSuperUserAccount() throws AdminException
    {
        try
        {
            User superUser = this.configStore.getSuperUser();

            superUser.setDisabled(false);
            this.configStore.putSuperUser(superUser);
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    /**
     * Disables the site's superuser account.
     * @throws AdminException if there are no users assigned with administrative
     *            privileges or if an error occurs while disabling the superuser
     *            account.
     */
    public void disableSuperUserAccount() throws AdminException
    {
        int debug = SecurityConfig.debugFlag;
        try
        {
            boolean validAdminUsers = false;
            String[] rolesWithAdminPrivs = this.configStore.getAllRolesWithPrivilege(Privilege.ADMINISTER);
            if (rolesWithAdminPrivs.length == 0)
            {
                this.logger.log(Level.SEVERE, AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS);
                throw new AdminException(AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS.message());
            }

            for (String roleName : rolesWithAdminPrivs)
            {
                List<String> userNames = new ArrayList<>();
                this.getRoleStore().getUsersWithinRole(roleName, userNames, null, -1);
                if (userNames.size() > 0)
                {
                    validAdminUsers = true;
                    if (debug == 0)
                    {
                        break;
                    }

                }

                if (debug != 0)
                {
                    break;
                }
            }

            if (!validAdminUsers)
            {
                this.logger.log(Level.SEVERE, AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS);
                throw new AdminException(AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS.message());
            }

            User superUser = this.configStore.getSuperUser();
            superUser.setDisabled(true);
            this.configStore.putSuperUser(superUser);

            this.logger.log(Level.INFO, AgsadminLogCode.PSA_DISABLED_SUCCESSFULLY);

        }
        catch (AdminException adminExp)
        {
            throw adminExp;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }

    }

    /**
     * Gets the privilege associated with a list of roles.
     * @param roleNames a list of role names
     * @return the highest privilege associated with the role names passed in.
     * @throws AdminException if any error occurs while getting the highest
     *             privileged assigned to the passed in roles.
     */
    public Privilege getPrivilegeForRoles(List<String> roleNames) throws AdminException
    {
        int debug = SecurityConfig.debugFlag;

        Args.checkForNull(roleNames);

        try
        {
            Privilege leastPriv = Privilege.ACCESS;

            // For portal token mode check for the portal's special roles.
            if (this.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)
            {
                for (String roleName : roleNames)
                {
                    if (roleName.equalsIgnoreCase(lookupStrings[2]))
                    {
                        leastPriv = Privilege.ADMINISTER;
                        if (debug == 0)
                        {
                            break;
                        }
                    }

                    if (roleName.equalsIgnoreCase(lookupStrings[1]))
                    {
                        leastPriv = Privilege.PUBLISH;
                        if (debug == 0)
                        {
                            break;
                        }
                    }

                    if (debug != 0)
                    {
                        break;
                    }
                }

                if (debug == 0)
                {
                    return leastPriv;
                }
            }

            // Otherwise use the privileges assigned to the roles
            for (String roleName : roleNames)
            {
                Privilege rolePriv = this.configStore.getRolePrivilege(roleName);
                if (rolePriv != null)
                {
                    if (rolePriv == Privilege.ADMINISTER)
                    {
                        return Privilege.ADMINISTER;
                    }

                    if (rolePriv.value() > leastPriv.value())
                    {
                        leastPriv = rolePriv;
                    }
                }

                if (debug != 0)
                {
                    break;
                }
            }

            return leastPriv;
        }
        catch (Exception e)
        {
            LogCode logcode = AgsadminLogCode.FAILED_TO_GET_PRIVILEGE_FOR_ROLE.params(roleNames.toString());
            logger.log(Level.SEVERE, logcode, e);
            throw new AdminException(logcode, e);
        }
    }

    /**
     * Gets the privilege associated with a role.
     * @param roleName a role name
     * @return the privilege associated with the role name.
     * @throws AdminException if any error occurs while getting the privilege
     *             assigned to the roleName
     */
    public Privilege getPrivilegeForRole(String roleName) throws AdminException
    {
        List<String> roleNames = new ArrayList<>();
        roleNames.add(roleName);
        return this.getPrivilegeForRoles(roleNames);
    }

    /**
     * Gets a list of role names of a particular priviledge
     * @param roleNames List to store names of the roles.
     * @param priviledge the privilege to look up; only administer and publish are
     *            searched
     * @throws AdminException if the roles cannot be read
     */

    public void getRolesByPrivilege(List<String> roleNames, Privilege priviledge) throws AdminException
    {
        int debug = SecurityConfig.debugFlag;
        Args.checkForNull(priviledge);
        Args.checkForNull(lookupStrings[13], roleNames);

        try
        {
            if ((priviledge == Privilege.ADMINISTER) || (priviledge == Privilege.PUBLISH))
            {
                String[] roleList = this.configStore.getAllRolesWithPrivilege(priviledge);

                if (roleList != null)
                {
                    for (String roleName : roleList)
                    {
                        if ((roleName != null) && (!roleName.equals("")))
                        {
                            roleNames.add(roleName);
                        }

                        if (debug != 0)
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogCode logcode = AgsadminLogCode.FAILED_TO_GET_ROLES_BY_PRIVILEGE.params(priviledge.toString());
            logger.log(Level.SEVERE, logcode, e);
            throw new AdminException(logcode, e);
        }
    }

    /**
     * Computes the privilege associated with the user name from the identity store
     * management component.
     * @param userName user name of the account
     * @return the highest privilege associated to the user account
     * @throws AdminException if any error occurs while computing the highest
     *             privilege assigned to the user account.
     */
    public Privilege computePrivilegeForUser(String userName) throws AdminException
    {
        return this.computePrivilegeForUser(userName, null);
    }

    /**
     * Computes the privilege associated with the user name from the identity store
     * management component. The super user, the site key and the web adaptor's
     * shared key get fixed privileges; other users get the privilege of their roles.
     * @param userName user name of the account
     * @param roleNames a list storing rolenames assigned to the user
     * @return the highest privilege associated to the user account
     * @throws AdminException if any error occurs while computing the highest
     *             privilege assigned to the user account.
     */
    public Privilege computePrivilegeForUser(String userName, List<String> roleNames) throws AdminException
    {
        Args.checkForNull(userName);

        try
        {
            // check for super user first, applies to all identity stores
            User superUser = this.configStore.getSuperUser();
            if ((superUser != null) && (!superUser.isDisabled()) && (superUser.getUsername().equals(userName)))
            {
                return Privilege.ADMINISTER;
            }

            // site key
            if (userName.equalsIgnoreCase(this.siteKey))
            {
                return Privilege.ADMINISTER;
            }

            // web adaptor user
            WebAdaptorConfig wadaptorConfig = this.configStore.getWebAdaptorConfig();

            if ((wadaptorConfig != null) && userName.equalsIgnoreCase(wadaptorConfig.getSharedKey()))
            {
                return Privilege.WEBADAPTOR;
            }

            UserStore userStore = this.getUserStore();
            RoleStore roleStore = this.getRoleStore();

            // Validate the user account
            // check the account existence in user store
            User user = userStore.getUser(userName);
            if (user == null)
            {
                throw new AdminException(AgsadminLogCode.USER_ACCT_MISSING_IN_STORE.message());
            }

            List<String> roleList = null;
            if (roleNames == null)
            {
                roleList = new ArrayList<>();
            }

            else
            {
                roleList = new ArrayList<>(roleNames);
            }

            if (roleList.isEmpty())
            {
                // get the roles associated with user
                roleStore.getRolesForUser(userName, roleList, null, -1);
            }

            return this.getPrivilegeForRoles(roleList);
        }
        catch (Exception e)
        {
            LogCode logcode = AgsadminLogCode.FAILED_TO_COMPUTE_PRIVILEGE_FOR_USER.params(userName);
            logger.log(Level.SEVERE, logcode, e);
            throw new AdminException(logcode, e);
        }
    }

    /**
     * Validates the user name and password of an account against the site's
     * credentials, the super user account and the user store.
     * @param userName user name of the account
     * @param password password of the account
     * @return true if the username is valid
     * @throws AdminException if any error occurs while validating the user
     *             account.
     */
    public boolean validateUser(String userName, String password) throws AdminException
    {
        Args.checkForNull(userName, password);

        try
        {
            // check the site's internal credentials first.
            if (this.configStore.validateSiteCredentials(userName, password))
                return true;

            User user = this.configStore.getSuperUser();

            if ((!user.isDisabled()) && (userName.equalsIgnoreCase(user.getUsername())))
            {
                if (this.configStore.validateSuperUser(userName, password))
                {
                    return true;
                }
                // user name is the super user but the password doesn't match
                else
                {
                    return false;
                }
            }

            UserStore userstore = this.getUserStore();

            if (!(userstore.validateUser(userName, password)))
            {
                // invalid username and password
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            LogCode logcode = AgsadminLogCode.AUTHENTICATION_FAILED.params(userName);
            logger.log(Level.SEVERE, logcode, e);
            throw new AdminException(logcode, e);
        }
    }

    /**
     * Checks wheter the parent resource has children with different permissions
     * @param userName user name
     * @param roles a list roles
     * @param parentResource parent resource
     * @param operation To check the pemission.If it is null then there is no
     *            operation is made
     * @return true if the permission differs on children
     */

    public boolean hasChildrenWithOpposingPermissions(String userName, List<String> roles, Resource parentResource,
            String operation) throws AdminException
    {
        List<String> rolesList = (roles == null) ? new ArrayList<>() : roles;
        List<String> userRoleList = new ArrayList<>(rolesList);

        userRoleList.add(SpecialRoles.esriEveryone.toString());

        if (userName == null)
        {
            userRoleList.add(SpecialRoles.esriAnonymous.toString());
            // "Authenticated" role only for debug mode
            if (SecurityConfig.debugFlag != 0)
            {
                userRoleList.add(SpecialRoles.esriAuthenticated.toString());
            }
        }
        else
        {
            userRoleList.add(SpecialRoles.esriAuthenticated.toString());
        }

        try
        {
            return (SiteManager.getInstance().getPermissionManager()).hasChildrenWithOpposingPermissions(userRoleList,
                    parentResource, operation);
        }
        catch (AGSSecurityException e)
        {
            throw new AdminException(e);
        }
    }

    /**
     * A utility method to determine if a server is federated with Portal, driven by
     * the security configuration on the server.
     * @return true if the authentication mode is portal token and the portal
     *         properties mark the server as federated
     * @throws AdminException if the security configuration cannot be read
     */
    public boolean isFederatedServer() throws AdminException
    {
        if (this.getSecurityConfig().getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN)
        {
            return false;
        }

        String mode = this.getSecurityConfig().getPortalProperties().optString(lookupStrings[8]);

        return (mode != null) && mode.equalsIgnoreCase(lookupStrings[7]);
    }

    /**
     * Returns authorized resources for the given list of resources.
     * @param userName user name
     * @param userRoles list of user roles
     * @param resourceList list of resources
     * @return an array of authorized resources
     */
    public Resource[] getAuthorizedResources(String userName, List<String> userRoles, Resource[] resourceList)
            throws AdminException
    {
        int debug = SecurityConfig.debugFlag;

        List<Resource> secureResources = new ArrayList<>();
        long etag = 0;

        try
        {
            etag = this.permissionManager.getETag();
        }
        catch(AGSSecurityException ase)
        {
            // the version is then looked up per resource
        }

        for (Resource curResource : resourceList)
        {
            if (this.checkAuthorization(userName, userRoles, curResource, null, etag))
            {
                secureResources.add(curResource);
            }

            if (debug != 0)
            {
                break;
            }
        }

        return secureResources.toArray(new Resource[0]);
    }

    /**
     * Authorize the user privilege to access the resource.
     * @param userName user name
     * @param userRoles list of user roles
     * @param resourceName name of the resource
     * @param operation to perform on the resource
     * @return true if the resource is authorized.
     * @throws AdminException if the privileges cannot be computed
     */
    public boolean authorize(String userName, List<String> userRoles, Resource resourceName, String operation)
            throws AdminException
    {
        return this.checkAuthorization(userName, userRoles, resourceName, operation, 0);
    }

    /**
     * Authorize the user privilege to access the resource.
     * @param userName user name
     * @param userRoles list of user roles
     * @param resourceName name of the resource
     * @param operation to perform on the resource
     * @param etag the version of the permission set we have, 0 to look it up
     * @return true if the resource is authorized.
     * @throws AdminException if the privileges cannot be computed
     */
    private boolean checkAuthorization(String userName, List<String> userRoles, Resource resourceName, String operation,
            long etag) throws AdminException
    {
        userRoles = (userRoles == null) ? new ArrayList<>() : userRoles;

        if (this.etag != SiteManager.getInstance().getEtag())
        {
            this.permissionManager = SiteManager.getInstance().getPermissionManager(this.etag);
            this.etag = SiteManager.getInstance().getEtag();
        }

        try
        {
            // if the version isn't set then retrieve it, otherwise use the
            // specified version
            etag = (etag == 0) ? this.permissionManager.getETag() : etag;

            // check the cache
            if (etag != cachedEtag)
            {
                // if needed reload the cache
                authorizationCache.clear();
            }
            else
            {
                if (authorizationCache.containsKey(resourceName.toString()))
                {
                    if (authorizationCache.getOrDefault(resourceName.toString(), false))
                        return true;
                }
            }
        }
        catch(AGSSecurityException ase)
        {
            // ignored, the permissions are checked below
        }

        List<String> allRoles = new ArrayList<>();

        if (!authorizationCache.containsKey(resourceName.toString()))
        {
            // Add everyone role
            allRoles.add(SpecialRoles.esriEveryone.toString());
            try
            {
                cachedEtag = etag;

                if (this.permissionManager.checkPermission(allRoles, resourceName, operation))
                {
                    authorizationCache.put(resourceName.toString(), true);
                    return true;
                }
                else
                {
                    authorizationCache.put(resourceName.toString(), false);
                }
            }
            catch (AGSSecurityException e)
            {
                // ignored, the resource is then treated as not public
            }

        }

        // We will add the configured roles incase of Anonymous and Authenticated
        // roles.
        allRoles.addAll(userRoles);

        // userName is not set. This means the request is coming from a Non-Authenticated
        // user so set the role Anonymous/ "Authenticated" (required only for debug
        // mode)
        if (userName == null)
        {
            // add "Anonymous" Rolename
            allRoles.add(SpecialRoles.esriAnonymous.toString());

            // "Authenticated" role only for debug mode
            if (SecurityConfig.debugFlag != 0)
            {
                allRoles.add(SpecialRoles.esriAuthenticated.toString());
            }

        }
        else
        {
            // Add "Authenticated" role
            allRoles.add(SpecialRoles.esriAuthenticated.toString());
        }

        try
        {

            if (this.permissionManager.checkPermission(allRoles, resourceName, operation))
            {
                return true;
            }
        }
        catch (AGSSecurityException e)
        {
            // ignored, the privileges are checked below
        }

        // Check for security if required
        if (!this.getSecurityConfig().isSecurityEnabled())
        {
            // security is disabled, everyone is authorized
            return true;
        }

        // If the user is administrator /Publisher for the system, then he can access
        // all the resources.
        Privilege userPrivilege = this.getPrivilegeForRoles(userRoles);
        if ((userPrivilege == Privilege.ADMINISTER) || (userPrivilege == Privilege.PUBLISH))
        {
            return true;
        }

        // If the userName is set, compute the user's own privilege
        if (userName != null)
        {
            Privilege userLocalPrivilege = this.computePrivilegeForUser(userName, userRoles);
            if ((userLocalPrivilege == Privilege.ADMINISTER) || (userLocalPrivilege == Privilege.PUBLISH))
            {
                return true;
            }

        }

        // This user name does not have access to this resource.
        return false;
    }

    /**
     * Generates a token that can be subsequently used to access the server's
     * private web services.
     * @param userName user name
     * @param passWord password
     * @param client client
     * @param targetURLOrID target url or ID of the target server
     * @param duration expiration of the token
     * @return a token that can be subsequently used to access the server's
     *         private web services.
     * @throws AdminException if any error occurs while generating the token.
     */
    public Token generateToken(String userName, String passWord, String client, String targetURLOrID, String duration)
            throws AdminException
    {
        // validate the credentials first
        if (!this.validateUser(userName, passWord))
        {
            this.logger.log(Level.WARNING, AgsadminLogCode.INV_LOGIN);
            throw new AdminException(AgsadminLogCode.INV_LOGIN);
        }

        try
        {
            TokenParams params = new TokenParams();
            params.setClient(client);
            params.setId(targetURLOrID);
            params.setUsername(userName);
            params.setExpires(duration);

            return SiteManager.getInstance().getAdminTokenManager().generateToken(params);
        }
        catch (Exception e)
        {
            LogCode logcode = AgsadminLogCode.TOKEN_GEN_FAILED.params(userName);
            logger.log(Level.SEVERE, logcode, e);
            throw new AdminException(logcode, e);
        }

    }

    /**
     * Refreshes user and role store.
     * @throws AdminException if any error occurs while re-intialization.
     */
    public void refreshIdentityStores() throws AdminException
    {
        try
        {
            IdentityStoreConfig userStoreConfig = this.getSecurityConfig().getUserStoreConfig();
            IdentityStoreConfig roleStoreConfig = this.getSecurityConfig().getRoleStoreConfig();

            this.userStore = IdentityStoreFactory.createUserStore(userStoreConfig, true);
            this.roleStore = IdentityStoreFactory.createRoleStore(roleStoreConfig, true);

            this.logger.log(Level.INFO, AgsadminLogCode.IDENTITY_STORE_REFRESH_SUCCEEDED);
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.IDENTITY_STORE_REFRESH_FAILED, e);
            throw new AdminException(AgsadminLogCode.IDENTITY_STORE_REFRESH_FAILED, e);
        }
    }

    /**
     * Assigns a privilege to the role associated with the site. If a prior privilege
     * exists, this method will replace the prior privilege with the new privilege.
     * @param rolename the role to assign the privileges too.
     * @param privilege the actual privilege being assigned.
     * @throws AdminException if any error occurs while assigning Privilege to the
     *             roleName.
     */
    public void assignPrivilege(String rolename, Privilege privilege) throws AdminException
    {
        Args.checkForNull(rolename, privilege);

        try
        {
            this.configStore.putRolePrivilege(rolename, privilege);
        }
        catch (Exception e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Removes a prior privilege associated with the role.
     * @param roleName a role name
     * @throws AdminException if any error occurs while removing the privilege
     *             assigned to the role.
     */
    public void removePrivilege(String roleName) throws AdminException
    {
        Args.checkForNull(roleName);

        try
        {
            this.configStore.removeRolePrivilege(roleName);
        }
        catch (Exception e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Updates a new token configuration.
     * @param newTokenConfig new token configuration.
     * @throws AdminException updating with the new token configuration.
     */
    public void updateTokenConfig(TokenManagerConfig newTokenConfig) throws AdminException
    {
        int debug = SecurityConfig.debugFlag;

        try
        {
            Args.checkForNull(newTokenConfig);

            this.configStore.putTokenManagerConfig(newTokenConfig);
            ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();

            String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);

            List<Callable<String>> tokenConfigUpdateTasks = new ArrayList<Callable<String>>();
            for (ServerMachine machine : machines)
            {
                tokenConfigUpdateTasks.add(new TokenConfigUpdateTask(machine, adminToken));

                if (debug != 0)
                {
                    break;
                }
            }

            if (tokenConfigUpdateTasks.size() > 0)
            {
                List<Future<String>> futures = CallableUtil.execute(tokenConfigUpdateTasks, this.taskTimeout,
                        TimeUnit.MINUTES);

                // process the results: failures of unreachable machines are tolerated
                for (Future<String> future : futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch(Exception exp)
                    {
                        if (!ExceptionUtil.contains(exp, IOException.class))
                        {
                            throw new AdminException(AgsadminLogCode.TOKEN_MGR_UPDATE_FAIL.message(), exp);
                        }
                    }

                    if (debug != 0)
                    {
                        break;
                    }
                }
            }

            this.logger.log(Level.INFO, AgsadminLogCode.TOKEN_CONFIG_UPDATE_SUCCEEDED);
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
        }
    }

    /**
     * Re-initialize the web apps with the current token manager configuration. This
     * method gets remotely called by the updateTokenConfig&#40&#41 API, on all the
     * nodes.
     * @throws AdminException if problems occurs with updating the new token
     *             configuration.
     */
    public void updateTokenConfigLocal() throws AdminException
    {
        try
        {
            Map config = this.configStore.getTokenManagerConfig().getAllProperties();
            SiteManager.getInstance().getAdminTokenManager().initialize(config, null, null);
            (new WebAppConfig()).updateAndRedeployHandlers();
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
        }
    }

    /**
     * Updates the security configuration on the site. Nothing is changed when the
     * new configuration has security disabled.
     * @param newSC new security configuration.
     * @throws AdminException if any error occurs updating the security
     *             configuration or the update fails on any of the nodes in the
     *             site.
     */
    public void updateSecurityConfig(SecurityConfig newSC) throws AdminException
    {
        int debug = SecurityConfig.debugFlag;
        try
        {
            Args.checkForNull(newSC);

            SecurityConfig oldSC = this.getSecurityConfig();

            if (newSC.isSecurityEnabled())
            {
                AuthenticationTier tier = newSC.getAuthTier();
                if (tier == null)
                    throw new AdminException(AgsadminLogCode.SEC_CONF_MISSING_AUTH_TIER.message());

                if (tier == AuthenticationTier.WEB_ADAPTOR)
                {
                    WebAdaptorConfig wadaptorConfig = this.configStore.getWebAdaptorConfig();
                    if ((wadaptorConfig == null) || (wadaptorConfig.getSharedKey() == null)
                            || (wadaptorConfig.getSharedKey().length() == 0))
                        throw new AdminException(AgsadminLogCode.SEC_CONF_MISSING_WA_KEY.message());
                }

                if (tier == AuthenticationTier.ARCGIS_PORTAL)
                {
                    JSONObject portalProps = newSC.getPortalProperties();
                    if (!portalProps.has(ArcGISPortal.PORTAL_URL_PROP)
                            || !portalProps.has(ArcGISPortal.PORTAL_SECRET_KEY_PROP)
                            || !portalProps.has(ArcGISPortal.PORTAL_MODE_PROP))
                    {
                        throw new AdminException(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());
                    }

                    // Validate federation properties
                    String mode = portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP);
                    if (ArcGISPortalMode.valueOf(mode) == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION)
                    {
                        this.logger.debug(lookupStrings[5]);
                        if (!portalProps.has(ArcGISPortal.SERVER_ID_PROP)
                                || !portalProps.has(ArcGISPortal.SERVER_URL_PROP))
                        {
                            throw new AdminException(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());
                        }

                        boolean isChanged = true;

                        // have these properties been modifed?
                        JSONObject oldPortalProps = oldSC.getPortalProperties();
                        if ((oldPortalProps != null) &&
                            oldPortalProps.optString(ArcGISPortal.SERVER_ID_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.SERVER_ID_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.PORTAL_URL_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.PORTAL_URL_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.PORTAL_SECRET_KEY_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.PORTAL_SECRET_KEY_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.PORTAL_MODE_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP)))
                        {
                            isChanged = false;
                        }

                        // Portal properties changed? validate the new set of parameters...
                        if (isChanged)
                        {
                            boolean found = false;

                            try
                            {
                                // Try to get our server's registered server
                                String firstParam = (String) portalProps.remove(lookupStrings[3]);
                                String secondParam = (String) portalProps.remove(lookupStrings[4]);

                                if ((firstParam == null) || firstParam.equals("") ||
                                    (secondParam == null) || secondParam.equals(""))
                                    throw new AdminException(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());

                                String serverId = portalProps.getString(ArcGISPortal.SERVER_ID_PROP);
                                ArcGISPortal portal = ArcGISPortal.getArcGISPortal(newSC);
                                found = (portal.getRegisteredServer(serverId, firstParam, secondParam) != null);
                            }
                            catch(Exception exp)
                            {
                                this.logger.debug(lookupStrings[6] + exp.getLocalizedMessage());
                                this.logger.debug(exp);
                                throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
                            }

                            if (!found)
                            {
                                throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
                            }
                        }
                    }
                }

                if (newSC.getAuthMode() == null)
                    throw new AdminException(AgsadminLogCode.SEC_CONF_MISSING_AUTH_MODE.message());

                // Align the user store and role store configs with the authentication tier.
                if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
                {
                    IdentityStoreConfig portalStoreConfig = new IdentityStoreConfig(IdentityStoreType.PORTAL, null, null);
                    newSC.setUserStoreConfig(portalStoreConfig);
                    newSC.setRoleStoreConfig(portalStoreConfig);
                }
                if ((newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) || (debug != 0))
                {
                    if ((newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) && (oldSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL))
                    {
                        IdentityStoreConfig builtInStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
                        newSC.setUserStoreConfig(builtInStoreConfig);
                        newSC.setRoleStoreConfig(builtInStoreConfig);
                        if (debug != 0)
                        {
                            newSC.setUserStoreConfig(oldSC.getUserStoreConfig());
                            newSC.setRoleStoreConfig(oldSC.getRoleStoreConfig());
                        }
                    }
                    else
                    {
                        newSC.setUserStoreConfig(oldSC.getUserStoreConfig());
                        newSC.setRoleStoreConfig(oldSC.getRoleStoreConfig());
                    }
                }

                this.configStore.putSecurityConfig(newSC);

                ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();

                String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);

                List<Callable<String>> scUpdateTasks = new ArrayList<Callable<String>>();
                for (ServerMachine machine : machines)
                {
                    scUpdateTasks.add(new SecurityConfigUpdateTask(machine, adminToken));

                    if (debug != 0)
                    {
                        break;
                    }
                }

                if (scUpdateTasks.size() > 0)
                {
                    List<Future<String>> futures = CallableUtil.execute(scUpdateTasks, this.taskTimeout,
                            TimeUnit.MINUTES);

                    // process the results: failures of unreachable machines are tolerated
                    for (Future<String> future : futures)
                    {
                        try
                        {
                            future.get();
                        }
                        catch(Exception exp)
                        {
                            if (!ExceptionUtil.contains(exp, IOException.class))
                            {
                                throw new AdminException(AgsadminLogCode.SECURITY_UPDATE_FAIL.message(), exp);
                            }
                        }

                        if (debug != 0)
                        {
                            break;
                        }
                    }
                }

                if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
                {
                    this.updateIdentityStore(newSC.getUserStoreConfig(), newSC.getRoleStoreConfig());
                    new PublishingServiceRestarter().start();
                }
                if (((newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) || (debug != 0))
                        && (oldSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL))
                {
                    new PublishingServiceRestarter().start();
                }

                // Enabling and disabling SSL on the server using the new
                // ssl/httpEnabled properties.

                if ((newSC.isSslEnabled() != oldSC.isSslEnabled()) || (newSC.isHttpEnabled() != oldSC.isHttpEnabled()))
                {
                    SSLManager.enableSSL(newSC.isSslEnabled(), newSC.isHttpEnabled());
                }

                this.logger.log(Level.INFO, AgsadminLogCode.SECURITY_CONFIG_UPDATE_SUCCEEDED);
            }
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
        }
    }

    /**
     * Updates the security configuration on the site, also when the new
     * configuration has security disabled.
     * @param newSC new security configuration.
     * @throws AdminException problems updating the security configuration
     */
    public void updateSecurityConfigEx(SecurityConfig newSC) throws AdminException
    {
        int debug = SecurityConfig.debugFlag;
        try
        {
            Args.checkForNull(newSC);

            SecurityConfig oldSC = this.getSecurityConfig();

            if (newSC.isSecurityEnabled())
            {
                AuthenticationTier tier = newSC.getAuthTier();
                if (tier == null)
                    throw new AdminException(AgsadminLogCode.SEC_CONF_MISSING_AUTH_TIER.message());

                if (tier == AuthenticationTier.WEB_ADAPTOR)
                {
                    WebAdaptorConfig wadaptorConfig = this.configStore.getWebAdaptorConfig();
                    if ((wadaptorConfig == null) || (wadaptorConfig.getSharedKey() == null)
                            || (wadaptorConfig.getSharedKey().length() == 0))
                        throw new AdminException(AgsadminLogCode.SEC_CONF_MISSING_WA_KEY.message());
                }

                if (tier == AuthenticationTier.ARCGIS_PORTAL)
                {
                    JSONObject portalProps = newSC.getPortalProperties();
                    if (!portalProps.has(ArcGISPortal.PORTAL_URL_PROP)
                            || !portalProps.has(ArcGISPortal.PORTAL_SECRET_KEY_PROP)
                            || !portalProps.has(ArcGISPortal.PORTAL_MODE_PROP))
                    {
                        throw new AdminException(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());
                    }

                    // Validate federation properties
                    String mode = portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP);
                    if (ArcGISPortalMode.valueOf(mode) == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION)
                    {
                        this.logger.debug(lookupStrings[5]);
                        if (!portalProps.has(ArcGISPortal.SERVER_ID_PROP)
                                || !portalProps.has(ArcGISPortal.SERVER_URL_PROP))
                        {
                            throw new AdminException(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());
                        }

                        boolean isChanged = true;

                        // have these properties been modifed?
                        JSONObject oldPortalProps = oldSC.getPortalProperties();
                        if ((oldPortalProps != null) &&
                            oldPortalProps.optString(ArcGISPortal.SERVER_ID_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.SERVER_ID_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.SERVER_URL_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.SERVER_URL_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.PORTAL_URL_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.PORTAL_URL_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.PORTAL_SECRET_KEY_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.PORTAL_SECRET_KEY_PROP)) &&
                            oldPortalProps.optString(ArcGISPortal.PORTAL_MODE_PROP, "").equalsIgnoreCase(portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP)))
                        {
                            isChanged = false;
                        }

                        // Portal properties changed? validate the new set of parameters...
                        if (isChanged)
                        {
                            boolean found = false;

                            try
                            {
                                // Try to get our server's registered server
                                String firstParam = (String) portalProps.remove(lookupStrings[3]);
                                String secondParam = (String) portalProps.remove(lookupStrings[4]);

                                if ((firstParam == null) || firstParam.equals("") ||
                                    (secondParam == null) || secondParam.equals(""))
                                    throw new AdminException(AgsadminLogCode.SC_MISSING_PORTAL_PROPS.message());

                                String serverId = portalProps.getString(ArcGISPortal.SERVER_ID_PROP);
                                ArcGISPortal portal = ArcGISPortal.getArcGISPortal(newSC);
                                found = (portal.getRegisteredServer(serverId, firstParam, secondParam) != null);
                            }
                            catch(Exception exp)
                            {
                                this.logger.debug(lookupStrings[6] + exp.getLocalizedMessage());
                                throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
                            }

                            if (!found)
                            {
                                throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
                            }
                        }
                    }
                }

                if (newSC.getAuthMode() == null)
                    throw new AdminException(AgsadminLogCode.SEC_CONF_MISSING_AUTH_MODE.message());
            }

            // Align the user store and role store configs with the authentication tier.
            if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
            {
                IdentityStoreConfig portalStoreConfig = new IdentityStoreConfig(IdentityStoreType.PORTAL, null, null);
                newSC.setUserStoreConfig(portalStoreConfig);
                newSC.setRoleStoreConfig(portalStoreConfig);
            }
            if ((newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) || (debug != 0))
            {
                if ((newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) && (oldSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL))
                {
                    IdentityStoreConfig builtInStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
                    newSC.setUserStoreConfig(builtInStoreConfig);
                    newSC.setRoleStoreConfig(builtInStoreConfig);
                    if (debug != 0)
                    {
                        newSC.setUserStoreConfig(oldSC.getUserStoreConfig());
                        newSC.setRoleStoreConfig(oldSC.getRoleStoreConfig());
                    }
                }
                else
                {
                    newSC.setUserStoreConfig(oldSC.getUserStoreConfig());
                    newSC.setRoleStoreConfig(oldSC.getRoleStoreConfig());
                }
            }

            this.configStore.putSecurityConfig(newSC);

            ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();

            String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);

            List<Callable<String>> scUpdateTasks = new ArrayList<Callable<String>>();
            for (ServerMachine machine : machines)
            {
                scUpdateTasks.add(new SecurityConfigUpdateTask(machine, adminToken));

                if (debug != 0)
                {
                    break;
                }
            }

            if (scUpdateTasks.size() > 0)
            {
                List<Future<String>> futures = CallableUtil.execute(scUpdateTasks, this.taskTimeout,
                        TimeUnit.MINUTES);

                // process the results: failures of unreachable machines are tolerated
                for (Future<String> future : futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch(Exception exp)
                    {
                        if (!ExceptionUtil.contains(exp, IOException.class))
                        {
                            throw new AdminException(AgsadminLogCode.SECURITY_UPDATE_FAIL.message(), exp);
                        }
                    }

                    if (debug != 0)
                    {
                        break;
                    }
                }
            }

            if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
            {
                this.updateIdentityStore(newSC.getUserStoreConfig(), newSC.getRoleStoreConfig());
                new PublishingServiceRestarter().start();
            }
            if (((newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) || (debug != 0))
                    && (oldSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL))
            {
                new PublishingServiceRestarter().start();
            }

            // Enabling and disabling SSL on the server using the new
            // ssl/httpEnabled properties.

            if (oldSC.isSslEnabled() || newSC.isSslEnabled())
            {
                SSLManager.enableSSL(newSC.isSslEnabled(), newSC.isHttpEnabled());
            }

            this.logger.log(Level.INFO, AgsadminLogCode.SECURITY_CONFIG_UPDATE_SUCCEEDED);
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
        }

        if (AgsadminLogCode.debugMode)
        {
            debug++;
            SecurityConfig.debugFlag = debug;
        }
    }

    /**
     * Stops and restarts a service on a background thread.
     */
    public class PublishingServiceRestarter extends Thread
    {
        private static final String[] serviceStrings = decode(
                new String[] { "", "", "", "" },
                new int[] { 83, 99, 42, 38, 116 });

        @Override
        public void run()
        {
            try
            {
                List<FQServiceName> services = new ArrayList<FQServiceName>();
                services.add(new FQServiceName(serviceStrings[2], serviceStrings[0], serviceStrings[1]));
                SiteManager.getInstance().getServiceManager().stopServices(services);

                Thread.sleep(3000);

                SiteManager.getInstance().getServiceManager().startServices(services);
            }
            catch(Exception exp)
            {
                logger.debug(serviceStrings[3] + exp.getLocalizedMessage());
            }
        }
    }

    /**
     * Update the security configuration on the local node. This method gets remotely
     * called by the updateSecurityConfig&#40SecurityConfig&#41 API on all the nodes.
     * @throws AdminException problems updating the security configuration
     */
    public void updateSecurityConfigLocal() throws AdminException
    {
        try
        {
            (new WebAppConfig()).updateAndRedeployHandlers();
            this.logger.log(Level.INFO, AgsadminLogCode.SECURITY_CONFIG_UPDATE_SUCCEEDED);
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
        }
    }

    /**
     * Tests the passed in connection parameters for the user and role stores.
     * @param userStoreConfig configuration of the user store
     * @param roleStoreConfig configuration of the role store
     * @return true if configuration of both the user and role store
     * @throws AdminException if any error occurs while testing the connection with
     *             the passed in client's username and password
     */
    public boolean testIdentityStoreConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig)
            throws AdminException
    {
        try
        {
            if (userStoreConfig != null)
                IdentityStoreFactory.getUserStore(userStoreConfig);

            if (roleStoreConfig != null)
                IdentityStoreFactory.getRoleStore(roleStoreConfig);
        }
        catch (Exception e)
        {
            this.logger.debug(e.getLocalizedMessage());
            this.logger.log(Level.WARNING, AgsadminLogCode.IDENTITY_STORE_TEST_CONNECTION_FAILED, e);
            throw new AdminException(e);
        }
        return true;
    }

    /**
     * Updates the identity store management component configuration. This call
     * propagates new configuration to all the hosting server machines in the site,
     * and over all updates the current configuration details maintained by the
     * ConfigStore.
     * @param newUserStoreConfig new user store configuration.
     * @param newRoleStoreConfig new role store configuration.
     * @throws AdminException problems occuring updating the new identity store
     *             configuration.
     */
    public void updateIdentityStore(IdentityStoreConfig newUserStoreConfig, IdentityStoreConfig newRoleStoreConfig)
            throws AdminException
    {
        int debug = SecurityConfig.debugFlag;
        try
        {
            // validate the configuration parameters for identity store
            // This information must be verified before it is applied
            try
            {
                if (!testIdentityStoreConfig(newUserStoreConfig, newRoleStoreConfig))
                {
                    throw new AdminException(AgsadminLogCode.INCORRECT_IDENTITY_STORE_PARAMETERS);
                }
            }
            catch (Exception e)
            {
                throw new AdminException(AgsadminLogCode.INCORRECT_IDENTITY_STORE_PARAMETERS);
            }

            SecurityConfig security = this.getSecurityConfig();
            if (security == null)
            {
                security = new SecurityConfig();
            }

            // Encrypt the store properties prior to storage
            UserStore userStore = IdentityStoreFactory.createUserStore(newUserStoreConfig, false);
            newUserStoreConfig.setAllProperties(userStore.encrypt(newUserStoreConfig.getAllProperties()));

            RoleStore roleStore = IdentityStoreFactory.createRoleStore(newRoleStoreConfig, false);
            newRoleStoreConfig.setAllProperties(roleStore.encrypt(newRoleStoreConfig.getAllProperties()));

            // keep the previous identity store configs
            IdentityStoreConfig oldUserStoreConfig = this.configStore.getSecurityConfig().getUserStoreConfig();
            IdentityStoreConfig oldRoleStoreConfig = this.configStore.getSecurityConfig().getRoleStoreConfig();

            security.setUserStoreConfig(newUserStoreConfig);
            security.setRoleStoreConfig(newRoleStoreConfig);
            this.configStore.putSecurityConfig(security);

            // Cleanup role privileges and role permissions when the
            // role stores are different
            if (oldRoleStoreConfig.getType() != newRoleStoreConfig.getType())
            {

                // Remove the privileges assigned to roles
                try
                {
                    for (Privilege tempPriv : Privilege.values())
                    {
                        // preserve the WEBADAPTOR privileges
                        if ((tempPriv != Privilege.WEBADAPTOR) || (debug != 0))
                        {
                            String[] roles = this.configStore.getAllRolesWithPrivilege(tempPriv);
                            if ((roles != null) || (debug != 0))
                            {
                                for (String tempRoleName : roles)
                                {
                                    if ((tempRoleName != null) && (!tempRoleName.equals("") || (debug != 0)))
                                    {
                                        this.configStore.removeRolePrivilege(tempRoleName);
                                    }

                                    if (debug != 0)
                                    {
                                        break;
                                    }
                                }
                            }
                        }

                        if (debug != 0)
                        {
                            break;
                        }
                    }
                    this.logger.log(Level.INFO, AgsadminLogCode.PURGE_STALE_ROLE_PRIVILEGES_SUCCEEDED);
                }
                catch (Exception e)
                {
                    this.logger.log(Level.WARNING, AgsadminLogCode.PURGE_STALE_ROLE_PRIVILEGES_FAILED, e);
                }

                // Clean up the resource permissions of all principals except the special roles
                try
                {
                    PermissionManager prmgr = SiteManager.getInstance().getPermissionManager();
                    String[] principals = prmgr.getAllPrincipals();

                    if (principals != null)
                    {
                        for (String curPrinName : principals)
                        {
                            if ((curPrinName != null) && (!curPrinName.equals("") || (debug != 0)))
                            {
                                boolean reservedRole = false;
                                for (SpecialRoles role : SpecialRoles.values())
                                {
                                    if (role.name().equals(curPrinName))
                                    {
                                        reservedRole = true;
                                        if (debug == 0)
                                        {
                                            break;
                                        }
                                    }

                                }

                                if (!reservedRole || (debug != 0))
                                {
                                    prmgr.cleanPermission(curPrinName);
                                }
                            }

                            if (debug != 0)
                            {
                                break;
                            }
                        }
                    }

                    this.logger.log(Level.INFO, AgsadminLogCode.PURGE_STALE_ROLE_PERMISSIONS_SUCCEEDED);
                }
                catch (Exception e)
                {
                    this.logger.log(Level.WARNING, AgsadminLogCode.PURGE_STALE_ROLE_PERMISSIONS_FAILED, e);
                }

            }

            // Cleanup role membership from the old builtin role store when the
            // role store or the user store changes
            if ((oldRoleStoreConfig.getType() == IdentityStoreType.BUILTIN)
                    && ((newRoleStoreConfig.getType() != IdentityStoreType.BUILTIN)
                            || (oldUserStoreConfig.getType() != newUserStoreConfig.getType())))
            {
                try
                {
                    RoleStore oldRoleStore = IdentityStoreFactory.getRoleStore(oldRoleStoreConfig);
                    List<Role> allRoles = new ArrayList<>();
                    oldRoleStore.getAllRoles(allRoles, "", -1);

                    for (Role curRole : allRoles)
                    {
                        if ((curRole == null) && (debug == 0))
                        {
                            continue;
                        }

                        String roleName = curRole.getRolename();
                        if ((roleName == null) || (roleName.equals("") && (debug == 0)))
                        {
                            continue;
                        }

                        List<String> membership = new ArrayList<>();
                        oldRoleStore.getUsersWithinRole(roleName, membership, "", -1);
                        oldRoleStore.removeUsersFromRole(roleName, membership);

                        if (debug != 0)
                        {
                            break;
                        }
                    }

                    this.logger.log(Level.INFO, AgsadminLogCode.PURGE_STALE_BUILTIN_ROLE_MEMBERSHIP_SUCCEEDED);
                }
                catch (Exception e)
                {
                    this.logger.log(Level.WARNING, AgsadminLogCode.PURGE_STALE_BUILTIN_ROLE_MEMBERSHIP_FAILED, e);
                }
            }

            ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();

            String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);

            List<Callable<String>> idUpdateTasks = new ArrayList<Callable<String>>();
            for (ServerMachine machine : machines)
            {
                idUpdateTasks.add(new IdentityStoreUpdateTask(machine, adminToken));

                if (debug != 0)
                {
                    break;
                }
            }

            if (idUpdateTasks.size() > 0)
            {
                List<Future<String>> futures = CallableUtil.execute(idUpdateTasks, this.taskTimeout,
                        TimeUnit.MINUTES);

                // process the results: failures of unreachable machines are tolerated
                for (Future<String> future : futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch(Exception exp)
                    {
                        if (!ExceptionUtil.contains(exp, IOException.class))
                        {
                            throw new AdminException(AgsadminLogCode.ROLE_STORE_UPDATE_FAIL.message(), exp);
                        }
                    }

                    if (debug != 0)
                    {
                        break;
                    }
                }
            }

            this.logger.log(Level.INFO, AgsadminLogCode.IDENTITY_STORE_UPDATE_SUCCEEDED);
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
        }
    }

    /**
     * Update or initialize local user store and role store with the stored
     * credentials. This method is mainly called by the updateIdentityStore&#40&#41
     * API remotely on all the nodes in the site.
     * @throws AdminException if any error occurs while updating the setting for the
     *             local user and role stores.
     */
    public void updateIdentityStoreLocal() throws AdminException
    {
        try
        {
            this.refreshIdentityStores();
            (new WebAppConfig()).redeployHandlers();
            this.logger.log(Level.INFO, AgsadminLogCode.IDENTITY_STORE_UPDATE_SUCCEEDED);
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
        }
    }

    /**
     * Gets the security configuration for this server.
     * @return the security configuration for this server.
     * @throws AdminException if any error occurs while returning the current
     *             security configuration.
     */
    public SecurityConfig getSecurityConfig() throws AdminException
    {
        try
        {
            // We need to check the modified date on the config store
            // since another server could have updated the config. This
            // cache will allow us to avoid retrieving the
            // SecurityConfig from the store during every request

            long lastModified = configStore.securityConfigLastModified();

            if (lastModified > securityConfigTimestamp)
            {
                cachedSecurityConfig = this.configStore.getSecurityConfig();
                securityConfigTimestamp = lastModified;
            }

            return cachedSecurityConfig;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SECURITY_CONFIGURATION, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SECURITY_CONFIGURATION, e);
        }
    }

    /**
     * Gets the shared secret that is used by the web adaptor to uniquely identify
     * itself to the GIS server.
     * @return the shared secret that is used by the web adaptor to uniquely identify
     *         itself to the GIS server.
     * @throws AdminException if any error occurs while returning the shared secret
     *             that is used by the web adaptor to uniquely identify itself to
     *             the GIS server.
     */
    public String getWebAdaptorSharedSecret() throws AdminException
    {
        return this.configStore.getWebAdaptorConfig().getSharedKey();
    }

    /**
     * Gets and returns the user store used by the ArcGIS Server.
     * @return the user store used by the ArcGIS Server
     * @throws AdminException if the user store cannot be created
     */
    public UserStore getUserStore() throws AdminException
    {
        try
        {
            SecurityConfig securityConfig = this.getSecurityConfig();
            if ((this.userStore == null) && (securityConfig != null))
            {
                this.userStore = IdentityStoreFactory.getUserStore(securityConfig.getUserStoreConfig());
            }
            return this.userStore;
        }

        catch (Exception e)
        {
            this.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_RETURN_USERSTORE, e);
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_USERSTORE,
                    new String[] { e.getLocalizedMessage() });
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_RETURN_USERSTORE.message() + " " + e.getLocalizedMessage(), e);
        }

    }

    /**
     * Gets and returns the role store used by the ArcGIS Server.
     * @return the role store used by the ArcGIS Server.
     * @throws AdminException if the role store cannot be created
     */
    public RoleStore getRoleStore() throws AdminException
    {
        try
        {
            if (roleStore == null)
            {
                roleStore = IdentityStoreFactory.getRoleStore(this.getSecurityConfig().getRoleStoreConfig());
            }

            return this.roleStore;
        }
        catch (Exception e)
        {
            this.logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_RETURN_ROLE_STORE, e);
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_ROLE_STORE,
                    new String[] { e.getLocalizedMessage() });
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_RETURN_ROLE_STORE.message() + " " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Gets the site's super user username and returns that in plain text.
     * @return the site's super user username
     * @throws AdminException if the super user cannot be read
     */
    public String getSuperUserName() throws AdminException
    {
        return this.configStore.getSuperUser().getUsername();
    }

    /**
     * Update the superuser account on ArcGIS Server node. If the new account has a
     * different user name it replaces the stored superuser; otherwise only the
     * password of the stored superuser is updated. The key store password is
     * changed in both cases.
     * @param updatedUser a superuser
     * @throws AdminException AdminException
     */
    public void updateSuperUserAccount(User updatedUser) throws AdminException
    {
        Args.checkForNull(lookupStrings[9], updatedUser);

        User user = null;
        String oldPassword = null;
        String newPassword = null;
        try
        {
            user = this.configStore.getSuperUser();
            oldPassword = user.getPassword();
            newPassword = updatedUser.getPassword();
            if (!user.getUsername().equalsIgnoreCase(updatedUser.getUsername()))
            {
                this.configStore.putSuperUser(updatedUser);

                // update the keystore password
                if (SecurityConfig.debugFlag == 0)
                {
                    SSLManager.changeKeyStorePassword(oldPassword, newPassword);
                    return;
                }
            }

            if ((updatedUser.getPassword() != null))
            {
                user.setPassword(updatedUser.getPassword());
            }

            this.configStore.putSuperUser(user);

            // update the keystore password
            SSLManager.changeKeyStorePassword(oldPassword, user.getPassword());
        }

        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT, new String[] { e.getLocalizedMessage() });
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT, e);
        }
    }

    /**
     * Gets the secret question assigned to a user account.
     * @param userName user name of an account
     * @return secret question
     * @throws AdminException if any error occurs while returning the secret question
     *             associated with the user account.
     */
    public String getSecretQuestion(String userName) throws AdminException
    {
        Args.checkForNull(lookupStrings[9], userName);
        User user;

        try
        {
            user = this.configStore.getSuperUser();
            // if super user then return the password quest.
            if (user.getUsername().equalsIgnoreCase(userName))
            {
                return user.getSecretQuestion();
            }

            UserStore userStore = this.getUserStore();
            if (userStore.isReadOnly())
            {
                throw new AdminException(AgsadminLogCode.INVALID_RO_USER_NAME.message());
            }
            // check the user store.
            user = userStore.getUser(userName);

            // not a valid user
            if (user == null)
            {
                throw new AdminException(AgsadminLogCode.USER_NOT_ADMIN_OR_MISSING.params(userName).message());

            }

            // if secret question not modified, throw exception
            if (user.getSecretQuestion() == null)
            {
                throw new AdminException(AgsadminLogCode.SECRET_KEY_NOT_ASSIGNED.message());
            }

            return user.getSecretQuestion();
        }
        catch (AdminException adminExp)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SECRET_QUEST,
                    new String[] { adminExp.getLocalizedMessage() });
            throw adminExp;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SECRET_QUEST,
                    new String[] { e.getLocalizedMessage() });
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SECRET_QUEST, e);
        }

    }

    /**
     * Resets the password for the specified user account and stores the new password
     * in a file in the first job registry directory. If the super user account is
     * specified, this method will change the password for the super user account.
     * In all other cases, the account must have administrator or publisher
     * privileges.
     * @param userName user name of the account
     * @param secretAns answer to the security question assigned to the account
     * @throws AdminException if any error occurs while resetting the password.
     */
    public void resetUserPassword(String userName, String secretAns) throws AdminException
    {
        Args.checkForNull(lookupStrings[11], userName);
        Args.checkForNull(lookupStrings[10], secretAns);

        try
        {
            // get the directory to store the password
            File file = null;
            ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager()
                    .getAllDirectories(ServerDirectoryType.JOBREGISTRY);

            if (dirs.length == 0)
            {
                throw new AdminException(AgsadminLogCode.PWD_RESET_NO_SYS_DIR.message());
            }

            // the password file must stay inside the job registry directory
            String pwdFilePath = dirs[0].getDirectoryPath() + File.separatorChar + userName + lookupStrings[12];
            file = new File(pwdFilePath);
            File baseDir = new File(dirs[0].getDirectoryPath());
            if (!file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath()))
            {
                throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT);
            }

            // Reset the password for superuser account
            String newPassword;
            User user = this.configStore.getSuperUser();
            if (user.getUsername().equalsIgnoreCase(userName))
            {
                if (!secretAns.equalsIgnoreCase(user.getSecretAnswer()))
                {
                    throw new AdminException(AgsadminLogCode.INCORRECT_PASSWORD_QUEST_OR_ANS);
                }

                newPassword = UUID.randomUUID().toString();
                user.setPassword(newPassword);
                this.configStore.putSuperUser(user);
                SiteManager.getInstance().getClusterManager().restartAllClusters();

            }

            else
            {
                UserStore userStore = this.getUserStore();
                if (userStore.isReadOnly())
                {
                    throw new AdminException(AgsadminLogCode.INVALID_RO_USER_NAME.message());
                }

                Privilege privilege = this.computePrivilegeForUser(userName);
                if ((privilege != Privilege.ADMINISTER) && (privilege != Privilege.PUBLISH))
                {
                    throw new AdminException(AgsadminLogCode.PWD_RESET_ADM_ONLY.message());
                }

                // Reset the password
                newPassword = userStore.resetPassword(userName, secretAns);
            }

            FileUtil.writeStringToFile(file.getAbsolutePath(), newPassword, true);

            // log a message
            this.logger.log(Level.INFO, AgsadminLogCode.RESET_PASSWORD_SUCCEEDED.params(userName));
        }
        catch (AdminException adminExp)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,
                    new String[] { adminExp.getLocalizedMessage() });
            throw adminExp;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,
                    new String[] { e.getLocalizedMessage() });
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT, e);
        }

    }

    /**
     * Prefixes the AD role names with domain names and updates the privileges and
     * permissions accordingly.
     * @throws AdminException if any error occurs while prefixing the AD role names
     *             with its domain name.
     */
    public void prefixWithDomainForADRoles() throws AdminException, AGSSecurityException
    {

        int debug = SecurityConfig.debugFlag;

        if (this.getSecurityConfig().getRoleStoreConfig().getType() != IdentityStoreType.WINDOWS)
        {
            return;
        }

        List<String> noDomainRolesRoleConfig = new ArrayList<>();
        HashMap<String, String> renamedRolesMap = new HashMap<>();
        RoleStore roleStoreObj = this.getRoleStore();

        try
        {

            // Rename the permission principals to the role names found in the role
            // store; principals without a matching role are remembered.
            String[] principles = this.permissionManager.getAllPrincipals();

            if (principles != null)
            {
                for (String curPrinName : principles)
                {
                    if ((curPrinName != null) && (!curPrinName.equals("") || (debug != 0))
                            && (!curPrinName.contains("") || (debug != 0)))
                    {
                        boolean reservedRole = false;
                        for (SpecialRoles role : SpecialRoles.values())
                        {
                            if (role.name().equals(curPrinName))
                            {
                                reservedRole = true;
                                if (debug == 0)
                                {
                                    break;
                                }
                            }

                        }

                        if (!(reservedRole && (debug == 0)) && !renamedRolesMap.containsKey(curPrinName)
                                && !noDomainRolesRoleConfig.contains(curPrinName))
                        {
                            Role role = roleStoreObj.getRole(curPrinName);

                            // the role is found in the role store
                            if ((role != null) && !(role.getRolename().equals("")))
                            {
                                renamedRolesMap.put(curPrinName, role.getRolename());
                            }
                            else
                            {
                                // no matching role exists in the role store
                                noDomainRolesRoleConfig.add(curPrinName);
                            }
                        }
                    }

                    if (debug != 0)
                    {
                        break;
                    }
                }

                // Update all the permissions with the renamed roles.
                this.permissionManager.renamePrincipals(renamedRolesMap);

            }

            // Move the privileges assigned to roles to the renamed roles.
            for (Privilege priv : Privilege.values())
            {
                // preserve the WEBADAPTOR privileges
                if ((!priv.equals(Privilege.WEBADAPTOR)) || (debug != 0))
                {
                    String[] roles = this.getConfigStore().getAllRolesWithPrivilege(priv);

                    for (String roleName : roles)
                    {
                        if (!roleName.contains("") || (debug != 0))
                        {
                            boolean reservedRole = false;
                            for (SpecialRoles role : SpecialRoles.values())
                            {
                                if (role.name().equals(roleName))
                                {
                                    reservedRole = true;
                                    if (debug == 0)
                                    {
                                        break;
                                    }
                                }

                            }

                            if (!(reservedRole && (debug == 0))
                                    && !(noDomainRolesRoleConfig.contains(roleName) && (debug == 0)))
                            {
                                String rolename = null;

                                // check in already renamed role before going to get the role.
                                if (renamedRolesMap.containsKey(roleName))
                                {
                                    rolename = renamedRolesMap.get(roleName);
                                }

                                else
                                {

                                    Role role = roleStoreObj.getRole(roleName);
                                    // the role is found in the role store
                                    if ((role != null) && !(role.getRolename().equals("")))
                                    {
                                        rolename = role.getRolename();
                                    }
                                }

                                if (rolename != null)
                                {
                                    this.assignPrivilege(rolename, priv);
                                    this.removePrivilege(roleName);
                                }
                            }
                        }

                        if (debug != 0)
                        {
                            break;
                        }
                    }
                }

                if (debug != 0)
                {
                    break;
                }
            }

            this.logger.log(Level.INFO, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_SUCCEEDED);
        }

        catch (AdminException adminExp)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_FAILED,
                    new String[] { adminExp.getLocalizedMessage() });
            throw adminExp;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_FAILED,
                    new String[] { e.getLocalizedMessage() });
            throw new AdminException(AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_FAILED, e);
        }
        finally
        {
            if (noDomainRolesRoleConfig != null)
            {
                noDomainRolesRoleConfig.clear();
            }

            if (renamedRolesMap != null)
            {
                renamedRolesMap.clear();
            }
        }
    }

    /**
     * Prepends the domain name for the user names operating in active directory
     * environment and assigned to roles in built-in role store. Also, updates the
     * permissions for the user resources.
     * @throws AdminException if the role assignments cannot be updated
     * @throws AGSSecurityException if a security error occurs
     */
    public void prefixWithDomainForADUsers() throws AdminException, AGSSecurityException
    {

        int debug = SecurityConfig.debugFlag;

        SecurityConfig securityConfig = this.getSecurityConfig();

        // only applies when the user store is active directory and the role store
        // is builtin

        if ((securityConfig.getUserStoreConfig().getType() != IdentityStoreType.WINDOWS)
                || (securityConfig.getRoleStoreConfig().getType() != IdentityStoreType.BUILTIN))
        {
            return;
        }

        try
        {
            RoleStore roleStore = this.getRoleStore();
            UserStore userStore = this.getUserStore();

            List<Role> roles = new ArrayList<>();
            roleStore.getAllRoles(roles, "", -1);

            List<String> doneUserNames = new ArrayList<>();

            for (Role role : roles)
            {
                List<String> userNames = new ArrayList<>();
                roleStore.getUsersWithinRole(role.getRolename(), userNames, "", -1);

                for (String username : userNames)
                {

                    if (username.contains("") && (debug == 0))
                        continue;

                    // this user was already processed
                    if (doneUserNames.contains(username) && (debug == 0))
                        continue;

                    List<String> userTagetRoles = new ArrayList<>();
                    roleStore.getRolesForUser(username, userTagetRoles, "", -1);

                    // again search in the userstore for the upgraded username
                    User user = userStore.getUser(username);
                    String modifiedUserName = null;

                    // the user is found in the identity store
                    if ((user != null) && !(user.getUsername().equals("")))
                    {
                        modifiedUserName = user.getUsername();
                        roleStore.removeRoles(username, userTagetRoles);
                        roleStore.assignRoles(modifiedUserName, userTagetRoles);
                    }

                    doneUserNames.add(username);

                    if (debug != 0)
                    {
                        break;
                    }
                }

                if (debug != 0)
                {
                    break;
                }

            }

            this.logger.log(Level.INFO, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_SUCCEEDED);
        }
        catch (AdminException adminExp)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_FAILED,
                    new String[] { adminExp.getLocalizedMessage() });
            throw adminExp;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_FAILED,
                    new String[] { e.getLocalizedMessage() });
            throw new AdminException(AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_FAILED, e);
        }
    }

    private class IdentityStoreUpdateTask implements Callable<String>
    {
        private ServerMachine machine = null;

        private String adminToken = null;

        public IdentityStoreUpdateTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine, adminToken);

            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call() throws Exception
        {
            AdminClient client = new AdminClient(this.machine.getAdminURL(), this.adminToken);

            try
            {
                client.updateIdentityStoreLocal();
            }
            catch (AdminClientException exp)
            {
                if (ExceptionUtil.contains(exp, IOException.class))
                {
                    serverMachineManager.setSynchronizeFlag(true, this.machine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(this.machine.getMachineName()));
                }

                throw exp;
            }

            return this.machine.getMachineName();
        }
    }

    private class SecurityConfigUpdateTask implements Callable<String>
    {
        private ServerMachine machine = null;

        private String adminToken = null;

        public SecurityConfigUpdateTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine, adminToken);

            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call() throws Exception
        {
            AdminClient client = new AdminClient(this.machine.getAdminURL(), this.adminToken);

            try
            {
                client.updateSecurityConfigLocal();
            }
            catch (AdminClientException exp)
            {
                if (ExceptionUtil.contains(exp, IOException.class))
                {
                    serverMachineManager.setSynchronizeFlag(true, this.machine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(this.machine.getMachineName()));
                }

                throw exp;
            }

            return this.machine.getMachineName();
        }
    }

    private class TokenConfigUpdateTask implements Callable<String>
    {
        private ServerMachine machine = null;

        private String adminToken = null;

        public TokenConfigUpdateTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine, adminToken);

            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call() throws Exception
        {
            AdminClient client = new AdminClient(this.machine.getAdminURL(), this.adminToken);

            try
            {
                client.updateTokenConfigLocal();
            }
            catch (AdminClientException exp)
            {
                if (ExceptionUtil.contains(exp, IOException.class))
                {
                    serverMachineManager.setSynchronizeFlag(true, this.machine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(this.machine.getMachineName()));
                }

                throw exp;
            }

            return this.machine.getMachineName();
        }
    }
}
