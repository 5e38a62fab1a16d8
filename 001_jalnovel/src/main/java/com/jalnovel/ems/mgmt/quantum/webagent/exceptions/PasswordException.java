/*
 * Checked exception for password change and reset errors, built with no message, a message, a
 * cause, or both, each handed to Exception unchanged.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.exceptions;

/**
 * Base exception of the password change and reset errors.
 */
public class PasswordException extends Exception {

    private static final long serialVersionUID = -3350394513939834517L;

    public PasswordException() {
    }

    public PasswordException(String message) {
        super(message);
    }

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordException(Throwable cause) {
        super(cause);
    }

}
