/*
 * Contract for checks against a primary server: validating it for the local server's mode, reading
 * its clock, and listing its backup servers.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

import java.util.Set;

public interface PrimaryServerValidator {

	void validate(String primaryServer, ServerMode localServerMode,
			String localServerId, String localAdminPassword) throws ConfigException;

	long getPrimaryServerTime(String primaryServer, String localServerId,
			String localAdminPassword) throws ConfigException;
	
	/**
	 * The mode lookup needs only a server id.
	 */
	ServerMode getServerMode(String serverId) throws ConfigException;
	
	Set<String> getBackupServers(String primaryServerId, String localServerId,
			String localAdminPassword) throws ConfigException;
}
