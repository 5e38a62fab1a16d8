package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks the method argument. A reserved __id element can be specified as part of the xpath to indicate which of the element nodes is intended
 * to be access. 
 * 
 * e.g. "parameter/eth0/..."
 * <br><br>
 *    Where  "eth0" corresponds to the parameter array dimension containing the value.
 * <br><br>
 *  If the method argument is of the following form: 
 *  <pre>
 *      parms(0,0) = { .... }
 *      parms(1,0)  = {"eth0"}
 * </pre>
 *  The equivalent xpath would be:
 *  <pre>
 *      parameter/eth0/__id
 *  </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface RequireGrantedForXpath {
    
    /**
    * List of xpath elements that represent a node
    * For Example : &#64;RequireGrantedForXpath(requirements="'NE', 'LOGIN', '#nodePath'") can be matched from
    * <br>The candidate Xpath to test the given requirement type is reconstructed based upon the retrieved node path. 
    * This annotation is used as a boolean to indicate whether to perform verification on the candidate xpath specified in the requirements parameter.
    * <br><br>
    *   Node path: /machines/machine/password
    * <br>Candidate Xpath to test for [LOGIN]: /machines/machine/password
    * <br>Candidate Xpath to test for [NE]   : /machines/machine/NE
    * <br>Candidate Xpath to test for [SYS]  : /machines/SYS
    * <br><br>
    * requirements="'SYS', 'GET_PROFILE', 'LOGIN', '#nodePath'".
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
     * Specifies the argument index to check for permissions. Optional, defaults to 0.
     * 
     * @return the index of the argument to check permissions on
     */
    int argIndexToCheck() default 0;
    
    /**
     * Specifying the xpath to check.
     * 
     * @return xpath to check.
     */
    String xpath() default "";
    
    /**
     * Specifies whether all of the requirement specified is required or any of them defaults to all.
     *  
     * @return boolean value.
     */
    boolean isAllGrantedRequired() default true;
}
