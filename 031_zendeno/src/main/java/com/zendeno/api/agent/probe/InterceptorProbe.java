/*
 * Callbacks for a probe that intercepts the method calls listed by getInterceptionMethods.
 * interceptionEnter receives the argument array, interceptionExit the return value and
 * interceptionExceptionExit the thrown Throwable, each together with the receiver, calling class,
 * method name, descriptor and an InterceptorContext. All three may throw any Throwable.
 */
package com.zendeno.api.agent.probe;

import com.zendeno.agent.probe.structures.InterceptionMethod;

public interface InterceptorProbe extends Probe {

    void interceptionEnter(InterceptorContext context, Object thiz,
                           Class callingClass, String className,
                           String methodName, String descriptor, Object[] args) throws Throwable;

    void interceptionExit(InterceptorContext context, Object thiz,
                          Class callingClass, String className,
                          String methodName, String descriptor, Object result) throws Throwable;

    void interceptionExceptionExit(InterceptorContext context, Object thiz,
                                   Class callingClass, String className,
                                   String methodName, String descriptor, Throwable exception) throws Throwable;

    InterceptionMethod[] getInterceptionMethods();
}
