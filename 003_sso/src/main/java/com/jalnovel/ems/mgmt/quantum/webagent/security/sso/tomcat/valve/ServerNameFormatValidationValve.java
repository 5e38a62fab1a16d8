package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import com.jalnovel.ems.mgmt.quantum.common.utils.jboss.JbossUtils;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * This valve checks the server name for web requests. Web requests must be made to the server using the local host's
 * fully qualified domain name (FQDN). This valve ensures that web requests are made using the appropriate server
 * name. If not, this valve redirects the user to the correct URL.
 * 
 */
public class ServerNameFormatValidationValve extends AbstractValveBase {

	private static final Logger LOGGER = Logger
			.getLogger(ServerNameFormatValidationValve.class);
	/**
	 * Read once in the constructor; a later change of the host name is not picked up.
	 */
	private String localFqdn;


	/**
	 * Default constructor.
	 */
	public ServerNameFormatValidationValve() {
		super();
		this.localFqdn = WebUtils.getInstance().getLocalHost();
	}

	@SuppressWarnings("compatibility:3517909170559498778")
	@Override
	protected final void doSpecialHandling(Request request, Response response)
			throws IOException, ServletException {
		Validate.notNull(request);
		Validate.notNull(response);
		HttpServletRequest httpRequest = request.getRequest();
		HttpServletResponse httpResponse = response.getResponse();

		// Only SSO requests are checked: those already authenticated by QUANTUM_SSO, or
		// unauthenticated requests to a context that requires it.
		boolean notAuthenticated = null == request.getPrincipal();
		boolean requireSsoAuthentication = "QUANTUM_SSO"
				.equals(request.getContext().getLoginConfig().getAuthMethod());
		boolean isSsoAuthenticated = "QUANTUM_SSO"
				.equals(request.getAuthType());

		if (!JbossUtils.isQuantumInitialized()) {
			// Quantum is not up and running, so just skip this.
			getNext().invoke(request, response);
		} else if (isSsoAuthenticated
				|| (requireSsoAuthentication && notAuthenticated)) {
			// It is a SSO request
			if (!WebUtils.getInstance().isValidFqdnFormat(this.localFqdn)) {
				// An invalid local FQDN stops the chain with an error page instead of redirecting
				// to it.
				responseForInvalidLocalFqdn(httpRequest, httpResponse);
			} else if (isRequestMappedToLocalFqdn(request)) {
				getNext().invoke(request, response); // Call next
				// valve
			} else {
				redirectToServer(httpRequest, httpResponse); // Do
				// not
				// call
				// next
				// valve
			}

		} else {
			getNext().invoke(request, response);
		}

	}

	private boolean isRequestMappedToLocalFqdn(Request request) {
		// Host names are compared case-insensitively.
		return this.localFqdn.equalsIgnoreCase(request.getServerName());
	}

	private void responseForInvalidLocalFqdn(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws IOException {
		Validate.notNull(httpRequest);
		Validate.notNull(httpResponse);

		String responseText = "Internal configuration error. The Fully Qualified Domain Name (FQDN) "
				+ this.localFqdn + " on this machine is invalid. ";
		writeResponseText(httpRequest, httpResponse, responseText);
	}

	private void redirectToServer(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws IOException {
		Validate.notNull(httpRequest);
		Validate.notNull(httpResponse);

		String url = getProtocol(httpRequest) + "://"
				+ this.localFqdn;
		String port = getPort(httpRequest); // Empty for implied ports
		if (!"".equals(port)) {
			url += ":" + port;
		}
		String destination = getDestination(httpRequest);
		String redirectUrl = url + destination;

		// Redirect
		httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirectUrl));
	}

	private void writeResponseText(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, String responseText)
			throws IOException {
		Validate.notNull(httpRequest);
		Validate.notNull(httpResponse);

		httpResponse.getWriter().write(
				"<html><head></head><body><p>" + responseText
						+ "<br/><br/></body></html>");
		httpResponse.getWriter().flush();
	}

	private String getProtocol(HttpServletRequest httpRequest) {
		Validate.notNull(httpRequest);

		String protocol = "";
		if (httpRequest.isSecure()) {
			protocol = "https";
		} else {
			protocol = "http";
		}
		return protocol;
	}

	private String getPort(HttpServletRequest httpRequest) {
		Validate.notNull(httpRequest);

		String port = "";
		String defaultHttpPort = "80";
		String defaultHttpsPort = "443";
		port = String.valueOf(httpRequest.getServerPort());

		// Elimninate implied ports
		if (port.equals(defaultHttpPort) || port.equals(defaultHttpsPort)) {
			port = "";
		}

		return port;
	}
}
