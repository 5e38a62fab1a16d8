package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.common.xml.Dom4jXpathEditor;
import com.jalnovel.ems.mgmt.quantum.common.xml.XpathEditor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.FilterResultByGrantedForEachInXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.FilterResultByGrantedForXpath;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.jboss.aop.advice.Interceptor;
import org.jboss.aop.joinpoint.Invocation;
import org.springframework.util.StringUtils;

/**
 * This aspect class will filter the return result of method based on role.
 * 
 * 
 */

public class XpathSecurityFilterAspect implements Interceptor {

    private static final Log LOGGER = LogFactory
        .getLog(XpathSecurityFilterAspect.class);

    private static final XpathEditor XPATH_EDITOR = Dom4jXpathEditor
        .getInstance();

    @UniversalFactory(
        configFile = "/authorizationProviderFactoryConfig.properties")
    private AuthorizationDecisionManager authorizationDecisionManager;

    /**
     * Return the Aspect name.
     */
    public String getName() {
        return XpathSecurityFilterAspect.class.getCanonicalName();
    }

    /**
     * The invoke method of the defined inteface. Given a JBoss method
     * invocation, this plug-in will determine if the target method is secured,
     * and if so, do filter according to set role from xml result and
     * configuration annotation on target method.
     * 
     * @param invocation
     *            The JBoss method execution information.
     * @return The target method execution return.
     * @throws Throwable
     *             Target method throw
     */
    public Object invoke(Invocation invocation) throws Throwable {
        // The target runs first and its result is filtered afterwards, and the xpath filter's
        // output feeds the per-node filter. For a String result, the first filter returns
        // re-serialized XML, which the second parses again. A Document is edited in place.
        Object returnResult = invocation.invokeNext();

        Object filteredResultByXpath = filterByXpath(invocation, returnResult);
        Object filteredResultEachInXpath =
            filterEachInXpath(invocation, filteredResultByXpath);
        return filteredResultEachInXpath;
    }

    /**
     * @param invocation
     *            The method execution invocation
     * @param returnResult
     *            previous invocation result
     * @return The total result. If there is no filter action, it will return
     *         the original returnResult, else it will return the filtered
     *         result. This result type will be linked with the original result
     *         type. If it is String type, it will return String type, others
     *         will return Document type.
     */
    private Object filterByXpath(Invocation invocation, Object returnResult) {
        Object filteredResult = returnResult;

        FilterResultByGrantedForXpath requireGranted =
            (FilterResultByGrantedForXpath) invocation
                .resolveAnnotation(FilterResultByGrantedForXpath.class);

        if (null != requireGranted) {
            Document domResult =
                XpathSecurityAspectUtils.getDocumentFromObject(returnResult);
            // only String and Document type will do check
            if (null != domResult
                && StringUtils.hasText(requireGranted.xpath())
                && StringUtils.hasText(requireGranted.requirements())) {
                // The string concatenation, including asXML, is evaluated even when debug logging
                // is off.
                LOGGER.debug("find domResult " + domResult.asXML());
                // When the xpath matches nothing, the original result is returned unchanged, even
                // for a String.
                if (null != domResult.selectSingleNode(requireGranted.xpath())) {
                    deleteIfDenied(requireGranted, domResult);
                    filteredResult = convertFiltertedResult(returnResult, domResult);
                }

            }
        }
        return filteredResult;
    }

    /**
     * @param requireGranted
     *            annotation that specify xpath and required permissions
     * @param domResult
     *            the result to filter
     */
    private void deleteIfDenied(
        FilterResultByGrantedForXpath requireGranted, Document domResult) {
        // isAllGrantedRequired picks all-of versus any-of semantics for the requirements string.
        if (requireGranted.isAllGrantedRequired()) {
            if (!authorizationDecisionManager.isAllGranted(requireGranted
                .requirements())) {
                XPATH_EDITOR.deleteByXpath(domResult,
                    requireGranted.xpath());
            }
        } else if (!requireGranted.isAllGrantedRequired()) {
            if (!authorizationDecisionManager.isAnyGranted(requireGranted
                .requirements())) {
                XPATH_EDITOR.deleteByXpath(domResult,
                    requireGranted.xpath());
            }
        }
    }

    /**
     * @param invocation
     *            The method execution invocation
     * @param returnResult
     *            previous invocation result
     * @return The total result. If there is no filter action, it will return
     *         the original returnResult, else it will return the filtered
     *         result. This result type will be linked with the original result
     *         type. If it is String type, it will return String type, others
     *         will return Document type.
     */
    private Object filterEachInXpath(Invocation invocation,
        Object returnResult) {
        Object filteredResult = returnResult;

        LOGGER.debug("filter for each ");
        FilterResultByGrantedForEachInXpath requireForEachGranted =
            (FilterResultByGrantedForEachInXpath) invocation
                .resolveAnnotation(FilterResultByGrantedForEachInXpath.class);

        if (null != requireForEachGranted) {
            LOGGER.debug("find annotation");
            Document domResult =
                XpathSecurityAspectUtils.getDocumentFromObject(returnResult);
            // only String and Document type will do check
            if (null != domResult
                && StringUtils.hasText(requireForEachGranted
                    .collectionXpath())
                && StringUtils
                    .hasText(requireForEachGranted
                        .relativeXpathForRequirementValue())) {
                LOGGER.debug("find domResult " + domResult.asXML());
                // Each matching node is judged on its own permission, and denied nodes are removed
                // from domResult.
                List<Node> nodes =
                    domResult.selectNodes(requireForEachGranted
                        .collectionXpath());
                if (null != nodes) {
                    for (Node eachNode : nodes) {
                        deleteIfDenied(requireForEachGranted, eachNode);
                    }
                    // This reconversion happens even when no node was removed, so a String result
                    // comes back as re-serialized XML.
                    filteredResult =
                        convertFiltertedResult(returnResult, domResult);
                }

            }
        }
        return filteredResult;
    }

    /**
     * @param requireForEachGranted
     *            annotation that specify xpath and required permission
     *            variables
     * @param eachNode
     *            the result node to filter
     */
    private void deleteIfDenied(
        FilterResultByGrantedForEachInXpath requireForEachGranted,
        Node eachNode) {

        // build real required permission value from the prefix and the
        // value found at the relative xpath of the node
        String requirement =
            requireForEachGranted.requirementPrefix()
                + eachNode.valueOf(requireForEachGranted
                    .relativeXpathForRequirementValue());
        // Example: requirementPrefix "PERM_site_" with the relative xpath yielding "12" asks for
        // "PERM_site_12".
        LOGGER.debug("asked requirement " + requirement);
        // check if it is required.
        if (!authorizationDecisionManager.isAllGranted(requirement)) {
            // Detaching removes the node from its parent, which changes domResult itself.
            eachNode.detach();
        }
    }

    /**
     * convert the filtered result by type to match the original result type.
     * 
     * @param returnResult
     *            The obejct
     * @param domResult
     *            The Document
     * @return result with same structure typpe in returnResult and with value
     *         in domResult
     */
    private Object convertFiltertedResult(Object returnResult,
        Document domResult) {
        Object filteredResult = returnResult;
        // Results of any other type are returned as they were. Only a String or a Document can
        // have produced domResult.
        if (returnResult instanceof String) {
            filteredResult = domResult.asXML();
        } else if (returnResult instanceof Document) {
            filteredResult = domResult;
        }
        return filteredResult;
    }

    /**
     * Simple Constractor depends on initialized authorizationDecisionManager
     * property.
     */
    public XpathSecurityFilterAspect() {
        new InterceptorSupport().inject(this);
    }

}
