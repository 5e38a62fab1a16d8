package com.jalnovel.ems.mgmt.quantum.common.utils.web;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Web request helpers and the thread locals that carry the current request.
 */
public final class WebUtils {

    /** The request being processed by this thread. */
    public static final ThreadLocal<HttpServletRequest> HTTP_SERVLET_REQUEST = new ThreadLocal<HttpServletRequest>();

    /** The response being built by this thread. */
    public static final ThreadLocal<HttpServletResponse> HTTP_SERVLET_RESPONSE = new ThreadLocal<HttpServletResponse>();

    /** The validated client certificate of the current request. */
    public static final ThreadLocal<X509Certificate> CLIENT_CERTIFICATE = new ThreadLocal<X509Certificate>();

    /** Whether the current request is a partial page rendering request. */
    public static final ThreadLocal<Boolean> IS_PPR_REQUEST = new ThreadLocal<Boolean>();

    /** The system property holding the local fully qualified domain name. */
    public static final String LOCAL_FQDN_PROPERTY = "jboss.qualified.host.name";

    private static final Logger LOGGER = Logger.getLogger(WebUtils.class);
    private static final String PPR_HEADER = "Tr-XHR-Message";
    private static final String HTML_RESPONSES = "com.jalnovel.ems.mgmt.quantum.common.utils.web.htmlResponses";
    /**
     * Each label is 1 to 63 letters, digits or hyphens, and does not start or end with a hyphen.
     * The lookahead caps the whole name at 253 characters. A single label such as "localhost"
     * matches, but a trailing dot does not.
     */
    private static final Pattern FQDN_PATTERN = Pattern.compile(
            "(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
    private static final Pattern IPV4_PATTERN = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    private static final WebUtils INSTANCE = new WebUtils();

    private WebUtils() {
    }

    public static WebUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @return the local fully qualified domain name
     */
    public String getLocalHost() {
        // The property wins. Without it the resolver's canonical name is used, and "localhost"
        // when the local host cannot be resolved.
        String localHost = System.getProperty(LOCAL_FQDN_PROPERTY);
        if (null == localHost) {
            try {
                localHost = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                localHost = "localhost";
            }
        }
        return localHost;
    }

    /**
     * @return the IP address of the local fully qualified domain name
     */
    public String getLocalHostIP() {
        try {
            // The result is whichever address the resolver gives first, IPv4 or IPv6.
            return InetAddress.getByName(getLocalHost()).getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.warn("Can not resolve the local host " + getLocalHost());
            // An unresolvable host gives null instead of an exception.
            return null;
        }
    }

    /**
     * A valid FQDN is made of dot separated labels of letters, digits and
     * inner hyphens; an IP address is not an FQDN.
     * 
     * @param fqdn the name to check
     * @return whether the name has the FQDN format
     */
    public boolean isValidFqdnFormat(final String fqdn) {
        return null != fqdn && FQDN_PATTERN.matcher(fqdn).matches() && !IPV4_PATTERN.matcher(fqdn).matches();
    }

    /**
     * @param name the attribute name
     * @return the attribute of the current request, null without a request
     */
    public Object getValueFromCurrentRequest(final String name) {
        HttpServletRequest request = HTTP_SERVLET_REQUEST.get();
        // Without a request bound to this thread, the answer is null, not an exception.
        return null == request ? null : request.getAttribute(name);
    }

    /**
     * Redirect the browser; a partial page rendering request gets the
     * redirect XML answer instead.
     */
    public void sendRedirect(final HttpServletRequest request, final HttpServletResponse response, final String url)
            throws IOException {
        Validate.notNull(response);
        Validate.notNull(url);
        // Without a request the redirect is always a plain HTTP one.
        if (null != request && isPartialPageRendering(request)) {
            response.setContentType("text/xml");
            Writer writer = response.getWriter();
            // The URL is XML escaped, so "&" becomes "&amp;".
            writer.write("<?xml version=\"1.0\"?><?Tr-XHR-Response-Type ?>\n<redirect>" + StringEscapeUtils.escapeXml(url) + "</redirect>");
            writer.flush();
        } else {
            response.sendRedirect(url);
        }
    }

    /**
     * @param name the page name
     * @param locale the client locale
     * @return the HTML page of that name from the message bundle
     */
    public String getHtmlResponse(final String name, final Locale locale) {
        // A null locale falls back to the JVM default. An unknown page name throws
        // MissingResourceException.
        return ResourceBundle.getBundle(HTML_RESPONSES, null == locale ? Locale.getDefault() : locale).getString(name);
    }

    /**
     * The domains a cookie of that server may carry: the name itself and each
     * parent domain of two labels or more. An IP address has only itself.
     * 
     * @param serverName the server name of a request
     * @return the possible domains, longest first
     */
    public List<String> extractPossibleDomains(final String serverName) {
        List<String> domains = new ArrayList<String>();
        if (null != serverName && !serverName.isEmpty()) {
            domains.add(serverName);
            // IPv4 addresses and names containing ':', such as IPv6 addresses or host:port, yield
            // only themselves.
            if (!IPV4_PATTERN.matcher(serverName).matches() && !serverName.contains(":")) {
                String domain = serverName;
                int dot;
                // The leftmost label is stripped while at least two labels remain.
                // "a.b.example.com" gives "a.b.example.com", "b.example.com" and "example.com". A
                // name starting with a dot stops at once.
                while ((dot = domain.indexOf('.')) > 0 && domain.indexOf('.', dot + 1) > 0) {
                    domain = domain.substring(dot + 1);
                    domains.add(domain);
                }
            }
        }
        return domains;
    }

    /**
     * @param request the request
     * @return whether it is a partial page rendering request
     */
    public boolean isPartialPageRendering(final HttpServletRequest request) {
        // The header must be exactly "true"; a missing header gives false. The request must not be
        // null.
        return "true".equals(request.getHeader(PPR_HEADER));
    }
}
