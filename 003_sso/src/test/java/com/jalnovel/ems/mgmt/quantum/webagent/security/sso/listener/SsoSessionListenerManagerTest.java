/*
 * Exercises the static SsoSessionListenerManager registry: appending and positional registration,
 * dispatch order of creation and invalidation events, and rejection of a null listener or a
 * negative position. The registry outlives each test, so the ordering test reads the current size
 * first and places its listeners relative to it.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.listener;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Registration and dispatch of the SSO session events.
 */
public class SsoSessionListenerManagerTest {

    /**
     * Each listener from listener() appends "name event id" here, so the list records the order in
     * which the manager called them.
     */
    private final List<String> events = new ArrayList<String>();

    private SsoSessionListener listener(final String name) {
        return new SsoSessionListener() {
            public void handleSessionCreation(String ssoId) {
                events.add(name + " created " + ssoId);
            }

            public void handleSessionInvalidation(String ssoId) {
                // Only the listener named failing throws, and only on invalidation, so it still
                // receives the creation event.
                if ("failing".equals(name)) {
                    throw new IllegalStateException("listener failure");
                }
                events.add(name + " invalidated " + ssoId);
            }
        };
    }

    @Test
    public void listenersGetTheEventsInTheirOrderEvenWhenOneFails() {
        int before = SsoSessionListenerManager.getRegisteredListeners().size();
        SsoSessionListener last = listener("last");
        SsoSessionListenerManager.registerSessionListener(last);
        // Inserting failing and then first at the same index pushes the earlier one right. The
        // order becomes first, failing, last, which puts last at before + 2.
        SsoSessionListenerManager.registerSessionListener(listener("failing"), before);
        SsoSessionListenerManager.registerSessionListener(listener("first"), before);
        assertEquals(last, SsoSessionListenerManager.getRegisteredListeners().get(before + 2));
        SsoSessionListenerManager.handleSessionCreation("id1");
        SsoSessionListenerManager.handleSessionInvalidation("id1");
        // The entry for failing invalidated is absent but the one for last invalidated is present,
        // which shows dispatch continues past a listener that throws.
        assertEquals("[first created id1, failing created id1, last created id1, first invalidated id1, "
                + "last invalidated id1]", events.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullListenerIsRefused() {
        SsoSessionListenerManager.registerSessionListener(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativePositionIsRefused() {
        SsoSessionListenerManager.registerSessionListener(listener("x"), -1);
    }
}
