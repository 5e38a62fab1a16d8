/*
 * Exercises RestRequestProcessor templates, in which each {name=(regex)} part captures a piece of
 * the request URI into a request attribute of that name. Requests are dynamic proxies that record
 * setAttribute calls in the attributes map and record the path passed to getRequestDispatcher in
 * forwardedTo. JUnit builds a new test instance for each method, so both start empty in every
 * test.
 */
package com.jalnovel.ems.mgmt.quantum.common.utils.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The URL templates of SsoServlet, SecureObjectContextFilter and QuantumAuthenticator.
 */
public class RestRequestProcessorTest {

    /**
     * Captures signature, which can only be the literal SECURE_OBJECT_ID, then elementType and
     * SECURE_OBJECT_ID; the test below expects each (.+) value to stop at the first slash after
     * which the rest of the URI still matches.
     */
    private static final String SECURE_OBJECT_TEMPLATE =
            ".*/{signature=(SECURE_OBJECT_ID)}/{elementType=(.+)}/{SECURE_OBJECT_ID=(.+)}/.*";

    /**
     * Filled by the proxied setAttribute; the previous value that put returns becomes the return
     * value of the call.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Path last handed to getRequestDispatcher; it stays null when nothing was forwarded.
     */
    private String forwardedTo;

    /**
     * The proxy answers only the four calls the processor is expected to make, and every other
     * method returns null.
     */
    private HttpServletRequest request(final String uri) {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("getRequestURI".equals(method.getName())) {
                            return uri;
                        } else if ("getContextPath".equals(method.getName())) {
                            return "/quantum-web-client";
                        } else if ("setAttribute".equals(method.getName())) {
                            return attributes.put((String) args[0], args[1]);
                        } else if ("getRequestDispatcher".equals(method.getName())) {
                            forwardedTo = (String) args[0];
                            // The dispatcher proxy reuses this handler, so its forward call falls
                            // through to the final null.
                            return Proxy.newProxyInstance(getClass().getClassLoader(),
                                    new Class<?>[] {RequestDispatcher.class}, this);
                        }
                        return null;
                    }
                });
    }

    @Test
    public void userTemplateSetsTheDecodedUserName() {
        RestRequestProcessor users = new RestRequestProcessor(".*/users/{userName=(.*)}");
        // %20 in the path comes back as a space in the attribute.
        assertTrue(users.process(request("/quantum-web-client/sso/users/jo%20smith")));
        assertEquals("jo smith", attributes.get("userName"));
        assertFalse(users.process(request("/quantum-web-client/sso/tokens")));
    }

    @Test
    public void templateWithoutValuesOnlyMatches() {
        assertTrue(new RestRequestProcessor(".*/tokens").process(request("/quantum-web-client/sso/tokens")));
        assertFalse(new RestRequestProcessor(".*/logout.secure").process(request("/quantum-web-client/sso/tokens")));
        // Matching alone stores no attribute.
        assertTrue(attributes.isEmpty());
    }

    @Test
    public void secureObjectValuesEndAtTheFirstSlashThatLetsTheUriMatch() throws Exception {
        RestRequestProcessor processor = new RestRequestProcessor(SECURE_OBJECT_TEMPLATE);
        HttpServletRequest request =
                request("/quantum-web-client/SECURE_OBJECT_ID/com.jalnovel.ems.Element/element1/secure/page.html");
        assertTrue(processor.process(request));
        assertEquals("SECURE_OBJECT_ID", attributes.get("signature"));
        assertEquals("com.jalnovel.ems.Element", attributes.get("elementType"));
        assertEquals("element1", attributes.get("SECURE_OBJECT_ID"));
        // Rewriting forwards to what follows the captured id, here /secure/page.html.
        assertTrue(processor.rewrite(request, response()));
        assertEquals("/secure/page.html", forwardedTo);
    }

    @Test
    public void uriWithoutTheSecureObjectIsNotRewritten() throws Exception {
        RestRequestProcessor processor = new RestRequestProcessor(SECURE_OBJECT_TEMPLATE);
        HttpServletRequest request = request("/quantum-web-client/secure/page.html");
        assertFalse(processor.process(request));
        // With no match, rewrite returns false and never asks for a dispatcher.
        assertFalse(processor.rewrite(request, response()));
        assertNull(forwardedTo);
    }

    @Test
    public void decoding() {
        // decodeSsoId keeps + as it is, while decodeUrlString turns it into a space; both undo %2F
        // and %3D.
        assertEquals("a+b/c=", RestRequestProcessor.decodeSsoId("a+b%2Fc%3D"));
        assertEquals("a b/c=", RestRequestProcessor.decodeUrlString("a+b%2Fc%3D"));
        // A lone % with no hex digits after it is returned unchanged instead of failing.
        assertEquals("100%", RestRequestProcessor.decodeUrlString("100%"));
    }

    private HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
    }
}
