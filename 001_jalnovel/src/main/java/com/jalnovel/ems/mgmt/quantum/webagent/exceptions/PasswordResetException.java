package com.jalnovel.ems.mgmt.quantum.webagent.exceptions;

/**
 * Thrown when we have troubles in resetting the users password
 */
public class PasswordResetException extends PasswordException {

    private static final long serialVersionUID = 3890367122180091843L;

    public PasswordResetException() {
        super();
    }

    /**
     * Takes only a cause. No error code or character counts are kept by this class.
     */
    public PasswordResetException(Throwable cause) {
        super(cause);
    }

}
