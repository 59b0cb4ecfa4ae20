/*
 * Gives reflective access to three driver accessors: the prepared statement of a
 * DefaultBoundStatement, the query of a PreparedStatement and the query of a
 * DefaultSimpleStatement. The Methods are resolved once at class initialization and made
 * accessible. Each provider method invokes one of them on the passed object. It returns null,
 * after handing any error to ProbeHandler.handleThrowable, when the lookup failed or the call
 * throws.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.ContextProvider;
import com.zendeno.agent.util.reflect.AccessibleHelper;

import java.lang.reflect.Method;

public class CassandraContextImpl implements ContextProvider.CassandraProvider {

    public static final CassandraContextImpl INSTANCE = new CassandraContextImpl();

    private static final Method preparedStatementMethod;
    private static final Method preparedQueryMethod;
    private static final Method simpleQueryMethod;

    static {
        Method ps = null;
        Method pq = null;
        Method sq = null;
        // The three lookups run in order inside one try, so a failure stops the rest. For example,
        // if the PreparedStatement class is missing, only preparedStatementMethod is set.
        try {
            ps = AccessibleHelper.makeAccessible(Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement")
                                          .getMethod("getPreparedStatement"));

            pq = AccessibleHelper.makeAccessible(Class.forName("com.datastax.oss.driver.api.core.cql.PreparedStatement").getMethod(
                    "getQuery"));

            sq = AccessibleHelper.makeAccessible(Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement")
                                                .getMethod("getQuery"));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        preparedStatementMethod = ps;
        preparedQueryMethod = pq;
        simpleQueryMethod = sq;
    }

    @Override
    public Object preparedStatement(Object thisObject) {
        // The Method is null when its lookup failed, so callers must accept null here as well as
        // from a failed invocation.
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
    public Object preparedQuery(Object thisObject) {
        if (preparedQueryMethod != null) {
            try {
                return preparedQueryMethod.invoke(thisObject, AccessibleHelper.NO_ARGS);
            } catch (Throwable th) {
                ProbeHandler.handleThrowable(th);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * This uses its own Method because DefaultSimpleStatement is a different class from
     * PreparedStatement, even though both expose getQuery.
     */
    @Override
    public Object simpleQuery(Object thisObject) {
        if (simpleQueryMethod != null) {
            try {
                return simpleQueryMethod.invoke(thisObject, AccessibleHelper.NO_ARGS);
            } catch (Throwable th) {
                ProbeHandler.handleThrowable(th);
                return null;
            }
        } else {
            return null;
        }
    }
}
