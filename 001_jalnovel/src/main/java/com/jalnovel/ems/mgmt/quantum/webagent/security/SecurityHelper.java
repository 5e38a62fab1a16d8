package com.jalnovel.ems.mgmt.quantum.webagent.security;

import java.security.cert.X509Certificate;

/**
 * Interface for security access
 *
 */
public interface SecurityHelper {
    
    /**
     * Return the url of SAML 2.0 SSO IdP where application should send
     * authentication request with SAMLRequest parameter.
     * 
     * @return the url of SAML 2.0 SSO
     */
    String getSamlServiceProviderSsoUrl();
    
    /**
     * Return the configured authentication manager.
     * 
     * @return the authentication manager
     */
    AuthenticationManager getAuthenticationManager();
    
    /**
     * Authenticate a client certificate. This is an optional feature. If not
     * implemented, owner should return null.
     * 
     * @param certChains
     *            the result of
     *            ServletRequest.getAttribute("javax.servlet.request.X509Certificate")
     * @return the identifier of the authentication (can be null)
     */
    String authenticateClientCertificate(final X509Certificate[] certChains);
}
