package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAllGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyGranted;

import org.acegisecurity.AccessDeniedException;
import org.jboss.aop.advice.Interceptor;
import org.jboss.aop.joinpoint.Invocation;

/**
 * This Aspect class will extract the required permissions expressed by the
 * annotations set on each target method. All permission requirements are
 * evaluated at the same time.
 * 
 * 
 */

public class SecurityRequirementAspect implements Interceptor {

    /**
     * Filled by the constructor's injection, and invoke relies on it being set.
     */
    @UniversalFactory(
        configFile = "/authorizationProviderFactoryConfig.properties")
    private AuthorizationDecisionManager authorizationDecisionManager;

    /**
     * Return the Aspect name.
     */
    public String getName() {
        return SecurityRequirementAspect.class.getCanonicalName();
    }

    /**
     * The defined invoke method of some interface object method. Given a JBoss
     * method invocation, this plug-in will determine if the target method is
     * secured, and if so, do security check and then proceed it normally if the
     * security checking passed.
     * 
     * @param invocation
     *            The JBoss method execution information.
     * @return The target method execution return.
     * @throws Throwable
     *             Target method throw
     */
    public Object invoke(Invocation invocation) throws Throwable {

        // JBoss AOP resolves the annotation for the joined method. When both annotations are
        // present, both must pass.
        RequireAllGranted requireAllGranted =
            (RequireAllGranted) invocation
                .resolveAnnotation(RequireAllGranted.class);

        if (null != requireAllGranted) {
            if (!authorizationDecisionManager.isAllGranted(requireAllGranted
                .value())) {
                // Throwing before invokeNext means neither the target nor later interceptors in
                // the chain run on denial.
                throw new AccessDeniedException(requireAllGranted.value());
            }
        }

        RequireAnyGranted requireAnyGranted =
            (RequireAnyGranted) invocation
                .resolveAnnotation(RequireAnyGranted.class);
        if (null != requireAnyGranted) {
            if (!authorizationDecisionManager.isAnyGranted(
                requireAnyGranted.value())) {
                throw new AccessDeniedException(requireAnyGranted.value());
            }
        }

        return invocation.invokeNext();
    }

    /**
     * Simple Constractor depends on initialized authorizationDecisionManager
     * property.
     */
    public SecurityRequirementAspect() {
        // Injection reads the configFile named on the field, so the manager exists before any
        // invoke.
        new InterceptorSupport().inject(this);
    }

}
