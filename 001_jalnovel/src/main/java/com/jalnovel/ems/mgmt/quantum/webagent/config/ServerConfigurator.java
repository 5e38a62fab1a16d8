package com.jalnovel.ems.mgmt.quantum.webagent.config;

public interface ServerConfigurator extends Configurator
{

    /**
     * The primary takes its admin password through SecurityServerInitInfo, while backup setup
     * below takes it directly.
     */
    public void initializePrimarySecurityServer(SecurityServerInitInfo securityServerInitInfo)
            throws ConfigException;

    /**
     * A backup needs the primary server and local credentials; the password is a char[] so the
     * caller can overwrite it after the call.
     */
    public void initializeBackupSecurityServer(String primaryServer, String localServerId,
            char[] localAdminPassword) throws ConfigException;

    /**
     * Generates a password for amadmin.
     * 
     * @return a generated password.
     */
    public char[] generateAmadminPassword();

    /**
     * Initializes the member storage.
     * 
     * @param primaryServer
     *            - the FQDN of the primary server.
     * @throws ConfigException
     *             - if the initialization failed.
     */
    public void initializeMemberStorage(String primaryServer) throws ConfigException;

    /**
     * Removes the SAML configuration of the given instance.
     */
    public void removeSamlConfiguration(String instance) throws ConfigException;

    public void refreshPolicyCache() throws ConfigException;

    /**
     * @return total number of cnd entries on the local server.
     */
    public int getLocalTotalCndEntries();
    
    /**
     * Reprocesses the subscriptions.
     */
    public void processSubscriptions() throws ConfigException;
}
