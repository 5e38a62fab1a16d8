/*
 * Checks the Acegi URL rules by HTTPS status codes: the admin page answers 200 for admin's SSO
 * cookie and 403 for operator's. Requests with no cookie still get an anonymous authentication,
 * which opens the public page but not the admin page under it.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.filter;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The URL security interceptor (Acegi, WEB-INF/applicationContext.xml) over HTTPS against the
 * stand-in JBoss.
 */
public class QuantumHttpSecurityInterceptorTest {

    @Test
    public void urlRulesDecideWithTheAgentsManagers() throws Exception {
        assertEquals(200, get(https("/quantum-web-client/admin/page.html"), ssoCookie(login("admin", "admin123")))
                .status);
        assertEquals(403, get(https("/quantum-web-client/admin/page.html"), ssoCookie(login("operator",
                "operator123"))).status);
    }

    @Test
    public void anonymousRequestsGetTheAnonymousAuthentication() throws Exception {
        assertEquals(200, get(https("/quantum-web-client/public/page.html"), null).status);
        // The same anonymous caller is refused at admin.html under the public path, so the rules
        // go by the full path.
        assertEquals(403, get(https("/quantum-web-client/public/admin.html"), null).status);
    }
}
