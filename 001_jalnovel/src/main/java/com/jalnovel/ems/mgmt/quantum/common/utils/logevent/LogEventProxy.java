package com.jalnovel.ems.mgmt.quantum.common.utils.logevent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes log events (an event id and its arguments) to a named logger.
 */
public final class LogEventProxy {

    private LogEventProxy() {
        // Prevent instantiation
    }

    /**
     * @param loggerName the logger of the event
     * @param eventId the event id
     * @param level the level of the event
     * @param args the event arguments
     */
    public static void callLogEvent(final String loggerName, final String eventId, final Level level,
            final String... args) {
        Validate.notEmpty(loggerName);
        Validate.notEmpty(eventId);
        // The message is the event id followed by its arguments, separated by spaces. Id "E1" with
        // "a" and "b" gives "E1 a b", and with no arguments just "E1".
        Logger.getLogger(loggerName).log(level, eventId + (args.length == 0 ? "" : " " + StringUtils.join(args, " ")));
    }
}
