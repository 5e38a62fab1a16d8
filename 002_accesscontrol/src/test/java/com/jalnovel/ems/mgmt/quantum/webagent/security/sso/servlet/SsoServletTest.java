/*
 * Exercises the SSO servlet through AgentServer's HTTPS helpers: login under users/<name>,
 * authentication and termination by token, logout, and unknown paths. Most tests read the session
 * id from the XML answer and ask the session manager for that session's status. This checks each
 * answer against server-side state. Token calls pass a client certificate name as the fifth call
 * argument: "operator" is accepted, while none or "untrusted" is refused.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.servlet;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.Answer;
import com.jalnovel.ems.mgmt.quantum.webagent.log.MemberEndUserLogger;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus;

/**
 * SsoServlet over HTTPS against the agent in the stand-in JBoss.
 */
public class SsoServletTest {

    private static final String USERS = "/quantum-web-client/sso/users/";
    private static final String TOKENS = "/quantum-web-client/sso/tokens?ssoId=";

    /**
     * Reads the status in the same JVM through the session manager, not over HTTP.
     */
    private static SsoSessionStatus status(String ssoId) {
        return SsoAgentAccessor.getInstance().getSsoSessionManager().getStatus(ssoId);
    }

    private static String ssoId(Answer answer) {
        // The regex runs without DOTALL, so a body with line breaks comes back unchanged; for
        // "<ssoContext><ssoId>abc</ssoId>…" it yields "abc".
        return answer.body.replaceAll(".*<ssoId>(.*)</ssoId>.*", "$1");
    }

    @Test
    public void loginAnswersTheContextAndKeepsTheSession() throws Exception {
        // With login=true the session stays active; the credential-check test below omits it and
        // expects a terminated session.
        Answer answer = call("POST", https(USERS + "admin"), "password=admin123&login=true", null, null);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.matches("<ssoContext><ssoId>.+</ssoId><name>admin</name>"
                + "<roles><role>ROLE_Admin</role></roles></ssoContext>"));
        assertEquals(SsoSessionStatus.active, status(ssoId(answer)));
        // A wrong password on POST gives status 403; failures on GET come back as a failure body
        // instead.
        assertEquals(403, call("POST", https(USERS + "admin"), "password=wrong&login=true", null, null).status);
    }

    @Test
    public void credentialCheckTerminatesTheSession() throws Exception {
        Answer answer = call("POST", https(USERS + "operator"), "password=operator123", null, null);
        assertTrue(answer.body, answer.body.contains("<name>operator</name>"));
        assertEquals(SsoSessionStatus.terminated, status(ssoId(answer)));
    }

    @Test
    public void loginByGet() throws Exception {
        Answer answer = call("GET", https(USERS + "auditor?password=auditor123"), null, null, null);
        assertTrue(answer.body, answer.body.contains("<name>auditor</name>"));
        assertEquals(SsoSessionStatus.active, status(ssoId(answer)));
    }

    @Test
    public void tokenAuthenticationNeedsAValidClientCertificate() throws Exception {
        String ssoId = login("admin", "admin123");
        // The answer names the session's owner, admin, although the certificate presented is
        // operator's.
        Answer answer = call("POST", https(TOKENS + ssoId), "", null, "operator");
        assertTrue(answer.body, answer.body.contains("<ssoId>" + ssoId + "</ssoId><name>admin</name>"));
        assertTrue(call("GET", https(TOKENS + ssoId), null, null, "operator").body.contains("<name>admin</name>"));
        // No certificate on POST gives 403, no certificate on GET gives an authenticationFailture
        // body, and an unknown certificate gives 403.
        assertEquals(403, call("POST", https(TOKENS + ssoId), "", null, null).status);
        assertTrue(call("GET", https(TOKENS + ssoId), null, null, null).body.startsWith("<authenticationFailture>"));
        assertEquals(403, call("POST", https(TOKENS + ssoId), "", null, "untrusted").status);
    }

    @Test
    public void sessionTermination() throws Exception {
        String ssoId = login("admin", "admin123");
        // Without a certificate, DELETE answers 500, not the 403 that POST gives.
        assertEquals(500, call("DELETE", https(TOKENS + ssoId), null, null, null).status);
        assertEquals("<sessionTerminated></sessionTerminated>",
                call("DELETE", https(TOKENS + ssoId), null, null, "operator").body);
        assertEquals(SsoSessionStatus.terminated, status(ssoId));
        // A second termination reports the current status inside the body rather than as an error
        // status.
        assertEquals("<sessionTerminationFailture> invalid session status: terminated</sessionTerminationFailture>",
                call("DELETE", https(TOKENS + ssoId), null, null, "operator").body);
    }

    @Test
    public void logoutTerminatesTheSessionAndRedirects() throws Exception {
        StringWriter log = new StringWriter();
        Logger.getLogger(MemberEndUserLogger.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        String ssoId = login("operator", "operator123");
        // logout.secure finds the session through the cookie that ssoCookie builds from the id.
        Answer answer = call("GET", https("/quantum-web-client/sso/logout.secure"), null, ssoCookie(ssoId), null);
        assertEquals(302, answer.status);
        assertTrue(answer.header("Location"), answer.header("Location").endsWith("/logout.jsp"));
        assertTrue(answer.cookies().toString(), answer.cookies().toString().contains("login_page_redirection="));
        assertEquals(SsoSessionStatus.terminated, status(ssoId));
        // The end-user logger puts the user name straight after "logOut", with no separator.
        assertTrue(log.toString(), log.toString().contains("logOutoperator"));

        ssoId = login("operator", "operator123");
        // The externalSsoAuthentication cookie switches the redirect from logout.jsp to the SAML
        // logout address.
        answer = call("GET", https("/quantum-web-client/sso/logout.secure"), null,
                ssoCookie(ssoId) + "; externalSsoAuthentication=true", null);
        assertEquals("https://localhost/samlLogout", answer.header("Location"));
    }

    @Test
    public void unknownRequestsFail() throws Exception {
        // Unknown paths follow the same split: 403 for POST and a failure body for GET.
        assertEquals(403, call("POST", https("/quantum-web-client/sso/other"), "", null, null).status);
        assertTrue(call("GET", https("/quantum-web-client/sso/other"), null, null, null).body
                .startsWith("<authenticationFailture>"));
    }
}
