/*
 * Supplies the admin password and whether it must be reset at first login.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public interface SecurityServerInitInfo {

	char[] getAdminPassword();
	
	boolean isResetAdminPasswordOnFirstLogin();
	
}
