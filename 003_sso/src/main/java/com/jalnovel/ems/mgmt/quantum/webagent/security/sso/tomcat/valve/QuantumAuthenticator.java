package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import com.jaltatia.security.iam.JaltatiaPrincipal;
import com.jalnovel.ems.mgmt.quantum.common.utils.CertificateHelper;
import com.jalnovel.ems.mgmt.quantum.common.utils.file.FileUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.rest.RestRequestProcessor;
import com.jalnovel.ems.mgmt.quantum.common.utils.smgrdb.UserLoginSession;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.userRoleManagement.UserRoleManagementAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionManager;
import com.jalnovel.ems.mgmt.security.pki.keystore.KeystoreUtils;
import com.jalnovel.ems.quantum.pki.PkiAccessor;
import com.jalnovel.ems.quantum.smgr.RtsServiceAdaptor;
import com.jalnovel.ems.quantum.smgr.ServiceException;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.SavedRequest;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.util.Base64;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.CharChunk;
import org.apache.tomcat.util.buf.MessageBytes;
import org.jboss.security.SecurityAssociation;
import org.springframework.util.StringUtils;

/**
 * This class provides Single Sign On functionality to all quantum server nodes.
 */
public class QuantumAuthenticator extends BasicAuthenticator {

    private static final String ROOT_PATH = "/";
    private static final String PREVIOUS_SSO_COOKIE_NAME = "iPlanetDirectoryPro";
    private static final String QUANTUM_COME_BACK_URL = "QUANTUM_COME_BACK_URL";
    private static final String JSESSIONID_COOKIE_NAME = "JSESSIONID";
    private static final String ROLE_EMERGENCY = "ROLE_Emergency";
    private static final String NETWORK_LOGIN = "/network-login";
    private static final String NETWORK_CERT_LOGIN = "/network-login/certLogin.jsp";
    private static final String LOGIN_UNAVAILABLE = "/network-login/unavailable.jsp";
    private static final String BODY_IN_FRAME = "body=";
    private static final String DATASOURCE_CONTEXT = "java:/DefaultDS";
    private static final String USER_INFO_REFRESHED_SESSION_ATTRIBUTE = "userInfoRefreshed";
    private static final List<String> SYSTEM_ACCOUNTS = Arrays.asList("dsameuser", "amldapuser");
    public static final String LOCAL_LOGIN = "/local-login";

    /**
     * QUANTUM_SSO.
     *
     * Keys for the authentication method value to set in the Request.setAuthType
     * method.
     */
    public static final String QUANTUM_METHOD = "QUANTUM_SSO";

    private static final Logger LOGGER = Logger.getLogger(QuantumAuthenticator.class);

    private String localFqdn = WebUtils.getInstance().getLocalHost();
    private static final String DEFAULT_SESSION_TERMINATED_URL = "/sessionTerminatedServlet";
    private static final String LOGOUT_URL = "/quantum-web-client/sso/logout.secure";
    private static final String LOGOUT_QUERY = "logout";
    private static final String FAILED_AUTH_TIME = "FailedAuthTime";
    private static final String HOST_ADDR = "HostAddr";
    private static final String FAILED_HOST_ADDR = "failedHostAddr";
    private static final String FAILED_AUTH_ATTEMPT = "failedAuthAttempt";
	private static final String AJAX_REQUEST = "AJAXREQUEST";
    private static final String OPENSSO_CONTEXT_PATH = "/securityserver";
    private static final String COM_IPLANET_AM_COOKIE_NAME = "com.iplanet.am.cookie.name";
    private static final String UI_LOGIN = "/securityserver/UI/Login?org=dc=jalnovel,dc=com";
    /**
     * Length of the "basic " prefix. The byte chunk offset is moved past it before Base64 decoding
     * and moved back afterwards.
     */
    private static final int USER_NAME_OFFSET = 6;
    /**
     * The header name WWW-Authenticate as bytes, added straight to the Coyote MIME headers.
     */
    private static final byte[] AUTHENTICATE_BYTES = {'W', 'W', 'W', '-', 'A', 'u', 't', 'h', 'e', 'n', 't', 'i', 'c', 'a', 't', 'e'};

    /**
     * Descriptive information about this Valve implementation.
     */
    protected static final String AUTHENTICATOR_INFO = "Quantum Authenticator for common login and Web service.";

    /**
     * The character encoding to use to decode the credentials
     */
    protected String characterEncoding;

    private final SsoSessionManager ssoSessionManager;
    private KeystoreUtils keystore;
    private RestRequestProcessor secureObjectIdProcessor;
    private static final String SECURE_OBJECT_ID = "SECURE_OBJECT_ID";
    public static final String ELEMENT_TYPE = "elementType";
    private static final Object LOGIN_PAGE_REDIRECTION = "login_page_redirection";

    private String basicAuthenticationContextSet = null;
    private String certAuthenticationContextSet = null;
    private List<Pattern> basicAuthenticationContexts = new ArrayList<Pattern>();
    private List<Pattern> certAuthenticationContexts = new ArrayList<Pattern>();
    private String nonBrowserClientUrlContextSet = null;
    private List<String> nonBrowserClientURLs = new ArrayList<String>();
    private String systemSsoId=null;
    private String systemUser=null;
    private RtsServiceAdaptor rtsServiceAdaptor=null;
    /**
     * Static, yet reloaded by every constructor call.
     */
    private static Properties wsProps = null;
    private static String WSAUTH_FILE_PATH=JbossUtils.getJbossConfigPath()+File.separator+"wsauth.properties";


    /**
     * Construct a SSO Authenticator with SSO session manager, secure object ID processor, etc.
     */
    public QuantumAuthenticator() {
        super();
        disableProxyCaching = false;
        ssoSessionManager = SsoAgentAccessor.getInstance().getSsoSessionManager();
        // A request URI that matches this template is treated by isToRedirectToRoot as one to come
        // back to after login, instead of the root context.
        secureObjectIdProcessor = new RestRequestProcessor(".*/{signature=(" + SECURE_OBJECT_ID + ")}/{elementType=(.+)}/{" + SECURE_OBJECT_ID + "=(.+)}/.*");
        // A missing or unreadable wsauth.properties is only logged, and the valve is still built.
        // If certAuthURL is absent, the null fails inside addCertAuthContexts and is logged there.
        try {
            wsProps = FileUtils.getPropertiesFromLocalFile(WSAUTH_FILE_PATH);
            addCertAuthContexts(wsProps.getProperty("certAuthURL"));
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    @Override
    public String getInfo() {
        return (AUTHENTICATOR_INFO);
    }

    /**
     * Return the character encoding to use to decode credentials.
     */
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * Set the character encoding to be used to decode credentials.
     */
    public void setCharacterEncoding(String encoding) {
        characterEncoding = encoding;
    }

    // --------------------------------------------------------- Public Methods

    /**
     * Authenticate the user making this request, based on the specified login
     * configuration.
     * If the request URI requires HTTP basic authentication, only basic authentication
     * is performed and a challenge is sent on failure. Otherwise the SSO
     * authentication chain is used. Return <code>true</code>
     * if any specified constraint has been satisfied, or <code>false</code> if we
     * have created a response challenge already.
     *
     * @param request Request we are processing
     * @param response Response we are creating
     * @param config Login configuration describing how authentication should be performed
     *
     * @exception IOException
     *                if an input/output error occurs
     */
    public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config)
            throws IOException {
        // The SSO helpers need Catalina's Response. Any other HttpServletResponse type is rejected
        // with IllegalStateException.
        if (response instanceof Response) {
            boolean result = false;
            // URIs that match a basic-auth pattern get basic auth only. There is no SSO, cert or
            // login-page fallback, and a failure is answered with a 401 challenge.
            if (isHttpBasicAuthenticationRequiredForUri(request)) {
                result = authenticateBasic(request, (Response)response, config);
                if (!result) {
                    setAuthenticationFailedInResponse(request, response, config);
                }
            } else {
                result = authenticate(request, (Response)response, config);
            }
            return result;
        } else
            throw new IllegalStateException("Unexpected Response object type:" + response.getClass().getCanonicalName());
    }

    private void setAuthenticationFailedInResponse(Request request, HttpServletResponse response,
            LoginConfig config) throws IOException {
        // Builds the Basic challenge on the Coyote response. With no realm name in the login
        // config the header reads Basic realm="Realm".
        MessageBytes authorizationResultValue = (request.getResponse().getCoyoteResponse().getMimeHeaders()
                .addValue(AUTHENTICATE_BYTES, 0, AUTHENTICATE_BYTES.length));
        CharChunk authorizationResultHeaderValueCC = authorizationResultValue.getCharChunk();
        // Authentication FAILED
        authorizationResultHeaderValueCC.append("Basic realm=\"");
        if (config.getRealmName() == null) {
            authorizationResultHeaderValueCC.append("Realm");
        } else {
            authorizationResultHeaderValueCC.append(config.getRealmName());
        }
        authorizationResultHeaderValueCC.append('\"');
        authorizationResultValue.toChars();

        // The header must already be added here, because sendError commits the response.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * The first matching pattern wins. With no patterns, or a null URI, the answer is false.
     * matches() tests the whole URI, so "/ws" does not match "/ws/x" while "/ws/.*" does.
     */
    private boolean isHttpBasicAuthenticationRequiredForUri(Request request) {
        boolean isBasicAuthRequired = false;
        if (!basicAuthenticationContexts.isEmpty()) {
            String requestUri = request.getRequestURI();
            if (null != requestUri) {
                Pattern p;
                Matcher m;
                for (Iterator iterator = basicAuthenticationContexts.iterator(); iterator
                        .hasNext(); ) {
                    p = (Pattern)iterator.next();
                    m = p.matcher(requestUri);
                    if (m.matches()) {
                        isBasicAuthRequired = true;
                        break;
                    }
                }
            }
        }
        return isBasicAuthRequired;
    }

    /**
     * Same rules as isHttpBasicAuthenticationRequiredForUri, applied to the cert-auth patterns.
     */
    private boolean isCertAuthenticationRequiredForUri(Request request) {
        boolean isCertAuthRequired = false;
        if (!certAuthenticationContexts.isEmpty()) {
            String requestUri = request.getRequestURI();
            if (null != requestUri) {
                Pattern p;
                Matcher m;
                for (Iterator iterator = certAuthenticationContexts.iterator(); iterator
                        .hasNext(); ) {
                    p = (Pattern)iterator.next();
                    m = p.matcher(requestUri);
                    if (m.matches()) {
                        isCertAuthRequired = true;
                        break;
                    }
                }
            }
        }
        return isCertAuthRequired;
    }

    public boolean authenticate(Request request, Response response, LoginConfig config)
            throws IOException {

        // A principal already on the request counts as authenticated. Only its last-login date is
        // refreshed, and basic and SSO are not tried.
        boolean isAuthenticated = (null != request.getPrincipal());
        // Set before any attempt so the request carries QUANTUM_SSO unless register() later
        // records BASIC for a basic or cert login.
        request.setAuthType(QUANTUM_METHOD);

        // Try authenticating with basic auth principal
        if (!isAuthenticated) {
            isAuthenticated = authenticateBasic(request, response, config);
        } else {
            modifyJaltatiaPrincipalLastLoginDate();
        }

        // Try authenticating with SSO
        if (!isAuthenticated) {
            isAuthenticated = authenticateSso(request, response, config);
        }

        // For URIs that match a cert-auth pattern the chain stops here. A failed cert login gets a
        // 401 Basic challenge and is never sent to the login page. A successful one returns at
        // once, so no SSO cookie is set and no failed-login cookies are read.
        if (!isAuthenticated && isCertAuthenticationRequiredForUri(request)){
            isAuthenticated = authenticateCert(request, response, config);
            if(isAuthenticated) return true;
            setAuthenticationFailedInResponse(request, response, config);
            return false;
        }

        // Try authenticating with Central Authentication Server
        if (!isAuthenticated) {
            // Always expire all cookies, to expire cookies of valid sessions or
            // remove cookies of invalid sessions
            expireAllCookies(request, response);
            if (isTomcatSessionTerminated(request) && !isUserInitiatedLogout(request)) {
                // The session ID came from a cookie but the Tomcat session is no longer valid,
                // and the user has not logged out intentionally: show the session terminated page.
                WebUtils.getInstance().sendRedirect(request, response, DEFAULT_SESSION_TERMINATED_URL);
            } else {
                // authenticateCentral always redirects and returns false, so the request stays
                // unauthenticated.
                isAuthenticated = authenticateCentral(request, response, config);
            }
        }

        // If the user has been authenticated, determine the quantum session ID, apply it
        // to the Quantum session, and set the cookie
        if (isAuthenticated && (null != SecurityAssociation.getSubject()) && (null
                != SecurityAssociation.getSubject().getPrincipals())) {

            // Determine Tomcat's session ID and retrieve the corresponding Tomcat session
            String tomcatSsoId = (String)request.getNote(Constants.REQ_SSOID_NOTE);
            if (tomcatSsoId != null) {
                // Associate the Tomcat session with the Quantum session so that the Quantum session
                // can be removed when the Tomcat session is destroyed
                associate(tomcatSsoId, request.getSessionInternal(true));
            }

            // Determine quantum's session ID and set the cookie
            for (Principal principal : SecurityAssociation.getSubject().getPrincipals()) {
                // Only SSO contexts among the subject's principals produce an SSO cookie. Other
                // principal types are skipped.
                if (principal instanceof SsoAuthenticationContext) {
                    SsoAuthenticationContext ssoContext = SsoAuthenticationContext.class
                            .cast(principal);
                    String quantumSsoId = ssoContext.getSsoId();

                    // Emergency-role users are flagged with the LOCAL_LOGIN request attribute.
                    if (ssoContext.getRoles().contains(ROLE_EMERGENCY)) {
                        request.setAttribute(LOCAL_LOGIN,LOCAL_LOGIN);
                    }

                    // The cookie name is the com.iplanet.am.cookie.name system property when set,
                    // else the primary server name. expireAllCookies uses the primary server name.
                    String ssoCookieName = System.getProperty(COM_IPLANET_AM_COOKIE_NAME,
                            JbossUtils.getPrimaryServerName());
                    Cookie ssoCookie = new Cookie(ssoCookieName, quantumSsoId);
                    // Secure, HttpOnly and path "/" so that every context on the host receives the
                    // SSO ID.
                    ssoCookie.setSecure(true);
                    ssoCookie.setHttpOnly(true);
                    ssoCookie.setPath(ROOT_PATH);

                    response.addCookie(ssoCookie);

                    setSsoCookieForNonBrowserClients(request, response, ssoCookie);

                    refreshUserInfo(ssoContext);
                }
            }
        }

        if (isAuthenticated) {

            try {
                HttpServletRequest httpRequest = WebUtils.HTTP_SERVLET_REQUEST.get();
                HttpServletResponse httpResponse = WebUtils.HTTP_SERVLET_RESPONSE.get();
                // Associate the session with the request before reading the cookies
                httpRequest.getSession();
                String failedHostAddr = null;
                String hostAddr = null;
                String lastfailedLoginDate = null;
                String failedAttempts = null;

                // These four cookies feed the principal's failed-auth time, failed and current
                // client IPs, and failed attempt count.
                Cookie[] cookies = httpRequest.getCookies();
                if (null != cookies) {
                    for (Cookie cookie : cookies) {
                        if (FAILED_AUTH_TIME.equals(cookie.getName())) {
                            lastfailedLoginDate = cookie.getValue();
                        }
                        if (HOST_ADDR.equals(cookie.getName())) {
                            hostAddr = cookie.getValue();
                        }
                        if (FAILED_HOST_ADDR.equals(cookie.getName())) {
                            failedHostAddr = cookie.getValue();
                        }
                        if (FAILED_AUTH_ATTEMPT.equals(cookie.getName())) {
                            failedAttempts = cookie.getValue();
                        }
                        modifyJaltatiaPrincipal(lastfailedLoginDate,failedHostAddr,hostAddr,failedAttempts);
                    }
                }
            } catch (Exception ex) {
                // Any failure here is logged without the exception and does not change the result.
                LOGGER.error("Exception in setting user session cookies....");
            }
        }
        return isAuthenticated;
    }

    /**
     * Refreshes user info only when the SSO session lacks the refreshed flag and the user is not
     * dsameuser or amldapuser. The work runs on a new thread, so the request does not wait.
     */
    private void refreshUserInfo(final SsoAuthenticationContext ssoContext) {
        final String shortIdentityName = ssoContext.getShortIdentityName();
        final Map<String, Object> sessionAttributes = ssoContext.getAttributes();
        if (!sessionAttributes.containsKey(USER_INFO_REFRESHED_SESSION_ATTRIBUTE) && !SYSTEM_ACCOUNTS.contains(shortIdentityName)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The new thread runs the lookup under the system SSO context.
                        AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(SsoAgentAccessor.getSystemSsoContext());
                        new UserRoleManagementAccessor().getUserManager().getUserInfoByName(shortIdentityName);
                        // The flag is stored both in the SSO session manager and in the local
                        // context, so later requests skip the refresh.
                        ssoSessionManager.setSessionAttribute(ssoContext.getSsoId(), USER_INFO_REFRESHED_SESSION_ATTRIBUTE, USER_INFO_REFRESHED_SESSION_ATTRIBUTE);
                        sessionAttributes.put(USER_INFO_REFRESHED_SESSION_ATTRIBUTE, USER_INFO_REFRESHED_SESSION_ATTRIBUTE);
                        ssoContext.setAttributes(sessionAttributes);
                    } catch (Exception e) {
                        // On failure only a warning is logged and the flag is not set, so a later
                        // request with this session may try again.
                        LOGGER.warn(e.getLocalizedMessage());
                    }
                }
            });
            t.start();
        }
    }


    /*
	 * Non-browser clients (e.g. Applet, SWT/FX Clients) add a 'client' parameter to the request url.
	 * For these known clients, the authentication token is also sent back via a separate, short-lived
	 * cookie whose path is the client name.
	 */
    private void setSsoCookieForNonBrowserClients(Request request, Response response, Cookie cookie) {
        String client = getClientNameFromRequest(request);
        if (null != client) {
            Cookie appletCookie = new Cookie(cookie.getName(), cookie.getValue());
            appletCookie.setSecure(true);
            if (null != cookie.getDomain()) {
                appletCookie.setDomain(cookie.getDomain());
            }
            if (null != cookie.getComment()) {
                appletCookie.setComment(cookie.getComment());
            }
            // set the 'client' as path, for easy discovery on the target resource page
            appletCookie.setPath(client);
            // Set age equal to 10 mins, so that it expires rather sooner than later
            appletCookie.setMaxAge(600);

            response.addCookie(appletCookie);
        }
    }

    /**
     * Returns the 'client' parameter only when it exactly equals a configured non-browser client
     * name. Otherwise it returns null and no extra cookie is sent.
     */
    private String getClientNameFromRequest(Request request) {
        String result=null;
        String client = request.getParameter("client");
        if (null != client && nonBrowserClientURLs.contains(client)) {
            result=client;
        }
        return result;
    }

    /**
     * Authenticate by picking up the SSO account context from the request.
     * Requests to the security server context are always accepted.
     *
     * @param request request that needs to be authenticated.
     * @param response response from the Quantum web client
     * @param config Login configuration describing how authentication
     *        should be performed
     * @return true when authenticationSuccessful, false otherwise
     * @exception IOException if an input/output error occurs
     */
    protected boolean authenticateSso(Request request, Response response, LoginConfig config)
            throws IOException {
        boolean isAuthenticated = false;
        // The context path is compared ignoring case.
        if (OPENSSO_CONTEXT_PATH.equalsIgnoreCase(request.getContextPath())) {
            // requests to the security server context pass through
            isAuthenticated = true;
        } else {
            Principal principal = null;

            try {
                // A null account context leaves the result false without touching the session.
                SsoAuthenticationContext accountContextFromRequest = ssoSessionManager.getAccountContextFromRequest(request.getRequest());
                if (null != accountContextFromRequest) {
                    // The SSO ID is passed to the realm as the password.
                    Authentication dummyAutentication = new UsernamePasswordAuthenticationToken(accountContextFromRequest.getName(), accountContextFromRequest.getSsoId());
                    principal = context.getRealm().authenticate(dummyAutentication.getName(), dummyAutentication.getCredentials().toString());

                    if (null != principal) {
                        // Cache the authentication information in our session
                        Session session = request.getSessionInternal(true);
                        // Caches the principal in the Tomcat session under the QUANTUM_SSO note.
                        session.setNote(QUANTUM_METHOD, principal);

                        register(request, response, principal, QUANTUM_METHOD, dummyAutentication.getName(), dummyAutentication.getCredentials().toString());

                        // Restore a saved request if there is one, otherwise mark the authentication as successful
                        if (hasSavedRequest(request)) {
                            if (FormAuthenticatorUtils.getInstance().restoreRequest(request, session)) {
                                isAuthenticated = true;
                                modifyJaltatiaPrincipalLastLoginDate();
                            } else {
                                forwardToErrorPage(request, response, config);
                                isAuthenticated = false;
                            }
                        } else {
                            isAuthenticated = true;
                            // Marks the request as authenticated through SSO rather than by a
                            // restored request.
                            request.setAttribute(QUANTUM_METHOD, QUANTUM_METHOD);

                            modifyJaltatiaPrincipalLastLoginDate();
                        }
                    } else {
                        isAuthenticated = false;
                    }
                }
            } catch (Exception ignore) {
                // authentication failed; nothing is registered
            }
        }

        return isAuthenticated;
    }
    /**
     * Authenticate the user making this request, based on the specified
     * login configuration.  Return <code>true</code> if any specified
     * constraint has been satisfied, or <code>false</code> if we have
     * created a response challenge already.
     *
     * @param request Request we are processing
     * @param response Response we are creating
     * @param config Login configuration describing how authentication
     *        should be performed
     *
     * @exception IOException if an input/output error occurs
     */
    public boolean authenticateBasic(Request request, Response response, LoginConfig config)
            throws IOException {

        boolean isauthenticated = false;

        String username = null;
        String password = null;

        MessageBytes authorization = request.getCoyoteRequest().getMimeHeaders()
                .getValue("authorization");

        if (authorization != null) {

            authorization.toBytes();
            ByteChunk authorizationBC = authorization.getByteChunk();

            // The scheme is matched case-insensitively. Any other Authorization scheme leaves
            // username and password null.
            if (authorizationBC.startsWithIgnoreCase("basic ", 0)) {
                authorizationBC.setOffset(authorizationBC.getOffset() + USER_NAME_OFFSET);
                CharChunk authorizationCC = authorization.getCharChunk();

                Base64.decode(authorizationBC, authorizationCC);

                // Get username and password
                int colon = authorizationCC.indexOf(':');
                // For example, decoded chars "user:secret" give username "user" and password
                // "secret". Decoded chars with no colon set only the username, so the password
                // stays null and the login fails.
                if (colon < 0) {
                    username = authorizationCC.toString();
                } else {
                    char[] buf = authorizationCC.getBuffer();
                    username = new String(buf, 0, colon);
                    // Only the first colon splits. Any later colons stay in the password, so
                    // "user:a:b" gives password "a:b".
                    password = new String(buf, colon + 1, authorizationCC.getEnd() - colon - 1);
                }

                // Restores the original offset so the header bytes read the same to anything that
                // looks at them later.
                authorizationBC.setOffset(authorizationBC.getOffset() - USER_NAME_OFFSET);
            }



            // Validate the authenticated user
            if (password != null && password.length()>0) {

                // Only a non-empty password reaches the realm. "user:", a header with no colon, or
                // a non-Basic scheme are rejected without a realm call.
                Principal principal = context.getRealm().authenticate(username, password);

                if (principal != null) {
                    register(request, response.getResponse(), principal, HttpServletRequest.BASIC_AUTH, username, password);
                    isauthenticated=true;
                    addAutoLogoutAttribute(request);
                }

            }

        }

        return isauthenticated;
    }

    /**
     * Try to authenticate the user using the cert presented by the user to setup the SSL session.
     * The IPs and FQDNs (CN + SANs) in the cert and the remote host/address are looked up in RTS.
     * If present, the Quantum system account is used to authenticate the user.
     * Otherwise the Subject CN is used to authenticate the user.
     *
     */
    public boolean authenticateCert(Request request, Response response, LoginConfig config)
            throws IOException {


        boolean isAuthenticated = false;
        // The client certificate chain of the current request. Index 0 is the client's own
        // certificate.
        X509Certificate[] certs = (X509Certificate[])WebUtils.getInstance().getValueFromCurrentRequest("javax.servlet.request.X509Certificate");

        LOGGER.trace("In cert authentication");
        request.setAuthType(QUANTUM_METHOD);

        if (certs != null && 0 != certs.length) {
            // The names checked against RTS are the SAN DNS names and IPs, then the subject CN,
            // the remote host and the remote address.
            List<String> ipFqdn = CertificateHelper.getDnsIpFromSubjectAlternateNames(certs[0]);
            Principal principal;
            String cnUser="";
            try {
              cnUser=CertificateHelper.getCN(certs[0].getSubjectDN().getName());
              LOGGER.trace("Got CN adding to ipFqdn: "+ cnUser);
              
              // The SAN helper may return null, in which case a fresh list is used.
              if(ipFqdn==null) ipFqdn=new ArrayList<String>();
              ipFqdn.add(cnUser);
              ipFqdn.add(request.getRemoteHost());
              ipFqdn.add(request.getRemoteAddr());

              LOGGER.trace("Elements in ipFqdn list:"+ipFqdn.size()+" : "+ipFqdn.toString());
            }catch (Exception ex) {
              LOGGER.error(ex.getMessage(), ex);
              // If the CN cannot be read, cert login ends with false and nothing is registered.
              return false;
            }

            try {
                // Created on first cert login and reused for later requests.
                if(rtsServiceAdaptor == null){
                    rtsServiceAdaptor=new RtsServiceAdaptor();
                }
                // A match in RTS logs in with the system SSO account. Otherwise the CN is used as
                // the user name.
                if (rtsServiceAdaptor.checkIfSANHostInRts(ipFqdn)){
                  LOGGER.debug("Entry present in RTS. Proceeding with authentication and registration!");
                  // Use the system SSO account
                  if (null == systemUser || null == systemSsoId) {
                    systemUser = SsoAgentAccessor.getSystemSsoContext().getName();
                    systemSsoId = SsoAgentAccessor.getSystemSsoContext().getSsoId();
                  }
                  principal = context.getRealm().authenticate(systemUser, systemSsoId);

                  register(request, response.getResponse(), principal, HttpServletRequest.BASIC_AUTH, systemUser, systemSsoId);
                } else { 
                  LOGGER.debug("User Cert! Poceding with cn for authentication");
                  principal = context.getRealm().authenticate(cnUser,"dummy");
                  register(request, response.getResponse(), principal, HttpServletRequest.BASIC_AUTH, cnUser, "dummy");
                }
            } catch (ServiceException ex){
              LOGGER.error("Service exception recieved. Returning false "+ex);;
              return false;
            }

            LOGGER.debug("Got Principal with user" + principal);

            // Success needs a non-null principal from the realm.
            if (principal != null) {
                isAuthenticated= true;
                addAutoLogoutAttribute(request);
            }
        }
        LOGGER.debug("Returning back from authenticateCert"+isAuthenticated);
        return isAuthenticated;
    }

    /**
     * Set after basic and cert logins to mark the request for auto logout.
     */
    private void addAutoLogoutAttribute(Request request) {
        Validate.notNull(request);
        request.setAttribute("QUANTUM_AUTO_LOGOUT", "QUANTUM_AUTO_LOGOUT");
    }

    /**
     * Perform authentication from central server.
     *
     * Redirects to the login page.
     *
     * @param request request that needs to be authenticated.
     * @param response response from the Quantum web client
     * @param config Login configuration describing how authentication
     *        should be performed
     * @return always false
     * @exception IOException if an input/output error occurs
     */
    protected boolean authenticateCentral(Request request, Response response, LoginConfig config)
            throws IOException {
        // Always returns false, because the response is now a redirect.
        redirectToLoginPage(request, response, config);

        return false;
    }

    /**
     * Send a bad request error.
     */
    protected void forwardToErrorPage(Request request, Response response, LoginConfig config)
            throws IOException {
        // finishResponse commits the 400 so nothing more is written to it.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        response.finishResponse();
    }

    /**
     * Redirect to the Common Login page. Check validity of keystore certificate to determine if the server has valid configuration.
     * Check the server name in the incoming URL to decide if it is mapped to the local host.
     * If it is not, initiate SAML login when requested by the "performsso" parameter, otherwise go to the login or cert login page.
     * If it is, initiate SAML login when requested, otherwise go to the central server login page.
     * @param request request that needs to be authenticated.
     * @param response response from the Quantum web client.
     * @param config Login configuration describing how authentication should be performed
     *
     * @exception IOException if an input/output error occurs
     */
    protected void redirectToLoginPage(Request request, Response response, LoginConfig config)
            throws IOException {
        // The keystore is checked first, so it is fetched even when the server is not initialized.
        // The error page is shown only once initialized.
        if (!isKeystoreCertificateValid() && JbossUtils.isQuantumInitialized()) {
            String responseName = "inValidKeystoreCertificate";
            Locale locale = request.getLocale();
            // Writes the HTML page and status 500. No redirect happens and no come-back cookie is
            // set.
            response.getResponse().getWriter().print(WebUtils.getInstance().getHtmlResponse(responseName, locale));
            response.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } else {
            String localComeBackUrl = request.getRequestURI();

            // Append the query string if the request was not for performing the logout, since query
            // holds the parameters that should be returned during the post authentication action
            if (null != request.getQueryString() && !isUserInitiatedLogout(request)) {
                // For example, "/app/page" with query "x=1" becomes "/app/page?x=1". For the exact
                // query "logout", the query is dropped.
                localComeBackUrl += "?" + request.getQueryString();
            }


            String centralLoginUrl;
            // A login page in the login config overrides every other branch.
            if (StringUtils.hasText(config.getLoginPage())) {
                centralLoginUrl = config.getLoginPage();
            } else if (!JbossUtils.isQuantumInitialized() | !StringUtils.hasText(JbossUtils.getCentralServerUrl())) {
                // Login is unavailable while the server is not initialized or the central server is not set
                centralLoginUrl = LOGIN_UNAVAILABLE;
            } else if (!isRequestMappedToLocalFqdn(request)) {
                // The request was sent to a name other than the local host name. SAML is used when
                // performsso=saml and there is no redirection cookie. Otherwise the network login
                // page is used, or the cert page when a client certificate is present.
                String externalSsoInitUrl = getExternalSsoInitUrl(request, response);
                if (StringUtils.hasText(externalSsoInitUrl)) {
                    String comeBackUrl = request.getScheme() + "://" + JbossUtils.getPrimaryServerIpAddress();
                    if (!isToRedirectToRoot(request)) {
                        comeBackUrl += localComeBackUrl;
                    }
                    // RelayState is joined with "&" when the SAML URL already has a query,
                    // otherwise with "?".
                    centralLoginUrl = externalSsoInitUrl + (externalSsoInitUrl.contains("?") ? "&RelayState=" : "?RelayState=") + comeBackUrl;
                } else {
                    if (null == WebUtils.CLIENT_CERTIFICATE.get()) {
                        centralLoginUrl = NETWORK_LOGIN; // Login page
                    } else {
                        LOGGER.info("Initiating Certificate Based Authentication...");
                        centralLoginUrl = NETWORK_CERT_LOGIN; // Login Certificate page
                    }
                }
            } else {
                // Build the come-back URL from the local host name and port
                String comeBackUrl;
                if (isToRedirectToRoot(request)) {
                    comeBackUrl = request.getScheme() + "://" + WebUtils.getInstance().getLocalHost()
                            + ":" + request.getLocalPort();
                } else {
                    comeBackUrl = request.getScheme() + "://" + WebUtils.getInstance().getLocalHost()
                            + ":" + request.getLocalPort() + localComeBackUrl;
                }
                String externalSsoInitUrl = getExternalSsoInitUrl(request, response);
                if (StringUtils.hasText(externalSsoInitUrl)) {
                    centralLoginUrl = externalSsoInitUrl + (externalSsoInitUrl.contains("?") ? "&RelayState=" : "?RelayState=") + comeBackUrl;
                } else {
                    // Without SAML, the central server's login UI is used, with the come-back URL
                    // in goto.
                    centralLoginUrl = JbossUtils.getCentralServerUrl() + UI_LOGIN + "&goto=" + comeBackUrl;
                }
            }

            // Remember the originally requested URL in a cookie
            setUpLocalComeBackCookie(request, response, localComeBackUrl);

            WebUtils.getInstance().sendRedirect(request, response.getResponse(), centralLoginUrl);
        }
    }

    /**
     * Runs only while the principal has no previous auth time, so once per principal. A secondary
     * server in standby does not update the login record.
     */
    private void modifyJaltatiaPrincipalLastLoginDate() {
        JaltatiaPrincipal jaltatiaPrincipal = getJaltatiaPrincipalFromHttpRequest();
        if ((null != jaltatiaPrincipal) && (null == jaltatiaPrincipal.getPreviousAuthTime())) {
            UserLoginSession userloginSession = new UserLoginSession(jaltatiaPrincipal.getUsername());
            if ((!isSecondaryStandbyServer()) && (true == userloginSession.updateLogonStatus())) {
                jaltatiaPrincipal.setPreviousAuthTime(userloginSession.getLastLoginDate());
            }
        }
    }

    /**
     * The failed time must parse with the default-locale date format. A parse failure ends the
     * update, and fields set before it stay set.
     */
    private void modifyJaltatiaPrincipal(String failedLogintime,String failedHostAddr,
            String hostAddr, String failedAttempts) {
        JaltatiaPrincipal jaltatiaPrincipal = getJaltatiaPrincipalFromHttpRequest();
        try {
            if ((null != jaltatiaPrincipal)) {
                // On a secondary server in standby, the failed time and attempt count are left
                // unchanged.
                if ((failedLogintime != null) && (!isSecondaryStandbyServer())) {
                    jaltatiaPrincipal
                            .setFailedAuthTime(DateFormat.getDateInstance().parse(failedLogintime));
                }
                if (failedHostAddr != null) {
                    jaltatiaPrincipal.setFailedClientIP(failedHostAddr);
                }
                if (hostAddr != null) {
                    jaltatiaPrincipal.setClientIP(hostAddr);
                }
                if ((failedAttempts != null) && (!isSecondaryStandbyServer())) {
                    jaltatiaPrincipal
                            .setFailedAuthAttempt(Integer.parseInt(failedAttempts));
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * True only when serverType is "secondary" and serverMode is "standby" together.
     */
    private boolean isSecondaryStandbyServer() {
        boolean isSecondary = "secondary".equals(System.getProperty("serverType"));
        boolean isStandbyMode = "standby".equals(System.getProperty("serverMode"));
        return isSecondary && isStandbyMode;
    }

    /**
     * Returns null off the request thread, or when the principal is not a JaltatiaPrincipal.
     */
    private JaltatiaPrincipal getJaltatiaPrincipalFromHttpRequest() {
        JaltatiaPrincipal jaltatiaPrincipal=null;
        HttpServletRequest httpRequest = WebUtils.HTTP_SERVLET_REQUEST.get();
        if (null != httpRequest) {
            Principal principal = httpRequest.getUserPrincipal();
            if (principal instanceof JaltatiaPrincipal) {
                jaltatiaPrincipal = JaltatiaPrincipal.class.cast(principal);
            }
        }
        return jaltatiaPrincipal;
    }

/**
     * Sets up a short-lived cookie holding the originally requested URL, unless it is
     * already set or the request is to be redirected to the root context.
     *
     * @param request
     * @param response
     * @param localComeBackUrl
     */
    private void setUpLocalComeBackCookie(Request request, Response response,
            String localComeBackUrl) {
        boolean isComeBackUrlSet = false;
        // Looks at cookies already added to this response, so the come-back cookie is added at
        // most once per response.
        for (Cookie cookie : ResponseCookies.getCookies(response)) {
            if (cookie.getName().equals(QUANTUM_COME_BACK_URL)) {
                isComeBackUrlSet = true;
            }
        }
        // Requests sent to the root context get no come-back cookie.
        if (!isComeBackUrlSet && !isToRedirectToRoot(request)) {
            Cookie cookie = new Cookie(QUANTUM_COME_BACK_URL, localComeBackUrl);
            cookie.setPath(ROOT_PATH); // Set to the root path so it is available for every context
            cookie.setSecure(true);
            cookie.setHttpOnly(true);
            final int numSecCookieAge = 180; //3mins
            cookie.setMaxAge(numSecCookieAge);
            response.addCookie(cookie);
        }
    }

    /**
     * Check if the original request mapped session still exists.
     * This would allow post login resumption of the destination
     * resource.
     *
     * @param request request that needs to be authenticated.
     * @return true if saved request exists and is to be processed,
     *        false if no valid request exists.
     */
    protected boolean hasSavedRequest(Request request) {
        boolean hasSavedRequest = false;

        // False, so that no session is created just for this check.
        Session session = request.getSessionInternal(false);
        if (session != null) {
            SavedRequest sreq = (SavedRequest)session.getNote(Constants.FORM_REQUEST_NOTE);

            //If request is from AJAX no need to save this request
            boolean isRequestToRoot = isToRedirectToRoot(request);
            // Saved requests that carry the AJAXREQUEST parameter are never restored.
            if(!isRequestToRoot &&  null != sreq && null == sreq.getParameterValues(AJAX_REQUEST)){
                hasSavedRequest = true;
            }

        }
        return hasSavedRequest;
    }

    /**
     * Check whether the Quantum root context should be invoked, instead of the actual context.
     * There are a number of conditions that lead us to this
     *
     * @param request HttpServletRequest, contains context path, which needs to be checked
     *        against expected context path at root.
     * @return true if it is to be redirected to root context, false otherwise.
     */
    private boolean isToRedirectToRoot(Request request) {
        // The default is to send the user to the root context. Only secure-object-ID URIs, or
        // root-context requests whose query contains "body=", keep their own URL.
        boolean isRequestToRoot = true;
        String contextPath = request.getContextPath();
        boolean isRootContext = !StringUtils.hasText(contextPath);
        String queryString = request.getQueryString();
        boolean isForFrame = (null != queryString && queryString.contains(BODY_IN_FRAME));
        boolean isLogout = request.getRequestURI().contains(LOGOUT_URL);
        boolean validAccessUrlTemplate = secureObjectIdProcessor.process(request);
        if (validAccessUrlTemplate || (isRootContext && isForFrame)) {
            isRequestToRoot = false;
        }
        return isRequestToRoot;
    }

    /**
     * Check whether the request from the user was sent to the local server instance.
     *
     * @param request HttpServletRequest, which may be mapped to local server name
     *        (i.e. equal to incoming url server name)
     * @return true if request was mapped to local server, false otherwise.
     */
    private boolean isRequestMappedToLocalFqdn(Request request) {
        // Compared, ignoring case, with the local host name captured when the valve was built.
        return localFqdn.equalsIgnoreCase(request.getServerName());
    }

    private boolean isUserInitiatedLogout(Request request) {
        // Only the exact query "logout" counts, so "logout&x=1" does not.
        return LOGOUT_QUERY.equals(request.getQueryString());
    }

    private boolean isTomcatSessionTerminated(Request request) {
        // True only when the session ID came from a cookie and no longer maps to a valid session.
        return request.isRequestedSessionIdFromCookie() && !request.isRequestedSessionIdValid();
    }

    /**
     * The keystore is fetched once and reused.
     */
    private boolean isKeystoreCertificateValid() {
        if (null == keystore) {
            keystore = new PkiAccessor().getKeystore();
        }
        return keystore.isKeystoreCertificateValid();
    }

    private void expireAllCookies(Request request, Response response) {
        Validate.notNull(request);
        Validate.notNull(response);
        String ssoCookieName = JbossUtils.getPrimaryServerName();
        // This expires the quantum cookie for all the possible domains (non qualified and qualified domain
        // names is included
        for (String domain : WebUtils.getInstance().extractPossibleDomains(request.getServerName())) {
            // A leading dot covers the domain and its subdomains. Each domain variant expires both
            // the current and the previous SSO cookie names.
            expireSsoCookie(response, "." + domain, ssoCookieName);
            expireSsoCookie(response, "." + domain, PREVIOUS_SSO_COOKIE_NAME);
        }
        // This expires the quantum cookie only for the originating host where the request was sent
        expireSsoCookie(response, request.getServerName(), ssoCookieName);
        expireSsoCookie(response, request.getServerName(), PREVIOUS_SSO_COOKIE_NAME);

        // This expires the non domain qualified quantum cookie
        expireSsoCookie(response, ssoCookieName);
        expireSsoCookie(response, PREVIOUS_SSO_COOKIE_NAME);

        // Expire the session cookie
        expireSsoCookie(response, request.getServerName(),JSESSIONID_COOKIE_NAME);
        // JSESSIONID is also expired under the context path, which is where Tomcat sets session
        // cookies by default.
        expireSsoCookiePath(response, request.getContextPath(), JSESSIONID_COOKIE_NAME);
        expireSsoCookie(response, JSESSIONID_COOKIE_NAME);
    }

    private void expireSsoCookie(Response response, String domain, String ssoCookieName) {
        Cookie newCookie = createExpiryCookie(ssoCookieName);
        newCookie.setSecure(true);
        newCookie.setHttpOnly(true);
        newCookie.setDomain(domain);
        response.addCookie(newCookie);
    }

    private void expireSsoCookie(Response response, String ssoCookieName) {
        Cookie newCookie = createExpiryCookie(ssoCookieName);
        newCookie.setSecure(true);
        newCookie.setHttpOnly(true);
        response.addCookie(newCookie);
    }

    private void expireSsoCookiePath(Response response, String path, String ssoCookieName) {
        Cookie newCookie = createExpiryCookie(ssoCookieName);
        newCookie.setPath(path);
        newCookie.setSecure(true);
        newCookie.setHttpOnly(true);
        response.addCookie(newCookie);
    }

    /**
     * Max age 0 tells the browser to delete the cookie. It only replaces a cookie with the same
     * name, path and domain, which is why each is set explicitly.
     */
    private Cookie createExpiryCookie(String ssoCookieName) {
        Cookie newCookie = new Cookie(ssoCookieName, "");
        newCookie.setMaxAge(0);
        newCookie.setPath(ROOT_PATH);
        newCookie.setSecure(true);
        newCookie.setHttpOnly(true);
        return newCookie;
    }

    private String getExternalSsoInitUrl(Request request, Response response) {
        String samlSsoInitUrl = null;
        // A login_page_redirection cookie turns SAML off for this request, and that cookie is
        // expired in the same response.
        if (!isLoginPageRedirection(request, response)) {
            samlSsoInitUrl = getExternalSsoInitUrl(request);
        }
        return samlSsoInitUrl;
    }

    private String getExternalSsoInitUrl(Request request) {
        String ssoInitUrl = null;
        try {
            String externalSsoMethod = request.getParameter("performsso");
            // Only performsso=saml, in any case, yields a URL. Errors are logged and return null,
            // which falls back to the plain login page.
            if (StringUtils.hasText(externalSsoMethod) && "saml".equalsIgnoreCase(externalSsoMethod)) {
                ssoInitUrl = SsoAgentAccessor.getInstance().getSecurityHelper().getSamlServiceProviderSsoUrl();
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while getting the SSO URL. ", e);
        }
        return ssoInitUrl;
    }

    private boolean isLoginPageRedirection(HttpServletRequest request, HttpServletResponse response) {
        boolean loginPageRedirection = false;
        List<Cookie> redirectionCookieList = getLoginPageRedirectionCookie(request);
        if (0 < redirectionCookieList.size()) {
            loginPageRedirection = true;
            invalidateLoginPagRedirectionCookie(response, redirectionCookieList);
        }
        return loginPageRedirection;
    }

    private void invalidateLoginPagRedirectionCookie(HttpServletResponse response, List<Cookie> redirectionCookieList) {
        for (Cookie cookie : redirectionCookieList) {
            Cookie expiryCookie = createExpiryCookie(cookie.getName());
            // The expiry cookie is scoped to the primary server name as its domain.
            expiryCookie.setDomain(JbossUtils.getPrimaryServerName());
            expiryCookie.setSecure(true);
            expiryCookie.setHttpOnly(true);
            response.addCookie(expiryCookie);
        }
    }

    private List<Cookie> getLoginPageRedirectionCookie(HttpServletRequest request) {
        List<Cookie> redirectionCookieList = new ArrayList<Cookie>();
        Cookie[] cookies = request.getCookies();
        if (null != cookies) {
            for (Cookie cookie : cookies) {
                if (LOGIN_PAGE_REDIRECTION.equals(cookie.getName())) {
                    redirectionCookieList.add(cookie);
                }
            }
        }
        return redirectionCookieList;
    }

    public String getBasicAuthenticationContextSet() {
        return basicAuthenticationContextSet;
    }

    public void setBasicAuthenticationContextSet(String basicAuthenticationContextSet) {
        this.basicAuthenticationContextSet = basicAuthenticationContextSet;
        // Entries are split on commas without trimming, so "/a/.*, /b/.*" makes the second pattern
        // " /b/.*". If any entry is exactly ".*", only that catch-all is added. Patterns add to
        // those from earlier calls.
        if (null != this.basicAuthenticationContextSet && !this.basicAuthenticationContextSet.isEmpty()) {
            try {
                List<String> uriContextPatternStrings = Arrays.asList(this.basicAuthenticationContextSet.split(","));
                if (uriContextPatternStrings.contains(".*")) {
                    basicAuthenticationContexts.add(Pattern.compile(".*"));
                } else {
                    for (String uriContextPatternString : uriContextPatternStrings) {
                        basicAuthenticationContexts.add(Pattern.compile(uriContextPatternString));
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Null or empty leaves the existing list unchanged, including patterns loaded from
     * wsauth.properties.
     */
    public void setCertAuthenticationContextSet(String certAuthenticationContextSet) {
        this.certAuthenticationContextSet = certAuthenticationContextSet;
        if (null != this.certAuthenticationContextSet && !this.certAuthenticationContextSet.isEmpty()) {
          addCertAuthContexts(this.certAuthenticationContextSet);
        }
    }

    private void addCertAuthContexts(String csvUrlPattern){
      try {
          List<String> uriContextPatternStrings = Arrays.asList(csvUrlPattern.split(","));
          if (uriContextPatternStrings.contains(".*")) {
              certAuthenticationContexts.add(Pattern.compile(".*"));
          } else {
              for (String uriContextPatternString : uriContextPatternStrings) {
                certAuthenticationContexts.add(Pattern.compile(uriContextPatternString));
              }
          }
      } catch (Exception e) {
          LOGGER.error(e.getLocalizedMessage(), e);
      }
    }

    public String getNonBrowserClientUrlContextSet() {
        return nonBrowserClientUrlContextSet;
    }

    /**
     * Names are matched exactly, with no trimming, and add to those from earlier calls.
     */
    public void setNonBrowserClientUrlContextSet(String nonBrowserClientUrlSet) {
        nonBrowserClientUrlContextSet = nonBrowserClientUrlSet;
        if (null != nonBrowserClientUrlContextSet && !nonBrowserClientUrlContextSet.isEmpty()) {
            String[] nonBrowserClientUrlContextSetArray = nonBrowserClientUrlContextSet.split(",");
            if (null != nonBrowserClientUrlContextSetArray && nonBrowserClientUrlContextSetArray.length > 0) {
                nonBrowserClientURLs.addAll(Arrays.asList(nonBrowserClientUrlContextSetArray));
            }
        }
    }

}
