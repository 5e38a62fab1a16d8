package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A common interface used by security service and agent to call
 * Authorization Decision Manager served by various security servers such as
 * jAAS, SiteMinder Web Agent. This interface could be enhanced in the
 * future. There can be multiple instances of different authentication technology
 * such as JAAS, REST, SOAP. This interface is for standardizing the APIs.
 * All the users must only see this interface and stay
 * away from any technology specific interface or implementation.
 */
public interface AuthorizationDecisionManager {
    
    /**
     * Fields of an interface are implicitly public static final, so each ThreadLocal here is one
     * JVM-wide instance shared by every implementation; only the value is per thread. Nothing here
     * sets them, so get() yields null on a thread that never called set(). Read them as
     * Boolean.TRUE.equals(X.get()), because unboxing a null Boolean throws NullPointerException. A
     * value set on a pooled request thread stays there for the next task until remove() is called,
     * so set it in a try block and remove it in finally.
     */
    ThreadLocal<Boolean> IS_RESOURCE_CONTEXT_BASED_DECISION = new ThreadLocal<Boolean>();
    
    /**
     * The same rules as the flag above apply: unset means null, not false. Setting and removing
     * are separate calls, so a nested call that removes this flag also clears it for its caller.
     * Code that may run inside another flagged call should save the previous value and restore it
     * rather than remove it.
     */
    ThreadLocal<Boolean> IS_AUTHZ_CALLBACK = new ThreadLocal<Boolean>();
    
    /**
     * This flag is independent of the other two, and a thread can hold any combination of them at
     * once. No code may treat one being set as meaning another is cleared.
     */
    ThreadLocal<Boolean> IS_PROXY_POLICY_EVALUATION = new ThreadLocal<Boolean>();
    
    /**
     * Passed to getSecureObjectPolicyNames to select which policies are listed. valueOf matches
     * constant names exactly and case-sensitively, and throws IllegalArgumentException for any
     * other string, so an externally supplied name must be checked before conversion.
     */
    enum PolicyType {
        
        /**
         * UNDEFINED is declared first, so it has ordinal 0 and sorts lowest in compareTo, EnumSet
         * and EnumMap. Inserting a constant ahead of an existing one shifts every later ordinal,
         * which matters to anything that stores ordinal() instead of name().
         */
        UNDEFINED, 
        /* reserved for the default secure object policy */
        ELEMENTTYPE, 
        /* reserved for secure object policy type */
        GROUP, 
        RESOURCE, 
        /**
         * ALL is a single constant like the others, not a set of them. A switch over PolicyType
         * must handle it explicitly, and EnumSet.allOf(PolicyType.class) includes both UNDEFINED
         * and ALL.
         */
        ALL
        
    }
    
    /**
     * Obtain the permissions of the subject mapped by the specified ssoToken
     * and securityDomain.
     * 
     * @param ssoContext
     *            a context for the given user.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply to
     *         as values.
     */
    Map<String, Set<String>> getDecisions(SsoAuthenticationContext ssoContext, String securityDomain);
    
    /**
     * Obtain the permissions of the AG user (assumed to be on the ThreadLocal)
     * and the default security domain.
     * 
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply to
     *         as values.
     */
    Map<String, Set<String>> getDecisions();
    
    /**
     * Obtain the permissions for the subject mapped by the specified ssoToken and
     * the default security domain.
     * 
     * @param ssoId
     *            the user's SSO ID.
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply to
     *         as values.
     */
    Map<String, Set<String>> getDecisions(String ssoId);
    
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
     *            the resourceType name.
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply to
     *         as values.
     */
    Map<String, Set<String>> getDecisions(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType); 
    
    /**
     * Obtain the permissions granted to the currently logged in user for the
     * give resource and context in the application specified by the security
     * domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the resourceType name.
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply to
     *         as values.
     */
    Map<String, Set<String>> getDecisionsInContext(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType);
    
    /**
     * Obtain the permissions granted to the currently logged in user for the
     * give resource and context in the application specified by the security
     * domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the name of the resource type whose operations are in question.
     * @param secureObjectId
     *            the secure object identifier. This is the identifier of the
     *            particular secure object whose permissions are in question.
     * @return a map containing permission name as keys and set of string
     *         representations of the securityTypes that these permissions apply to
     *         as values.
     */
    Map<String, Set<String>> getDecisionsInContext(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType, String secureObjectId);
    
    /**
     * Obtain whether the currently logged in user is granted the operations
     * in the context of the application specified by the security domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the AG security domain to use during the authorization call.
     * @return a map containing boolean decision for each operation name as keys
     */
    Map<String, Boolean> getBooleanDecisions(SsoAuthenticationContext ssoContext, String securityDomain);
    
    /**
     * Obtain whether the currently logged in user is granted the given
     * operations in the context of the application specified by the security
     * domain.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the AG security domain to use during the authorization call.
     * @param permissions
     *            the operations to be checked.
     * @return a map containing boolean decision for each operation name contained in the input as keys
     */
    Map<String, Boolean> getBooleanDecisions(SsoAuthenticationContext ssoContext, String securityDomain, Set<String> permissions);
    
    /**
     * Obtain the permissions (aka operations) of the subject mapped by the
     * specified ssoToken and securityDomain that can be applied to the resource
     * type of the requesting AG agent.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @return a list of permission/operation names.
     */
    List<String> getAllowedPermissions(SsoAuthenticationContext ssoContext, String securityDomain);
    
    /**
     * Obtain the permissions (aka operations) of the AG user (assumed to be on
     * the ThreadLocal) for the default security domain that can be applied to
     * the resource type of the requesting AG agent.
     * 
     * @return a list of permission/operation names.
     */
    List<String> getAllowedPermissions();
    
    /**
     * Obtain the permissions (aka operations) of the AG user (assumed to be on
     * the ThreadLocal) for the default security domain that can be applied to
     * the specified resource type.
     * 
     * @param resourceTypeName
     *            the resource type name for which the operations should be
     *            retrieved. This cannot be 'null' as an AG resource type must
     *            always be specified.
     * @return a list of permission/operation names.
     */
    List<String> getAllowedPermissions(String resourceTypeName);
    
    /**
     * Obtain whether all the provided roles hold the target permission (on the
     * requesting AG resource) within the provided scope.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param operationName
     *            the permission/operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAllGranted(SsoAuthenticationContext ssoContext, String securityDomain, String operationName);
    
    /**
     * Obtain whether the user holds all of the target permission on the given
     * resource type within the provided scope.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param domain
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the resource type name
     * @param securityOperationId
     *            the operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAllGranted(SsoAuthenticationContext ssoContext, String domain, String resourceType, String securityOperationId);
    
    /**
     * Obtain whether all the provided roles hold the target permission (on the
     * requesting AG resource) within the scope of the default security domain.
     * 
     * @param operationName
     *            the permission/operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAllGranted(String operationName);
    
    /**
     * Obtain whether the current user holds all of the target permission on
     * the given resource type.
     * 
     * @param resourceType
     *            the resource type name
     * @param securityOperationId
     *            the operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAllGranted(String resourceType, String securityOperationId);
    
    /**
     * Obtain whether any of the provided roles hold the target permission (on
     * the requesting AG resource) within the provided scope.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param operationName
     *            the operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAnyGranted(SsoAuthenticationContext ssoContext, String securityDomain, String operationName);
    
    /**
     * Obtain whether any of the provided roles hold the target permission on
     * the given resource type within the provided scope.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param securityDomain
     *            the security domain to use during the authorization call.
     * @param resourceType
     *            the resource type name
     * @param operationName
     *            the operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAnyGranted(SsoAuthenticationContext ssoContext, String securityDomain, String resourceType, String operationName);
    
    /**
     * Obtain whether any of the provided roles hold the target permission (on
     * the requesting AG resource) within the scope of the default security
     * domain.
     * 
     * @param operationName
     *            the operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAnyGranted(String operationName);
    
    /**
     * Obtain whether the current user holds any of the target permission on
     * the given resource type.
     * 
     * @param resourceType
     *            the resource type name
     * @param securityOperationId
     *            the operation name
     * @return true if the target permission is enabled, false otherwise
     */
    boolean isAnyGranted(String resourceType, String securityOperationId);
    
    /**
     * This method has its own name instead of being one more isAnyGranted overload.
     * SmgrAuthorizationDecisionManager declares isAnyGranted(String, String, String), so an
     * overload with three Strings would have the same signature there. The argument order also
     * differs: operationName comes first here, while resourceType comes first there. Literal null
     * arguments are a separate hazard in this interface. For example, getSecureObjectsToSee(null,
     * "x") matches both (String, Object) and (List, String), and
     * getAllAllowedPermissionsPerResourceTypeForUser(null) matches both String and List; each of
     * these fails to compile unless the null is cast.
     */
    boolean isAnyGrantedOnGroup(String operationName, String clazz, String id);
    
    /**
     * Obtain a set of secure objects unique identifiers the current user can
     * see, selected by the provided attributes.
     * 
     * @param attributes
     *            the selection attributes
     * @return unique secureObject identifiers the caller can see
     */
    Set<String> getSecureObjectsToSee(Map<String, String> attributes);
    
    /**
     * Obtain a set of secure objects unique identifiers the given user can
     * see, selected by the provided attributes.
     * 
     * @param ssoContext
     *            the user's SSO context.
     * @param attributes
     *            the selection attributes
     * @return unique secureObject identifiers the caller can see
     */
    Set<String> getSecureObjectsToSee(SsoAuthenticationContext ssoContext, Map<String, String> attributes);
    
    /**
     * Obtain a set of secure objects unique identifiers which the provided
     * subject is associated with the provided resource type, and keep at most
     * number of objects identifiers.
     * 
     * @param resourceType
     *            the name of the resource type/class for which the secure
     *            objects unique identifiers are sought.
     * @return unique secureObject identifiers the caller can see
     */
    Set<String> getSecureObjectsToSee(String resourceType);
    
    /**
     * Obtain a set of secure objects unique identifiers which the provided
     * subject is associated with the provided resource type, and keep at most
     * number of objects identifiers.
     * 
     * @param resourceType
     *            the name of the resource type/class for which the secure
     *            objects unique identifiers are sought.
     * @param maxNumberObjectIds
     *            maximum number of objects to return
     * @return unique secureObject identifiers the caller can see
     */
    Set<String> getSecureObjectsToSee(String resourceType, Object maxNumberObjectIds);
    
    /**
     * Obtain a set of secure objects unique identifiers which the provided role
     * names are associated with the provided resourceType.
     * 
     * @param roles
     *            the role names (case-sensitive)
     * @param resourceType
     *            the name of the resource type/class for which the secure
     *            objects unique identifiers are sought.
     * @return unique secureObject identifiers the caller can see
     */
    Set<String> getSecureObjectsToSee(List<String> roles, String resourceType);
    
    /**
     * Obtain a set of secure objects unique identifiers which the provided role
     * names are associated with the provided resource type, and keep at most
     * number of objects identifiers.
     * 
     * @param roles
     *            the role names (case-sensitive)
     * @param resourceType
     *            the name of the resource type/class for which the secure
     *            objects unique identifiers are sought.
     * @param maxNumberObjectIds
     *            maximum number of objects to return
     * @return unique secureObject identifiers the caller can see
     */
    Set<String> getSecureObjectsToSee(List<String> roles, String resourceType, Object maxNumberObjectIds);
    
    /**
     * Obtain a list of resource type names which are under the given application
     * name.
     * 
     * @param application
     *            the name of the application
     * @return list of resource type names
     */
    List<String> getResourceTypeNames(String application);
    
    /**
     * Obtain a list of SecureObjectsPolicy names which the provided subject is
     * associated with the provided resource type.
     * 
     * @param resourceType
     *            the name of the resource type/class for which the secure
     *            objects policy names are sought.
     * @param policyType
     *            the PolicyType
     * @return unique SecureObjectsPolicy names
     */
    List<String> getSecureObjectPolicyNames(String resourceType, PolicyType policyType);
    
    /**
     * Obtain a list of PermissionsMap names which the the specified user has
     * permissions for.
     * 
     * @param userName
     *            the user's name.
     * @return unique role names
     */
    Map<String, List<String>> getAssignedRoleNames(String userName);
    
    /**
     * Obtain a map of permission names (i.e. operations) applicable to the
     * resource type class 'clazz' with their corresponding permission's
     * numerical value (mask).
     * 
     * @param application
     *            the application name. Note this value is not used at all in
     *            agent implementation.
     * @param clazz
     *            the name of the resource type/class for which the operations
     *            are sought.
     * @return a map containing permission names and their corresponding
     *         numerical value (mask).
     */
    Map<String, Set<String>> getOpPermissions(String application, String clazz);
    
    /**
     * Obtain a map of permission names (i.e. operations) applicable to the
     * permission map 'permMapName' with their corresponding permission's values
     * (names).
     * 
     * @param permMapName
     *            a permissionsMap name.
     * @return a map containing permission names and their corresponding values
     *         (names).
     */
    Map<String, Set<String>> getOpPermissionsForRole(String permMapName);
    
    /**
     * Obtain a map of permission names (i.e. operations) applicable to the
     * resource type class 'clazz' with their corresponding values (names) which
     * the specified user has on this class.
     * 
     * @param userName
     *            the user's name.
     * @param clazz
     *            the name of the resource type/class for which the operations'
     *            values are sought.
     * @return a map containing permission names and their corresponding values
     *         (names).
     */
    Map<String, Set<String>> getAllPermissionsPerResTypeForUser(String userName, String clazz);
    
    /**
     * Obtain a list of permission names (i.e. operations) applicable to the
     * resource types which the specified user has on these classes.
     * 
     * @param userName
     *            the user's name.
     * @return a list containing permission names.
     */
    List<String> getAllAllowedPermissionsPerResourceTypeForUser(String userName);
    
    /**
     * Obtain a list of permission names (i.e. operations) applicable to the
     * resource types which any of the users have on each individual classes.
     * 
     * @param users
     *            the users' names.
     * @return a map containing permission names.
     */
    Map<String, List<String>> getAllAllowedPermissionsPerResourceTypeForUser(List<String> users);
    
    /**
     * Obtain a set of permission names (i.e. operations) applicable to the
     * resource types which a particular subject is mapped to.
     * 
     * @param userName
     *            the user's name.
     * @return a set containing permission names.
     */
    Map<String, Set<String>> getDecisionsPerResourceTypeForUser(String userName);
    
    /**
     * Obtain a set of permission names (i.e. operations) belonging to the
     * given resource type (id class must be enabled)
     * 
     * @param resourceType
     *            the name of the resource type/class for which the operations
     *            are sought.
     * @return a map containing permission names.
     */
    Map<String, Set<String>> getAllPermissionsPerResourceType(String resourceType);
    
    /**
     * Takes only the SSO ID, so any cached entries it clears must be found by that ID alone. It
     * returns nothing, so callers cannot tell whether anything was held for the ID. Call it once
     * the session behind the ID is over, so later decisions are not served from entries kept for
     * it.
     */
    void cleanupSsoContextCache(String ssoId);
    
}
