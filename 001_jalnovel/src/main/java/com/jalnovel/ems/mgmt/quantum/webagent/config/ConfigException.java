/*
 * Checked exception for agent configuration errors, built from a message, a cause, or both.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

/**
 * Base exception of the agent configuration errors.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = -4316218318231536532L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigException(Throwable cause) {
		super(cause);
	}

}
