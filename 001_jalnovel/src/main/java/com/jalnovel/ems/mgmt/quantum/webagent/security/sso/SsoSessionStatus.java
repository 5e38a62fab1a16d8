package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

/**
 * Status of the SSO session.
 *
 */
public enum SsoSessionStatus {
    /**
     * This status means that a session with the SSO ID has never been seen.
     */
    unknown,
    /**
     * This status means that a user with the SSO ID has active
     * session.
     */
    active,
    /**
     * This status means that the session has timed out.
     */
    timeout,
    /**
     * This status means that the session has been terminated.
     */
    terminated,
    /**
     * This status indicates that the SSOID has expired. This is the case for server restart.
     */
    expired

}
