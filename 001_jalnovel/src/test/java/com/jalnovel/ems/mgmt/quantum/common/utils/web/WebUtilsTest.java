/*
 * Checks WebUtils host name rules: which strings pass as fully qualified domain names, and which
 * cookie domains a host name yields, from the full name down to its last two labels.
 */
package com.jalnovel.ems.mgmt.quantum.common.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The FQDN and cookie domain rules.
 */
public class WebUtilsTest {

    private final WebUtils webUtils = WebUtils.getInstance();

    @Test
    public void fqdnFormat() {
        assertTrue(webUtils.isValidFqdnFormat("smgr.dept.example.com"));
        assertTrue(webUtils.isValidFqdnFormat("localhost"));
        // A dotted IPv4 address is not a valid FQDN, and neither are names with underscores, a
        // leading hyphen, an empty label, or null.
        assertFalse(webUtils.isValidFqdnFormat("10.1.2.3"));
        assertFalse(webUtils.isValidFqdnFormat("bad_host.example.com"));
        assertFalse(webUtils.isValidFqdnFormat("-smgr.example.com"));
        assertFalse(webUtils.isValidFqdnFormat("smgr..example.com"));
        assertFalse(webUtils.isValidFqdnFormat(null));
    }

    @Test
    public void possibleDomains() {
        assertEquals(Arrays.asList("smgr.dept.example.com", "dept.example.com", "example.com"),
                webUtils.extractPossibleDomains("smgr.dept.example.com"));
        assertEquals(Arrays.asList("localhost"), webUtils.extractPossibleDomains("localhost"));
        // Single-label names and IP addresses yield only themselves.
        assertEquals(Arrays.asList("10.1.2.3"), webUtils.extractPossibleDomains("10.1.2.3"));
    }
}
