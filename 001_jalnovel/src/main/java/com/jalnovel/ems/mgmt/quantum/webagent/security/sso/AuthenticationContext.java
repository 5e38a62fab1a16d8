package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import java.security.Principal;
import java.util.Collection;
import java.util.Map;

/**
 * Hold the AuthenticationContext data while stored in the singleton BeanFactory.
 * 
 * We also keep a static ThreadLocal version to each services running in the
 * application containers.
 * 
 */
public interface AuthenticationContext extends Principal {
    
    /**
     * Thread local used to hold and access the current authentication context.
     */
    ThreadLocal<AuthenticationContext> CURRENT_AUTHENTICATION_CONTEXT = new ThreadLocal<AuthenticationContext>();
        
    /**
     * Thread local used to hold the authentication status.
     */
    ThreadLocal<String> AUTHENTICATION_STATUS = new ThreadLocal<String>();
        
    /**
     * Return the roles of the account.
     * 
     * @return the roles as a collection of variable length of String
     */
    Collection<String> getRoles();
    
    /**
     * Return an attributes of that account.
     * 
     * @param name the name of attribute
     * @return the value or null
     */
    Object getAttribute(final String name);
    
    /**
     * Set an provided attribute to this context.
     * 
     * @param name attribute name
     * @param value attribute value
     */
    void setAttribute(final String name, final Object value);
    
    /**
     * Return the attributes map.
     * 
     * @return map
     */
    Map<String, Object> getAttributes();
    
    /**
     * Set the attributes to this context.
     * 
     * @param attributes the attributes to set
     */
    void setAttributes(final Map<String, Object> attributes);
}
