/*
 * Logs users in through the SSO session manager and checks AuthorizationAgentAccessor's decisions
 * on the contexts that come back. Some checks take a second string argument, and the no-argument
 * isTenantAdmin reads the thread's current context.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

/**
 * AuthorizationAgentAccessor with the security server stand-in as provider.
 */
public class AuthorizationAgentAccessorTest {

    private final AuthorizationAgentAccessor accessor = new AuthorizationAgentAccessor();

    /**
     * Returns the account context for the given user and password from the shared
     * SsoAgentAccessor.
     */
    private static SsoAuthenticationContext login(String user, String password) {
        return SsoAgentAccessor.getInstance().getSsoSessionManager().getAccountContext(user, password);
    }

    @After
    public void logout() {
        // Clears the thread-local context after each test so that a context set in one test does
        // not leak into the next one on the same thread.
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
    }

    @Test
    public void securityAdministrationNeedsAdminAndNotAuditor() {
        SsoAuthenticationContext admin = login("admin", "admin123");
        assertTrue(accessor.isSecurityAdministrationAllowed(admin));
        assertFalse(accessor.isSecurityAdministrationAllowed(login("auditor", "auditor123")));
        assertFalse(accessor.isSecurityAdministrationAllowed(login("operator", "operator123")));
        // With a second argument the result follows that name: admin passes and auditor fails for
        // the same admin context.
        assertTrue(accessor.isSecurityAdministrationAllowed(admin, "admin"));
        assertFalse(accessor.isSecurityAdministrationAllowed(admin, "auditor"));
    }

    @Test
    public void tenantAdminIsAllowedToViewTheDashboard() {
        SsoAuthenticationContext admin = login("admin", "admin123");
        SsoAuthenticationContext operator = login("operator", "operator123");
        assertTrue(accessor.isTenantAdmin(admin));
        assertFalse(accessor.isTenantAdmin(operator));
        assertFalse(accessor.isTenantAdmin(null));
        assertTrue(accessor.isTenantAdmin(operator, "admin"));
        assertFalse(accessor.isTenantAdmin(admin, "guest"));
        // Before a current context is set, the no-argument check fails; once the admin context is
        // set, it passes.
        assertFalse(accessor.isTenantAdmin());
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(admin);
        assertTrue(accessor.isTenantAdmin());
    }
}
