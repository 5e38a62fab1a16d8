package com.jalnovel.ems.mgmt.quantum.webagent.notification;

import java.io.Serializable;

/**
 * Handles text and object payloads through separate methods. A subscription request supplies one
 * through getMessageProcessor.
 */
public interface MessageProcessor {

    /**
     * Process the text message
     * 
     * @param text - text to process.
     */
    void processTextMessage(String text);

    /**
     * Process the Object.
     * 
     * @param obj - object to process.
     */
    void processObjectMessage(Serializable obj);

}
