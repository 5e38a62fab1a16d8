/*
 * Exercises SsoAgentAccessor's static entry points against the running agent. The tests cover the
 * thread context and its SSO session, resolving a context from request parameters, the system
 * context, and the server-mode health check that may run a restart command. They also cover
 * rebuilding thread-locals from a JBoss security context and remote credential checks. SESSIONS is
 * the agent's session manager, used to open and end sessions directly, and the After method clears
 * the agent, Acegi and JBoss thread states that the tests set.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;

import org.acegisecurity.AccessDeniedException;
import org.acegisecurity.context.SecurityContextHolder;
import org.jboss.security.SecurityContext;
import org.jboss.security.SecurityContextAssociation;
import org.jboss.security.SecurityContextFactory;
import org.junit.After;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;

/**
 * SsoAgentAccessor against the agent in the stand-in JBoss.
 */
public class SsoAgentAccessorTest {

    private static final SsoSessionManager SESSIONS = SsoAgentAccessor.getInstance().getSsoSessionManager();

    @After
    public void clearThread() {
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
        SecurityContextHolder.clearContext();
        SecurityContextAssociation.clearSecurityContext();
    }

    /**
     * Builds a request stub whose getParameter reads the given map. Every other method returns
     * null, so a method returning a primitive would throw NullPointerException.
     */
    private static HttpServletRequest request(final Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(SsoAgentAccessorTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null;
                    }
                });
    }

    @Test
    public void threadContextIsDroppedOnceItsSessionEnded() throws Exception {
        AgentServer.get();
        SsoAuthenticationContext context = SESSIONS.getAccountContext("operator", "operator123");
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(context);
        assertSame(context, SsoAgentAccessor.getSsoContext());
        // Ending the session makes getSsoContext return null and also removes the stale context
        // from the thread-local.
        SESSIONS.termiateSession(context.getSsoId());
        assertNull(SsoAgentAccessor.getSsoContext());
        assertNull(AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.get());
    }

    @Test
    public void contextFromRequestInItsSteps() throws Exception {
        AgentServer.get();
        Map<String, String> parameters = new TreeMap<String, String>();
        try {
            // With no parameters and no thread context, the request is refused with this message.
            SsoAgentAccessor.getSsoContextFromRequest(request(parameters));
            fail("no context");
        } catch (AccessDeniedException expected) {
            assertEquals("Can not resolve authentication context.", expected.getMessage());
        }
        parameters.put("ssoId", SESSIONS.getAccountContext("auditor", "auditor123").getSsoId());
        assertEquals("auditor", SsoAgentAccessor.getSsoContextFromRequest(request(parameters)).getName());
        // Credentials added beside the existing ssoId win, so operator is returned, not auditor.
        parameters.put("userName", "operator");
        parameters.put("password", "operator123");
        assertEquals("operator", SsoAgentAccessor.getSsoContextFromRequest(request(parameters)).getName());
        SsoAuthenticationContext admin = SESSIONS.getAccountContext("admin", "admin123");
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(admin);
        // A context already on the thread wins over all request parameters, and the same instance
        // is returned.
        assertSame(admin, SsoAgentAccessor.getSsoContextFromRequest(request(parameters)));
    }

    @Test
    public void systemContextAndHealthCheck() throws Exception {
        AgentServer.get();
        assertEquals("dsameuser", SsoAgentAccessor.getSystemSsoContext().getName());
        // The restart command is set to touch a unique temp file, so whether a restart ran shows
        // as that file existing.
        File restarted = new File(System.getProperty("java.io.tmpdir"), "restarted-" + System.nanoTime());
        String command = System.getProperty("quantum.restart.command");
        System.setProperty("quantum.restart.command", "touch " + restarted.getAbsolutePath());
        try {
            SsoAgentAccessor.performQuantumHealthCheck();
            System.setProperty("QUANTUM_SERVER_MODE", "member");
            SsoAgentAccessor.performQuantumHealthCheck();
            Thread.sleep(500);
            // Neither the default mode nor member may run the restart; the wait gives a started
            // command time to create the file.
            assertFalse(restarted.exists());
            System.setProperty("QUANTUM_SERVER_MODE", "not-a-mode");
            SsoAgentAccessor.performQuantumHealthCheck();
            // An unknown mode runs the restart, which is waited for over up to 50 polls of 100 ms,
            // five seconds in all. delete returning true proves the file was made.
            for (int i = 0; i < 50 && !restarted.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(restarted.delete());
        } finally {
            // The properties are reset whether or not an assertion failed: the mode to primary and
            // the command to its earlier value.
            System.setProperty("QUANTUM_SERVER_MODE", "primary");
            System.setProperty("quantum.restart.command", command);
        }
    }

    @Test
    public void threadLocalsFromTheJndiSubject() throws Exception {
        AgentServer.get();
        // Performs a JAAS login under the other configuration; the handler expects a name callback
        // first and a password callback second.
        LoginContext login = new LoginContext("other", new Subject(), new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName("operator");
                ((PasswordCallback) callbacks[1]).setPassword("operator123".toCharArray());
            }
        });
        login.login();
        // Clearing both thread states leaves the JBoss security context, which holds the logged-in
        // subject, as the only source.
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
        SecurityContextHolder.clearContext();
        SecurityContext securityContext = SecurityContextFactory.createSecurityContext("other");
        securityContext.getUtil().createSubjectInfo(null, null, login.getSubject());
        SecurityContextAssociation.setSecurityContext(securityContext);
        SsoAgentAccessor.setUpAuthenticationThreadLocals(getClass().getClassLoader());
        assertEquals("operator", AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.get().getName());
        // The Acegi authentication's principal is the very agent context that was set on the
        // thread.
        assertSame(AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.get(),
                SecurityContextHolder.getContext().getAuthentication().getPrincipal());
    }

    @Test
    public void credentialsAreCheckedByAnotherServersSsoServlet() throws Exception {
        // Credentials go to the SSO servlet of the server named by host and port, here the agent's
        // own HTTPS port.
        String server = "localhost:" + AgentServer.get().getHttpsPort();
        assertTrue(SsoAgentAccessor.isUsernameAndPasswordValid(server, "operator", "operator123".toCharArray()));
        assertFalse(SsoAgentAccessor.isUsernameAndPasswordValid(server, "operator", "bad".toCharArray()));
        // the name is one path segment: "operator?" is not operator
        assertFalse(SsoAgentAccessor.isUsernameAndPasswordValid(server, "operator?", "operator123".toCharArray()));
        assertFalse(SsoAgentAccessor.isSMGRUIUsernameAndPasswordValid(server, "admin?", "admin123".toCharArray()));
        assertTrue(SsoAgentAccessor.isSMGRUIUsernameAndPasswordValid(server, "admin", "admin123".toCharArray()));
        // The SMGRUI check accepts admin but refuses emergency, even with emergency's correct
        // password.
        assertFalse(SsoAgentAccessor.isSMGRUIUsernameAndPasswordValid(server, "emergency",
                "emergency123".toCharArray()));
    }
}
