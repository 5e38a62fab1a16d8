/*
 * Checked exception whose single message joins a user message and a detail message.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve.xss.codec;

public class IntrusionException extends Exception {

	private static final long serialVersionUID = 6293543137962813014L;

	public IntrusionException(String userMessage, String msg) {
		// A null argument shows up as the text "null", and the two parts are not kept apart.
		super(userMessage + " " + msg);
	}

}
