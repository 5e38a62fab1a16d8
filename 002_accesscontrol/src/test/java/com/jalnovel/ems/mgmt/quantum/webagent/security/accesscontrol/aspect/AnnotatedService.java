/*
 * Declares service methods that carry the access control annotations, with each permission list
 * given as one comma-separated string, plus a plain implementation. The implementation's fixed
 * results let tests see whether a call reached the service or was blocked or filtered on the way.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.FilterResultByGrantedForEachInXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.FilterResultByGrantedForXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAllGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyEqualToValue;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAnyGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireGrantedForEachInXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireGrantedForXpath;

/**
 * A service annotated the way the product's managers are, for the security interceptors and aspects.
 */
public interface AnnotatedService {

    String LOGS = "<logs><log type=\"Logs\">l1</log><log type=\"Audit\">a1</log></logs>";

    @RequireAllGranted("PERM_viewLogs")
    String viewLogs();

    /**
     * The value names two permissions in one comma-separated string.
     */
    @RequireAllGranted("PERM_viewLogs,PERM_editUsers")
    String editUsers();

    @RequireAnyGranted("PERM_editUsers,PERM_viewLogs")
    String viewOrEdit();

    /**
     * write and delete differ only in valueOfPermission, so one user's PERM_accessLevel value can
     * allow one and refuse the other.
     */
    @RequireAnyEqualToValue(allowedRoles = "ROLE_Admin", allowedPermissions = "PERM_accessLevel", valueOfPermission = "write")
    String write();

    @RequireAnyEqualToValue(allowedRoles = "ROLE_Admin", allowedPermissions = "PERM_accessLevel", valueOfPermission = "delete")
    String delete();

    /**
     * Carries no annotation, so a call reaches the implementation, which throws.
     */
    String fail();

    /**
     * argIndexToCheck selects which call argument holds the XML, and the XPath selects the users
     * flagged admin.
     */
    @RequireGrantedForXpath(argIndexToCheck = 1, xpath = "/users/user[@admin='true']", requirements = "PERM_editUsers")
    String saveUsers(String note, String usersXml);

    @RequireGrantedForEachInXpath(collectionXpath = "/logs/log", relativeXpathForRequirementValue = "@type", requirementPrefix = "PERM_view")
    String readLogs(Document logs);

    /**
     * listUsers returns a password element under a user, which is the part this XPath selects.
     */
    @FilterResultByGrantedForXpath(xpath = "/users/user/password", requirements = "PERM_editUsers")
    String listUsers();

    @FilterResultByGrantedForEachInXpath(collectionXpath = "/logs/log", relativeXpathForRequirementValue = "@type", requirementPrefix = "PERM_view")
    Document listLogs();

    /** The service itself. */
    class Implementation implements AnnotatedService {
        public String viewLogs() {
            return "logs";
        }

        public String editUsers() {
            return "edited";
        }

        public String viewOrEdit() {
            return "viewed";
        }

        public String write() {
            return "written";
        }

        public String delete() {
            return "deleted";
        }

        public String fail() {
            // Throws on every call, so tests can watch how an exception from the service itself is
            // handled.
            throw new IllegalStateException("service failure");
        }

        public String saveUsers(String note, String usersXml) {
            return "saved";
        }

        public String readLogs(Document logs) {
            return "read";
        }

        public String listUsers() {
            return "<users><user name=\"jo\"><password>secret</password></user></users>";
        }

        public Document listLogs() {
            try {
                // Parses LOGS anew on each call, so a filter that removes nodes never changes
                // later results; the checked parse error is rethrown unchecked.
                return DocumentHelper.parseText(LOGS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
