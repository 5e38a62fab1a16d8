/*
 * A servlet filter that only admits container-authenticated users who hold the emergency role. A
 * request without a user principal is redirected to the local login path. An authenticated request
 * first has the SSO agent's thread-local authentication state set up from the thread's context
 * class loader, and its SSO roles are then checked. With the emergency role the request continues
 * down the chain; without it, the response is a 403.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.filter;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * <code>LocalLoginFilter</code> 
 * 
 * <p>Redirects unauthenticated users to the local login page and only lets
 * authenticated users with the emergency role pass.
 *
 */
public class LocalLoginFilter implements Filter {
    
    /**
     * Matched exactly against the role strings of the SSO context.
     */
    private static final String ROLE_EMERGENCY = "ROLE_Emergency";
    private static final String LOCAL_LOGIN_URL = "/local-login";
    
    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig config) throws ServletException {
    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, 
     *                          javax.servlet.ServletResponse, 
     *                          javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest request, 
                         final ServletResponse response, 
                         final FilterChain filterChain) 
    throws IOException, ServletException {
        
        HttpServletRequest httpRequest = 
        		HttpServletRequest.class.cast(request);
        // A null principal means the container has not authenticated this request yet.
        if (null == httpRequest.getUserPrincipal()) {
        	// if not logged in yet, send to the login url
        	HttpServletResponse httpResponse = 
        	  HttpServletResponse.class.cast(response);
        	httpResponse.sendRedirect(LOCAL_LOGIN_URL);
        } else {
        	// This must run before getSsoContext, because the role lookup below reads the
        	// thread-local state that this call prepares.
        	SsoAgentAccessor.setUpAuthenticationThreadLocals(
        			Thread.currentThread().getContextClassLoader());
            if (SsoAgentAccessor.getSsoContext().getRoles()
                    .contains(ROLE_EMERGENCY)) {
                
                filterChain.doFilter(request, response);
                
            } else {
                HttpServletResponse httpResponse = 
                		HttpServletResponse.class.cast(response);
                // An authenticated user who lacks the role gets a 403 rather than a redirect,
                // since logging in again would not change the roles.
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        }
    }
}
