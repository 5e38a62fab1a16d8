package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.filter;

import com.jalnovel.ems.mgmt.quantum.common.utils.file.FileUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.file.PropertyStorageFileImpl;
import com.jalnovel.ems.mgmt.quantum.common.utils.file.StorageException;
import com.jalnovel.ems.mgmt.quantum.common.utils.rest.RestRequestProcessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.el.QuantumAccessDecisionHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.springframework.util.StringUtils;

/**
 * <p>
 * <code>SecureObjectContextFilter</code> is to construct
 * SECURE_OBJECT_ID in url context and then save it in session and servlet 
 * context, and sets it as the current secure object id.
 * 
 * <p>
 * SecureObjectContextFilter sets the context in the following order :
 * <ol>
 * <li>
 * If the url includes /{signature=(SECURE_OBJECT_ID)}/
 *        {elementType=(.+)}/{SECURE_OBJECT_ID=(.+)}/,
 *     then url context is used and the context is saved if 
 *        a) the deployed folder check is disabled or 
 *        b) the element is deployed on this machine.
 *     . Otherwise, earlier context (session, servlet, etc.)
 *     are not used at all, in other words, even if session context is valid, 
 *     but a invalid url context is specified, the access is rejected.
 * <li>
 * Otherwise, session context is used.
 * <li>
 * Otherwise, servlet context is used.
 * <li>
 * Otherwise, the base element context is used.
 * </ol>
 * 
 * Once the url context is set up, the request is rewritten by the
 * request processor.
 * 
 * SecureObjectId should normally include the following pieces:
 * <ul>
 * <li>
 * element-type, normally the type-domain the protected element is defined
 * <li>
 * slash character "/"
 * <li>
 * element-id, protected instance's id, "quantum," for example.
 * </ul>
 * 
 */
public class SecureObjectContextFilter implements Filter {
    private static final String TO_CHECK_DEPLOYED_FOLDER = "toCheckDeployedFolder";
    private static final String ELEMENT_ID = "elementId";
    private static final String BASE_OS_PROPERTIES = "/baseOs.properties";
    private static final String DEFAULT_ELEMENT_PROPERTY = "defaultElementPropertyFile";
    private static final String URL_DELIMITER = "/";
    private static final String ELEMENT_FOLDER_DEPLOYED =
    		"/elementRegistry/element/deployed";
    private static final String LOCAL_LOGIN = "/local-login";
	
	private final RestRequestProcessor secureObjectIdProcessor;
	
	private String elementResource;
	
	private FilterConfig filterConfig;

	private boolean toCheckDeployedFolder = true;
	
    public SecureObjectContextFilter() {
		secureObjectIdProcessor = new RestRequestProcessor(
				".*/{signature=(SECURE_OBJECT_ID)}/{elementType=(.+)}/{SECURE_OBJECT_ID=(.+)}/.*");		
	}
    
    
	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
        
        // The base element lookup is retried on every request while it is still blank, for
        // instance when the properties file could not be read during init.
        if (!StringUtils.hasText(elementResource)) {
            initBaseElementSecureContext();
        }
        
		HttpSession session = 
			HttpServletRequest.class.cast(request).
				getSession();
        
		ServletContext servletContext = session.getServletContext();
		// One helper per session, created on the session's first request.
		if (null == session.getAttribute("quantumAccessDecisionHelper")) {
			session.setAttribute("quantumAccessDecisionHelper", 
					new QuantumAccessDecisionHelper());
		}
		
		// A match sets the elementType and SECURE_OBJECT_ID request attributes. For example,
		// ".../SECURE_OBJECT_ID/T/e1/..." gives the protected resource "T/e1".
		if (secureObjectIdProcessor
				.process((HttpServletRequest) request)) {
			// url context is up, use it
			
			Object elementId = request.getAttribute("SECURE_OBJECT_ID");
			
            String protectedResource = request.getAttribute("elementType") 
                    + URL_DELIMITER + elementId;
            
            // Once a URL context is given, session and servlet context are never consulted, so an
            // undeployed element gets a 403 even if the session holds a valid id.
            if (isToCheckDeployedFolder()) {
			    if (isDeployedElement(elementId)) {
    			    SecureObjectContext.setSecureObjectId(protectedResource);

    				session.setAttribute("SECURE_OBJECT_ID", protectedResource);
               
                    // With no base element, the URL id is also stored application-wide and becomes
                    // the fallback for requests in any session.
                    if (!StringUtils.hasText(elementResource)) {
                        servletContext.setAttribute("SECURE_OBJECT_ID", 
                                protectedResource);
                    }
			        
			        rewriteIfHasPolicies(request, response, filterChain);
                } else {
                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    
                    httpResponse.sendError(
                            HttpServletResponse.SC_FORBIDDEN,
                            "The element does not exist on this machine: " 
                            + elementId);
                }
            } else {
	            // Same as the deployed branch but without the existence check.
	            SecureObjectContext.setSecureObjectId(protectedResource);

				session.setAttribute("SECURE_OBJECT_ID", protectedResource);
           
                if (!StringUtils.hasText(elementResource)) {
                    servletContext.setAttribute("SECURE_OBJECT_ID", 
                            protectedResource);
                }
		        
		        rewriteIfHasPolicies(request, response, filterChain);
            }
		} else if (null 
				!= session.getAttribute("SECURE_OBJECT_ID")) {
			// session context is up, use it
			SecureObjectContext.setSecureObjectId(session
					.getAttribute("SECURE_OBJECT_ID")
					.toString());
			
	        // The session id takes precedence over the servlet-context and base-element ids.
	        continueIfHasPolicies(request, response, filterChain);
        } else if (null 
                != servletContext.getAttribute("SECURE_OBJECT_ID")) {
            // servlet context is up, use it
            SecureObjectContext.setSecureObjectId(servletContext
                    .getAttribute("SECURE_OBJECT_ID")
                    .toString());
            
            continueIfHasPolicies(request, response, filterChain);
		} else if (StringUtils.hasText(elementResource)) {
            // base element context is up, use it
            SecureObjectContext.setSecureObjectId(elementResource);
            continueIfHasPolicies(request, response, filterChain);
        } else {
            // no context is up, continue
			filterChain.doFilter(request, response);
		}
	}
    
    /**
     * @param toCheckDeployedFolder the toCheckDeployedFolder to set
     */
    public void setToCheckDeployedFolder(boolean toCheckDeployedFolder) {
        this.toCheckDeployedFolder = toCheckDeployedFolder;
    }
    
    /**
     * @return the toCheckDeployedFolder
     */
    public boolean isToCheckDeployedFolder() {
        return toCheckDeployedFolder;
    }
    
	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		Validate.notNull(config);
        
        filterConfig = config;
        
        // When the parameter is absent the default true is kept; any value other than "true"
        // (ignoring case) disables the check.
        String initParameter = filterConfig.getInitParameter(TO_CHECK_DEPLOYED_FOLDER);
        
        if (null != initParameter) {
        	setToCheckDeployedFolder(Boolean.parseBoolean(initParameter));
        }
        
        initBaseElementSecureContext();
	}
    
    private void initBaseElementSecureContext() {
        String propertyFileName;
        
        // Without the init parameter, /baseOs.properties is used. A blank parameter value leaves
        // the base context unset.
        if (null == filterConfig.getInitParameter(
                DEFAULT_ELEMENT_PROPERTY)) {
            propertyFileName = BASE_OS_PROPERTIES;
        } else {
            propertyFileName = filterConfig.getInitParameter(
                    DEFAULT_ELEMENT_PROPERTY);
        }
        
        if (StringUtils.hasText(propertyFileName)) {
            PropertyStorageFileImpl baseOs = new PropertyStorageFileImpl(
                    propertyFileName);
            
            Properties baseOsProperties = new Properties();
            
            try {
                baseOs.load(baseOsProperties);
                String elementType = baseOsProperties
                        .getProperty("elementType");
                String elementId = baseOsProperties.getProperty(ELEMENT_ID);
            
            	// Both properties must be non-blank. The result is "elementType/elementId".
            	if (StringUtils.hasText(elementType) 
            			& StringUtils.hasText(elementId)) {
            		elementResource = elementType 
            			+ URL_DELIMITER + elementId;
            	}
            } catch (StorageException ignored) {
                // no readable base element properties; leave the context unset
            }
        }
    }



	private void rewriteIfHasPolicies(ServletRequest request,
			ServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		if (hasAccessControlPolicies(request)) {
			// The chain is called only when the processor did not rewrite the request.
			boolean isRewritten = secureObjectIdProcessor.rewrite(
					(HttpServletRequest) request, 
					(HttpServletResponse) response);
			
			if (!isRewritten) {
				filterChain.doFilter(request, response);
			}
		} else {
			rejectAccess(response);
		}
	}
	
	private void continueIfHasPolicies(ServletRequest request,
			ServletResponse response, FilterChain filterChain) 
			throws IOException, ServletException {
		if (hasAccessControlPolicies(request)) {
			filterChain.doFilter(request, response);
		} else {
			rejectAccess(response);
		}
	}



	private boolean hasAccessControlPolicies(ServletRequest request) {
		// Unauthenticated requests are never rejected here. The decision manager is consulted only
		// when none of the earlier conditions holds.
		return (!isAuthenticated(request)) || isLocalLogin(request) 
				|| isAccessToQuantumObject()
				|| !((new AuthorizationAgentAccessor())
				        .getAuthorizationDecisionManager()
				        .getDecisions().isEmpty());
	}


	private boolean isDeployedElement(Object elementId) throws IOException {
		File deployedFolder = FileUtils.findFile(
				SecureObjectContextFilter.class, ELEMENT_FOLDER_DEPLOYED);
		File element = FileUtils.findFile(SecureObjectContextFilter.class, 
				ELEMENT_FOLDER_DEPLOYED + URL_DELIMITER + elementId);
		// Canonical paths resolve ".." in the id, and the trailing separator keeps a sibling such
		// as "deployedX" from matching the prefix, so only entries inside the deployed folder
		// count.
		String folderPath = deployedFolder.getCanonicalPath() + File.separator;
		return element.getCanonicalPath().startsWith(folderPath) 
				&& element.exists();
	}


	private boolean isAccessToQuantumObject() {
		String secureObjectId = SecureObjectContext.getSecureObjectId();
		// This reads the id already set for the current request, so it must run after
		// setSecureObjectId.
		return "com.jalnovel.ems.Quantum/quantum".equals(secureObjectId);
	}


	private boolean isAuthenticated(ServletRequest request) {
		return (null != HttpServletRequest.class.cast(
				request)
				.getUserPrincipal());
	}


	private boolean isLocalLogin(ServletRequest request) {
		// A request counts as a local login when the local-login attribute is present or the
		// request used form authentication.
		return (null != request.getAttribute(LOCAL_LOGIN) 
		|| HttpServletRequest.class.cast(request)
		.getAuthType().equals(HttpServletRequest.FORM_AUTH));
	}


	private void rejectAccess(ServletResponse response) throws IOException {
		String secureObjectId = SecureObjectContext.getSecureObjectId();
		((HttpServletResponse) response)
				.sendError(HttpServletResponse.SC_FORBIDDEN,
						"The user has no access control policies on this element: " 
						+ secureObjectId);
	}
}
