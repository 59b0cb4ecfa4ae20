package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.concurrent.CompletionStage;

/**
 * A probe for Apache Cassandra statements.
 */
public abstract class CassandraProbe extends AbstractProbe {

    /**
     * Origin value for recordResult. Only STATEMENT_TYPE_BOUND marks the payload as deferred, and
     * finishDeferred completes it later.
     */
    public static final int STATEMENT_TYPE_SIMPLE = 0;

    public static final int STATEMENT_TYPE_BOUND = 1;

    /**
     * These kinds are passed to createPayload as its statementType, so they must keep the same
     * values as STATEMENT_TYPE_SIMPLE and STATEMENT_TYPE_BOUND.
     */
    private static final int SIMPLE_KIND = 0;
    private static final int BOUND_KIND = 1;

    /**
     * Holds one ThreadState per thread. It carries the payload from enter until the matching
     * exit.
     */
    private ThreadLocal<ThreadState> threadStates;

    /**
     * An accessor interface for extracting information from statements.
     */
    public interface StatementAccessor {

        /**
         * Gets the statement that holds the query text of a bound statement.
         * @param statement the bound statement handle
         * @return the statement
         */
        Object getStatement(Object statement);

        /**
         * Gets the query text from the statement.
         * @param s the statement handle
         * @return the query text
         */
        Object getPreparedQuery(Object s);

        /**
         * Gets the query text from the simple statement.
         * @param simpleStatement the simple statement handle
         * @return the query text
         */
        Object getSimpleQuery(Object simpleStatement);
    }

    /**
     * An accessor interface for extracting the query text passed to recordResult().
     */
    public interface ResultAccessor {

        /**
         * Gets the statement holder of a bound statement.
         * @param resultSet the bound statement handle
         * @return the statement or other handle
         */
        Object getStatementHolder(Object resultSet);

        /**
         * Gets the query text from a statement.
         * @param st the statement handle
         * @return the query text
         */
        Object getQueryText(Object st);
    }

    /**
     * A thread state for statement payloads.
     */
    protected static class ThreadState extends PayloadSlot<StatementPayload> {

        private ThreadState(AbstractProbe probe) {
            super(probe);
        }

    }

    protected CassandraProbe(boolean enabled) {
        super(enabled);
        // Each state is created through ThreadSupportProvider and refers back to this probe.
        threadStates = ThreadSupportProvider.getSupport().createThreadLocal(() -> new ThreadState(CassandraProbe.this));
    }

    /**
     * Creates a statement payload.
     * @param threadState the current thread state
     * @param statementType the statement type (STATEMENT_TYPE_*)
     * @param queryText the query text
     * @return a statement payload
     */
    protected abstract StatementPayload createPayload(ThreadState threadState, int statementType, String queryText);

    /**
     * Records the statement payload.
     * @param threadState the current thread state
     * @param payload a statement payload
     */
    protected abstract void recordPayload(ThreadState threadState, StatementPayload payload);

    /**
     * Returns null while the context should not record, so the begin and record methods do nothing
     * then.
     */
    protected ThreadState currentThreadState() {
        return contextImpl.isEnabled() ? getThreadState() : null;
    }

    /**
     * Gets the thread state.
     * @return the thread state
     */
    public ThreadState getThreadState() {
        return threadStates.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("Cassandra").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames("Statement execution", "Prepared statement execution");
        metaData.deferredOperations(true);
        metaData.async(true);
        addStatementTelemetry(metaData);
        return metaData;
    }

    /**
     * Adds the statement telemetry to a meta data object.
     * @param metaData the meta data object
     */
    protected void addStatementTelemetry(ProbeMetaData metaData) {
        metaData.addCustomTelemetry("Executed Statements", TelemetryType.PLAIN, 0, "es", true);
        metaData.addCustomTelemetry("Average Statement Execution Time", TelemetryType.MICROSECONDS, 0, "at", true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        long flags = 24832L;
        // The older driver routes synchronous calls to handler execute_0 and asynchronous calls to
        // execute_1. The OSS driver uses process and processAsync, each in its own loader context.
        return new InterceptionDefinition[]{

            // DataStax driver
            new InterceptionDefinition("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", flags)
            .argumentIndices(new int[]{0}).handler("execute_0").loaderContext(LoaderContextType.CASSANDRA3_CONTEXT),

            new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", flags)
            .argumentIndices(new int[]{0}).handler("execute_1").loaderContext(LoaderContextType.CASSANDRA3_CONTEXT),

            new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", flags)
            .argumentIndices(new int[]{0}).handler("execute_0").loaderContext(LoaderContextType.CASSANDRA3_CONTEXT),

            new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", flags)
            .argumentIndices(new int[]{0}).handler("execute_1").loaderContext(LoaderContextType.CASSANDRA3_CONTEXT),

            new InterceptionDefinition("com.datastax.driver.core.AbstractSession", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", flags)
            .argumentIndices(new int[]{0}).handler("execute_0").loaderContext(LoaderContextType.CASSANDRA3_CONTEXT),

            // DataStax OSS driver
            new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor",
                "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;",
                8448L)
                    .argumentIndices(new int[]{0}).handler("process")
                    .loaderContext(LoaderContextType.CASSANDRA_CONTEXT),

            new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor",
                "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;",
                268443648L)
                    .argumentIndices(new int[]{0}).handler("processAsync")
                    .loaderContext(LoaderContextType.CASSANDRA_CONTEXT)
        };
    }

    /**
     * A payload is created only when enter succeeds. finishStatement must follow, because its
     * exit call ends this state.
     */
    public void beginStatement(StatementAccessor accessor, Object statement) {
        ThreadState cur = currentThreadState();
        if (cur != null && cur.enter()) {
            // statement must not be null, or getClass throws.
            Class<?> statementClass = statement.getClass();
            int statementKind = resolveClassKind(statementClass);
            StatementPayload statementPayload = createPayload(cur, statementKind, describeStatement(accessor, statementKind, statement, statementClass));
            // Timing starts here, and finishStatement calculates the elapsed time.
            ProbeHandler.fillTimingAndId(contextImpl, statementPayload);
        }
    }

    /**
     * Uses getThreadState rather than currentThreadState, so exit still runs after recording
     * stops and stays paired with enter. A null payload means nothing was entered.
     */
    public void finishStatement() {
        ThreadState threadState = getThreadState();
        StatementPayload payload = threadState.exit(this);
        if (payload != null) {
            payload.calculateTime(contextImpl);
            recordPayload(threadState, payload);
            onStatementEnd(threadState, payload);
        }
    }

    /**
     * Leaves the thread state and drops any payload it returns.
     */
    public void startAsyncTracking() {
        getThreadState().exit(this);
    }

    /**
     * Asynchronous variant that fills the payload through the thread manager instead of
     * fillTimingAndId. wrapCompletionStage completes it.
     */
    public void beginAsyncStatement(StatementAccessor accessor, Object statement) {
        ThreadState cur = currentThreadState();
        if (cur != null && cur.enter()) {
            Class<?> statementClass = statement.getClass();
            int statementKind = resolveClassKind(statementClass);
            StatementPayload payload = createPayload(cur, statementKind, describeStatement(accessor, statementKind, statement, statementClass));
            cur.threadManager.fillAsync(payload, 8192);
        }
    }

    /**
     * Without a payload the stage is returned unchanged. Otherwise the caller gets a new future
     * derived by whenComplete, and stage must then be a CompletionStage.
     */
    public Object wrapCompletionStage(Object stage) {
        ThreadState threadState = getThreadState();
        StatementPayload payload = threadState.exit(this);
        if (payload != null) {
            CompletionStage completionStage = (CompletionStage) stage;
            CompletionStage future = completionStage.whenComplete((result, error) -> {
                // Failed statements are never recorded. recording is read at completion time, so
                // statements that complete after recording stopped are dropped.
                if (error == null && recording) {
                    // we end up here either in the thread that created the CompletionStage
                    // or in the thread that executed it
                    ZendeNoThreadManager.calculateAsyncTime(payload);
                    // No thread state is passed because the completion may run on another thread.
                    onStatementEnd(null, payload);
                    contextImpl.addPayload(payload);
                }
            });
            // The derived future completes with the original result or error.
            stage = future.toCompletableFuture();
        }
        return stage;
    }

    public void stopAsyncTracking() {
        getThreadState().exit(this);
    }

    /**
     * The kind comes from the result's class name and not from origin. origin only decides whether
     * the payload is deferred.
     */
    public void recordResult(int origin, ResultAccessor accessor, Object result) {
        ThreadState cur = currentThreadState();
        if (cur != null && cur.enter()) {
            int statementKind = resolveStatementKind(result);
            StatementPayload statementPayload = createPayload(cur, statementKind, describeResult(accessor, statementKind, result));
            ProbeHandler.fillTimingAndId(contextImpl, statementPayload);
            if (origin == STATEMENT_TYPE_BOUND) {
                statementPayload.setDeferred();
            }
        }
    }

    /**
     * Same steps as finishStatement, for payloads begun in recordResult.
     */
    public void finishDeferred() {
        ThreadState threadState = getThreadState();
        StatementPayload statementPayload = threadState.exit(this);
        if (statementPayload != null) {
            statementPayload.calculateTime(contextImpl);
            recordPayload(threadState, statementPayload);
            onStatementEnd(threadState, statementPayload);
        }
    }

    /**
     * Called after a statement has finished and its time has been calculated.
     * @param cur the current thread state, null for asynchronous statements
     * @param sp the statement payload
     */
    protected void onStatementEnd(ThreadState cur, StatementPayload sp) {
    }

    /**
     * Only the exact class name counts as bound. Subclasses and every other class resolve to
     * SIMPLE_KIND.
     */
    private int resolveStatementKind(Object statement) {
        if (statement.getClass().getName() == "com.datastax.driver.core.BoundStatement") {
            return BOUND_KIND;
        }
        return SIMPLE_KIND;
    }

    /**
     * Checks the OSS driver class, whereas resolveStatementKind checks the older driver's class.
     */
    private int resolveClassKind(Class<?> statementClass) {
        if (statementClass.getName() == "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement") {
            return BOUND_KIND;
        }
        return SIMPLE_KIND;
    }

    /**
     * A bound statement reads its text through its prepared statement. For the simple kind, only
     * DefaultSimpleStatement yields query text, and a batch gets fixed text. Everything else,
     * including null accessor results, becomes "<unknown>".
     */
    private String describeStatement(StatementAccessor accessor, int statementKind, Object statement, Class<?> statementClass) {
        if (statementKind == BOUND_KIND) {
            Object st = accessor.getStatement(statement);
            if (st != null) {
                Object query = accessor.getPreparedQuery(st);
                if (query != null) {
                    return String.valueOf(query);
                }
            }
        } else if (statementKind == SIMPLE_KIND) {
            String name = statementClass.getName();
            if (name == "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement") {
                Object query = accessor.getSimpleQuery(statement);
                if (query != null) {
                    return String.valueOf(query);
                }
            } else if (name == "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement") {
                return "<batch execution>";
            }
        }
        return "<unknown>";
    }

    /**
     * For the simple kind the result object itself is appended, so a null result yields "null".
     * For the bound kind, a missing holder or missing text yields "<unknown>".
     */
    private String describeResult(ResultAccessor accessor, int statementKind, Object result) {
        StringBuilder query = new StringBuilder();
        if (statementKind == BOUND_KIND) {
            Object st = accessor.getStatementHolder(result);
            if (st != null) {
                Object queryText = accessor.getQueryText(st);
                if (queryText != null) {
                    query.append(queryText);
                } else {
                    query.append("<unknown>");
                }
            } else {
                query.append("<unknown>");
            }
        } else if (statementKind == SIMPLE_KIND) {
            query.append(result);
        }
        return query.toString();
    }

    /**
     * A payload for Cassandra statements.
     */
    protected static class StatementPayload extends BasePayloadInfo {

        private String statementText;
        private int eventIndex;

        public StatementPayload(ProbeContext contextImpl, int eventIndex, String query, ProbeMetaData metaData) {
            // The description is the type prefix for eventIndex followed by the query.
            // statementText keeps the bare query.
            super(contextImpl, metaData == null ? query : (metaData.getEventMetaData().getLabelPrefix(eventIndex) + query));
            this.eventIndex = eventIndex;
            this.statementText = query;
        }

        /**
         * Gets the event index for the statement type.
         * @return the event index
         */
        int getEventIndex() {
            return eventIndex;
        }

        @Override
        public int getType() {
            return -36;
        }

        /**
         * The text can be taken once. Later calls return null.
         */
        public String takeStatementText() {
            String text = statementText;
            statementText = null;
            return text;
        }

        /**
         * Reuses this payload for another statement by changing only the event index and the
         * description.
         */
        public StatementPayload reset(ProbeContext contextImpl, int eventIndex, String query, ProbeMetaData metaData) {
            this.eventIndex = eventIndex;
            setDescription(contextImpl, metaData == null ? query : (metaData.getEventMetaData().getLabelPrefix(eventIndex) + query));
            return this;
        }

    }

}
