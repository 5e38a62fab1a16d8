/*
 * Checks SecurityInterceptor as Spring AOP advice on AnnotatedService and provides the helpers the
 * other aspect tests import: a proxy builder, a thread login and a denial assertion. Each test
 * logs a user onto the thread before building the proxy, and the After method clears the agent
 * context and the secure object id.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.acegisecurity.AccessDeniedException;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

/**
 * SecurityInterceptor around a Spring AOP proxy, operator on the Quantum secure object.
 */
public class SecurityInterceptorTest {

    /**
     * Proxies a fresh Implementation behind the AnnotatedService interface. The advice is cast to
     * an AOP Alliance Advice, so any other object fails here with ClassCastException.
     */
    static AnnotatedService proxy(Object advice) {
        ProxyFactory factory = new ProxyFactory(new AnnotatedService.Implementation());
        factory.addInterface(AnnotatedService.class);
        factory.addAdvice((org.aopalliance.aop.Advice) advice);
        return (AnnotatedService) factory.getProxy();
    }

    static void loginOnThread(String user, String password) {
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(
                SsoAgentAccessor.getInstance().getSsoSessionManager().getAccountContext(user, password));
        // Every login also sets the Quantum secure object, so permission decisions in these tests
        // are taken on it.
        SecureObjectContext.setSecureObjectId("com.jalnovel.ems.Quantum/quantum");
    }

    static void assertDenied(Runnable call, String message) {
        try {
            call.run();
            fail("denied expected");
        } catch (AccessDeniedException expected) {
            // Only the start of the message is compared, and the full message is shown if it
            // differs.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
        }
    }

    @After
    public void logout() {
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
        SecureObjectContext.setSecureObjectId(null);
    }

    @Test
    public void annotationsAreEnforced() {
        loginOnThread("operator", "operator123");
        final AnnotatedService service = proxy(new SecurityInterceptor());
        assertEquals("logs", service.viewLogs());
        assertEquals("viewed", service.viewOrEdit());
        assertDenied(new Runnable() {
            public void run() {
                service.editUsers();
            }
        }, "PERM_viewLogs,PERM_editUsers");
    }

    @Test
    public void anyEqualToValueChecksRolesThenPermissionValues() {
        loginOnThread("operator", "operator123");
        final AnnotatedService service = proxy(new SecurityInterceptor());
        assertEquals("written", service.write());
        assertDenied(new Runnable() {
            public void run() {
                service.delete();
            }
        }, "com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyEqualToValue");
        loginOnThread("admin", "admin123");
        // Logging in again as admin replaces the thread's context on the same proxy, and delete is
        // then allowed.
        assertEquals("deleted", service.delete());
    }

    @Test
    public void failuresOfTheServiceReachTheCallerAsThey() {
        loginOnThread("operator", "operator123");
        try {
            proxy(new SecurityInterceptor()).fail();
            fail("service failure expected");
        } catch (IllegalStateException expected) {
            // The service's own IllegalStateException reaches the caller unwrapped, with its
            // message unchanged.
            assertEquals("service failure", expected.getMessage());
        }
    }
}
