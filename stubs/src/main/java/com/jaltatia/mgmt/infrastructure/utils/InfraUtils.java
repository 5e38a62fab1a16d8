/*
 * Stand-in for the maker's infrastructure utilities (com.jaltatia.mgmt.infrastructure.utils):
 * the auditable events configuration file and the web access audit log.
 */
package com.jaltatia.mgmt.infrastructure.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Audit configuration and audit log.
 */
public final class InfraUtils {

    /** The system property naming the auditable events configuration file. */
    public static final String AUDIT_CONFIG_PROPERTY = "smgr.auditable.events.config";

    private static final Logger AUDIT = Logger.getLogger("com.jaltatia.mgmt.audit");

    private InfraUtils() {
    }

    /**
     * @return the auditable events configuration, empty when none is set
     */
    public static Properties getSmgrAuditableEventsConfiguration() throws IOException {
        Properties properties = new Properties();
        String file = System.getProperty(AUDIT_CONFIG_PROPERTY);
        if (null != file) {
            InputStream input = new FileInputStream(file);
            try {
                properties.load(input);
            } finally {
                input.close();
            }
        }
        return properties;
    }

    /**
     * Write one audit line for a web request.
     */
    public static void logWebAccess(String uri, InfraConstants.WebRequestStatusLogType status,
            HttpServletRequest request) {
        AUDIT.info("WEB_ACCESS " + status + " " + uri + " user=" + request.getRemoteUser() + " from="
                + request.getRemoteAddr());
    }
}
