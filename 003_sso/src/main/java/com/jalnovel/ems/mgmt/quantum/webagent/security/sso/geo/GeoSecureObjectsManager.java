/*
 * Asks the primary server to delete secure objects: one method removes backup objects, and a
 * static one removes the secondary active object. Each builds a form with the system account's
 * URL-encoded SSO id and posts it with a client certificate to a path under
 * /securityserver/serverconfig on the primary server. Neither returns a status or throws. A null
 * reply or one containing "Failed" logs an error, any exception logs its message, and any other
 * reply is logged as success.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.geo;

import com.jalnovel.ems.mgmt.quantum.common.utils.http.HttpClientUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class GeoSecureObjectsManager {

    /**
     * The trailing space separates this text from the exception message that the catch block
     * appends.
     */
    private static final String DELETE_ERROR_MESSAGE = "Error while trying to delete secondary server. ";
    private static final String SERVERCONFIG_URL = "/securityserver/serverconfig";
    private static final String DELETE_BACKUPS_SUB_URL = "/deleteBackupSecureObjects/";
    private static final String DELETE_SECONDARY_ACTIVE_URL = "/deleteSecondaryActiveSecureObject/";
    private static final String DELETE_SECONDARY_ACTIVE_ERROR_MESSAGE = "Error while trying to delete secondary active server element.";
    private static final String ENCODING = "UTF-8";
    private static final String SSOID = "ssoId";
    private static final Logger LOGGER = Logger.getLogger(GeoSecureObjectsManager.class);

    public void deleteSecondarySecureObjects() {
        try {
            final SsoAuthenticationContext systemAccountContext = SsoAgentAccessor.getSystemSsoContext();
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(SSOID, URLEncoder.encode(systemAccountContext.getSsoId(), ENCODING));
            final URL modifyRolePropertiesUrl = new URL("https://" + JbossUtils.getPrimaryServer() + SERVERCONFIG_URL + DELETE_BACKUPS_SUB_URL);
            final String result = HttpClientUtils.getInstance().postWithClientCertificate(systemAccountContext.getName(), systemAccountContext.getSsoId(), modifyRolePropertiesUrl, parameters);
            // Success is judged only by the absence of "Failed" in the reply text; the reply is
            // not parsed further.
            if (null == result || result.contains("Failed")) {
                LOGGER.error(DELETE_ERROR_MESSAGE);
            } else {
                LOGGER.info("Deleted secondary server.");
            }
        } catch (Exception e) {
            LOGGER.error(DELETE_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * Static, so it can be called without an instance; it follows the same steps as
     * deleteSecondarySecureObjects but targets deleteSecondaryActiveSecureObject and uses its own
     * log messages.
     */
    public static void deleteSecondaryActiveSecureObject() {
        try {
            final SsoAuthenticationContext systemAccountContext = SsoAgentAccessor.getSystemSsoContext();
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(SSOID, URLEncoder.encode(systemAccountContext.getSsoId(), ENCODING));
            final URL modifyRolePropertiesUrl = new URL("https://" + JbossUtils.getPrimaryServer() + SERVERCONFIG_URL + DELETE_SECONDARY_ACTIVE_URL);
            final String result = HttpClientUtils.getInstance().postWithClientCertificate(systemAccountContext.getName(), systemAccountContext.getSsoId(), modifyRolePropertiesUrl, parameters);
            if (null == result || result.contains("Failed")) {
                LOGGER.error(DELETE_SECONDARY_ACTIVE_ERROR_MESSAGE);
            } else {
                LOGGER.info("Deleted secondary active server element.");
            }
        } catch (Exception e) {
            LOGGER.error(DELETE_SECONDARY_ACTIVE_ERROR_MESSAGE + e.getMessage());
        }
    }

}
