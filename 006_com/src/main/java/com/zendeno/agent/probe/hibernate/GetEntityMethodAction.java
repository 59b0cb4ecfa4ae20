/*
 * Stores the public no-argument getEntity method of the intercepted object's runtime class in
 * HibernateProbe.flushEntityMethod.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class GetEntityMethodAction implements PrivilegedExceptionAction {
    final Object thiz;
    final HibernateProbe interceptor;

    GetEntityMethodAction(HibernateProbe interceptor, Object thiz) {
        this.interceptor = interceptor;
        this.thiz = thiz;
    }

    public Object run() throws Exception {
        try {
            Class clazz = thiz.getClass();
            // getMethod also finds inherited public methods, unlike getDeclaredField elsewhere.
            // Failures are reported and not rethrown.
            interceptor.flushEntityMethod = clazz.getMethod("getEntity", new Class[0]);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }

        return null;
    }
}
