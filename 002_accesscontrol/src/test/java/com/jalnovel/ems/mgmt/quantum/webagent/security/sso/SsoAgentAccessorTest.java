package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;

/**
 * SsoAgentAccessor (job 23) against the agent in the stand-in JBoss.
 */
public class SsoAgentAccessorTest {

    @Test
    public void credentialsAreCheckedByAnotherServersSsoServlet() throws Exception {
        String server = "localhost:" + AgentServer.get().getHttpsPort();
        assertTrue(SsoAgentAccessor.isUsernameAndPasswordValid(server, "operator", "operator123".toCharArray()));
        assertFalse(SsoAgentAccessor.isUsernameAndPasswordValid(server, "operator", "bad".toCharArray()));
        assertTrue(SsoAgentAccessor.isSMGRUIUsernameAndPasswordValid(server, "admin", "admin123".toCharArray()));
        assertFalse(SsoAgentAccessor.isSMGRUIUsernameAndPasswordValid(server, "emergency",
                "emergency123".toCharArray()));
    }
}
