package com.jalnovel.ems.mgmt.quantum.webagent.notification;

/**
 * This is returned by MessageSubscriptionAgent.subscribe and is what unsubscribe takes back.
 */
public interface MessageSubscription {

    String getSubscriptionId();

    String getTopicName();

    String getQueueName();

    /**
     * Unregister the subscription and release any resources.
     * 
     * No further messages will be processed after destroy has been called.
     */
    void destroy();

}
