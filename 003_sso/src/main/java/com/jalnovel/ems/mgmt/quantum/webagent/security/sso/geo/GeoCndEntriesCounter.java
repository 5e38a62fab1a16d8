/*
 * Asks a security server over HTTPS for its total count of CND entries and returns it as an int,
 * with -1 standing for any failure. The local and primary variants look up a host and pass it to
 * the single-argument getRemoteCndEntriesCount, which posts the system account's SSO id with a
 * client certificate. The three-argument overload posts a user name and password instead. Both
 * send to the same serverconfig path and hand the reply to parseTotalCndEntriesFromResponse.
 * Neither throws: exceptions are logged and the method returns -1.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.geo;

import com.google.common.collect.Maps;
import com.jalnovel.ems.mgmt.quantum.common.utils.http.HttpClientUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.xml.W3cXmlParserUtil;
import com.jalnovel.ems.mgmt.quantum.common.xml.XmlParserUtil;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GeoCndEntriesCounter {
	
	private static final String XML_TAG_FAILURE = "failure";
    /**
     * Opening tag searched for in the reply; when present, its element content is logged as the
     * server's error text.
     */
    private static final String SERVER_RESPONSE_FAILURE_START = "<" + XML_TAG_FAILURE + ">";
    private static final String TOTAL_COUNT_ERROR_MESSAGE = "Error while trying to get count of total CND entries.";
    private static final String SERVERCONFIG_URL = "/securityserver/serverconfig";
    private static final String GET_TOTAL_CND_ENTRIES_SUBURL = "/getTotalCndEntriesCount/";
    private static final String ENCODING_UTF8 = "UTF-8";
    private static final String SSOID = "ssoId";
    private static final Logger LOGGER = Logger.getLogger(GeoCndEntriesCounter.class);
    
	
	public int getLocalCndEntriesCount() {
	     return getRemoteCndEntriesCount(JbossUtils.getLocalHost());
	}

	public int getPrimaryCndEntriesCount() {	
		return getRemoteCndEntriesCount(JbossUtils.getPrimaryServer());
	}

	public int getRemoteCndEntriesCount(final String targetFqdnAndPort) {
		// Stays -1 unless parsing succeeds, so an exception anywhere in the try block makes the
		// method return -1.
		int localTotalCndEntries = -1;
        String responseXml = "";
        try {
            final SsoAuthenticationContext systemAccountContext = SsoAgentAccessor.getSystemSsoContext();
            final Map<String, String> parameters = new HashMap<String, String>();
            // The SSO id is URL-encoded as UTF-8 for the form parameter, while the unencoded id is
            // passed separately to postWithClientCertificate below.
            parameters.put(SSOID, URLEncoder.encode(systemAccountContext.getSsoId(), ENCODING_UTF8));
            final URL modifyRolePropertiesUrl = new URL("https://" + targetFqdnAndPort + SERVERCONFIG_URL + GET_TOTAL_CND_ENTRIES_SUBURL);
            responseXml = HttpClientUtils.getInstance().postWithClientCertificate(systemAccountContext.getName(), systemAccountContext.getSsoId(), modifyRolePropertiesUrl, parameters);
            localTotalCndEntries = parseTotalCndEntriesFromResponse(responseXml);
        } catch (Exception e) {
            LOGGER.error(TOTAL_COUNT_ERROR_MESSAGE + e.getMessage());
        }
        return localTotalCndEntries;
	}

	private int parseTotalCndEntriesFromResponse(String responseXml) {
		int localTotalCndEntries = -1;
		// A null reply, or any reply containing "Failed", skips parsing and yields -1.
		if (null == responseXml || responseXml.contains("Failed")) {
			LOGGER.error(TOTAL_COUNT_ERROR_MESSAGE);	           
        } else {
        	final XmlParserUtil xmlParser = W3cXmlParserUtil.getInstance();
        	// A failure element is only logged and parsing goes on, so a reply holding both a
        	// failure and a count still returns the count.
        	if (responseXml.indexOf(SERVER_RESPONSE_FAILURE_START) != -1) {
                final String msgFailure = xmlParser.getXmlElementContentFromString(responseXml, XML_TAG_FAILURE);
                LOGGER.error(msgFailure);
            }
	           // Without a cndEntriesCount element the result stays -1; a non-numeric value makes
	           // parseInt throw to the caller's catch block.
	           if (responseXml.indexOf("<cndEntriesCount>") != -1) {	               
	               final String responseLocalString =  xmlParser.getXmlElementContentFromString(responseXml, "cndEntriesCount");
	               localTotalCndEntries = Integer.parseInt(responseLocalString);
	           }
        }
		return localTotalCndEntries;
	}

	/**
	 * Same path and parsing as the single-argument overload, but it authenticates with the given
	 * user name and password instead of the system SSO context.
	 */
	public int getRemoteCndEntriesCount(String targetFqdnAndPort, String userName, String password) {
		int remoteTotalCndEntriesCount = -1;
        String responseXml = "";
        try {
            final Map<String, String> addBackupServerServletParameters = getAddBackupServerServletParameters(userName, password);
            final URL cndEntriesTotalUrl = new URL("https://" + targetFqdnAndPort + SERVERCONFIG_URL + GET_TOTAL_CND_ENTRIES_SUBURL);
            responseXml = HttpClientUtils.getInstance().post(userName, password,
                    cndEntriesTotalUrl, addBackupServerServletParameters);
            remoteTotalCndEntriesCount = parseTotalCndEntriesFromResponse(responseXml);            
        } catch (Exception e1) {
            LOGGER.error(TOTAL_COUNT_ERROR_MESSAGE + e1.getMessage());
        }
        return remoteTotalCndEntriesCount;
	}
	
	/**
	 * Puts both values into the form under "userName" and "password" exactly as given, with no
	 * encoding applied here.
	 */
	private Map<String, String> getAddBackupServerServletParameters(final String encodedUserName, final String encodedPassword) {
        final Map<String, String> parameters = Maps.newHashMap();
        parameters.put("userName", encodedUserName);
        parameters.put("password", encodedPassword);
        return parameters;
    }

}
