package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import java.util.Map;

/**
 * A context that can be used to log in to SiteMinder server using either SSOToken
 * or provided JAAS LoginContext. Naturally, this will be only used if a SSOToken or
 * Subject was already acquired.
 * 
 * Typically when a user log in, contex will be created by calling SecurityAdministrationManager
 * which will be stored into Spring session.
 * 
 * At the same time, when a HTTP request comes in, a new context may be created and passed
 * into the ThreadLocal.
 * 
 */
public interface SsoAuthenticationContext extends AuthenticationContext  {
    
    /**
     * Return the SSO ID.
     * @return SSO ID
     */
    String getSsoId();
    
    /**
     * Return SSO token of the SSO authentication. Note this is optional and will return null
     * if there is not such SSO mechanism.
     * @return SSO token
     */
    Object getSsoToken();
    
    /**
     * The broad throws clause forces every caller to catch or declare Exception, which includes
     * any checked exception an implementation throws. A catch of Exception also catches
     * InterruptedException, so a handler should restore the thread's interrupt flag. Nothing here
     * says whether the result is null or empty when getSsoToken returns null.
     */
    Map<String, Object> getSsoTokenProperties() throws Exception;
    
    /**
     * Add the SSO token into the provided URL. Some SSO mechanism such as
     * SiteMinder provide "pushing" token to the provided URL. Null if there is not token.
     * Performance: must precalculate the "SMSESSION=<token>" string and use it.
     * 
     * @param url to add the token
     * @return URL with the token
     */
    String addSsoTokenToUrl(String url);
    
    /**
     * Return the short login name of the account. This short username
     * is used during the session refresh. For example for SiteMinder, username is part of the
     * token but for certain case such as Radius, this username is not part of the token.
     * @return short login name of the account
     */
    String getShortLoginName();
    
    /**
     * Return the identity name of the account. This username
     * is the SSO login name of the account. For example, if
     * a user logged in Netdcool admin console. It will be <admin>@<domainName>.
     * @return full login name of the identity
     */
    String getIdentityName();
    
    /**
     * Return the short name of the identity without the @domain information.
     * For the above example, it will return "admin".
     * @return short name of the identity.
     */
    String getShortIdentityName();
}
