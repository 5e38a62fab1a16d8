/*
 * Stand-in for JBoss AOP's org.jboss.aop.joinpoint.Invocation (JBoss AOP is not served):
 * only the members the aspects call.
 */
package org.jboss.aop.joinpoint;

import java.lang.annotation.Annotation;

/**
 * A call passing through a chain of interceptors.
 */
public interface Invocation {

    /**
     * @return the annotation of that type on the invoked member, or null
     */
    Object resolveAnnotation(Class<? extends Annotation> annotation);

    /**
     * Call the next interceptor of the chain, or the target after the last one.
     */
    Object invokeNext() throws Throwable;
}
