package com.jalnovel.ems.mgmt.quantum.webagent.notification;

import java.io.Serializable;

/**
 * Topics use publish and queues use send, each with a String and a Serializable overload. The
 * overload is chosen at compile time. A literal null message resolves to the String version
 * because String implements Serializable. A String held in a Serializable variable goes to the
 * object version.
 */
public interface MessagePublisher {

    /**
     * Publishes the message to given <code>topic</code>.
     * 
     * @param topic - The topic to broadcast to.
     * @param message - The message to broadcast.
     * @throws MessageServerException in case of errors.
     */
    void publish(String topic, String message) throws MessageServerException;

    /**
     * Publishes the object to given <code>topic</code>.
     * 
     * @param topic - The topic to broadcast to.
     * @param obj - The object to broadcast.
     * @throws MessageServerException in case of errors.
     */
    void publish(String topic, Serializable obj) throws MessageServerException;

    /**
     * Sends the message to given <code>queue</code>.
     * 
     * @param queue - The queue to broadcast to.
     * @param message - The message to broadcast.
     * @throws MessageServerException in case of errors.
     */
    void send(String queue, String message) throws MessageServerException;

    /**
     * Sends the object to given <code>queue</code>.
     * 
     * @param queue - The queue to broadcast to.
     * @param obj - The object to broadcast.
     * @throws MessageServerException in case of errors.
     */
    void send(String queue, Serializable obj) throws MessageServerException;

}
