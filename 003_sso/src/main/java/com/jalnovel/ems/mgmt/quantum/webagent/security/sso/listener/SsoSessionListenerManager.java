package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the manager class to notify the listeners of the SSO session events,
 * currently they are session creation and invalidation.
 * 
 */
public class SsoSessionListenerManager {

    /**
     * Individual add and copy calls on this list are synchronized, so registering from one thread
     * while another thread takes a notification snapshot does not corrupt the list.
     */
    private static final List<SsoSessionListener> listeners = Collections.synchronizedList(new ArrayList<SsoSessionListener>());

    /**
     * Registers a listener. The listener will be added in to the end of the listener list.
     * 
     * @param listener
     *            The listener object.
     */
    public static void registerSessionListener(final SsoSessionListener listener) {
        // Using the current size as the position appends to the end.
        registerSessionListener(listener, listeners.size());
    }

    /**
     * Registers a listener to the specified position, the index is zero based.
     * 
     * @param listener
     *            The listener object.
     * @param position
     *            The position range from 0 to the number of the listeners in the list.
     */
    public static void registerSessionListener(final SsoSessionListener listener, final int position) {
        // A position larger than the current size passes this check and then fails in List.add
        // with IndexOutOfBoundsException.
        if ((null != listener) && (position >= 0)) {
            listeners.add(position, listener);
        } else {
            throw new IllegalArgumentException("Listener object is null or position index is negative.");
        }
    }

    /**
     * Gets the registered session listeners.
     * 
     * @return A copy of the list of listeners registered for SSO session, in registration order.
     */
    public static List<SsoSessionListener> getRegisteredListeners() {
        final List<SsoSessionListener> listOfListeners = new ArrayList<SsoSessionListener>();
        listOfListeners.addAll(listeners);
        return listOfListeners;
    }

    /**
     * Handles the session creation event for each of the listener. If a listener failed to handle the event, it
     * will ignore the event.
     * 
     * @param ssoId
     *            The SSO id of the session created.
     */
    public static synchronized void handleSessionCreation(final String ssoId) {

        // Iterates over a copy, so a listener that registers another listener during notification
        // does not disturb this loop; the new listener only sees later events.
        for (SsoSessionListener listener : getRegisteredListeners()) {
            // A listener that throws does not stop the remaining listeners from being notified.
            // Errors are not caught.
            try {
                listener.handleSessionCreation(ssoId);
            } catch (Exception e) {
                // Ignore the exception.

            }
        }
    }

    /**
     * Handles the session invalidation event for each of the listener. If a listener fail to handle the event, it will
     * ignore the event.
     * 
     * @param ssoId
     *            The SSO id of the session destroyed.
     */
    public static synchronized void handleSessionInvalidation(final String ssoId) {

        for (SsoSessionListener listener : getRegisteredListeners()) {
            try {
                listener.handleSessionInvalidation(ssoId);
            } catch (Exception e) {
                // Ignore the exception.

            }
        }
    }
}
