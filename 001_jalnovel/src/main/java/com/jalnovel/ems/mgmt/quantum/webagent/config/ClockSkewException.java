/*
 * A second time-offset exception subtype, separate from the out-of-range one so a handler can
 * catch clock skew on its own.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public class ClockSkewException extends TimeOffsetException {

	private static final long serialVersionUID = -2127317927705736897L;

	/**
	 * Supplies an empty message, not null.
	 */
	public ClockSkewException() {
		super("");
	}

	public ClockSkewException(String message) {
		super(message);
	}

	public ClockSkewException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClockSkewException(Throwable cause) {
		super(cause);
	}

}
