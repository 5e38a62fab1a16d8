package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If the specified RequireAllGranted is true it will check if all provided roles hold the target permission.
 * If all of the specified requirements are true, the specified method can be invoked. <br/>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface RequireAllGranted {

    /**
     * A comma-separated security requirements.
     * 
     * @return security requirements
     */
    String value();
    
}
