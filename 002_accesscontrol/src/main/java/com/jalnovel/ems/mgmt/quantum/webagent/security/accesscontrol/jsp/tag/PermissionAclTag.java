/*
 * Custom JSP body tag that wraps page content and shows, hides or disables it depending on whether
 * the current user holds every permission in requirePermissions. doStartTag asks the decision
 * manager once and stores the answer in isAccessAllowed, skipping the body only when access is
 * denied and skip is set. doEndTag then writes the buffered body according to the flags: as is,
 * wrapped in a div followed by a script that disables its form fields, not at all, or preceded by
 * a script that declares one boolean variable per permission.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.tag;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;

import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * PermissionAclTag.
 * 
 */
public class PermissionAclTag extends BodyTagSupport {
    private static final long serialVersionUID = -4568881685234318040L;
    private static final String START_DIV_TAG = "<div id=";
    private static final String END_DIV_TAG = "</div>";
    private static final Log LOGGER = LogFactory.getLog(PermissionAclTag.class);
    // Fields

    @UniversalFactory(configFile = "/authorizationProviderFactoryConfig.properties")
    private AuthorizationDecisionManager authorizationDecisionManager;
    /**
     * Comma-separated permission list checked with isAllGranted; the setter rejects null.
     */
    private transient String requirePermissions = "";
    private transient boolean ifToSkipWhenDenied;
    private transient boolean ifToDisableWhenDenied;
    private transient boolean ifShowDecisionsToClients;
    /**
     * Computed in doStartTag and read in doEndTag, so the two calls must come in that order on the
     * same instance.
     */
    private transient boolean isAccessAllowed;
    /**
     * Used both as the id of the wrapping div and as the argument of the generated disableAll
     * call.
     */
    private transient String htmlDivId = "QuantumAclTagId";

    /**
     * Default constructor.
     * 
     * @throws Exception
     */
    public PermissionAclTag() throws Exception {
        // Fills the annotated decision manager field; decideIsAccessAllowed and both script
        // builders depend on it.
        new InterceptorSupport().inject(this);
    }

    /**
     * set html div id.
     * 
     * @param htmlId
     */
    public void setId(final String htmlId) {
        Validate.notNull(htmlId);
        this.htmlDivId = htmlId;
    }

    /**
     * get html div id.
     * 
     * @return
     */
    public String getId() {
        return this.htmlDivId;
    }

    /**
     * set if to disable content when denied.
     * 
     * @param ifToDisable
     */
    public void setIfToDisableWhenDenied(final boolean ifToDisable) {
        this.ifToDisableWhenDenied = ifToDisable;
    }

    /**
     * set if to skip content when denied.
     * 
     * @param ifToHide
     */
    public void setIfToSkipWhenDenied(final boolean ifToHide) {
        this.ifToSkipWhenDenied = ifToHide;
    }

    /**
     * set if to show decisions to client scripts.
     * 
     * @param ifShowDecisionsToClients
     */
    public void setIfShowDecisionsToClients(final boolean ifShowDecisionsToClients) {
        this.ifShowDecisionsToClients = ifShowDecisionsToClients;
    }

    /**
     * {@inheritDoc}.
     * 
     * @return
     * @throws JspException
     * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        LOGGER.debug("Begin Start tag");
        int finalDecision = EVAL_BODY_BUFFERED;
        // a pooled handler still holds the body of its last use
        setBodyContent(null);
        // Recomputed on every start tag so that a reused handler does not keep an earlier
        // decision.
        this.isAccessAllowed = decideIsAccessAllowed();
        if (!this.isAccessAllowed && this.ifToSkipWhenDenied) {
            // With SKIP_BODY the body is never evaluated, so getBodyContent stays null in doEndTag
            // and none of it is written.
            finalDecision = SKIP_BODY;
        } else {
            finalDecision = EVAL_BODY_BUFFERED;
        }
        return finalDecision;
    }

    /**
     * set require permissions, comma separated string.
     * 
     * @param permissions
     */
    public void setRequirePermissions(final String permissions) {
        Validate.notNull(permissions);
        this.requirePermissions = permissions;
    }

    /**
     * {@inheritDoc}.
     * 
     * @return
     * @throws JspException
     * @see javax.servlet.jsp.tagext.BodyTagSupport#doEndTag()
     */
    public int doEndTag() throws JspException {
        LOGGER.debug("inside do end body.");
        try {
            final BodyContent body = this.getBodyContent();
            final StringBuffer buffer = new StringBuffer();
            LOGGER.debug("isAccessAllowed:" + this.isAccessAllowed);
            // In this mode the disable flag has no effect: the decision script is printed to the
            // page writer, followed by the body whenever it was evaluated, whatever the decision.
            if (this.ifShowDecisionsToClients) {
                buffer.append(generateJavaScriptForAclDecisions());
                if (null != body) {
                    buffer.append(body.getString());
                }
                pageContext.getOut().print(buffer.toString());
            } else {
                // Denied with skip or disable set. With skip set, the body was never evaluated,
                // body is null, and nothing is written. With only disable set, the content is kept
                // but neutralised.
                if (!this.isAccessAllowed && (this.ifToSkipWhenDenied || this.ifToDisableWhenDenied)) {
                    if (!this.isAccessAllowed && this.ifToDisableWhenDenied) {
                        LOGGER.debug("disable the content");
                        if (null != body) {
                            // Example: with id x this yields <div id="x">body</div> followed by
                            // the script that calls disableAll("x").
                            buffer.append(START_DIV_TAG);
                            buffer.append("\"" + this.htmlDivId + "\">");
                            buffer.append(body.getString());
                            buffer.append(END_DIV_TAG);
                            // The script comes after the closing div, so the element already
                            // exists when the browser runs it.
                            buffer.append(generateJavaScriptToDisable());
                            LOGGER.debug(buffer.toString());
                            // Written to the enclosing writer, that is, the page or outer tag
                            // surrounding this tag's buffered body.
                            body.getEnclosingWriter().print(buffer.toString());
                        }
                    }
                } else {
                    LOGGER.debug("Show the real content");
                    // Access allowed, or denied with neither flag set: the body is copied out
                    // unchanged.
                    buffer.append(body.getString());
                    body.getEnclosingWriter().print(buffer.toString());
                }
            }
        } catch (final Exception x) {
            // Any failure while writing is logged and dropped, and the page still continues
            // through EVAL_PAGE.
            LOGGER.error("Body handling error: " + x.getMessage());
        }
        return EVAL_PAGE;
    }


    /**
     * helper method for decide is user has access.
     * 
     * @return
     */
    private boolean decideIsAccessAllowed() {
        // True only when the manager's isAllGranted accepts the whole comma-separated list at
        // once.
        return this.authorizationDecisionManager.isAllGranted(this.requirePermissions);
    }

    /**
     * helper method for generate client side java script that disables the form fields inside the div.
     * 
     * @return
     */
    private String generateJavaScriptToDisable() {
        // Builds one inline script that defines disableAll and calls it immediately on htmlDivId.
        // It sets disabled on every SELECT, INPUT and TEXTAREA inside that element, and the empty
        // catch swallows errors such as a missing element.
        final StringBuffer buffer = new StringBuffer(512);
        buffer.append("<SCRIPT TYPE=\"text/javascript\">");
        buffer.append("function disableAll(parentId){"); //$NON-NLS-1$
        buffer.append("try{"); //$NON-NLS-1$
        buffer.append("var parentNode = document.getElementById(parentId);"); //$NON-NLS-1$
        buffer.append("var selectTags=parentNode.getElementsByTagName(\"SELECT\");");
        buffer.append("var selectTagLength=selectTags.length;");
        buffer.append("for(var index = 0; index < selectTagLength; index++){");
        buffer.append("selectTags[index].disabled=\"true\";}");

        buffer.append("var inputTags=parentNode.getElementsByTagName(\"INPUT\");");
        buffer.append("var inputTagLength=inputTags.length;");
        buffer.append("for(var index = 0; index < inputTagLength; index++){");
        buffer.append("inputTags[index].disabled=\"true\";}");

        buffer.append("var textAreaTags=parentNode.getElementsByTagName(\"TEXTAREA\");");
        buffer.append("var textAreaTagLength=textAreaTags.length;");
        buffer.append("for(var index = 0; index < textAreaTagLength; index++){");
        buffer.append("textAreaTags[index].disabled=\"true\";}");

        buffer.append("}catch(e){}}");
        buffer.append("disableAll(\"" + this.htmlDivId + "\")"); //$NON-NLS-1$
        buffer.append("</SCRIPT>");
        return buffer.toString();
    }

    /**
     * helper method for generate java script for client.
     * 
     * @return
     */
    private String generateJavaScriptForAclDecisions() {
        final StringBuffer buffer = new StringBuffer(512);
        buffer.append("<SCRIPT TYPE=\"text/javascript\">");
        // Splitting into a set means a permission repeated in the list yields a single variable.
        final Set<String> permissions =
                StringUtils.commaDelimitedListToSet(this.requirePermissions);
        // Each permission is checked on its own, unlike isAccessAllowed; for example, read,write
        // with only read granted produces var read=true; var write=false; inside the script.
        for (final String permission : permissions) {
            buffer.append("var ");
            buffer.append(permission);
            buffer.append("=");
            buffer.append(this.authorizationDecisionManager.isAllGranted(permission));
            buffer.append("; ");
        }
        buffer.append("</SCRIPT>");
        return buffer.toString();
    }
}
