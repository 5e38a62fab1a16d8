package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.listener;

/**
 * This is the interface for SSO session's listener implementations.
 * 
 */
public interface SsoSessionListener {

    /**
     * Handles session creation event.
     * 
     * @param ssoId
     *            The SSO id of the session.
     */
    void handleSessionCreation(String ssoId);

    /**
     * Handles session invalidation event.
     * 
     * @param ssoId
     *            The SSO id of the session.
     */
    void handleSessionInvalidation(String ssoId);
}
