/*
 * Checks the server name valve. A request addressed by IP is redirected to the local FQDN, while
 * requests under the excluded /securityserver context pass unchanged. A valve built while the FQDN
 * property holds an invalid name makes pages show a configuration error. That test swaps valves in
 * the host pipeline and puts a configured one back afterwards.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.call;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.catalina.Pipeline;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;
import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.Answer;

/**
 * The server name valve over HTTPS against the agent in the stand-in JBoss.
 */
public class ServerNameFormatValidationValveTest {

    @Test
    public void ssoRequestsAreRedirectedToTheLocalFqdn() throws Exception {
        String page = "/quantum-web-client/secure/page.html?a=1";
        // An IP host is redirected to the same URL under the FQDN, keeping path and query.
        Answer answer = call("GET", https(page).replace("localhost", "127.0.0.1"), null, null, null);
        assertEquals(302, answer.status);
        assertEquals(https(page), answer.header("Location"));
        // the valve's excluded context set
        Answer excluded = call("POST", https("/securityserver/serverconfig/x").replace("localhost", "127.0.0.1"), "",
                null, null);
        // The excluded context is not redirected; the request reaches the endpoint, which refuses
        // it itself.
        assertEquals("<failure>Failed: not authorized</failure>", excluded.body);
    }

    @Test
    public void invalidLocalFqdnGivesTheConfigurationErrorPage() throws Exception {
        Pipeline pipeline = AgentServer.get().getHost().getPipeline();
        ServerNameFormatValidationValve valve = AgentServer.get().getValve(ServerNameFormatValidationValve.class);
        // The property is set around the constructor only, so only this instance sees the bad
        // name, and the property is back to localhost before any request.
        System.setProperty("jboss.qualified.host.name", "bad_host");
        ServerNameFormatValidationValve invalid = new ServerNameFormatValidationValve();
        System.setProperty("jboss.qualified.host.name", "localhost");
        pipeline.removeValve(valve);
        pipeline.addValve(invalid);
        try {
            Answer answer = call("GET", https("/quantum-web-client/secure/page.html"), null, null, null);
            assertTrue(answer.body, answer.body.contains("The Fully Qualified Domain Name (FQDN) bad_host"));
        } finally {
            pipeline.removeValve(invalid);
            // The replacement must be configured like the original, with /securityserver excluded,
            // or the exclusion test would be redirected.
            ServerNameFormatValidationValve restored = new ServerNameFormatValidationValve();
            restored.setExcludedContextSet("/securityserver");
            pipeline.addValve(restored);
        }
    }
}
