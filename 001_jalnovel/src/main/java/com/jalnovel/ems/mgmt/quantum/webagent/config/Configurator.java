/*
 * Agent configuration contract that also carries backup and restore. It exposes the server's mode
 * and its primary server, along with the property keys for those settings.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

import com.jalnovel.ems.mgmt.quantum.webagent.backuprestore.BackupAndRestore;

/**
 * 
 * Interface for configuring the agent.
 */
public interface Configurator extends BackupAndRestore
{
    /**
     * Keys for the mode setting, the primary server's name and address, and the backup servers'
     * names and addresses.
     */
    public static final String SERVER_MODE_PROPERTY     = "serverMode";

    public static final String QUANTUM_SERVER_MODE      = "QUANTUM_SERVER_MODE";

    public static final String PRIMARY_SERVER           = "primaryServerFQDN";

    public static final String PRIMARY_SERVER_NAME      = "primaryServerName";

    public static final String BACKUP_SERVER_LIST       = "backupServerList";

    public static final String PRIMARY_SERVER_IP        = "primaryServerIp";

    public static final String BACKUP_SERVER_IP_LIST    = "backupServerIp";

    /**
     * Returns one of primary, backup, member or uninitialized.
     */
    public ServerMode getServerMode();

    public void setServerMode(ServerMode mode);

    public String getPrimary();

    public void setPrimary(String primaryServer);

}
