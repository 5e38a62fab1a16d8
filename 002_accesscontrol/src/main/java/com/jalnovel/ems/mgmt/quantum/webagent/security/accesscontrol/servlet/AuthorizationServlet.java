/*
 * Servlet that answers authorization decision queries, handling POST the same as GET. When the
 * RestRequestProcessor accepts a request, the servlet resolves an SSO context through three
 * fallbacks, takes the protected resource id from SecureObjectContext, and fetches decisions from
 * the authorization decision manager, either for the caller or, when a userIdToQuery request
 * attribute is present, for that user. The resulting map is written as an authorizationDecisions
 * XML document. Rejected requests and every exception produce the same fixed failure element.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.servlet;

import com.jalnovel.ems.mgmt.quantum.common.utils.rest.RestRequestProcessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.AccessDeniedException;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * AuthorizationServlet.
 * 
 * This is a simple servlet for decisions.
 * 
 */
public class AuthorizationServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(AuthorizationServlet.class);
    private static final String USER_ID_TO_QUERY = "userIdToQuery";
    private static final long serialVersionUID = -1083514276269067551L;
    private static final String AUTHORIZATION_PREFIX = ".*/authorization/decisions.*";
    /**
     * Created in the constructor; the decision manager is fetched from it on every request.
     */
    private AuthorizationAgentAccessor authorizationAgent;
    /**
     * Shared by all requests and built from AUTHORIZATION_PREFIX; it decides in doGet whether a
     * request is handled at all.
     */
    private final RestRequestProcessor decision = new RestRequestProcessor(AUTHORIZATION_PREFIX);

    public AuthorizationServlet() {
        super();
        this.authorizationAgent = new AuthorizationAgentAccessor();
    }

    /**
     * {@inheritDoc}.
     * 
     * @param request
     * @param response
     * @throws IOException
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *   javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        // POST has no handling of its own.
        doGet(request, response);
    }

    /**
     * {@inheritDoc}.
     * 
     * @param request
     * @param response
     * @throws IOException
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *   javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        try {
            // When the processor returns false, the failure element is sent without any context
            // lookup.
            if (this.decision.process(request)) {
                SsoAuthenticationContext ssoContext =
                        SsoAgentAccessor.getSsoContextForUser(request);
                if (null == ssoContext) {
                    ssoContext =
                            SsoAgentAccessor.getSsoContextForToken(request);
                }
                if (null == ssoContext) {
                    ssoContext =
                            SsoAgentAccessor.getInstance().getSsoSessionManager()
                                    .getAccountContextFromRequest(request);
                }
                if (null == ssoContext) {
                    // Caught below like any other exception, so the client sees the generic
                    // failure element and no error status is set.
                    throw new AccessDeniedException("Can not resolve authentication context.");
                }
                final String protectedResource = getProtectedResource(request);
                // Taken from request attributes, not parameters, so only code running earlier in
                // the same request can set it.
                final Object userIdToQuery = request.getAttribute(USER_ID_TO_QUERY);
                if (null != userIdToQuery) {
                    buildStringDecisionsXml(response, protectedResource, ssoContext,
                            userIdToQuery.toString());
                } else {
                    buildStringDecisionsXml(response, protectedResource, ssoContext);
                }
            } else {
                response.getWriter().write(
                        "<authorizationFailture>Invalid request.</authorizationFailture>");
            }

        } catch (final Exception e) {
            LOGGER.error("Unable to process authorization request. ", e);
            // Anything buildResponse had already written before the failure stays in the output,
            // with this element appended after it.
            response.getWriter().write(
                    "<authorizationFailture>Invalid request.</authorizationFailture>");
        }
    }

    /**
     * getProtectedResource().
     * 
     * @param request
     * @return
     */
    private String getProtectedResource(final HttpServletRequest request) {
        Validate.notNull(request);
        // The request is only null-checked; the resource id comes from SecureObjectContext alone.
        return SecureObjectContext.getSecureObjectId();
    }

    /**
     * buildStringDecisionsXml(). For current login user only.
     * 
     * @param response
     * @param protectedResource
     * @param ssoContext
     * @throws IOException
     */
    private void buildStringDecisionsXml(final HttpServletResponse response,
            final String protectedResource, final SsoAuthenticationContext ssoContext)
            throws IOException {
        Validate.notNull(response);
        Validate.notNull(ssoContext);
        // A null or empty resource id throws IllegalArgumentException, which doGet turns into the
        // failure element.
        Validate.notEmpty(protectedResource);
        final Map<String, Set<String>> decisions =
                this.authorizationAgent.getAuthorizationDecisionManager().getDecisions(ssoContext,
                        protectedResource);
        buildResponse(response, decisions);
    }

    /**
     * buildStringDecisionsXml(). For query other user.
     * 
     * @param response
     * @param protectedResource
     * @param ssoContext
     * @param userIdToQuery
     * @throws IOException
     */
    private void buildStringDecisionsXml(final HttpServletResponse response,
            final String protectedResource, final SsoAuthenticationContext ssoContext,
            final String userIdToQuery) throws IOException {
        Validate.notNull(response);
        Validate.notNull(ssoContext);
        Validate.notEmpty(protectedResource);
        // An attribute whose toString is empty fails here and likewise ends in the failure
        // element.
        Validate.notEmpty(userIdToQuery);
        final Map<String, Set<String>> decisions =
                this.authorizationAgent.getAuthorizationDecisionManager().getDecisions(ssoContext,
                        protectedResource, userIdToQuery);
        buildResponse(response, decisions);
    }

    /**
     * build xml response.
     * 
     * @param response
     * @param decisions
     * @throws IOException
     */
    private void buildResponse(final HttpServletResponse response,
            final Map<String, Set<String>> decisions) throws IOException {
        response.getWriter().write("<authorizationDecisions>");// NON-NLS-1$
        // Example: {view=[a, b]} is written as
        // <authorizationDecisions><decision><name>view</name><value>a,b</value></decision></authorizationDecisions>;
        // an empty map produces only the outer element.
        for (final Map.Entry<String, Set<String>> entry : decisions.entrySet()) {
            response.getWriter().write("<decision>");// NON-NLS-1$
            response.getWriter().write("<name>");// NON-NLS-1$
            response.getWriter().write(entry.getKey());
            response.getWriter().write("</name>");// NON-NLS-1$
            response.getWriter().write("<value>");// NON-NLS-1$
            response.getWriter().write(
                    StringUtils.collectionToCommaDelimitedString(entry.getValue()));
            response.getWriter().write("</value>");// NON-NLS-1$
            response.getWriter().write("</decision>");// NON-NLS-1$
        }
        response.getWriter().write("</authorizationDecisions>");// NON-NLS-1$
    }
}
