/*
 * Part of the security server stand-in (the OpenAM-based security server is a sign-in
 * service and is not rebuilt): the authorization providers the agents are handed through
 * /authorizationProviderFactoryConfig.properties. Decisions come from the role permissions
 * per secure object of the stand-in's data; the members the agent does not call throw
 * UnsupportedOperationException.
 */
package standin.securityserver;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.acegisecurity.AccessDeniedException;
import org.acegisecurity.AccessDecisionManager;
import org.acegisecurity.Authentication;
import org.acegisecurity.ConfigAttribute;
import org.acegisecurity.ConfigAttributeDefinition;
import org.acegisecurity.GrantedAuthority;

import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SmgrAuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

/**
 * Authorization decisions of the security server stand-in. A requirement is a comma separated
 * list of roles (ROLE_...) and permissions; a permission is granted when its values hold "allow".
 */
public class AuthorizationProvider implements AccessDecisionManager, SmgrAuthorizationDecisionManager {

    private static final String ALLOW = "allow";
    private static final String ROLE_PREFIX = "ROLE_";
    /** The agent's thread-local secure object (002_accesscontrol), read by name. */
    private static final String SECURE_OBJECT_CONTEXT =
            "com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext";

    private final SecurityServerData data = SecurityServerData.getInstance();
    private final SsoProvider ssoProvider = new SsoProvider();

    /**
     * Passes when the authentication holds any of the attributes or the current user is granted one.
     */
    public void decide(Authentication authentication, Object object, ConfigAttributeDefinition config)
            throws AccessDeniedException {
        // With no attributes the request passes without asking anything, and a request passes as
        // soon as one attribute matches a granted authority or is granted by the data; every
        // attribute is treated this way, not just ROLE_ ones as Acegi's RoleVoter would.
        if (null == config || 0 == config.size()) {
            return;
        }
        for (Iterator<?> attributes = config.getConfigAttributes(); attributes.hasNext();) {
            String attribute = ((ConfigAttribute) attributes.next()).getAttribute();
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                if (authority.getAuthority().equals(attribute)) {
                    return;
                }
            }
            if (null != attribute && isAnyGranted(attribute)) {
                return;
            }
        }
        throw new AccessDeniedException("Access is denied");
    }

    public boolean supports(ConfigAttribute attribute) {
        // Always true, unlike an Acegi AccessDecisionManager that reports only the attributes it
        // can decide; the security interceptor's start-up check of its attribute definitions
        // therefore never rejects an attribute here.
        return true;
    }

    public boolean supports(Class clazz) {
        // Always true, so the security interceptor's start-up check accepts every kind of secure
        // object, whereas Acegi's managers answer from their voters.
        return true;
    }

    public Map<String, Set<String>> getDecisions(SsoAuthenticationContext ssoContext, String securityDomain) {
        return data.getDecisions(ssoContext.getRoles(), securityDomain);
    }

    /** The decisions of another user, the third argument (as the agent calls it). */
    public Map<String, Set<String>> getDecisions(SsoAuthenticationContext ssoContext, String securityDomain,
            String userIdToQuery) {
        return data.getDecisions(data.getRoles(userIdToQuery), securityDomain);
    }

    /** The decisions of the current user on the current secure object. */
    public Map<String, Set<String>> getDecisions() {
        SsoAuthenticationContext context = ssoProvider.getCurrentContext();
        return null == context ? new TreeMap<String, Set<String>>()
                : data.getDecisions(context.getRoles(), getCurrentSecureObject());
    }

    public boolean isAllGranted(String operationName) {
        SsoAuthenticationContext context = ssoProvider.getCurrentContext();
        return null != context && isGranted(context.getRoles(), getCurrentSecureObject(), operationName, true);
    }

    public boolean isAnyGranted(String operationName) {
        SsoAuthenticationContext context = ssoProvider.getCurrentContext();
        return null != context && isGranted(context.getRoles(), getCurrentSecureObject(), operationName, false);
    }

    public boolean isAnyGranted(SsoAuthenticationContext ssoContext, String securityDomain, String operationName) {
        return null != ssoContext && isGranted(ssoContext.getRoles(), securityDomain, operationName, false);
    }

    /** Whether another user, the fourth argument (as the agent calls it), is granted any of the operations. */
    public boolean isAnyGranted(SsoAuthenticationContext ssoContext, String securityDomain, String operationName,
            String userIdToQuery) {
        return isGranted(data.getRoles(userIdToQuery), securityDomain, operationName, false);
    }

    /**
     * Example: with requirements "view, edit" and all false, the first requirement that is granted
     * returns true at once; with all true, the first one not granted returns false, and if the
     * loop ends the result equals all.
     */
    private boolean isGranted(Collection<String> roles, String secureObject, String requirements, boolean all) {
        Map<String, Set<String>> decisions = data.getDecisions(roles, secureObject);
        for (String requirement : requirements.split(",")) {
            String name = requirement.trim();
            boolean granted = name.startsWith(ROLE_PREFIX) ? roles.contains(name)
                    : null != decisions.get(name) && decisions.get(name).contains(ALLOW);
            if (granted != all) {
                return granted;
            }
        }
        return all;
    }

    /**
     * Any failure to load or call the agent's class gives null, which getDecisions in the data
     * then reads as all secure objects.
     */
    private static String getCurrentSecureObject() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (String) Class.forName(SECURE_OBJECT_CONTEXT, true,
                    null == loader ? AuthorizationProvider.class.getClassLoader() : loader)
                    .getMethod("getSecureObjectId").invoke(null);
        } catch (Exception notDeployed) {
            return null;
        }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not offered by the security server stand-in");
    }

    public Map<String, Set<String>> getDecisions(String ssoId) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsInContext(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsInContext(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType, String secureObjectId) {
        throw unsupported();
    }

    public Map<String, Boolean> getBooleanDecisions(SsoAuthenticationContext ssoContext, String securityDomain) {
        throw unsupported();
    }

    public Map<String, Boolean> getBooleanDecisions(SsoAuthenticationContext ssoContext, String securityDomain, Set<String> permissions) {
        throw unsupported();
    }

    public List<String> getAllowedPermissions(SsoAuthenticationContext ssoContext, String securityDomain) {
        throw unsupported();
    }

    public List<String> getAllowedPermissions() {
        throw unsupported();
    }

    public List<String> getAllowedPermissions(String resourceTypeName) {
        throw unsupported();
    }

    public boolean isAllGranted(SsoAuthenticationContext ssoContext, String securityDomain, String operationName) {
        throw unsupported();
    }

    public boolean isAllGranted(SsoAuthenticationContext ssoContext, String domain, String resourceType, String securityOperationId) {
        throw unsupported();
    }

    public boolean isAllGranted(String resourceType, String securityOperationId) {
        throw unsupported();
    }

    public boolean isAnyGranted(String resourceType, String securityOperationId) {
        throw unsupported();
    }

    public boolean isAnyGrantedOnGroup(String operationName, String clazz, String id) {
        throw unsupported();
    }

    public Set<String> getSecureObjectsToSee(Map<String, String> attributes) {
        throw unsupported();
    }

    public Set<String> getSecureObjectsToSee(SsoAuthenticationContext ssoContext, Map<String, String> attributes) {
        throw unsupported();
    }

    public Set<String> getSecureObjectsToSee(String resourceType) {
        throw unsupported();
    }

    public Set<String> getSecureObjectsToSee(String resourceType, Object maxNumberObjectIds) {
        throw unsupported();
    }

    public Set<String> getSecureObjectsToSee(List<String> roles, String resourceType) {
        throw unsupported();
    }

    public Set<String> getSecureObjectsToSee(List<String> roles, String resourceType, Object maxNumberObjectIds) {
        throw unsupported();
    }

    public List<String> getResourceTypeNames(String application) {
        throw unsupported();
    }

    public List<String> getSecureObjectPolicyNames(String resourceType, PolicyType policyType) {
        throw unsupported();
    }

    public Map<String, List<String>> getAssignedRoleNames(String userName) {
        throw unsupported();
    }

    public Map<String, Set<String>> getOpPermissions(String application, String clazz) {
        throw unsupported();
    }

    public Map<String, Set<String>> getOpPermissionsForRole(String permMapName) {
        throw unsupported();
    }

    public Map<String, Set<String>> getAllPermissionsPerResTypeForUser(String userName, String clazz) {
        throw unsupported();
    }

    public List<String> getAllAllowedPermissionsPerResourceTypeForUser(String userName) {
        throw unsupported();
    }

    public Map<String, List<String>> getAllAllowedPermissionsPerResourceTypeForUser(List<String> users) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsPerResourceTypeForUser(String userName) {
        throw unsupported();
    }

    public Map<String, Set<String>> getAllPermissionsPerResourceType(String resourceType) {
        throw unsupported();
    }

    public void cleanupSsoContextCache(String ssoId) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsForSection(SsoAuthenticationContext ssoContext, String securityDomain, String sectionName) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsForSection(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType, String sectionName) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsInContextForSection(SsoAuthenticationContext ssoContext, String companyName, String resourceType, String sectionName) {
        throw unsupported();
    }

    public Map<String, Set<String>> getDecisionsInContextForSection(SsoAuthenticationContext ssoContext, String companyName, String resourceType, String secureObjectId, String sectionName) {
        throw unsupported();
    }

    public boolean isSecurityAdministrationAllowed(SsoAuthenticationContext ssoContext) {
        throw unsupported();
    }

    public AuthorizationDecisionManager getDelegate() {
        throw unsupported();
    }

    public boolean isAllGranted(String resourceType, String operationName, String secureObject) {
        throw unsupported();
    }

    public boolean isAnyGranted(String resourceType, String operationName, String secureObject) {
        throw unsupported();
    }
}
