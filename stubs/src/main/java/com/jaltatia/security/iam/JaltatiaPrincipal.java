/*
 * Stand-in for the maker's IAM principal com.jaltatia.security.iam.JaltatiaPrincipal:
 * the principal the realm hands the web application, with the login details the
 * authenticator records on it.
 */
package com.jaltatia.security.iam;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;

/**
 * A user principal with its login history.
 */
public abstract class JaltatiaPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private Date previousAuthTime;
    private Date failedAuthTime;
    private String failedClientIP;
    private String clientIP;
    private int failedAuthAttempt;

    public String getUsername() {
        return getName();
    }

    public Date getPreviousAuthTime() {
        return previousAuthTime;
    }

    public void setPreviousAuthTime(Date previousAuthTime) {
        this.previousAuthTime = previousAuthTime;
    }

    public void setFailedAuthTime(Date failedAuthTime) {
        this.failedAuthTime = failedAuthTime;
    }

    public String getFailedClientIP() {
        return failedClientIP;
    }

    public void setFailedClientIP(String failedClientIP) {
        this.failedClientIP = failedClientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public int getFailedAuthAttempt() {
        return failedAuthAttempt;
    }

    public void setFailedAuthAttempt(int failedAuthAttempt) {
        this.failedAuthAttempt = failedAuthAttempt;
    }
}
