/*
 * Checked exception for authentication errors; the constructors take no message, a message, or a
 * message with its cause, and pass them straight to Exception.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.exceptions;

/**
 * Base exception of the authentication errors.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 5327442717617451302L;

    public AuthenticationException() {
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

}
