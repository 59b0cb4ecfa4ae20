/*
 * Looks up the declared field currentStatement on the runtime class of a batch object, makes it
 * accessible and stores it in BatchingInterceptor.currentStatementField. BatchingInterceptor runs
 * it under AccessController.doPrivileged.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class CurrentStatementFieldAction implements PrivilegedExceptionAction {
    final Object thiz;
    final BatchingInterceptor interceptor;

    CurrentStatementFieldAction(BatchingInterceptor interceptor, Object thiz) {
        this.interceptor = interceptor;
        this.thiz = thiz;
    }

    public Object run() throws Exception {
        try {
            Class batchingBatchClass = thiz.getClass();
            // getDeclaredField searches only this exact class, not its superclasses.
            Field field = batchingBatchClass.getDeclaredField("currentStatement");
            field.setAccessible(true);
            interceptor.currentStatementField = field;
        } catch (Throwable throwable) {
            // Failures are handed to ProbeHandler and not rethrown, so run returns null on every
            // path.
            ProbeHandler.handleThrowable(throwable);
        }

        return null;
    }
}
