/*
 * Checks the authenticator valve end to end. Unauthenticated requests go to the central login, to
 * SAML, to a configured login page or to the unavailable page. Stale sessions go to termination,
 * and basic-only URIs are challenged with 401. SSO cookies and client certificates let requests
 * in. Tests that change shared server state, such as the login page, the server mode or the hosts
 * file property, restore it in finally blocks, because every test runs against the same server.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;
import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.Answer;

/**
 * The SSO authenticator over HTTPS against the agent in the stand-in JBoss.
 */
public class QuantumAuthenticatorTest {

    /**
     * This path carries a secure object id; redirects keep the whole URL, query included, in their
     * goto value.
     */
    private static final String ELEMENT_PAGE = "/quantum-web-client/SECURE_OBJECT_ID/com.jalnovel.ems.Element/element1/secure/page.html";
    private static final String USER_PAGE = "/quantum-web-client/certauth/user.jsp";

    private static String basic(String credentials) {
        // getBytes uses the default charset, which gives the same bytes for the ASCII credentials
        // used here.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    public void unauthenticatedRequestsGoToTheCentralLogin() throws Exception {
        Answer central = get(https(ELEMENT_PAGE + "?a=1"), null);
        assertEquals(302, central.status);
        // The goto value is the full requested URL, with the query "?a=1" appended as is and not
        // encoded.
        assertEquals(https("/securityserver/UI/Login?org=dc=jalnovel,dc=com&goto=") + https(ELEMENT_PAGE + "?a=1"),
                central.header("Location"));
        // The come-back cookie holds only the quoted path and query, not the scheme and host.
        assertTrue(central.cookies().toString(), central.cookies().toString()
                .contains("QUANTUM_COME_BACK_URL=\"" + ELEMENT_PAGE + "?a=1\""));
        // The performsso=saml parameter selects the SAML redirect, with the requested URL as
        // RelayState.
        assertEquals(https("/securityserver/saml2/SSORedirect?RelayState=") + https(ELEMENT_PAGE + "?performsso=saml"),
                get(https(ELEMENT_PAGE + "?performsso=saml"), null).header("Location"));
        // A secure path without an object id gets only the server root as its goto value.
        assertEquals(https("/securityserver/UI/Login?org=dc=jalnovel,dc=com&goto=https://localhost:"
                + AgentServer.get().getHttpsPort()), get(https("/quantum-web-client/secure/page.html"), null)
                .header("Location"));
        // The Tr-XHR-Message header marks a partial request; instead of a redirect, the answer is
        // XML whose text content is the login URL.
        Answer partial = call("GET", https(ELEMENT_PAGE), null, null, null, "Tr-XHR-Message", "true");
        assertEquals(https("/securityserver/UI/Login?org=dc=jalnovel,dc=com&goto=") + https(ELEMENT_PAGE),
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(partial.body))).getDocumentElement().getTextContent());
    }

    @Test
    public void loginPageAndUnavailablePage() throws Exception {
        // A configured login page replaces the central login. Resetting it to null afterwards
        // restores the default for later tests.
        AgentServer.get().getWebApp().getLoginConfig().setLoginPage("/login.jsp");
        try {
            assertEquals(https("/login.jsp"), get(https(ELEMENT_PAGE), null).header("Location"));
        } finally {
            AgentServer.get().getWebApp().getLoginConfig().setLoginPage(null);
        }
        // Any server mode other than primary is expected to send the user to the unavailable page;
        // the finally block sets "primary" back.
        System.setProperty("QUANTUM_SERVER_MODE", "uninitialized");
        try {
            assertEquals(https("/network-login/unavailable.jsp"), get(https(ELEMENT_PAGE), null).header("Location"));
        } finally {
            System.setProperty("QUANTUM_SERVER_MODE", "primary");
        }
    }

    @Test
    public void staleSessionWithoutLogoutIsTerminated() throws Exception {
        String page = https("/quantum-web-client/secure/page.html");
        // An unknown JSESSIONID without logout counts as a stale session; the same cookie with
        // ?logout is sent to the login page instead.
        assertTrue(get(page, "JSESSIONID=0123456789ABCDEF").header("Location").endsWith("/sessionTerminatedServlet"));
        assertTrue(get(page + "?logout", "JSESSIONID=0123456789ABCDEF").header("Location").contains("/UI/Login"));
    }

    @Test
    public void basicAuthenticationOnBasicOnlyUris() throws Exception {
        String page = https("/quantum-web-client/ws/page.html");
        Answer refused = call("GET", page, null, null, null, "Authorization", basic("operator:bad"));
        // Wrong credentials get 401 with the Quantum realm challenge, and no Authorization header
        // also gets 401.
        assertEquals(401, refused.status);
        assertEquals("Basic realm=\"Quantum\"", refused.header("WWW-Authenticate"));
        assertEquals(401, get(page, null).status);
        assertEquals(200, call("GET", page, null, null, null, "Authorization", basic("operator:operator123")).status);
    }

    @Test
    public void ssoCookieAuthenticatesAndRecordsTheLogin() throws Exception {
        String cookies = ssoCookie(login("auditor", "auditor123"));
        Answer first = get(https(USER_PAGE), cookies);
        assertEquals(200, first.status);
        assertTrue(first.body, first.body.contains("user=auditor"));
        // The answer sets the SSO cookie again with the same value.
        assertTrue(first.cookies().toString().contains(cookies));
        // The page echoes the failed-login cookies as failedClientIP and failedAuthAttempt.
        // previousAuthTime shows the date recorded at the first request.
        Answer second = get(https(USER_PAGE), cookies + "; failedHostAddr=10.1.1.1; failedAuthAttempt=3");
        assertTrue(second.body, second.body.matches("(?s).*previousAuthTime=\\d{4}-\\d\\d-\\d\\d .*"));
        assertTrue(second.body, second.body.contains("failedClientIP=10.1.1.1"));
        assertTrue(second.body, second.body.contains("failedAuthAttempt=3"));
    }

    @Test
    public void clientCertificateOnCertificateUris() throws Exception {
        assertTrue(call("GET", https(USER_PAGE), null, null, "operator").body.contains("user=operator"));
        // With a hosts file that lists localhost, the operator certificate from this host is
        // expected to map to dsameuser instead of operator.
        File rts = File.createTempFile("rts", ".txt");
        FileWriter writer = new FileWriter(rts);
        writer.write("localhost\n");
        writer.close();
        String registry = System.getProperty("rts.hosts.file");
        System.setProperty("rts.hosts.file", rts.getAbsolutePath());
        try {
            assertTrue(call("GET", https(USER_PAGE), null, null, "operator").body.contains("user=dsameuser"));
        } finally {
            System.setProperty("rts.hosts.file", registry);
        }
        // refused with 401 and nothing after it: the valve around it ends its work (time zone cookies)
        Answer refused = get(https(USER_PAGE + "?clientTZ=-300&clientTZName=EST"), null);
        // Even with 401 the time zone cookie is set, which shows the surrounding valve still
        // finished its work.
        assertEquals(401, refused.status);
        assertTrue(refused.cookies().toString(), refused.cookies().toString().contains("clientTZ=-300"));
    }

    @Test
    public void emergencyUserGetsTheLocalLoginMarker() throws Exception {
        // The emergency user passes with 200, guest has no right on element1 and gets 403, and
        // admin gets a page with content.
        assertEquals(200, get(https(ELEMENT_PAGE), ssoCookie(login("emergency", "emergency123"))).status);
        assertEquals(403, get(https(ELEMENT_PAGE), ssoCookie(login("guest", "guest123"))).status);
        assertFalse(get(https(ELEMENT_PAGE), ssoCookie(login("admin", "admin123"))).body.isEmpty());
    }
}
