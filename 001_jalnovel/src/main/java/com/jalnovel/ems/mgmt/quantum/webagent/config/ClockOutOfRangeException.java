/*
 * Time-offset exception subtype whose constructors each pass their arguments straight to the
 * parent.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class ClockOutOfRangeException extends TimeOffsetException {

	private static final long serialVersionUID = -5960220627005913844L;

	/**
	 * The no-argument form supplies an empty message rather than null.
	 */
	public ClockOutOfRangeException() {
		super("");
	}

	public ClockOutOfRangeException(String message) {
		super(message);
	}

	public ClockOutOfRangeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClockOutOfRangeException(Throwable cause) {
		super(cause);
	}

}
