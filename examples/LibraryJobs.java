/*
 * Example of the agent's library jobs, as the product's other code calls them: a JAAS login, then
 * a small annotated service through SecurityInterceptor (Spring AOP), QuantumMethodInterceptor
 * (Acegi) and the JBoss AOP aspects, the accessors, the SSO session listener manager and the
 * end-user logger, with the security server stand-in as provider. Run it as the README says.
 */
import java.lang.reflect.Method;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import org.acegisecurity.intercept.method.MethodDefinitionMap;
import org.aopalliance.aop.Advice;
import org.jboss.aop.advice.Interceptor;
import org.jboss.aop.joinpoint.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;

import com.jalnovel.ems.mgmt.quantum.webagent.log.MemberEndUserLogger;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.SecureObjectContext;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.FilterResultByGrantedForXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireAllGranted;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.annotation.RequireGrantedForXpath;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.QuantumMethodInterceptor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.SecurityInterceptor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.SecurityRequirementAspect;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.XpathSecurityFilterAspect;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect.XpathSecurityRequirementAspect;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAgentAccessor;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.listener.SsoSessionListener;
import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.listener.SsoSessionListenerManager;

/**
 * main runs each library job once and prints one line per call, showing either its result or the
 * throwable it raised.
 */
public class LibraryJobs {

    /** A service of the product, annotated with its security requirements. */
    public interface Reports {
        /**
         * Each annotation names the permission the security interceptors look for. viewLogs and
         * editUsers differ only in that name, so their outputs can be compared for the same user.
         */
        @RequireAllGranted("PERM_viewLogs")
        String viewLogs();

        @RequireAllGranted("PERM_editUsers")
        String editUsers();

        /**
         * Pairs an xpath with a permission. main calls this once with a document the xpath matches
         * and once with one it does not.
         */
        @RequireGrantedForXpath(xpath = "/users/user[@admin='true']", requirements = "PERM_editUsers")
        String saveUsers(String usersXml);

        /**
         * The xpath selects the password element of the document that listUsers returns.
         */
        @FilterResultByGrantedForXpath(xpath = "/users/user/password", requirements = "PERM_editUsers")
        String listUsers();
    }

    /**
     * Has no checks of its own; every proxy and every invoke call wraps a fresh instance.
     */
    public static class ReportsImpl implements Reports {
        public String viewLogs() {
            return "the logs";
        }

        public String editUsers() {
            return "users edited";
        }

        public String saveUsers(String usersXml) {
            return "users saved";
        }

        public String listUsers() {
            return "<users><user name=\"jo\"><password>secret</password></user></users>";
        }
    }

    /**
     * Unlike Callable, call may throw any Throwable, so proxy method references and invoke lambdas
     * can both be passed to show.
     */
    interface Call {
        Object call() throws Throwable;
    }

    /**
     * Catching Throwable lets a refused or failing call print its outcome while main goes on to
     * the next job.
     */
    static void show(String what, Call call) {
        try {
            System.out.println(what + " -> " + call.call());
        } catch (Throwable refused) {
            System.out.println(what + " -> refused: " + refused);
        }
    }

    public static void main(String[] args) throws Exception {
        // LoginContext loads its login module classes through the thread context class loader, so
        // that loader is pointed at this class's loader first.
        Thread.currentThread().setContextClassLoader(LibraryJobs.class.getClassLoader());
        // The path is relative, so the program must run from the directory that holds stubs.
        System.setProperty("java.security.auth.login.config", "stubs/jaas.conf");
        System.setProperty("QUANTUM_SERVER_MODE", "primary");
        // The handler assumes the module asks for the name in callbacks[0] and the password in
        // callbacks[1]. Any other order throws ClassCastException.
        LoginContext login = new LoginContext("other", new Subject(), (Callback[] callbacks) -> {
            ((NameCallback) callbacks[0]).setName("operator");
            ((PasswordCallback) callbacks[1]).setPassword("operator123".toCharArray());
        });
        login.login();
        // The principals are copied into a list so that they print as one bracketed list.
        System.out.println("JAAS login of operator -> " + new java.util.ArrayList<Object>(login.getSubject().getPrincipals()));
        SecureObjectContext.setSecureObjectId("com.jalnovel.ems.Quantum/quantum");

        Reports spring = proxy(new SecurityInterceptor());
        show("SecurityInterceptor viewLogs", spring::viewLogs);
        show("SecurityInterceptor editUsers", spring::editUsers);
        QuantumMethodInterceptor acegi = new QuantumMethodInterceptor();
        // The empty MethodDefinitionMap supplies no method definitions of its own.
        acegi.setObjectDefinitionSource(new MethodDefinitionMap());
        Reports methodSecurity = proxy(acegi);
        show("QuantumMethodInterceptor viewLogs", methodSecurity::viewLogs);
        show("QuantumMethodInterceptor editUsers", methodSecurity::editUsers);

        // Each invoke builds a fresh MethodInvocation with the aspect as its only interceptor, so
        // no proxy is involved.
        show("SecurityRequirementAspect viewLogs", () -> invoke(new SecurityRequirementAspect(), "viewLogs"));
        show("SecurityRequirementAspect editUsers", () -> invoke(new SecurityRequirementAspect(), "editUsers"));
        // The document has no admin attribute, unlike the one in the next call.
        show("XpathSecurityRequirementAspect saveUsers(plain user)",
                () -> invoke(new XpathSecurityRequirementAspect(), "saveUsers", "<users><user/></users>"));
        show("XpathSecurityRequirementAspect saveUsers(admin user)",
                () -> invoke(new XpathSecurityRequirementAspect(), "saveUsers", "<users><user admin='true'/></users>"));
        show("XpathSecurityFilterAspect listUsers", () -> invoke(new XpathSecurityFilterAspect(), "listUsers"));

        show("SsoAgentAccessor.getSsoContext", SsoAgentAccessor::getSsoContext);
        show("SsoAgentAccessor.getSystemSsoContext", SsoAgentAccessor::getSystemSsoContext);
        AuthorizationAgentAccessor authorization = new AuthorizationAgentAccessor();
        // Both authorization checks take the current SSO context from the accessor at call time.
        show("AuthorizationAgentAccessor.isSecurityAdministrationAllowed(operator)",
                () -> authorization.isSecurityAdministrationAllowed(SsoAgentAccessor.getSsoContext()));
        show("AuthorizationAgentAccessor.isTenantAdmin(operator, \"admin\")",
                () -> authorization.isTenantAdmin(SsoAgentAccessor.getSsoContext(), "admin"));

        // The listener prints its events, and the two handle calls below dispatch to it before the
        // next line runs.
        SsoSessionListenerManager.registerSessionListener(new SsoSessionListener() {
            public void handleSessionCreation(String ssoId) {
                System.out.println("  listener: session created " + ssoId);
            }

            public void handleSessionInvalidation(String ssoId) {
                System.out.println("  listener: session invalidated " + ssoId);
            }
        });
        SsoSessionListenerManager.handleSessionCreation("example-sso-id");
        SsoSessionListenerManager.handleSessionInvalidation("example-sso-id");
        // Expected to print refused, because a null listener raises IllegalArgumentException, as
        // the listener manager test asserts.
        show("SsoSessionListenerManager.registerSessionListener(null)", () -> {
            SsoSessionListenerManager.registerSessionListener(null);
            return "registered";
        });
        new MemberEndUserLogger().log("logIn", new Object[] {" operator", " example"});
        System.out.println("MemberEndUserLogger.log(\"logIn\", ...) -> logged (see the INFO line above)");
    }

    /**
     * addInterface makes the factory build a proxy that implements Reports, which is why the cast
     * holds. The advice runs around each call to the ReportsImpl target.
     */
    static Reports proxy(Advice advice) {
        ProxyFactory factory = new ProxyFactory(new ReportsImpl());
        factory.addInterface(Reports.class);
        factory.addAdvice(advice);
        return (Reports) factory.getProxy();
    }

    /**
     * Picks the first Reports method with that name, so overloads are not told apart. invokeNext
     * hands the call to the aspect, and the aspect's own invokeNext reaches the target. A target
     * exception comes out unwrapped from InvocationTargetException.
     */
    static Object invoke(Interceptor aspect, String name, Object... arguments) throws Throwable {
        for (Method method : Reports.class.getMethods()) {
            if (method.getName().equals(name)) {
                return new MethodInvocation(new ReportsImpl(), method, arguments, aspect).invokeNext();
            }
        }
        // An unknown name ends here, and show prints the exception as refused.
        throw new NoSuchMethodException(name);
    }
}
