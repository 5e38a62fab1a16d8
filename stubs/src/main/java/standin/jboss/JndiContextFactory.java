/*
 * Part of the JBoss AS stand-in (JBoss AS is a host program and is not rebuilt): the JNDI
 * names the agent looks up. java:/jaas/other/subject is the subject of the current JBoss
 * security context; java:/DefaultDS is the HSQLDB data source the stand-in binds.
 */
package standin.jboss;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.jboss.security.SecurityAssociation;

/**
 * A read-only initial context over the stand-in's bindings.
 */
public class JndiContextFactory implements InitialContextFactory {

    public static final String SUBJECT = "java:/jaas/other/subject";

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

    public static void bind(String name, Object value) {
        BINDINGS.put(name, value);
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(JndiContextFactory.class.getClassLoader(),
                new Class<?>[] {Context.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // Only lookup(String) and close work; other methods, lookup(Name) and bind
                        // too, throw OperationNotSupportedException, unlike in a JBoss naming
                        // context.
                        if ("lookup".equals(method.getName()) && args[0] instanceof String) {
                            return lookup((String) args[0]);
                        } else if ("close".equals(method.getName())) {
                            return null;
                        }
                        throw new OperationNotSupportedException(method.getName());
                    }
                });
    }

    private static Object lookup(String name) throws NameNotFoundException {
        if (SUBJECT.equals(name)) {
            return SecurityAssociation.getSubject();
        }
        Object value = BINDINGS.get(name);
        if (null == value) {
            throw new NameNotFoundException(name);
        }
        return value;
    }
}
