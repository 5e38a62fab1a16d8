/*
 * Checks CodecUtil.canonicalize on plain, singly encoded, double-encoded and mixed-encoded values,
 * with the multiple and mixed restrictions switched on and off independently.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve.xss.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Canonical values and the multiple / mixed encoding restrictions.
 */
public class CodecUtilTest {

    /**
     * Passes only when canonicalize throws IntrusionException; a normal return fails the test.
     */
    private static void assertIntrusion(String value, boolean restrictMultiple, boolean restrictMixed) {
        try {
            CodecUtil.INSTANCE.canonicalize(value, restrictMultiple, restrictMixed);
            fail("Intrusion expected for " + value);
        } catch (IntrusionException expected) {
            // expected
        }
    }

    @Test
    public void plainAndSinglyEncodedValues() throws Exception {
        assertEquals("jo smith", CodecUtil.INSTANCE.canonicalize("jo smith", true, true));
        assertEquals("<script>", CodecUtil.INSTANCE.canonicalize("%3Cscript%3E", true, true));
        // &lt; is named and &#62; is numeric, but both are entities decoded in one round, so the
        // value is neither multiple nor mixed.
        assertEquals("<b>&", CodecUtil.INSTANCE.canonicalize("&lt;b&#62;&amp;", true, true));
        // "% o" is not a percent sign followed by two hex digits, so the value passes through
        // unchanged.
        assertEquals("50% off", CodecUtil.INSTANCE.canonicalize("50% off", true, true));
    }

    @Test
    public void doubleEncodingIsAnIntrusionWhenRestricted() throws Exception {
        // %253C decodes to %3C in the first round and to < in the second. Two rounds count as
        // multiple encoding.
        assertIntrusion("%253Cscript%253E", true, false);
        assertEquals("<script>", CodecUtil.INSTANCE.canonicalize("%253Cscript%253E", false, true));
    }

    @Test
    public void mixedEncodingIsAnIntrusionWhenRestricted() throws Exception {
        // %3C is percent encoding and &gt; is an entity, so one value uses both, which counts as
        // mixed.
        assertIntrusion("%3Cscript&gt;", false, true);
        assertEquals("<script>", CodecUtil.INSTANCE.canonicalize("%3Cscript&gt;", true, false));
    }
}
