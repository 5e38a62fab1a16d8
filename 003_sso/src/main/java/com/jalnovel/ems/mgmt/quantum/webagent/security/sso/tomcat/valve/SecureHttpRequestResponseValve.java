/*
 * Screens every request in the Tomcat valve pipeline before it reaches the application, and
 * hardens the response afterwards. doSpecialHandling runs a fixed chain of checks: XSS patterns,
 * cross-host Referer, oversized query or login body, external frame body, restore or
 * initialization state, and per-path concurrency throttling. The first check that matches answers
 * the request itself. A request that passes all of them goes to continueSpecialHandling. That
 * method redirects between http and https as configured, checks any client certificate, sets
 * security headers, probes a goto target over TLS, invokes the next valve and then rewrites
 * cookies. Ports come once from JMX connector MBeans at init. Per-thread WebUtils values are set
 * during handling and cleared in doSpecialHandling's finally block.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve.xss.codec.CodecUtil;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve.xss.codec.IntrusionException;
import com.jalnovel.ems.mgmt.security.pki.keystore.KeystoreUtils;
import com.jalnovel.ems.quantum.pki.PkiAccessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.context.SecurityContextHolder;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Secure Valve for Http request/response.
 */
public class SecureHttpRequestResponseValve extends AbstractValveBase {
    /**
     * Name of the extra cookie that setSecureCookies adds next to the primary server cookie or the
     * configured SSO cookie, holding the same value.
     */
    private static final String PREVIOUS_SSO_COOKIE_NAME = "iPlanetDirectoryPro";
    /**
     * System property whose value names a second cookie that setSecureCookies treats like the
     * primary server cookie; if it is unset, no cookie name equals it.
     */
    private static final String COM_IPLANET_AM_COOKIE_NAME = "com.iplanet.am.cookie.name";
    /**
     * Key type passed to the keystore's checkClientTrusted when validating a presented client
     * chain.
     */
    private static final String RSA_ALGORITHM = "RSA";

    /**
     * System property names under which initPortMapping publishes the ports it discovers, so other
     * code can read them.
     */
    private static final String PROPERTYHTTP_TLS_PORT = "HTTP_TLS_PORT";
    private static final String PROPERTY_HTTP_PORT = "HTTP_PORT";
    private static final String UNEXPECTED_EXCEPTION_HAPPENED = "unexpected exception happened ";
    /**
     * JMX pattern query; it matches every Connector MBean in the jboss.web domain, whatever its
     * other key properties.
     */
    private static final String TYPE_CONNECTOR_FILTER = "jboss.web:type=Connector,*";
    private static final String PORT_ATTRIBUTE = "port";
    /**
     * Prefixes used to build redirect URLs; the https one is also required at the start of a goto
     * target.
     */
    private static final String HTTP_TLS_PROTOCOL = "https://";
    private static final String HTTP_PROTOCOL = "http://";

    private static final Logger LOGGER = Logger
            .getLogger(SecureHttpRequestResponseValve.class);
    /**
     * Read on every request. "Always" (the default) forces https and "Never" forces http; any
     * other value leaves the channel as it is.
     */
    private static final String PROPERTY_WHEN_TO_USE_SSL = "WhenToUse";
    private static final String SSL_OPTION_ALWAYS = "Always";
    private static final String SSL_OPTION_NEVER = "Never";
    /**
     * Defaults that stay in force until initPortMapping replaces them. A target port equal to its
     * default is left out of redirect URLs.
     */
    private static final String DEFAULT_HTTP_TLS_PORT = "443";
    private static final String DEFAULT_HTTP_PORT = "80";
    /**
     * Any non-blank value of this system property makes every request that passes the earlier
     * checks get the restore page with a 503.
     */
    private static final String QUANTUM_RESTORE_STATUS = "QUANTUM_RESTORE_STATUS";
	/**
	 * Together with QUANTUM_SSO_AUTH_TYPE, the only auth types that isUserAuthenticatedRequest
	 * treats as a logged-in user.
	 */
	private static final String NETWORK_LOGIN_AUTH_TYPE = "FORM"; 
	private static final String QUANTUM_SSO_AUTH_TYPE = "QUANTUM_SSO";
    /**
     * Parsed with Integer.parseInt on every non-redirected request in continueSpecialHandling, so
     * whatever a connector reports here must be numeric.
     */
    private String httpPort = DEFAULT_HTTP_PORT;
    private String httpTlsPort = DEFAULT_HTTP_TLS_PORT;

    /**
     * Matched against the whole query string. It hits when a < (or %3C) is followed later on the
     * same line by a > (or %3E), or when ( (or %28) is followed by ) (or %29), with at least one
     * non-newline character between. Example: "q=(1)" matches and is rejected, "q=1" does not.
     */
    private Pattern crossSitePattern = Pattern
            .compile(".*((\\%3[C|c])|<)[^\\n]+((\\%3[E|e])|>).*|.*(((\\%28)|\\()[^\\n]+((\\%29)|\\))).*");
    private boolean noCache = false;
    /**
     * Controls both the cookie rewriting in setSecureCookies and the goto TLS probe in
     * isGotoTargetValid; when false, neither runs.
     */
    private boolean secureCookieEnable = true;
    /**
     * Shared limit for query string length and login POST Content-Length. A value equal to the
     * limit already counts as too long.
     */
    private int maxNumCharInQueryString = 2048;
    
    /**
     * Static counters of in-flight requests, one per throttled context path, shared by every valve
     * instance. They are incremented and decremented only inside the synchronized
     * handleWSThrottling.
     */
    private static HashMap<String, Integer> wsThrottlingCountMap =  new HashMap<String, Integer>(2);
    private static final String SELF_PROVISIONING_CONTEXTPATH = "/selfprovisioning";
    /**
     * Each of these system properties holds a whole-number percentage of TOTAL_HTTP_CONN. All
     * three must parse as integers whenever a throttled path is requested, or the request ends in
     * a 500.
     */
    private static final String SELF_PROVISIONING_HTTP_CONN_PERCENT = "selfprovisioning_concurrent_req_allow";
    private static final String UPM_WS_CONTEXTPATH = "/web";
    private static final String UPM_WS_HTTP_CONN_PERCENT = "web_concurrent_req_allow";
    private static final String TOTAL_HTTP_CONN = "totalHTTPConnection";

    /**
     * The map is static, so building any new valve instance sets both counters back to zero for
     * all instances.
     */
    public SecureHttpRequestResponseValve() {
    	wsThrottlingCountMap.put(SELF_PROVISIONING_CONTEXTPATH, 0);
    	wsThrottlingCountMap.put(UPM_WS_CONTEXTPATH, 0);
	}
    /**
     * Port discovery runs after the base class has initialised, once per lifecycle init, before
     * any request is handled.
     */
    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();

        initPortMapping();
    }

    /**
     * The branches form an ordered filter: the first condition that holds sends the response and
     * ends handling, and only the final else reaches the next valve. Any exception is logged and
     * becomes a 500 if nothing was committed yet. The finally block clears every per-thread value,
     * because container threads are reused across requests.
     */
    @Override
    protected void doSpecialHandling(Request request, Response response)
            throws IOException, ServletException {
        Validate.notNull(request);
        Validate.notNull(response);

        try {
            // UTF-8 is set before any parameter or query is read, so parameters are decoded with
            // it; a client-declared encoding is kept.
            if (null == request.getCharacterEncoding()) {
                try {
                    request.setCharacterEncoding("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    // Should never happen
                    throw new IllegalStateException(
                            "UTF-8 should always be supported.");
                }
            }

            String queryString = request.getQueryString();
            String refererhost=null;
            // Computed up front but only consulted when validateXSS finds nothing, so a request
            // caught by both gets the 503 branch.
            boolean hasCrossSiteScript = hasCrossSiteScript(queryString);

            boolean isRestoreInProgress = StringUtils.hasText(System
                    .getProperty(QUANTUM_RESTORE_STATUS));
            // RBAC synchronization still pending means the system is initializing; only requests
            // with a user auth type are blocked by this.
            boolean isSystemInitializing = !JbossUtils.isRbacSynchronizationDone();

            String responseName = null;
            Locale locale = null;
            // Added before any branch, so rejection responses carry the header too.
            setXssProtection(response);
            // Parameter or header XSS gets a 503 with a plain message, while a suspicious query
            // string below gets a 403 through sendError.
            if (validateXSS(request.getRequest())) {
                response.getResponse()
                        .getWriter()
                        .print("Invalid request received. Please contact your system administrator");
                response.getResponse().setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                LOGGER.warn("An http request was received which contained a cross-site script.");
            } else if (hasCrossSiteScript) {
                response.getResponse()
                        .sendError(
                                HttpServletResponse.SC_FORBIDDEN,
                                "Invalid request received. Please contact your system administrator");
                LOGGER.warn("An http request was received which contained a cross-site script.");
            } else if (null != ( refererhost = getRefererHost(request)) && !getRequestHost(request).equals(refererhost)
                    && !verifyCSRF(request,response,refererhost)) {
            	LOGGER.warn("Inside parent check for referer host");
               
            } else if (isBufferOverflow(queryString)
                    || isContentLengthInvalid(request)) {
                response.getResponse()
                        .sendError(
                                HttpServletResponse.SC_FORBIDDEN,
                                "Request query string is too long that can cause buffer over flow.");
                LOGGER.warn("An http request was received which exceeded the maximum buffer size.");

            } else if (isExternalUrlEmbedded(request)) {
                response.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN,"Attempt to embed an external site.");
                LOGGER.warn("Attempt to embed an external site: "+request.getRequestURI()+" Query String: "+request.getQueryString());

            } else if (isRestoreInProgress) {
            	responseName = "restoreInProgress";
                locale = request.getLocale();
                response.getResponse()
                        .getWriter()
                        .print(WebUtils.getInstance().getHtmlResponse(responseName, locale));
                response.getResponse().setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            } else if (isSystemInitializing && isUserAuthenticatedRequest(request)) {
                responseName = "systemInitInProgress";
                locale = request.getLocale();
                HttpServletRequest httpReq = request.getRequest();
                response.getResponse()
                        .getWriter()
                        .print(WebUtils.getInstance().getHtmlResponse(responseName, locale));
                response.getResponse().setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                LOGGER.warn("System initialization is currently in progress. " +
                		"Blocking HTTP request for " + httpReq.getRequestURL() +
                		" from " + httpReq.getRemoteUser() +
                		" who is using authType " + httpReq.getAuthType() + ".");
                

            }else if(isThrottlingReachMaxLimit(request, response)){
            	// Each throttled path has its own localised page; the else branch can only be
            	// /web.
            	if(request.getContextPath().equals(SELF_PROVISIONING_CONTEXTPATH)){
            		responseName = "wsthrottlingmaxlimit";
                	locale = request.getLocale();
                	response.getResponse()
                	.getWriter()
                	.print(WebUtils.getInstance().getHtmlResponse(responseName, locale));
                	response.getResponse().setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            	}else{
            		String upmWSResponseName = "upmwsrequestmaxlimit";
                	locale = request.getLocale();
                	response.getResponse()
                	.getWriter()
                	.print(WebUtils.getInstance().getHtmlResponse(upmWSResponseName, locale));
                	response.getResponse().setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            	}
            	
            } else {
                continueSpecialHandling(request, response);
            }
        }
        catch(Exception exception){
        	LOGGER.error("Exception in SecureHttpRequestResponseValve", exception);
        	if (!response.isCommitted()) {
        	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	}
        } finally {
            // These per-thread slots are set in continueSpecialHandling. Clearing them together
            // with the Acegi security context stops a pooled thread from leaking them into its
            // next request.
            WebUtils.HTTP_SERVLET_REQUEST.set(null);
            WebUtils.HTTP_SERVLET_RESPONSE.set(null);
            WebUtils.CLIENT_CERTIFICATE.set(null);
            WebUtils.IS_PPR_REQUEST.set(null);
            AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(null);
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Continue special handling if the request don't have high risk.
     * 
     * @param request
     *            Request.
     * @param response
     *            Response.
     * @throws Exception
     *             Exception.
     */
    private void continueSpecialHandling(Request request, Response response)
            throws Exception {
        // Check if https or http
        String whenToUseTls = System.getProperty(PROPERTY_WHEN_TO_USE_SSL,
                SSL_OPTION_ALWAYS);

        HttpServletRequest httpReq = request.getRequest();
        HttpServletResponse httpResp = response.getResponse();
        if (SSL_OPTION_NEVER.equalsIgnoreCase(whenToUseTls)
                && httpReq.isSecure()) {
            String targetPort = httpPort;
            String targetDefaultPort = DEFAULT_HTTP_PORT;
            String targetProtocol = HTTP_PROTOCOL;
            redirectToDifferentChannel(httpReq, httpResp, targetPort,
                    targetDefaultPort, targetProtocol);

        } else if (SSL_OPTION_ALWAYS.equalsIgnoreCase(whenToUseTls)
                && !httpReq.isSecure()) {
            String targetPort = httpTlsPort;
            String targetDefaultPort = DEFAULT_HTTP_TLS_PORT;
            String targetProtocol = HTTP_TLS_PROTOCOL;
            redirectToDifferentChannel(httpReq, httpResp, targetPort,
                    targetDefaultPort, targetProtocol);

        } else {
            // Published before the certificate check so downstream code on this thread can read
            // the current request.
            WebUtils.HTTP_SERVLET_REQUEST.set(request.getRequest());
            if (WebUtils.getInstance().isPartialPageRendering(request)) {
                WebUtils.IS_PPR_REQUEST.set(true);
            }

            // Verify client certificate.
            boolean isClientCertificateValid = false;
            boolean isClientCertificatePresent = false;
            // A missing certificate is not an error. Only a chain that is present but fails the
            // keystore check is rejected below. When the chain is valid, its first (leaf)
            // certificate is published for downstream code.
            X509Certificate[] clientCertChain = extractClientCertificateChain(request);
            if (null != clientCertChain) {
                isClientCertificatePresent = true;
                if (isCertificateChainValid(clientCertChain)) {
                    isClientCertificateValid = true;
                    WebUtils.CLIENT_CERTIFICATE.set(clientCertChain[0]);
                } else {
                    isClientCertificateValid = false;
                }
            }

            // Set the server port of the request and the security headers
            // for secure requests.
            if (httpReq.isSecure()) {
                // The server port is overwritten with the configured connector port, so
                // getServerPort downstream reports that port rather than the one the request
                // arrived on.
                request.setServerPort(Integer.parseInt(httpTlsPort));
                setNoCache(response);
                setHSTS(response);
                setXFRAMEOPTIONS(response);
                setXContentTypeOptions(response);
                setContentSecurityPolicy(response);
            } else {
                request.setServerPort(Integer.parseInt(httpPort));
            }

            // The security headers above are already set, so the 403s here carry them too.
            if (isClientCertificatePresent && !isClientCertificateValid) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "The supplied client certificate has been revoked or is not trusted");
                LOGGER.warn("An http request was received in which the presented certificate was invalid.");
            } else if (!isGotoTargetValid(request, response)) {
                response.sendError(
                        HttpServletResponse.SC_FORBIDDEN,
                        "The goto Web site's server certificate can not be validated: "
                                + "the target is unreachable or its server X.509 certificate has "
                                + "been revoked or its issuer Certificate Authority is not trusted");
            } else {
                String requestContextPath = request.getContextPath();
                // The counter rises just before the next valve runs and falls in finally, so it
                // returns to its earlier value even when downstream processing throws. Other
                // context paths leave it unchanged.
                handleWSThrottling(requestContextPath, true);
                try {
                    WebUtils.HTTP_SERVLET_RESPONSE.set(httpResp);
                    getNext().invoke(request, response);
                } finally {
                    handleWSThrottling(requestContextPath, false);
                }

            }
            // Runs after the next valve returns, so cookies the application added are rewritten.
            // It also runs when a 403 was sent above.
            if (httpReq.isSecure()) {
                addClientTimeZoneCookie(request, response);
                setSecureCookies(request, response);
                
            }
        }

    }

	/**
	 * Static and synchronized on the class, so concurrent increments and decrements from request
	 * threads are not lost. true adds one and false subtracts one. Paths other than the two
	 * throttled ones are ignored.
	 */
	private static synchronized void handleWSThrottling(String requestContextPath, boolean increaseOrDecreseCount) {
		if((requestContextPath.equals(SELF_PROVISIONING_CONTEXTPATH) || requestContextPath.equals(UPM_WS_CONTEXTPATH)) && increaseOrDecreseCount){
			if(requestContextPath.equals(SELF_PROVISIONING_CONTEXTPATH)){
				wsThrottlingCountMap.put(SELF_PROVISIONING_CONTEXTPATH, (wsThrottlingCountMap.get(SELF_PROVISIONING_CONTEXTPATH)+1));
			}else{
			wsThrottlingCountMap.put(UPM_WS_CONTEXTPATH, (wsThrottlingCountMap.get(UPM_WS_CONTEXTPATH)+1));
			}
		}else if((requestContextPath.equals(SELF_PROVISIONING_CONTEXTPATH) || requestContextPath.equals(UPM_WS_CONTEXTPATH)) && !increaseOrDecreseCount){
			if(requestContextPath.equals(SELF_PROVISIONING_CONTEXTPATH)){
				//request is ended and already proceed so decrease count
				wsThrottlingCountMap.put(SELF_PROVISIONING_CONTEXTPATH, (wsThrottlingCountMap.get(SELF_PROVISIONING_CONTEXTPATH)-1));
			}else{
				wsThrottlingCountMap.put(UPM_WS_CONTEXTPATH, (wsThrottlingCountMap.get(UPM_WS_CONTEXTPATH)-1));
			}
		}
		
	}
	
	/**
	 * Limit = total × percentage / 100 in integer arithmetic, and a request is refused once the
	 * in-flight count reaches it. Example: total 200 and 15 give 30, so a 31st concurrent request
	 * is refused. Total 5 and 10 give 0, which refuses every request to that path.
	 */
	private boolean isThrottlingReachMaxLimit(Request request, Response response) {
		boolean throttlingMaxLimit = false;
		String requestContextPath = request.getContextPath();
		if(requestContextPath.equals(SELF_PROVISIONING_CONTEXTPATH) || requestContextPath.equals(UPM_WS_CONTEXTPATH)){
			int totalConnAllow = Integer.parseInt(System.getProperty(TOTAL_HTTP_CONN));
			int selfProvisioningConReqAllow = Integer.parseInt(System.getProperty(SELF_PROVISIONING_HTTP_CONN_PERCENT));
			int upmWSConReqAllow = Integer.parseInt(System.getProperty(UPM_WS_HTTP_CONN_PERCENT));
			int allowConcurrentRequest=0;
			int requestProceed=0;
			if(requestContextPath.equals(SELF_PROVISIONING_CONTEXTPATH)){
				allowConcurrentRequest = (totalConnAllow*selfProvisioningConReqAllow)/100;
				requestProceed = wsThrottlingCountMap.get(SELF_PROVISIONING_CONTEXTPATH);
			}else if(requestContextPath.equals(UPM_WS_CONTEXTPATH)){
				allowConcurrentRequest = (totalConnAllow*upmWSConReqAllow)/100;
				requestProceed = wsThrottlingCountMap.get(UPM_WS_CONTEXTPATH);
			}
			if(requestProceed >= allowConcurrentRequest){
				LOGGER.error("Service not available for "+ requestContextPath+" due limit for max concurrent request allow is exceed");
				throttlingMaxLimit = true;
			}
		}
		return throttlingMaxLimit;
	}
	
	/**
     * This will avoid embedding external web link .
     * @param request
     * @return
     */
    private boolean isExternalUrlEmbedded(Request request) {
        boolean result = false;
        String bodyParameter = request.getParameter("body");
        String uri = request.getRequestURI();
        if(uri.equals("/frames.faces") && null!=bodyParameter && !bodyParameter.isEmpty()){
            if(!bodyParameter.startsWith("/")){
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Add client timezone cookie.
     * 
     * @param request
     *            Request.
     * @param response
     *            Response.
     */
    private void addClientTimeZoneCookie(Request request, Response response) {
        // Both clientTZ and clientTZName must be present. Domains come from the primary server
        // cookie already on the response, or, when it has none, from the server name. Each domain
        // gets its own pair of cookies.
        if (null != request.getParameter("clientTZ")
                && null != request.getParameter("clientTZName")) {
            Cookie[] cookies = ResponseCookies.getCookies(response);
            List<String> domainNames = new ArrayList<String>();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // Collect the domains of the primary server cookie.
                    if (cookie.getName()
                            .equals(JbossUtils.getPrimaryServerName())
                            && null != cookie.getDomain()) {
                        domainNames.add(cookie.getDomain());
                    }
                }
            }

            // Falling back to candidates derived from the server name still yields cookies when
            // the application set no primary server cookie with a domain.
            if (domainNames.isEmpty()) {
                domainNames.addAll(WebUtils.getInstance()
                        .extractPossibleDomains(request.getServerName()));
            }

            // Set max age to be -1 such that it will expire when browser
            // closed.
            int maxAge = -1;
            for (String domainName : domainNames) {
                Cookie timeZone = createSecureCookie("clientTZ",
                        request.getParameter("clientTZ"), domainName, maxAge);
                Cookie timeZoneName = createSecureCookie("clientTZName",
                        request.getParameter("clientTZName"), domainName,
                        maxAge);
                response.addCookie(timeZone);
                response.addCookie(timeZoneName);
            }
        }
    }

    /**
     * Create Secure Cookie.
     * 
     * @param cookieName
     *            Cookie Name.
     * @param cookieValue
     *            Cookie Value.
     * @param domainName
     *            Domain Name.
     * @param maxAge
     *            Max Age.
     * @return Cookie.
     */
    private Cookie createSecureCookie(String cookieName, String cookieValue,
            String domainName, int maxAge) {
        // The domain is applied only when it is in valid FQDN form. Otherwise the cookie stays
        // host-only and is still Secure, HttpOnly and scoped to "/".
        Cookie cookie = new Cookie(cookieName, cookieValue);
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        if (WebUtils.getInstance().isValidFqdnFormat(domainName)) {
            cookie.setDomain(domainName);
        }
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    /**
     * The method is used to verify the goto Web site's server certificate is
     * valid.
     * 
     * 
     * @param request
     *            Request.
     * @param response
     *            Response.
     * @return if returns true the goto Web site's server certificate can be
     *         validated; otherwise returns false.
     */
    private boolean isGotoTargetValid(Request request, Response response) {
        // Starts as valid and only the catch blocks can flip it. A malformed https URL is only
        // logged and still counts as valid. A non-https goto (IllegalArgumentException), a
        // resolution failure or a failed handshake counts as invalid. The check is skipped
        // entirely when secure cookies are off or goto is blank.
        Validate.notNull(request);
        Validate.notNull(response);

        boolean isValid = true;
        String targetSite = request.getParameter("goto");
        if (secureCookieEnable && StringUtils.hasText(targetSite)) {
            try {
                // getGotoTargetUrl throws IllegalArgumentException for anything that is neither a
                // literal https URL nor Base64 of one.
                URL targetUrl = getGotoTargetUrl(targetSite);

                int targetPort;
                if (-1 != targetUrl.getPort()) {
                    targetPort = targetUrl.getPort();
                } else {
                    targetPort = Integer.parseInt(DEFAULT_HTTP_TLS_PORT);
                }

                connectToTarget(targetUrl.getHost(), targetPort);
            } catch (MalformedURLException murle) {
                LOGGER.error("Goto parameter is not valid URL: " + targetSite);
            } catch (IllegalArgumentException iae) {
                // The goto is not valid.
                isValid = false;
                LOGGER.error("Goto target is unreachable: " + targetSite);
            } catch (NoSuchAlgorithmException e) {
                isValid = false;
                LOGGER.error("NoSuchAlgorithmException in isGotoTargetValid", e);
            } catch (UnknownHostException e) {
                isValid = false;
                LOGGER.error(
                        "Goto target can't be resolved to an IP address : "
                                + targetSite, e);
            } catch (IOException e) {
                isValid = false;
                LOGGER.error("Goto target is invalid or not trusted: "
                        + targetSite, e);
            }
        }

        return isValid;
    }

    /**
     * @param targetHost
     * @param targetPort
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws UnknownHostException
     * @throws SocketException
     */
    private void connectToTarget(String targetHost, int targetPort)
            throws NoSuchAlgorithmException, IOException, UnknownHostException,
            SocketException {
        // Uses the JVM default SSLContext, so trust follows the default trust store. HTTPS
        // endpoint identification makes the handshake fail when the certificate does not match the
        // host name. The 5000 ms read timeout bounds the handshake. Success is simply returning
        // without an exception.
        SSLSocketFactory factory = SSLContext.getDefault().getSocketFactory();
        SSLSocket socket = (SSLSocket) factory.createSocket(targetHost,
                targetPort);

        SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        socket.setSoTimeout(5000); 
        socket.startHandshake();

        socket.close();
    }

    /**
     * Get the target URL.
     * 
     * @param targetSite
     *            Target Site as String.
     * @return URL.
     * @throws MalformedURLException
     *             MalformedURLException.
     */
    private URL getGotoTargetUrl(String targetSite) throws MalformedURLException {
        URL targetUrl;
        if (targetSite.startsWith(HTTP_TLS_PROTOCOL)) {
            targetUrl = new URL(targetSite);
        } else if (Base64.isArrayByteBase64(targetSite.getBytes())) {
            String decodedTarget = new String((new Base64()).decode(targetSite
                    .getBytes()));
            if (!decodedTarget.startsWith(HTTP_TLS_PROTOCOL)) {
                throw new IllegalArgumentException(
                        "The goto target is not a valid URL!");
            }
            targetUrl = new URL(decodedTarget);
        } else {
            throw new IllegalArgumentException(
                    "The goto target is not a valid URL!");
        }
        return targetUrl;
    }

    /**
     * The method is used to setting all cookies as secure.
     * 
     * @param request
     *            The http request.
     * @param response
     *            The http response.
     */
    private void setSecureCookies(Request request, Response response) {
        // Every cookie on the response is marked Secure and HttpOnly and added again. For the
        // primary server cookie or the configured SSO cookie, a non-root path turns HttpOnly back
        // off. Such a cookie also gets a copy under the previous SSO name with the same value,
        // domain, comment, path and max age; that copy is always HttpOnly.
        Validate.notNull(response);

        if (secureCookieEnable) {
            Cookie[] cookies = ResponseCookies.getCookies(response);
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    cookie.setSecure(true);
                    cookie.setHttpOnly(true);

                    String cookiePath = cookie.getPath();
                    if (cookie.getName().equals(JbossUtils.getPrimaryServerName())
                            || cookie.getName().equals(
                                    System.getProperty(COM_IPLANET_AM_COOKIE_NAME))) {
                        if (null != cookiePath && !cookiePath.equals("/")) {
                            cookie.setHttpOnly(false);
                        }

                        // Duplicate Single Sign-on Cookie.
                        Cookie iPlanetDirectoryProCookie = new Cookie(
                                PREVIOUS_SSO_COOKIE_NAME, cookie.getValue());
                        iPlanetDirectoryProCookie.setSecure(true);
                        iPlanetDirectoryProCookie.setHttpOnly(true);

                        if (null != cookie.getDomain()) {
                            iPlanetDirectoryProCookie.setDomain(cookie
                                    .getDomain());
                        }
                        if (null != cookie.getComment()) {
                            iPlanetDirectoryProCookie.setComment(cookie
                                    .getComment());
                        }
                        if (null != cookiePath) {
                            iPlanetDirectoryProCookie.setPath(cookiePath);
                        }

                        iPlanetDirectoryProCookie.setMaxAge(cookie.getMaxAge());
                        response.addCookie(iPlanetDirectoryProCookie);
                    }

                    response.addCookie(cookie);
                }
            }
        }
    }

    /** Set no cache header. */
    private void setNoCache(Response response) {
        Validate.notNull(response);

        if (noCache) {
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Pragma", "no-store");
        } else {
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
        }
        response.setDateHeader("Expires", 0);
    }

    /**
     * Check if client certificate is valid.
     * 
     * @param certificateChain
     *            The X.509 certificate chain.
     * @return <tt>true</tt> if certificate is valid; <tt>false</tt> otherwise.
     */
    private boolean isCertificateChainValid(X509Certificate[] certificateChain) {
        // Only CertificateException means untrusted; any other exception from the keystore
        // propagates to doSpecialHandling and becomes a 500. An empty array would fail Validate,
        // but extractClientCertificateChain never passes one.
        Validate.notEmpty(certificateChain);
        
        boolean trusted = false;
        try {
            KeystoreUtils keystore = new PkiAccessor().getKeystore();
            keystore.checkClientTrusted(certificateChain, RSA_ALGORITHM);
            trusted = true;
        } catch (CertificateException e) {
            trusted = false;
        }

        return trusted;
    }

    /**
     * Redirect to another protocol.
     * 
     * @param httpRequest
     *            HttpServletRequest.
     * @param httpResponse
     *            HttpServletResponse.
     * @param targetPort
     *            Target Port.
     * @param targetDefaultPort
     *            Target Default Port.
     * @param targetProtocol
     *            Target Protocol.
     * @throws IOException
     *             IOException.
     */
    private void redirectToDifferentChannel(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, String targetPort,
            String targetDefaultPort, String targetProtocol) throws IOException {
        Validate.notNull(httpRequest);
        Validate.notNull(httpResponse);
        Validate.notNull(targetPort);
        Validate.notNull(targetDefaultPort);

        String destination = getDestination(httpRequest);

        boolean includePort = true;
        if (targetPort.equals(targetDefaultPort)) {
            includePort = false;
        }

        String port;
        if (includePort) {
            port = ":" + targetPort;
        } else {
            port = "";
        }
        String redirectUrl = targetProtocol + httpRequest.getServerName()
                + port + destination;
        httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirectUrl));
    }

    /**
     * Map ports for http and https.
     */
    private void initPortMapping() {
        // An https connector sets the TLS port only when it is not 443. A non-https HTTP/1.1
        // connector always sets the http port. With several matching connectors the last one
        // queried wins. Any failure, such as no MBean server, is logged and the defaults stay.
        try {
            MBeanServer server = getMBeanServer();
            ObjectName filterName = new ObjectName(TYPE_CONNECTOR_FILTER);
            Set<ObjectName> objectNames = server.queryNames(filterName, null);
            // look into name of each connector object, if https found then get
            // options "port"
            for (ObjectName name : objectNames) {
                LOGGER.debug(name.getCanonicalName());
                try {
                    Object protocol = server.getAttribute(name, "protocol");
                    Object scheme = server.getAttribute(name, "scheme");

                    if (StringUtils.hasText(scheme.toString())
                            && scheme.toString().equalsIgnoreCase("https")) {
                        Object tlsPortObject = server
                                .getAttribute(name, PORT_ATTRIBUTE);
                        if (!DEFAULT_HTTP_TLS_PORT.equals(tlsPortObject
                                .toString())) {
                            httpTlsPort = tlsPortObject.toString();
                            System.setProperty(PROPERTYHTTP_TLS_PORT,
                                    httpTlsPort);
                        }
                    } else if (StringUtils.hasText(protocol.toString())
                            && protocol.toString().equalsIgnoreCase(
                                    "HTTP/1.1")) {
                        Object httpPortObject = server
                                .getAttribute(name, PORT_ATTRIBUTE);
                        httpPort = httpPortObject.toString();
                        System.setProperty(PROPERTY_HTTP_PORT, httpPort);
                        LOGGER.debug("find http port:" + httpPort);

                    }
                } catch (AttributeNotFoundException anfe) {
                    LOGGER.error("can not find sslProtocol", anfe);
                }
            }

        } catch (Exception exception) {
            LOGGER.error(UNEXPECTED_EXCEPTION_HAPPENED, exception);
        }

    }

    /**
     * Get MBean server.
     * 
     * @return MBeanServer.
     */
    private MBeanServer getMBeanServer() {
        // When several servers have the default domain "DefaultDomain", the last one listed is
        // used. Having none throws IllegalStateException, which initPortMapping catches.
        MBeanServer jbossServer = null;
        List<MBeanServer> serverList = MBeanServerFactory
                .findMBeanServer(null);
        for (MBeanServer server : serverList) {
            if (server.getDefaultDomain().equals("DefaultDomain")) {
                jbossServer = server;
            }
        }

        if (null == jbossServer) {
            throw new IllegalStateException(
                    "Can not find JBoss JMX server.");
        }

        return jbossServer;
    }

    /**
     * Get populated chain of X509 certificates.
     * 
     * @param request
     *            The request.
     * @return Array of certificates as X509 objects if SSL client authentication
     *         was performed; otherwise <code>null</code>.
     */
    private X509Certificate[] extractClientCertificateChain(Request request) {
        // This is the standard servlet request attribute holding the TLS client chain. An empty
        // array becomes null, so callers have a single "no certificate" case.
        X509Certificate[] certs = 
        		(X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

        if (certs != null && 0 == certs.length) {
            certs = null;
        }

        return certs;
    }

    /**
     * Get number of character in query string.
     * 
     * @return Number of character in query string.
     */
    public int getMaxNumCharInQueryString() {
        return maxNumCharInQueryString;
    }

    /**
     * Set regular expression for validating cross site scripting.
     * 
     * @param regExpression.
     */
    public void setCrossSiteRegex(String regExpression) {
        // The pattern is applied with matches(), so a replacement must match the entire query
        // string, not just part of it.
        Validate.notEmpty(regExpression);
        this.crossSitePattern = Pattern.compile(regExpression);
    }

    /**
     * To force the browser not to cache pages.
     * 
     * @param noCache
     *            disable cache?
     */
    public void setNoCache(String noCache) {
        Validate.notEmpty(noCache);
        // Boolean.valueOf gives true only for "true" in any case; every other non-empty value
        // gives false.
        this.noCache = Boolean.valueOf(noCache);
    }

    /**
     * To set the attribute.
     * 
     * @param secureCookieEnable
     *            secure cookie?
     */
    public void setSecureCookie(String secureCookieEnable) {
        Validate.notEmpty(secureCookieEnable);
        this.secureCookieEnable = Boolean.valueOf(secureCookieEnable);
    }

    /**
     * The method is used to set the Maximum length of http request query string.
     * 
     * @param maxNumCharInQueryString
     *            The query string count
     */
    public void setMaxNumCharInQueryString(int maxNumCharInQueryString) {
        // Zero or negative limits are refused, because every query string, even empty, would then
        // count as an overflow.
        Validate.isTrue(maxNumCharInQueryString > 0);
        this.maxNumCharInQueryString = maxNumCharInQueryString;
    }

    /**
     * Check if query string has cross site script.
     * 
     * @param queryString
     * @return If query string has cross site script or not.
     */
    public boolean hasCrossSiteScript(String queryString) {
        // Null gives no script. A query containing "subMgrAccount" or "providerAccount" anywhere
        // is exempt entirely and the pattern is not applied.
        boolean hasCrossSiteScript;
        if (null == queryString) {
            hasCrossSiteScript = false;
        } else if(queryString.contains("subMgrAccount")
						| queryString
								.contains("providerAccount")){
            hasCrossSiteScript= false;
        } else {
            Matcher matcher = crossSitePattern.matcher(queryString);
            hasCrossSiteScript = matcher.matches();
        }

        return hasCrossSiteScript;
    }

    /**
     * The method is used to check the request query string has exceeded the
     * valid limit.
     * 
     * @return the request query string has exceeded the valid limit or not.
     */
    public boolean isBufferOverflow(String queryString) {
        // Example with the default 2048: a 2047-character query passes and a 2048-character one is
        // an overflow.
        boolean isOverFlow;
        if (null == queryString) {
            isOverFlow = false;
        } else {
            isOverFlow = queryString.length() >= maxNumCharInQueryString;
        }

        return isOverFlow;
    }

    /**
     * The method is used to check if the POST content length of a login
     * request is missing or exceeds the query string limit. Other URIs are
     * ignored.
     * 
     * 
     * @param request
     *            The http request.
     * @return If the POST content length is invalid.
     */
    private boolean isContentLengthInvalid(Request request) {
        // Only POSTs whose URI contains j_security_check or UI/Login are checked. getContentLength
        // is -1 when the length is unknown, so such a login POST, for example a chunked one, is
        // rejected like an oversized one.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return false;
        }

        String requestURI = request.getRequestURI();
        if (null == requestURI
                || !(requestURI.contains("j_security_check") || requestURI
                        .contains("UI/Login"))) {
            return false;
        }

        int contentLength = request.getContentLength();
        return (contentLength < 0 || contentLength >= maxNumCharInQueryString);
    }

    /**
     * The method is used to identify the request is authenticated by user or
     * not.
     * 
     * @param request
     *            The http request.
     * @return if authenticated by user returns true otherwise false.
     */
    private boolean isUserAuthenticatedRequest(Request request) {
       // A null auth type (anonymous request) matches neither and gives false.
       return QUANTUM_SSO_AUTH_TYPE.equals(request.getAuthType()) || NETWORK_LOGIN_AUTH_TYPE.equals(request.getAuthType());
    }
    
    /**
     * @param response HttpServletResponse.
     */
    private void setHSTS(Response response) {
        // 7776000 seconds is 90 days; includeSubdomains extends the policy to every subdomain.
        Validate.notNull(response);
        response.setHeader("Strict-Transport-Security", "max-age=7776000; includeSubdomains");
    }
    /**
     * addHeader appends rather than replaces, so these headers are set once here, before the next
     * valve runs.
     */
    private void setXFRAMEOPTIONS(Response response) {
    	 Validate.notNull(response);
          response.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
	}
    private void setXContentTypeOptions(Response response){
    	 Validate.notNull(response);
         response.addHeader("X-Content-Type-Options", "nosniff");
	}
	private void setContentSecurityPolicy(Response response) {
		 Validate.notNull(response);
		 // Resources may load only over https (fonts and images also from data:, frames also from
		 // blob:). Scripts and styles are further allowed inline and from the same origin.
		 String value = "default-src https:; connect-src https:; font-src https: data:; frame-src blob: https:; img-src https: data:; media-src https:;  "
				 	+ "object-src https:; script-src 'self' 'unsafe-inline' 'unsafe-eval' https:; style-src 'self' 'unsafe-inline' https:;";
		 response.addHeader("Content-Security-Policy", value);
	}
    
	/**
	 * Null when the Referer header is absent or does not parse as a URL; doSpecialHandling then
	 * skips the CSRF check entirely.
	 */
	private String getRefererHost(Request request) {
		String refererHost = null;
		URL refererHeader = getRefererHeader(request);
        if (null != refererHeader) {
            refererHost = refererHeader.getHost();
            
        }
        return refererHost;
	}

	/**
	 * Header lookup by name ignores case under the servlet API, so "Referer" is found. A malformed
	 * value is logged and treated as absent.
	 */
	private URL getRefererHeader(Request request) {
		URL refererHeader = null;
		String refererHeaderName = "referer";
		HttpServletRequest httpReqCsrf = request.getRequest();
		try {
			if (httpReqCsrf.getHeader(refererHeaderName) != null) {
				refererHeader = new URL(httpReqCsrf.getHeader(refererHeaderName).toString());
			}
		} catch (Exception e) {
			LOGGER.warn("Can not retrieve referer from header for CSRF check.",
					e);
		}
		return refererHeader;
	}

	/**
	 * The server name is used unless a query string exists and goto is non-blank. Then goto's host
	 * is used if it parses as a URL; a Base64 goto has no protocol, fails to parse, and leaves the
	 * server name.
	 */
	private String getRequestHost(Request request) {
		String requesthost = null;
		HttpServletRequest httpReqCsrf = request.getRequest();
		String queryString = httpReqCsrf.getQueryString();
		requesthost = httpReqCsrf.getServerName();
		String gotoTarget = httpReqCsrf.getParameter("goto");
		if ((queryString != null) && StringUtils.hasText(gotoTarget)) {
			try {
				requesthost = new URL(gotoTarget).getHost();
			} catch (MalformedURLException e) {
				LOGGER.warn(
						"Request URL contains querystring which is not a valid URL",
						e);
			}
		}
		return requesthost;
	}
	/**
	 * @return whether the referer passed the check; if not, 403 has been sent
	 */
	private boolean verifyCSRF(Request request, Response response, String refererhost) throws Exception{
		 String requestHost = getRequestHost(request);
    	 String refererHostDomain = refererhost;
         String requestHostDomain = requestHost;
         boolean refererHostisIP= false;
         boolean requestHostisIP = false;
         
          LOGGER.warn("Inside verifyCSRF check for referer host");
		 refererHostisIP= isIpAddress(refererhost);
		 requestHostisIP = isIpAddress(requestHost);
		 if(refererHostisIP){
			try{
				InetAddress addr = InetAddress.getByName(refererhost);
				refererHostDomain = addr.getCanonicalHostName();	
			}catch(Exception e){
				response.getResponse()
                .sendError(
                        HttpServletResponse.SC_FORBIDDEN);
				LOGGER.warn("An http request was received which contained unknown referer IP indicating possible cross site request forgery. refererhostIP:  "+refererhost +"  error: " + e);
			}
		}
		if(requestHostisIP){
			// Not guarded, so a failed lookup throws to doSpecialHandling's generic handler, which
			// answers 500.
			InetAddress addr = InetAddress.getByName(requestHost);
			requestHostDomain = addr.getCanonicalHostName();
		}
		
		// Two IPs, or two names, cannot be matched by resolving one side, so only the TLS probe
		// can accept them.
		if((refererHostisIP && requestHostisIP) || (refererHostisIP==false && requestHostisIP==false)){
			if(!isReferrerHostTrusted(request)){
				response.getResponse()
		        .sendError(
		                HttpServletResponse.SC_FORBIDDEN);
				LOGGER.warn("An http request was received which contained a different URI domain in referer header than original domain indicating cross site request forgery. refererhost: "+refererhost +" requesthost: "+requestHost);
			}
			else{
				return true;
			}
		}
		else if(refererHostisIP && ! requestHostisIP){
		
			if(requestHost.equals(refererHostDomain)||isReferrerHostTrusted(request)){
				return true;
			}
			else {
				response.getResponse()
                .sendError(
                        HttpServletResponse.SC_FORBIDDEN);
				LOGGER.warn("An http request was received which contained a different URI domain in referer header than original domain indicating cross site request forgery. refererhost: "+refererhost +" requesthost: "+requestHost);
				LOGGER.warn("refererHostDomain = "+refererHostDomain);
			}
		}
		
		else if( refererHostisIP==false && requestHostisIP){		
			
			if(requestHostDomain.equals(refererhost)||isReferrerHostTrusted(request)){
				return true;
			}
			else {
				response.getResponse()
                .sendError(
                        HttpServletResponse.SC_FORBIDDEN);
				LOGGER.warn("An http request was received which contained a different URI domain in referer header than original domain indicating cross site request forgery. refererhost: "+refererhost +" requesthost: "+requestHost);
			}
		}
		return false;
	}
    /**
     * The protocol to require is "https", taken from the constant up to its colon. A referer with
     * no port is probed on 443. Any failure, including a handshake or host-name mismatch, leaves
     * it untrusted.
     */
    private boolean isReferrerHostTrusted(Request request) {
    	boolean isTrusted = false;
    	
    	URL refererHeader = getRefererHeader(request);
    	
    	if ((null != refererHeader) && HTTP_TLS_PROTOCOL.substring(0, HTTP_TLS_PROTOCOL.indexOf(":")).equals(refererHeader.getProtocol())) {
		try {
			int targetPort = (refererHeader.getPort() > 0) ? refererHeader.getPort() : Integer.parseInt(DEFAULT_HTTP_TLS_PORT);
			connectToTarget(refererHeader.getHost(), targetPort);
			isTrusted = true;
		}
		catch (Exception e) {
	        LOGGER.warn("Failed to connect to referer host: " + refererHeader, e);
		}
	}
		return isTrusted;
	}
    
    
	static Pattern VALID_IPV4_PATTERN = Pattern.compile(
	        "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])",
	        Pattern.CASE_INSENSITIVE);
	
	
	  /**
	   * Any string containing ':' counts as IPv6, which covers bracketed literals such as "[::1]"
	   * returned by URL.getHost.
	   */
	  private boolean isIpAddress(String ipAddress){
		 
		  Matcher m1 = VALID_IPV4_PATTERN.matcher(ipAddress);
		  
		  if (m1.matches()) {
		     return true;
		  } 
		  else if( ipAddress.contains(":")){
			  // IPv6 address
			  return true;
		  }
		  return false;
	  }

   
	 /** Set XSS Protection header. */
    private void setXssProtection(Response response) {
        Validate.notNull(response);
        response.addHeader("X-XSS-Protection","1; mode=block");      

    }
   
    /**
     * This is used to check header and request parameter for Persistent XSS values
     * @param request
     * @return
     */
    public boolean validateXSS(final HttpServletRequest request){
    	// Parameters are checked first, then headers. Reading the parameter map also parses a form
    	// POST body, so body fields are covered.
    	if(checkRequestParam(request.getParameterMap())){
    		return true;
    	}
    	
		if(checkRequestHeader(request)){
			return true;
		}
		
    	return false;   
    }
	
	/**
	 * This will validate the header values. Only requests to network-login are checked.
	 * @param request
	 * @return
	 */
	private boolean checkRequestHeader(final HttpServletRequest request){
		
		// Header values are checked only when the full request URL contains "network-login"; one
		// suspicious header is enough. getHeader returns only the first value of a repeated
		// header.
		StringBuffer url=request.getRequestURL();
		if (url.toString().indexOf("network-login") == -1){
			return false;
		}
		
		Enumeration<String> names = request.getHeaderNames();
	    while (names.hasMoreElements()) {
	    	final String name=names.nextElement();
	    	final String value = request.getHeader(name);
	    	if(checkXSS(value)){
	    		return true;
	    	}
	    }
		return false;
	}
	
	/**
	 * This will validate the values of the listed parameters. Other parameters are skipped.
	 * @param request
	 * @return
	 */
	private boolean checkRequestParam(final Map<String,String[]> parameters){
		// Only the listed parameter names (any case) are checked, and every value of a
		// multi-valued parameter is tested.
		for(Map.Entry<String,String[]> params : parameters.entrySet()){
			final String key = params.getKey();
			final String[] values = params.getValue();
			if((key.equalsIgnoreCase("USER_NAME")) || (key.equalsIgnoreCase("body")) || (key.equalsIgnoreCase("AgentRefNum"))
					|| (key.equalsIgnoreCase("LogTs")) || (key.equalsIgnoreCase("MeRefNum")) || (key.equalsIgnoreCase("dropDownButton_selected"))
					|| (key.equalsIgnoreCase("loginType")) || (key.equalsIgnoreCase("loginId")) || (key.equalsIgnoreCase("passwordType"))
					|| (key.equalsIgnoreCase("loginName")) || (key.equalsIgnoreCase("commProfileSetName"))
					|| (key.equalsIgnoreCase("commProfileType")) || (key.equalsIgnoreCase("loginDateTimeStr"))
					|| (key.equalsIgnoreCase("oldPassword")) || (key.equalsIgnoreCase("newPassword"))){
				for(String value : values){
					if(checkXSS(value)){
						return true;
					}
				}
			}else{
				continue;
			}
			
		}
	
		return false;
	}
	    /**
	     * The value is suspect when canonicalizing and then stripping known script fragments
	     * changes it beyond letter case, or changes its length. Example: "John" is left unchanged
	     * and passes, while "javascript:go()" loses its prefix, shrinks, and is flagged. An
	     * IntrusionException from the codec is also treated as XSS.
	     */
	    private static boolean checkXSS(final String value){
	    	final int originalLength = value.length();
	         try {
	                 String newValue = CodecUtil.INSTANCE.canonicalize(value,true,true);
	                 newValue = additionalWebCheck(newValue);
	                 if (!(value.equalsIgnoreCase(newValue)) || (originalLength != newValue.length())) {
	                         // More Cross Site Scripting via Tag, Expression, Eval detection
	                         return true;
	                 }
	         } catch (IntrusionException e) {
	        	LOGGER.info("checkXSS value rejected"); 
	        	LOGGER.info("checkXSS e"+e.getMessage()); 
	                return true;
	         }
	         return false;
	    }
	    
	    /**
	     * Full script elements, matched lazily so each <script>...</script> pair is removed on its
	     * own.
	     */
	    static Pattern scriptPattern = Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE);
	     // Script fragments (Must Check)
	             
	     static Pattern scriptPattern_1 = Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE);
	     /**
	      * A stray closing script tag, removed after full elements are gone.
	      */
	     static Pattern scriptPattern_2 = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE);
	             // script end tag
	     static Pattern scriptPattern_3 = Pattern.compile("<script(.*?)>", Pattern.MULTILINE | Pattern.DOTALL
	                             | Pattern.CASE_INSENSITIVE);
	             // starting of script
	             
	             // src='...'
	     static Pattern srcPattern_1 = Pattern.compile(
	                             "src[\r\n]*=[\r\n]*\\'(.*?)\\'",
	                             Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	             // src="..."
	     static Pattern srcPattern_2 = Pattern.compile(
	                             "src[\r\n]*=[\r\n]*\\\"(.*?)\\\"",
	                             Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	            //src=blabla
	     static Pattern srcPattern_3 = Pattern.compile("(src\\s*=\\s*)");
	             
	             // eval(...)
	     static Pattern evalPattern = Pattern.compile(
	                             "eval\\((.*?)\\)",
	                             Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	             
	     /**
	      * CSS expression(...) calls, matched lazily up to the first closing parenthesis, even
	      * across lines.
	      */
	     static Pattern expressionPattern = Pattern.compile(
	                             "expression\\((.*?)\\)",
	                             Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	             
	             // javascript: or vbscript: expression
	             
	     static Pattern javascriptPattern = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE);
	    
	     
	     /**
	      * Scheme prefixes are removed on their own, so "vbscript:x" becomes "x" and is flagged by
	      * its changed length.
	      */
	     static Pattern vbscriptPattern = Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE);
	             
	             // onload= expression
	     static Pattern onloadPattern = Pattern.compile(
	                             "onload(.*?)=",
	                             Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	     /**
	      * Whole script elements are removed before src attributes and lone tags, so a complete
	      * element disappears in one step instead of leaving fragments. The case-sensitive
	      * srcPattern_3 removes only lowercase "src =" forms. The result matters to checkXSS only
	      * through how much it differs from its input.
	      */
	     public static String additionalWebCheck(String newValue){
	    	// Remove all sections that match a pattern
	            newValue = newValue.replaceAll("", "");
	            newValue = scriptPattern.matcher(newValue).replaceAll("");
	            newValue = scriptPattern_1.matcher(newValue).replaceAll("");
	            newValue = srcPattern_1.matcher(newValue).replaceAll("");
	            newValue = srcPattern_2.matcher(newValue).replaceAll("");
	            Matcher matcher = srcPattern_3.matcher(newValue);
	            while (matcher.find()) {
	                newValue = matcher.replaceAll("");
	            }
	            newValue= scriptPattern_2.matcher(newValue).replaceAll("");
	            newValue= scriptPattern_3.matcher(newValue).replaceAll("");
	            newValue = evalPattern.matcher(newValue).replaceAll("");
	            newValue = expressionPattern.matcher(newValue).replaceAll("");
	            newValue= javascriptPattern.matcher(newValue).replaceAll("");
	            newValue = vbscriptPattern.matcher(newValue).replaceAll("");
	            newValue = onloadPattern.matcher(newValue).replaceAll("");
	    	 
	   
	            return newValue;
	    }    
}
