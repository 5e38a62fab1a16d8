package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.filter;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The local login filter over HTTPS against the stand-in JBoss: the page is not
 * protected, the principal comes from the HTTP session of an earlier login.
 */
public class LocalLoginFilterTest {

    private static final String LOCAL = "/quantum-web-client/local/page.html";

    /**
     * The secure page is fetched with the SSO cookie so that the HTTP session holds the principal.
     * Only JSESSIONID is then sent to the local page.
     */
    private static String sessionOf(String user, String password) throws Exception {
        return get(https("/quantum-web-client/secure/page.html"), ssoCookie(login(user, password))).cookie("JSESSIONID");
    }

    @Test
    public void onlyTheEmergencyAccountPasses() throws Exception {
        // Without a session the filter redirects to the local login page.
        assertEquals(https("/local-login"), get(https(LOCAL), null).header("Location"));
        assertEquals(200, get(https(LOCAL), sessionOf("emergency", "emergency123")).status);
        // A logged-in account other than emergency gets 403.
        assertEquals(403, get(https(LOCAL), sessionOf("operator", "operator123")).status);
    }
}
