package com.jalnovel.ems.mgmt.quantum.webagent.notification;

/**
 * Details of a message subscription request.
 *
 */
public interface MessageSubscriptionRequest {

    /**
     * The name of the Queue that we need to subscribe to
     * 
     * @return queue name.
     */
    String getQueueName();

    /**
     * The name of the Topic that we need to subscribe to
     * 
     * @return topic.
     */
    String getTopicName();

    /**
     * The Message Processor which can handle object and text messages
     * 
     * @return message processor.
     */
    MessageProcessor getMessageProcessor();

}
