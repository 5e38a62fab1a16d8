package com.jalnovel.ems.mgmt.quantum.webagent.config;

/**
 * Exception for services in case of configuration issues.
 */
public class ServiceConfigException extends Exception
{

    private static final long serialVersionUID = 4186389191754580945L;

    public ServiceConfigException(String msg)
    {
        super(msg);
    }

    /**
     * Pass the cause when wrapping so the underlying stack trace is kept.
     */
    public ServiceConfigException(String msg, Throwable throwable)
    {
        super(msg, throwable);
    }
}
