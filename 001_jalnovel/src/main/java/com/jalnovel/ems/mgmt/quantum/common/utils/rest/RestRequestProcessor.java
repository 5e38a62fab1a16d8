package com.jalnovel.ems.mgmt.quantum.common.utils.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.Validate;

/**
 * Matches request URIs against a template such as
 * <code>.*&#47;users/{userName=(.*)}</code>: each <code>{name=(regex)}</code>
 * part is a named value. A value matches as little as it can, so it ends at
 * the first delimiter that lets the whole URI match.
 */
public class RestRequestProcessor {

    /**
     * Group 1 is the value name and group 2 its regex between "=(" and ")}". The lazy match stops
     * at the first ")}", so a value regex cannot contain ")}".
     */
    private static final Pattern NAMED_PART = Pattern.compile("\\{([^=}]+)=\\((.*?)\\)\\}");
    private static final String ENCODING = "UTF-8";

    private final Pattern pattern;
    private final List<String> names = new ArrayList<String>();

    /**
     * @param template the URI template
     */
    public RestRequestProcessor(final String template) {
        Validate.notEmpty(template);
        StringBuffer regex = new StringBuffer();
        Matcher matcher = NAMED_PART.matcher(template);
        while (matcher.find()) {
            names.add(matcher.group(1));
            String part = matcher.group(2);
            // A trailing + or * is made lazy, so "(.*)" becomes "(.*?)".
            if (part.endsWith("+") || part.endsWith("*")) {
                part += "?";
            }
            // Each named part becomes one capturing group, in template order, so group i+1 holds
            // the value of names[i]. This holds only while the value regexes have no groups of
            // their own.
            matcher.appendReplacement(regex, Matcher.quoteReplacement("(" + part + ")"));
        }
        // Text outside the named parts is used as regex as it stands, so a "." there matches any
        // character.
        matcher.appendTail(regex);
        pattern = Pattern.compile(regex.toString());
    }

    /**
     * Match the request URI; on a match each named value is set as a request
     * attribute.
     * 
     * @param request the request
     * @return whether the URI matches the template
     */
    public boolean process(final HttpServletRequest request) {
        Validate.notNull(request);
        Matcher matcher = match(request);
        if (null != matcher) {
            for (int i = 0; i < names.size(); i++) {
                // Values are URL decoded. A value that cannot be decoded is set as it arrived.
                request.setAttribute(names.get(i), decodeUrlString(matcher.group(i + 1)));
            }
        }
        return null != matcher;
    }

    /**
     * Forward the request to its URI without the part the named values cover.
     * 
     * @return whether the request was forwarded
     */
    public boolean rewrite(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        Validate.notNull(request);
        Validate.notNull(response);
        Matcher matcher = match(request);
        // A template without named values is never forwarded.
        if (null == matcher || names.isEmpty()) {
            return false;
        }
        String uri = request.getRequestURI();
        int start = matcher.start(1);
        if (start > 0 && uri.charAt(start - 1) == '/') {
            start--;
        }
        // The cut never reaches into the context path, which the dispatcher adds back itself.
        String path = uri.substring(request.getContextPath().length(), Math.max(start, request.getContextPath().length()))
                + uri.substring(matcher.end(names.size()));
        // A dispatcher path must start with "/".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        request.getRequestDispatcher(path).forward(request, response);
        return true;
    }

    private Matcher match(final HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (null == uri) {
            return null;
        }
        Matcher matcher = pattern.matcher(uri);
        // The whole URI must match, not just a part of it.
        return matcher.matches() ? matcher : null;
    }

    /**
     * Decode an SSO id that arrives URL encoded; a '+' stays a '+'.
     * 
     * @param encodedSsoId the encoded SSO id
     * @return the SSO id
     */
    public static String decodeSsoId(final String encodedSsoId) {
        // URLDecoder turns '+' into a space, so '+' is escaped first: "a+b%3D" decodes to "a+b=".
        return null == encodedSsoId ? null : decodeUrlString(encodedSsoId.replace("+", "%2B"));
    }

    /**
     * @param encoded a URL encoded string
     * @return the decoded string
     */
    public static String decodeUrlString(final String encoded) {
        if (null == encoded) {
            return null;
        }
        try {
            return URLDecoder.decode(encoded, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 should always be supported.", e);
        } catch (IllegalArgumentException e) {
            // Malformed escapes, such as a trailing "%", leave the input unchanged.
            return encoded;
        }
    }
}
