/*
 * Serves as the checked base exception declared by the publish, send, subscribe and unsubscribe
 * methods. Its four constructors mirror Exception's and add nothing.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.notification;

public class MessageServerException extends Exception {

    private static final long serialVersionUID = 5030068885902520735L;

    public MessageServerException() {
        super();
    }

    public MessageServerException(String message,
                          Throwable cause) {
        super(message, cause);
    }

    public MessageServerException(String message) {
        super(message);
    }

    public MessageServerException(Throwable cause) {
        super(cause);
    }


}
