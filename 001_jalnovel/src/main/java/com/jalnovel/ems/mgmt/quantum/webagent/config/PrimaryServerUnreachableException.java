/*
 * Configuration exception whose constructors only forward their message and cause to the parent,
 * giving callers a distinct type to catch.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class PrimaryServerUnreachableException extends ConfigException {

	private static final long serialVersionUID = 2421868979543523851L;

	public PrimaryServerUnreachableException() {
		super("");
	}

	public PrimaryServerUnreachableException(String message) {
		super(message);
	}

	public PrimaryServerUnreachableException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrimaryServerUnreachableException(Throwable cause) {
		super(cause);
	}

}
