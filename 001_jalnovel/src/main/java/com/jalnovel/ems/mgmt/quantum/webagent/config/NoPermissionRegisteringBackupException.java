/*
 * Narrower form of the no-permission-to-register-element exception, so a handler for the general
 * case also catches this one. Its constructors only forward to the parent.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class NoPermissionRegisteringBackupException extends
		NoPermissionRegisteringElementException {

	private static final long serialVersionUID = 5185073549950138430L;

	/**
	 * Supplies an empty message, not null.
	 */
	public NoPermissionRegisteringBackupException() {
		super("");
	}

	public NoPermissionRegisteringBackupException(String message) {
		super(message);
	}

	public NoPermissionRegisteringBackupException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoPermissionRegisteringBackupException(Throwable cause) {
		super(cause);
	}

}
