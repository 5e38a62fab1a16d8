/*
 * Checks how the global sign-off filter treats requests by the state of their SSO session. Active
 * sessions pass and are refreshed by full requests but not by partial ones. Terminated and
 * timed-out sessions are redirected or answered with redirect XML, and web service calls with
 * basic credentials end their session. The timing tests shorten the idle limit through a system
 * property and clear it in finally.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.filter;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.rawGet;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.apache.catalina.Engine;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;
import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.Answer;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus;

/**
 * The global sign-off filter by SSO session status, over HTTPS against the stand-in JBoss.
 * The HTTP session keeps the authenticated principal, as for a browser.
 */
public class GlobalSignOffFilterTest {

    private static final String PAGE = "/quantum-web-client/secure/page.html";
    /**
     * System property holding the idle limit in seconds; each test sets it and clears it
     * afterwards.
     */
    private static final String IDLE = "securityserver.session.maxIdleSeconds";

    private static SsoSessionManager sessions() {
        return SsoAgentAccessor.getInstance().getSsoSessionManager();
    }

    /** @return the cookies of a browser logged in as the user: SSO cookie and HTTP session */
    private static String browser(String ssoId) throws Exception {
        // A first full request with only the SSO cookie must pass, and its JSESSIONID then carries
        // the principal for later requests.
        Answer first = get(https(PAGE), ssoCookie(ssoId));
        assertEquals(200, first.status);
        return first.cookie("JSESSIONID");
    }

    @Test
    public void activeSessionPassesAndIsRefreshedButByPartialRequests() throws Exception {
        String ssoId = login("operator", "operator123");
        String session = browser(ssoId);
        System.setProperty(IDLE, "2");
        try {
            // A Tr-XHR-Message header marks the request as partial.
            assertEquals(200, call("GET", https(PAGE), null, session, null, "Tr-XHR-Message", "true").status);
            for (int i = 0; i < 3; i++) {
                Thread.sleep(800);
                assertEquals(200, get(https(PAGE), session).status);
            }
            // Worked timeline with a 2 second limit: full requests at about 0.8, 1.6 and 2.4 s
            // refresh the session. The partial request at 3.2 s still passes but does not refresh,
            // so at 4.7 s the idle time since 2.4 s is 2.3 s and the session has timed out. A
            // refresh at 3.2 s would have left only 1.5 s.
            Thread.sleep(800);
            assertEquals(200, call("GET", https(PAGE), null, session, null, "Tr-XHR-Message", "true").status);
            Thread.sleep(1500);
            assertEquals(SsoSessionStatus.timeout, sessions().getStatus(ssoId));
        } finally {
            System.clearProperty(IDLE);
        }
    }

    @Test
    public void requestAfterAPartialOneOnTheSameThreadRefreshes() throws Exception {
        // a secure connector of one thread serves both requests
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Connector oneThread = new Connector("HTTP/1.1");
        oneThread.setPort(port);
        oneThread.setSecure(true);
        oneThread.setScheme("https");
        // A single worker thread makes the partial request and the full one after it run on the
        // same thread.
        oneThread.setAttribute("minSpareThreads", "1");
        oneThread.setAttribute("maxThreads", "1");
        Service service = ((Engine) AgentServer.get().getHost().getParent()).getService();
        service.addConnector(oneThread);
        String ssoId = login("operator", "operator123");
        String session = browser(ssoId);
        System.setProperty(IDLE, "2");
        try {
            Thread.sleep(1200);
            // rawGet writes the request over a plain socket; the connector only marks requests as
            // secure with the https scheme.
            assertTrue(rawGet(new Socket("localhost", port), PAGE, "Cookie: " + session, "Tr-XHR-Message: true").startsWith("HTTP/1.1 200"));
            assertTrue(rawGet(new Socket("localhost", port), PAGE, "Cookie: " + session).startsWith("HTTP/1.1 200"));
            Thread.sleep(1200);
            // The check comes 1.2 s after the full request, under the 2 s limit, but 2.4 s after
            // login, which would be over it. The session is still active only because the full
            // request, on the thread the partial one used, did refresh it.
            assertEquals(SsoSessionStatus.active, sessions().getStatus(ssoId));
        } finally {
            System.clearProperty(IDLE);
            service.removeConnector(oneThread);
        }
    }

    @Test
    public void terminatedSessionIsSentToTheTerminationPage() throws Exception {
        String ssoId = login("operator", "operator123");
        String session = browser(ssoId);
        sessions().termiateSession(ssoId);
        Answer answer = get(https(PAGE), session);
        assertEquals(302, answer.status);
        assertEquals(https("/sessionTerminated.jsp"), answer.header("Location"));
        // The answer clears the SSO cookie and sets a login_page_redirection cookie.
        assertTrue(answer.cookies().toString(), answer.cookies().toString().contains("JSESSIONIDSSO=\"\""));
        assertTrue(answer.cookies().toString(), answer.cookies().toString().contains("login_page_redirection="));
        // a caller with no cookies at all, authenticated by the ended session's token
        Answer noCookies = call("GET", https(PAGE), null, null, null, "Authorization",
                "Basic " + Base64.getEncoder().encodeToString((ssoId + ":" + ssoId).getBytes()));
        // Without any cookies, the redirect target is still the termination page.
        assertEquals(https("/sessionTerminated.jsp"), noCookies.header("Location"));
    }

    @Test
    public void timedOutSessionIsSentToTheTimeoutPageOrGetsTheRedirectXml() throws Exception {
        String ssoId = login("operator", "operator123");
        String session = browser(ssoId);
        String otherSession = browser(login("admin", "admin123"));
        // A zero idle limit and a 50 ms wait leave both sessions timed out.
        System.setProperty(IDLE, "0");
        try {
            Thread.sleep(50);
            Answer partial = call("GET", https(PAGE), null, session, null, "Tr-XHR-Message", "true");
            // The partial request gets its redirect as an XML body pointing at the termination
            // servlet.
            assertEquals("<?xml version=\"1.0\"?><?Tr-XHR-Response-Type ?>\n<redirect>/sessionTerminatedServlet</redirect>",
                    partial.body);
            // The full request uses admin's separate session and is sent to the timeout page.
            assertEquals(https("/sessionTimeout.jsp"), get(https(PAGE), otherSession).header("Location"));
        } finally {
            System.clearProperty(IDLE);
        }
    }

    @Test
    public void webServiceCallsEndTheirSessions() throws Exception {
        Answer answer = call("GET", https(PAGE), null, null, null, "Authorization",
                "Basic " + Base64.getEncoder().encodeToString("operator:operator123".getBytes()));
        assertEquals(200, answer.status);
        // The ssoId is read from the cookie named localhost by dropping its "localhost=" prefix.
        String ssoId = answer.cookie("localhost").substring("localhost=".length());
        // After answering, the session the web service call opened is already terminated.
        assertEquals(SsoSessionStatus.terminated, sessions().getStatus(ssoId));
    }
}
