/*
 * Reports a failed password change as a PasswordException that also carries a
 * PasswordManagementError code and an optional pair of character counts. All three extra fields
 * are final and set by every constructor. Only the four-argument constructor stores real counts;
 * the others store -1 in both. Constructors that take no error code fall back to UNKNOWN_ERROR.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.exceptions;

/**
 * Thrown when we error attempting to change the users password
 */
public class PasswordChangeException extends PasswordException {

    private static final long serialVersionUID = -7514158000866861439L;
    /**
     * Holds null only if a caller passes null explicitly, since the code-less constructors supply
     * UNKNOWN_ERROR.
     */
    private final PasswordManagementError passwordManagementError;
    /**
     * Both counts are -1 unless given, so treat -1 as "not supplied" rather than as a length.
     */
    private final int numOfCharactersContained;
    private final int numOfCharactersRequired;

    public PasswordChangeException (PasswordManagementError passwordManagementError, 
                                    String message, 
                                    Throwable cause) {
        super(message, cause);
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordChangeException (PasswordManagementError passwordManagementError, 
                                    String message) {
        super(message);
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }
    
    /**
     * Stores the counts as given, with no check that they are non-negative or ordered, and keeps
     * no cause.
     */
    public PasswordChangeException (PasswordManagementError passwordManagementError, String message, int numOfCharsContained, int numOfCharsRequired) {
        super(message);
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = numOfCharsContained;
        this.numOfCharactersRequired = numOfCharsRequired;
    }
    
    /**
     * No message or cause goes up, so the superclass no-argument constructor runs implicitly.
     */
    public PasswordChangeException (PasswordManagementError passwordManagementError) {
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    /**
     * With no arguments at all the error code becomes UNKNOWN_ERROR, so getPasswordManagementError
     * still returns a value.
     */
    public PasswordChangeException() {
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordChangeException(String message) {
        super(message);
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordChangeException(String message, Throwable cause) {
        super(message, cause);
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordChangeException(Throwable cause) {
        super(cause);
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    /**
     * @return the passwordManagementError
     */
    public final PasswordManagementError getPasswordManagementError() {
        return passwordManagementError;
    }

    /**
     * Returns -1 for exceptions built by any constructor other than the four-argument one.
     */
    public int getNumOfCharactersContained() {
        return this.numOfCharactersContained;
    }

    public int getNumOfCharactersRequired() {
        return this.numOfCharactersRequired;
    }

}
