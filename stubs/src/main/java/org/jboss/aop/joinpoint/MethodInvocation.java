/*
 * Stand-in for JBoss AOP's org.jboss.aop.joinpoint.MethodInvocation (JBoss AOP is not served):
 * a method call on a target through a chain of interceptors.
 */
package org.jboss.aop.joinpoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jboss.aop.advice.Interceptor;

/**
 * A method call on a target through a chain of interceptors.
 */
public class MethodInvocation implements Invocation {

    private final Object target;
    private final Method method;
    private final Object[] arguments;
    private final Interceptor[] interceptors;
    private int next;

    public MethodInvocation(Object target, Method method, Object[] arguments, Interceptor... interceptors) {
        this.target = target;
        this.method = method;
        this.arguments = null == arguments ? new Object[0] : arguments;
        this.interceptors = interceptors;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Object resolveAnnotation(Class<? extends Annotation> annotation) {
        return method.getAnnotation(annotation);
    }

    public Object invokeNext() throws Throwable {
        if (next < interceptors.length) {
            return interceptors[next++].invoke(this);
        }
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
