package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import java.util.Map;

/**
 * Interface for managing emergency account.
 *
 */
public interface EmergencyAccountManager {

    /**
     * List of accounts associated with emergency credentials.
     * @return list of accounts
     */
    Map<String, String> getAccounts();
    
    /**
     * Set the list of accounts.
     * 
     * @param accounts set of account with credentials
     * @exception AccountStorageException when failed to persist
     */
    void setAccounts(Map<String, String> accounts) throws AccountStorageException;
    
    /**
     * Add a new account for emergency.
     * @param name name of account
     * @param password password of account
     * @exception AccountStorageException when failed to persist
     */
    void addAccount(String name, String password) throws AccountStorageException;
    
    /**
     * Delete an account.
     * @param name of the account to delete
     * @exception AccountStorageException when failed to persist
     */
    void deleteAccount(String name) throws AccountStorageException;
}
