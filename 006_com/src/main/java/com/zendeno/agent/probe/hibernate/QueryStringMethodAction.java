/*
 * Loads org.hibernate.Query through the intercepted object's class loader and stores its public
 * no-argument getQueryString method in HibernateProbe.identifierMethod.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class QueryStringMethodAction implements PrivilegedExceptionAction {
    final Object thiz;
    final HibernateProbe interceptor;

    QueryStringMethodAction(HibernateProbe interceptor, Object thiz) {
        this.interceptor = interceptor;
        this.thiz = thiz;
    }

    public Object run() throws Exception {
        try {
            Class queryClass = Class.forName("org.hibernate.Query", true, thiz.getClass().getClassLoader());
            // The method is resolved on the interface, not on thiz's class. Failures are reported
            // and run still returns null.
            interceptor.identifierMethod = queryClass.getMethod("getQueryString", new Class[0]);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }

        return null;
    }
}
