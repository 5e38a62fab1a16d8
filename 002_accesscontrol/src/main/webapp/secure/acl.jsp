<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/quantum-acl.tld" prefix="acl" %>
<html><body>
<acl:permission requirePermissions="PERM_viewLogs"><p id="granted">Logs</p></acl:permission>
<acl:permission requirePermissions="PERM_editUsers" ifToSkipWhenDenied="true"><p id="skipped">Edit users</p></acl:permission>
<acl:permission requirePermissions="PERM_editUsers" ifToDisableWhenDenied="true" id="usersForm"><input name="user"/></acl:permission>
<acl:permission requirePermissions="PERM_viewLogs,PERM_editUsers" ifShowDecisionsToClients="true"><p>Decisions</p></acl:permission>
<acl:permission requirePermissions="PERM_editUsers" ifToSkipWhenDenied="true" ifShowDecisionsToClients="true"><p>Skipped decisions</p></acl:permission>
<p id="all">${quantumAccessDecisionHelper.ifAllGranted['PERM_viewLogs,PERM_editUsers']}</p>
<p id="any">${quantumAccessDecisionHelper.ifAnyGranted['PERM_viewLogs,PERM_editUsers']}</p>
</body></html>
