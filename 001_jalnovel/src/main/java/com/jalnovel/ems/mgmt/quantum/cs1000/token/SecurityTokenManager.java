package com.jalnovel.ems.mgmt.quantum.cs1000.token;

import com.jalnovel.ems.mgmt.quantum.webagent.notification.MessageServerException;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Implementations hold one current token, which callers read, regenerate or clear through these
 * methods.
 */
public interface SecurityTokenManager {
    /**
     * Callers must handle MessageServerException when the subscription attempt fails.
     */
    void subscribeToElementChangeEvent() throws MessageServerException;

    boolean isGenerated();

    String getToken();

    /**
     * Generates a new security token.
     * 
     * @return the value of the security token.
     */
    String generateToken();

    void clearToken();

    /**
     * @return the file where the token is stored.
     */
    File getFile();

    /**
     * @return date when the latest token was generated.
     */
    Date getTokenGenerationDate();

    /**
     * Counts are long, so narrowing them to int needs a range check.
     */
    long getTotalNumberOfElements();

    long getSuccessfulNumberOfElements();

    Map<String, Map<String, String>> getTransferStatuses();
}
