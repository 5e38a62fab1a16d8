package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.jaas.jboss;

import com.jalnovel.ems.mgmt.quantum.common.utils.logevent.LogEventProxy;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationManager;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

/**
 * See {@link AbstractServerLoginModule} for details about JAAS
 */
public class JaasAdaptor extends AbstractServerLoginModule {

    /**
     * The logger uses the AbstractServerLoginModule category, so messages from this class appear
     * under that logger name.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractServerLoginModule.class);
    private AuthenticationManager authenticationManager;
    /**
     * Set once by a successful login. Later login calls on the same instance skip authentication
     * and reuse it.
     */
    private AuthenticationContext identity;
    private String userName;
    private String credential;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	@Override
    public void initialize(final Subject subject, final CallbackHandler callbackHandler, final Map sharedState, final Map options) {
        // Must run first, because it stores the subject, callback handler, shared state and
        // options that login relies on.
        super.initialize(subject, callbackHandler, sharedState, options);
        if (null == this.authenticationManager) {
            // if this we could not leverage IoC container
            // then we use the service locator!
            this.authenticationManager = SsoAgentAccessor.getInstance().getAuthenticationManager();
        }
        // Validate.notNull throws IllegalArgumentException, so initialization fails if neither
        // injection nor the service locator supplied a manager.
        Validate.notNull(this.authenticationManager, "@UniversalFactory did not work");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean login() throws LoginException {
        // Stays false until every step succeeds, so any exception leaves this module marked as
        // failed for commit.
        super.loginOk = false;
        // retrieve user name and password.
        getUsernameAndPassword();
        // authenticate only if no identity exists yet.
        if (this.identity == null) {
            final Authentication request = new UsernamePasswordAuthenticationToken(userName, credential);
            Authentication response = null;
            try {
                response = this.authenticationManager.authenticate(request);
                // The authenticated token is placed in the current thread's security context
                // before its principal type is checked.
                SecurityContextHolder.getContext().setAuthentication(response);
            } catch (Exception exception) {
                throw new LoginException("The authentication failed due to unknown reason: " + exception.getMessage());
            }
            // getIdentity and getRoleSets read the principal as an AuthenticationContext. Any
            // other type ends login with IllegalStateException rather than LoginException.
            if (!(response.getPrincipal() instanceof AuthenticationContext)) {
                LogEventProxy
                        .callLogEvent(
                                "com.jaltatia.mgmt.ucm.debug",
                                "UCMLO0005F",
                                Level.FATAL,
                                "This can not happen in Quantum. The principal of the response must"
                                        + "be a AuthenticationContext");
                throw new IllegalStateException(
                        " This can not happen in Quantum. The principal of the response must"
                                + "be a AuthenticationContext.");
            }
            // cache identity(authentication): and add that guy the JAAS subject.
            super.subject.getPrincipals().add(response);
            // Set current Authentication Context set identity.
            this.identity = AuthenticationContext.class.cast(response.getPrincipal());
            // Set current Authentication Context by using a Threadlocal.
            AuthenticationContext.CURRENT_AUTHENTICATION_CONTEXT.set(AuthenticationContext.class.cast(response
                    .getPrincipal()));
        }
        // With useFirstPass, the name and password are stored under the standard JAAS shared-state
        // keys so later modules in the stack can reuse them.
        if (getUseFirstPass()) {
            sharedState.put("javax.security.auth.login.name", this.userName);
            sharedState.put("javax.security.auth.login.password", this.credential);
        }
        super.loginOk = true;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Principal getIdentity() {
        // Null until login has authenticated.
        return this.identity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Group[] getRoleSets() throws LoginException {
        // we have only one group: Roles.
        final SimpleGroup roles = new SimpleGroup("Roles");
        // JBoss reads the caller's roles from the group named "Roles".
        final Group[] roleSets = { roles };
        // add each role into Roles
        for (String roleName : this.identity.getRoles()) {
            roles.addMember(new SimplePrincipal(roleName));
        }
        return roleSets;
    }

    /**
     * This method will get {@link #credential} and {@link #userName}. If it fails it will throw a
     * {@link LoginException}, or an {@link IllegalArgumentException} if the input is invalid.
     * 
     * @throws LoginException
     *             Thrown in case of failure to retrieve credentials.
     */
    protected void getUsernameAndPassword() throws LoginException {
        // Without a callback handler, no credentials can be collected, so login fails with
        // LoginException.
        if (super.callbackHandler == null) {
            // create log-event
            LogEventProxy.callLogEvent("com.jaltatia.mgmt.ucm.debug", "UCMLM0022E",
                    Level.ERROR);
            // throw login exception
            throw new LoginException("Error: no CallbackHandler available to collect authentication information");
        }
        // create Name and Password callback.
        final NameCallback nameCallback = new NameCallback("User name: ", "guest");
        // false means the password is not echoed while being entered.
        final PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        // create callback array.
        final Callback[] callbacks = { nameCallback, passwordCallback };
        try {
            // Call handler and validate input fields.
            super.callbackHandler.handle(callbacks);
            // user name cannot be empty
            Validate.notEmpty(nameCallback.getName(), "User name cannot be empty");
            // password cannot be null
            Validate.notNull(passwordCallback.getPassword(), "Password cannot be Null");
            // get user name and password to their fields.
            this.userName = nameCallback.getName();
            // The char array is copied into a String first, because clearPassword wipes the
            // callback's copy.
            this.credential = new String(passwordCallback.getPassword());
            // clear the password held by the callback
            passwordCallback.clearPassword();
        } catch (IllegalArgumentException exception) {
            // Validation failures are rethrown as IllegalArgumentException and never reach the
            // catch below. Other failures, such as IOException or UnsupportedCallbackException
            // from the handler, become LoginException.
            LOGGER.error(exception);
            throw new IllegalArgumentException("Exception during login: " + exception.getMessage());
        } catch (Exception exception) {
            // create log event
            LogEventProxy.callLogEvent("com.jaltatia.mgmt.ucm.debug", "UCMLM0012F", Level.FATAL,
                    "Exception during login:", exception.getMessage());
            // log the exception.
            LOGGER.error(exception);
            // Throw login exception
            throw new LoginException("Exception during login: " + exception.getMessage());
        }
    }
}
