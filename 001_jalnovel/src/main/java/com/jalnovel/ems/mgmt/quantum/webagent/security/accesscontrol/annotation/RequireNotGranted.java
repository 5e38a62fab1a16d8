package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
  * If all of the specified requirements are true and within the context of the arguments,
 * requirements are not met. If a single requirement is false, an exception will be thrown.<br/>
 *  
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface RequireNotGranted {

    /**
     * A comma-separated security requirements.
     * 
     * @return security requirements
     */
    String value();
}
