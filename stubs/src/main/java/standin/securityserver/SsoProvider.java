/*
 * Part of the security server stand-in (the OpenAM-based security server is a sign-in
 * service and is not rebuilt): the SSO providers the agents are handed through
 * /ssoProviderFactoryConfig.properties. The members the agent calls work on the stand-in's
 * users and sessions; the others throw UnsupportedOperationException.
 */
package standin.securityserver;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.BadCredentialsException;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

import com.jalnovel.ems.mgmt.quantum.common.utils.CertificateHelper;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.config.PrimaryServerValidator;
import com.jalnovel.ems.mgmt.quantum.webagent.config.ServerMode;
import com.jalnovel.ems.mgmt.quantum.webagent.security.SecurityHelper;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationMonitor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.EmergencyAccountManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus;

/**
 * Authentication and SSO sessions of the security server stand-in.
 */
public class SsoProvider implements org.acegisecurity.AuthenticationManager, SsoSessionManager,
        AuthenticationMonitor, EmergencyAccountManager, PrimaryServerValidator, SecurityHelper {

    /** The password of a user whose valid client certificate is on the request. */
    private static final String CERTIFICATE_PASSWORD = "dummy";
    private static final String PREVIOUS_SSO_COOKIE_NAME = "iPlanetDirectoryPro";

    private final SecurityServerData data = SecurityServerData.getInstance();
    private SsoAuthenticationContext systemContext;

    /**
     * Accepts the user's password, an active SSO id of the user, a known SSO id
     * as both name and password (a token: its status is the caller's to check),
     * or "dummy" while a valid client certificate of the user is on the request.
     */
    public Authentication authenticate(Authentication request) throws AuthenticationException {
        String name = request.getName();
        String password = null == request.getCredentials() ? null : request.getCredentials().toString();
        SsoAuthenticationContext context = data.getActiveContext(password);
        SecurityServerData.Session token = null != password && password.equals(name) ? data.getSession(name) : null;
        if (null != context && context.getName().equals(name)) {
            refreshSession(password);
        } else if (null != token) {
            context = token.context;
        } else if (null != password && password.equals(data.getPassword(name))) {
            context = data.createSession(name);
        } else if (CERTIFICATE_PASSWORD.equals(password) && isClientCertificateOf(name)) {
            context = data.createSession(name);
        } else {
            throw new BadCredentialsException("Invalid credentials for " + name);
        }
        GrantedAuthority[] authorities = new GrantedAuthority[context.getRoles().size()];
        int i = 0;
        for (String role : context.getRoles()) {
            authorities[i++] = new GrantedAuthorityImpl(role);
        }
        return new UsernamePasswordAuthenticationToken(context, password, authorities);
    }

    private static boolean isClientCertificateOf(String name) {
        X509Certificate certificate = WebUtils.CLIENT_CERTIFICATE.get();
        try {
            return null != certificate
                    && name.equals(CertificateHelper.getCN(certificate.getSubjectX500Principal().getName()));
        } catch (Exception e) {
            return false;
        }
    }

    public SsoSessionStatus getStatus(String ssoId) {
        return data.getStatus(ssoId);
    }

    public void termiateSession(String ssoId) {
        SecurityServerData.Session session = data.getSession(ssoId);
        if (null != session) {
            session.terminated = true;
        }
    }

    public void refreshSession(String ssoId) {
        SecurityServerData.Session session = data.getSession(ssoId);
        if (null != session) {
            session.lastAccess = System.currentTimeMillis();
        }
    }

    public void registerHttpSession(String ssoId, HttpSession httpSession) {
        SecurityServerData.Session session = data.getSession(ssoId);
        if (null != session) {
            synchronized (session.httpSessions) {
                if (!session.httpSessions.contains(httpSession)) {
                    session.httpSessions.add(httpSession);
                }
            }
        }
    }

    public void terminateCurrentSsoId() {
        SsoAuthenticationContext context = getCurrentContext();
        if (null != context) {
            termiateSession(context.getSsoId());
        }
    }

    /**
     * @return the context of the current thread, else the one of the current request
     */
    SsoAuthenticationContext getCurrentContext() {
        AuthenticationContext context = AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.get();
        if (context instanceof SsoAuthenticationContext) {
            return (SsoAuthenticationContext) context;
        }
        HttpServletRequest request = WebUtils.HTTP_SERVLET_REQUEST.get();
        return null == request ? null : getAccountContextFromRequest(request);
    }

    /** The system account is logged in on first use and again once its session ended. */
    public synchronized SsoAuthenticationContext getSystemAccountContext() {
        if (null == systemContext || SsoSessionStatus.active != data.getStatus(systemContext.getSsoId())) {
            systemContext = data.createSession(data.getProperty("systemAccount"));
        }
        return systemContext;
    }

    public SsoAuthenticationContext getAccountContextFromId(String ssoId) {
        return data.getActiveContext(ssoId);
    }

    /**
     * @return the request's SSO principal (whatever its session status), else the
     *         context of the SSO cookie's active session, else null
     */
    public SsoAuthenticationContext getAccountContextFromRequest(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        if (principal instanceof SsoAuthenticationContext) {
            return (SsoAuthenticationContext) principal;
        }
        String cookieName = System.getProperty("com.iplanet.am.cookie.name", System.getProperty("primaryServerName"));
        if (null != request.getCookies()) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(cookieName) || cookie.getName().equals(PREVIOUS_SSO_COOKIE_NAME)) {
                    SsoAuthenticationContext context = data.getActiveContext(cookie.getValue());
                    if (null != context) {
                        return context;
                    }
                }
            }
        }
        return null;
    }

    public SsoAuthenticationContext getAccountContext(String userName, String password) {
        try {
            return (SsoAuthenticationContext) authenticate(new UsernamePasswordAuthenticationToken(userName, password))
                    .getPrincipal();
        } catch (AuthenticationException e) {
            return null;
        }
    }

    public void setSessionAttribute(String ssoId, String key, Object value) {
        SsoAuthenticationContext context = data.getActiveContext(ssoId);
        if (null != context) {
            context.setAttribute(key, value);
        }
    }

    public String getSamlServiceProviderSsoUrl() {
        return data.getProperty("samlSsoUrl");
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not offered by the security server stand-in");
    }

    public long getIdleTimeInSecond(String ssoId) {
        throw unsupported();
    }

    public long getMaxIdleTimeInSecond(String ssoId) {
        throw unsupported();
    }

    public long getTimeLeftInSecond(String ssoId) {
        throw unsupported();
    }

    public void deregisterHttpSessions(String ssoId) {
        throw unsupported();
    }

    public List<String> getAllSsoIds() {
        throw unsupported();
    }

    public String getAllSsoIdsAsString() {
        throw unsupported();
    }

    public String getCurrentSsoId() {
        throw unsupported();
    }

    public Object getSystemAccountToken() {
        throw unsupported();
    }

    public String getRadiusSsoId(String ssoId) {
        throw unsupported();
    }

    public String getCurrentRadiusSsoId() {
        throw unsupported();
    }

    public Map<String, Object> getSessionAttributes(String ssoId) {
        throw unsupported();
    }

    public Object getSessionAttribute(String ssoId, String key) {
        throw unsupported();
    }

    public void setSessionAttributes(String ssoId, Map<String, Object> attributes) {
        throw unsupported();
    }

    public void removeSessionAttribute(String ssoId, String key) {
        throw unsupported();
    }

    public long getNumAuthenticationAttempt() {
        throw unsupported();
    }

    public long getNumSuccessAuthentication() {
        throw unsupported();
    }

    public long getNumFailedAuthentication() {
        throw unsupported();
    }

    public Map<String, String> getAccounts() {
        throw unsupported();
    }

    public void setAccounts(Map<String, String> accounts) {
        throw unsupported();
    }

    public void addAccount(String name, String password) {
        throw unsupported();
    }

    public void deleteAccount(String name) {
        throw unsupported();
    }

    public void validate(String primaryServer, ServerMode localServerMode, String localServerId,
            String localAdminPassword) {
        throw unsupported();
    }

    public long getPrimaryServerTime(String primaryServer, String localServerId, String localAdminPassword) {
        throw unsupported();
    }

    public ServerMode getServerMode(String serverId) {
        throw unsupported();
    }

    public Set<String> getBackupServers(String primaryServerId, String localServerId, String localAdminPassword) {
        throw unsupported();
    }

    public com.jalnovel.ems.mgmt.quantum.webagent.security.AuthenticationManager getAuthenticationManager() {
        throw unsupported();
    }

    public String authenticateClientCertificate(X509Certificate[] certChains) {
        throw unsupported();
    }
}
