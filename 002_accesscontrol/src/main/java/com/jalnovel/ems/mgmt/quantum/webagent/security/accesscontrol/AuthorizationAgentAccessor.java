package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

import java.security.Policy;
import java.util.Map;
import java.util.Set;

import org.acegisecurity.AccessDecisionManager;

/**
 * This will act as main provider of the authorization service
 * 
 * 
 */

public class AuthorizationAgentAccessor {

    public final static String PERM_QUANTUM_SECURITY_ADMIN = "PERM_QuantumSecurityAdmin";

    public final static String PERM_QUANTUM_SECURITY_AUDITOR = "PERM_QuantumSecurityAuditor";

    public final static String SECURE_OBJECT_QUANTUM = "com.jalnovel.ems.Quantum/quantum";

    public final static String PERM_TENANT_ADMIN = "PERM_viewDashboard";
    /**
     * frame work securable object
     */
    public final static String SECURE_OBJECT_FOR_FRAMEWORK = "com.jaltatia.ems.coreSmgr/*";

    
    // end of secure object list   
    @UniversalFactory
    private AccessDecisionManager accessDecisionManager;

    @UniversalFactory
    private AuthorizationDecisionManager authorizationDecisionManager;

    @UniversalFactory
    private SmgrAuthorizationDecisionManager smgrAuthorizationDecisionManager;

    @UniversalFactory
    private Policy quantumJaccPolicy;

    public AuthorizationAgentAccessor() {
        new InterceptorSupport("/authorizationProviderFactoryConfig.properties")
            .inject(this);
    }

    /**
     * 
     * @return the Acegi framework Access Decision Manager.
     */
    public AccessDecisionManager getAccessDecisionManager() {
        return accessDecisionManager;
    }

    /**
     * @return the AuthorizationDecisionManager that control the security
     *         decision making.
     */
    public AuthorizationDecisionManager getAuthorizationDecisionManager() {
        return authorizationDecisionManager;
    }

    /**
     * @return the SmgrAuthorizationDecisionManager that provide Tenant based
     *         role checking.
     */
    public SmgrAuthorizationDecisionManager getSmgrAuthorizationDecisionManager() {
        return smgrAuthorizationDecisionManager;
    }

    /**
     * @return the quantumJaccPolicy
     */
    public Policy getQuantumJaccPolicy() {
        return quantumJaccPolicy;
    }

    /**
     * check if user can perform security administration
     * 
     * @param ssoContext
     * @return
     */
    public boolean isSecurityAdministrationAllowed(
        SsoAuthenticationContext ssoContext) {

        // Holding the auditor permission vetoes administration. A user granted both
        // PERM_QuantumSecurityAdmin and PERM_QuantumSecurityAuditor gets false.
        return getAuthorizationDecisionManager().isAnyGranted(ssoContext,
            SECURE_OBJECT_QUANTUM, PERM_QUANTUM_SECURITY_ADMIN)
            && !getAuthorizationDecisionManager().isAnyGranted(ssoContext,
                SECURE_OBJECT_QUANTUM, PERM_QUANTUM_SECURITY_AUDITOR);
    }

    /**
     * check if user can perform security administration
     * 
     * @param ssoContext
     * @param userId
     * @return
     */
    public boolean isSecurityAdministrationAllowed(
        SsoAuthenticationContext ssoContext, String userId) {
        // Same admin-without-auditor rule, evaluated for the given userId.
        return getAuthorizationDecisionManager().isAnyGranted(ssoContext,
            SECURE_OBJECT_QUANTUM, PERM_QUANTUM_SECURITY_ADMIN, userId)
            && !getAuthorizationDecisionManager().isAnyGranted(ssoContext,
                SECURE_OBJECT_QUANTUM, PERM_QUANTUM_SECURITY_AUDITOR,
                userId);
    }

    /**
     * check if current logon user is tenant admin
     * 
     * @return
     */
    public boolean isTenantAdmin() {
        // Uses the SSO context returned by SsoAgentAccessor. A null context yields false in the
        // overload below.
        SsoAuthenticationContext ssoContext =
            SsoAgentAccessor.getSsoContext();
        return isTenantAdmin(ssoContext);
    }

    /**
     * check if given user is tenant admin
     * 
     * @param ssoContext
     * @return
     */
    public boolean isTenantAdmin(SsoAuthenticationContext ssoContext) {
        // With no SSO context the user is not a tenant admin, and the decision manager is never
        // asked.
        if (null == ssoContext) {
            return false;
        }
        // Decisions are keyed by permission name and fetched for the framework secure object, not
        // the Quantum one.
        Map<String, Set<String>> decisions =
            getAuthorizationDecisionManager().getDecisions(ssoContext,
                SECURE_OBJECT_FOR_FRAMEWORK);
        return isTenantAdmin(decisions);
    }

    /**
     * check if given user is tenant admin
     * 
     * @param ssoContext
     * @param userId
     * @return
     */
    public boolean isTenantAdmin(SsoAuthenticationContext ssoContext,
        String userId) {
        Map<String, Set<String>> decisions =
            getAuthorizationDecisionManager().getDecisions(ssoContext,
                SECURE_OBJECT_FOR_FRAMEWORK, userId);
        return isTenantAdmin(decisions);
    }

    /**
     * check this user is Tenant admin
     * 
     * @param decisions
     * @return
     */
    private boolean isTenantAdmin(Map<String, Set<String>> decisions){
        boolean tenantAdmin = false;
        Set<String> permissionDecisions = null;
        // A null or empty map, a missing PERM_TENANT_ADMIN entry, or an empty value set all give
        // false.
        if (null != decisions
            && !decisions.isEmpty()
            && null != (permissionDecisions =
                decisions.get(AuthorizationAgentAccessor.PERM_TENANT_ADMIN))
            && !permissionDecisions.isEmpty()) {
            // Only the first value the set's iterator yields is compared, case-sensitively, to
            // "allow". With several values, the result follows the set's iteration order.
            tenantAdmin =
                "allow".equals(permissionDecisions.iterator().next());
        }
        return tenantAdmin;
    }
}
