/*
 * Turns intercepted JDBC calls into agent events, payloads and telemetry. getInterceptionMethods
 * declares which Connection, Statement, PreparedStatement, Driver and DataSource methods to hook,
 * and the public callbacks receive those hooks. Executions and closes run as begin/end pairs on a
 * per-thread RecordingState: beginStatement opens a timed payload only at depth zero and raises
 * the depth, and endStatement finishes the event only at depth one, so nested intercepted calls on
 * one thread fold into the outermost. Prepared SQL text is kept in a weak-keyed map filled by
 * onStatementDescribed and read when the statement executes or closes. Parameter values from
 * setters are gathered per statement and appended to the event description. Two atomic counters
 * collect statement count and time until fillTelemetryData drains them.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.config.AgentConfiguration;
import com.zendeno.agent.probe.intercept.EventCreator;
import com.zendeno.agent.probe.intercept.EventType;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.OpenEventData;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.shaded.collect.maps.MapBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probe for JDBC connections and statement executions.
 */
public class JdbcProbe extends BaseInterceptorProbe implements TelemetryProbe {
    /**
     * Statement type for plain executions. Only for this type does beginStatement swap the SQL for
     * a describeSql summary when summarizeSql is off; the type is also passed to startCustomState
     * and createCustomEvent.
     */
    private static final int STATE_BEGIN = 0;

    /**
     * Type used by onExecuteReturn and onFinishExecution. Only a nested call of this type may fill
     * in a missing "<unknown>" description on the outer payload.
     */
    private static final int STATE_END = 1;

    /**
     * Type used by the close callbacks. endStatement then takes the statement's batch buffer and
     * uses its notes and count for the event.
     */
    private static final int STATE_CLOSE = 2;

    /**
     * Class names use the internal slash form expected by InterceptionDefinition.
     */
    private static final String CONNECTION_CLASS = "java/sql/Connection";

    public static final String STATEMENT_CLASS = "java/sql/Statement";

    private static final String PREPARED_STATEMENT_CLASS = "java/sql/PreparedStatement";

    public static final String EXECUTE_BATCH_METHOD = "executeBatch";

    /**
     * JVM descriptor for a method with no arguments that returns an int array.
     */
    public static final String EXECUTE_BATCH_DESCRIPTOR = "()[I";

    /**
     * Placeholder returned by getDescription when no SQL was stored for a statement.
     * beginStatement compares payload descriptions against it.
     */
    private static final String UNKNOWN_SQL = "<unknown>";

    /**
     * Orders the keys of every parameter TreeMap created in getParameterMap, so formatParameters
     * lists parameters in key order.
     */
    private static final Comparator keyComparator = new MixedKeyComparator();

    /**
     * Shared result of formatParameters when there is neither a map nor a buffer. It is only read
     * through string concatenation in endStatement, so it stays empty.
     */
    private static final StringBuffer EMPTY_BUFFER = new StringBuffer();

    /**
     * One RecordingState per thread, so the depth, payload, connection, buffers and parameters of
     * concurrent threads never mix.
     */
    private ThreadLocal threadState = new ContextThreadLocal(this);

    /**
     * SQL text per statement object, written by onStatementDescribed and read by getDescription.
     * Weak keys let a statement be collected without an explicit removal.
     */
    private Map descriptions = new MapBuilder().initialCapacity(16).weakKeys().build();

    /**
     * Open-event data for connections seen through onConnectionCreated, kept instead of emitting
     * an open event at once. It is package-visible and weak-keyed by connection.
     */
    Map connectionInfos = new MapBuilder().weakKeys().build();

    /**
     * This counter and executionTime build up between telemetry polls and are reset to zero by
     * fillTelemetryData.
     */
    private AtomicInteger statementCount = new AtomicInteger();

    private AtomicInteger executionTime = new AtomicInteger();

    /**
     * Static, so the most recent setConfiguration on any instance decides parameter capture for
     * all instances.
     */
    private static boolean logParameters = false;

    /**
     * Receives every completed payload from endStatement, whether or not the event was recorded.
     */
    private JpaProbe probe;

    /**
     * True keeps the raw SQL of plain statements as the payload text. False makes beginStatement
     * store the SQL in the state's description and use the describeSql summary instead.
     */
    private boolean summarizeSql = true;

    /**
     * Links this probe to the JpaProbe that endStatement hands each finished payload to.
     */
    public JdbcProbe(JpaProbe probe) {
        super();

        this.probe = probe;
    }

    public JdbcProbe() {
        super();
    }

    /**
     * Each definition names a class, method and descriptor, a flag set, a tag that groups the
     * callback, and which argument positions are passed on entry or exit. The PreparedStatement
     * setter hooks are appended only when the context's event type is an EventType.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        // Index 0 passes the SQL string: on entry for the execute and addBatch forms, and on exit
        // for prepareStatement and prepareCall.
        int[] ONE_INT = {0};
        // interception flags
        int executionFlags = 8512;
        // Creation flags are shared by prepareStatement, prepareCall, Driver.connect and both
        // DataSource.getConnection hooks; notification flags by addBatch, clearBatch and
        // Connection.close.
        int creationFlags = 13376;
        int notificationFlags = 14400;

        // There are 29 definitions. Nine Statement methods take SQL (tag execute) and three
        // no-argument PreparedStatement executions use execPrep. Four batch methods follow, then
        // nine prepare forms, the connection close, and three connection-creation hooks.
        InterceptionMethod[] interceptionMethods = {
            new InterceptionDefinition(STATEMENT_CLASS, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;)I", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;I)I", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;[I)I", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;)Z", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;I)Z", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;[I)Z", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;[Ljava/lang/String;)Z", executionFlags).setTag("execute").setEnterParameterIndices(ONE_INT),

            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "executeQuery", "()Ljava/sql/ResultSet;", executionFlags).setTag("execPrep"),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "executeUpdate", "()I", executionFlags).setTag("execPrep"),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "execute", "()Z", executionFlags).setTag("execPrep"),

            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "addBatch", "()V", notificationFlags).setTag("addBatchPrep"),
            new InterceptionDefinition(STATEMENT_CLASS, "addBatch", "(Ljava/lang/String;)V", notificationFlags).setTag("addBatch").setEnterParameterIndices(ONE_INT),
            new InterceptionDefinition(STATEMENT_CLASS, "clearBatch", "()V", notificationFlags).setTag("clearBatch"),
            new InterceptionDefinition(STATEMENT_CLASS, EXECUTE_BATCH_METHOD, EXECUTE_BATCH_DESCRIPTOR, executionFlags).setTag("execBatch"),

            new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),
            new InterceptionDefinition(CONNECTION_CLASS, "prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;", creationFlags).setTag("prepare").setExitParameterIndices(ONE_INT),

            new InterceptionDefinition(CONNECTION_CLASS, "close", "()V", notificationFlags).setTag("close"),

            new InterceptionDefinition("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", creationFlags).setTag("connect"),
            new InterceptionDefinition("javax/sql/DataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", creationFlags).setTag("getConnection"),
            new InterceptionDefinition("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;", creationFlags).setTag("getConnection")
        };

        // Only with this event type are the setter hooks needed, since they exist just to feed
        // parameter capture.
        if (contextImpl.getEventType() instanceof EventType) {
            InterceptionMethod[] parameterMethods = getParameterMethods();
            // The combined array is the 29 base definitions followed by the 33 setter definitions,
            // 62 in total. Order is preserved by the two arraycopy calls.
            InterceptionMethod[] combinedInterceptions = new InterceptionMethod[interceptionMethods.length + parameterMethods.length];
            System.arraycopy(interceptionMethods, 0, combinedInterceptions, 0, interceptionMethods.length);
            System.arraycopy(parameterMethods, 0, combinedInterceptions,
                interceptionMethods.length, parameterMethods.length);
            return combinedInterceptions;
        } else {
            return interceptionMethods;
        }
    }

    /**
     * Setter hooks grouped by tag. Primitive setters keep their own tag. BigDecimal, strings,
     * dates, times, objects, URL, RowId and SQLXML share setObject. Streams and readers share
     * setStream. The two setNull forms pass only the parameter index.
     */
    private InterceptionMethod[] getParameterMethods() {
        int setterFlags = 14400;
        // Positions 0 and 1 pass the JDBC parameter index and the value being set.
        int[] TWO_INTS = {0, 1};

        InterceptionMethod[] allDefinitions = {
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setBoolean", "(IZ)V", setterFlags).setTag("setBoolean").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setByte", "(IB)V", setterFlags).setTag("setByte").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setShort", "(IS)V", setterFlags).setTag("setShort").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setInt", "(II)V", setterFlags).setTag("setInt").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setLong", "(IJ)V", setterFlags).setTag("setLong").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setFloat", "(IF)V", setterFlags).setTag("setFloat").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setDouble", "(ID)V", setterFlags).setTag("setDouble").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setBigDecimal", "(ILjava/math/BigDecimal;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),

            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setString", "(ILjava/lang/String;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setDate", "(ILjava/sql/Date;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setTime", "(ILjava/sql/Time;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setTimestamp", "(ILjava/sql/Timestamp;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setObject", "(ILjava/lang/Object;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setObject", "(ILjava/lang/Object;I)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setObject", "(ILjava/lang/Object;II)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setURL", "(ILjava/net/URL;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setRowId", "(ILjava/sql/RowId;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setNString", "(ILjava/lang/String;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setSQLXML", "(ILjava/sql/SQLXML;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", setterFlags).setTag("setObject").setEnterParameterIndices(TWO_INTS),

            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setAsciiStream", "(ILjava/io/InputStream;)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setAsciiStream", "(ILjava/io/InputStream;I)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setAsciiStream", "(ILjava/io/InputStream;J)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setCharacterStream", "(ILjava/io/Reader;)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setCharacterStream", "(ILjava/io/Reader;I)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setCharacterStream", "(ILjava/io/Reader;J)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setNCharacterStream", "(ILjava/io/Reader;)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setNCharacterStream", "(ILjava/io/Reader;J)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setUnicodeStream", "(ILjava/io/InputStream;I)V", setterFlags).setTag("setStream").setEnterParameterIndices(TWO_INTS),

            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setNull", "(II)V", setterFlags).setTag("setNull").setEnterParameterIndices(new int[]{0}),
            new InterceptionDefinition(PREPARED_STATEMENT_CLASS, "setNull", "(IILjava/lang/String;)V", setterFlags).setTag("setNull").setEnterParameterIndices(new int[]{0})
        };

        return allDefinitions;
    }

    /**
     * Connection seen through a creation hook; recordConnection keeps its open data in
     * connectionInfos instead of adding an event.
     */
    public void onConnectionCreated(Object thisObject, Class clazz, Object exitValue) {
        recordConnection(thisObject, false);
    }

    /**
     * Connection seen as opened; recordConnection adds an open event at once.
     */
    public void onConnectionOpened(Object thisObject, Class clazz, Object exitValue) {
        recordConnection(thisObject, true);
    }

    /**
     * Adds a control-object event for a Connection while recording. An event whose control-object
     * id is 0 is dropped rather than added.
     */
    public void recordConnectionEvent(Class clazz, Object thisObject) {
        if (contextImpl.isRecording() && thisObject instanceof Connection) {
            ProbeEvent creationEvent = contextImpl.createControlObjectEvent(thisObject);

            if (creationEvent.getControlObjectId() != 0) {
                contextImpl.addEvent(creationEvent);
            }
        }
    }

    /**
     * Appends the given name as a note to the statement's per-thread buffer, creating the buffer
     * on first use. On close, endStatement prefers these notes over the stored SQL as the
     * description.
     */
    public void onStatementSql(Class clazz, Object thisObject, String name) {
        if (contextImpl.isRecording()) {
            RecordingState recordingState = getState();
            ReportBuffer eventBuffer = getStatementInfo(recordingState, thisObject);
            eventBuffer.addNote(name);
        }
    }

    /**
     * Registers one batch entry in the statement's buffer together with its parameters.
     * getParameterMap is called with false, so the map is null when capture is off or no setter
     * ran; appendMap receives that null.
     */
    public void onStatementCreated(Class clazz, Object thisObject) {
        if (contextImpl.isRecording()) {
            RecordingState recordingState = getState();
            ReportBuffer eventBuffer = getStatementInfo(recordingState, thisObject);
            SortedMap payloads = logParameters ? getParameterMap(recordingState, thisObject, false) : null;
            eventBuffer.appendMap(payloads);
        }
    }

    /**
     * Drops the statement's per-thread buffer, so a later close finds no notes or count for it.
     */
    public void onStatementRemoved(Class clazz, Object thisObject) {
        if (contextImpl.isRecording()) {
            RecordingState recordingState = getState();
            recordingState.getEvents().remove(thisObject);
        }
    }

    /**
     * Close runs as a begin/end pair with STATE_CLOSE. The SQL passed is empty because
     * endStatement sets the description from the batch buffer or the stored SQL.
     */
    public void onStatementClose(Class clazz, Object thisObject) {
        beginStatement("", thisObject, STATE_CLOSE);
    }

    public void onCloseEnd(Class clazz, Object thisObject) {
        endStatement(thisObject, STATE_CLOSE);
    }

    /**
     * Does the same cleanup as onExecuteError and also drops the batch buffer. The third argument
     * is the intercepted statement, passed where other callbacks take thisObject.
     */
    public void onStatementError(Throwable t, Class callee, Object exception) {
        RecordingState recordingState = prepareExceptionState(t, callee, exception);
        recordingState.getEvents().remove(exception);
    }

    /**
     * Entry of a plain execution with the SQL argument captured at index 0.
     */
    public void onExecutionBegin(Class clazz, Object thisObject, String name) {
        beginStatement(name, thisObject, STATE_BEGIN);
    }

    public void onBeginExecution(Class clazz, Object thisObject) {
        endStatement(thisObject, STATE_BEGIN);
    }

    /**
     * Releases the thread's state and, while recording, ends the connection's custom state opened
     * in beginStatement. Any failure in getConnection is swallowed so the probe never adds an
     * exception on top of the one already thrown.
     */
    public RecordingState prepareExceptionState(Throwable t, Class clazz, Object thisObject) {
        RecordingState recordingState = getState();
        recordingState.release();

        if (contextImpl.isRecording() && thisObject instanceof Statement) {
            try {
                Statement s = (Statement)thisObject;
                contextImpl.endCustomState(s.getConnection());
            } catch (Throwable t2) {
                // ignored
            }
        }
        return recordingState;
    }

    /**
     * Prepared executions carry no SQL argument, so the text comes from descriptions, or
     * "<unknown>" when none was stored.
     */
    public void onExecuteReturn(Class clazz, Object thisObject) {
        beginStatement(getDescription(thisObject), thisObject, STATE_END);
    }

    public void onFinishExecution(Class clazz, Object thisObject) {
        endStatement(thisObject, STATE_END);
    }

    public void onExecuteError(Throwable t, Class callee, Object exception) {
        prepareExceptionState(t, callee, exception);
    }

    /**
     * All four must hold: capture is enabled, the context is recording, it records details, and
     * the target is a PreparedStatement.
     */
    private boolean shouldRecordParameters(Object thisObject) {
        return logParameters && contextImpl.isRecording() && contextImpl.isRecordingDetails() &&
            thisObject instanceof PreparedStatement;
    }

    /**
     * A null parameter is stored as the text "null" under its index. A later setter for the same
     * index replaces the entry, so the last value wins.
     */
    public void recordNullParameter(Class callee, Object thisObject, int parameterIndex) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, "null");
        }
    }

    /**
     * Each primitive overload stores String.valueOf(value) under the parameter index, so for
     * example setInt(2, 7) leaves the entry 2 -> "7".
     */
    public void recordParameter(Class callee, Object thisObject, int parameterIndex, boolean value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    public void recordParameter(Class callee, Object thisObject, int parameterIndex, byte value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    public void recordParameter(Class callee, Object thisObject, int parameterIndex, short value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    public void recordParameter(Class callee, Object thisObject, int parameterIndex, int value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    public void recordParameter(Class callee, Object thisObject, int parameterIndex, long value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    public void recordParameter(Class callee, Object thisObject, int parameterIndex, float value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    public void recordParameter(Class callee, Object thisObject, int parameterIndex, double value) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, String.valueOf(value));
        }
    }

    /**
     * An arbitrary object's toString may throw. The throwable is caught so the application's
     * setter call is unaffected, and a placeholder text is stored instead.
     */
    public void recordParameter(Class callee, Object thisObject, int parameterIndex, Object value) {
        if (shouldRecordParameters(thisObject)) {
            String stringValue;

            try {
                stringValue = String.valueOf(value);
            } catch (Throwable t) {
                stringValue = "<exception in toString>";
            }

            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, stringValue);
        }
    }

    /**
     * Stream contents are never read, so the stream is not consumed; only a placeholder is stored
     * for the index.
     */
    public void recordStreamParameter(Class callee, Object thisObject, int parameterIndex, Object stream) {
        if (shouldRecordParameters(thisObject)) {
            Map parameterMap = getParameterMap(getState(), thisObject, true);
            parameterMap.put(parameterIndex, "<stream>");
        }
    }

    /**
     * Stores the SQL for the statement object when recording. Outside recording nothing is stored,
     * and later executions then report "<unknown>".
     */
    public void onStatementDescribed(Object thisObject, Class clazz, Object exitValue, String sql) {
        if (contextImpl.isRecording()) {
            descriptions.put(thisObject, sql);
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration tppConfiguration, AgentConfiguration agentConfig, boolean isReconnect) {
        super.setConfiguration(tppConfiguration, agentConfig, isReconnect);
        // The cast requires the configuration to be a PreparedStatementConfig. The result goes
        // into the static flag and so affects every instance.
        logParameters = ((PreparedStatementConfig)tppConfiguration).getCaptureParameters();
    }

    /**
     * Both counters are read and zeroed atomically, so each poll reports only activity since the
     * last one. Index 0 gets the count and index 1 the average time, e.g. 4 statements totalling
     * 1000 give 250. With no statements the average is set to 0, which avoids dividing by zero.
     */
    public void fillTelemetryData(ProbeContext p, int[] telemetryData) {
        int statementCount = this.statementCount.getAndSet(0);
        int executionTime = this.executionTime.getAndSet(0);
        telemetryData[0] = statementCount;

        if (statementCount > 0) {
            telemetryData[1] = executionTime / statementCount;
        } else {
            telemetryData[1] = 0;
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The two custom telemetry series are added in the same order as indices 0 and 1 filled by
        // fillTelemetryData: count, then average in microseconds.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(true).controlObjectView(true);
        metaData.openTypeName("Connection opened").closeTypeName("Connection closed");
        metaData.customTypeNames(new String[]{"Statement execution", "Prepared statement execution", "Batch execution"});
        metaData.addCustomTelemetry("Executed Statements", Unit.PLAIN, 1.0F, "es", true);
        metaData.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1.0F, "at", true);
        metaData.addOpenControlObjectTelemetry("Recorded Open Connections", "oc");
        return metaData;
    }

    /**
     * Appends entries in map order as " [k: v; k: v]". For example {1="a", 2="7"} gives " [1: a;
     * 2: 7]", with the separator only between entries. With a null map, the given buffer is
     * returned unchanged, or EMPTY_BUFFER when there is none.
     */
    private static StringBuffer formatParameters(SortedMap parameterMap, StringBuffer parameterBuffer) {
        if (parameterMap == null) {
            if (parameterBuffer == null) {
                return EMPTY_BUFFER;
            } else {
                return parameterBuffer;
            }
        }

        if (parameterBuffer == null) {
            parameterBuffer = new StringBuffer();
        }

        parameterBuffer.append(" [");
        for(Iterator it = parameterMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            parameterBuffer.append(entry.getKey()).append(": ").append(entry.getValue());
            if (it.hasNext()) {
                parameterBuffer.append("; ");
            }
        }
        parameterBuffer.append("]");

        return parameterBuffer;
    }

    /**
     * Looks up the statement's parameter map in the thread's payloads. A new comparator-ordered
     * TreeMap is created and stored only when addIfMissing is true, so read paths never allocate
     * one.
     */
    private static SortedMap getParameterMap(RecordingState recordingState, Object thisObject, boolean addIfMissing) {
        SortedMap parameterMap = (SortedMap)recordingState.getPayloads().get(thisObject);

        if (parameterMap == null && addIfMissing) {
            parameterMap = new TreeMap(keyComparator);
            recordingState.getPayloads().put(thisObject, parameterMap);
        }

        return parameterMap;
    }

    /**
     * Acts only while recording details. The URL comes from the connection metadata and is null if
     * that fails. Nothing happens when the connection already has an open-event description, so
     * repeated hooks on one connection do not duplicate it.
     */
    private void recordConnection(Object thisObject, boolean fromMonitor) {
        if (contextImpl.isRecording() && contextImpl.isRecordingDetails() &&
            thisObject instanceof Connection) {
            String connectionDetails;

            try {
                DatabaseMetaData meta = ((Connection)thisObject).getMetaData();
                connectionDetails = meta.getURL();
            } catch (Throwable t) {
                connectionDetails = null;
            }

            if (contextImpl.getOpenEventDescription(thisObject) == null) {
                if (fromMonitor) {
                    ProbeEvent creationEvent = contextImpl.createOpenEvent(connectionDetails, thisObject);
                    contextImpl.addEvent(creationEvent);
                } else {
                    OpenEventData link = (OpenEventData)contextImpl.createOpenEventData(connectionDetails);
                    connectionInfos.put(thisObject, link);
                }
            }
        }
    }

    /**
     * At depth 0 this starts a payload with count 1 and fills its timing and id. Deeper calls
     * start nothing new; a nested STATE_END call may only supply missing SQL. Depth rises on every
     * recording call so endStatement can tell the outermost call.
     */
    private void beginStatement(String sql, Object thisObject, int statementType) {
        if (contextImpl.isRecording()) {
            RecordingState recordingState = getState();

            if (recordingState.depth == 0) {
                String payloadInfo;
                // With summarizeSql off, a plain " SELECT * FROM t" keeps its raw text in the
                // state's description while the payload reads "unprepared SELECT statement".
                // Prepared executions and closes always keep their text.
                if (summarizeSql || statementType != STATE_BEGIN) {
                    payloadInfo = sql;
                } else {
                    recordingState.description = sql;
                    payloadInfo = describeSql(sql);
                }

                recordingState.payload = new CountedPayloadInfo(contextImpl, payloadInfo, 1);
                ProbeHandler.fillTimingAndId(contextImpl, recordingState.payload);
            } else if (statementType == STATE_END) {
                if (!UNKNOWN_SQL.equals(sql)) {
                    // A nested call knows the SQL that the outer payload is still missing
                    if (recordingState.payload != null && UNKNOWN_SQL.equals(recordingState.payload.getDescription())) {
                        recordingState.payload.setDescription(contextImpl, sql);
                    }
                }
            }

            // The connection is kept in the state so endStatement can build the event without
            // calling getConnection again. Driver failures are swallowed.
            if (thisObject instanceof Statement) {
                try {
                    Statement s = (Statement)thisObject;
                    Connection connection = s.getConnection();
                    recordingState.connection = connection;
                    contextImpl.startCustomState(connection, statementType);
                } catch (Throwable t) {
                    // ignored
                }
            }

            recordingState.depth++;
        }
    }

    /**
     * Create a simple SQL description for an unprepared statement.
     */
    private String describeSql(String sqlType) {
        // Trimming and lowercasing let " Select ..." match. Only the leading keyword is checked,
        // so for example "WITH x AS ..." falls through to the generic text.
        String type = sqlType.trim().toLowerCase();

        if (type.startsWith("select")) {
            return "unprepared SELECT statement";
        } else if (type.startsWith("update")) {
            return "unprepared UPDATE statement";
        } else if (type.startsWith("insert")) {
            return "unprepared INSERT statement";
        } else if (type.startsWith("delete")) {
            return "unprepared DELETE statement";
        } else {
            return "unprepared statement";
        }
    }

    private RecordingState getState() {
        return (RecordingState)threadState.get();
    }

    /**
     * Finishes only at depth 1 with a payload: it computes the time, builds and adds the event
     * while recording, then always passes the payload to probe and context and updates both
     * counters, even when not recording. Without a payload it just ends the connection's custom
     * state. The state is released on every path.
     */
    private void endStatement(Object executingStatement, int statementType) {
        RecordingState recordingState = getState();
        CountedPayloadInfo info = recordingState.payload;

        if (info != null && recordingState.depth == 1) {
            info.calculateTime(contextImpl);

            BaseProbeEvent event = null;

            if (contextImpl.isRecording()) {
                Connection connection = recordingState.connection;
                // Falls back to asking the statement itself; if the cast or call fails, the
                // connection stays null.
                if (connection == null) {
                    try {
                        Statement s = (Statement)executingStatement;
                        connection = s.getConnection();
                    } catch (Throwable t) {
                    }
                }

                ReportBuffer eventBuffer = null;

                // The buffer is removed so the next batch starts empty. Notes win over stored SQL,
                // and the buffer's count replaces 1, so a batch of 3 entries adds 3 to
                // statementCount.
                if (statementType == STATE_CLOSE) {
                    eventBuffer = (ReportBuffer)recordingState.getEvents().remove(executingStatement);
                    if (eventBuffer != null) {
                        if (eventBuffer.getNotes() == null) {
                            info.setDescription(contextImpl, getDescription(executingStatement));
                        } else {
                            info.setDescription(contextImpl, eventBuffer.getNotes());
                        }

                        info.setCount(eventBuffer.getCount());
                    }
                }

                event = (BaseProbeEvent)contextImpl.createCustomEvent(info, statementType, connection);

                // When set, this holds the raw SQL that a describeSql summary replaced, and it
                // takes precedence over any derived text.
                String customState = recordingState.description;
                boolean alreadyFilled = false;

                // With capture on, the raw SQL, if any, is used; otherwise parameters are appended
                // to the description. A close with a buffer uses the buffer's text, and only when
                // there is one. Otherwise the thread's map is formatted, e.g. "select * from t
                // where id=?" with {1="5"} becomes "select * from t where id=? [1: 5]".
                if (logParameters && contextImpl.isRecordingDetails()) {
                    if (eventBuffer != null) {
                        if (eventBuffer.getBuffer() != null) {
                            alreadyFilled = true;
                            event.setPayloadDescription(contextImpl, customState != null ? customState : info.getDescription() + eventBuffer.getBuffer());
                        }
                    } else {
                        // Append the parameters
                        alreadyFilled = true;

                        StringBuffer parameterBuffer = formatParameters(getParameterMap(recordingState, executingStatement, false), null);
                        event.setPayloadDescription(contextImpl, customState != null ? customState : info.getDescription() + parameterBuffer);
                    }
                }

                // Raw SQL still replaces the payload text when parameter capture did not already
                // set a description.
                if (customState != null && !alreadyFilled) {
                    event.setPayloadDescription(contextImpl, customState);
                }

                contextImpl.addCustomEvent(event, info.getCount());
            }

            // Pass all payloads, even if they were not recorded
            probe.recordPayload(info, statementType);
            contextImpl.addPayload(info, event);
            // The value from getTime(4) is truncated to int before accumulating, and the count
            // uses the payload count, so batches count per entry.
            executionTime.addAndGet((int)info.getTime(4));
            statementCount.addAndGet(info.getCount());
        } else if (info == null && contextImpl.isRecording()) {
            try {
                Statement s = (Statement)executingStatement;
                contextImpl.endCustomState(s.getConnection());
            } catch (Throwable t) {
                // ignored
            }
        }

        recordingState.release();
    }

    /**
     * Returns the statement's per-thread buffer, creating and storing an empty one on first use.
     */
    private static ReportBuffer getStatementInfo(RecordingState recordingState,
                                                          Object thisObject) {
        ReportBuffer eventBuffer = (ReportBuffer)recordingState.getEvents().get(thisObject);
        if (eventBuffer == null) {
            eventBuffer = new ReportBuffer();
            recordingState.getEvents().put(thisObject, eventBuffer);
        }

        return eventBuffer;
    }

    private String getDescription(Object thisObject) {
        String sql = (String)descriptions.get(thisObject);
        if (sql == null) {
            sql = UNKNOWN_SQL;
        }

        return sql;
    }

    /**
     * Controls whether plain statements keep raw SQL as the payload; see beginStatement.
     */
    public void setSummarizeSql(boolean isSummarizeSql) {
        summarizeSql = isSummarizeSql;
    }

    @Override
    public EventCreator getOpenEventCreator() {
        // Each call returns a new creator bound to this probe.
        return new OpenEventCreator(this);
    }

    @Override
    public String getUnrecordedCreationText(Object c) {
        String url;

        if (c instanceof Connection) {
            try {
                DatabaseMetaData meta = ((Connection)c).getMetaData();
                url = meta.getURL();
                return url;
            } catch (Throwable t) {
                // ignored
            }
        }

        if (c != null) {
            try {
                url = c.toString();
                return url;
            } catch (Throwable t2) {
                // ignored
            }
        }

        return "<no connection info available>";
    }
}
