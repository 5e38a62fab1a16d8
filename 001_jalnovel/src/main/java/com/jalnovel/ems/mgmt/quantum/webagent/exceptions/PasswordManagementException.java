/*
 * Builds a checked exception directly on Exception, with the same error-code and character-count
 * fields as PasswordChangeException but outside the PasswordException hierarchy. Callers catch it
 * separately from password change failures. Constructors without a code use UNKNOWN_ERROR, and
 * constructors without counts store -1.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.exceptions;

public class PasswordManagementException extends Exception {

    private static final long serialVersionUID = 6916699693825159687L;
    /**
     * Set by every constructor; it is null only when a caller passes null.
     */
    private final PasswordManagementError passwordManagementError;
    /**
     * -1 serves as the "no count given" value for both count fields.
     */
    private final int numOfCharactersContained;
    private final int numOfCharactersRequired;

    public PasswordManagementException (PasswordManagementError passwordManagementError, String message, Throwable cause) {
        super(message, cause);
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordManagementException (PasswordManagementError passwordManagementError, String message) {
        super(message);
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }
    
    /**
     * This constructor records counts, storing them exactly as passed, and it has no cause
     * parameter, so getCause returns null.
     */
    public PasswordManagementException (PasswordManagementError passwordManagementError, String message, int numOfCharsContained, int numOfCharsRequired) {
        super(message);
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = numOfCharsContained;
        this.numOfCharactersRequired = numOfCharsRequired;
    }
    
    /**
     * Exception's no-argument constructor runs here, so getMessage and getCause both return null.
     */
    public PasswordManagementException (PasswordManagementError passwordManagementError) {
        this.passwordManagementError = passwordManagementError;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordManagementException() {
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordManagementException(String message) {
        super(message);
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    public PasswordManagementException(String message, Throwable cause) {
        super(message, cause);
        this.passwordManagementError = PasswordManagementError.UNKNOWN_ERROR;
        this.numOfCharactersContained = -1;
        this.numOfCharactersRequired = -1;
    }

    /**
     * Exception(Throwable) sets the message to cause.toString() when the cause is non-null, so
     * getMessage echoes the wrapped exception.
     */
    public PasswordManagementException(Throwable cause) {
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

    public int getNumOfCharactersContained() {
        return this.numOfCharactersContained;
    }

    /**
     * Returns -1 unless the four-argument constructor set a value.
     */
    public int getNumOfCharactersRequired() {
        return this.numOfCharactersRequired;
    }


}
