/*
 * A MessageServerException subtype that a catch block can tell apart from the offline subtype; its
 * constructors only forward to the parent.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.notification;

/**
 * Message Server Error
 */
public class MessageServerErrorException extends MessageServerException {

    private static final long serialVersionUID = -3257854918158695981L;

    public MessageServerErrorException() {
        super();
    }

    public MessageServerErrorException(String message,
                                       Throwable cause) {
        super(message, cause);
    }

    public MessageServerErrorException(String message) {
        super(message);
    }

    /**
     * The parent passes this on to Exception, so the message becomes cause.toString() when the
     * cause is non-null.
     */
    public MessageServerErrorException(Throwable cause) {
        super(cause);
    }
}
