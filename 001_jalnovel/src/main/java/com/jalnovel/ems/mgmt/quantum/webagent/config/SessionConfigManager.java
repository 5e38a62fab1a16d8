package com.jalnovel.ems.mgmt.quantum.webagent.config;

/**
 * All limits are Strings, so nothing here checks that they are numeric or positive; commitChanges
 * comes from ServiceConfigManager.
 */
public interface SessionConfigManager extends ServiceConfigManager{
    /**
     * 
     * @return String - the max session time in minutes
     */
    public String getMaxSessionTimeInMin();
    /**
     * 
     * @param time - the max session time in minutes
     */
    public void setMaxSessionTimeInMin(String time);

    /**
     * 
     * @return String - the max idle time in minutes
     */
    public String getMaxIdleTimeInMin();
    /**
     * 
     * @param time - the max idle time in minutes
     */
    public void setMaxIdleTimeInMin(String time);

    /**
     * 
     * @return String - the max concurrent sessions per user
     */
    public String getMaxSessionsPerUser();
    /**
     * 
     * @param maxSession - the max concurrent sessions per user
     */
    public void setMaxSessionsPerUser(String maxSession);

}
