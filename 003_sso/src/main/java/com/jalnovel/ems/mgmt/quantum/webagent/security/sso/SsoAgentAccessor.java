/*
 * Resolves the caller's SSO authentication context and exposes the injected security services
 * through one lazily created shared instance. getSsoContextFromRequest tries four sources in turn:
 * the thread-local context (reconciled with the request's QUANTUM_SSO context by getSsoContext),
 * then userName/password request parameters, then an encoded ssoId token, then the session
 * manager's own request lookup; if all four fail it throws AccessDeniedException.
 * setUpAuthenticationThreadLocals fills the Acegi security context and the authentication-context
 * thread local from a JAAS subject bound in JNDI. The credential checks post the password over
 * HTTPS to a security server and accept the login when the reply contains an ssoContext element,
 * and the health check restarts the server when the system context cannot be obtained.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import com.jalnovel.ems.mgmt.quantum.common.utils.SingletonFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.http.HttpClientUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.os.OsUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.rest.RestRequestProcessor;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.config.PrimaryServerValidator;
import com.jalnovel.ems.mgmt.quantum.webagent.config.ServerMode;
import com.jalnovel.ems.mgmt.quantum.webagent.security.SecurityHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.acegisecurity.AccessDeniedException;
import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationManager;
import org.acegisecurity.context.SecurityContextHolder;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class SsoAgentAccessor {

  private static final Logger LOGGER = Logger.getLogger(SsoAgentAccessor.class);

  private static final String SSO_ID = "ssoId";

  private static final String PASSWORD = "password";

  private static final String USER_NAME = "userName";

  private static final String ROLE_EMERGENCY = "ROLE_Emergency";

  @UniversalFactory
  private AuthenticationManager authenticationManager;

  @UniversalFactory
  private SsoSessionManager ssoSessionManager;

  @UniversalFactory
  private AuthenticationMonitor authenticationMonitor;

  @UniversalFactory
  private EmergencyAccountManager emergencyAccountManager;

  @UniversalFactory
  private PrimaryServerValidator primaryServerValidator;

  @UniversalFactory
  private SecurityHelper securityHelper;

  /**
   * Set once by getInstance and read while holding the SsoAgentAccessor class lock.
   */
  private static SsoAgentAccessor thisInstance;

  @SuppressWarnings("unchecked")
  public static void setUpAuthenticationThreadLocals(ClassLoader classLoader) {
	// The caller's loader is saved first so the finally block can restore it even when the lookup
	// throws.
	ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    try {
	  // The JNDI lookup runs with the supplied class loader as the thread context loader, because
	  // InitialContext uses that loader to resolve its factories.
	  Thread.currentThread().setContextClassLoader(classLoader);
      Context jndiContext = new InitialContext();
      Object result = jndiContext.lookup("java:/jaas/other/subject");
      Subject subject = null;
      // When the lookup returns something other than a Subject, both thread locals are left
      // exactly as they were.
      if (result instanceof Subject) {
        subject = (Subject)result;
        if (subject != null) {
          if (subject.getPrincipals() != null) {
            // One principal can fill both thread locals; if several principals match the same
            // kind, each overwrites the last, so the final one in the set's iteration order wins.
            for (Principal principal : subject.getPrincipals()) {
              if (principal instanceof Authentication) {
                SecurityContextHolder.getContext()
                    .setAuthentication(Authentication.class.cast(principal));
              }
              if (principal instanceof AuthenticationContext) {
                AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(AuthenticationContext.class.cast(principal));
              }
            }
          }
        }
      }
    } catch (NamingException exception) {
      // The checked NamingException is turned into an unchecked exception, so callers do not have
      // to declare it.
      throw new IllegalStateException("Lookup on Subject failed ", exception);
    } finally {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }

  // Resolves the current authentication context from:
  // 1.Context we have in the request.
  // 2.Context we have in the thread locals.
  // The request context is preferred; a differing thread-local session is
  // terminated.
  public static SsoAuthenticationContext getSsoContext() {
    SsoAuthenticationContext accountContext = null;
    SsoAuthenticationContext contextInThread = null;

    AuthenticationContext authenticationContext = AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.get();
    HttpServletRequest request = WebUtils.HTTP_SERVLET_REQUEST.get();

    // Check if we have some context in threads.
    if (authenticationContext instanceof SsoAuthenticationContext) {
      contextInThread = (SsoAuthenticationContext)authenticationContext;

      // Check if we do not have session logged out.
      if (null == request) {
        // The session status is checked only outside a request and only after Quantum is
        // initialized; any status other than active drops the thread-local context and clears it
        // for later calls on this thread.
        if (JbossUtils.isQuantumInitialized()) {
          if (!SsoSessionStatus.active.equals(SsoAgentAccessor.getInstance().getSsoSessionManager()
              .getStatus(contextInThread.getSsoId()))) {
            AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.remove();
            contextInThread = null;
          }
        }
      }
    }

    SsoAuthenticationContext contextInRequest = null;
    // The request context is read only when the container marked the request with the QUANTUM_SSO
    // auth type.
    if (request != null && JbossUtils.isQuantumInitialized()) {
      if ("QUANTUM_SSO".equals(request.getAuthType())) {
        contextInRequest = SsoAgentAccessor.getInstance().ssoSessionManager.getAccountContextFromRequest(request);
      }
    }

    // Check the context we have in the request with the one we have in the
    // thread locals session - they match together?
    if (contextInThread != null) {
      if (contextInRequest != null) {
        // No - ok we need to logout the session we have in the thread
        // locals.
        if (!contextInThread.getSsoId().equals(contextInRequest.getSsoId())) {
          // When the ids differ, the thread's session is ended in the session manager, but the
          // thread local itself is not cleared here; the request context is returned below.
          SsoAgentAccessor.getInstance().ssoSessionManager.termiateSession(contextInThread.getSsoId());
        }
      }
    }

    // Prefer the context from request.
    if (null != contextInRequest) {
      accountContext = contextInRequest;
    } else {
      accountContext = contextInThread;
    }

    return accountContext;
  }

  public static SsoAuthenticationContext getSystemSsoContext() throws IllegalStateException {
    SsoAuthenticationContext ssoContext = null;
    // The lookup holds the same class lock that getInstance uses.
    synchronized (SsoAgentAccessor.class) {
      ssoContext = SsoAgentAccessor.getInstance().ssoSessionManager.getSystemAccountContext();
    }
    // A missing system context becomes an exception, and performQuantumHealthCheck relies on this
    // exception to detect a broken deployment.
    if (null == ssoContext) {
      throw new IllegalStateException("Can not get system account SSO context.");
    }
    return ssoContext;
  }

  public static SsoAgentAccessor getInstance() {
    synchronized (SsoAgentAccessor.class) {
      // The instance is created lazily by SingletonFactory, and the null check and the assignment
      // run under the class lock so only one instance is stored.
      if (null == thisInstance) {
        thisInstance = SingletonFactory.getInstance(SsoAgentAccessor.class);
      }
    }
    return thisInstance;  
  }

  private SsoAgentAccessor() {
    // The no-argument constructor reads its injection settings from the default
    // /ssoProviderFactoryConfig.properties file.
    new InterceptorSupport("/ssoProviderFactoryConfig.properties").inject(this);
  }

  public SsoAgentAccessor(String providerFactoryConfig) {
    // Lets a caller supply a different provider configuration path for injection.
    new InterceptorSupport(providerFactoryConfig).inject(this);
  }

  public AuthenticationManager getAuthenticationManager() {
    return authenticationManager;
  }

  public SsoSessionManager getSsoSessionManager() {
    return ssoSessionManager;
  }

  public AuthenticationMonitor getAuthenticationMonitor() {
    return authenticationMonitor;
  }

  public EmergencyAccountManager getEmergencyAccountManager() {
    return emergencyAccountManager;
  }

  public static boolean isUsernameAndPasswordValid(String securityServerNameAndPort,
      String userName, char[] password) throws IOException {
    HttpClientUtils client = HttpClientUtils.getInstance();
    // The user name is URL-encoded into the path, so characters such as '/' or spaces stay inside
    // one path segment; the password travels as a POST parameter.
    URL serverAuthUrl =
        new URL("https://" + securityServerNameAndPort + "/quantum-web-client"
            + "/sso/users/" + URLEncoder.encode(userName, "UTF-8"));
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put(PASSWORD, new String(password));

    String response = client.post(serverAuthUrl, parameters);
    boolean success = false;
    // Success is judged only by whether the reply text contains "<ssoContext>"; the HTTP status is
    // not examined here.
    if (response.indexOf("<ssoContext>") == -1) {
      success = false;
    } else {
      success = true;
    }
    return success;
  }

  public static boolean isSMGRUIUsernameAndPasswordValid(String securityServerNameAndPort,
      String userName, char[] password) throws IOException {
  	Validate.notNull(securityServerNameAndPort);
  	Validate.notNull(userName);
  	Validate.notNull(password);
    HttpClientUtils client = HttpClientUtils.getInstance();
    URL serverAuthUrl =
        new URL("https://" + securityServerNameAndPort + "/quantum-web-client"
            + "/sso/users/" + URLEncoder.encode(userName, "UTF-8"));
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put(PASSWORD, new String(password));

    String response = client.post(serverAuthUrl, parameters);
    boolean success = false;
    if (response.indexOf("<ssoContext>") == -1) {
      success = false;
    } else if (response.indexOf(ROLE_EMERGENCY) >= 0){
    	success = false;
    } else {
    	success = true;
    }
    return success;
  }

  public PrimaryServerValidator getPrimaryServerValidator() {
    return primaryServerValidator;
  }

  public static void performQuantumHealthCheck() {
    try {
      ServerMode serverMode = JbossUtils.getServerMode();
      // Only perform the health check if we are in primary or backup mode.
      if (serverMode.equals(ServerMode.primary) || serverMode.equals(ServerMode.backup)) {
        // Attempt to get a system account context.
        SsoAgentAccessor.getSystemSsoContext();
      }
    } catch (Exception e) {
      // Any exception, including the IllegalStateException from getSystemSsoContext, is logged and
      // followed by a server restart.
      LOGGER.error("The Jboss server is not correctly deployed. It will now be restarted to try " +
              "and recover.", e);
      OsUtils.getInstance().restartServer();
    }
  }

  public static SsoAuthenticationContext getSsoContextForUser(
      HttpServletRequest request) {
    Validate.notNull(request);
    SsoAuthenticationContext ssoContext = null;
    // Both parameters must be present; if only one is sent, null is returned and no lookup
    // happens.
    if (null != request.getParameter(USER_NAME)
        && null != request.getParameter(PASSWORD)) {
      String userName = request.getParameter(USER_NAME);
      String password = request.getParameter(PASSWORD);
      ssoContext =
        SsoAgentAccessor.getInstance().getSsoSessionManager().getAccountContext(
          userName, password);
    }
    return ssoContext;
  }

  public static SsoAuthenticationContext getSsoContextForToken(
      HttpServletRequest request) {
    Validate.notNull(request);
    SsoAuthenticationContext ssoContext = null;
    if (null != request.getParameter(SSO_ID)) {
      // The ssoId parameter arrives encoded.
      String encodedSsoId = request.getParameter(SSO_ID);
      // The token is decoded before the lookup, because the session manager expects the raw id.
      String ssoId = RestRequestProcessor.decodeSsoId(encodedSsoId);
      ssoContext =
        SsoAgentAccessor.getInstance().getSsoSessionManager().getAccountContextFromId(
          ssoId);
    }
    return ssoContext;
  }

  public static SsoAuthenticationContext getSsoContextFromRequest(
      HttpServletRequest request) throws AccessDeniedException {
    // 1.Check if we do have context in thread.
    SsoAuthenticationContext ssoContext = getSsoContext();
    // 2.Check if we do have context from user+password.
    if (null == ssoContext) {
      ssoContext = getSsoContextForUser(request);
    }
    // 3.Check if we do have context from token.
    if (null == ssoContext) {
      ssoContext = getSsoContextForToken(request);
    }
    // 4.Check if we do have context from the request itself.
    if (null == ssoContext) {
      // As a last resort the manager inspects the request directly, here without the QUANTUM_SSO
      // auth-type check that getSsoContext applies.
      ssoContext =
        SsoAgentAccessor.getInstance().getSsoSessionManager().getAccountContextFromRequest(
          request);
    }
    if (null == ssoContext) {
      // Callers get either a non-null context or this exception, never null.
      throw new AccessDeniedException("Can not resolve authentication context.");
    }
    return ssoContext;
  }

  public SecurityHelper getSecurityHelper() {
    return securityHelper;
  }
}
