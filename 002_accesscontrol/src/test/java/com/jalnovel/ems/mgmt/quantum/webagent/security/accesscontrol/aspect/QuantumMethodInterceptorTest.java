/*
 * Runs QuantumMethodInterceptor as advice on a Spring proxy of AnnotatedService with one Acegi
 * method attribute, ROLE_Admin on viewOrEdit. A call must therefore pass both the annotation
 * checks and that attribute. Users are authenticated into the agent's thread-local and into
 * Acegi's SecurityContextHolder, and the After method clears all three thread states.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import static com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.SecurityInterceptorTest.assertDenied;
import static com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.SecurityInterceptorTest.loginOnThread;
import static com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.SecurityInterceptorTest.proxy;
import static org.junit.Assert.assertEquals;

import org.acegisecurity.ConfigAttributeDefinition;
import org.acegisecurity.SecurityConfig;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.intercept.method.MethodDefinitionMap;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.junit.After;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

/**
 * QuantumMethodInterceptor as Acegi method security in a Spring proxy: its managers
 * come at the first call, the annotations are checked, then Acegi's method attributes.
 */
public class QuantumMethodInterceptorTest {

    @After
    public void logout() {
        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
        SecureObjectContext.setSecureObjectId(null);
        SecurityContextHolder.clearContext();
    }

    /**
     * Acegi's check reads the Authentication from SecurityContextHolder, so the agent's own
     * authentication manager turns the credentials into one and stores it there, beside the agent
     * context.
     */
    private static void authenticate(String user, String password) {
        loginOnThread(user, password);
        SecurityContextHolder.getContext().setAuthentication(SsoAgentAccessor.getInstance().getAuthenticationManager()
                .authenticate(new UsernamePasswordAuthenticationToken(user, password)));
    }

    @Test
    public void annotationsThenMethodAttributes() throws Exception {
        MethodDefinitionMap attributes = new MethodDefinitionMap();
        ConfigAttributeDefinition adminOnly = new ConfigAttributeDefinition();
        adminOnly.addConfigAttribute(new SecurityConfig("ROLE_Admin"));
        attributes.addSecureMethod(AnnotatedService.class, "viewOrEdit", adminOnly);
        QuantumMethodInterceptor interceptor = new QuantumMethodInterceptor();
        interceptor.setObjectDefinitionSource(attributes);
        // With no Spring container present, afterPropertiesSet is called by hand once the
        // definition source is set.
        interceptor.afterPropertiesSet();
        final AnnotatedService service = proxy(interceptor);

        authenticate("operator", "operator123");
        assertEquals("logs", service.viewLogs());
        assertDenied(new Runnable() {
            public void run() {
                service.editUsers();
            }
        }, "PERM_viewLogs,PERM_editUsers");
        assertDenied(new Runnable() {
            public void run() {
                service.viewOrEdit();
            }
        }, "Access is denied");
        authenticate("admin", "admin123");
        assertEquals("viewed", service.viewOrEdit());
    }
}
