/*
 * Renders secure/acl.jsp over HTTPS for different users and checks the markup the permission tags
 * produce: content that is shown, skipped or disabled, script variables for the decisions, and
 * all/any results. The last test renders the page concurrently for admin and operator to check
 * that pooled tag instances carry no body over from one page to the next.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.tag;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The JSP access control page secure/acl.jsp rendered by Jasper in the stand-in JBoss.
 */
public class PermissionAclTagTest {

    private static final String ACL = "/quantum-web-client/secure/acl.jsp";

    private static String page(String user, String password) throws Exception {
        return get(https(ACL), ssoCookie(login(user, password))).body;
    }

    @Test
    public void deniedContentIsSkippedOrDisabled() throws Exception {
        String page = page("operator", "operator123");
        assertTrue(page, page.contains("<p id=\"granted\">Logs</p>"));
        assertFalse(page, page.contains("skipped"));
        // For operator the users form is kept but is followed by a script that defines disableAll
        // and calls it on the form.
        assertTrue(page, page.contains("<div id=\"usersForm\"><input name=\"user\"/></div><SCRIPT TYPE=\"text/javascript\">"
                + "function disableAll(parentId)"));
        assertTrue(page, page.contains("disableAll(\"usersForm\")</SCRIPT>"));
        // Decisions are written as JavaScript booleans, here editUsers false and viewLogs true.
        assertTrue(page, page.contains("var PERM_editUsers=false; var PERM_viewLogs=true; </SCRIPT><p>Decisions</p>"));
        assertTrue(page, page.contains("var PERM_editUsers=false; </SCRIPT>\n"));
        assertFalse(page, page.contains("Skipped decisions"));
        // Operator has viewLogs but not editUsers, so the all test is false and the any test is
        // true.
        assertTrue(page, page.contains("<p id=\"all\">false</p>"));
        assertTrue(page, page.contains("<p id=\"any\">true</p>"));
    }

    @Test
    public void grantedContentIsShown() throws Exception {
        String page = page("admin", "admin123");
        assertTrue(page, page.contains("<p id=\"skipped\">Edit users</p>"));
        assertFalse(page, page.contains("disableAll"));
        assertTrue(page, page.contains("<p id=\"all\">true</p>"));
    }

    @Test
    public void pooledTagsDoNotShowTheBodyOfAnEarlierPage() throws Exception {
        String admin = ssoCookie(login("admin", "admin123"));
        String operator = ssoCookie(login("operator", "operator123"));
        // Twenty admin requests and twenty operator requests run on eight threads, so tag
        // instances reused by the container alternate between a granted user and a denied one.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<String>> deniedPages = new ArrayList<Future<String>>();
        for (int i = 0; i < 20; i++) {
            // Admin answers are not collected or checked.
            threads.submit(() -> get(https(ACL), admin).body);
            deniedPages.add(threads.submit(() -> get(https(ACL), operator).body));
        }
        for (Future<String> page : deniedPages) {
            // Operator's page must never hold this text, whichever page a pooled tag served
            // before.
            assertFalse(page.get(), page.get().contains("Skipped decisions"));
        }
        threads.shutdown();
    }
}
