package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.tag;

import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.get;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.https;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.login;
import static com.jalnovel.ems.mgmt.quantum.webagent.AgentServer.ssoCookie;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The JSP access control page secure/acl.jsp rendered by Jasper in the stand-in JBoss (job 17).
 */
public class PermissionAclTagTest {

    private static String page(String user, String password) throws Exception {
        return get(https("/quantum-web-client/secure/acl.jsp"), ssoCookie(login(user, password))).body;
    }

    @Test
    public void deniedContentIsSkippedOrDisabled() throws Exception {
        String page = page("operator", "operator123");
        assertTrue(page, page.contains("<p id=\"granted\">Logs</p>"));
        assertFalse(page, page.contains("skipped"));
        assertTrue(page, page.contains("<div id=\"usersForm\"><input name=\"user\"/></div><SCRIPT TYPE=\"text/javascript\">"
                + "function disableAll(parentId)"));
        assertTrue(page, page.contains("disableAll(\"usersForm\")</SCRIPT>"));
        assertTrue(page, page.contains("var PERM_editUsers=false; var PERM_viewLogs=true; </SCRIPT><p>Decisions</p>"));
        assertTrue(page, page.contains("var PERM_editUsers=false; </SCRIPT>\n"));
        assertFalse(page, page.contains("Skipped decisions"));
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
}
