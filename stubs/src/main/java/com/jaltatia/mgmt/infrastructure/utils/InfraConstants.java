/*
 * Stand-in for the maker's infrastructure constants (com.jaltatia.mgmt.infrastructure.utils).
 */
package com.jaltatia.mgmt.infrastructure.utils;

/**
 * Infrastructure constants.
 */
public final class InfraConstants {

    private InfraConstants() {
    }

    /** Outcome of a logged web request. */
    public enum WebRequestStatusLogType {
        SUCCESS, FAILURE
    }
}
