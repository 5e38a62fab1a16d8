package com.jalnovel.ems.mgmt.quantum.webagent.notification;

/**
 * Pass the MessageSubscription returned by subscribe to unsubscribe. The subscription's own
 * destroy() is a second way to release it.
 */
public interface MessageSubscriptionAgent {

    /**
     * Subscribe to the given Topic, Destination and response messages sent to the return address.
     * 
     * @param request - Request details.
     * @return subscription.
     * @throws MessageServerException in case of errors.
     */
    MessageSubscription subscribe(MessageSubscriptionRequest request) throws MessageServerException;

    /**
     * Unsubscribe from the given subscription.
     * 
     * @param subscription - subscription to unsubscribe.
     * @throws MessageServerException in case of errors.
     */
    void unsubscribe(MessageSubscription subscription) throws MessageServerException;

}
