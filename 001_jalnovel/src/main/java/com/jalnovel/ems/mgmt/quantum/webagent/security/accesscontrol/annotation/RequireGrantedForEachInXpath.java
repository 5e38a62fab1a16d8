package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If all of the specified requirements are true, the specified method can be
 * invoked. If a single requirement is false, an exception will be thrown.
 * It supports input collection as well and verifies the same for all its elements. If element passed is not a collection
 * this is same as RequireGrantedForXpath.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface RequireGrantedForEachInXpath {
    
    /**
     * Xpath of the collection whose elements are checked.
     * 
     * @return the collection xpath
     */
    String collectionXpath();
    
    /**
     * Xpath, relative to each element of the collection, of the requirement value.
     * 
     * @return the relative xpath of the requirement value
     */
    String relativeXpathForRequirementValue();

    /**
     * Specifies the prefix for the operation and resource type. Optional, defaults to blank.
     * 
     * @return the prefix to be applied to the operation and resource type.
     */
    String requirementPrefix() default "";

    /**
     * Specifies the argument index to check for permissions. Optional, defaults to 0.
     * 
     * @return the index of the argument to check permissions on
     */
    int argIndexToCheck() default 0;
}
