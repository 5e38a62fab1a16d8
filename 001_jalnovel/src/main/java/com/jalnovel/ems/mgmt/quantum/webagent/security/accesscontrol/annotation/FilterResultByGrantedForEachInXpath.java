package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Filters the method's return type which should be of the type Collection. The security requirements are based on the elements
 * in the collection and if the Xpath relative to the collection elements, relativeXpathForRequirementValue, evaluates to
 * true then that element should be allowed in the return collection.
 * 
 * 
 * The security requirements are specified using the following format :
 * {@code #}requirements = "securityOperation:securityType:isAll:methodNameToInvoke". Where 
 * <ul>
 * <li> securityType              - The class type to call in the SecurityAdministrationManager.getBooleanDecisions method for 
 *                                  calculating permission availablity. Required.
 * <li> securityOperationId       - The operation name to check in the SecurityAdministrationManager.getBooleanDecisions method for
 *                                  calculating permission availablity. Required. 
 * <li> secureObjectXpath            - The xpath of the secure object id to be used as the target in the SecurityAdministrationManager.getBooleanDecisions method. Required. 
 * 
 * </ul>
 * 
 * If more than one security requirements are specified, they should be seperated by ','. If all of the specified requirements are true, the specified method can be
 * invoked. <br/>
 * The rule combination is always AND (&&).
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface FilterResultByGrantedForEachInXpath {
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
}
