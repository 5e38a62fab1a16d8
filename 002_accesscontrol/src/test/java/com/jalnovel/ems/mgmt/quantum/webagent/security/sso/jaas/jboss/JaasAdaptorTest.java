/*
 * Drives a JAAS login through the "other" domain of the agent server and checks what ends up in
 * the Subject. It expects an identity principal that is also the current authentication context
 * and the principal of an Authentication, plus a "Roles" group. Failed logins surface as
 * exceptions from login(), and their messages name the cause.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.jaas.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import org.acegisecurity.Authentication;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

/**
 * JAAS login through JaasAdaptor on the stand-in JBoss's domain "other".
 */
public class JaasAdaptorTest {

    /**
     * The handler fills the name callback first and the password callback second, so the domain's
     * module must ask in that order, or the casts fail. AgentServer.get() runs first so the server
     * and its login domain exist.
     */
    private static LoginContext loginContext(final String name, final String password) throws Exception {
        AgentServer.get();
        return new LoginContext("other", new Subject(), new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName(name);
                ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
            }
        });
    }

    @Test
    public void loginPutsIdentityRolesAndContext() throws Exception {
        LoginContext login = loginContext("operator", "operator123");
        login.login();
        Subject subject = login.getSubject();
        // Three principal types come from one Subject; the assertSame calls below demand one
        // shared identity object, not equal copies.
        SsoAuthenticationContext identity = subject.getPrincipals(SsoAuthenticationContext.class).iterator().next();
        assertEquals("operator", identity.getName());
        assertSame(identity, AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.get());
        assertSame(identity, subject.getPrincipals(Authentication.class).iterator().next().getPrincipal());
        SimpleGroup roles = subject.getPrincipals(SimpleGroup.class).iterator().next();
        assertEquals("Roles", roles.getName());
        // Operator must hold exactly one role; any extra role fails this list equality.
        assertEquals(Collections.<Principal>singletonList(new SimplePrincipal("ROLE_Operator")),
                Collections.list(roles.members()));
    }

    @Test
    public void emptyUserNameAndWrongPasswordFail() throws Exception {
        try {
            // An empty name must be refused before the password is checked, so its message differs
            // from the wrong-password message below.
            loginContext("", "x").login();
            fail("empty user name");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected.getMessage().contains("User name cannot be empty"));
        }
        try {
            loginContext("operator", "bad").login();
            fail("wrong password");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("The authentication failed"));
        }
    }
}
