package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Filters the method's return type which should be of the type Collection.
 * The security requirements are based on the elements in the collection as per the
 * specified security requirements and all the elements after filtering evaluated to true
 * will not get into the returned Collection.
 *
 * The security requirements are specified using the following format : {@code #}requirements = "securityOperation:securityType:isAll:methodNameToInvoke".
 * Where
 * <ul>
 * <li> securityType              - The class type to call in the SecurityAdministrationManager.getBooleanDecisions method for 
 * 									calculating permission availablity. Required.
 * <li> securityOperationId       - The operation name to check in the SecurityAdministrationManager.getBooleanDecisions method for
 * 									calculating permission availablity. Required. 
 * <li> methodNameToInvoke        - The name of the method to be invoked on the entry returned from the parameter collection
 * 									which will be used as the target in the SecurityAdministrationManager.getBooleanDecisions method. 
 * 									Default is 'getSecureObjectId'. Optional. </li> 
 * 
 * </ul>
 * 
 * If more than one security requirements are specified, they should be seperated by ','. If any of the specified requirements are true,
 * it should result into an exception. <br/>
 * The rule combination is always AND (&&).
 * 
 * <br/>
 * E.g: {@code FilterCollectionNotAnyGranted(requirements="operation1:type1:methodName", methodToGetSecureObjectId="getName")}
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface FilterCollectionNotAnyGranted {
    /**
     * A comma-separated security requirements.
     * 
     * @return security requirements
     */
    String requirements();
    
    /**
     * Name of the method in the elements defined in the collection that will get the secure object id to use to calculate the security permissions.
     * Defaults to "getSecureObjectId". 
     */
    String methodToGetSecureObjectId() default "getSecureObjectId";
}
