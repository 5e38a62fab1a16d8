/*
 * Checks the geo helpers against the running agent server. GeoCndEntriesCounter must report the
 * same entry count locally, on the primary and over HTTPS with good credentials, and must answer a
 * bad login with -1 and one logged error. GeoSecureObjectsManager must remove the admin's
 * decisions, first on the backup object and then on the secondary one.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.webagent.AgentServer;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

/**
 * The geo calls to the security server stand-in's serverconfig endpoints over HTTPS.
 */
public class GeoTest {

    /**
     * Expected user count on the server; all three counts must equal it, so changing the server's
     * users means changing this.
     */
    private static final int USERS = 6;

    @Test
    public void cndEntriesCounts() throws Exception {
        String server = "localhost:" + AgentServer.get().getHttpsPort();
        StringWriter log = new StringWriter();
        // Capturing the counter's log lets the test prove that the good calls log nothing and that
        // the bad one logs an error.
        Logger.getLogger(GeoCndEntriesCounter.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        GeoCndEntriesCounter counter = new GeoCndEntriesCounter();
        assertEquals(USERS, counter.getLocalCndEntriesCount());
        assertEquals(USERS, counter.getPrimaryCndEntriesCount());
        assertEquals(USERS, counter.getRemoteCndEntriesCount(server, "admin", "admin123"));
        assertEquals("", log.toString());
        // A wrong password yields -1 instead of an exception; the log check below ties that value
        // to the error path.
        assertEquals(-1, counter.getRemoteCndEntriesCount(server, "admin", "wrong"));
        assertTrue(log.toString(), log.toString().startsWith("ERROR - Error while trying to get count of total CND"));
    }

    @Test
    public void secondarySecureObjectsAreDeleted() throws Exception {
        AgentServer.get();
        SsoAuthenticationContext admin = SsoAgentAccessor.getInstance().getSsoSessionManager()
                .getAccountContext("admin", "admin123");
        AuthorizationAgentAccessor authorization = new AuthorizationAgentAccessor();
        String backup = "com.jalnovel.ems.Quantum/backup1";
        String secondary = "com.jalnovel.ems.Quantum/secondary1";
        // One decision exists before deletion, so the empty list afterwards proves removal and not
        // a grant that was missing.
        assertEquals(1, authorization.getAuthorizationDecisionManager().getDecisions(admin, backup).size());
        new GeoSecureObjectsManager().deleteSecondarySecureObjects();
        assertTrue(authorization.getAuthorizationDecisionManager().getDecisions(admin, backup).isEmpty());
        assertEquals(1, authorization.getAuthorizationDecisionManager().getDecisions(admin, secondary).size());
        // The instance call left the secondary object's decision in place, so only this static
        // call removes it.
        GeoSecureObjectsManager.deleteSecondaryActiveSecureObject();
        assertTrue(authorization.getAuthorizationDecisionManager().getDecisions(admin, secondary).isEmpty());
    }
}
