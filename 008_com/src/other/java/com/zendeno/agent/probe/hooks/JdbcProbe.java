/*
 * Records JDBC activity: connections opened through drivers and data sources, connections closed,
 * and each statement, prepared statement or batch execution with its SQL text, its timing and,
 * optionally, its bound parameter values. Each hooked call enters through interceptionEnter and
 * leaves through interceptionExit or interceptionExceptionExit, which route it by method name,
 * descriptor, owner and receiver type. SQL from prepareStatement/prepareCall is pushed on a
 * per-thread stack on entry and popped on exit, where it is mapped to the returned statement.
 * Setter and addBatch calls fill identity maps keyed by the statement object. Execute calls open
 * and close a per-thread ConnectionState whose depth counter makes nested executes produce a
 * single event and a single telemetry sample.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ConfigScope;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.EntryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.collections.SynchronizedIdentityMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.ThreadLocalStack;
import com.zendeno.api.agent.probe.Unit;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * Shared between threads: the identity maps are wrapped with Collections.synchronizedMap, while
 * the pending JNDI name, the prepare SQL stack and the statement nesting state are kept per
 * thread.
 */
public class JdbcProbe extends BaseProbe implements TelemetryProbe
{
    /**
     * These kinds are passed as the custom event type and the custom state kind, and they follow
     * the order of customTypeNames in getMetaData: 0 is "Statement execution", 1 is "Prepared
     * statement execution", 2 is "Batch execution".
     */
    private static final int STATEMENT_KIND = 0;
    private static final int PREPARED_KIND = 1;
    private static final int BATCH_KIND = 2;

    public static final String SET_NULL_METHOD = "setNull";
    /**
     * Any intercepted method whose name starts with this prefix is treated as a parameter setter,
     * so it is consumed by recordSetParameter on entry and skipped on exit. The setUrl hook is the
     * exception, because the owner checks for the data source class run before the prefix checks.
     */
    public static final String SET_PREFIX = "set";

    private static final String EXECUTE_QUERY_NAME = "executeQuery";
    /**
     * Descriptors are JVM method descriptors, so an overload matches only when both the name and
     * the full argument and return signature are equal.
     */
    private static final String EXECUTE_QUERY_STRING_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

    private static final String EXECUTE_UPDATE_NAME = "executeUpdate";
    private static final String EXECUTE_UPDATE_STRING_DESC = "(Ljava/lang/String;)I";
    private static final String EXECUTE_UPDATE_STRING_INT_DESC = "(Ljava/lang/String;I)I";
    private static final String EXECUTE_UPDATE_STRING_INTS_DESC = "(Ljava/lang/String;[I)I";
    private static final String EXECUTE_UPDATE_STRING_STRINGS_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";

    private static final String EXECUTE_NAME = "execute";
    private static final String EXECUTE_STRING_DESC = "(Ljava/lang/String;)Z";
    private static final String EXECUTE_STRING_INT_DESC = "(Ljava/lang/String;I)Z";
    private static final String EXECUTE_STRING_INTS_DESC = "(Ljava/lang/String;[I)Z";
    private static final String EXECUTE_STRING_STRINGS_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";

    private static final String ADD_BATCH_NAME = "addBatch";
    private static final String ADD_BATCH_STRING_DESC = "(Ljava/lang/String;)V";

    final static String EXECUTE_BATCH_NAME = "executeBatch";
    final static String EXECUTE_BATCH_DESC = "()[I";

    private static final String CLEAR_BATCH_NAME = "clearBatch";
    private static final String VOID_DESC = "()V";

    private static final String ADD_BATCH_NO_ARG_NAME = "addBatch";
    private static final String ADD_BATCH_NO_ARG_DESC = "()V";

    private static final String EXECUTE_QUERY_NO_ARG_NAME = "executeQuery";
    private static final String RESULT_SET_NO_ARG_DESC = "()Ljava/sql/ResultSet;";

    private static final String EXECUTE_UPDATE_NO_ARG_NAME = "executeUpdate";
    private static final String INT_NO_ARG_DESC = "()I";

    private static final String EXECUTE_NO_ARG_NAME = "execute";
    private static final String BOOLEAN_NO_ARG_DESC = "()Z";

    private static final String PREPARE_STATEMENT_NAME = "prepareStatement";
    private static final String PREPARE_STATEMENT_STRING_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INTS_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_STRING_STRINGS_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String CLOSE_NAME = "close";
    private static final String CLOSE_DESC = "()V";

    private static final String PREPARE_CALL_NAME = "prepareCall";
    private static final String PREPARE_CALL_STRING_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
    private static final String PREPARE_CALL_STRING_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
    private static final String PREPARE_CALL_STRING_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

    private static final String CONNECT_NAME = "connect";
    private static final String CONNECT_DESC = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";

    private static final String GET_CONNECTION_NAME = "getConnection";
    private static final String GET_CONNECTION_STRINGS_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;";
    private static final String GET_CONNECTION_NO_ARG_DESC = "()Ljava/sql/Connection;";

    /**
     * Owner names use the slash-separated internal class form, because they are compared directly
     * with the owner argument the interceptor receives.
     */
    private static final String INITIAL_CONTEXT_CLASS = "javax/naming/InitialContext";
    private static final String LOOKUP_NAME = "lookup";
    private static final String LOOKUP_DESC = "(Ljava/lang/String;)Ljava/lang/Object;";

    private static final String BASIC_DATA_SOURCE_CLASS = "org/apache/commons/dbcp/BasicDataSource";
    private static final String SET_URL_NAME = "setUrl";
    private static final String SET_URL_DESC = "(Ljava/lang/String;)V";

    /**
     * Used as the SQL text when a prepared statement is executed but its creation was never seen
     * by the prepare hooks, so statementSql has no entry for it.
     */
    private static final String UNKNOWN_SQL = "<unknown>";

    /**
     * Orders the keys of each per-statement parameter map, so the logged text lists parameters in
     * the order the comparator defines rather than in the order they were bound.
     */
    private static final Comparator PARAM_ORDER = new KClosure();

    /**
     * Returned by appendParamLog when it has neither a map nor a buffer; callers only append its
     * contents to another buffer, and it must not be written to because it is shared.
     */
    private static final StringBuffer EMPTY_BUFFER = new StringBuffer();

    /**
     * Holds the current thread's ConnectionState, which is reached through currentState().
     */
    private ThreadLocal connectionState = new KClosure2(this);

    /**
     * Stack rather than a single slot, so a prepare call that runs inside another intercepted
     * prepare call on the same thread pops its own SQL first and the outer call still gets its own
     * text.
     */
    private ThreadLocalStack sqlStack = new ThreadLocalStack();

    /**
     * Maps each statement returned by a hooked prepare method to its SQL; the key is the statement
     * object's identity, not its equals.
     */
    private Map statementSql = Collections.synchronizedMap(new SynchronizedIdentityMap());
    /**
     * Statement to its sorted map of parameter index to logged text; entries are created on the
     * first logged setter call and are overwritten when the same index is set again.
     */
    private Map paramLogs = Collections.synchronizedMap(new SynchronizedIdentityMap());
    /**
     * Statement to its pending BatchInfo; it is created lazily by getBatch and removed on
     * clearBatch, on executeBatch completion in endStatement, or when executeBatch throws.
     */
    private Map batches = Collections.synchronizedMap(new SynchronizedIdentityMap());
    /**
     * Connection to an open event created without state, held until the first statement on that
     * connection finishes in endStatement.
     */
    private Map openEvents = Collections.synchronizedMap(new SynchronizedIdentityMap());
    /**
     * Data source object to the String captured from its JNDI lookup or its setUrl call.
     */
    private Map dataSourceUrls = Collections.synchronizedMap(new SynchronizedIdentityMap());

    /**
     * Number of statements since the last fillTelemetryData call; a batch adds its entry count,
     * not 1.
     */
    private int statementCount;
    /**
     * Sum of statement times since the last fillTelemetryData call, with each time truncated to
     * int before it is added.
     */
    private int totalTime;

    /**
     * Carries the first String argument of a lookup or setUrl call from its entry hook to its exit
     * hook on the same thread; the exit hook resets it to null.
     */
    private ThreadLocal pendingJndiName = new ThreadLocal();

    /**
     * Set from the configuration; when false, setter calls are still consumed but nothing is
     * recorded for them and no parameter text is appended to event descriptions.
     */
    private boolean logParameters;

    /**
     * Builds the list of hooked methods as name/descriptor pairs, filled in sequence through the
     * running index. Entries built with three arguments also name an owner class (the JNDI lookup
     * and the data source setUrl). The two-argument entries carry no owner, so the handlers filter
     * them with instanceof checks on the receiver.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        int i = 0;
        InterceptionMethod[] result = new InterceptionMethod[96];
        result[i++] = new InterceptionMethod(CONNECT_NAME, CONNECT_DESC);
        result[i++] = new InterceptionMethod(GET_CONNECTION_NAME, GET_CONNECTION_STRINGS_DESC);
        result[i++] = new InterceptionMethod(GET_CONNECTION_NAME, GET_CONNECTION_NO_ARG_DESC);

        result[i++] = new InterceptionMethod(INITIAL_CONTEXT_CLASS, LOOKUP_NAME, LOOKUP_DESC);
        result[i++] = new InterceptionMethod(BASIC_DATA_SOURCE_CLASS, SET_URL_NAME, SET_URL_DESC);

        result[i++] = new InterceptionMethod(CLOSE_NAME, CLOSE_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_QUERY_NAME, EXECUTE_QUERY_STRING_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_UPDATE_NAME, EXECUTE_UPDATE_STRING_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_UPDATE_NAME, EXECUTE_UPDATE_STRING_INT_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_UPDATE_NAME, EXECUTE_UPDATE_STRING_INTS_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_UPDATE_NAME, EXECUTE_UPDATE_STRING_STRINGS_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_NAME, EXECUTE_STRING_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_NAME, EXECUTE_STRING_INT_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_NAME, EXECUTE_STRING_INTS_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_NAME, EXECUTE_STRING_STRINGS_DESC);
        result[i++] = new InterceptionMethod(ADD_BATCH_NAME, ADD_BATCH_STRING_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_BATCH_NAME, EXECUTE_BATCH_DESC);
        result[i++] = new InterceptionMethod(CLEAR_BATCH_NAME, VOID_DESC);

        result[i++] = new InterceptionMethod(EXECUTE_QUERY_NO_ARG_NAME, RESULT_SET_NO_ARG_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_UPDATE_NO_ARG_NAME, INT_NO_ARG_DESC);
        result[i++] = new InterceptionMethod(EXECUTE_NO_ARG_NAME, BOOLEAN_NO_ARG_DESC);
        result[i++] = new InterceptionMethod(ADD_BATCH_NO_ARG_NAME, ADD_BATCH_NO_ARG_DESC);

        result[i++] = new InterceptionMethod(PREPARE_STATEMENT_NAME, PREPARE_STATEMENT_STRING_DESC);
        result[i++] = new InterceptionMethod(PREPARE_STATEMENT_NAME, PREPARE_STATEMENT_STRING_INT_DESC);
        result[i++] = new InterceptionMethod(PREPARE_STATEMENT_NAME, PREPARE_STATEMENT_STRING_INTS_DESC);
        result[i++] = new InterceptionMethod(PREPARE_STATEMENT_NAME, PREPARE_STATEMENT_STRING_INT_INT_DESC);
        result[i++] = new InterceptionMethod(PREPARE_STATEMENT_NAME, PREPARE_STATEMENT_STRING_INT_INT_INT_DESC);
        result[i++] = new InterceptionMethod(PREPARE_STATEMENT_NAME, PREPARE_STATEMENT_STRING_STRINGS_DESC);

        result[i++] = new InterceptionMethod(PREPARE_CALL_NAME, PREPARE_CALL_STRING_DESC);
        result[i++] = new InterceptionMethod(PREPARE_CALL_NAME, PREPARE_CALL_STRING_INT_INT_DESC);
        result[i++] = new InterceptionMethod(PREPARE_CALL_NAME, PREPARE_CALL_STRING_INT_INT_INT_DESC);

        // Index-based setters; these are the only form recordSetParameter logs, because it needs
        // an Integer first argument.
        result[i++] = new InterceptionMethod("setBoolean", "(IZ)V");
        result[i++] = new InterceptionMethod("setByte", "(IB)V");
        result[i++] = new InterceptionMethod("setShort", "(IS)V");
        result[i++] = new InterceptionMethod("setInt", "(II)V");
        result[i++] = new InterceptionMethod("setLong", "(IJ)V");
        result[i++] = new InterceptionMethod("setFloat", "(IF)V");
        result[i++] = new InterceptionMethod("setDouble", "(ID)V");
        result[i++] = new InterceptionMethod("setBigDecimal", "(ILjava/math/BigDecimal;)V");
        result[i++] = new InterceptionMethod("setString", "(ILjava/lang/String;)V");
        result[i++] = new InterceptionMethod("setDate", "(ILjava/sql/Date;)V");
        result[i++] = new InterceptionMethod("setTime", "(ILjava/sql/Time;)V");
        result[i++] = new InterceptionMethod("setTimestamp", "(ILjava/sql/Timestamp;)V");
        result[i++] = new InterceptionMethod("setObject", "(ILjava/lang/Object;)V");
        result[i++] = new InterceptionMethod("setObject", "(ILjava/lang/Object;I)V");
        result[i++] = new InterceptionMethod("setObject", "(ILjava/lang/Object;II)V");
        result[i++] = new InterceptionMethod("setURL", "(ILjava/net/URL;)V");
        result[i++] = new InterceptionMethod("setRowId", "(ILjava/sql/RowId;)V");
        result[i++] = new InterceptionMethod("setNString", "(ILjava/lang/String;)V");
        result[i++] = new InterceptionMethod("setSQLXML", "(ILjava/sql/SQLXML;)V");

        result[i++] = new InterceptionMethod("setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V");
        result[i++] = new InterceptionMethod("setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V");
        result[i++] = new InterceptionMethod("setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V");

        result[i++] = new InterceptionMethod(SET_NULL_METHOD, "(II)V");
        result[i++] = new InterceptionMethod(SET_NULL_METHOD, "(IILjava/lang/String;)V");

        // Stream and reader setters are logged as "<stream>", and the stream itself is never read.
        result[i++] = new InterceptionMethod("setAsciiStream", "(ILjava/io/InputStream;)V");
        result[i++] = new InterceptionMethod("setAsciiStream", "(ILjava/io/InputStream;I)V");
        result[i++] = new InterceptionMethod("setAsciiStream", "(ILjava/io/InputStream;J)V");
        result[i++] = new InterceptionMethod("setCharacterStream", "(ILjava/io/Reader;)V");
        result[i++] = new InterceptionMethod("setCharacterStream", "(ILjava/io/Reader;I)V");
        result[i++] = new InterceptionMethod("setCharacterStream", "(ILjava/io/Reader;J)V");
        result[i++] = new InterceptionMethod("setNCharacterStream", "(ILjava/io/Reader;)V");
        result[i++] = new InterceptionMethod("setNCharacterStream", "(ILjava/io/Reader;J)V");
        result[i++] = new InterceptionMethod("setUnicodeStream", "(ILjava/io/InputStream;I)V");

        // Name-based setters with a String first argument are still consumed by
        // recordSetParameter, but they fail its Integer check, so their values are never logged.
        result[i++] = new InterceptionMethod("setBoolean", "(Ljava/lang/String;Z)V");
        result[i++] = new InterceptionMethod("setByte", "(Ljava/lang/String;B)V");
        result[i++] = new InterceptionMethod("setShort", "(Ljava/lang/String;S)V");
        result[i++] = new InterceptionMethod("setInt", "(Ljava/lang/String;I)V");
        result[i++] = new InterceptionMethod("setLong", "(Ljava/lang/String;J)V");
        result[i++] = new InterceptionMethod("setFloat", "(Ljava/lang/String;F)V");
        result[i++] = new InterceptionMethod("setDouble", "(Ljava/lang/String;D)V");
        result[i++] = new InterceptionMethod("setBigDecimal", "(Ljava/lang/String;Ljava/math/BigDecimal;)V");
        result[i++] = new InterceptionMethod("setString", "(Ljava/lang/String;Ljava/lang/String;)V");
        result[i++] = new InterceptionMethod("setDate", "(Ljava/lang/String;Ljava/sql/Date;)V");
        result[i++] = new InterceptionMethod("setTime", "(Ljava/lang/String;Ljava/sql/Time;)V");
        result[i++] = new InterceptionMethod("setTimestamp", "(Ljava/lang/String;Ljava/sql/Timestamp;)V");
        result[i++] = new InterceptionMethod("setObject", "(Ljava/lang/String;Ljava/lang/Object;)V");
        result[i++] = new InterceptionMethod("setObject", "(Ljava/lang/String;Ljava/lang/Object;I)V");
        result[i++] = new InterceptionMethod("setObject", "(Ljava/lang/String;Ljava/lang/Object;II)V");
        result[i++] = new InterceptionMethod("setURL", "(Ljava/lang/String;Ljava/net/URL;)V");
        result[i++] = new InterceptionMethod("setRowId", "(Ljava/lang/String;Ljava/sql/RowId;)V");
        result[i++] = new InterceptionMethod("setNString", "(Ljava/lang/String;Ljava/lang/String;)V");
        result[i++] = new InterceptionMethod("setSQLXML", "(Ljava/lang/String;Ljava/sql/SQLXML;)V");

        result[i++] = new InterceptionMethod("setDate", "(Ljava/lang/String;Ljava/sql/Date;Ljava/util/Calendar;)V");
        result[i++] = new InterceptionMethod("setTime", "(Ljava/lang/String;Ljava/sql/Time;Ljava/util/Calendar;)V");
        result[i++] = new InterceptionMethod("setTimestamp", "(Ljava/lang/String;Ljava/sql/Timestamp;Ljava/util/Calendar;)V");

        result[i++] = new InterceptionMethod(SET_NULL_METHOD, "(Ljava/lang/String;I)V");
        result[i++] = new InterceptionMethod(SET_NULL_METHOD, "(Ljava/lang/String;ILjava/lang/String;)V");

        result[i++] = new InterceptionMethod("setAsciiStream", "(Ljava/lang/String;Ljava/io/InputStream;)V");
        result[i++] = new InterceptionMethod("setAsciiStream", "(Ljava/lang/String;Ljava/io/InputStream;I)V");
        result[i++] = new InterceptionMethod("setAsciiStream", "(Ljava/lang/String;Ljava/io/InputStream;J)V");
        result[i++] = new InterceptionMethod("setCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;)V");
        result[i++] = new InterceptionMethod("setCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;I)V");
        result[i++] = new InterceptionMethod("setCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;J)V");
        result[i++] = new InterceptionMethod("setNCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;)V");
        result[i++] = new InterceptionMethod("setNCharacterStream", "(Ljava/lang/String;Ljava/io/Reader;J)V");

        return result;
    }

    /**
     * The config must be a ProbeSettings, or the cast throws ClassCastException; scope and isInit
     * do not change the result.
     */
    public void setConfiguration(ProbeConfig config, ConfigScope scope, boolean isInit)
    {
        ProbeSettings probeSettings = (ProbeSettings)config;
        logParameters = probeSettings.isLogParameters();
    }

    /**
     * Slot 0 gets the statement count and slot 1 the integer average time, and both counters are
     * then reset, so every call reports only the interval since the previous call. Example:
     * totalTime 900 over statementCount 3 gives an average of 300. With no statements, the average
     * is 0 and there is no division.
     */
    public void fillTelemetryData(ProbeContext context, int[] telemetryData)
    {
        telemetryData[0] = statementCount;
        if (statementCount > 0)
        {
            telemetryData[1] = totalTime / statementCount;
        }
        else
        {
            telemetryData[1] = 0;
        }
        statementCount = 0;
        totalTime = 0;
    }

    public ProbeMetaData getMetaData()
    {
        // Declares the payload, event, telemetry and control-object view features this probe
        // supplies.
        ProbeMetaData result = ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(true)
                .controlObjectView(true);
        result.openTypeName("Connection opened").closeTypeName("Connection closed");
        result.customTypeNames(new String[]{"Statement execution", "Prepared statement execution", "Batch execution"});
        // The two custom telemetry entries correspond, in order, to slots 0 and 1 filled by
        // fillTelemetryData.
        result.addCustomTelemetry("Executed Statements", Unit.PLAIN, 1f);
        result.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1f);
        result.addOpenControlObjectTelemetry("Recorded Open Connections");
        return result;
    }

    /**
     * Entry hook. Once recording is active, the order of checks decides routing: close first, then
     * connect and getConnection (left for the exit hook, where the connection exists), the null
     * receiver check, the owner-specific JNDI and data source hooks, the setters, and finally the
     * execute, prepare and batch dispatch. Any Throwable is swallowed so that the instrumented
     * JDBC call itself is not disturbed.
     */
    public void interceptionEnter(InterceptorContext context, Object object, Class clazz, String owner, String method, String desc, Object[] args)
    {
        if (!context.isRecording())
        {
            return;
        }
        try
        {
            ProbeInterceptorContext mainContext = (ProbeInterceptorContext)context;
            // Checked before the null receiver check; only a Connection receiver yields a close
            // event, and other close calls (statements, result sets) just return.
            boolean isClose = AnnotationHandler.isTargetMethod(method, desc, CLOSE_NAME, CLOSE_DESC);
            if (isClose)
            {
                if (mainContext.isRecordingEvents())
                {
                    if (object instanceof Connection)
                    {
                        ProbeEvent event = mainContext.createCloseEventForState(object);
                        // The close event is added only when its control object id is nonzero.
                        if (event.getControlObjectId() != 0)
                        {
                            mainContext.addEvent(event);
                        }
                    }
                }
                return;
            }

            if (CONNECT_NAME.equals(method) || GET_CONNECTION_NAME.equals(method))
            {
                return;
            }

            if (object == null)
            {
                return;
            }

            // Only the first argument is kept, and only when it is a String; for lookup that is
            // the name being looked up, and for setUrl it is the URL.
            if (INITIAL_CONTEXT_CLASS.equals(owner) || BASIC_DATA_SOURCE_CLASS.equals(owner))
            {
                if (args != null)
                {
                    if (args.length > 0)
                    {
                        if (args[0] instanceof String)
                        {
                            pendingJndiName.set(args[0]);
                        }
                    }
                }
                return;
            }

            // Returns true for every method whose name starts with "set", whether or not it logged
            // anything, so setters never reach the execute checks below.
            if (recordSetParameter(mainContext, method, object, args))
            {
                return;
            }

            // A no-argument execute on a PreparedStatement takes its SQL from what was recorded at
            // prepare time, which falls back to "<unknown>". A String-argument execute on any
            // Statement takes its SQL from args[0].
            if (isPreparedExecute(object, method, desc))
            {
                String sql = getStatementSql(object);
                beginStatement(mainContext, sql, object, PREPARED_KIND);
            }
            else if (isStatementExecute(object, method, desc))
            {
                String sql = (String)args[0];
                beginStatement(mainContext, sql, object, STATEMENT_KIND);
            }
            else if (isPrepareMethod(object, method, desc))
            {
                // The matching pop happens in interceptionExit, which then maps the returned
                // statement to this SQL.
                sqlStack.push(args[0]);
            }
            else if (object instanceof Statement)
            {
                if (AnnotationHandler.isTargetMethod(method, desc, ADD_BATCH_NAME, ADD_BATCH_STRING_DESC))
                {
                    // addBatch(String) extends only the batch SQL and does not call addEntry.
                    // Example: "INSERT A" followed by "INSERT B" gives "INSERT A; INSERT B".
                    BatchInfo batchInfo = getBatch(object);
                    if (batchInfo.sql == null)
                    {
                        batchInfo.sql = (String)args[0];
                    }
                    else
                    {
                        batchInfo.sql = new StringBuffer().append(batchInfo.sql).append("; ").append(args[0]).toString();
                    }
                }
                else if (AnnotationHandler.isTargetMethod(method, desc, ADD_BATCH_NO_ARG_NAME, ADD_BATCH_NO_ARG_DESC))
                {
                    BatchInfo batchInfo = getBatch(object);
                    // Counts one batch entry. When parameters are logged and events are recorded,
                    // it also appends the statement's current parameter map, which getParamLog may
                    // return as null; addEntry treats null as "no text". The map is not cleared,
                    // so each entry shows the latest value bound to each index.
                    batchInfo.addEntry(logParameters && mainContext.isRecordingEvents() ? getParamLog(object, false) : null);
                }
                else if (AnnotationHandler.isTargetMethod(method, desc, CLEAR_BATCH_NAME, VOID_DESC))
                {
                    batches.remove(object);
                }
                else if (AnnotationHandler.isTargetMethod(method, desc, EXECUTE_BATCH_NAME, EXECUTE_BATCH_DESC))
                {
                    // Begins with empty SQL; endStatement replaces the description with the batch
                    // SQL or the prepared SQL.
                    beginStatement(mainContext, "", object, BATCH_KIND);
                }
            }
        }
        catch (Throwable t)
        {
            // Errors are silent unless the zendeno.debugJdbc system property is true.
            if (Boolean.getBoolean("zendeno.debugJdbc"))
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Formats a parameter map as " [k: v; k: v]" and appends it to buffer, creating the buffer if
     * needed. Example: {1=5, 2=abc} gives " [1: 5; 2: abc]". A null map appends nothing and
     * returns the given buffer, or the shared EMPTY_BUFFER when none was given.
     */
    private static StringBuffer appendParamLog(SortedMap map, StringBuffer buffer)
    {
        if (map == null)
        {
            if (buffer == null)
            {
                return EMPTY_BUFFER;
            }
            return buffer;
        }
        if (buffer == null)
        {
            buffer = new StringBuffer();
        }
        buffer.append(" [");
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            buffer.append(entry.getKey()).append(": ").append(entry.getValue());
            if (iterator.hasNext())
            {
                buffer.append("; ");
            }
        }
        buffer.append("]");
        return buffer;
    }

    /**
     * Returns the statement's parameter map, or null when it is absent and createIfNotPreset is
     * false; with true, it creates and stores an empty map ordered by PARAM_ORDER.
     */
    private SortedMap getParamLog(Object object, boolean createIfNotPreset)
    {
        SortedMap map = (SortedMap)paramLogs.get(object);
        if (map == null && createIfNotPreset)
        {
            map = new TreeMap(PARAM_ORDER);
            paramLogs.put(object, map);
        }
        return map;
    }

    /**
     * Logs one bound value when parameter logging is on, the receiver is a PreparedStatement,
     * there are at least two arguments and the first is an Integer index. setNull and null values
     * are logged as "<null>", stream setters as "<stream>", and a toString failure as "<exception
     * in toString>". The return value only says whether the method name is a setter.
     */
    private boolean recordSetParameter(InterceptorContext context, String method, Object object, Object[] args)
    {
        if (method.startsWith(SET_PREFIX))
        {
            if (logParameters && context.isRecording())
            {
                if (object instanceof PreparedStatement && args != null && args.length > 1
                        && args[0] instanceof Integer)
                {
                    if (!method.equals(SET_NULL_METHOD) && args[1] != null)
                    {
                        if (method.endsWith("Stream"))
                        {
                            getParamLog(object, true).put(args[0], "<stream>");
                        }
                        else
                        {
                            String desc;
                            try
                            {
                                desc = args[1].toString();
                            }
                            catch (Throwable t)
                            {
                                desc = "<exception in toString>";
                            }
                            getParamLog(object, true).put(args[0], desc);
                        }
                    }
                    else
                    {
                        getParamLog(object, true).put(args[0], "<null>");
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles connection-producing calls on exit. Driver.connect records an open event tied to the
     * connection right away, while DataSource.getConnection records one that is deferred. Any
     * getConnection returns true even when no event is recorded, for example with a null receiver,
     * so the caller stops its routing there.
     */
    private boolean recordConnect(String method, Object object, Object result)
    {
        if (method.equals(CONNECT_NAME) && object instanceof Driver)
        {
            recordOpenEvent(result, true);
            return true;
        }
        if (GET_CONNECTION_NAME.equals(method))
        {
            if (object instanceof DataSource)
            {
                recordOpenEvent(result, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the result is a Connection and events are being recorded. The URL comes
     * from the connection metadata and stays null if that call throws. No new open event is made
     * when one is already described for the same connection object, so the same connection
     * returned again is recorded only once.
     */
    private void recordOpenEvent(Object connection, boolean recordWithState)
    {
        if (connection instanceof Connection && contextImpl.isRecordingEvents())
        {
            String desc = null;
            try
            {
                desc = ((Connection)connection).getMetaData().getURL();
            }
            catch (Throwable t)
            {
                // do nothing here
            }
            if (contextImpl.getOpenEventDescription(connection) == null)
            {
                if (recordWithState)
                {
                    final ProbeEvent openEvent = contextImpl.createOpenEvent(desc, connection);
                    contextImpl.addEvent(openEvent);
                }
                else
                {
                    // added once the first statement on this connection has been executed
                    ProbeEvent openEvent = contextImpl.createOpenEventWithoutState(desc);
                    openEvents.put(connection, openEvent);
                }
            }
        }
    }

    /**
     * Exit hook. Unlike the entry hook, it does not check isRecording first, so connection
     * results, JNDI results and prepare SQL are captured even while recording is off; statement
     * ends then rely on the state left by beginStatement.
     */
    public void interceptionExit(InterceptorContext context, Object object, Class clazz, String owner, String method, String desc, Object result)
    {
        try
        {
            if (AnnotationHandler.isTargetMethod(method, desc, CLOSE_NAME, CLOSE_DESC))
            {
                return;
            }

            if (recordConnect(method, object, result))
            {
                return;
            }

            if (object == null)
            {
                return;
            }

            // lookup results are mapped only when they are DataSource instances. The pending name
            // is cleared in every case, so a stale name cannot attach to a later call.
            if (INITIAL_CONTEXT_CLASS.equals(owner))
            {
                Object jndiName = pendingJndiName.get();
                if (result instanceof DataSource)
                {
                    if (jndiName instanceof String)
                    {
                        dataSourceUrls.put(result, jndiName);
                    }
                }
                pendingJndiName.set(null);
                return;
            }

            // For setUrl, the mapped key is the receiving data source itself, since the method
            // returns nothing.
            if (BASIC_DATA_SOURCE_CLASS.equals(owner))
            {
                Object jndiName = pendingJndiName.get();
                if (jndiName instanceof String)
                {
                    dataSourceUrls.put(object, jndiName);
                }
                pendingJndiName.set(null);
                return;
            }

            if (method.startsWith(SET_PREFIX))
            {
                return;
            }

            try
            {
                if (isPreparedExecute(object, method, desc))
                {
                    endStatement(context, object, PREPARED_KIND);
                }
                else if (isStatementExecute(object, method, desc))
                {
                    endStatement(context, object, STATEMENT_KIND);
                }
                else if (object instanceof Statement &&
                        AnnotationHandler.isTargetMethod(method, desc, EXECUTE_BATCH_NAME, EXECUTE_BATCH_DESC))
                {
                    endStatement(context, object, BATCH_KIND);
                }
                else if (isPrepareMethod(object, method, desc))
                {
                    // Pops the SQL pushed on entry and keys it by the statement the prepare method
                    // returned.
                    String sql = (String)sqlStack.pop();
                    statementSql.put(result, sql);
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }
        catch (Throwable t)
        {
            if (Boolean.getBoolean("zendeno.debugJdbc"))
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Exception exit. A failing executeBatch drops its BatchInfo. A failing execute undoes the
     * depth increment from beginStatement without creating an event, and marks the statement's
     * connection state as opaque; failure to get the connection is ignored.
     */
    public void interceptionExceptionExit(InterceptorContext context, Object object, Class clazz, String owner, String method, String desc, Throwable throwable)
    {
        try
        {
            if (AnnotationHandler.isTargetMethod(method, desc, CLOSE_NAME, CLOSE_DESC))
            {
                return;
            }

            if (CONNECT_NAME.equals(method) || method.equals(GET_CONNECTION_NAME))
            {
                return;
            }

            if (object == null)
            {
                return;
            }

            if (method.startsWith(SET_PREFIX))
            {
                return;
            }

            try
            {
                if (AnnotationHandler.isTargetMethod(method, desc, EXECUTE_BATCH_NAME, EXECUTE_BATCH_DESC))
                {
                    batches.remove(object);
                }
                if (isPreparedExecute(object, method, desc) ||
                        isStatementExecute(object, method, desc))
                {
                    currentState().release();
                    if (object instanceof Statement)
                    {
                        try
                        {
                            Connection jdbcConnection = ((Statement)object).getConnection();
                            ((ProbeInterceptorContext)context).markStateOpaque(jdbcConnection);
                        }
                        catch (Throwable t)
                        {
                            // do nothing here
                        }
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }
        catch (Throwable t)
        {
            if (Boolean.getBoolean("zendeno.debugJdbc"))
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Starts timing on the current thread's ConnectionState. Only the outermost call (depth 0)
     * creates the payload, with a count of 1. A nested prepared execute only replaces an
     * "<unknown>" description with its own known SQL. The depth is incremented even when not
     * recording, so the later release stays balanced.
     */
    private void beginStatement(InterceptorContext context, String sql, Object object, int kind)
    {
        ConnectionState state = currentState();
        if (context.isRecording())
        {
            if (state.depth == 0)
            {
                state.payload = new StatementPayload(sql, 1);
                AnnotationHandler.fillAnnotationInfo(state.payload, true);
            }
            else
            {
                if (kind == PREPARED_KIND)
                {
                    if (!UNKNOWN_SQL.equals(sql))
                    {
                        if (state.payload != null)
                        {
                            if (UNKNOWN_SQL.equals(state.payload.getDescription()))
                            {
                                state.payload.setDescription(sql);
                            }
                        }
                    }
                }
            }
            // The connection is stored so endStatement can reuse it, and a custom state of this
            // kind is started for it; if getConnection throws, neither happens and the statement
            // is still counted.
            if (object instanceof Statement)
            {
                try
                {
                    Connection jdbcConnection = ((Statement)object).getConnection();
                    state.connection = jdbcConnection;
                    context.startCustomState(jdbcConnection, kind);
                }
                catch (Throwable e)
                {
                    // do nothing here
                }
            }
        }
        state.depth++;
    }

    private ConnectionState currentState()
    {
        return (ConnectionState)connectionState.get();
    }

    /**
     * Finishes the statement. Only at depth 1 with a payload does it compute the time, emit events
     * and update telemetry. At any other depth, or without a payload, it marks the connection
     * state opaque. In both cases it releases one level of depth.
     */
    private void endStatement(InterceptorContext context, Object object, int kind)
    {
        ProbeInterceptorContext mainContext = (ProbeInterceptorContext)context;
        ConnectionState state = currentState();
        StatementPayload payload = state.payload;
        if (payload != null && state.depth == 1)
        {
            payload.calculateTime();
            if (mainContext.isRecordingEvents())
            {
                Connection jdbcConnection = state.connection;
                // Falls back to asking the statement when beginStatement could not store the
                // connection.
                if (jdbcConnection == null)
                {
                    try
                    {
                        jdbcConnection = ((Statement)object).getConnection();
                    }
                    catch (Throwable e)
                    {
                        // do nothing here
                    }
                }
                BatchInfo batchInfo = null;
                // For a batch, the description becomes the concatenated addBatch(String) SQL, or
                // otherwise the prepared SQL. The count becomes the number of addBatch() entries.
                // Removing the BatchInfo starts the next batch empty.
                if (kind == BATCH_KIND)
                {
                    batchInfo = (BatchInfo)batches.remove(object);
                    if (batchInfo != null)
                    {
                        if (batchInfo.sql == null)
                        {
                            payload.setDescription(getStatementSql(object));
                        }
                        else
                        {
                            payload.setDescription(batchInfo.sql);
                        }
                        payload.setCount(batchInfo.count);
                    }
                }
                // A deferred open event from DataSource.getConnection is emitted here, before the
                // first statement event on that connection, after it is attached to the
                // connection's state.
                EntryEvent openEvent = (EntryEvent)openEvents.remove(jdbcConnection);
                if (openEvent != null)
                {
                    openEvent.setControlObject(mainContext.getState(jdbcConnection, true, false));
                    mainContext.addEvent(openEvent);
                }
                final ProbeEvent event = mainContext.createCustomEvent(payload, kind, jdbcConnection);
                // With parameter logging, the descriptor name becomes the SQL followed by the
                // parameter text. Example: "SELECT * FROM t WHERE id = ?" with {1=5} becomes
                // "SELECT * FROM t WHERE id = ? [1: 5]". A batch uses its accumulated entry text
                // and is left unchanged when no entry had parameters.
                if (logParameters)
                {
                    if (batchInfo != null)
                    {
                        if (batchInfo.paramText != null)
                        {
                            ((EntryEvent)event).setDescriptorName(new StringBuffer().append(payload.getDescription()).append(batchInfo.paramText).toString());
                        }
                    }
                    else
                    {
                        SortedMap paramMap = getParamLog(object, false);
                        StringBuffer paramText = appendParamLog(paramMap, null);
                        ((EntryEvent)event).setDescriptorName(new StringBuffer().append(payload.getDescription()).append(paramText).toString());
                    }
                }
                mainContext.processEvent(event, payload.getCount());
            }
            // Telemetry is updated whether or not events are recorded; a batch of three entries
            // adds 3 to statementCount but only one time sample.
            totalTime += (int)payload.getTime(4);
            ProbeState2.getInstance().record(payload, kind);
            mainContext.addPayloadInfo(payload);
            statementCount += payload.getCount();
        }
        else
        {
            try
            {
                Connection jdbcConnection = ((Statement)object).getConnection();
                mainContext.markStateOpaque(jdbcConnection);
            }
            catch (Throwable t)
            {
                // do nothing here
            }
        }
        state.release();
    }

    /**
     * True for a Statement receiver calling executeQuery, executeUpdate or execute with the SQL
     * String as first argument, in any of the listed overloads.
     */
    private boolean isStatementExecute(Object object, String method, String desc)
    {
        return object instanceof Statement &&
                (AnnotationHandler.isTargetMethod(method, desc, EXECUTE_QUERY_NAME, EXECUTE_QUERY_STRING_DESC) ||
                        EXECUTE_UPDATE_NAME.equals(method) &&
                                (EXECUTE_UPDATE_STRING_DESC.equals(desc) || EXECUTE_UPDATE_STRING_INT_DESC.equals(desc) ||
                                        EXECUTE_UPDATE_STRING_INTS_DESC.equals(desc) ||
                                        EXECUTE_UPDATE_STRING_STRINGS_DESC.equals(desc)) ||
                        EXECUTE_NAME.equals(method) &&
                                (EXECUTE_STRING_DESC.equals(desc) || EXECUTE_STRING_INT_DESC.equals(desc) ||
                                        EXECUTE_STRING_INTS_DESC.equals(desc) ||
                                        EXECUTE_STRING_STRINGS_DESC.equals(desc)));
    }

    /**
     * True for a PreparedStatement receiver calling the no-argument executeQuery, executeUpdate or
     * execute.
     */
    private boolean isPreparedExecute(Object object, String method, String desc)
    {
        return object instanceof PreparedStatement &&
                (AnnotationHandler.isTargetMethod(method, desc, EXECUTE_QUERY_NO_ARG_NAME, RESULT_SET_NO_ARG_DESC) ||
                        AnnotationHandler.isTargetMethod(method, desc, EXECUTE_UPDATE_NO_ARG_NAME,
                                INT_NO_ARG_DESC) ||
                        AnnotationHandler.isTargetMethod(method, desc, EXECUTE_NO_ARG_NAME, BOOLEAN_NO_ARG_DESC));
    }

    /**
     * True only for a Connection receiver calling one of the six prepareStatement or three
     * prepareCall overloads, all of which take the SQL as first argument.
     */
    private boolean isPrepareMethod(Object object, String method, String desc)
    {
        if (object instanceof Connection)
        {
            if (PREPARE_STATEMENT_NAME.equals(method))
            {
                return PREPARE_STATEMENT_STRING_DESC.equals(desc) ||
                        PREPARE_STATEMENT_STRING_INT_DESC.equals(desc) ||
                        PREPARE_STATEMENT_STRING_INTS_DESC.equals(desc) ||
                        PREPARE_STATEMENT_STRING_INT_INT_DESC.equals(desc) ||
                        PREPARE_STATEMENT_STRING_INT_INT_INT_DESC.equals(desc) ||
                        PREPARE_STATEMENT_STRING_STRINGS_DESC.equals(desc);
            }
            else if (PREPARE_CALL_NAME.equals(method))
            {
                return PREPARE_CALL_STRING_DESC.equals(desc) ||
                        PREPARE_CALL_STRING_INT_INT_DESC.equals(desc) ||
                        PREPARE_CALL_STRING_INT_INT_INT_DESC.equals(desc);
            }
        }
        return false;
    }

    /**
     * Returns the statement's BatchInfo, creating and storing an empty one on first use.
     */
    private BatchInfo getBatch(Object object)
    {
        BatchInfo result = (BatchInfo)batches.get(object);
        if (result == null)
        {
            result = new BatchInfo();
            batches.put(object, result);
        }
        return result;
    }

    /**
     * Looks up the SQL recorded at prepare time, or "<unknown>" when the statement was not created
     * through a hooked prepare method.
     */
    private String getStatementSql(Object object)
    {
        String sql = (String)statementSql.get(object);
        if (sql == null)
        {
            sql = UNKNOWN_SQL;
        }
        return sql;
    }

    /**
     * Gives a description for an object whose creation was not recorded: the connection URL when
     * available, else the object's toString, else a fixed placeholder for null or for a throwing
     * toString.
     */
    public String getUnrecordedCreationText(Object object)
    {
        if (object instanceof Connection)
        {
            try
            {
                return ((Connection)object).getMetaData().getURL();
            }
            catch (Throwable t)
            {
                // do nothing here
            }
        }
        if (object != null)
        {
            try
            {
                return object.toString();
            }
            catch (Throwable t)
            {
                return "<no connection info available>";
            }
        }
        return "<no connection info available>";
    }

    /**
     * Batch accumulator for one statement: sql from addBatch(String), count and paramText from
     * addBatch().
     */
    private static class BatchInfo
    {
        StringBuffer paramText;
        int count;
        String sql;

        /**
         * Every call adds one to count; parameter text is appended only for a non-empty map, and
         * the buffer is created on first use.
         */
        public void addEntry(SortedMap params)
        {
            count++;
            if (params != null && params.size() > 0)
            {
                if (paramText == null)
                {
                    paramText = new StringBuffer();
                }
                appendParamLog(params, paramText);
            }
        }

    }

    /**
     * Payload for one execution; count is 1 at creation and is replaced for batches through
     * setCount.
     */
    private static class StatementPayload extends BasePayloadInfo
    {
        public StatementPayload(String sql)
        {
            super(sql);
        }

        public StatementPayload(String sql, int count)
        {
            this(sql);
            this.count = count;
        }

        public int getType()
        {
            return -1;
        }

        public void setCount(int count)
        {
            this.count = count;
        }
    }

    /**
     * Per-thread execution state; depth counts the intercepted execute calls currently in progress
     * on this thread, and payload and connection belong to the outermost one.
     */
    static class ConnectionState
    {
        StatementPayload payload;
        java.sql.Connection connection;
        int depth;

        /**
         * Lowers depth without going below zero and clears payload and connection once it reaches
         * zero. Example: depth 2 becomes 1 and keeps the payload for the outer call; depth 1
         * becomes 0 and clears it, so the next outermost execute starts fresh.
         */
        private void release()
        {
            if (depth > 0)
            {
                depth--;
            }
            if (depth == 0)
            {
                payload = null;
                connection = null;
            }
        }
    }
}
