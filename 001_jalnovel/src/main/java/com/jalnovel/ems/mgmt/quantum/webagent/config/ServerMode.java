package com.jalnovel.ems.mgmt.quantum.webagent.config;

/**
 * 
 * Enumerate class for server modes.
 */
public enum ServerMode
{
    /**
     * Constants are lowercase, so name() and valueOf() use exactly these lowercase strings.
     */
    primary, backup, member, uninitialized
}
