/*
 * Writes end-user messages at INFO level to a log4j logger. A null id or a null argument array
 * makes Validate throw IllegalArgumentException.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.log;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class MemberEndUserLogger implements EndUserLogger {

    private static final Logger LOGGER = Logger.getLogger(MemberEndUserLogger.class);

    public void log(String msgId) {
        Validate.notNull(msgId);
        LOGGER.info(msgId);
    }

    public void log(String msgId, Object[] args) {
        Validate.notNull(msgId);
        Validate.notNull(args);
        // join adds no separator: id "E1" with args {7, "x"} logs "E17x", and null elements add
        // empty text.
        msgId = msgId + StringUtils.join(args);
        LOGGER.info(msgId);
    }

}
