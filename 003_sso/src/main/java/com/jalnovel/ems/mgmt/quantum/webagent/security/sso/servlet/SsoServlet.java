/*
 * Servlet that answers SSO REST calls by matching the request URL against three patterns: user
 * URLs, token URLs and the logout URL. GET and POST turn the request into a
 * UsernamePasswordAuthenticationToken, either from a user name and password or from an ssoId
 * parameter, pass it to the agent's authentication manager, and write the resulting SSO context as
 * the response body. DELETE on a token URL ends an active session, and GET on the logout URL ends
 * the current SSO id and then redirects. Failures are reported either as an authenticationFailture
 * element in the body or as an HTTP 403.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.servlet;

import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.rest.RestRequestProcessor;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.apache.log4j.Logger;

public class SsoServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(SsoServlet.class);
    private static final String LOGIN_PAGE_REDIRECTION = "login_page_redirection";
    private static final String SSO_ID = "ssoId";

    private static final String POST_LOGOUT_URI_PARAM = "postlogouturi";
    /**
     * Name of the request cookie that marks a SAML session when its value is exactly "true"; only
     * the logout path reads it.
     */
    private static final String SAML_LOGIN = "externalSsoAuthentication";
  
    @SuppressWarnings("compatibility:8529198473120198238")
    private static final long serialVersionUID = 7245320181757269414L;

    /**
     * Obtained once per servlet instance and used by every handler for both the authentication
     * manager and the SSO session manager.
     */
    private final SsoAgentAccessor ssoAgent;
    /**
     * The pattern captures the user name; the handlers read it back afterwards as the request
     * attribute "userName".
     */
    private final RestRequestProcessor usersProcessor = new RestRequestProcessor(".*/users/{userName=(.*)}");
    private final RestRequestProcessor tokensProcessor = new RestRequestProcessor(".*/tokens");
    private final RestRequestProcessor logoutProcessor = new RestRequestProcessor(".*/logout.secure");

    /**
     * Default constructor.
     */
    public SsoServlet() {
        this.ssoAgent = SsoAgentAccessor.getInstance();
    }

    @SuppressWarnings("compatibility:3290209653182118265")
    @Override
    protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
                                                                                                        IOException {

        // DELETE acts only on token URLs; for any other URL it returns without writing anything.
        if (this.tokensProcessor.process(request)) {
            // This check and the ssoId lookup below run outside the try block, so their exceptions
            // reach the container instead of being written as an authenticationFailture body.
            if (null == WebUtils.CLIENT_CERTIFICATE.get()) {
                throw new IllegalArgumentException("SSO Token request must be made with a valid X509 Client Certificate.");
            }

            Authentication authenticationRequest = getAuthenticationReqForSsoId(request);
            try {
                Authentication authenticationResponse =
                    this.ssoAgent.getAuthenticationManager().authenticate(authenticationRequest);
                if (null == authenticationResponse) {
                    writeAuthenticationFailture(response);
                } else {
                    // The token's name is the decoded ssoId, so the session is looked up and
                    // terminated by that id.
                    SsoSessionStatus sessionStatus =
                        this.ssoAgent.getSsoSessionManager().getStatus(authenticationRequest.getName());
                    // Only an active session is terminated; any other status is echoed back in a
                    // sessionTerminationFailture element.
                    if (SsoSessionStatus.active.equals(sessionStatus)) {
                        this.ssoAgent.getSsoSessionManager().termiateSession(authenticationRequest.getName());
                        response.getWriter().write("<sessionTerminated></sessionTerminated>");
                    } else {
                        response.getWriter().write("<sessionTerminationFailture> invalid session status: " +
                            sessionStatus.toString() + "</sessionTerminationFailture>");
                    }
                }
            } catch (Exception e) {
                // The failure is written into the body, and the response status is left unchanged.
                writeAuthenticationFailture(response, e);
            }
        }

    }

    @SuppressWarnings("compatibility:7130589249568255883")
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

        Authentication authenticationRequest = null;
        try {

            // Only a "login" parameter of "true", in any letter case, keeps the session after
            // authentication; when it is absent or has any other value, authenticate terminates
            // the session right away.
            boolean isLoginRequest = Boolean.TRUE.equals(Boolean.parseBoolean(request.getParameter("login")));
            if (this.usersProcessor.process(request)) {
              String userName = (String)request.getAttribute("userName");
                String password = request.getParameter("password");                
                if (password == null) { 
                  if (null != WebUtils.CLIENT_CERTIFICATE.get()) {
                    //we trust the client's certificate
                    password = "dummy"; //fake value                   
                  }
                } 

           authenticationRequest = new UsernamePasswordAuthenticationToken(userName, password);
                 } else if (this.tokensProcessor.process(request)) {
         // Throws IllegalAccessException when there is no client certificate; the catch below
         // turns that into a logged 403.
         authenticationRequest = processRequestForTokenAuthentication(request);
           
            } else {
                // Unknown URLs get a 403 and nothing else is processed.
                writeAuthenticationFailure(response, "Unknown request received: " + request.getRequestURI(), null);
                return;
            }

            if (null == authenticationRequest) {
                writeAuthenticationFailure(response,
                                           "Unable to create authentication request for URL: " + request.getRequestURI(),
                                           null);
            } else {
                authenticate(response, authenticationRequest, isLoginRequest);
            }
        } catch (Exception e) {
            // Every failure in POST, including one thrown by the authentication manager, is logged
            // with its stack trace and answered with a 403.
            writeAuthenticationFailure(response, "", e);
        }
    }
    
  /**
   * Shared by GET and POST; a token request is accepted only when WebUtils.CLIENT_CERTIFICATE
   * holds a certificate for the current request.
   */
  private Authentication processRequestForTokenAuthentication(final HttpServletRequest request) throws IllegalAccessException {
    Authentication authenticationRequest;
    
    if (null == WebUtils.CLIENT_CERTIFICATE.get()) {
      throw new IllegalAccessException("SSO Token request must be made with a valid X509 Client Certificate.");
    }

    authenticationRequest = getAuthenticationReqForSsoId(request);
    return authenticationRequest;
  }

    @SuppressWarnings("compatibility:4413147165208747312")
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
            Authentication authenticationRequest = null;

            // The logout URL is checked before the user and token URLs.
            if (this.logoutProcessor.process(request)) {
                SsoAuthenticationContext ssocontext = SsoAgentAccessor.getSsoContext();
                if (null != ssocontext) {
                    // The logout is recorded in the end-user log only when an SSO context exists;
                    // the termination below runs either way.
                    JbossUtils.getEndUserLogger().log("logOut",
                                                      new Object[] { ssocontext.getShortLoginName(),
                                JbossUtils.getLocalHost() });
                }
                // The current SSO id is terminated before either redirect is sent.
                this.ssoAgent.getSsoSessionManager().terminateCurrentSsoId();
                if (isSamlLogin(request)) {
                    redirectToSamlServlet(request, response);
                } else {
                    addCookieForLoginPageRedirection(response);
                    response.sendRedirect("/logout.jsp");
                }
            } else {
                // GET always calls authenticate with isLoginRequest set to true, so sessions
                // created through GET are kept.
                if (this.usersProcessor.process(request)) {
                    String userName = (String)request.getAttribute("userName");
                    String password = request.getParameter("password");
                    authenticationRequest = new UsernamePasswordAuthenticationToken(userName, password);
                } else if (this.tokensProcessor.process(request)){
        authenticationRequest = processRequestForTokenAuthentication(request);} 
                // Null here means the URL matched none of the three patterns.
                if (null == authenticationRequest) {
                    writeAuthenticationFailture(response);
                } else {
                    authenticate(response, authenticationRequest, true);
                }
            }

        } catch (Exception e) {
            // Unlike POST, GET reports failures in the body with the exception message rather than
            // as a 403.
            writeAuthenticationFailture(response, e);
        }
    }

    private void authenticate(final HttpServletResponse response, final Authentication authenticationRequest,
                              final boolean isLoginRequest) throws IOException {

        // Exceptions from the authentication manager are not caught here; each caller's catch
        // block decides how to report them.
        Authentication authenticationResponse =
            this.ssoAgent.getAuthenticationManager().authenticate(authenticationRequest);

        if (null == authenticationResponse) {
            writeAuthenticationFailture(response);
        } else {
            SsoAuthenticationContext ssoContext =
                SsoAuthenticationContext.class.cast(authenticationResponse.getPrincipal());
            response.getWriter().write(ssoContext.toString());
            // The context has already been written, so a one-off authentication still returns its
            // data before its session is ended by ssoId.
            if (!isLoginRequest) {
                // Not a login request, so the session is not kept
                this.ssoAgent.getSsoSessionManager().termiateSession(ssoContext.getSsoId());
            }
        }
    }

    /**
     * Writes the failure information to the log and sends a forbidden error.
     * 
     * @param response
     *          current request response
     * @param message
     *            The additional message information.
     * @param e
     *            The exception if any.
     * @throws IOException 
     */
    private void writeAuthenticationFailure(final HttpServletResponse response, final String message, final Exception e) throws IOException {

        // A null message becomes empty; with doPost's "" and an exception, the log line reads "; "
        // followed by the exception message.
        String errorMessage = null == message ? "" : message;
        if (null != e) {
            LOGGER.error(errorMessage + "; " + e.getLocalizedMessage(), e);
        } else {
            LOGGER.error(errorMessage);
        }
        // Sends a 403 with no custom body; the details go to the log only.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    private void writeAuthenticationFailture(final HttpServletResponse response, final Exception exception) throws IOException {
        // When the exception has no message, the element contains the text "null".
        response.getWriter().write("<authenticationFailture>" +
            exception.getLocalizedMessage() + "</authenticationFailture>");
    }

    private void writeAuthenticationFailture(final HttpServletResponse response) throws IOException {
        response.getWriter().write("<authenticationFailture>" + "Failt to authenticate." + "</authenticationFailture>");
    }

    private Authentication getAuthenticationReqForSsoId(final HttpServletRequest request) {
        Authentication authenticationRequest = null;
        // The ssoId parameter arrives URL-encoded and is decoded before use.
        String encodedSsoId = request.getParameter(SSO_ID);

        if (null != encodedSsoId) {
            String ssoId = RestRequestProcessor.decodeUrlString(encodedSsoId);
            // The decoded ssoId serves as both principal and credential, so the authentication
            // manager validates the id itself and no password is involved.
            authenticationRequest = new UsernamePasswordAuthenticationToken(ssoId, ssoId);
        } else {
            // A missing ssoId always throws, so this method never returns null.
            throw new IllegalArgumentException("Can not find the sso id in the request.");
        }
        return authenticationRequest;
    }

    private void addCookieForLoginPageRedirection(final HttpServletResponse response) {

        response.addCookie(createNewCookie(LOGIN_PAGE_REDIRECTION, LOGIN_PAGE_REDIRECTION));
    }

    private Cookie createNewCookie(final String cookieName, final String cookieValue) {

        Cookie cookie = new Cookie(cookieName, cookieName);
        // Path "/" and the primary server name as domain make the cookie visible to every
        // application on that host; Secure and HttpOnly keep it to HTTPS and out of script access.
        cookie.setPath("/");
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        cookie.setDomain(JbossUtils.getPrimaryServerName());
        return cookie;
    }

    private boolean isSamlLogin(final HttpServletRequest request) {

        // getCookies returns null when the request carries no cookies, so that case is handled
        // before the list is built.
        Cookie[] requestCookies = request.getCookies();
        if (null == requestCookies) {
            return false;
        }
        List<Cookie> cookies = Arrays.asList(requestCookies);
        for (int i = 0; i < cookies.size(); i++) {
            // Name and value are compared exactly and case-sensitively, so a value of "TRUE" does
            // not count as a SAML login.
            if (cookies.get(i).getName().equals(SAML_LOGIN) &&
                cookies.get(i).getValue().equals("true")) {
                return true;
            }
        }
        return false;

    }

    private void redirectToSamlServlet(HttpServletRequest request,

                                       HttpServletResponse response) throws IOException {
        String redirectUrl = request.getScheme() + "://" + request.getServerName() + "/samlLogout";
        response.sendRedirect(redirectUrl);
    }
}
