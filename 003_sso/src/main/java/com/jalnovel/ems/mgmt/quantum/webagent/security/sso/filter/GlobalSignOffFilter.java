package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.filter;

import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.acegisecurity.AccessDeniedException;
import org.acegisecurity.AuthenticationCredentialsNotFoundException;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class GlobalSignOffFilter implements Filter {
    /**
     * The attribute name is the flag's identity in existing sessions. Renaming it makes every
     * current session look like it has not yet had its first request.
     */
    private static final String FIRST_REQUES_PROCESSED = "firstRequesProcessed";
    /**
     * The role must match this string exactly. Holders skip the first-request rule when their SSO
     * id is empty.
     */
    private static final String ROLE_EMERGENCY = "ROLE_Emergency";
    private static final String SSO_ID_AS_PASSWORD = "ssoIdAsPassword";
    private static final String DEFAULT_SESSION_TERMINATED_URL = "/sessionTerminatedServlet";
    private static final String JSESSIONID_COOKIE_NAME = "JSESSIONID";
    private static final String JSESSIONID_SSO_COOKIE_NAME = "JSESSIONIDSSO";
    private static final Logger LOGGER = Logger.getLogger(GlobalSignOffFilter.class);
    private static final String LOGIN_PAGE_REDIRECTION = "login_page_redirection";
    private static final String SAML_LOGIN = "externalSsoAuthentication";
    private transient String sessionTimedOutPageUrl;
    private transient String sessionTerminatedPageUrl;
    private transient SsoSessionManager ssoSessionManager;

    private String openssoContextPath = "securityserver";

    public GlobalSignOffFilter() {
        LOGGER.debug("Create GlobalSignOffFilter");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        LOGGER.debug("Terminate global sign off filter.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
            throws IOException, ServletException {
        Validate.notNull(request);
        Validate.notNull(response);
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        if (null != httpServletRequest.getUserPrincipal()) {
            // Restore the principal information if available.
            SsoAgentAccessor.setUpAuthenticationThreadLocals(Thread.currentThread().getContextClassLoader());
        }

        // Until Quantum is initialized, every request goes down the chain with no SSO status check
        // and no cookie handling.
        if (!JbossUtils.isQuantumInitialized()) {
            continueFilterChain(response, filterChain, httpServletRequest);
        } else {
            String ssoId = getSsoId(request);

            // This is a substring test, not an equality test. With the default "securityserver",
            // both "/securityserver" and "/mysecurityserver" skip every SSO status check.
            boolean isReqForOpenssoWar = httpServletRequest.getContextPath().contains(openssoContextPath);
            if (isReqForOpenssoWar) {
                // Requests to the OpenSSO web application pass through.
                continueFilterChain(response, filterChain, httpServletRequest);
            } else if (!StringUtils.hasText(ssoId)) {
                handleEmptySsoId(httpServletRequest, response, filterChain);
            } else {
                // Process the session according to its status.
                SsoSessionStatus status = ssoSessionManager.getStatus(ssoId);
                // A switch on an enum throws NullPointerException when the value is null, so
                // getStatus must never return null for a non-blank id.
                switch (status) {
                case terminated:
                    // The cookies must be added before handleTerminatedSession calls sendRedirect.
                    // Once that commits the response, added cookies are no longer sent.
                    ssoSessionManager.termiateSession(ssoId);
                    expireJSessionCookie(httpServletRequest, (HttpServletResponse) response);
                    expireJSessionSSOCookie((HttpServletRequest) request, (HttpServletResponse) response);
                    // A SAML login, marked by a cookie whose value is exactly "true", gets no
                    // login-page redirection cookie on termination. On timeout or expiry, the
                    // redirection cookie is always added.
                    if (!isSamlLogin((HttpServletRequest) request, (HttpServletResponse) response)) {
                        addLoginPageRedirectionCookie((HttpServletResponse) response);
                    }
                    // In this branch and the timeout branch, the filter chain is never called, so
                    // the request ends with the redirect or the XML body.
                    handleTerminatedSession(httpServletRequest, response, filterChain);
                    break;
                case timeout:
                case expired:
                    ssoSessionManager.termiateSession(ssoId);
                    expireJSessionCookie(httpServletRequest, (HttpServletResponse) response);
                    expireJSessionSSOCookie((HttpServletRequest) request, (HttpServletResponse) response);
                    addLoginPageRedirectionCookie((HttpServletResponse) response);
                    handleTimeoutSession(httpServletRequest, response, filterChain);
                    break;
                case active:
                    handleActiveSession(httpServletRequest, response, filterChain, ssoId);
                    break;
                default:
                    continueFilterChain(response, filterChain, httpServletRequest);
                    break;
                }
            }
        }

        // Web service calls do not keep their HTTP session; the SSO session is
        // also terminated unless the SSO id was used as password.
        if (isWebServiceCall(request)) {
            // getSession() creates a session if none exists, so invalidation always has a target.
            // This runs after whichever branch above was taken.
            httpServletRequest.getSession().invalidate();
            // Only the presence of the attribute counts; any non-null value keeps the SSO session
            // alive.
            if (null == request.getAttribute(SSO_ID_AS_PASSWORD)) {
                // This assumes a non-null SSO context on the thread. A web service call without
                // one fails here with NullPointerException.
                SsoAuthenticationContext ssoContext = SsoAgentAccessor.getSsoContext();
                ssoSessionManager.termiateSession(ssoContext.getSsoId());
            }
        }

    }

    private void addLoginPageRedirectionCookie(HttpServletResponse response) {

        response.addCookie(createNewCookie(LOGIN_PAGE_REDIRECTION, LOGIN_PAGE_REDIRECTION));
    }

    private boolean isSamlLogin(HttpServletRequest request, HttpServletResponse response) {

        Cookie[] cookies = request.getCookies();

        for (int i = 0; null != cookies && i < cookies.length; i++) {
            if (cookies[i].getName().equals(SAML_LOGIN) && cookies[i].getValue().equals("true")) {
                return true;
            }
        }
        return false;
    }

    private Cookie createNewCookie(String cookieName, String cookieValue) {

        // The cookie value is the cookie name. The domain is the primary server name, not the
        // request's host.
        Cookie loginPageRedirection = new Cookie(cookieName, cookieName);
        loginPageRedirection.setPath("/");

        loginPageRedirection.setSecure(true);
        loginPageRedirection.setHttpOnly(true);
        loginPageRedirection.setDomain(JbossUtils.getPrimaryServerName());
        return loginPageRedirection;
    }

    /**
     * @param request the servlet request
     * @return true only if this request is from webservices call
     */
    private boolean isWebServiceCall(final ServletRequest request) {
        // Any non-null QUANTUM_AUTO_LOGOUT request attribute marks the request as a web service
        // call.
        Object autoLogoutFlag = getAutoLogoutFlag(request);
        return null != autoLogoutFlag;
    }

    /**
     * Handle a request when the SSO context has no SSO Id.
     * 
     * @param httpServletRequest the Http request.
     * @param response the Http response.
     * @param filterChain the chain to continue with for this request like the
     *            security filter etc.
     * @throws IOException in case the request or response cannot be
     *             interpreted.
     * @throws ServletException in case no further processing can be done.
     */
    private void handleEmptySsoId(HttpServletRequest httpServletRequest, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        // When no authentication has been attempted yet.
        if (null == httpServletRequest.getUserPrincipal()) {
            // We let the security filter decide to give or not access to this
            // resource.
            continueFilterChain(response, filterChain, httpServletRequest);
        } else {
            // Some authentication attempt have been done.
            if (SsoAgentAccessor.getSsoContext().getRoles().contains(ROLE_EMERGENCY)) {
                // We let the security filter decide to give or not access to
                // this resource.
                continueFilterChain(response, filterChain, httpServletRequest);
            } else {
                // Only the first request of the session is let through.
                if (isFirstRequestForSession(httpServletRequest)) {
                    // We let the security filter decide to give or not access
                    // to this resource.
                    continueFilterChain(response, filterChain, httpServletRequest);
                    // The flag is stored only after the chain returns. If the chain throws
                    // anything other than the two exceptions caught in continueFilterChain, the
                    // flag stays unset and the next request again counts as first.
                    HttpSession session = httpServletRequest.getSession();
                    session.setAttribute(FIRST_REQUES_PROCESSED, Boolean.TRUE.toString());
                } else {
                    // Later requests invalidate the session and are handled as
                    // timed out.
                    httpServletRequest.getSession().invalidate();
                    handleTimeoutSession(httpServletRequest, response, filterChain);
                }
            }
        }

    }

    /**
     * getSession() creates a session when absent, so a request with no session counts as first and
     * leaves a new session behind.
     */
    private boolean isFirstRequestForSession(HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        // Only the presence of the attribute is checked, not its "true" value.
        return null == session.getAttribute(FIRST_REQUES_PROCESSED);
    }

    /**
     * Let the request be interpreted the remain process.
     * 
     * @param response the Http response.
     * @param filterChain the chain to continue with for this request like the
     *            security filter etc.
     * @param httpServletRequest the Http request.
     * @throws IOException when no further processing can be done.
     * @throws ServletException when no further processing can be done.
     */
    private void continueFilterChain(ServletResponse response, FilterChain filterChain,
            HttpServletRequest httpServletRequest) throws IOException, ServletException {
        // Only these two Acegi exceptions become a 403; any other exception propagates to the
        // caller.
        try {
            filterChain.doFilter(httpServletRequest, response);
        } catch (AccessDeniedException accessDeniedException) {
            sendAccessDeniedError(response, accessDeniedException.getMessage());
        } catch (AuthenticationCredentialsNotFoundException exception) {
            sendAccessDeniedError(response, exception.getMessage());
        }
    }

    /**
     * Send out an error access denied in Http answer.
     * 
     * @param response the HttpResponse.
     * @param errorMessage the error message to display.
     * @throws IOException in case of response cannot be handled.
     */
    private void sendAccessDeniedError(ServletResponse response, String errorMessage) throws IOException {
        HttpServletResponse.class.cast(response).sendError(HttpServletResponse.SC_FORBIDDEN,
                errorMessage);
    }

    /**
     * Retrieve the SSO Id from the SSO security context.
     * 
     * @param request the request to store the SSO context in.
     * @return a String representing the sso id, empty if there is no context.
     */
    private String getSsoId(final ServletRequest request) {
        String ssoId;
        // A missing context yields "", which doFilter routes to handleEmptySsoId. When a context
        // exists, it is also exposed as the request attribute "Quantum-SSO-Context".
        SsoAuthenticationContext ssoContext = SsoAgentAccessor.getSsoContext();
        if (null != ssoContext) {
            request.setAttribute("Quantum-SSO-Context", ssoContext);
            ssoId = ssoContext.getSsoId();
        } else {
            ssoId = "";
        }
        return ssoId;
    }

    /**
     * Read the Auto logout flags value.
     * 
     * @param request the request requiring auto-logout.
     * @return does return null if no auto-logout.
     */
    private Object getAutoLogoutFlag(final ServletRequest request) {
        final String autoLogoutFlag = "QUANTUM_AUTO_LOGOUT";
        return request.getAttribute(autoLogoutFlag);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig config) throws ServletException {
        // Get an instance of the session manager.
        ssoSessionManager = SsoAgentAccessor.getInstance().getSsoSessionManager();

        // Init parameters override only when they contain text. A blank or absent parameter keeps
        // the value given to the setter, or null, which falls back to
        // DEFAULT_SESSION_TERMINATED_URL.
        String terminationUrl = config.getInitParameter("sessionTerminationUrl");
        if (StringUtils.hasText(terminationUrl)) {
            sessionTerminatedPageUrl = terminationUrl;
        }
        String timeoutUrl = config.getInitParameter("sessionTimeoutUrl");
        if (StringUtils.hasText(timeoutUrl)) {
            sessionTimedOutPageUrl = timeoutUrl;
        }
    }

    /**
     * Setter for the session terminated page URL.
     * 
     * @param sessionTerminatedPageUrl the URL page.
     */
    public void setSessionTerminatedPageUrl(String sessionTerminatedPageUrl) {
        // The setters reject null but accept an empty string, unlike init, which ignores blank
        // values.
        Validate.notNull(sessionTerminatedPageUrl);
        this.sessionTerminatedPageUrl = sessionTerminatedPageUrl;
    }

    /**
     * Setter for the session timeout page url.
     * 
     * @param sessionTimedOutPageUrl the session time out.
     */
    public void setSessionTimedOutPageUrl(String sessionTimedOutPageUrl) {
        Validate.notNull(sessionTimedOutPageUrl);
        this.sessionTimedOutPageUrl = sessionTimedOutPageUrl;
    }

    public String getOpenssoContextPath() {
        return openssoContextPath;
    }

    public void setOpenssoContextPath(String openssoContextPath) {
        this.openssoContextPath = openssoContextPath;
    }

    /**
     * Register and refresh the session and allow the request to process
     * further.
     * 
     * @param request the Http request.
     * @param response the Http response.
     * @param filterChain the chain to continue with for this request like the
     *            security filter etc.
     * @param ssoId the sso ID to refresh the session for.
     * @throws IOException
     * @throws ServletException
     */
    private void handleActiveSession(final ServletRequest request, final ServletResponse response,
            final FilterChain filterChain, String ssoId) throws IOException, ServletException {
        // Passing false means no HTTP session is created here. A request without one still
        // refreshes the SSO session but registers nothing.
        final boolean createNewSessionIfNoneExists = false;
        HttpSession httpSession = ((HttpServletRequest) request).getSession(createNewSessionIfNoneExists);
        // The system account's SSO id never has HTTP sessions registered against it, but it is
        // still refreshed.
        if (!isSsytemAccountSsoId(ssoId)) {
            if (null != httpSession) {
                ssoSessionManager.registerHttpSession(ssoId, httpSession);
            }
        }

        /*
         * Partial page rendering requests do not refresh the session.
         */
        Boolean isPprRequest = WebUtils.IS_PPR_REQUEST.get();
        // A missing thread-local value counts as a normal request, so the session is refreshed.
        // This check uses WebUtils.IS_PPR_REQUEST, while the timeout and terminated paths read the
        // Tr-XHR-Message header.
        if (null == isPprRequest || !isPprRequest) {
            ssoSessionManager.refreshSession(ssoId);
        }

        continueFilterChain(response, filterChain, HttpServletRequest.class.cast(request));
    }

    /**
     * Determine if the sso ID belongs to the system account.
     * 
     * @param ssoId the sso Id
     * @return true if it is the system ID, flase otherwise.
     */
    private boolean isSsytemAccountSsoId(String ssoId) {
        // ssoId is non-null here because doFilter only reaches this path after StringUtils.hasText
        // succeeded.
        return ssoId.equals(SsoAgentAccessor.getSystemSsoContext().getSsoId());
    }

    /**
     * Redirect the request of a timed out session.
     * 
     * @param request the Http request.
     * @param response the Http response.
     * @param filterChain the chain to continue with for this request like the
     *            security filter etc.
     * @throws IOException
     * @throws ServletException
     */
    private void handleTimeoutSession(final ServletRequest request, final ServletResponse response,
            final FilterChain filterChain) throws IOException, ServletException {
        // Partial page rendering requests get an XML body naming the target instead of an HTTP
        // redirect. That target is always DEFAULT_SESSION_TERMINATED_URL, even when
        // sessionTimedOutPageUrl is set.
        if (isPartialPageRenderingRequest(request)) {
            handlePartialPageRenderingRequestForInvalidSession(response);
        } else {
            if (null == sessionTimedOutPageUrl) {
                ((HttpServletResponse) response).sendRedirect(DEFAULT_SESSION_TERMINATED_URL);
            } else {
                ((HttpServletResponse) response).sendRedirect(sessionTimedOutPageUrl);
            }
        }
    }

    private void handlePartialPageRenderingRequestForInvalidSession(ServletResponse response) throws IOException {
        Writer writer = response.getWriter();
        response.setContentType("text/xml");

        writer.write("<?xml version=\"1.0\"?>");
        writer.write("<?Tr-XHR-Response-Type ?>\n");
        writer.write("<redirect>");
        writer.write(DEFAULT_SESSION_TERMINATED_URL);
        writer.write("</redirect>");
        // Closing the writer commits the response, so nothing can be added to it afterwards.
        writer.close();
    }

    /**
     * Drive the session termination request.
     * 
     * @param request the Http request.
     * @param response the Http response.
     * @param filterChain the chain to continue with for this request like the
     *            security filter etc.
     * @throws IOException
     * @throws ServletException
     */
    private void handleTerminatedSession(final ServletRequest request, final ServletResponse response,
            final FilterChain filterChain) throws IOException, ServletException {
        // The same XML body is used here, ignoring sessionTerminatedPageUrl for partial page
        // rendering requests.
        if (isPartialPageRenderingRequest(request)) {
            handlePartialPageRenderingRequestForInvalidSession(response);
        } else {
            if (null == sessionTerminatedPageUrl) {
                ((HttpServletResponse) response).sendRedirect(DEFAULT_SESSION_TERMINATED_URL);
            } else {
                ((HttpServletResponse) response).sendRedirect(sessionTerminatedPageUrl);
            }
        }
    }

    private void expireJSessionCookie(HttpServletRequest request, HttpServletResponse response) {
        // A browser deletes a cookie only when name, path and domain all match. The first copy
        // targets the host-only cookie under the context path, and the second targets the one set
        // for the request's server name.
        Cookie expiryCookie = createExpiryCookie(JSESSIONID_COOKIE_NAME);
        expiryCookie.setPath(request.getContextPath());
        expiryCookie.setSecure(true);
        expiryCookie.setHttpOnly(true);
        response.addCookie(expiryCookie);

        expiryCookie = createExpiryCookie(JSESSIONID_COOKIE_NAME);
        expiryCookie.setSecure(true);
        expiryCookie.setHttpOnly(true);
        expiryCookie.setPath(request.getContextPath());
        expiryCookie.setDomain(request.getServerName());
        response.addCookie(expiryCookie);
    }

    private void expireJSessionSSOCookie(HttpServletRequest request, HttpServletResponse response) {
        // Both copies keep the "/" path from createExpiryCookie. They differ only in having no
        // domain versus the request's server name.
        Cookie expiryCookie = createExpiryCookie(JSESSIONID_SSO_COOKIE_NAME);
        expiryCookie.setSecure(true);
        expiryCookie.setHttpOnly(true);
        response.addCookie(expiryCookie);
        expiryCookie = createExpiryCookie(JSESSIONID_SSO_COOKIE_NAME);
        expiryCookie.setDomain(request.getServerName());
        expiryCookie.setHttpOnly(true);
        expiryCookie.setSecure(true);
        response.addCookie(expiryCookie);
    }

    private Cookie createExpiryCookie(String ssoCookieName) {
        final int zeroSecond = 0;
        Cookie expiryCookie = new Cookie(ssoCookieName, "");
        // A max-age of 0 tells the browser to delete the cookie at once; the empty value is never
        // used.
        expiryCookie.setMaxAge(zeroSecond);
        expiryCookie.setPath("/");
        expiryCookie.setSecure(true);
        expiryCookie.setHttpOnly(true);
        return expiryCookie;
    }

    /**
     * Is it a partial page rendering request.
     * 
     * @param request the Http request.
     * @return true if it is a ppr request, false otherwise.
     */
    private boolean isPartialPageRenderingRequest(final ServletRequest request) {
        final String trXhrMessageHeader = "Tr-XHR-Message";
        // The header must equal "true" exactly, case included. Any other value is treated as a
        // normal request.
        if (((HttpServletRequest) request).getHeader(trXhrMessageHeader) != null
                && ((HttpServletRequest) request).getHeader(trXhrMessageHeader).equals("true")) {
            return true;
        }
        return false;
    }
}
