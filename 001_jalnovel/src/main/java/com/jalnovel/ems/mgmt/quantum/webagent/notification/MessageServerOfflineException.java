/*
 * A MessageServerException subtype kept separate from the error subtype so the two can be caught
 * on their own.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.notification;

/**
 * Message Server Offline
 */
public class MessageServerOfflineException extends MessageServerException {

    private static final long serialVersionUID = -2306132457944291597L;

    public MessageServerOfflineException() {
        super();
    }

    /**
     * Keeps the given message as is and chains the cause for getCause.
     */
    public MessageServerOfflineException(String message,
                                         Throwable cause) {
        super(message, cause);
    }

    public MessageServerOfflineException(String message) {
        super(message);
    }

    public MessageServerOfflineException(Throwable cause) {
        super(cause);
    }
}
