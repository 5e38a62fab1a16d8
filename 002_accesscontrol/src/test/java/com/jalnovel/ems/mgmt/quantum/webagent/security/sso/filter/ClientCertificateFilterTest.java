/*
 * Checks that the certificate page is refused with 403 when no certificate argument is given, and
 * answers 200 when call gets "operator" as its last argument.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.filter;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The client certificate filter over HTTPS against the stand-in JBoss.
 */
public class ClientCertificateFilterTest {

    @Test
    public void pageNeedsAValidClientCertificate() throws Exception {
        String page = https("/quantum-web-client/certificate/page.html");
        assertEquals(403, call("GET", page, null, null, null).status);
        assertEquals(200, call("GET", page, null, null, "operator").status);
    }
}
