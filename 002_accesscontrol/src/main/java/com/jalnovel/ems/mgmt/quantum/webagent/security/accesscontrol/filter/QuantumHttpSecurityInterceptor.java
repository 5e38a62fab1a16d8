package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.filter;

import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.intercept.web.FilterSecurityInterceptor;

/** 
 * <code>QuantumHttpSecurityInterceptor</code> 
 * <p>
 * 
 * This class overrides {@link FilterSecurityInterceptor} 
 * to provide customized capabilities.
 * 
 * It sets up the access decision manager from the authorization agent and 
 * the authentication manager from the SSO agent.
 */
public class QuantumHttpSecurityInterceptor extends FilterSecurityInterceptor {
    
    private boolean isInitialized = false;
    
    /* 
     * Intentionally does nothing; the managers may not be available yet,
     * so initialization is deferred to the first doFilter call.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Overrides FilterSecurityInterceptor.doFilter</code> method to 
     * provide customized capabilities.
     * 
     * @throws ServletException if the deferred initialization fails.
     * 
     * @see org.acegisecurity.intercept.web.FilterSecurityInterceptor#
     *                      doFilter(javax.servlet.ServletRequest, 
     *                               javax.servlet.ServletResponse, 
     *                               javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // Every request takes the lock, even after initialization, so concurrent first requests
        // cannot initialize twice.
        synchronized (this) {
            if (!isInitialized) {
                this.initialize();
            }
        }
        
        // sets an anonymous authentication when none is present
        if (null == SecurityContextHolder.getContext().getAuthentication()) {
            // The anonymous token has no authorities, so the access decision manager decides on a
            // caller granted nothing.
            SecurityContextHolder.getContext().setAuthentication(
                    new AnonynousAuthentication()); 
        }
        super.doFilter(request, response, chain);
    }
    
    /*
     * Deferred setup; sets the AccessDecisionManager and
     * AuthenticationManager once they are available
     */
    private void initialize() throws ServletException {
        // Both managers are set before super.afterPropertiesSet so that its checks see them.
        super.setAccessDecisionManager(
                new AuthorizationAgentAccessor().getAccessDecisionManager());
        super.setAuthenticationManager(
                SsoAgentAccessor.getInstance().getAuthenticationManager());
        try {
            super.afterPropertiesSet();
        } catch (Exception e) {
            throw new ServletException(e);
        }
        // The flag is set only after success. A failure throws ServletException, and the next
        // request tries again.
        isInitialized = true;
    }
        
    /*
     * Implements a anonymous-authentication so anonymous request can pass ACEgi
     * interception
     */    
    private class AnonynousAuthentication implements Authentication {
        private static final long serialVersionUID = 7150285971042542630L;
        private static final String ANONYMOUS = "ANONYMOUS";
        
        public GrantedAuthority[] getAuthorities() {
            return new GrantedAuthority[0];
        }
        public Object getCredentials() {
            // Principal, credentials and details are all the token itself.
            return this;
        }
        public Object getDetails() {
            return this;
        }
        public Object getPrincipal() {
            return this;
        }
        public boolean isAuthenticated() {
            // Always reports authenticated, so the token is treated as already authenticated.
            return true;
        }
        public void setAuthenticated(boolean isAuthenticated) 
                throws IllegalArgumentException {
            // The authenticated state cannot be changed.
            throw new UnsupportedOperationException();
        }
        @Override
        public String getName() {
            return ANONYMOUS;
        }    
    }
}
