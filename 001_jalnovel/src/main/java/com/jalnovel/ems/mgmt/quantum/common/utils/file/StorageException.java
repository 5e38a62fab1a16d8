package com.jalnovel.ems.mgmt.quantum.common.utils.file;

/**
 * Exception thrown when a storage can not be read.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = -6914384312096934052L;

    /**
     * The cause is kept, such as the IOException of an unreadable file.
     */
    public StorageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
