/*
 * Configuration exception for a refused element registration and the parent of the backup-specific
 * variant. Its constructors forward their arguments unchanged.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class NoPermissionRegisteringElementException extends ConfigException {

	private static final long serialVersionUID = 3754615394513644297L;

	/**
	 * Supplies an empty string where no message is given.
	 */
	public NoPermissionRegisteringElementException() {
		super("");
	}

	public NoPermissionRegisteringElementException(String message) {
		super(message);
	}

	public NoPermissionRegisteringElementException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public NoPermissionRegisteringElementException(Throwable cause) {
		super(cause);
	}

}
