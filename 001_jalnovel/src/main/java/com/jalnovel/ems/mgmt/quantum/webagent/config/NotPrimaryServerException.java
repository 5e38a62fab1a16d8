/*
 * Configuration exception with four constructors, each forwarding to the parent. The no-argument
 * one sends an empty message.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class NotPrimaryServerException extends ConfigException {

	private static final long serialVersionUID = 6556361372338019639L;

	public NotPrimaryServerException() {
		super("");
	}

	public NotPrimaryServerException(String message) {
		super(message);
	}

	public NotPrimaryServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotPrimaryServerException(Throwable cause) {
		super(cause);
	}

}
