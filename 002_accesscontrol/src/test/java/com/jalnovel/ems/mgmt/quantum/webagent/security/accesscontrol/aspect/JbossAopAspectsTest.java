/*
 * Drives three JBoss AOP aspects by building, for each call, a one-aspect invocation chain over a
 * fresh AnnotatedService.Implementation. Each test logs a user onto the thread with the helper
 * from SecurityInterceptorTest, which also sets the Quantum secure object. The After method clears
 * both thread-locals, and a denial must surface as AccessDeniedException.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import static com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.SecurityInterceptorTest.loginOnThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.acegisecurity.AccessDeniedException;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jboss.aop.advice.Interceptor;
import org.jboss.aop.joinpoint.MethodInvocation;
import org.junit.After;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;

/**
 * The JBoss AOP aspects through an invocation chain, operator on the Quantum
 * secure object: PERM_viewLogs granted, PERM_editUsers and PERM_viewAudit not.
 */
public class JbossAopAspectsTest {

    /**
     * Picks the first public method of AnnotatedService whose name matches, so overloads are not
     * told apart. It runs that method through a MethodInvocation whose interceptor chain is only
     * the given aspect, and invokeNext hands control to the aspect, which decides whether the
     * target is reached.
     */
    private static Object call(Interceptor aspect, String method, Object... arguments) throws Throwable {
        for (java.lang.reflect.Method candidate : AnnotatedService.class.getMethods()) {
            if (candidate.getName().equals(method)) {
                return new MethodInvocation(new AnnotatedService.Implementation(), candidate, arguments, aspect)
                        .invokeNext();
            }
        }
        // An unknown method name fails with IllegalArgumentException, so a misspelt name never
        // passes as a denial.
        throw new IllegalArgumentException(method);
    }

    /**
     * Passes only on AccessDeniedException; any other throwable propagates, and a normal return
     * fails the test.
     */
    private static void assertDenied(Interceptor aspect, String method, Object... arguments) throws Throwable {
        try {
            call(aspect, method, arguments);
            fail(method + " denied expected");
        } catch (AccessDeniedException expected) {
            // expected
        }
    }

    @After
    public void logout() {
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
        SecureObjectContext.setSecureObjectId(null);
    }

    @Test
    public void securityRequirementAspect() throws Throwable {
        loginOnThread("operator", "operator123");
        SecurityRequirementAspect aspect = new SecurityRequirementAspect();
        assertEquals("logs", call(aspect, "viewLogs"));
        assertEquals("viewed", call(aspect, "viewOrEdit"));
        assertDenied(aspect, "editUsers");
    }

    @Test
    public void xpathRequirementsOnArguments() throws Throwable {
        loginOnThread("operator", "operator123");
        XpathSecurityRequirementAspect aspect = new XpathSecurityRequirementAspect();
        assertEquals("saved", call(aspect, "saveUsers", "<users><user admin='true'/></users>", "<users><user/></users>"));
        // The admin user from the allowed call is now the second argument, with "note" first, and
        // the call must be refused.
        assertDenied(aspect, "saveUsers", "note", "<users><user admin='true'/></users>");
        assertEquals("read", call(aspect, "readLogs", DocumentHelper.parseText("<logs><log type='Logs'/></logs>")));
        assertDenied(aspect, "readLogs", DocumentHelper.parseText(AnnotatedService.LOGS));
    }

    @Test
    public void xpathFilterOnResults() throws Throwable {
        loginOnThread("operator", "operator123");
        XpathSecurityFilterAspect aspect = new XpathSecurityFilterAspect();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<users><user name=\"jo\"/></users>",
                call(aspect, "listUsers"));
        assertEquals("<logs><log type=\"Logs\">l1</log></logs>",
                ((Document) call(aspect, "listLogs")).getRootElement().asXML());
        // Logging in again replaces the thread's context, and admin keeps the password element
        // that operator's result lacked.
        loginOnThread("admin", "admin123");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<users><user name=\"jo\"><password>secret</password>"
                + "</user></users>", call(aspect, "listUsers"));
    }
}
