/*
 * Resolves the entityName field of the Hibernate entity loader for
 * HibernateProbe.loadedEntityNameField. It tries AbstractEntityLoader first, then EntityLoader.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class EntityNameFieldAction implements PrivilegedExceptionAction {
    final Object thiz;
    final HibernateProbe interceptor;

    EntityNameFieldAction(HibernateProbe interceptor, Object thiz) {
        this.interceptor = interceptor;
        this.thiz = thiz;
    }

    public Object run() throws Exception {
        // Both the class load and the field lookup happen inside this try, so a missing class and
        // a missing field both lead to the fallback.
        try {
            Class abstractEntityLoaderClass = Class.forName("org.hibernate.loader.entity.AbstractEntityLoader", true, thiz.getClass().getClassLoader());
            Field field = abstractEntityLoaderClass.getDeclaredField("entityName");
            field.setAccessible(true);
            interceptor.loadedEntityNameField = field;
        } catch (Throwable throwable) {
            // Fall back to the older loader class
            try {
                Class entityLoaderClass = Class.forName("org.hibernate.loader.entity.EntityLoader", true, thiz.getClass().getClassLoader());
                Field field = entityLoaderClass.getDeclaredField("entityName");
                field.setAccessible(true);
                interceptor.loadedEntityNameField = field;
            } catch (Throwable throwable1) {
                // Both failures are reported only when the fallback fails too. A first failure
                // followed by a successful fallback is not reported.
                ProbeHandler.handleThrowable(throwable);
                ProbeHandler.handleThrowable(throwable1);
            }
        }

        // Always returns null; the result is passed only through the probe's field.
        return null;
    }
}
