package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve;

import com.jalnovel.ems.mgmt.quantum.common.utils.SingletonFactory;

import java.io.IOException;

import org.apache.catalina.Session;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;

/**
 * The form based authenticator utility class which provides utility functions for supporting the SSO function.
 * 
 */
public final class FormAuthenticatorUtils extends FormAuthenticator {



    /**
     * Gets the singleton instance of the utility.
     * 
     * @return the singleton instance of the utility.
     */
    public static FormAuthenticatorUtils getInstance() {
        return SingletonFactory.getInstance(FormAuthenticatorUtils.class);
    }

    @SuppressWarnings("compatibility:8817062099064123638")
    @Override
    public boolean restoreRequest(final Request request, final Session session) throws IOException {
        // The decoded and unparsed coyote URIs are set to the URI of the restored request so that
        // all three agree.
        boolean isRestored = super.restoreRequest(request, session);
        String requestURI = request.getRequestURI();
        request.getCoyoteRequest().decodedURI().setString(requestURI);
        request.getCoyoteRequest().unparsedURI().setString(requestURI);
        return isRestored;
    }

    @SuppressWarnings("compatibility:8975362442830230075")
    @Override
    public void saveRequest(final Request request, final Session session) throws IOException {
        // Overridden to make the protected base method public for callers outside the
        // authenticator.
        super.saveRequest(request, session);
    }

    /**
     * Private constructor. By setting to private it avoids instantiating from outside.
     */
    private FormAuthenticatorUtils() {}
}
