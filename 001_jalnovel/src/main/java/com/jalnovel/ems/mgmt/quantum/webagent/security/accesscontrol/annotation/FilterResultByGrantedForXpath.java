package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Filter the result of a semi structured data object model.
 * If the generated candidate Xpath evaluates to true, the corresponding node is removed from the resulting document.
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
 * The rule combination is always AND (&&).<br/>
 * If no requirement is specified, the annotation is ignored.
 * 
 * <br/>
 * E.g: {@code FilterResultByGrantedForXpath(requirements="operation1:type1:destNeXpath")}
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface FilterResultByGrantedForXpath {
        
    /**
    * List of xpath elements that represent a node
    * For Example : &#64;FilterResultByGrantedForXpath(requirements="'LOGIN', 'SYSMGR', 'FULL_ACCESS', '/machines', 'LOGIN', 'MACHINE', 'LOGIN', 'password'") can be matched from
    * <br>The candidate Xpath to test the given requirement type is reconstructed based upon the retrieved node path. 
    * <br><br>
    *   Node path: /machines/machine/password
    * <br>Candidate Xpath to test for [LOGIN]: /machines/machine/password
    * <br>Candidate Xpath to test for [NE]   : /machines/machine/NE
    * <br>Candidate Xpath to test for [SYS]  : /machines/SYS
    * <br><br>
    * requirements="'LOGIN', 'SYS', 'SET_PROFILES', '/machines', 'LOGIN', 'SYST', 'GET_PROFILE', 'profile/OA_Profile'".
    * <br><br>
    * It is also possible to indicate a specific string (i.e. instead of the proposed reference relative to the candidate xpath) so a projection on the operation and resource type
    * can be performed.
    * For instance, given the permission "LOGIN:NE:..." where no specific ne is described, the candidate xpath should be "/stats/ne/systems/ne/trunkRoute/trunkGroup/NE" and
    * the appropriate secure object should be the "NE" string. 
    * <br><br>
    * If the secure object xpath indicated does not evaluate to an unique value, this is equivalent to a "GRANT_ALL" permission. 
    * 
    * @return List of xpath elements that represent a node
    */
    String requirements() default "";
    
    /**
     * Return xpath to filter on.
     * 
     * @return xpath to filter on.
     */
    String xpath() default "";
    
    /**
     *  If true rule combination will be AND, otherwise it will be OR. Defaults to true.
     *
     * @return  If true rule combination will be AND, otherwise it will be OR. Defaults to true.
     */
    boolean isAllGrantedRequired() default true;
}
