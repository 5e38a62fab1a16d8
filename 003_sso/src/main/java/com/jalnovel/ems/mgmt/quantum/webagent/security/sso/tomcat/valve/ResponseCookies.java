/*
 * Rebuilds servlet Cookie objects from the Set-Cookie header values a Catalina response already
 * holds. getCookies splits each header on semicolons. It treats the first name=value pair as the
 * cookie and maps each recognised attribute onto a Cookie setter. unquote strips one pair of
 * surrounding double quotes, and secondsUntil turns an Expires date into a Max-Age counted from
 * the current clock.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import org.apache.catalina.connector.Response;
import org.apache.commons.lang.Validate;

/**
 * Reads back the cookies a response already carries, from its
 * <code>Set-Cookie</code> headers (Tomcat 7's response keeps no cookie list).
 */
final class ResponseCookies {

    /**
     * Parsed with Locale.US in secondsUntil, so the day and month names must be English whatever
     * the JVM default locale is.
     */
    private static final String EXPIRES_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss zzz";

    private ResponseCookies() {
        // Prevent instantiation
    }

    /**
     * @param response the response
     * @return the cookies of its <code>Set-Cookie</code> headers, in order
     */
    static Cookie[] getCookies(final Response response) {
        // A null response fails here with IllegalArgumentException, before any header is read.
        Validate.notNull(response);
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String header : response.getHeaders("Set-Cookie")) {
            // parts[0] is the cookie's own name=value pair; every later part is an attribute.
            String[] parts = header.split(";");
            int equals = parts[0].indexOf('=');
            // A part with no '=' gives -1, and one starting with '=' gives 0, so either header is
            // skipped and no cookie is made for it.
            if (equals <= 0) {
                continue;
            }
            // Only the first '=' splits name from value, so "a=b=c" yields the name a and the
            // value b=c.
            Cookie cookie = new Cookie(parts[0].substring(0, equals).trim(), unquote(parts[0].substring(equals + 1)));
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                int separator = part.indexOf('=');
                // Flag attributes such as Secure carry no '=', so the whole part is the name and
                // the value is empty.
                String name = separator < 0 ? part : part.substring(0, separator).trim();
                String value = separator < 0 ? "" : unquote(part.substring(separator + 1));
                if ("Domain".equalsIgnoreCase(name)) {
                    cookie.setDomain(value);
                } else if ("Path".equalsIgnoreCase(name)) {
                    cookie.setPath(value);
                } else if ("Comment".equalsIgnoreCase(name)) {
                    cookie.setComment(value);
                } else if ("Secure".equalsIgnoreCase(name)) {
                    cookie.setSecure(true);
                } else if ("HttpOnly".equalsIgnoreCase(name)) {
                    cookie.setHttpOnly(true);
                } else if ("Max-Age".equalsIgnoreCase(name)) {
                    // A non-numeric Max-Age throws NumberFormatException out of getCookies.
                    cookie.setMaxAge(Integer.parseInt(value));
                } else if ("Expires".equalsIgnoreCase(name)) {
                    // Max-Age and Expires both set maxAge, so whichever comes later in the header
                    // wins.
                    cookie.setMaxAge(secondsUntil(value));
                }
            }
            cookies.add(cookie);
        }
        // With no Set-Cookie headers the result is an empty array, not null.
        return cookies.toArray(new Cookie[cookies.size()]);
    }

    private static String unquote(final String value) {
        String trimmed = value.trim();
        // The length check stops a lone quote from counting as both the opening and the closing
        // quote. "\"abc\"" becomes abc, and "\"\"" becomes an empty string.
        return trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")
                ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }

    private static int secondsUntil(final String expires) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe to
        // share.
        SimpleDateFormat format = new SimpleDateFormat(EXPIRES_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Integer division truncates, so an expiry 90.5 s ahead gives 90. A past date goes
            // negative and is clamped to 0.
            long seconds = (format.parse(expires).getTime() - System.currentTimeMillis()) / 1000;
            return (int) Math.max(0, seconds);
        } catch (ParseException e) {
            // An unparsable date gives -1, which Cookie treats as a cookie with no expiry set.
            return -1;
        }
    }
}
