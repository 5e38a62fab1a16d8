/*
 * Lets callers classify a message object as informational or as needing to be logged, and rewrite
 * its text.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.log;

public interface CS1KSecurityEndUserLogger {

    boolean isInfoMessage(Object msg);

    boolean doesMessageNeedToBeLogged(Object msg);

    String updateLogMessage(Object msg);

}
