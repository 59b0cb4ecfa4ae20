/*
 * Gives reflective access to BoundStatement.preparedStatement and
 * PreparedStatement.getQueryString, which are looked up once when the class initializes. Callers
 * pass the driver object as thisObject and get the result back as Object. When a lookup failed or
 * the call throws, the error goes to ProbeHandler.handleThrowable and null is returned.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.ContextProvider;
import com.zendeno.agent.util.reflect.AccessibleHelper;

import java.lang.reflect.Method;

public class Cassandra3ContextImpl implements ContextProvider.Cassandra3Provider {

    public static final Cassandra3ContextImpl INSTANCE = new Cassandra3ContextImpl();

    private static final Method preparedStatementMethod;
    private static final Method queryStringMethod;

    static {
        Method ps = null;
        Method qs = null;
        // Both lookups share one try. If the first fails, the second is never tried and both stay
        // null; if only the second fails, the first stays usable.
        try {
            ps = AccessibleHelper.makeAccessible(Class.forName("com.datastax.driver.core.BoundStatement").getMethod(
                    "preparedStatement"));

            qs = AccessibleHelper.makeAccessible(Class.forName("com.datastax.driver.core.PreparedStatement").getMethod(
                    "getQueryString"));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        preparedStatementMethod = ps;
        queryStringMethod = qs;
    }

    @Override
    public Object preparedStatement(Object thisObject) {
        // A null Method means its lookup failed, so nothing is invoked.
        if (preparedStatementMethod != null) {
            try {
                return preparedStatementMethod.invoke(thisObject, AccessibleHelper.NO_ARGS);
            } catch (Throwable th) {
                ProbeHandler.handleThrowable(th);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object queryString(Object thisObject) {
        if (queryStringMethod != null) {
            try {
                return queryStringMethod.invoke(thisObject, AccessibleHelper.NO_ARGS);
            } catch (Throwable th) {
                ProbeHandler.handleThrowable(th);
                return null;
            }
        } else {
            return null;
        }
    }
}
