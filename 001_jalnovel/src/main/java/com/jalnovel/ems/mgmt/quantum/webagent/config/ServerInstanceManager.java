/*
 * Contract for adding, removing, looking up and listing server instances by name. Every operation
 * may throw ConfigException.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.config;

import java.util.Map;

/**
 * 
 * Interface for managing server instances.
 */
public interface ServerInstanceManager
{

    public String addServerInstance(String instanceName) throws ConfigException;

    public void deleteServerInstance(String instanceName) throws ConfigException;

    public String getServerId(String instanceName) throws ConfigException;

    public Map<String, String> listServerInstances() throws ConfigException;
}
