/*
 * Attaches a writer appender to the MemberEndUserLogger log4j logger and checks the INFO lines it
 * writes.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.log;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * The end user logger.
 */
public class MemberEndUserLoggerTest {

    @Test
    public void logsMessageIdsWithTheirArguments() {
        StringWriter log = new StringWriter();
        Logger.getLogger(MemberEndUserLogger.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        MemberEndUserLogger logger = new MemberEndUserLogger();
        logger.log("logOut", new Object[] {"admin", "smgr.example.com"});
        logger.log("logIn");
        // Each line is the message id followed directly by its arguments with no separator, in
        // SimpleLayout's form of level - message.
        assertEquals("INFO - logOutadminsmgr.example.com\nINFO - logIn\n", log.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullArgumentsAreRefused() {
        // A null argument array is refused rather than logged.
        new MemberEndUserLogger().log("logOut", null);
    }
}
