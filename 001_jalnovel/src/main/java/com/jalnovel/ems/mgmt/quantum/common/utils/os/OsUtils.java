/*
 * Restarts the application server by running a shell command taken from a system property, through
 * one shared instance. The command runs in a child process that writes to this JVM's standard
 * streams, and every failure is only logged, never thrown.
 */
package com.jalnovel.ems.mgmt.quantum.common.utils.os;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Operating system helpers.
 */
public final class OsUtils {

    /** The system property naming the shell command that restarts the server. */
    public static final String RESTART_COMMAND_PROPERTY = "quantum.restart.command";

    private static final Logger LOGGER = Logger.getLogger(OsUtils.class);
    private static final OsUtils INSTANCE = new OsUtils();

    private OsUtils() {
    }

    public static OsUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Restart the application server with the configured command.
     */
    public void restartServer() {
        String command = System.getProperty(RESTART_COMMAND_PROPERTY);
        // An unset or blank property logs an error and returns without starting any process.
        if (StringUtils.isBlank(command)) {
            LOGGER.error("No restart command set in " + RESTART_COMMAND_PROPERTY);
            return;
        }
        try {
            LOGGER.warn("Restarting the server: " + command);
            // Running through "sh -c" lets the property hold a whole command line with arguments;
            // start() does not wait for the child, so this method returns once the process is
            // launched.
            new ProcessBuilder("sh", "-c", command).inheritIO().start();
        } catch (IOException e) {
            LOGGER.error("Can not restart the server", e);
        }
    }
}
