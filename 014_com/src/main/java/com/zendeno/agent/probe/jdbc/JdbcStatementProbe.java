/*
 * Instruments JDBC statement and connection calls so that each outermost execution, preparation or
 * batch becomes one timed payload. getInterceptionMethods binds driver methods to handler names.
 * The on... callbacks go through recordAction, which starts a payload at depth 0 and raises a
 * per-thread nesting depth. finishExecution hands the payload to the StatementRecorder only at
 * depth 1 and then releases one level. Batch texts and entry counts build up per statement in the
 * thread's context until a close-action finish folds them into the payload. Prepared-statement SQL
 * comes from a cache filled by rememberStatementText or by driver-specific reflection in
 * lookupSqlText.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.jdbc.recording.StatementRecorder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.runtime.ProbeContext2;
import com.zendeno.agent.probe.runtime.ProbeErrorHandler;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.collections.CacheMap;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public abstract class JdbcStatementProbe extends AbstractProbe {

    /**
     * Action codes passed to recordAction, onRecord, onBatchRecord and recorder.record;
     * finishExecution merges batch state only for ACTION_CLOSE.
     */
    protected static final int ACTION_CREATE = 0;
    protected static final int ACTION_EXECUTE = 1;
    protected static final int ACTION_CLOSE = 2;

    public static final String STATEMENT_CLASS_NAME = "java/sql/Statement";

    protected static final String CONNECTION_CLASS_NAME = "java/sql/Connection";

    public static final String EXECUTE_BATCH_METHOD = "executeBatch";

    /**
     * Descriptors use the JVM format, so these match the executeBatch that returns an int array
     * and the executeLargeBatch that returns a long array.
     */
    public static final String EXECUTE_BATCH_DESCRIPTOR = "()[I";

    public static final String EXECUTE_LARGE_BATCH_METHOD = "executeLargeBatch";

    public static final String EXECUTE_LARGE_BATCH_DESCRIPTOR = "()[J";


    /**
     * Doubles as a sentinel: recordAction compares descriptions against it with equals to decide
     * whether a nested execution may overwrite them.
     */
    private static final String UNRECORDED_STATEMENT_TEXT = "<unrecorded prepared statement creation>";
    public static final String EXECUTED_STATEMENTS_KEY = "es";

    /**
     * Per-thread state for one probe instance; depth counts nested recordAction calls that are not
     * yet released, and only the outermost level produces a record.
     */
    protected static class ExecutionContext extends ContextBase {

        public StatementPayload payload;
        public String sqlText;
        /**
         * Holds the result of Types.getConnection2 for the last statement seen by recordAction,
         * and resolveStatement prefers it over a fresh lookup.
         */
        Object statementObject;
        /**
         * Set only when recordAction runs at depth 0, so it names the outermost statement even
         * while nested calls run.
         */
        Object statement;
        int depth;
        /**
         * SQL texts handed from addBatchText to rememberStatementText or clearBatchText in
         * first-in, first-out order.
         */
        FifoQueue<String> batchTexts = new FifoQueue<String>();

        /**
         * Keyed by statement object; entries are created by getBatchState and removed by
         * forgetBatch, finishContext with cleanup, or a close-action finishExecution.
         */
        private CacheMap<Object, BatchState> batchStates;
        private CacheMap<Object, SortedMap<Object, String>> batchParams;

        Object extra;
        boolean extraFlag;
        Object extra2;
        Object extra3;


        /**
         * Lazy creation keeps threads that never batch from allocating a map.
         */
        private CacheMap<Object, BatchState> getBatchStates() {
            // created on first use
            if (batchStates == null) {
                batchStates = new CacheMap<Object, BatchState>();
            }
            return batchStates;
        }

        /**
         * Created lazily in the same way as the batch-state map.
         */
        protected CacheMap<Object, SortedMap<Object, String>> getBatchParams() {
            if (batchParams == null) {
                batchParams = new CacheMap<Object, SortedMap<Object, String>>();
            }
            return batchParams;
        }

        private ExecutionContext(AbstractProbe probe) {
            super(probe);
        }

        /**
         * Undoes one recordAction level; depth never drops below zero, so an extra release at
         * depth 0 only repeats onRecordingEnd. For example, a prepare nested inside an execute
         * raises depth 0→1→2. The inner finish sees depth 2, records nothing and releases to 1.
         * The outer finish sees depth 1, records, and releases to 0, which calls onRecordingEnd
         * and clears both statement references.
         */
        private void release(JdbcStatementProbe probe) {
            if (depth > 0) {
                depth--;
            }
            if (depth == 0) {
                probe.onRecordingEnd(this);
                statementObject = null;
                statement = null;
            }
        }
    }

    /**
     * getType always returns -1; the count is set through a constructor, update or setCount.
     */
    protected static class StatementPayload extends BasePayloadInfo {

        public StatementPayload(ProbeContext2 recorder, String description) {
            super(recorder, description);
        }

        public StatementPayload(ProbeContext2 recorder, String description, int count) {
            this(recorder, description);
            this.count = count;
        }

        @Override
        public int getType() {
            return -1;
        }

        @Override
        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Reuses an existing payload for new text and count and returns it so calls can be
         * chained.
         */
        public StatementPayload update(ProbeContext2 recorder, String description, int count) {
            setDescription(recorder, description);
            this.count = count;
            return this;
        }
    }

    /**
     * Accumulated batch contents for one statement; its methods are synchronized on the instance.
     */
    protected static class BatchState {

        // Number of entries added to the batch
        private int count;

        // SQL texts added to the batch, separated by "; "
        private String description;


        /**
         * Stays null until addParameters gets a non-empty parameter map.
         */
        private StringBuilder sqlBuilder;
        
        /**
         * Every call counts one batch entry, even when the map is null or empty. Text is appended
         * only for a non-empty map, so with the default getBatchParameters returning null this
         * just counts.
         */
        public synchronized void addParameters(SortedMap map) {
            count++;
            if (map != null && map.size() > 0) {
                if (getParamsBuilder() == null) {
                    sqlBuilder = new StringBuilder();
                }
                appendParameters(map, getParamsBuilder());
            }
        }

        public synchronized StringBuilder getParamsBuilder() {
            return sqlBuilder;  
        }

        public synchronized int getCount() {
            return count;
        }

        public synchronized String getDescription() {
            return description;
        }

        /**
         * Counts one entry and joins texts in arrival order; for example, adding "a" then "b"
         * gives description "a; b" and count 2.
         */
        public synchronized void addDescription(String description) {
            count++;
            if (this.description == null) {
                this.description = description;
            } else {
                this.description += "; " + description;
            }
        }
    }

    /**
     * Gives each thread its own ExecutionContext for this probe, created on first get through
     * initialValue.
     */
    private ThreadLocal<ExecutionContext> contextHolder = new ThreadLocal<ExecutionContext>() {
        protected ExecutionContext createContext() {
            return new ExecutionContext(JdbcStatementProbe.this);
        }

        @Override
        protected ExecutionContext initialValue() {
            return createContext();
        }
    };


    /**
     * Statement-to-SQL cache shared by all threads of this probe; rememberStatementText and
     * successful lookupSqlText calls fill it, and lookupSqlText reads it first.
     */
    private final Map<Object,String> statementTexts = new CacheMapBuilder().initialCapacity(16).weakKeys().makeMap();
                    

    /**
     * Receives each finished payload together with its action code in finishExecution; the
     * no-argument constructor leaves it null.
     */
    private final StatementRecorder recorder;

    public JdbcStatementProbe(StatementRecorder recorder) {
        this.recorder = recorder;
    }

    public JdbcStatementProbe() {
        recorder = null;
    }

    protected abstract void onStatementRecord(ExecutionContext context, StatementPayload payload, Object statement);

    /**
     * recordAction passes the parsed text as the first argument and the raw SQL text as the
     * second.
     */
    protected abstract StatementPayload createPayload(String methodName, String sqlText, JdbcStatementProbe.ExecutionContext context);


    protected abstract boolean isDirectMode();


    /**
     * Hook called by ExecutionContext.release whenever the depth reaches zero.
     */
    protected void onRecordingEnd(ExecutionContext context) {
    }

    /**
     * Each entry pairs a JVM method name and descriptor on java/sql/Statement or
     * java/sql/Connection with a handler name. The numeric arguments are passed to the builder
     * unchanged. Entries with argumentIndices(statementIndex) also hand over argument 0, the SQL
     * string; one array instance is shared by all of them.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        int execute = 8512;
        int normal = 8224;
        final int[] statementIndex = { 0 };
        int prepared = 14400;

        return new InterceptionMethod[] {
                // 1) execute statement

                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;)I", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;I)I", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;[I)I", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;)J", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;I)J", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;[I)J", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)J", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;)Z", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;I)Z", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;[I)Z", execute).handler("execute").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;[Ljava/lang/String;)Z", execute).handler("execute").argumentIndices(statementIndex),

                // 2) prepared statement execute

                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeQuery", "()Ljava/sql/ResultSet;", execute).handler("execPrep"),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeUpdate", "()I", execute).handler("execPrep"),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "executeLargeUpdate", "()J", execute).handler("execPrep"),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "execute", "()Z", execute).handler("execPrep"),

                // 3) batch related

                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "addBatch", "()V", prepared).handler("addBatchPrep"),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "addBatch", "(Ljava/lang/String;)V", prepared).handler("addBatch").argumentIndices(statementIndex),

                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, "clearBatch", "()V", prepared).handler("clearBatch"),

                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, EXECUTE_BATCH_METHOD, EXECUTE_BATCH_DESCRIPTOR, execute).handler("execBatch"),
                new InterceptionMethodBuilder(STATEMENT_CLASS_NAME, EXECUTE_LARGE_BATCH_METHOD, EXECUTE_LARGE_BATCH_DESCRIPTOR, execute).handler("execBatch"),

                // 4) prepare statement

                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;", normal).handler("prepare").argumentIndices(statementIndex),

                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;", normal).handler("prepare").argumentIndices(statementIndex),
                new InterceptionMethodBuilder(CONNECTION_CLASS_NAME, "prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;", normal).handler("prepare").argumentIndices(statementIndex)
        };
    }

    /**
     * Only while recording: appends the text passed to addBatch to the statement's batch state,
     * creating the state on first use.
     */
    public void addBatchSql(Class<?> clazz, Object statement, String batchSql) {
        ExecutionContext context = getActiveContext();
        if(context != null) {
            getBatchState(context, statement).addDescription(batchSql);
        }
    }

    protected ExecutionContext getActiveContext() {
        return contextImpl.isRecording() ? getThreadContext() : null;
    }

    /**
     * Counts one prepared batch entry for the statement, together with parameters from
     * getBatchParameters with onExecution set to false.
     */
    public void recordBatchParameters(Class<?> clazz, Object statement) {
        ExecutionContext context = getActiveContext();
        if (context != null) {
            BatchState batchInfo = getBatchState(context, statement);

            SortedMap map = getBatchParameters(context, statement, false);
            batchInfo.addParameters(map);
        }
    }

    /**
     * Default supplies no parameters, so BatchState.addParameters only increments its count.
     */
    protected SortedMap<Object, String> getBatchParameters(ExecutionContext context, Object statement, boolean onExecution) {
        return null;
    }

    /**
     * Discards any texts and counts gathered so far for the statement, so a later finish sees no
     * batch state for it.
     */
    public void forgetBatch(Class<?> clazz, Object statement) {
        ExecutionContext context = getActiveContext();
        if(context != null) {
            context.getBatchStates().remove(statement);
        }
    }


    /**
     * Starts a close-action record with empty SQL; finishExecution later sets the description from
     * the batch state or the statement's looked-up text.
     */
    public void onCloseStatement(Class<?> clazz, Object statement) {
        ExecutionContext context = getActiveContext();
        if(context != null) {
            recordAction(context, "", statement, ACTION_CLOSE);
        }

    }

    public void onCloseEnd(Class<?> clazz) {
        finishExecution(ACTION_CLOSE);
    }

    /**
     * Error path that also drops the batch state of the outermost statement, unlike
     * onErrorNoCleanup.
     */
    public void onErrorWithCleanup(Throwable t, Class<?> clazz) {
        finishContext(true);
    }


    /**
     * The connection is passed as the statement argument, and at depth 0 the SQL goes through
     * parseSqlText because the action is ACTION_CREATE.
     */
    public void onPrepareStatement(Class<?> clazz, Object connection, String sqlText) {
        ExecutionContext context = getActiveContext();
        if(context != null) {
            recordAction(context, sqlText, connection, ACTION_CREATE);
        }
    }

    public void onPrepareEnd(Class<?> clazz){
        finishExecution(ACTION_CREATE);
    }

    public void onErrorNoCleanup(Throwable t, Class<?> clazz) {
        finishContext(false);
    }

    /**
     * Ends an execution that failed without recording a payload. onExecutionEnd runs only at depth
     * 1, the value of ACTION_EXECUTE, so nested failures only release a level. The finally block
     * falls back to the thread's context when not recording, so depth is decremented on every path
     * and stays balanced with recordAction.
     */
    private void finishContext(boolean cleanup) {
        ExecutionContext context = getActiveContext();
        try {
            if (context != null && context.depth == ACTION_EXECUTE) {
                onExecutionEnd(context);
                if (cleanup) {
                    context.getBatchStates().remove(context.statement);
                }
            }
        } finally {
            if (context == null) {
                context = getThreadContext();
            }
            context.release(this);
        }
    }

    protected void onExecutionEnd(ExecutionContext context) {
    }

    // Subclasses may override if necessary.
    protected void onRecord(int action, ExecutionContext context, Object connection) {
    }


    /**
     * Looks up the statement's SQL text, from the cache or by driver reflection, before recording;
     * at depth 0 this text becomes the payload description unparsed.
     */
    public void onExecuteStatement(Class<?> clazz, Object statement) {
        ExecutionContext context = getActiveContext();
        if(context != null) {
            Object statement2 = statement;
            String sqlText = lookupSqlText(statement2);
            recordAction(context, sqlText, statement, ACTION_EXECUTE);
        }

    }

    /**
     * Paired with onExecuteStatement; finishes with ACTION_EXECUTE, so no batch state is merged.
     */
    public void onExecuteEnd(Class<?> clazz){
        finishExecution(ACTION_EXECUTE);
    }

    public void onErrorAndIgnore(Throwable t, Class<?> clazz) {
        onErrorNoCleanup(t, clazz);
    }

    /*
     * Keeps the SQL text until the statement returned by the call is known.
     */
    public void addBatchText(Class<?> clazz, Object statement, String text) {
        // Runs even when not recording, so every text pushed here is matched by exactly one remove
        // in rememberStatementText or clearBatchText.
        getThreadContext().batchTexts.add(text);
    }


    /**
     * Pops the pending text whatever the recording state, to keep the queue aligned with calls. It
     * stores the text only while recording. A remove on an empty queue throws
     * IndexOutOfBoundsException, and the catch treats that as nothing pending.
     */
    public void rememberStatementText(Object statement, Class<?> clazz) {
        ExecutionContext context = getActiveContext();
        boolean isReal = context != null;
        if (!isReal) {
            context = getThreadContext();
        }

        try {
            String text = context.batchTexts.remove();
            if (isReal) {
                statementTexts.put(statement, text);
            }
        } catch (IndexOutOfBoundsException e) {
            // no statement text recorded
        }
    }

    /**
     * Error counterpart of rememberStatementText; it drops the pending text so the next prepare
     * does not pick up a stale one.
     */
    public void clearBatchText(Throwable t, Class<?> clazz) {
        try {
            getThreadContext().batchTexts.remove();
        } catch (IndexOutOfBoundsException e) {
            // no previous text recorded
        }
    }



    @Override
    public ProbeMetaData getMetaData() {
        // Enables payload, event, telemetry and control-object views; the three custom type names
        // are given in this order.
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(true).controlObjectView(true);
        md.openTypeName("Connection opened").closeTypeName("Connection closed");
        md.customTypeNames("Statement execution", "Prepared statement execution", "Batch execution");

        declareTelemetry(md);
        return md;
    }

    /**
     * Overridable, so subclasses can add to or replace the declared telemetry; getMetaData calls
     * it after setting the type names.
     */
    protected void declareTelemetry(MetaDataImpl md) {
        md.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 0, EXECUTED_STATEMENTS_KEY, true);
        md.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
        md.addOpenControlObjectTelemetry("Recorded Open Connections", "oc");
    }



    /**
     * At depth 0 it starts a new payload with the payload tracker, parsing the text only for
     * ACTION_CREATE. At deeper levels an execution with real SQL replaces an outer payload whose
     * description is still the unrecorded sentinel. The statement is kept only at depth 0, but the
     * connection and onRecord run at every level. Failures in Types.getConnection2 or onRecord are
     * swallowed so the depth increment always happens.
     */
    private void recordAction(ExecutionContext context, String sqlText, Object statement, int action) {


        if (context.depth == 0) {
            String parsedSqlText = sqlText;
            if (action == ACTION_CREATE) {
                parsedSqlText = parseSqlText(sqlText);
            }
            StatementPayload p = createPayload(parsedSqlText, sqlText, context);
            contextImpl.getPayloadTracker().start(p);
        } else if (action == ACTION_EXECUTE) {
            // Replace an unrecorded payload description with the real SQL text of a nested execution.
            if (!UNRECORDED_STATEMENT_TEXT.equals(sqlText) && context.payload != null && UNRECORDED_STATEMENT_TEXT.equals(context.payload.getDescription())) {
                context.payload.setDescription(contextImpl, sqlText);
            }
        }

        if (Types.isStatement(statement)) {
            if (context.depth == 0) {
                context.statement = statement;
            }
            try {
                context.statementObject = Types.getConnection2(statement);
                onRecord(action, context, context.statementObject);
            } catch (Throwable t) {
            }
        }
        context.depth++;
    }



    /**
     * Three outcomes. With parsing off, only a keyword classification is kept. Outside direct
     * mode, literals are masked by SqlLiteralMasker; if that throws, the error is passed to
     * ProbeErrorHandler and getUnpreparedText is used instead. In direct mode the raw text is
     * returned as given.
     */
    private String parseSqlText(String sqlText) {
        if (!sqlParsingEnabled) {
            return classifySql(sqlText);
        }

        if (!isDirectMode()) {
            try {
                return SqlLiteralMasker.maskLiterals(sqlText, supportsNativeSql());
            } catch (Throwable e) {
                ProbeErrorHandler.handle(e);
                return getUnpreparedText(sqlText);
            }
        } else {
            return sqlText;
        }
    }


    /**
     * Passed to SqlLiteralMasker.maskLiterals; subclasses can return false.
     */
    protected boolean supportsNativeSql() {
        return true;
    }


    /**
     * Fallback after a masking failure; by default the same keyword classification used when
     * parsing is off.
     */
    protected String getUnpreparedText(String sqlText) {
        return classifySql(sqlText);
    }



    /**
     * Classifies by leading keyword after trimming and lowercasing; for example "  SELECT * FROM
     * t" becomes "select * from t" and yields "unprepared select statement". Anything else gets
     * the generic label.
     */
    private String classifySql(String sqlText) {
        String t = sqlText.trim().toLowerCase();
        if (t.startsWith("select")) {
            return "unprepared select statement";
        } else if (t.startsWith("update")) {
            return "unprepared update statement";
        } else if (t.startsWith("insert")) {
            return "unprepared insert statement";
        } else if (t.startsWith("delete")) {
            return "unprepared delete statement";
        } else {
            return "unprepared statement";
        }

    }

    protected ExecutionContext getThreadContext() {
        return contextHolder.get();
    }


    /**
     * Completes one level started by recordAction. Only at depth 1 with a payload does it time the
     * payload, pass it to recorder.record and call onStatementRecord; at depth 1 without a payload
     * it only calls onExecutionEnd. When not recording it still times and records an existing
     * payload, but skips connection lookup, batch merging and onBatchRecord. The finally release
     * always runs.
     */
    private void finishExecution(int action) {
        ExecutionContext context = getActiveContext();
        boolean isReal = context != null;
        if(!isReal) {
            context = getThreadContext();
        }

        try {
            StatementPayload payload = context.payload;
            Object statement = context.statement;

            if (context.depth == 1) {
                if (payload != null) {
                    payload.calculateTime(contextImpl);

                    Object connection = null;
                    BatchState batchInfo = null;

                    if (isReal) {
                        connection = resolveStatement(context, statement);

                        // batch executions take their description from the collected batch state
                        if (action == ACTION_CLOSE && statement != null) {
                            // Removing the state here means each batch is described once; the next
                            // batch on the same statement starts from a fresh BatchState.
                            batchInfo = (BatchState) context.getBatchStates().remove(statement);
                            if (batchInfo != null) {
                                // A null description means only addBatchPrep-style entries were
                                // counted. For example, three addBatch() calls give the
                                // statement's own SQL text with count 3.
                                if (batchInfo.getDescription() == null) {
                                    // no SQL texts were added, so use the statement's own SQL text
                                    payload.setDescription(contextImpl, lookupSqlText(statement));
                                    payload.setCount(batchInfo.getCount());
                                } else {
                                    // Joined batch texts appear verbatim with count 1 only in
                                    // direct mode with parsing on; otherwise describeBatch hides
                                    // them behind a label and the entry count.
                                    if (sqlParsingEnabled && isDirectMode()) {
                                        payload.setDescription(contextImpl, batchInfo.getDescription());
                                        payload.setCount(1);
                                    } else {
                                        describeBatch(payload, batchInfo);
                                    }
                                }
                            }
                        }

                        onBatchRecord(action, context, payload, statement, connection, batchInfo);
                    }

                    recorder.record(payload, action);
                    onStatementRecord(context, payload, connection);
                } else {
                    if (isReal) {
                        onExecutionEnd(context);
                    }
                }
            }

        } finally {
            context.release(this);
        }
    }

    /**
     * Default label for statement batches outside direct mode; overriding it changes how batch
     * texts are reported.
     */
    protected void describeBatch(StatementPayload payload, BatchState batchInfo) {
        payload.setDescription(contextImpl, "unprepared batched execution");
        payload.setCount(batchInfo.getCount());
    }

    protected void onBatchRecord(int action, ExecutionContext context, StatementPayload payload, Object statement, Object connection,
                                 BatchState batchInfo) {
    }

    /**
     * Despite its name it returns the connection. It prefers the one captured in recordAction and
     * falls back to Types.getConnection2 on the statement. It returns null when both are
     * unavailable, and lookup failures are swallowed.
     */
    protected static Object resolveStatement(ExecutionContext context, Object statement) {
        Object connection = context.statementObject;
        if (connection == null && statement != null) {
            try {
                connection = Types.getConnection2(statement);
            } catch (Throwable e) {
            }
        }
        return connection;
    }

    /**
     * Get-or-create on the calling thread's batch map, so repeated addBatch calls on one statement
     * add to one BatchState.
     */
    private static BatchState getBatchState(ExecutionContext context, Object statement) {
        BatchState state = context.getBatchStates().get(statement);
        if (state == null) {
            state = new BatchState();
            context.getBatchStates().put(statement, state);
        }
        return state;
    }


    @Override
    public String getUnrecordedCreationText(Object entity) {
        if (Types.isConnection(entity)) {
            try {
                return Types.getUrl(entity);
            } catch (Throwable e) {
            }
        }
        if (entity != null) {
            try {
                return entity.toString();
            } catch (Throwable e) {
            }
        }
        return "<no connection info available>";
    }



    /**
     * Cache hits return at once. Otherwise the statement's runtime class name picks one driver
     * branch, and each branch is guarded by its own flag. A NoSuchFieldException or
     * NoSuchMethodException turns that flag off, so later calls skip the reflection. Only a String
     * result is cached and returned; any other result or throwable yields the unrecorded sentinel.
     */
    private String lookupSqlText(Object statement) {
        String cachedText = statementTexts.get(statement);
        if (cachedText != null) {
            return cachedText;
        }

        try {
            if (statement == null) {
                return UNRECORDED_STATEMENT_TEXT;
            }

            Object result = null;
            Class<?> clazz = statement.getClass();
            String statementClassName = clazz.getName();

            // Proxy classes give no access to a driver field, so they get the sentinel right away.
            if (statementClassName.startsWith("com.sun.proxy")) {
                result = UNRECORDED_STATEMENT_TEXT;
            } else if (derbyTextAvailable && statementClassName.startsWith("org.apache.derby.impl.jdbc")) {
                try {
                    Method m = clazz.getMethod("getSQLText");
                    AccessUtil.setAccessible(m, true);
                    result = m.invoke(statement);
                } catch (NoSuchMethodException e) {
                    derbyTextAvailable = false;
                }
            } else if (derbyClientAvailable && statementClassName.startsWith("org.apache.derby.client.am")) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, "org.apache.derby.client.am.ClientPreparedStatement", "sql_");
                } catch (NoSuchFieldException e) {
                    try {
                        result = AccessUtil.getFieldValue(statement, clazz, "org.apache.derby.client.am.PreparedStatement", "sql_");
                    } catch (NoSuchFieldException e1) {
                        e1.printStackTrace();
                        derbyClientAvailable = false;
                    }
                }
            } else if (h2Available && statementClassName.startsWith("org.h2.jdbc")) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, "org.h2.jdbc.JdbcPreparedStatement", "sqlStatement");
                } catch (NoSuchFieldException e) {
                    h2Available = false;
                }
            } else if (hsqldbAvailable && statementClassName.startsWith("org.hsqldb.jdbc")) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, "org.hsqldb.jdbc.JDBCPreparedStatement", "sql");
                } catch (NoSuchFieldException e) {
                    hsqldbAvailable = false;
                }
            } else if (mysqlAvailable && statementClassName.startsWith("com.mysql.jdbc")) {
                if (statementClassName.startsWith("com.mysql.jdbc.jdbc2.optional")) {
                    result = UNRECORDED_STATEMENT_TEXT;
                } else {
                    try {
                        result = AccessUtil.getFieldValue(statement, clazz, "com.mysql.jdbc.PreparedStatement", "originalSql");
                    } catch (NoSuchFieldException e) {
                        mysqlAvailable = false;
                    }
                }
            } else if (mysqlCjAvailable && statementClassName.startsWith("com.mysql.cj.jdbc")) {
                try {
                    Object wrappedStatement = statement;
                    if (statementClassName.endsWith("Wrapper")) {
                        wrappedStatement = AccessUtil.getFieldValue(statement, clazz, "com.mysql.cj.jdbc.StatementWrapper", "wrappedStmt");
                    }
                    if (wrappedStatement != null) {
                        if (preparedSqlGetterAvailable) {
                            try {
                                Method method = wrappedStatement.getClass().getMethod("getPreparedSql");
                                AccessUtil.setAccessible(method, true);
                                result = method.invoke(wrappedStatement);
                            } catch (NoSuchMethodException ignored) {
                                preparedSqlGetterAvailable = false;
                            }
                        }

                        if (!preparedSqlGetterAvailable) {
                            result = AccessUtil.getFieldValue(wrappedStatement, wrappedStatement.getClass(), "com.mysql.cj.jdbc.PreparedStatement", "originalSql");
                        }
                    }
                } catch (NoSuchFieldException e) {
                    mysqlCjAvailable = false;
                }
            } else if (mariaDbStatementAvailable && (statementClassName.equals("org.mariadb.jdbc.MySQLPreparedStatement") ||
                    statementClassName.equals("org.mariadb.jdbc.MySQLServerPreparedStatement"))) {
                result = readSqlField(statement, clazz);
            } else if (mariaDbStatementAvailable && (statementClassName.equals("org.mariadb.jdbc.MariaDbPreparedStatementServer") ||
                    statementClassName.equals("org.mariadb.jdbc.MariaDbServerPreparedStatement"))) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, null, "serverPrepareResult");
                    if (result != null) {
                        result = readSqlField(result, result.getClass());
                    }
                } catch (NoSuchFieldException ignored) {
                }
                if (result == null) {
                    result = readSqlField(statement, clazz);
                }
            } else if (mariaDbClientAvailable && (statementClassName.equals("org.mariadb.jdbc.MySQLClientPreparedStatement") ||
                    statementClassName.equals("org.mariadb.jdbc.MariaDbClientPreparedStatement") ||
                    statementClassName.equals("org.mariadb.jdbc.MariaDbPreparedStatementClient"))) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, null, "sqlQuery");
                } catch (NoSuchFieldException e) {
                    mariaDbClientAvailable = false;
                }
            } else if (mariaDbCallableAvailable && statementClassName.equals("org.mariadb.jdbc.MySQLCallableStatement")) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, null, "callQuery");
                } catch (NoSuchFieldException e) {
                    mariaDbCallableAvailable = false;
                }
            } else if (postgresAvailable && statementClassName.startsWith("org.postgresql")) {
                try {
                    while (clazz != null && !clazz.getName().equals("org.postgresql.jdbc2.AbstractJdbc2Statement") &&
                            !clazz.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
                        clazz = clazz.getSuperclass();
                    }
                    if (clazz != null) {
                        try {
                            result = AccessUtil.getFieldValue(statement, clazz, null, "preparedQuery");
                        } catch (NoSuchFieldException e) {
                            if (clazz.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
                                clazz = clazz.getSuperclass();
                                result = AccessUtil.getFieldValue(statement, clazz, null, "preparedQuery");
                            } else {
                                throw e;
                            }
                        }
                        if (result != null) {
                            // A cached query wrapper is unwrapped through its query field before
                            // toString. Text that still starts with the driver's package name is
                            // an object description rather than SQL, so it becomes the sentinel.
                            if (result.getClass().getName().equals("org.postgresql.core.CachedQuery")) {
                                result = AccessUtil.getFieldValue(result, result.getClass(), null, "query");
                                if (result != null) {
                                    result = result.toString();
                                }
                            } else {
                                result = result.toString();
                            }
                            if (result != null) {
                                String s = (String) result;
                                if (s.startsWith("org.postgresql")) {
                                    result = UNRECORDED_STATEMENT_TEXT;
                                }
                            }
                        }
                    } else {
                        postgresAvailable = false;
                    }
                } catch (NoSuchFieldException e) {
                    postgresAvailable = false;
                }
            } else if (oracleAvailable && statementClassName.startsWith("oracle.jdbc.driver")) {
                // Wrapper classes get the sentinel; otherwise SQL is read in two steps, sqlObject
                // and then its originalSql.
                if (statementClassName.endsWith("Wrapper")) {
                    result = UNRECORDED_STATEMENT_TEXT;
                } else {
                    try {
                        result = AccessUtil.getFieldValue(statement, clazz, "oracle.jdbc.driver.OracleStatement", "sqlObject");
                        if (result != null) {
                            result = AccessUtil.getFieldValue(result, result.getClass(), "oracle.jdbc.driver.OracleSql", "originalSql");
                        }
                    } catch (NoSuchFieldException e) {
                        oracleAvailable = false;
                    }
                }
            } else if (sqlServerAvailable && statementClassName.startsWith("com.microsoft.sqlserver.jdbc")) {
                try {
                    result = AccessUtil.getFieldValue(statement, clazz, "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", "sqlCommand");
                } catch (NoSuchFieldException e) {
                    try {
                        result = AccessUtil.getFieldValue(statement, clazz, "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", "userSQL");
                    } catch (NoSuchFieldException e1) {
                        sqlServerAvailable = false;
                    }
                }
            }
            if (result instanceof String) {
                String sqlText = (String) result;
                statementTexts.put(statement, sqlText);
                return sqlText;
            } else {
                return UNRECORDED_STATEMENT_TEXT;
            }
        } catch (Throwable e) {
        }
        return UNRECORDED_STATEMENT_TEXT;
    }

    /**
     * Shared by both MariaDB server-prepared branches; returns null rather than throwing when the
     * field is missing.
     */
    private Object readSqlField(Object statement, Class<?> clazz) {
        try {
            return AccessUtil.getFieldValue(statement, clazz, null, "sql");
        } catch (NoSuchFieldException e) {
            mariaDbStatementAvailable = false;
        }
        return null;
    }

    /**
     * When false, parseSqlText returns only the keyword classification, and finishExecution never
     * shows joined batch texts verbatim.
     */
    private boolean sqlParsingEnabled = true;
    
    /**
     * Each driver flag starts true and is only ever set to false by lookupSqlText or readSqlField,
     * after which that branch is skipped.
     */
    private boolean derbyTextAvailable = true;
    private boolean derbyClientAvailable = true;
    private boolean h2Available = true;
    private boolean hsqldbAvailable = true;
    private boolean mysqlAvailable = true;
    private boolean mysqlCjAvailable = true;
    private boolean preparedSqlGetterAvailable = true;
    private boolean mariaDbStatementAvailable = true;
    private boolean mariaDbClientAvailable = true;
    private boolean mariaDbCallableAvailable = true;
    private boolean postgresAvailable = true;
    private boolean oracleAvailable = true;
    private boolean sqlServerAvailable = true;

    public void setSqlParsingEnabled(boolean sqlParsingEnabled) {
        this.sqlParsingEnabled = sqlParsingEnabled;
    }

    /**
     * Returned when both arguments are null, so appendParameters never returns null.
     */
    private static final StringBuilder EMPTY_BUILDER = new StringBuilder();

    /**
     * Appends the entries in the map's sorted key order, creating a builder when none is given.
     * For example {1=x, 2=y} appends " [1: x; 2: y]". An empty map appends " []", and a null map
     * leaves the builder unchanged.
     */
    protected static StringBuilder appendParameters(SortedMap map, StringBuilder stringBuilder) {
        if (map == null) {
            return stringBuilder == null ? EMPTY_BUILDER : stringBuilder;
        }

        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }

        stringBuilder.append(" [");
        Iterator<Map.Entry<Object,String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object,String> entry = iterator.next();
            stringBuilder.append(entry.getKey());
            stringBuilder.append(": ");
            stringBuilder.append(entry.getValue());
            if (iterator.hasNext()) {
                stringBuilder.append("; ");
            }
        }

        stringBuilder.append("]");
        return stringBuilder;
    }



}
