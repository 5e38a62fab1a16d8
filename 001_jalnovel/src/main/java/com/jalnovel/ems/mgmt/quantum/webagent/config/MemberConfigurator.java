package com.jalnovel.ems.mgmt.quantum.webagent.config;

import java.util.Set;

/**
 * 
 * Interface for configuring a member server.
 */
public interface MemberConfigurator extends Configurator
{

    /**
     * Member setup needs the primary server's name and reports failure as ConfigException.
     */
    public void initializeMemberServer(String primaryServer) throws ConfigException;

    public void whoIsThere();

    /**
     * 
     * Updates the server naming service with the given server names.
     * 
     * @param names
     *            name list of the backup servers and the primary server
     */
    public void updateServerNamingTable(Set<String> names);
}
