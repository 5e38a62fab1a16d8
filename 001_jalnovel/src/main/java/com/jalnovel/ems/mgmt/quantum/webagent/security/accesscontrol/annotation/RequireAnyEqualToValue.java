package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If any of the roles passed has the permission and the value equals to the one specified in valueOfPermission it throws the AccessDeniedException.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface RequireAnyEqualToValue {

    
    /**
     * The roles to be tested comma-separated.
     * 
     * @return role to be tested
     */
    String allowedRoles();
    
    /**
     * The permission to be tested comma-separated.
     *  
     * @return permission to be tested
     */
    String allowedPermissions();
    

    /**
     * The value of the permissions to be tested comma-separated.
     * 
     * @return if the semicolon separated value of the permission is equals to denied at any token, the permissions is denied.  
     */
    String valueOfPermission();
    

}
