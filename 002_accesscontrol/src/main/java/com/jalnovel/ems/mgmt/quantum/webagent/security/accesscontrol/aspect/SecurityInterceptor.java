package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAllGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyEqualToValue;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

import java.util.Map;
import java.util.Set;

import org.acegisecurity.AccessDeniedException;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.util.StringUtils;

/**
 * SecurityInterceptor as an interceptor class to implement the method
 * security when call the manager beans.
 * 
 * 
 */

public class SecurityInterceptor implements MethodInterceptor {
    @UniversalFactory(
        configFile = "/authorizationProviderFactoryConfig.properties")
    AuthorizationDecisionManager authorizationDecisionManager;

    /**
     * Construction function, to inject manager beans by Universal Interceptor.
     */
    public SecurityInterceptor() {
        new InterceptorSupport().inject(this);
    }

    /**
     * This is the main interception implementation, it will check if it
     * contain the annotation to decide'it is a secured method or not. It
     * will use AuthorizationDecisionManager bean to do security
     * validation.
     * 
     * @param methodInvocation
     *            The security is needed for these method
     * @return The result object that returned by call the pojo method
     */
    public Object invoke(MethodInvocation methodInvocation)
        throws Throwable {
        // Checks run in order: all-granted, any-granted, then any-equal-to-value. The first denial
        // stops the rest.
        Object result = null;
        try {
            checkForRequireAllGranted(methodInvocation);
            checkForRequireAnyGranted(methodInvocation);
            checkForRequireAnyEqualToValue(methodInvocation);
        } catch (AccessDeniedException e) {
            // Denials pass through unchanged. Any other failure while checking becomes a denial,
            // so the target never runs when a check cannot complete.
            throw e;
        } catch (Exception e) {
            throw new AccessDeniedException("Internal Error", e);
        }
        // This sits outside the try, so exceptions thrown by the target method itself are not
        // wrapped.
        result = methodInvocation.proceed();

        return result;
    }

    /**
     * check the RequireAnyEqualToValue requirement
     * 
     * @param methodInvocation
     */
    private void checkForRequireAnyEqualToValue(
        MethodInvocation methodInvocation) {
        RequireAnyEqualToValue requireAnyEqualToValue =
            methodInvocation.getMethod().getAnnotation(
                RequireAnyEqualToValue.class);
        if (null != requireAnyEqualToValue) {
            boolean permissionGranted = false;

            // Example: allowedPermissions "PERM_a,PERM_b" and valueOfPermission "read,write" grant
            // access when the decisions for PERM_a or PERM_b contain read or write.
            Set<String> allowedPermList =
                StringUtils
                    .commaDelimitedListToSet(requireAnyEqualToValue
                        .allowedPermissions());
            Set<String> requiredValueList =
                StringUtils
                    .commaDelimitedListToSet(requireAnyEqualToValue
                        .valueOfPermission());

            // A granted role short-circuits the permission-value check below.
            if (StringUtils.hasText(requireAnyEqualToValue.allowedRoles())) {
                permissionGranted =
                    authorizationDecisionManager
                        .isAnyGranted(
                            requireAnyEqualToValue.allowedRoles());
            }
            // When either permission string is blank this block is skipped, and without a granted
            // role access is denied.
            if (!permissionGranted
                && StringUtils.hasText(requireAnyEqualToValue
                    .valueOfPermission())
                && StringUtils.hasText(requireAnyEqualToValue
                    .allowedPermissions())) {
                // Decisions come from the current thread's SSO context and the secure object id
                // set on this same thread through SecureObjectContext. A null map fails in the
                // loop and ends as the "Internal Error" denial.
                Map<String, Set<String>> authorizedPermissionList =
                    authorizationDecisionManager.getDecisions(
                        SsoAgentAccessor
                            .getSsoContext(),
                        SecureObjectContext.getSecureObjectId());
                // check that for the allowed permissions the value of the
                // requiredPermission must be in the set of value of the allowed
                // permission
                for (String permToCheck : allowedPermList) {
                    Set<String> matchedPerm =
                        authorizedPermissionList.get(permToCheck);
                    if (matchedPerm != null) {
                        for (String requiredValue : requiredValueList) {
                            if (matchedPerm.contains(requiredValue)) {
                                permissionGranted = true;
                                break;
                            }
                        }
                    }
                    if (permissionGranted) {
                        break;
                    }
                }
            }

            if (!permissionGranted) {
                // The message is the annotation class name, not the required values.
                throw new AccessDeniedException(
                    requireAnyEqualToValue.annotationType().getName());
            }

        }
    }

    /**
     * Method to check if RequireAnyGranted is needed and if it is required,
     * then check if do security check.
     * 
     * @param methodInvocation
     *            a method to be intercepted.
     */
    private void checkForRequireAnyGranted(
        MethodInvocation methodInvocation) {
        RequireAnyGranted requireAnyGranted =
            methodInvocation.getMethod().getAnnotation(
                RequireAnyGranted.class);
        if (null != requireAnyGranted) {
            if (!authorizationDecisionManager.isAnyGranted(
                requireAnyGranted.value())) {
                throw new AccessDeniedException(requireAnyGranted.value());
            }
        }
    }

    /**
     * Method to check if RequireAllGranted is needed and if it is required,
     * then check if do security check.
     * 
     * @param methodInvocation
     *            a method to be intercepted.
     */
    private void checkForRequireAllGranted(
        MethodInvocation methodInvocation) {
        RequireAllGranted requireAllGranted =
            methodInvocation.getMethod().getAnnotation(
                RequireAllGranted.class);
        if (null != requireAllGranted) {
            if (!authorizationDecisionManager.isAllGranted(requireAllGranted
                .value())) {
                throw new AccessDeniedException(requireAllGranted.value());
            }
        }
    }

}
