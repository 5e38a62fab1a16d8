package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol;

/**
 * This class will perform the resource binding using ThreadLocal since one
 * thread will only be request one resource.
 * 
 * 
 */

public class SecureObjectContext {

    /**
     * Each thread sees only its own id. getSecureObjectId returns null on a thread that never set
     * one.
     */
    private static ThreadLocal<String> secureObjectIdPerThread =
        new ThreadLocal<String>();

    /**
     * set the resource per thread
     * 
     * @param secureObjectId
     */
    public static void setSecureObjectId(String secureObjectId) {
        secureObjectIdPerThread.set(secureObjectId);
    }

    /**
     * @return the resource of the current thread
     */
    public static String getSecureObjectId() {
        return secureObjectIdPerThread.get();
    }

}
