package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The interface of both session manager for any session
 * or SSO session. It can be only locally managed or
 * be propagate to business managed session.
 * 
 * Note that the ssoContext holds the credential
 * while status holds quality of session.
 * 
 */
public interface SsoSessionManager {
    
    /**
     * Get the status of the SSO session.
     * @param ssoId
     * @return status of the session
     */
    SsoSessionStatus getStatus(String ssoId);
    
    /**
     * Terminate a session.
     * @param ssoId Id of the session
     */
    void termiateSession(final String ssoId);
    
    /**
     * Refresh session.
     * @param ssoId session id to refresh
     */
    void refreshSession(final String ssoId);
    
    /**
     * Return current idle time for the that session ID.
     * @param ssoId session ID
     * @return idle time in second from last session access.
     */
    long getIdleTimeInSecond(final String ssoId);
    
    /**
     * Return the maximum allowed idle time of that session ID.
     * This detects when the session has been timedout due to user inactivity.
     * @param ssoId session ID
     * @return maximum idle time allowed 
     */
    long getMaxIdleTimeInSecond(final String ssoId);
    
    /**
     * Return the time left in second of that session ID.
     * @param ssoId session ID
     * @return time left in second before session end.
     */
    long getTimeLeftInSecond(final String ssoId);

    /**
     * Register an HTTP session with SSO session.
     * @param ssoId SSO ID to attach to the HTTP session
     * @param session HTTP session to register
     */
    void registerHttpSession(final String ssoId, final HttpSession session);

    /**
     * Deregisters HTTP session associated with the provided SSO session ID.
     * @param ssoId SSO session ID whose associated HTTP sessions to deregister
     */
    void deregisterHttpSessions(String ssoId);

    /**
     * Return all SSO session IDs.
     * @return list of SSO sessions
     */
    List<String> getAllSsoIds();
    
    /**
     * Return all SSO session IDs as a string, separated by comma.
     * @return list of SSO sessions
     */
    String getAllSsoIdsAsString();
    
    /**
     * Return current SSO session ID of current thread.
     * @return current SSO session ID
     */
    String getCurrentSsoId();
    
    /**
     * Acts on the session of the calling thread, as getCurrentSsoId does, so it must run on the
     * thread that handles that user's request. On a thread with no current SSO ID it has nothing
     * to identify. Anything needed from the session, such as getCurrentSsoId,
     * getCurrentRadiusSsoId or session attributes, should be read before this call, because
     * termination ends the session those lookups rely on. It is separate from
     * deregisterHttpSessions, so callers that need both must make both calls. Termination is also
     * distinct from the timeout and expired statuses in SsoSessionStatus.
     */
    void terminateCurrentSsoId();

    /**
     * @return the systemAccountToken
     */
    Object getSystemAccountToken();

    /**
     * @return the App account in a SSO form.
     */
    SsoAuthenticationContext getSystemAccountContext();
    
    /**
     * Get the current SSO user from ssoId.
     * @param ssoId of the wanted user
     * @return user in form of a SsoAuthenticationContext
     */
    SsoAuthenticationContext getAccountContextFromId(final String ssoId);
    
    /**
     * Extract the current user from HTTP request.
     * @param request that contains the user information of send back an access denied
     * @return extracted context
     */
    SsoAuthenticationContext getAccountContextFromRequest(final HttpServletRequest request);
    
    /**
     * Get the account context for the provided credentials.
     * @param userName user account
     * @param password user password
     * @return valid context
     */
    SsoAuthenticationContext getAccountContext(final String userName, final String password);

    /**
     * Return the RADIUS SSO ID from an application SSO ID.
     * @param ssoId the SSO ID
     * @return RADIUS SSO ID
     */
    String getRadiusSsoId(final String ssoId);
    
    /**
     * Return the RADIUS SSO ID from the current thread.
     * @return RADIUS SSO ID
     */
    String getCurrentRadiusSsoId();

    /**
     * Return the attributes stored for the provided SSO session identifier.
     * @param ssoId SSO id associated to the user's HTTP session
     * @return the attributes.
     */
    Map<String, Object> getSessionAttributes(String ssoId);
    
    /**
     * Retrieve the session attribute with provided key for the user's session.
     * @param ssoId SSO session ID to identify the user
     * @param key the key of the retrieved attribute
     * @return the value of the attribute. Null if the attribute could not be found.
     */
    Object getSessionAttribute(String ssoId, String key);
    
    /**
     * Store an attribute for the provided SSO identifier in the attributes map.
     * @param ssoId the SSO session identifier associated to the attribute
     * @param key the key to use for the attribute
     * @param value the value of the attribute
     */
    void setSessionAttribute(String ssoId, String key, Object value);
    
    /**
     * Store a collection of attributes in the provided SSO session.
     * @param ssoId the SSO session ID
     * @param attributes the attribute map to store in the session
     */
    void setSessionAttributes(String ssoId, Map<String, Object> attributes);
    
    /**
     * Remove an attribute from the provided SSO session.
     * @param ssoId the SSO session ID
     * @param key the key of the attribute to remove
     */
    void removeSessionAttribute(String ssoId, String key);
}
