package com.jalnovel.ems.mgmt.quantum.webagent.security;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;

/**
 * Returns null rather than throwing when nothing matches, so callers must null-check the context
 * before using it.
 */
public interface AuthenticationManager {
    
    /**
     * Validate and return the matching entry/credentials granted by the authentication manager.
     * 
     * @param userName the user name to check
     * @param password the password to validate
     * @return the context of the matching entry/credentials if matching, null otherwise
     */
    AuthenticationContext validateUsernameAndPassword(String userName, String password);
}
