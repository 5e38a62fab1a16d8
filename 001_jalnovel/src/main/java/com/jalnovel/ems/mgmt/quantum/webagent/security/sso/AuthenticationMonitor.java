package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

/**
 * Interface used to monitor authentication service.
 *
 */
public interface AuthenticationMonitor {
    
    /**
     * Get total authentication attempt since startup.
     * 
     * @return number of authentication attempt.
     */
    long getNumAuthenticationAttempt();
    
    /**
     * Get total number of successful authentication since startup.
     * 
     * @return number of successful authentication.
     */
    long getNumSuccessAuthentication();
    
    /**
     * Get total number of fail authentication since startup.
     * 
     * @return number of fail authentication.
     */
    long getNumFailedAuthentication();
}
