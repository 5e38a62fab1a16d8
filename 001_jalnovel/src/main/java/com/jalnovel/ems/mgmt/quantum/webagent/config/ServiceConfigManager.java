/*
 * Base contract for service settings, with a single commit step that may fail.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

public interface ServiceConfigManager
{
    void commitChanges() throws ServiceConfigException;
}
