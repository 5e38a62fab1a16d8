package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import com.jaltatia.mgmt.infrastructure.utils.InfraConstants;
import com.jaltatia.mgmt.infrastructure.utils.InfraUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.commons.lang.Validate;
import org.springframework.util.StringUtils;

/**
 * This is the base class of tomcat valves #{@link org.apache.catalina.Valve},
 * it implements several common functions.
 * 
 */
public abstract class AbstractValveBase extends ValveBase {

    private static final String PARENT_CONTEXT_SET_SUFFIX = "/*";

    /**
     * Each setter requires the other's plain context set to be empty, so a valve is configured
     * with either inclusions or exclusions.
     */
    private Set<String> includedContextSet = new HashSet<String>();

    private Set<String> includedParentContextSet = new HashSet<String>();

    private Set<String> excludedContextSet = new HashSet<String>();

    private Set<String> excludedParentContextSet = new HashSet<String>();
  
    /**
     * Null means web request audit logging is off.
     */
    private List<String> requestTypesExcludedForLogging = null;
    
    private String localIpAddress = null;

    private List<String> requestUrlsExcludedForLogging = null;

    public AbstractValveBase() {
      loadAuditLoggingRules();
    }

    /**
     * Logging is enabled only when the type filter is present and non-empty. Types are split on
     * "|", for example "text/css|image/png" gives two entries. URLs are split on ",". Any
     * exception switches logging off rather than leaving it on with partial rules.
     */
    private void loadAuditLoggingRules() {
      try {
        String requestTypesExcludedForLogging =
          InfraUtils.getSmgrAuditableEventsConfiguration().getProperty("smgr.web.request.type.exclusion.filter");

        if (null != requestTypesExcludedForLogging && !requestTypesExcludedForLogging.isEmpty()) {
          this.requestTypesExcludedForLogging = new ArrayList<String>(Arrays.asList(requestTypesExcludedForLogging.split("\\|")));
          this.localIpAddress = WebUtils.getInstance().getLocalHostIP();
          requestUrlsExcludedForLogging =
            new ArrayList<String>(Arrays.asList(InfraUtils.getSmgrAuditableEventsConfiguration().getProperty("smgr.web.request.excluded.url",
       "").split(",")));
        }
      } catch (Exception e) {
        // no audit logging without all of its rules
        this.requestTypesExcludedForLogging = null;
      }
    }

    /**
     * Sets the context set, the context is explicitly set which the callers do not want this valve to apply to. When
     * it matches this context set, it is treated as it does not match this value.
     * 
     * @param excludedContextString
     *            A string representation of all the context paths which will be excluded from this valve. They should be
     *            comma delimited. For example, /login, /login/*, /rest.
     */
    public void setExcludedContextSet(final String excludedContextString) {
        // Throws IllegalArgumentException on a null or empty string.
        Validate.notEmpty(excludedContextString);
        Validate.isTrue(this.includedContextSet.isEmpty(), "The included context set must be empty");

        this.excludedContextSet = StringUtils.commaDelimitedListToSet(excludedContextString);

        // Separates the parent context path from each of those context
        for (String context : new ArrayList<String>(this.excludedContextSet)) {
            if (context.endsWith(PARENT_CONTEXT_SET_SUFFIX)) {
              this.excludedContextSet.remove(context);
              this.excludedParentContextSet.add(context.substring(0, context.length() -
                PARENT_CONTEXT_SET_SUFFIX.length()));
            }
        }
    }

    /**
     * This context set is explicitly set which the callers want this valve to apply to, it only applies to this
     * specific context set, any context not in this set will be excluded.
     * 
     * @param includedContextString
     *             A string representation of all the context paths which will be included with this valve. They should be
     *            comma delimited. For example, /login, /login/*, /rest.
     */
    public void setIncludedContextSet(final String includedContextString) {
        Validate.notEmpty(includedContextString);
        Validate.isTrue(this.excludedContextSet.isEmpty(), "The excluded context set must be empty");

        this.includedContextSet = StringUtils.commaDelimitedListToSet(includedContextString);

        for (String context : new ArrayList<String>(this.includedContextSet)) {
            if (context.endsWith(PARENT_CONTEXT_SET_SUFFIX)) {
                this.includedContextSet.remove(context);
                this.includedParentContextSet.add(context.substring(0, context.length() - PARENT_CONTEXT_SET_SUFFIX.length()));
            }
        }
    }

    @SuppressWarnings("compatibility:6907207273997856226")
    @Override
    public void invoke(final Request request, final Response response) throws IOException, ServletException {

        HttpServletRequest httpReq = request.getRequest();

        // Exclusion is checked first, so an excluded context always bypasses doSpecialHandling.
        if (doesContextMatch(httpReq, this.excludedContextSet, this.excludedParentContextSet)) {
            if (null != getNext()) {
                getNext().invoke(request, response);
            }
        } else if (this.includedContextSet.isEmpty()) {
            // With no included contexts, every context that is not excluded is handled.
            doSpecialHandling(request, response);
        } else if (!this.includedContextSet.isEmpty() &
            doesContextMatch(httpReq, this.includedContextSet, this.includedParentContextSet)) {
            doSpecialHandling(request, response);
        } else {
            if (null != getNext()) {
                getNext().invoke(request, response);
            }
        }
      // Runs after the rest of the chain so that the final status and content type are available.
      if (null != this.requestTypesExcludedForLogging) {
        logWebRequest(request, response);  
      }

    }

    private void logWebRequest(Request request, Response response) {
      // Requests coming from this host's own IP address are not logged.
      if (request.getRemoteAddr().equals(this.localIpAddress)) {
        // do not log internal communication requests
        return;
      }
      final String contentType = response.getContentType();
      // Only the media type is compared, for example "text/html;charset=UTF-8" matches
      // "text/html". Excluded types fall into the empty branch and are not logged.
      if (null != contentType && requestTypesExcludedForLogging.contains(contentType.split(";")[0])) {          //$NON-NLS-1$
      } else { 
        final int responseCode = response.getStatus();
          // 200 to 206 counts as success. The URI is compared exactly, without the query string,
          // against the excluded URLs.
          if (responseCode >= HttpServletResponse.SC_OK && responseCode <= HttpServletResponse.SC_PARTIAL_CONTENT) {
            if (!requestUrlsExcludedForLogging.contains(request.getRequestURI())) {              
              InfraUtils.logWebAccess(request.getRequestURI(), InfraConstants.WebRequestStatusLogType.SUCCESS, request);   
            }
          } else {
            // A 302 is logged as a failure only when it redirects to an error or permission page.
            // Other 3xx codes are never logged.
            if (responseCode == HttpServletResponse.SC_FOUND) {
              final String redirectLocation = response.getHeader("Location");                 //$NON-NLS-1$
              if (null != redirectLocation) 
                if (redirectLocation.contains("permerror.xhtml") ||     //$NON-NLS-1$
                    redirectLocation.contains("error403.jsp") ||    //$NON-NLS-1$
                    redirectLocation.contains("action=error403")) {    //$NON-NLS-1$
                    InfraUtils.logWebAccess(request.getRequestURI(), InfraConstants.WebRequestStatusLogType.FAILURE, request);                      
                }
            } else {                
                if (responseCode >= HttpServletResponse.SC_BAD_REQUEST)
                  InfraUtils.logWebAccess(request.getRequestURI(), InfraConstants.WebRequestStatusLogType.FAILURE, request);              
            }
          }
      }
    }

    /**
     * @param httpRequest
     *            The HTTP request.
     * @return String The destination of the request.
     */
    protected String getDestination(final HttpServletRequest httpRequest) {
        // For context /app, servlet /main, path info /x and query a=1, the result is
        // /app/main/x?a=1. Scheme, host and port are not included.
        Validate.notNull(httpRequest);
        String nonNullPathInfo;
        String queryString;
        final String pathInfo = httpRequest.getPathInfo();
        queryString = httpRequest.getQueryString();
        final String contextPath = httpRequest.getContextPath();

        if (pathInfo == null) {
            nonNullPathInfo = "";
        } else {
            nonNullPathInfo = pathInfo;
        }
        if (queryString == null) {
            queryString = "";
        } else {
            queryString = "?" + queryString;
        }
        return contextPath + httpRequest.getServletPath() + nonNullPathInfo + queryString;
    }

    /**
     * Handles the special request which need special handling. The sub class need to implement this.
     * 
     * @param request
     *            The current request.
     * @param response
     *            The sub class should send response if do not want the request to continue on.
     * @throws IOException
     * @throws ServletException
     */
    protected abstract void doSpecialHandling(final Request request, final Response response) throws IOException,
                                                                                                      ServletException;

    boolean doesContextMatch(final HttpServletRequest request, final Set<String> contextSet,
                             final Set<String> parentContextSet) {
        Validate.notNull(request);
        Validate.notNull(contextSet);
        Validate.notNull(parentContextSet);

        String contextPath = request.getContextPath();
        boolean isContextMatched = contextSet.contains(contextPath);
        boolean isContextParentMatched = false;
        if (!isContextMatched) {
            for (String context : parentContextSet) {
                if (contextPath.startsWith(context)) {
                    isContextParentMatched = true;
                }
            }
        }
        return isContextMatched | isContextParentMatched;
    }
}
