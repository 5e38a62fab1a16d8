package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

/**
 * Exception thrown when account could not be persisted.
 *
 */
public class AccountStorageException extends Exception {
    
    private static final long serialVersionUID = 4266067999724279201L;

    /**
     * Construct with root exception.
     * 
     * @param exception root exception
     */
    public AccountStorageException(final Throwable exception) {
        // The inherited message becomes the cause's toString(), or null when the cause is null.
        super(exception);
    }
}
