package com.jalnovel.ems.mgmt.quantum.webagent.notification;

/**
 * Adds a durable name to the queue, topic and processor of the base request.
 */
public interface DurableMessageSubscriptionRequest extends MessageSubscriptionRequest {

    /**
     * A name for the subscription (must be unique per client)
     * 
     * @return name.
     */
    String getDurableSubscriptionName();

}
