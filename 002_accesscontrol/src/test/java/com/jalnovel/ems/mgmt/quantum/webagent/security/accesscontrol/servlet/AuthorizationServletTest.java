/*
 * Asks the authorization decisions servlet for a user's decisions on the base element's secure
 * object and compares the XML it returns. The user can be named by credentials in the query, by an
 * ssoId in a POST body or by the SSO cookie, and each way must yield the same decisions.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.servlet;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * AuthorizationServlet over HTTPS against the agent in the stand-in JBoss: decisions on
 * the base element's secure object, com.jalnovel.ems.Quantum/quantum.
 */
public class AuthorizationServletTest {

    private static final String DECISIONS = "/quantum-web-client/authorization/decisions";
    /**
     * Operator's expected decisions, listed with names in alphabetical order; PERM_accessLevel
     * carries a value list instead of allow or deny.
     */
    private static final String OPERATOR = "<authorizationDecisions><decision><name>PERM_accessLevel</name>"
            + "<value>read,write</value></decision><decision><name>PERM_editUsers</name><value>deny</value>"
            + "</decision><decision><name>PERM_viewLogs</name><value>allow</value></decision></authorizationDecisions>";

    @Test
    public void decisionsOfTheUserOfTheRequest() throws Exception {
        assertEquals(OPERATOR, call("GET", https(DECISIONS + "?userName=operator&password=operator123"), null, null,
                null).body);
        String ssoId = login("operator", "operator123");
        assertEquals(OPERATOR, call("POST", https(DECISIONS), "ssoId=" + ssoId, null, null).body);
        assertEquals(OPERATOR, call("GET", https(DECISIONS), null, ssoCookie(ssoId), null).body);
    }

    @Test
    public void decisionsOfAnotherUser() throws Exception {
        String ssoId = login("admin", "admin123");
        // An admin's SSO cookie can get another user's decisions through userDecisions.jsp, and
        // the trimmed body must match dsameuser's decisions.
        assertEquals("<authorizationDecisions><decision><name>PERM_QuantumSecurityAdmin</name><value>allow</value>"
                + "</decision></authorizationDecisions>",
                call("GET", https("/quantum-web-client/secure/userDecisions.jsp?user=dsameuser"), null,
                        ssoCookie(ssoId), null).body.trim());
    }

    @Test
    public void noUserIsAFailure() throws Exception {
        String failure = "<authorizationFailture>Invalid request.</authorizationFailture>";
        assertEquals(failure, call("GET", https(DECISIONS), null, null, null).body);
        // A wrong password yields the same failure body as no user at all.
        assertEquals(failure, call("GET", https(DECISIONS + "?userName=operator&password=bad"), null, null, null).body);
    }
}
