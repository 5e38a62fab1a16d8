package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

import java.util.Map;
import java.util.Set;

/**
 * Adds section-scoped decision lookups and three-String grant checks to the base contract. Every
 * base method must still be implemented alongside them.
 */
public interface SmgrAuthorizationDecisionManager extends AuthorizationDecisionManager {
    /**
     * Obtain the permissions granted to the currently logged in user in the
     * context of the application specified by the security domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param sectionName
     *            the Presentation Framework section name
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply
     *         to as values.
     */
    Map<String, Set<String>> getDecisionsForSection(SsoAuthenticationContext ssoContext, String securityDomain, String sectionName);
    
    /**
     * Obtain the permissions granted to the currently logged in user for the
     * give resource in the context of the application specified by the security
     * domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the name of the resource type whose operations are in question.
     * @param sectionName
     *            the Presentation Framework section name
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply
     *         to as values.
     */
    Map<String, Set<String>> getDecisionsForSection(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType, String sectionName);

    /**
     * Obtain the permissions granted to the currently logged in user for the
     * give resource in the context of the application specified by the security
     * domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param companyName
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the name of the resource type whose operations are in question.
     * @param sectionName
     *            the Presentation Framework section name
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply
     *         to as values.
     */
    Map<String, Set<String>> getDecisionsInContextForSection(SsoAuthenticationContext ssoContext, String companyName, String resourceType,
        String sectionName);

    /**
     * Obtain the permissions granted to the currently logged in user for the
     * give resource in the context of the application specified by the security
     * domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param companyName
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the name of the resource type whose operations are in question.
     * @param secureObjectId
     *            the secure object identifier. This is the identifier of the
     *            particular secure object whose permissions are in question.
     * @param sectionName
     *            the Presentation Framework section name
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply
     *         to as values.
     */
    Map<String, Set<String>> getDecisionsInContextForSection(SsoAuthenticationContext ssoContext, String companyName, String resourceType,
        String secureObjectId, String sectionName);
    
    /**
     * Takes the context explicitly, unlike the thread-bound checks, so it can be asked about a
     * user other than the one on the current thread.
     */
    boolean isSecurityAdministrationAllowed(SsoAuthenticationContext ssoContext);

    /**
     * The delegate is typed as the base interface, so only base methods can be reached through it.
     * Casting it back to this interface is not guaranteed to succeed.
     */
    AuthorizationDecisionManager getDelegate();
    
    /**
     * The argument order is resourceType, operationName, secureObject. All three are Strings, so a
     * swapped order still compiles, and isAnyGrantedOnGroup puts operationName first instead.
     */
    boolean isAllGranted(String resourceType, String operationName, String secureObject);
    
    /**
     * Uses the same argument order as the isAllGranted above. It differs from the base
     * isAnyGranted(resourceType, securityOperationId) only by the trailing secureObject.
     */
    boolean isAnyGranted(String resourceType, String operationName, String secureObject);
}
