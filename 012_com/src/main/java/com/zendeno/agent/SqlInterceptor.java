/*
 * Times JDBC statement execution and tags each recorded call with its SQL text. Connection prepare
 * calls push their SQL on sqlStack at entry and, at exit, map the returned statement to it; later
 * no-arg executes and executeBatch look that SQL up. Statement executes take SQL from their first
 * argument, and batch calls build per-statement state until executeBatch consumes it. Every timed
 * call pushes one timingStack entry on entry and pops it on normal or exceptional exit, so enter
 * and exit calls must stay balanced per thread. The two stacks are per thread and the two maps are
 * shared by all threads.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.interceptor.ThreadLocalStack;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

public class SqlInterceptor extends BaseInterceptor {

    /**
     * Type code returned by every SqlPayloadInfo from getType.
     */
    private static final short TYPE_SQL = -1;

    /**
     * Method names are paired with JVM descriptors, and a call matches only when both match, so
     * each overload that takes the SQL string as its first argument needs its own descriptor.
     */
    private static final String executeQueryName = "executeQuery";
    private static final String executeQueryStrSig = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

    private static final String executeUpdateName = "executeUpdate";
    private static final String executeUpdateStrSig = "(Ljava/lang/String;)I";

    private static final String executeUpdateStrIntSig = "(Ljava/lang/String;I)I";
    private static final String executeUpdateStrIntArraySig = "(Ljava/lang/String;[I)I";
    private static final String executeUpdateStrStringArraySig = "(Ljava/lang/String;[Ljava/lang/String;)I";

    private static final String executeName = "execute";
    private static final String executeStrSig = "(Ljava/lang/String;)Z";

    private static final String executeStrIntSig = "(Ljava/lang/String;I)Z";
    private static final String executeStrIntArraySig = "(Ljava/lang/String;[I)Z";
    private static final String executeStrStringArraySig = "(Ljava/lang/String;[Ljava/lang/String;)Z";

    private static final String addBatchName = "addBatch";
    private static final String addBatchStrSig = "(Ljava/lang/String;)V";

    private static final String executeBatchName = "executeBatch";
    private static final String executeBatchSig = "()[I";

    private static final String clearBatchName = "clearBatch";
    private static final String voidSig = "()V";

    /**
     * These names repeat earlier ones; only the descriptor separates, for example,
     * addBatch(String) from the parameterless addBatch() of PreparedStatement.
     */
    private static final String addBatchNoArgName = "addBatch";
    private static final String voidNoArgSig = "()V";

    private static final String executeQueryNoArgName = "executeQuery";
    private static final String resultSetSig = "()Ljava/sql/ResultSet;";

    private static final String executeUpdateNoArgName = "executeUpdate";
    private static final String intSig = "()I";

    private static final String executeNoArgName = "execute";
    private static final String booleanSig = "()Z";

    /**
     * Connection factory overloads whose first argument is the SQL text; isPrepareMethod matches
     * against these and the prepareCall overloads below.
     */
    private static final String prepareStatementName = "prepareStatement";
    private static final String prepareStatementStrSig = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String prepareStatementStrIntSig = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String prepareStatementStrIntArraySig = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String prepareStatementStrIntIntSig = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String prepareStatementStrIntIntIntSig = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String prepareStatementStrStringArraySig = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String prepareCallName = "prepareCall";
    private static final String callableStrSig = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
    private static final String callableStrIntIntSig = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
    private static final String callableStrIntIntIntSig = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

    /**
     * timingStack holds one entry per in-flight timed call on this thread; sqlStack holds the SQL
     * of in-flight prepare calls until their exit sees the returned statement.
     */
    private ThreadLocalStack timingStack = new ThreadLocalStack();
    private ThreadLocalStack sqlStack = new ThreadLocalStack();

    // synchronized maps, shared by all threads
    private Map sqlByStatement = Collections.synchronizedMap(new IdentityMap());
    /**
     * Pending batch per statement, created on the first addBatch and removed by clearBatch or
     * executeBatch.
     */
    private Map batchByStatement = Collections.synchronizedMap(new IdentityMap());
    
    public short getPriority() {
        return -1;
    }

    /**
     * Lists every name/descriptor pair to intercept; enter and exit re-check the receiver type, so
     * a listed method called on something that is neither a Statement nor a Connection is ignored.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{

                new InterceptionMethod(executeQueryName,       executeQueryStrSig),
                new InterceptionMethod(executeUpdateName,      executeUpdateStrSig),

                new InterceptionMethod(executeUpdateName,      executeUpdateStrIntSig),
                new InterceptionMethod(executeUpdateName,      executeUpdateStrIntArraySig),
                new InterceptionMethod(executeUpdateName,      executeUpdateStrStringArraySig),

                new InterceptionMethod(executeName,            executeStrSig),

                new InterceptionMethod(executeName,            executeStrIntSig),
                new InterceptionMethod(executeName,            executeStrIntArraySig),
                new InterceptionMethod(executeName,            executeStrStringArraySig),

                new InterceptionMethod(addBatchName,           addBatchStrSig),
                new InterceptionMethod(executeBatchName,       executeBatchSig),
                new InterceptionMethod(clearBatchName,         voidSig),

                new InterceptionMethod(executeQueryNoArgName,  resultSetSig),
                new InterceptionMethod(executeUpdateNoArgName, intSig),
                new InterceptionMethod(executeNoArgName,       booleanSig),
                new InterceptionMethod(addBatchNoArgName,      voidNoArgSig),

                new InterceptionMethod(prepareStatementName,   prepareStatementStrSig),
                new InterceptionMethod(prepareStatementName,   prepareStatementStrIntSig),
                new InterceptionMethod(prepareStatementName,   prepareStatementStrIntArraySig),
                new InterceptionMethod(prepareStatementName,   prepareStatementStrIntIntSig),
                new InterceptionMethod(prepareStatementName,   prepareStatementStrIntIntIntSig),
                new InterceptionMethod(prepareStatementName,   prepareStatementStrStringArraySig),

                new InterceptionMethod(prepareCallName,        callableStrSig),
                new InterceptionMethod(prepareCallName,        callableStrIntIntSig),
                new InterceptionMethod(prepareCallName,        callableStrIntIntIntSig)
        };
    }

    /**
     * Order matters: a PreparedStatement is also a Statement, so the no-arg prepared executes are
     * tested first; executeQuery(String) on a PreparedStatement fails that test and falls through
     * to isStatementExecute, which takes the SQL from the argument.
     */
    public void interceptionEnter(Object thiz, String className, String methodName, String descriptor, Object[] args) {
        if (thiz == null) {
            return;
        }
        if (isPreparedExecute(thiz, methodName, descriptor)) {
            // The SQL is the text recorded when the connection created this statement.
            beginStatement(getSqlText(thiz));
        } else
        if (isStatementExecute(thiz, methodName, descriptor)) {
            beginStatement((String) args[0]);
        } else
        if (isPrepareMethod(thiz, methodName, descriptor)) {
            // Pushed rather than stored, because the statement object does not exist yet;
            // interceptionExit pairs this SQL with the return value.
            sqlStack.push(args[0]); // push SQL
        } else
        if (thiz instanceof Statement) {
            if (AnnotationHandler.isTargetMethod(methodName, descriptor, addBatchName, addBatchStrSig)) {
                BatchState state = getBatchState(thiz);
                // String batches carry their SQL as arguments, joined with "; ": addBatch("A")
                // then addBatch("B") gives "A; B", while batchCount stays 0.
                if (state.batchSql == null) {
                    state.batchSql = (String) args[0];
                } else {
                    state.batchSql = new StringBuffer().append(state.batchSql).append("; ").append(args[0]).toString();
                }
            } else
            if (AnnotationHandler.isTargetMethod(methodName, descriptor, addBatchNoArgName, voidNoArgSig)) {
                // Prepared batches add parameter sets only, so just the count grows; three calls
                // give a count of 3.
                getBatchState(thiz).batchCount++;
            } else
            if (AnnotationHandler.isTargetMethod(methodName, descriptor, clearBatchName, voidSig)) {
                batchByStatement.remove(thiz);
            } else
            if (AnnotationHandler.isTargetMethod(methodName, descriptor, executeBatchName, executeBatchSig)) {
                // Removing the state here starts the next batch empty. With no addBatch at all, a
                // fresh state is used, the SQL falls back to the prepared text and the count
                // becomes 1.
                BatchState state = (BatchState) batchByStatement.remove(thiz);
                if (state == null) {
                    state = new BatchState();
                }
                if (state.batchSql == null) {
                    state.batchSql = getSqlText(thiz);
                }
                // A zero count, as for string batches, is reported as 1.
                pushTiming(state.batchSql, state.batchCount > 0 ? state.batchCount : 1);
            }
        }
    }

    /**
     * Closes what interceptionEnter opened: the same tests select the timed calls, whose entry is
     * popped and possibly recorded.
     */
    public void interceptionExit(Object thiz, String className, String methodName, String descriptor, Object returnVal) {
        if (thiz == null) {
            return;
        }
        try {
            if (isPreparedExecute(thiz, methodName, descriptor) ||
                    isStatementExecute(thiz, methodName, descriptor) ||
                    (thiz instanceof Statement && AnnotationHandler.isTargetMethod(methodName, descriptor, executeBatchName, executeBatchSig))) {
                popTiming();
            } else
            if (isPrepareMethod(thiz, methodName, descriptor)) {
                // Remember the SQL String for the returned statement
                String sql = (String) sqlStack.pop();
                // Links the new statement to its SQL so later no-arg executes and executeBatch can
                // describe it.
                sqlByStatement.put(returnVal, sql);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // catch any exceptions from unbalanced stacks
        }
    }

    /**
     * A timed call that throws still pops its entry to keep the stack balanced, but it pops
     * timingStack directly, so nothing is recorded for the failed call.
     */
    public void interceptionExceptionExit(Object thiz, String className, String methodName, String descriptor, Throwable t) {
        if (thiz == null) {
            return;
        }
        try {
            if (isPreparedExecute(thiz, methodName, descriptor) || isStatementExecute(thiz, methodName, descriptor) ||
                    (thiz instanceof Statement && AnnotationHandler.isTargetMethod(methodName, descriptor, executeBatchName, executeBatchSig))) {
                // remove timing record because unbalanced
                timingStack.pop();
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // catch any exceptions from unbalanced stacks
        }
    }

    private void beginStatement(String sql) {
        pushTiming(sql, 1);
    }

    /**
     * With CPU recording off, a null placeholder is pushed so exits still pop the same depth;
     * popTiming skips nulls.
     */
    private void pushTiming(String sql, int count) {
        if (Agent.isCpuRecording()) {
            SqlPayloadInfo spi = new SqlPayloadInfo(sql, count);
            AnnotationHandler.fillAnnotationInfo(spi, true);
            timingStack.push(spi);
        } else {
            timingStack.push(null);
        }
    }

    /**
     * Records only when the stack becomes empty, that is, for the outermost timed call on this
     * thread. If one intercepted execute calls another, the inner pop leaves one entry and is
     * dropped, and only the outer call is timed and added.
     */
    private void popTiming() {
        SqlPayloadInfo spi = (SqlPayloadInfo)timingStack.pop();
        if (spi != null && timingStack.isEmpty()) {
            AnnotationHandler.calculateTime(spi);
            AnnotationHandler.addAnnotation(spi, true);
        }
    }

    /**
     * True only for Statement overloads whose first argument is the SQL, so args[0] in
     * interceptionEnter is that SQL.
     */
    private boolean isStatementExecute(Object thiz, String methodName, String descriptor) {
        return thiz instanceof Statement && (
                AnnotationHandler.isTargetMethod(methodName, descriptor, executeQueryName, executeQueryStrSig) ||
                (executeUpdateName.equals(methodName) &&
                        (executeUpdateStrSig.equals(descriptor) ||
                                executeUpdateStrIntSig.equals(descriptor) ||
                                executeUpdateStrIntArraySig.equals(descriptor) ||
                                executeUpdateStrStringArraySig.equals(descriptor))) ||
                (executeName.equals(methodName) &&
                        (executeStrSig.equals(descriptor) ||
                                executeStrIntSig.equals(descriptor) ||
                                executeStrIntArraySig.equals(descriptor) ||
                                executeStrStringArraySig.equals(descriptor))));
    }

    private boolean isPreparedExecute(Object thiz, String methodName, String descriptor) {
        return thiz instanceof PreparedStatement && (
                AnnotationHandler.isTargetMethod(methodName, descriptor, executeQueryNoArgName, resultSetSig) ||
                AnnotationHandler.isTargetMethod(methodName, descriptor, executeUpdateNoArgName, intSig) ||
                AnnotationHandler.isTargetMethod(methodName, descriptor, executeNoArgName, booleanSig));
    }

    /**
     * Only Connection receivers count, and only the overloads that take SQL as their first
     * argument.
     */
    private boolean isPrepareMethod(Object thiz, String methodName, String descriptor) {
        if (thiz instanceof Connection) {
            if (prepareStatementName.equals(methodName)) {
                return prepareStatementStrSig.equals(descriptor) ||
                        prepareStatementStrIntSig.equals(descriptor) ||
                        prepareStatementStrIntArraySig.equals(descriptor) ||
                        prepareStatementStrIntIntSig.equals(descriptor) ||
                        prepareStatementStrIntIntIntSig.equals(descriptor) ||
                        prepareStatementStrStringArraySig.equals(descriptor);
            } else if (prepareCallName.equals(methodName)) {
                return callableStrSig.equals(descriptor) ||
                        callableStrIntIntSig.equals(descriptor) ||
                        callableStrIntIntIntSig.equals(descriptor);
            }
        }
        return false;
    }

   /**
    * Creates and registers an empty state on first use so addBatch can change it in place.
    */
   private BatchState getBatchState(Object target) {
       BatchState state = (BatchState) batchByStatement.get(target);
       if (state == null) {
           state = new BatchState();
           batchByStatement.put(target, state);
       }
       return state;
   }

    /**
     * Statements not created through an intercepted prepare call are described as "<unknown>".
     */
    private String getSqlText(Object thiz) {
        String sql = (String) sqlByStatement.get(thiz);
        if (sql == null) {
            sql = "<unknown>";
        }
        return sql;
    }

    /**
     * batchCount counts parameterless addBatch calls; batchSql joins the string addBatch
     * arguments.
     */
    private static class BatchState {

        int batchCount;
        String batchSql;
    }

    /**
     * Payload pushed for each timed call; count is the inherited field, set from the batch size.
     */
    private static class SqlPayloadInfo extends BasePayloadInfo {

        private String sql;

        public SqlPayloadInfo(String sql) {
            this.sql = sql;
        }

        public SqlPayloadInfo(String sql, int count) {
            this(sql);
            this.count = count;
        }

        public String getDescription() {
            // A null SQL argument is shown as "[null]".
            return sql == null ? "[null]" : sql;
        }

        public int getType() {
            return TYPE_SQL;
        }
    }
}
