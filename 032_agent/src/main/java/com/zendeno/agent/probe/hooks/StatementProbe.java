/*
 * Intercepts JDBC statement execution, prepared-statement execution, batch and connection-prepare
 * calls, and turns the outermost such call on each thread into one recorded statement payload.
 * Handlers call the begin, add and record methods, which go through recordStatement to open a
 * payload at depth 0 and raise a per-thread depth counter. The matching end and close methods go
 * through completeEvent or finishStatement, which finish the payload only at depth 1 and always
 * release the context to lower the depth. Per-thread state lives in ExecutionContext. Prepared SQL
 * text is read by lookupSqlText through reflection on driver classes and kept in a weak-keyed
 * cache. Subclasses supply payload creation, event finishing and whether the probe handles
 * prepared statements.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.ThreadLocalRegistry;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.annotations.InterceptionAnnotation;
import com.zendeno.agent.probe.annotations.ProbeAnnotation;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeErrorLog;
import com.zendeno.agent.probe.hooks.recording.PayloadRecorder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.threadlocal.ThreadLocalFactory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.internal.maps.MapBuilder;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

@ProbeAnnotation(interception = @InterceptionAnnotation(handler = "execPrep", flags = 34359746832L))
public abstract class StatementProbe extends AbstractProbe {

    /**
     * Event codes passed through recordStatement, completeEvent, onEvent and recorder.record; only
     * EVENT_EXECUTE makes recordStatement run describeStatement on the SQL.
     */
    protected static final int EVENT_EXECUTE = 0;
    protected static final int EVENT_PREPARE = 1;
    protected static final int EVENT_BATCH = 2;

    /**
     * Class names use the JVM internal slash form because they are matched together with the
     * method descriptors in getInterceptionMethods.
     */
    public static final String STATEMENT_CLASS_NAME = "java/sql/Statement";
    protected static final String CONNECTION_CLASS_NAME = "java/sql/Connection";
    public static final String EXECUTE_BATCH_METHOD = "executeBatch";
    /**
     * JVM descriptor for a no-argument method returning int[]; the large variant below returns
     * long[].
     */
    public static final String BATCH_RESULT_DESCRIPTOR = "()[I";
    public static final String EXECUTE_LARGE_BATCH_METHOD = "executeLargeBatch";
    public static final String LARGE_BATCH_RESULT_DESCRIPTOR = "()[J";
    /**
     * Placeholder returned by lookupSqlText whenever no SQL text can be read; recordStatement
     * swaps it out once a nested prepare event finds real text.
     */
    private static final String UNRECORDED_SQL_TEXT = "<unrecorded prepared statement creation>";
    /**
     * Key of the executed-statements telemetry; addCustomTelemetries registers the other two under
     * "at" and "oc".
     */
    public static final String EXECUTED_STATEMENTS_KEY = "es";
    public static final String EXECUTED_STATEMENTS_NAME = "Executed Statements";
    public static final String AVERAGE_EXECUTION_TIME_NAME = "Average Statement Execution Time";
    public static final String OPEN_CONNECTIONS_NAME = "Recorded Open Connections";

    /**
     * Registered as custom type names in getMetaData, next to the open and close type names for
     * connections.
     */
    public static final String STATEMENT_EXECUTION_TYPE = "Statement execution";
    public static final String PREPARED_EXECUTION_TYPE = "Prepared statement execution";
    public static final String BATCH_EXECUTION_TYPE = "Batch execution";
    public static final String CONNECTION_OPENED_TYPE = "Connection opened";
    public static final String CONNECTION_CLOSED_TYPE = "Connection closed";

    /**
     * Read once for each probe instance by the field initializer of removeLeadingComment; an unset
     * property counts as true.
     */
    protected static final String REMOVE_LEADING_COMMENT_PROPERTY = "zendeno.jdbcRemoveLeadingComment";

    /**
     * When false, the four no-argument execute definitions use the "execPrepCheck" handler and get
     * extra option bits ORed into their flags.
     */
    protected final boolean checkPrepared;

    /**
     * Each thread gets its own ExecutionContext bound to this probe; initialValue delegates to
     * create so that a plain get() on a fresh thread already returns a usable context.
     */
    private ThreadLocal<ExecutionContext> threadState = ThreadLocalRegistry.getInstance().createThreadLocal(new ThreadLocalFactory() {

        public ExecutionContext create() {
            return new ExecutionContext(StatementProbe.this);
        }

        public Object initialValue() {
            return create();
        }
    });

    /**
     * Weak keys let an entry go once its statement object is collected; filled by cacheSqlText and
     * by successful lookupSqlText calls, with the leading comment already stripped.
     */
    private final Map<Object, String> sqlTextCache = new MapBuilder().initialCapacity(16).weakKeys().build();
    /**
     * Null when built with the no-argument constructor; completeEvent hands each finished payload
     * to it.
     */
    private final PayloadRecorder recorder;
    /**
     * Changed through setDescribeStatements; when false, plain executions get only a coarse label
     * such as "unprepared select statement", and batches that carry addBatchSql text go to
     * describeBatch.
     */
    private boolean describeStatements = true;
    protected boolean removeLeadingComment =
            Boolean.parseBoolean(System.getProperty(REMOVE_LEADING_COMMENT_PROPERTY, "true"));

    /**
     * Per-driver switches start on and are turned off the first time the expected field or method
     * is missing, so later lookups for that driver skip reflection and end at the placeholder.
     */
    private boolean derbyImplEnabled = true;
    private boolean derbyClientEnabled = true;
    private boolean h2Enabled = true;
    private boolean hsqldbEnabled = true;
    private boolean mysqlEnabled = true;
    private boolean mysqlCjEnabled = true;
    private boolean preparedSqlMethodEnabled = true;
    private boolean mariaDbEnabled = true;
    private boolean mariaDbClientEnabled = true;
    private boolean mariaDbCallableEnabled = true;
    private boolean postgresEnabled = true;
    private boolean oracleEnabled = true;
    private boolean sqlServerEnabled = true;

    /**
     * The probe's active state follows the recorder's, and prepared executions use the "execPrep"
     * handler.
     */
    public StatementProbe(PayloadRecorder recorder) {
        this(recorder, true);
    }

    protected StatementProbe(PayloadRecorder recorder, boolean checkPrepared) {
        super(recorder.isActive());

        this.recorder = recorder;
        this.checkPrepared = checkPrepared;
    }

    /**
     * No recorder; the probe starts active and uses the checkPrepared routing.
     */
    public StatementProbe() {
        super(true);

        recorder = null;
        checkPrepared = true;
    }

    /**
     * Called by completeEvent right after the payload is recorded; preparedObject is the
     * statement's connection when recording, and null otherwise.
     */
    protected abstract void finishEvent(ExecutionContext context, StatementPayload payload, Object preparedObject);

    /**
     * Called by recordStatement only for the outermost call; for plain executions the description
     * is the formatted or classified form of sql, and for other events it equals sql.
     */
    protected abstract StatementPayload createPayload(String description, String sql, ExecutionContext context);

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Index 0 picks the first argument (the SQL string) of the intercepted method to hand to
        // the handler.
        final int[] SQL_PARAMETER = {0};
        final long STATEMENT_FLAGS = 34359746880L;
        final long CONNECTION_FLAGS = 8224L;
        final long BATCH_FLAGS = 34359752768L;
        String execPrep = checkPrepared ? "execPrep" : "execPrepCheck";
        // Extra option bits ORed only into the prepared-execution definitions when checkPrepared
        // is false.
        long execPrepOption = checkPrepared ? 0L : 25769803776L;
        // Builds 31 definitions: 13 statement calls taking SQL, 4 no-argument executions routed to
        // the prepared handler, 5 batch calls, and 9 prepareStatement and prepareCall overloads
        // whose SQL goes to the "prepare" handler.
        return new InterceptionDefinition[]{
                // statement
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeQuery",
                        "(Ljava/lang/String;)Ljava/sql/ResultSet;", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate",
                        "(Ljava/lang/String;)I", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate",
                        "(Ljava/lang/String;I)I", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate",
                        "(Ljava/lang/String;[I)I", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate",
                        "(Ljava/lang/String;[Ljava/lang/String;)I", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate",
                        "(Ljava/lang/String;)J", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate",
                        "(Ljava/lang/String;I)J", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate",
                        "(Ljava/lang/String;[I)J", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate",
                        "(Ljava/lang/String;[Ljava/lang/String;)J", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute",
                        "(Ljava/lang/String;)Z", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute",
                        "(Ljava/lang/String;I)Z", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute",
                        "(Ljava/lang/String;[I)Z", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute",
                        "(Ljava/lang/String;[Ljava/lang/String;)Z", STATEMENT_FLAGS).
                        handler("execute").parameters(SQL_PARAMETER),
                // prepared statement
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeQuery",
                        "()Ljava/sql/ResultSet;", STATEMENT_FLAGS | execPrepOption).handler(execPrep),
                new InterceptionDefinition(STATEMENT_CLASS_NAME + "|-org.hibernate", "executeUpdate",
                        "()I", STATEMENT_FLAGS | execPrepOption | 0x80000L |
                        0x80000000L).handler(execPrep),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate",
                        "()J", STATEMENT_FLAGS | execPrepOption).handler(execPrep),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute",
                        "()Z", STATEMENT_FLAGS | execPrepOption).handler(execPrep),
                // batch
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "addBatch",
                        "()V", BATCH_FLAGS).
                        handler("addBatchPrep"),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "addBatch",
                        "(Ljava/lang/String;)V", BATCH_FLAGS).
                        handler("addBatch").parameters(SQL_PARAMETER),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "clearBatch",
                        "()V", BATCH_FLAGS).handler("clearBatch"),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, EXECUTE_BATCH_METHOD, BATCH_RESULT_DESCRIPTOR,
                                    STATEMENT_FLAGS).handler("execBatch"),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, EXECUTE_LARGE_BATCH_METHOD, LARGE_BATCH_RESULT_DESCRIPTOR,
                                    STATEMENT_FLAGS).handler("execBatch"),
                // connection
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement",
                        "(Ljava/lang/String;)Ljava/sql/PreparedStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement",
                        "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement",
                        "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement",
                        "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement",
                        "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement",
                        "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareCall",
                        "(Ljava/lang/String;)Ljava/sql/CallableStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareCall",
                        "(Ljava/lang/String;II)Ljava/sql/CallableStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareCall",
                        "(Ljava/lang/String;III)Ljava/sql/CallableStatement;",
                        CONNECTION_FLAGS).handler("prepare").parameters(SQL_PARAMETER),
        };
    }

    /**
     * Each call adds one batch entry with its leading comment stripped; for example, "insert a"
     * then "insert b" on one statement leaves sqlText "insert a; insert b" and count 2.
     */
    public void addBatchSql(Object object, String sql) {
        ExecutionContext context = currentContext();
        if (context != null) {
            getBatchState(context, object).addSql(stripComment(sql));
        }
    }

    /**
     * Returns null while not recording; begin and add methods then skip all bookkeeping, and end
     * methods fall back to getThreadContext so that depth still unwinds.
     */
    protected ExecutionContext currentContext() {
        return contextImpl.isRecording() ? getThreadContext() : null;
    }

    /**
     * Adds one entry to the statement's batch; with the base getBatchSql returning null, appendSql
     * only raises the count and builds no text.
     */
    public void addPreparedBatch(Object object) {
        ExecutionContext context = currentContext();
        if (context != null) {
            getBatchState(context, object).appendSql(getBatchSql(context, object, false));
        }
    }

    /**
     * Hook for subclasses to supply the sorted values of the current batch entry; a non-empty map
     * is rendered by appendBatchSql as " [key: value; ...]".
     */
    protected SortedMap<Object, String> getBatchSql(ExecutionContext context, Object object, boolean create) {
        return null;
    }

    /**
     * Dropping the state means the next addBatch on this statement starts again from count 1 with
     * no text.
     */
    public void clearBatch(Object object) {
        ExecutionContext context = currentContext();
        if (context != null) {
            context.getBatchStates().remove(object);
        }
    }

    public void recordBatchExecution(Object object) {
        ExecutionContext context = currentContext();
        if (context != null) {
            // The empty description is replaced in completeEvent from the statement's BatchState
            // when the batch finishes.
            recordStatement(context, "", object, EVENT_BATCH);
        }
    }

    public void endBatch() {
        completeEvent(EVENT_BATCH);
    }

    /**
     * Closing also discards any batch state left on the executing statement; endStatement keeps
     * it.
     */
    public void closeStatement() {
        finishStatement(true);
    }

    public void beginExecution(Object statement, String sql) {
        ExecutionContext context = currentContext();
        if (context != null) {
            recordStatement(context, sql, statement, EVENT_EXECUTE);
        }
    }

    public void endExecution() {
        completeEvent(EVENT_EXECUTE);
    }

    public void endStatement() {
        finishStatement(false);
    }

    /**
     * Only the outermost level (depth 1) runs onStatementEnd; release runs in finally, so the
     * depth is lowered even if the hook throws.
     */
    private void finishStatement(boolean close) {
        ExecutionContext context = currentContext();
        try {
            if (context != null && context.depth == 1) {
                onStatementEnd(context);
                if (close) {
                    context.getBatchStates().remove(context.executingObject);
                }
            }
        } finally {
            // While not recording, the thread's context is still fetched so that a call begun
            // during recording still has its depth released.
            if (context == null) {
                context = getThreadContext();
            }
            context.release(this);
        }
    }

    /**
     * Hook run when the outermost statement ends with no payload finished by completeEvent in
     * between.
     */
    protected void onStatementEnd(ExecutionContext context) {
    }

    /**
     * Hook run from recordStatement at every depth for Statement objects, receiving the connection
     * found for that statement.
     */
    protected void onEvent(int eventType, ExecutionContext context, Object prepared) {
    }

    public void beginPrepare(Object object) {
        ExecutionContext context = currentContext();
        if (context != null) {
            // The SQL comes from the cache, from reflection on the driver object, or is the
            // placeholder.
            recordStatement(context, lookupSqlText(object), object, EVENT_PREPARE);
        }
    }

    public void endPrepare() {
        completeEvent(EVENT_PREPARE);
    }

    public void releaseStatement() {
        endStatement();
    }

    /**
     * Objects that are not statements get no depth increment here, so the matching end call must
     * skip them too or an outer level would be released early.
     */
    public void beginPrepareIfSupported(Object statement) {
        if (JdbcHelper.isStatement(statement)) {
            ExecutionContext context = currentContext();
            if (context != null) {
                recordStatement(context, lookupSqlText(statement), statement, EVENT_PREPARE);
            }
        }
    }

    /**
     * Releases a level only for supported classes, mirroring the check in beginPrepareIfSupported.
     */
    public void endPrepareForClass(Class clazz) {
        if (JdbcHelper.isSupportedClass(clazz)) {
            completeEvent(EVENT_PREPARE);
        }
    }

    public void endStatementForClass(Class clazz) {
        if (JdbcHelper.isSupportedClass(clazz)) {
            endStatement();
        }
    }

    /**
     * Pushes even while not recording; the stack keeps at most 5 texts, and cacheSqlText or
     * popSqlText takes them off again.
     */
    public void recordSqlText(String sqlText) {
        ExecutionContext context = getThreadContext();
        context.recentSql.push(sqlText);
    }

    /**
     * Always pops, even when not recording, so that pushes from recordSqlText are matched; the
     * text is cached for the object only while recording.
     */
    public void cacheSqlText(Object object) {
        ExecutionContext context = currentContext();
        boolean recording = context != null;
        if (!recording) {
            context = getThreadContext();
        }
        // An empty stack shows up as the caught IndexOutOfBoundsException and leaves the cache
        // untouched.
        try {
            String sqlText = context.recentSql.pop();
            if (recording) {
                sqlTextCache.put(object, stripComment(sqlText));
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    /**
     * Discards the latest pushed text without caching it, for paths where no statement object is
     * created.
     */
    public void popSqlText() {
        ExecutionContext context = getThreadContext();
        try {
            context.recentSql.pop();
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Declares payload, event, telemetry and control-object support under the name "JDBC"; the
        // cast relies on ProbeMetaData.create returning a MetaDataImpl.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(true)
                .controlObjectView(true);
        metaData.openTypeName(CONNECTION_OPENED_TYPE).closeTypeName(CONNECTION_CLOSED_TYPE);
        metaData.customTypeNames(STATEMENT_EXECUTION_TYPE, PREPARED_EXECUTION_TYPE, BATCH_EXECUTION_TYPE);
        addCustomTelemetries(metaData);
        return metaData;
    }

    /**
     * Registers a per-second count of executed statements, an average execution time in
     * microseconds, and an open-connection count; subclasses can override to change the set.
     */
    protected void addCustomTelemetries(MetaDataImpl metaData) {
        metaData.addCustomTelemetry(EXECUTED_STATEMENTS_NAME, Unit.PER_SECOND, 0, EXECUTED_STATEMENTS_KEY, true);
        metaData.addCustomTelemetry(AVERAGE_EXECUTION_TIME_NAME, Unit.MICROSECONDS, 0, "at", true);
        metaData.addOpenControlObjectTelemetry(OPEN_CONNECTIONS_NAME, "oc");
    }

    /**
     * Starts a payload for the outermost call on this thread and counts the nesting depth.
     */
    private void recordStatement(ExecutionContext context, String sql, Object op, int eventType) {
        // Only the outermost call creates and enters a payload; nested calls, such as a pool
        // wrapper delegating to the driver, only raise the depth.
        if (context.depth == 0) {
            String description = sql;
            if ((eventType == EVENT_EXECUTE)) {
                description = describeStatement(sql);
            }
            StatementPayload sp = createPayload(description, sql, context);
            contextImpl.getPayloadTracker().enter(sp);
        } else if (eventType == EVENT_PREPARE) {
            if (!UNRECORDED_SQL_TEXT.equals(sql) && context.payload != null && UNRECORDED_SQL_TEXT.equals(context.payload.getDescription())) {
                context.payload.setDescription(contextImpl, sql);
            }
        }

        // executingObject is set only at the outermost level so that nested delegates do not
        // replace it, while preparedObject is overwritten at every level that is a statement.
        if (JdbcHelper.isStatement(op)) {
            if (context.depth == 0) {
                context.executingObject = op;
            }
            // Any failure in the connection lookup or in onEvent is swallowed so that the depth
            // increment below always runs.
            try {
                Object o = JdbcHelper.getConnection(op);
                context.preparedObject = o;
                onEvent(eventType, context, o);
            } catch (Throwable ignore) {
            }
        }

        // Each begin raises depth by exactly one, and each end path lowers it by one through
        // release, which never lets it go below zero.
        context.depth++;
    }

    private String describeStatement(String sql) {
        if (!describeStatements) {
            return classifyStatement(sql);
        }

        sql = stripComment(sql);
        if (!isPrepared()) {
            try {
                sql = SqlFormatter.format(sql, isSqlParsingEnabled());
            } catch (Throwable e) {
                // A formatting failure is logged and replaced by describeUnprepared, which by
                // default gives a coarse label such as "unprepared select statement".
                ProbeErrorLog.log(e);

                sql = describeUnprepared(sql);
            }
        }
        return sql;
    }

    protected String stripComment(String sql) {
        if (removeLeadingComment && sql != null && sql.startsWith("/*")) {
            int index = sql.indexOf("*/");
            if (index > -1) {
                sql = sql.substring(index + 2);
            }
        }
        return sql;
    }

    protected String describeUnprepared(String sql) {
        return classifyStatement(sql);
    }

    private String classifyStatement(String sql) {
        // Matches the first keyword case-insensitively after trimming; for example, "  Insert into
        // t" gives "unprepared insert statement", and "with x ..." gives "unprepared statement".
        String lowerCaseSql = sql.trim().toLowerCase();
        if (lowerCaseSql.startsWith("select")) {
            sql = "unprepared select statement";
        } else if (lowerCaseSql.startsWith("update")) {
            sql = "unprepared update statement";
        } else if (lowerCaseSql.startsWith("insert")) {
            sql = "unprepared insert statement";
        } else if (lowerCaseSql.startsWith("delete")) {
            sql = "unprepared delete statement";
        } else {
            sql = "unprepared statement";
        }
        return sql;
    }

    protected abstract boolean isPrepared();

    /**
     * The count field is the number of statements the payload stands for, set for batches from the
     * batch entry count.
     */
    protected static class StatementPayload extends BasePayloadInfo {

        public StatementPayload(ProbeContext context, String description) {
            super(context, description);
        }

        public StatementPayload(ProbeContext context, String description, int count) {
            this(context, description);
            this.count = count;
        }

        @Override
        public int getType() {
            return -1;
        }

        /**
         * Replaces description and count in place and returns this, so calls can be chained.
         */
        public StatementPayload update(ProbeContext context, String sql, int count) {
            setDescription(context, sql);
            this.count = count;
            return this;
        }
    }

    protected ExecutionContext getThreadContext() {
        return threadState.get();
    }

	/**
     * Finishes the current event: calculates its time, records it and releases the thread's context.
     */
    private void completeEvent(int eventType) {
        // While not recording, the thread's context is still used so that a payload begun during
        // recording is recorded and the depth is released.
        ExecutionContext context = currentContext();
        boolean recording = context != null;
        if (!recording) {
            context = getThreadContext();
        }
        try {
            StatementPayload payload = context.payload;
            Object executingObject = context.executingObject;
            // Only the end of the outermost call finishes the payload; nested ends fall through to
            // the release in finally.
            if (context.depth == 1) {
                if (payload != null) {
                    payload.calculateTime(contextImpl);

                    Object preparedObject = null;
                    BatchState batchState = null;
                    // The connection lookup, batch description and onBatchFinished run only while
                    // recording; otherwise preparedObject stays null.
                    if (recording) {
                        preparedObject = getPreparedObject(context, executingObject);
                        if (eventType == EVENT_BATCH && executingObject != null) {
                            // Removing the batch state consumes it, so a later batch on the same
                            // statement starts from zero.
                            batchState = context.getBatchStates().remove(executingObject);
                            if (batchState != null) {
                                // Three cases: addPreparedBatch only gives the looked-up prepared
                                // SQL with the entry count; a prepared probe with
                                // describeStatements on shows the joined addBatchSql text as one
                                // statement; otherwise describeBatch is used, giving "unprepared
                                // batched execution" with count 2 after two addBatchSql calls.
                                if (batchState.getSqlText() == null) { // no SQL text added by addBatchSql()
                                    payload.setDescription(contextImpl, lookupSqlText(executingObject));
                                    payload.setCount(batchState.getCount());
                                } else if (describeStatements && isPrepared()) {
                                    payload.setDescription(contextImpl, batchState.getSqlText());
                                    payload.setCount(1);
                                } else {
                                    describeBatch(payload, batchState);
                                }
                            }
                        }
                        onBatchFinished(eventType, context, payload, executingObject, preparedObject, batchState);
                    }

                    // Recording comes before finishEvent, so subclasses see the payload after the
                    // recorder already has it.
                    recorder.record(payload, eventType);
                    finishEvent(context, payload, preparedObject);
                } else if (recording) {
                    onStatementEnd(context);
                }
            }
        } finally {
            // Release runs even if recording or a hook throws, keeping depth balanced.
            context.release(this);
        }
    }

    /**
     * Overridable; the base gives a fixed description and the number of batch entries.
     */
    protected void describeBatch(StatementPayload payload, BatchState batchState) {
        payload.setDescription(contextImpl, "unprepared batched execution");
        payload.setCount(batchState.getCount());
    }

    protected void onBatchFinished(int eventType, ExecutionContext context, StatementPayload payload,
                                   Object executingObject, Object preparedObject, BatchState batchState) {
    }

    /**
     * Prefers the connection captured in recordStatement and asks the executing statement only
     * when none was captured; any failure leaves the result null.
     */
    protected static Object getPreparedObject(ExecutionContext context, Object executingObject) {
        Object preparedObject = context.preparedObject;
        if (preparedObject == null && executingObject != null) {
            try {
                preparedObject = JdbcHelper.getConnection(executingObject);
            } catch (Throwable e) {
                // ignore
            }
        }
        return preparedObject;
    }

    /**
     * Creates the state for a statement on its first batch call, keyed by the statement object
     * within this thread's context.
     */
    private static BatchState getBatchState(ExecutionContext context, Object object) {
        BatchState batchState = context.getBatchStates().get(object);
        if (batchState == null) {
            batchState = new BatchState();
            context.getBatchStates().put(object, batchState);
        }
        return batchState;
    }

    /**
     *
     * Helper object for batched statement execution
     */
    protected static class BatchState {

        /**
         * Created only when a non-empty value map is first appended; stays null for batches
         * without such maps.
         */
        private StringBuilder sqlBuffer;
        private int count;
        /**
         * Set by addSql for plain batch SQL; completeEvent uses null here to tell that only
         * addPreparedBatch was called.
         */
        private String sqlText;

        /**
         * Counts the entry even when the map is null or empty, so the count matches the number of
         * addBatch calls while the text grows only from non-empty maps.
         */
        public synchronized void appendSql(SortedMap map) {
            count++;
            if (map != null && map.size() > 0) {
                if (getSqlBuffer() == null) {
                    sqlBuffer = new StringBuilder();
                }

                appendBatchSql(map, getSqlBuffer());
            }
        }

        public synchronized StringBuilder getSqlBuffer() {
            return sqlBuffer;
        }

        public synchronized int getCount() {
            return count;
        }

        public synchronized String getSqlText() {
            return sqlText;
        }

        public synchronized void addSql(String sql) {
            count++;
            if (sqlText == null) {
                sqlText = sql;
            } else {
                sqlText += "; " + sql;
            }
        }
    }

    /**
     * Thread-local state for one probe; depth, payload, executingObject and preparedObject
     * together describe the call in progress on this thread.
     */
    protected static class ExecutionContext extends AbstractProbe.AbstractProbeState {

        public StatementPayload payload;
        public String lastSql;
        public boolean active;
        Object preparedObject;
        Object executingObject;
        /**
         * Current nesting of intercepted calls; 0 means no call is in progress on this thread.
         */
        int depth;
        /**
         * Holds the last texts from recordSqlText for cacheSqlText and popSqlText.
         */
        com.zendeno.agent.util.collections.BoundedStack<String> recentSql = new com.zendeno.agent.util.collections.BoundedStack<>(5);
        /**
         * Batch states and value maps are allocated only when a thread first batches.
         */
        private com.zendeno.agent.util.collections.CompactMap<Object, BatchState> batchStates;
        private com.zendeno.agent.util.collections.CompactMap<Object, SortedMap<Object, String>> batchSqlMaps;
        Object lastResult;
        boolean resultRecorded;
        Object cachedStatement;
        Object cachedConnection;

        private ExecutionContext(AbstractProbe probe) {
            super(probe);
        }

        private com.zendeno.agent.util.collections.CompactMap<Object, BatchState> getBatchStates() {
            if (batchStates == null) {
                batchStates = new com.zendeno.agent.util.collections.CompactMap<>(8);
            }
            return batchStates;
        }

        protected com.zendeno.agent.util.collections.CompactMap<Object, SortedMap<Object, String>> getBatchSqlMap() {
            if (batchSqlMaps == null) {
                batchSqlMaps = new com.zendeno.agent.util.collections.CompactMap<>(8);
            }
            return batchSqlMaps;
        }

        /**
         * Lowers depth but never below zero; on reaching zero it runs onContextStart and clears
         * both object references so the next outermost call starts fresh.
         */
        private void release(StatementProbe probe) {
            if (depth > 0) {
                depth--;
            }
            if (depth == 0) {
                probe.onContextStart(this);
                preparedObject = null;
                executingObject = null;
            }
        }
    }

    /**
     * Hook run each time a thread's context returns to depth 0.
     */
    protected void onContextStart(ExecutionContext context) {
    }

    /**
     * Tries connection info for connections, then toString for any other object, falling through
     * on any exception; null gives the fixed no-info text.
     */
    @Override
    public String getUnrecordedCreationText(Object object) {
        if (JdbcHelper.isConnection(object)) {
            try {
                return JdbcHelper.getConnectionInfo(object);
            } catch (Throwable ignored) {
            }
        }
        if (object != null) {
            try {
                return object.toString();
            } catch (Throwable ignored) {
            }
        }
        return "<no connection info available>";
    }

    /**
     * Shared empty result returned only when both the map and the buffer are null.
     */
    private static final StringBuilder EMPTY_BUILDER = new StringBuilder();

    /**
     * For the map {1=a, 2=b} this appends " [1: a; 2: b]", with entries in the map's sort order; a
     * null map adds nothing.
     */
    protected static StringBuilder appendBatchSql(SortedMap map, StringBuilder sqlBuffer) {
        if (map == null) {
            if (sqlBuffer == null) {
                sqlBuffer = EMPTY_BUILDER;
            }
            return sqlBuffer;
        }

        if (sqlBuffer == null) {
            sqlBuffer = new StringBuilder();
        }

        sqlBuffer.append(" [");
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            sqlBuffer.append(entry.getKey()).append(": ").append(entry.getValue());
            if (i.hasNext()) {
                sqlBuffer.append("; ");
            }
        }
        sqlBuffer.append("]");
        return sqlBuffer;
    }

    /**
     * Order: cache, then null check, proxy check, driver-specific reflection, and finally a String
     * check; only a readable String is stripped and cached, and any Throwable gives the
     * placeholder.
     */
    private String lookupSqlText(Object object) {
        String sql = sqlTextCache.get(object);
        if (sql != null) {
            return sql;
        }

        try {
            if (object == null) {
                return UNRECORDED_SQL_TEXT;
            }

            Object actualStatement = null;
            Class<?> objectClass = object.getClass();
            String className = objectClass.getName();
            // Dynamic proxy classes hide the driver's statement class, so no field is read from
            // them.
            if (className.startsWith("com.sun.proxy") || className.startsWith("jdk.proxy")) {
                actualStatement = UNRECORDED_SQL_TEXT;
            } else if (derbyImplEnabled && className.startsWith("org.apache.derby.impl.jdbc")) {
                // Reads the text through a public no-argument method; a missing method turns off
                // this branch for good.
                try {
                    Method getSqlTextMethod = objectClass.getMethod("getSQLText");
                    ReflectionUtil.setAccessible(getSqlTextMethod, true);
                    actualStatement = getSqlTextMethod.invoke(object, OBJECTS_NO_PARAMETERS);
                } catch (NoSuchMethodException ex) {
                    derbyImplEnabled = false;
                }
            } else if (derbyClientEnabled && className.startsWith("org.apache.derby.client.am")) {
                // Tries the sql_ field as declared on two possible statement classes before
                // turning this branch off.
                try {
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass, "org.apache.derby.client.am.ClientPreparedStatement",
                            "sql_");
                } catch (NoSuchFieldException ex) {
                    try {
                        actualStatement = ReflectionUtil.getFieldValue(object, objectClass, "org.apache.derby.client.am.PreparedStatement",
                                "sql_");
                    } catch (NoSuchFieldException ex2) {
                        ex2.printStackTrace();
                        derbyClientEnabled = false;
                    }
                }
            } else if (h2Enabled && className.startsWith("org.h2.jdbc")) {
                try {
                    // The text sits on the statement's command object; if that field is missing,
                    // the statement's own sqlStatement field is tried next.
                    Object command = ReflectionUtil.getFieldValue(object, objectClass, "org.h2.jdbc.JdbcPreparedStatement",
                            "command");
                    if (command != null) {
                        com.zendeno.agent.util.reflect.FieldAccessor f = ReflectionUtil.findField(command.getClass(), "sql");
                        // A command without a sql field turns this branch off, leaving
                        // actualStatement null so the placeholder is returned.
                        if (f.field == null) {
                            h2Enabled = false;
                        } else {
                            actualStatement = f.get(command);
                        }
                    }
                } catch (NoSuchFieldException ex) {
                    try {
                        actualStatement = ReflectionUtil.getFieldValue(object, objectClass, "org.h2.jdbc.JdbcPreparedStatement", "sqlStatement");
                    } catch (NoSuchFieldException ex2) {
                        h2Enabled = false;
                    }
                }
            } else if (hsqldbEnabled && className.startsWith("org.hsqldb.jdbc")) {
                try {
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass, "org.hsqldb.jdbc.JDBCPreparedStatement", "sql");
                } catch (NoSuchFieldException ex) {
                    hsqldbEnabled = false;
                }
            } else if (mysqlEnabled && className.startsWith("com.mysql.jdbc")) {
                // Statements from this sub-package give only the placeholder.
                if (className.startsWith("com.mysql.jdbc.jdbc2.optional")) {
                    actualStatement = UNRECORDED_SQL_TEXT;
                } else {
                    try {
                        actualStatement = ReflectionUtil.getFieldValue(object, objectClass, "com.mysql.jdbc.PreparedStatement",
                                "originalSql");
                    } catch (NoSuchFieldException ex) {
                        mysqlEnabled = false;
                    }
                }
            } else if (mysqlCjEnabled && className.startsWith("com.mysql.cj.jdbc")) {
                try {
                    Object preparedSql = object;
                    // Wrapper classes are unwrapped to the statement they hold before the text is
                    // read.
                    if (className.endsWith("Wrapper")) {
                        preparedSql = ReflectionUtil.getFieldValue(object, objectClass, "com.mysql.cj.jdbc.StatementWrapper", "wrappedStmt");
                    }
                    if (preparedSql != null) {
                        // Once getPreparedSql has been found missing, the switch stays off and
                        // every later lookup reads the originalSql field directly.
                        if (preparedSqlMethodEnabled) {
                            try {
                                Method m = preparedSql.getClass().getMethod("getPreparedSql");
                                ReflectionUtil.setAccessible(m, true);
                                actualStatement = m.invoke(preparedSql, OBJECTS_NO_PARAMETERS);
                            } catch (NoSuchMethodException e) {
                                preparedSqlMethodEnabled = false;
                            }
                        }
                        // not 'else if', so the field is read right away once the method turned out to be missing
                        if (!preparedSqlMethodEnabled) {
                            actualStatement = ReflectionUtil.getFieldValue(preparedSql, preparedSql.getClass(),
                                    "com.mysql.cj.jdbc.PreparedStatement", "originalSql");
                        }
                    }
                } catch (NoSuchFieldException ex) {
                    mysqlCjEnabled = false;
                }
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.ClientPreparedStatement") || className.equals(
                    "org.mariadb.jdbc.ServerPreparedStatement") ||
                                          className.equals("org.mariadb.jdbc.ProcedureStatement") ||
                                          className.equals("org.mariadb.jdbc.FunctionStatement"))) {
                try {
                    actualStatement =
                            ReflectionUtil.getFieldValue(object, objectClass, "org.mariadb.jdbc.BasePreparedStatement", "sql");
                } catch (NoSuchFieldException ex) {
                    mariaDbEnabled = false;
                }
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.MySQLPreparedStatement") ||
                                          className.equals("org.mariadb.jdbc.MySQLServerPreparedStatement"))) {
                // readSqlField turns off mariaDbEnabled when the sql field is missing.
                actualStatement = readSqlField(object, objectClass);
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.MariaDbPreparedStatementServer") ||
                                          className.equals("org.mariadb.jdbc.MariaDbServerPreparedStatement"))) {
                try {
                    // Reads the server prepare result first and takes its sql field; if that gives
                    // nothing, the statement's own sql field is tried.
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass, null,
                            "serverPrepareResult");
                    if (actualStatement != null) {
                        actualStatement = readSqlField(actualStatement, actualStatement.getClass());
                    }
                } catch (NoSuchFieldException ignored1) {
                }
                if (actualStatement == null) {
                    actualStatement = readSqlField(object, objectClass);
                }
            } else if (mariaDbClientEnabled && (className.equals(
                    "org.mariadb.jdbc.MySQLClientPreparedStatement") ||
                                                className.equals("org.mariadb.jdbc.MariaDbClientPreparedStatement") ||
                                                className.equals("org.mariadb.jdbc.MariaDbPreparedStatementClient"))) {
                try {
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass, null, "sqlQuery");
                } catch (NoSuchFieldException ex) {
                    mariaDbClientEnabled = false;
                }
            } else if (mariaDbCallableEnabled && className.equals("org.mariadb.jdbc.MySQLCallableStatement")) {
                try {
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass, null, "callQuery");
                } catch (NoSuchFieldException ex) {
                    mariaDbCallableEnabled = false;
                }
            } else if (mariaDbClientEnabled && (className.equals("org.mariadb.jdbc.ClientSidePreparedStatement") ||
                                                className.equals("org.mariadb.jdbc.MariaDbFunctionStatement"))) {
                try {
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass,
                            "org.mariadb.jdbc.ClientSidePreparedStatement", "sqlQuery");
                } catch (NoSuchFieldException ex) {
                    mariaDbClientEnabled = false;
                }
            } else if (mariaDbEnabled &&
                       (className.equals("org.mariadb.jdbc.ServerSidePreparedStatement") || className.equals(
                               "org.mariadb.jdbc.MariaDbProcedureStatement"))) {
                try {
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass,
                            "org.mariadb.jdbc.ServerSidePreparedStatement", "sql");
                } catch (NoSuchFieldException ex) {
                    mariaDbEnabled = false;
                }
            } else if (postgresEnabled && className.startsWith("org.postgresql")) {
                try {
                    // walk up to one of the statement classes that hold the prepared query
                    while (objectClass != null &&
                           !objectClass.getName().equals("org.postgresql.jdbc2.AbstractJdbc2Statement") &&
                           !objectClass.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
                        objectClass = objectClass.getSuperclass();
                    }
                    if (objectClass != null) {
                        try {
                            actualStatement = ReflectionUtil.getFieldValue(object, objectClass, null, "preparedQuery");
                        } catch (NoSuchFieldException ex) {
                            // For this class the field may sit on its superclass, which is tried
                            // before giving up.
                            if (objectClass.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
                                actualStatement = ReflectionUtil.getFieldValue(object, objectClass.getSuperclass(), null,
                                        "preparedQuery");
                            } else {
                                throw ex;
                            }
                        }
                        if (actualStatement != null) {
                            // A cached query wrapper is unwrapped to its inner query, whose
                            // toString gives the SQL text.
                            if (actualStatement.getClass().getName().equals("org.postgresql.core.CachedQuery")) {
                                actualStatement = ReflectionUtil.getFieldValue(actualStatement, actualStatement.getClass(), null,
                                        "query");
                                if (actualStatement != null) {
                                    actualStatement = actualStatement.toString();
                                }
                            } else {
                                actualStatement = actualStatement.toString();
                            }

                            // Text that begins with the driver package name is not SQL and is
                            // replaced by the placeholder.
                            if (actualStatement != null && ((String) actualStatement).startsWith("org.postgresql")) {
                                actualStatement = UNRECORDED_SQL_TEXT;
                            }
                        }
                    } else {
                        postgresEnabled = false;
                    }
                } catch (NoSuchFieldException ex) {
                    postgresEnabled = false;
                }
            } else if (oracleEnabled && className.startsWith("oracle.jdbc.driver")) {
                // Wrapper classes give only the placeholder here.
                if (className.endsWith("Wrapper")) {
                    actualStatement = UNRECORDED_SQL_TEXT;
                } else {
                    try {
                        // Two steps: the statement's sqlObject, then that object's originalSql
                        // field.
                        actualStatement = ReflectionUtil.getFieldValue(object, objectClass, "oracle.jdbc.driver.OracleStatement",
                                "sqlObject");
                        if (actualStatement != null) {
                            actualStatement = ReflectionUtil.getFieldValue(actualStatement, actualStatement.getClass(),
                                    "oracle.jdbc.driver.OracleSql", "originalSql");
                        }
                    } catch (NoSuchFieldException ex) {
                        oracleEnabled = false;
                    }
                }
            } else if (sqlServerEnabled && className.startsWith("com.microsoft.sqlserver.jdbc")) {
                try {
                    // Tries the sqlCommand field first, then userSQL, before turning this branch
                    // off.
                    actualStatement = ReflectionUtil.getFieldValue(object, objectClass,
                            "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement",
                            "sqlCommand");
                } catch (NoSuchFieldException ex) {
                    try {
                        actualStatement = ReflectionUtil.getFieldValue(object, objectClass,
                                "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement",
                                "userSQL");
                    } catch (NoSuchFieldException ex2) {
                        sqlServerEnabled = false;
                    }
                }
            }

            // Null or any non-String result gives the placeholder without caching it, so a later
            // lookup for the same object tries again.
            if (!(actualStatement instanceof String)) {
                return UNRECORDED_SQL_TEXT;
            }

            sql = stripComment((String) actualStatement);
            sqlTextCache.put(object, sql);
            return sql;
        } catch (Throwable ignore) {
        }

        return UNRECORDED_SQL_TEXT;
    }

    /**
     * Shared by two branches; returns null and turns off mariaDbEnabled when the object has no sql
     * field.
     */
    private Object readSqlField(Object object, Class<?> objectClass) {
        Object actualStatement = null;
        try {
            actualStatement = ReflectionUtil.getFieldValue(object, objectClass, null, "sql");
        } catch (NoSuchFieldException noSuchFieldException) {
            mariaDbEnabled = false;
        }
        return actualStatement;
    }

    /**
     * Affects only later descriptions; payloads already created keep theirs.
     */
    public void setDescribeStatements(boolean describeStatements) {
        this.describeStatements = describeStatements;
    }


    /**
     * Passed to SqlFormatter.format for non-prepared executions; the base always enables parsing,
     * and subclasses can override it.
     */
    protected boolean isSqlParsingEnabled() {
        return true;
    }
}
