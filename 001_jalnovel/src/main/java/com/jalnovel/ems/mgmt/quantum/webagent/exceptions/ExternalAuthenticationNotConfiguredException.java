/*
 * Marks an authentication failure for an unconfigured external authentication setup; every
 * constructor only hands its arguments to the matching AuthenticationException constructor, so it
 * adds no state.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.exceptions;

public class ExternalAuthenticationNotConfiguredException extends AuthenticationException {

    private static final long serialVersionUID = -7280949352098856007L;

    public ExternalAuthenticationNotConfiguredException() {
    }

    public ExternalAuthenticationNotConfiguredException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ExternalAuthenticationNotConfiguredException(String message) {
        super(message);
    }



}
