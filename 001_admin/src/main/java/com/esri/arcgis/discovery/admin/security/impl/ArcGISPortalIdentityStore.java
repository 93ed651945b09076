/*
 * Exposes an ArcGISPortal through the UserStore and RoleStore interfaces. initialize requires a
 * non-null property map, builds the portal from it and probes the connection; the portal-backed
 * methods dereference the portal field, so they need initialize first. Role queries, token
 * validation and URL and mode lookups are forwarded to the portal. getRolesForUser and authorize
 * pass the caller's token and referrer under the same two request-property keys. The store reports
 * itself read-only and validateUser returns false for any credentials.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISPortalIdentityStore implements UserStore, RoleStore {
    /**
     * Null until initialize assigns it; every delegating method below throws NullPointerException
     * if it is called earlier.
     */
    ArcGISPortal portal = null;
    private Logger logger = LoggerFactory.getAdminLogger();
    private static final String[] strings;

    // Strings are stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = { "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 101;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 112;
                        break;
                    case 3:
                        key = 119;
                        break;
                    default:
                        key = 83;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
    }

    @Override
    public void initialize(Map<String, String> props) throws AGSSecurityException {
        // A null map is rejected before any portal is built, so portal stays null.
        if(props ==null)throw new AGSSecurityException(strings[4]);
        this.portal = ArcGISPortal.getArcGISPortal(props);
        // The result is ignored; testConnection returns true on every path, so a failed probe
        // never stops initialization.
        testConnection(props);
    }

    @Override
    public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
        // A failed connection is only logged; the store is reported as usable.
        try {
            try {
                if (this.portal != null){
                    // When portal is null the probe is skipped and the method still reports
                    // success.
                    this.portal.testConnection(null, null);
                }
                return true;
            } catch (Exception ex) {
                // Only the log code is recorded; the exception itself is not passed to the logger.
                this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CONNECT_TO_PORTAL_SERVER, new String[0]);
                return true;
            }
        } catch (Throwable t) {
            return true;
        }
    }

    @Override
    public void addUser(User user) throws AGSSecurityException {
  
    }

    @Override
    public void changePassword(String user, String oldpasswd, String newpasswd) throws AGSSecurityException {
        
    }

    @Override
    public void changeSecretQuestion(String user, String password, String question, String answer) throws AGSSecurityException {
        
    }

    @Override
    public Map<String, String> decrypt(Map<String, String> encryptedProps) throws AGSSecurityException {
        // Properties pass through unchanged in both directions; encrypt below also returns its
        // argument.
        return encryptedProps;
    }

    @Override
    public void deleteUser(String user) throws AGSSecurityException {
        
    }

    @Override
    public Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException {
        return properties;
    }

    @Override
    public boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        return false;
    }

    @Override
    public boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
        return false;
    }

    @Override
    public long getTotalUsers() throws AGSSecurityException {
        return 0;
    }

    @Override
    public User getUser(String user) throws AGSSecurityException {
        return new User("");
    }

    @Override
    public boolean isReadOnly() throws AGSSecurityException {
        // Reports true, so callers see this store as one whose users cannot be changed through it.
        return true;
    }

    @Override
    public String resetPassword(String username, String answer) throws AGSSecurityException {
        return null;
    }

    @Override
    public void updateUser(User user) throws AGSSecurityException {
    
    }

    @Override
    public boolean validateUser(String user, String passwd) throws AGSSecurityException {
        // Returns false for any user name and password.
        return false;
    }

    @Override
    public void addRole(Role role) throws AGSSecurityException {
    
    }

    @Override
    public void addUsersToRole(String role, List<String> users) throws AGSSecurityException {
    
    }

    @Override
    public void assignRoles(String user, List<String> rolesToAdd) throws AGSSecurityException {
    
    }

    @Override
    public void deleteRole(String role) throws AGSSecurityException {
    
    }

    @Override
    public boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        // The portal fills the caller's list; the return value is false whatever was added. The
        // paged overload below works the same way.
        this.portal.getAllRoles(roles, filter, maxCount);
        return false;
    }

    @Override
    public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
        this.portal.getAllRoles(roles, startIndex, pageSize);
        return false;
    }

    @Override
    public Role getRole(String role) throws AGSSecurityException {
        return this.portal.getRole(role);
    }

    @Override
    public boolean getRolesForUser(String user, List<String> roles, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        // The user argument, filter and maxCount are not used. Roles come from the token and
        // referrer of the current request context, and with no context the list is left untouched.
        AdminOperationContext operationContext = AdminOperationContextManager.getContext();
        if (operationContext == null)
            return false;
        String token = operationContext.getAllRequestProperties().get(strings[3]);
        String referrer = operationContext.getAllRequestProperties().get(strings[0]);
        // addAll appends, so entries already in the list stay and duplicates are possible.
        roles.addAll(this.portal.getRolesForUser(token, referrer));
        return false;
    }

    @Override
    public long getTotalRoles() throws AGSSecurityException {
        return this.portal.getTotalRoles();
    }

    @Override
    public boolean getUsersWithinRole(String role, List<String> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        return false;
    }

    @Override
    public void removeRoles(String user, List<String> rolesToRemove) throws AGSSecurityException {
        
    }

    @Override
    public void removeUsersFromRole(String role, List<String> users) throws AGSSecurityException {
        
    }

    @Override
    public void updateRole(Role role) throws AGSSecurityException {
         
    }
    public TokenParams validateToken(String token, String referrer) throws IllegalArgumentException, AGSSecurityException {
        // The referrer goes to the portal along with the token for its validation.
        return this.portal.validateToken(token, referrer);
       }

       public boolean authorize(String encryptedTokenString, String referrer, String username, List<String> roles, Resource resource, String operation) throws AGSSecurityException { 
          try {
             boolean result = false;
              // username and operation are not used. A null roles list throws NullPointerException
              // on the contains checks.
              ServiceManager sm = SiteManager.getInstance().getServiceManager();
              // A holder of either role is allowed right away, with no per-service check, unless
              // the portal authorizes through federation.
              if (roles.contains(strings[2]) || roles.contains(strings[1]))
                  if(!this.portal.isAuthorizeUsingFederation()) return true;
              // The token and referrer go under the same keys that getRolesForUser reads from the
              // request context.
              Map<String,String> requestProps = new HashMap<String, String>();
              requestProps.put(strings[3],encryptedTokenString);
              requestProps.put(strings[0],referrer);
              // Access is granted when the ServiceManager can resolve the service in federated
              // mode with ACCESS privilege for this token; a null result means denied.
              result = sm.getServiceInFederatedMode(resource.getFolderName(), resource.getServiceName(), resource.getServiceType(), Privilege.ACCESS, requestProps) != null;
              return result;
             } catch(AdminException ex){
                 // Service lookup failures surface as AGSSecurityException with the AdminException
                 // as cause.
                 throw new AGSSecurityException(ex);
             }
                   
          }
      
       public String getTokenServiceUrl() {
           // This getter and the three below read straight from the portal, so they also need
           // initialize first.
           return this.portal.getTokenServiceUrl();
       }
       
       public String getOwningSystemUrl() {
           return this.portal.getOwningSystemUrl();
       }
       
       public ArcGISPortalMode getPortalMode() {
           return this.portal.getPortalMode();
       }
       
       public boolean isAuthorizeUsingFederation() {
           return this.portal.isAuthorizeUsingFederation();
       }  
}
