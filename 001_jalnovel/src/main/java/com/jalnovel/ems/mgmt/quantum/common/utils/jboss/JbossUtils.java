package com.jalnovel.ems.mgmt.quantum.common.utils.jboss;

import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.config.Configurator;
import com.jalnovel.ems.mgmt.quantum.webagent.config.ServerMode;
import com.jalnovel.ems.mgmt.quantum.webagent.log.EndUserLogger;
import com.jalnovel.ems.mgmt.quantum.webagent.log.MemberEndUserLogger;

import org.apache.commons.lang.StringUtils;

/**
 * The application server state, read from JVM system properties.
 */
public final class JbossUtils {

    /** The directory of the server configuration files. */
    public static final String CONFIG_DIR_PROPERTY = "jboss.server.config.dir";

    /** The HTTPS port of the server, when it is not the default one. */
    public static final String HTTPS_PORT_PROPERTY = "HTTP_TLS_PORT";

    /** Set to true once the RBAC synchronization is done. */
    public static final String RBAC_SYNC_DONE_PROPERTY = "rbacSynchronizationDone";

    /**
     * One logger is shared by all callers.
     */
    private static final EndUserLogger END_USER_LOGGER = new MemberEndUserLogger();

    private JbossUtils() {
        // Prevent instantiation
    }

    /**
     * @return whether the server has been given a mode
     */
    public static boolean isQuantumInitialized() {
        // Any mode that is set, other than uninitialized itself, counts as initialized.
        return ServerMode.uninitialized != getServerMode();
    }

    /**
     * @return the server mode, uninitialized when not set
     */
    public static ServerMode getServerMode() {
        String mode = System.getProperty(Configurator.QUANTUM_SERVER_MODE);
        // Surrounding spaces are ignored, and the match is case sensitive. A name that is not a
        // ServerMode constant makes valueOf throw IllegalArgumentException.
        return StringUtils.isBlank(mode) ? ServerMode.uninitialized : ServerMode.valueOf(mode.trim());
    }

    public static EndUserLogger getEndUserLogger() {
        return END_USER_LOGGER;
    }

    /**
     * @return the local FQDN, with the HTTPS port when it is not 443
     */
    public static String getLocalHost() {
        String port = System.getProperty(HTTPS_PORT_PROPERTY);
        String host = WebUtils.getInstance().getLocalHost();
        // Host "a.b.c" with port "8443" gives "a.b.c:8443". With port "443" or no port it gives
        // "a.b.c".
        return StringUtils.isBlank(port) || "443".equals(port) ? host : host + ":" + port;
    }

    /**
     * @return the primary server FQDN (with its port when it is not 443)
     */
    public static String getPrimaryServer() {
        return System.getProperty(Configurator.PRIMARY_SERVER);
    }

    public static String getPrimaryServerName() {
        return System.getProperty(Configurator.PRIMARY_SERVER_NAME);
    }

    public static String getPrimaryServerIpAddress() {
        return System.getProperty(Configurator.PRIMARY_SERVER_IP);
    }

    /**
     * @return the URL of the central (primary) server, null when it is not set
     */
    public static String getCentralServerUrl() {
        String primary = getPrimaryServer();
        return StringUtils.isBlank(primary) ? null : "https://" + primary;
    }

    public static String getJbossConfigPath() {
        return System.getProperty(CONFIG_DIR_PROPERTY);
    }

    public static boolean isRbacSynchronizationDone() {
        // This is true only when the property is "true", ignoring case. An unset property means
        // false.
        return Boolean.getBoolean(RBAC_SYNC_DONE_PROPERTY);
    }
}
