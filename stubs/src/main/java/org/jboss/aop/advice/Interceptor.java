/*
 * Stand-in for JBoss AOP's org.jboss.aop.advice.Interceptor (JBoss AOP is not served):
 * only the members the aspects call.
 */
package org.jboss.aop.advice;

import org.jboss.aop.joinpoint.Invocation;

/**
 * An advice in an invocation chain.
 */
public interface Interceptor {

    String getName();

    Object invoke(Invocation invocation) throws Throwable;
}
