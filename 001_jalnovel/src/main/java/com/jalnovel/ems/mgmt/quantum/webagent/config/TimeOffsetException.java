/*
 * Common parent of the clock-skew and clock-out-of-range exceptions, so one catch handles both. It
 * is itself a configuration exception.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class TimeOffsetException extends ConfigException {

	private static final long serialVersionUID = -2009784123645259119L;

	/**
	 * Supplies an empty message, not null.
	 */
	public TimeOffsetException() {
		super("");
	}

	public TimeOffsetException(String message) {
		super(message);
	}

	public TimeOffsetException(String message, Throwable cause) {
		super(message, cause);
	}

	public TimeOffsetException(Throwable cause) {
		super(cause);
	}

}
