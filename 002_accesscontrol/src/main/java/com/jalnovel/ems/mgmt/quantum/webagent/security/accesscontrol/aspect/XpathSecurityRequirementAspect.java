/*
 * A JBoss AOP interceptor that checks access before the intercepted method runs. It resolves two
 * optional annotations for the invocation and takes a dom4j Document from the argument at the
 * index each annotation gives. It evaluates the annotation's XPath against that document and
 * passes the resulting requirement strings to the authorization decision manager. The single-node
 * check runs before the per-node check, and either can throw AccessDeniedException, so the target
 * method is reached only when both return normally.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireGrantedForEachInXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireGrantedForXpath;

import java.util.List;

import org.acegisecurity.AccessDeniedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.jboss.aop.advice.Interceptor;
import org.jboss.aop.joinpoint.Invocation;
import org.jboss.aop.joinpoint.MethodInvocation;
import org.springframework.util.StringUtils;

/**
 * Interceptor that checks the xpath based security requirements declared with
 * {@link RequireGrantedForXpath} and {@link RequireGrantedForEachInXpath}
 * before the intercepted method is invoked.
 */
public class XpathSecurityRequirementAspect implements Interceptor {
    private static final Log LOGGER = LogFactory
            .getLog(XpathSecurityRequirementAspect.class);

    /**
     * Filled by the InterceptorSupport inject call in the constructor from the named properties
     * file, and both annotation checks rely on it being set.
     */
    @UniversalFactory(configFile = "/authorizationProviderFactoryConfig.properties")
    private AuthorizationDecisionManager authorizationDecisionManager;

    /**
     * @see org.jboss.aop.advice.Interceptor#getName()
     */
    public String getName() {
        return null;
    }

    /** 
     * Creates the aspect and injects its authorization decision manager.
     */
    public XpathSecurityRequirementAspect() {
        // Injection runs at construction, so the decision manager is in place before any invoke
        // call reaches the checks.
        new InterceptorSupport().inject(this);
    }

    /**
     * @see org.jboss.aop.advice.Interceptor#invoke(
     *          org.jboss.aop.joinpoint.Invocation)
     */
    public Object invoke(Invocation invocation) throws Throwable {
        LOGGER.debug(" invocation in XpathSecurityRequirementAspect");

        // The order matters: an AccessDeniedException from either check propagates out of invoke,
        // so invokeNext on the last line is never called.
        processRequireGrantedForXpathAnnotation(invocation);
        processRequireGrantedForEachXpathAnnotation(invocation);

        return invocation.invokeNext();
    }

    private void processRequireGrantedForXpathAnnotation(Invocation invocation) {
        int argIndex = 0;
        RequireGrantedForXpath requireGranted = (RequireGrantedForXpath)  
                invocation.resolveAnnotation(RequireGrantedForXpath.class);
        
        // A null annotation means the intercepted method does not declare this requirement, and
        // the whole check is skipped.
        if (null != requireGranted) {

            argIndex = requireGranted.argIndexToCheck();
            
            LOGGER.debug("argument index for dom is " + argIndex);
                        
            Document domArgument = getDomArgument(invocation, argIndex);
            
            // No check happens when the argument yields no Document or when the xpath or
            // requirements text is blank. In those cases the call proceeds unchecked.
            if (null != domArgument 
                    && StringUtils.hasText(requireGranted.xpath())
                    && StringUtils.hasText(requireGranted.requirements())) {

                Node singleNode = domArgument.selectSingleNode(
                        requireGranted.xpath());
                
                // The requirements apply only when the xpath matches a node, so a document without
                // the guarded element passes this check.
                if (null != singleNode) {

                    // isAllGrantedRequired picks exactly one of these two exclusive tests: when
                    // true, every requirement must be granted; when false, granting any one of
                    // them is enough.
                    if (requireGranted.isAllGrantedRequired() 
                       && !authorizationDecisionManager.isAllGranted(
                               requireGranted.requirements()) ) {
                       throw new AccessDeniedException(requireGranted.xpath() 
                                    + " requires all of " 
                                    + requireGranted.requirements());
                    }
                    
                    if (!requireGranted.isAllGrantedRequired() 
                        && !authorizationDecisionManager.isAnyGranted(
                                requireGranted.requirements())) {
                        throw new AccessDeniedException(requireGranted.xpath() 
                                    + " requires any of " 
                                    + requireGranted.requirements());                    
                    }
                }
            }
        }
    }

    /**
     * selectNodes returns a raw List in dom4j, so the assignment to List<Node> needs the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private void processRequireGrantedForEachXpathAnnotation(Invocation invocation) {
        int argIndex = 0;
        
        RequireGrantedForEachInXpath requireForEachGranted = (RequireGrantedForEachInXpath)
                invocation.resolveAnnotation(RequireGrantedForEachInXpath.class);
        
        if (null != requireForEachGranted) {
            argIndex = requireForEachGranted.argIndexToCheck();
            LOGGER.debug("argument index for dom is " + argIndex);
            
            Document domArgument = getDomArgument(invocation, argIndex);
            
            if (null != domArgument 
            	&& StringUtils.hasText(requireForEachGranted.collectionXpath())
            	&& StringUtils.hasText(requireForEachGranted.relativeXpathForRequirementValue())) {
            	
            	List<Node> nodes = domArgument.selectNodes(
            			requireForEachGranted.collectionXpath());
            	
            	// An empty match list runs no checks, so the call is allowed.
            	if (null != nodes) {
            		for (Node eachNode : nodes) {
            			// The relative xpath is evaluated with the matched node as context, and
            			// its string value is appended to the prefix. For example, prefix "port:"
            			// with a node whose relative value is "7" gives the requirement "port:7".
            			String requirement = requireForEachGranted.requirementPrefix() 
            								 + eachNode.valueOf(requireForEachGranted
            										 .relativeXpathForRequirementValue());
            			
            			// Each built requirement is checked on its own. The first one not granted
            			// throws, and the remaining nodes are not examined.
            			if (!authorizationDecisionManager.isAllGranted(requirement)) {
            				throw new AccessDeniedException(requirement + " is not granted.");
            			}
            		}
            	}
            }
        }
    }

    /**
     * Returns null when the invocation is not a MethodInvocation or when argIndex is not below the
     * argument count. Otherwise it delegates the conversion of the chosen argument to
     * XpathSecurityAspectUtils.
     */
    private Document getDomArgument(Invocation invocation, int argIndex) {
        Document domArgument = null;
        
        if (invocation instanceof MethodInvocation) {
            MethodInvocation method = (MethodInvocation) invocation;

            Object[] arguments = method.getArguments();

            if ((arguments.length > argIndex)) {

                Object argumentToApply = arguments[argIndex];

                domArgument = XpathSecurityAspectUtils
                        .getDocumentFromObject(argumentToApply);
            }
        }
        
        return domArgument;
    }
}
