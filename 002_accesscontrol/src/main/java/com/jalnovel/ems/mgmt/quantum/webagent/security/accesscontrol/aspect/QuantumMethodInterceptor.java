/*
 * Adds annotation-based permission checks in front of the Acegi method security interceptor it
 * extends. Setup is deferred to the first invoke: factory fields are injected, the access decision
 * and authentication managers are handed to the parent, and only then does the parent's own
 * property setup run. Each call is then checked against the RequireAllGranted and
 * RequireAnyGranted annotations on the invoked method through the authorization decision manager,
 * and is passed to the parent only if those checks succeed. The overridden afterPropertiesSet does
 * nothing, so container setup cannot run the parent's checks while these fields are still null.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAllGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyGranted;

import org.acegisecurity.AccessDecisionManager;
import org.acegisecurity.AccessDeniedException;
import org.acegisecurity.AuthenticationManager;
import org.acegisecurity.intercept.method.aopalliance.MethodSecurityInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class QuantumMethodInterceptor extends MethodSecurityInterceptor {

    @UniversalFactory(
        configFile = "/authorizationProviderFactoryConfig.properties")
    private AccessDecisionManager accessDecisionManager;

    @UniversalFactory(
        configFile = "/authorizationProviderFactoryConfig.properties")
    private AuthorizationDecisionManager authorizationDecisionManager;

    @UniversalFactory(configFile = "/ssoProviderFactoryConfig.properties")
    private AuthenticationManager authenticationManager;

    /**
     * Set only after initialize finishes without throwing, so a failed setup is tried again on the
     * next call.
     */
    private boolean isInitialized = false;

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        // Every call takes this lock, so injection and parent setup run once even when several
        // threads make their first calls together.
        synchronized (this) {
            if (!isInitialized) {
                initialize();
            }
        }

        RequireAllGranted requireAllGranted =
            methodInvocation.getMethod().getAnnotation(
                RequireAllGranted.class);
        if (null != requireAllGranted) {
            // A method may carry both annotations; the all-granted check runs first, and either
            // failure stops the call before the target or the parent's checks run.
            if (!authorizationDecisionManager.isAllGranted(requireAllGranted
                .value())) {
                throw new AccessDeniedException(requireAllGranted.value());
            }
        }

        RequireAnyGranted requireAnyGranted =
            methodInvocation.getMethod().getAnnotation(
                RequireAnyGranted.class);
        if (null != requireAnyGranted) {
            if (!authorizationDecisionManager.isAnyGranted(
                requireAnyGranted.value())) {
                throw new AccessDeniedException(requireAnyGranted.value());
            }
        }

        // Reached only when every annotation present has passed; the parent then applies its own
        // Acegi checks.
        return super.invoke(methodInvocation);
    }

    /**
     * Injects the factory fields and completes the parent interceptor setup.
     */
    private void initialize() throws Exception {
        new InterceptorSupport().inject(this);

        // These setters must run before super.afterPropertiesSet, which works with the managers
        // they supply.
        super.setAccessDecisionManager(accessDecisionManager);
        super.setAuthenticationManager(authenticationManager);

        super.afterPropertiesSet();

        isInitialized = true;
    }

    /**
     * avoid the call of AbstractSecurityInterceptor.afterPropertiesSet which
     * execute before injectUniversalFactoryFields runs and the
     * AbstractSecurityInterceptor.afterPropertiesSet will used the injected
     * field as null value.
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // do nothing.
    }
}
