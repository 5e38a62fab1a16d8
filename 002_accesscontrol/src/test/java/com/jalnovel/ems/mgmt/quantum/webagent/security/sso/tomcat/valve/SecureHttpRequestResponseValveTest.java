/*
 * Checks the request hardening valve over HTTP and HTTPS. It must refuse script content, overlong
 * fields, foreign redirect targets and foreign referers. It must answer restore, initialization
 * and connection-limit states with their pages, and steer the channel by the WhenToUse property.
 * It must add security headers and Secure cookies and audit web access. Each test that changes a
 * system property restores it in a finally block, since the server and its properties are shared.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.http;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;
import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.Answer;

/**
 * The request hardening valve over HTTP(S) against the agent in the stand-in JBoss.
 */
public class SecureHttpRequestResponseValveTest {

    /**
     * A public page needing no login, so mostly the valve decides what each answer is.
     */
    private static final String PAGE = "/quantum-web-client/public/page.html";

    @Test
    public void crossSiteScriptsAndOverflowsAreRefused() throws Exception {
        // Script in a query gets 403. In the loginName field of an SSO login it gets 503 with a
        // fixed message, and a script header on network-login also gets 503.
        assertEquals(403, get(https(PAGE + "?q=%3Cscript%3Ealert(1)%3C/script%3E"), null).status);
        Answer persistent = call("POST", https("/quantum-web-client/sso/users/admin"),
                "loginName=%3Cscript%3Ealert(1)%3C/script%3E", null, null);
        assertEquals(503, persistent.status);
        assertEquals("Invalid request received. Please contact your system administrator", persistent.body);
        assertEquals(503, call("GET", https("/network-login/page"), null, null, null, "X-Note", "<script>x</script>")
                .status);
        // A bare <b> in a POST body passes, so only script content is refused here.
        assertEquals(200, call("POST", https(PAGE), "comment=%3Cb%3E", null, null).status);
        // "q=" plus 2046 characters (2048 in all) is refused and plus 2040 characters (2042)
        // passes, so the query limit lies between those two lengths.
        assertEquals(403, get(https(PAGE + "?q=" + StringUtils.repeat("a", 2046)), null).status);
        assertEquals(200, get(https(PAGE + "?q=" + StringUtils.repeat("a", 2040)), null).status);
        assertEquals(403, call("POST", https("/quantum-web-client/j_security_check"),
                "j_password=" + StringUtils.repeat("a", 2048), null, null).status);
        // A frames.faces body pointing at another host is refused; a local path gets past this
        // check.
        assertEquals(403, get(https("/frames.faces?body=https://elsewhere.example.com/"), null).status);
        assertNotEquals(403, get(https("/frames.faces?body=/quantum-web-client/public/page.html"), null).status);
    }

    @Test
    public void refererOfAnotherHostIsCheckedForCrossSiteRequestForgery() throws Exception {
        // A referer from another host gets 403, and a referer on the same host passes with 200.
        assertEquals(403, call("GET", https(PAGE), null, null, null, "Referer", "http://elsewhere/page").status);
        assertEquals(200, call("GET", https(PAGE), null, null, null, "Referer", https("/other")).status);
        String byAddress = https(PAGE).replace("localhost", "127.0.0.1");
        // Addressed by IP, with a localhost referer, the request gets 302 rather than 403, so the
        // referer check passed and a later step answered.
        assertEquals(302, call("GET", byAddress, null, null, null, "Referer", https("/other")).status);
        // the request host is the goto parameter's, not that of another parameter ending in "goto"
        assertEquals(403, call("GET", https(PAGE + "?returngoto=http://elsewhere/"), null, null, null,
                "Referer", "http://elsewhere/page").status);
        // a referer is trusted only if its server's trusted certificate names it (not 127.0.0.2)
        String otherAddress = https("/other").replace("localhost", "127.0.0.2");
        assertEquals(403, call("GET", byAddress, null, null, null, "Referer", otherAddress).status);
        // a referer that passes the check does not pass the checks after it
        System.setProperty("QUANTUM_RESTORE_STATUS", "restoring");
        try {
            // The restore check still applies after the referer has passed.
            assertEquals(503, call("GET", byAddress, null, null, null, "Referer", https("/other")).status);
        } finally {
            System.clearProperty("QUANTUM_RESTORE_STATUS");
        }
    }

    @Test
    public void serverStatesGiveTheirPages() throws Exception {
        System.setProperty("QUANTUM_RESTORE_STATUS", "restoring");
        try {
            Answer restore = get(https(PAGE), null);
            assertEquals(503, restore.status);
            assertTrue(restore.body.contains("A restore is in progress"));
        } finally {
            System.clearProperty("QUANTUM_RESTORE_STATUS");
        }
        Answer secure = get(https("/quantum-web-client/secure/page.html"), ssoCookie(login("admin", "admin123")));
        // The JSESSIONIDSSO cookie from the first answer makes the next request a logged-in one;
        // split keeps only name=value.
        String ssoSession = null;
        for (String cookie : secure.cookies()) {
            if (cookie.startsWith("JSESSIONIDSSO=")) {
                ssoSession = cookie.split(";")[0];
            }
        }
        // While RBAC synchronization is not done, secure pages get 503 and public pages still get
        // 200.
        System.setProperty("rbacSynchronizationDone", "false");
        try {
            Answer initializing = get(https("/quantum-web-client/secure/page.html"), ssoSession);
            assertEquals(503, initializing.status);
            assertTrue(initializing.body.contains("The system is initializing"));
            assertEquals(200, get(https(PAGE), null).status);
        } finally {
            System.setProperty("rbacSynchronizationDone", "true");
        }
        // With zero allowed connections, self-provisioning and web service requests get their
        // limit messages. After the limit is restored to 100, /web/x reaches the application and
        // gets 404.
        System.setProperty("totalHTTPConnection", "0");
        try {
            assertTrue(get(https("/selfprovisioning/x"), null).body.contains("self provisioning requests"));
            assertTrue(get(https("/web/x"), null).body.contains("concurrent web service requests"));
        } finally {
            System.setProperty("totalHTTPConnection", "100");
        }
        assertEquals(404, get(https("/web/x"), null).status);
    }

    @Test
    public void channelFollowsWhenToUse() throws Exception {
        // Plain HTTP to an SSO path is redirected to HTTPS, keeping the query.
        Answer toHttps = get(http("/quantum-web-client/sso/users/admin?a=1"), null);
        assertEquals(302, toHttps.status);
        assertEquals(https("/quantum-web-client/sso/users/admin?a=1"), toHttps.header("Location"));
        // With WhenToUse set to Never, HTTPS is redirected to HTTP and HTTP is served; "Always" is
        // put back afterwards.
        System.setProperty("WhenToUse", "Never");
        try {
            assertEquals(http(PAGE), get(https(PAGE), null).header("Location"));
            assertEquals(200, get(http(PAGE), null).status);
        } finally {
            System.setProperty("WhenToUse", "Always");
        }
    }

    @Test
    public void secureAnswersCarryHeadersAndSecureCookies() throws Exception {
        Answer page = get(https(PAGE + "?clientTZ=-300&clientTZName=EST"), null);
        assertEquals("max-age=7776000; includeSubdomains", page.header("Strict-Transport-Security"));
        assertEquals("SAMEORIGIN", page.header("X-FRAME-OPTIONS"));
        assertEquals("nosniff", page.header("X-Content-Type-Options"));
        assertEquals("no-cache", page.header("Cache-Control"));
        // Time zone parameters come back as Secure, HttpOnly cookies for the localhost domain.
        assertTrue(page.cookies().contains("clientTZ=-300; Domain=localhost; Path=/; Secure; HttpOnly"));
        assertTrue(page.cookies().contains("clientTZName=EST; Domain=localhost; Path=/; Secure; HttpOnly"));

        String ssoId = login("operator", "operator123");
        Answer secure = get(https("/quantum-web-client/secure/page.html"), ssoCookie(ssoId));
        // The SSO id is set both under a cookie named after the host and under
        // iPlanetDirectoryPro.
        assertTrue(secure.cookies().toString(), secure.cookies().contains("localhost=" + ssoId + "; Path=/; Secure; HttpOnly"));
        assertTrue(secure.cookies().toString(),
                secure.cookies().contains("iPlanetDirectoryPro=" + ssoId + "; Path=/; Secure; HttpOnly"));
        // Every cookie in the answer must carry Secure.
        for (String cookie : secure.cookies()) {
            assertTrue(cookie, cookie.contains("; Secure"));
        }
    }

    @Test
    public void webAccessIsAuditedButForExcludedTypesAndLocalCalls() throws Exception {
        StringWriter audit = new StringWriter();
        Logger.getLogger("com.jaltatia.mgmt.audit").addAppender(new WriterAppender(new SimpleLayout(), audit));
        // Requests come from a second loopback address. The page is audited, the stylesheet is
        // not, and the local call is not, so exactly two identical lines are expected.
        assertTrue(rawGet(PAGE).startsWith("HTTP/1.1 200"));
        assertTrue(rawGet("/quantum-web-client/public/style.css").startsWith("HTTP/1.1 200"));
        assertEquals(200, get(https("/quantum-web-client/public/page.html?local=1"), null).status);
        String line = "INFO - WEB_ACCESS SUCCESS " + PAGE + " user=null from=127.0.0.2";
        // one line from each valve: SecureHttpRequestResponseValve and ServerNameFormatValidationValve
        assertEquals(line + "\n" + line, audit.toString().trim());
    }

    /** GET over HTTPS from 127.0.0.2, another address than the server's own. */
    private static String rawGet(String path) throws Exception {
        // Binds the client side to a second loopback address, with port 0 meaning any free port,
        // so the server sees a request from another address than its own.
        return AgentServer.rawGet(HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("localhost",
                AgentServer.get().getHttpsPort(), InetAddress.getByName("127.0.0.2"), 0), path);
    }
}
