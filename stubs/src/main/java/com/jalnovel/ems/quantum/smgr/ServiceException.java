/*
 * Stand-in for the RTS topology service's exception (com.jalnovel.ems.quantum.smgr).
 */
package com.jalnovel.ems.quantum.smgr;

/**
 * The RTS service failed.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
