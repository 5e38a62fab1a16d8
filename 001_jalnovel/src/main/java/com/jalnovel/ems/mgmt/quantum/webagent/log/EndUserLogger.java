/*
 * Logs end-user messages by message id, with or without argument values.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.log;

public interface EndUserLogger {

    void log(String msgId);
    void log(String msgId, Object[] args);
}
