/*
 * Checks that a secure object named in the URL, after a SECURE_OBJECT_ID segment and an element
 * type, is used for the page and kept in the HTTP session. The kept object is read back through
 * the authorization decisions servlet.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.filter;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.Answer;

/**
 * The secure object context over HTTPS against the stand-in JBoss.
 */
public class SecureObjectContextFilterTest {

    /**
     * Prefix for a URL naming an element of type com.jalnovel.ems.Element; the element id and the
     * page path follow it.
     */
    private static final String ELEMENT = "/quantum-web-client/SECURE_OBJECT_ID/com.jalnovel.ems.Element/";
    private static final String DECISIONS = "/quantum-web-client/authorization/decisions";

    @Test
    public void urlSecureObjectOfADeployedElementIsUsedAndKeptInTheSession() throws Exception {
        String cookie = ssoCookie(login("operator", "operator123"));
        Answer page = get(https(ELEMENT + "element1/secure/page.html"), cookie);
        assertEquals(200, page.status);
        assertEquals("<html><body><p>secure page</p></body></html>", page.body.trim());
        // Joining the SSO cookie with the page's JSESSIONID sends the next request in the same
        // HTTP session, where the element's secure object is held.
        String session = cookie + "; " + page.cookie("JSESSIONID");
        // Only PERM_viewElement comes back, so the decisions were taken on element1 and not on the
        // base object.
        assertEquals("<authorizationDecisions><decision><name>PERM_viewElement</name><value>allow</value>"
                + "</decision></authorizationDecisions>", get(https(DECISIONS), session).body);
        // a new session: the base element's secure object (baseOs.properties)
        assertEquals("<authorizationDecisions><decision><name>PERM_QuantumSecurityAdmin</name><value>allow</value>"
                + "</decision></authorizationDecisions>", get(https(DECISIONS), ssoCookie(login("dsameuser",
                "system123"))).body);
    }

    @Test
    public void elementNotDeployedOrWithoutPoliciesIsRefused() throws Exception {
        String cookie = ssoCookie(login("operator", "operator123"));
        // element9 is refused for a user who may open element1, and auditor is refused on element1
        // itself.
        assertEquals(403, get(https(ELEMENT + "element9/secure/page.html"), cookie).status);
        assertEquals(403, get(https(ELEMENT + "element1/secure/page.html"), ssoCookie(login("auditor",
                "auditor123"))).status);
    }
}
