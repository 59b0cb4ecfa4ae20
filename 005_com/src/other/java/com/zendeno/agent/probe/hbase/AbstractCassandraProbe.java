/*
 * Base class for Cassandra probes that time statement executions of the DataStax driver. The older
 * driver is advised at Session, SessionManager and AbstractSession, and the newer driver at
 * CqlRequestSyncProcessor and CqlRequestAsyncProcessor. Each thread gets a CassandraContext from
 * contextHolder that holds the pending event between calls. recordStatement or fillTimingWithValue
 * creates and times an event, and complete or completeTiming takes it back through attach,
 * computes its time and passes it to the subclass's recordInfo. For asynchronous calls,
 * recordAsyncStatement fills the event and wrapAsync records it when the CompletionStage finishes.
 */
package com.zendeno.agent.probe.hbase;

import com.zendeno.agent.AsyncContextHelper;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.definition.ProbeDescriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.InitialValueSupplier;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.agent.util.AsyncCallback;
import com.zendeno.agent.util.ContextType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

public abstract class AbstractCassandraProbe extends BaseProbe {

    /**
     * Mode flags for fillTimingWithValue; only ASYNC_MODE changes behaviour, by marking the event
     * deferred.
     */
    public static final int SYNC_MODE = 0;
    public static final int ASYNC_MODE = 1;

    /**
     * Statement kinds passed to createInfo; 0 and 1 follow the order of the two names given to
     * customTypeNames in getMetaData.
     */
    private static final int CASSANDRA_STATEMENT = 0;

    private static final int CASSANDRA_PREPARE_STATEMENT = 1;

    /**
     * Each thread lazily gets its own CassandraContext bound to this probe instance; initialValue
     * simply calls create.
     */
    private ThreadLocal<CassandraContext> contextHolder = AsyncContextHelper.getInstance().createThreadLocal(new InitialValueSupplier() {
        public Object initialValue() {
            return create();
        }

        public CassandraContext create() {
            return new CassandraContext(AbstractCassandraProbe.this);
        }
    });

    protected AbstractCassandraProbe(boolean recordEvents) {
        super(recordEvents);
    }

    /**
     * The description is the event name for the type followed by the statement, or the statement
     * alone when metaData is null. For example, null metadata with "SELECT 1" gives "SELECT 1".
     */
    protected static class CassandraStatementInfo extends BasePayloadInfo {
        private int eventType;

        private String statement;

        public CassandraStatementInfo(ProbeDescriptor probe, int eventType, String statement, MetaDataImpl metaData) {
            super(probe, ((metaData == null) ? statement : ((metaData.getEventMetaData().getEventName(eventType) + statement))));
            this.eventType = eventType;
            this.statement = statement;
        }

        int getEventType() {
            return eventType;
        }

        @Override
        public int getType() {
            // -36 is the same ID that ProbeRegistry gives the CassandraProbe descriptor.
            return -36;
        }

        /**
         * Returns the statement and clears it.
         */
        public String consumeStatement() {
            // The return value is captured before finally runs, so the first call returns the
            // statement and any later call returns null.
            try {
                return statement;
            } finally {
                statement = null;
            }
        }

        /**
         * Lets an existing event object be reused: it updates the event type and description but
         * leaves the statement field as it was.
         */
        public CassandraStatementInfo reinitialize(ProbeDescriptor probe, int eventType, String statement, MetaDataImpl metaData) {
            this.eventType = eventType;
            setDescription(probe, (metaData == null) ? statement : ((metaData.getEventMetaData().getEventName(eventType) + statement)));
            return this;
        }

    }

    protected static class CassandraContext extends BaseProbe.ProbeInvocation<CassandraStatementInfo> {
        private CassandraContext(BaseProbe probe) {
            super(probe);
        }
    }

    /**
     * Returns null while contextImpl is not recording; callers treat null as nothing to record.
     */
    protected CassandraContext currentContext() {
        if (contextImpl.isRecording()) {
            return getContext();
        } else {
            return null;
        }
    }

    public CassandraContext getContext() {
        return contextHolder.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl pmd = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true).events(true).telemetry(true).controlObjectView(false);
        pmd.customTypeNames("Statement execution", "Prepared statement execution");
        pmd.deferredOperations(true);
        pmd.async(true);
        addTelemetry(pmd);
        return pmd;
    }

    /**
     * Adds two series, a per-second rate "es" and an average time "at" in microseconds; subclasses
     * can override this to change them.
     */
    protected void addTelemetry(MetaDataImpl pmd) {
        pmd.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 0, "es", true);
        pmd.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
    }

    @Override
    public AdviceSpec[] getInterceptionMethods() {
        // Each spec captures argument 0, the statement. The older-driver classes share one flag
        // value, CASSANDRA3_CONTEXT and the names execute_0 and execute_1. The newer processors
        // use CASSANDRA_CONTEXT with separate flags for the sync and async cases.
        return new AdviceSpec[] { new AdviceSpec("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", 24832L)
                .withArgs(new int[] {0}).withName("execute_0").withContext(ContextType.CASSANDRA3_CONTEXT), new AdviceSpec("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", 24832L)
                .withArgs(new int[] {0}).withName("execute_1").withContext(ContextType.CASSANDRA3_CONTEXT), new AdviceSpec("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", 24832L)
                .withArgs(new int[] {0}).withName("execute_0").withContext(ContextType.CASSANDRA3_CONTEXT), new AdviceSpec("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", 24832L)
                .withArgs(new int[] {0}).withName("execute_1").withContext(ContextType.CASSANDRA3_CONTEXT), new AdviceSpec("com.datastax.driver.core.AbstractSession", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", 24832L)
                .withArgs(new int[] {0}).withName("execute_0").withContext(ContextType.CASSANDRA3_CONTEXT), new AdviceSpec("com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;", 8448L)
                .withArgs(new int[] {0}).withName("process").withContext(ContextType.CASSANDRA_CONTEXT), new AdviceSpec("com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;", 268443648L)
                .withArgs(new int[] {0}).withName("processAsync").withContext(ContextType.CASSANDRA_CONTEXT), };
    }

    /**
     * Everything is passed as Object, so this class refers to driver statement types only by class
     * name.
     */
    public interface StatementAccessor {
        Object getBoundStatement(Object statement);

        Object getQueryText(Object boundStatement);

        Object getSimpleStatement(Object statement);
    }

    /**
     * Creates the pending event and starts its timing through fillTimingAndId; complete later
     * takes it back from the same thread's context.
     */
    public void recordStatement(StatementAccessor accessor, Object simpleOrBound) {
        CassandraContext context = currentContext();
        if (context == null || !context.isActive()) {
            return;
        }

        Class<?> clazz = simpleOrBound.getClass();
        int statementKind = statementKind(clazz);
        CassandraStatementInfo event = createInfo(context, statementKind, extractStatement(accessor, statementKind, simpleOrBound, clazz));
        ProbeHandler.fillTimingAndId(contextImpl, event);
    }

    /**
     * attach returns the pending event or null; on null, nothing is recorded and onComplete is not
     * called.
     */
    public void complete() {
        CassandraContext context = getContext();
        CassandraStatementInfo event = context.attach(this);

        if (event != null) {
            event.calculateTime(contextImpl);
            recordInfo(context, event);
            onComplete(context, event);
        }
    }

    /**
     * The attach result is ignored here; only the call on the context matters.
     */
    public void beginContext() {
        CassandraContext context = getContext();
        context.attach(this);
    }

    public void recordAsyncStatement(StatementAccessor accessor, Object simpleOrBound) {
        CassandraContext context = currentContext();
        if (context != null && context.isActive()) {
            Class<?> type = simpleOrBound.getClass();
            int statementType = statementKind(type);
            CassandraStatementInfo event = createInfo(context, statementType, extractStatement(accessor, statementType, simpleOrBound, type));

            // Unlike recordStatement, the event is filled through the context's sink for later
            // asynchronous completion.
            context.sink.fillAsync(event, 8192);
        }
    }

    /**
     * Callers must use the returned object, which may replace the original stage. The callback
     * records only if the probe is still recording when the stage completes, and passes a null
     * context to onComplete. onFailure is empty, so failed executions are not recorded.
     */
    public Object wrapAsync(final Object completionStage) {
        final CassandraStatementInfo current = getContext().attach(this);

        if (current != null) {
            return AsyncContextHelper.getInstance().registerCompletion(completionStage, new AsyncCallback<CassandraStatementInfo>() {
                public void onResult(CassandraStatementInfo o, Object obj) {
                    if (recording) {
                        ZendeNoThreadManager.calculateAsyncTime(o);
                        onComplete(null, current);
                        contextImpl.record(o);
                    }
                }

                public void onFailure(CassandraStatementInfo o, Throwable throwable) {
                }
            }, current);
        }

        return completionStage;
    }

    public void endContext() {
        // Same steps as beginContext: attach is called and its result ignored.
        CassandraContext context = getContext();
        context.attach(this);
    }

    private static final String DEFAULT_SIMPLE_STATEMENT = "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement";

    private static final String DEFAULT_BOUND_STATEMENT = "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement";

    private static final String DEFAULT_BATCH_STATEMENT = "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement";

    // class names are compared by reference against the constant names
    private int statementKind(Class<?> clazz) {
        // Only DefaultBoundStatement counts as prepared (1); every other class, including
        // DefaultBatchStatement, gives 0.
        if (clazz.getName() == DEFAULT_BOUND_STATEMENT) {
            return CASSANDRA_PREPARE_STATEMENT;
        }

        return CASSANDRA_STATEMENT;
    }

    protected abstract CassandraStatementInfo createInfo(CassandraContext context, int prepared, String statement);

    /**
     * Bound statements go through getBoundStatement and then getQueryText, simple statements
     * through getSimpleStatement, and batches get a fixed label. Any other class, or a null along
     * the way, ends as "<unknown>".
     */
    private String extractStatement(StatementAccessor accessor, int statementType, Object simpleOrBound, Class<?> clazz) {
        String query = null;

        if (statementType == CASSANDRA_PREPARE_STATEMENT) {
            Object bound = accessor.getBoundStatement(simpleOrBound);
            if (bound != null) {
                Object obj = accessor.getQueryText(bound);
                if (obj != null) {
                    query = String.valueOf(obj);
                }
            }
        } else if (statementType == CASSANDRA_STATEMENT) {
            String simpleStatementClass = clazz.getName();
            if (simpleStatementClass == DEFAULT_SIMPLE_STATEMENT) {
                Object obj = accessor.getSimpleStatement(simpleOrBound);
                if (obj != null) {
                    query = String.valueOf(obj);
                }
            } else if (simpleStatementClass == DEFAULT_BATCH_STATEMENT) {
                query = "<batch execution>";
            }
        }

        if (query == null) {
            query = "<unknown>";
        }

        return query;
    }

    /**
     * Called by complete and completeTiming with the thread's context once the event's time is
     * computed.
     */
    protected abstract void recordInfo(CassandraContext context, CassandraStatementInfo info);

    /**
     * Hook that does nothing by default; it runs after recordInfo on the sync path and with a null
     * context on the async path.
     */
    protected void onComplete(CassandraContext context, CassandraStatementInfo info) {
    }

    public interface ValueAccessor {
        Object getStatement(Object boundStatement);

        Object getStatementQuery(Object simpleStatement);
    }

    /**
     * Older-driver counterpart of recordStatement. Any mode other than ASYNC_MODE behaves as
     * synchronous, and the deferred mark is set after timing has started.
     */
    public void fillTimingWithValue(int mode, ValueAccessor accessor, Object boundStatement) {
        CassandraContext context = currentContext();
        if (context != null && context.isActive()) {
            int statementType = boundStatementKind(boundStatement);
            CassandraStatementInfo event = createInfo(context, statementType, extractValue(accessor, statementType, boundStatement));
            ProbeHandler.fillTimingAndId(contextImpl, event);

            if (mode == ASYNC_MODE) {
                event.setDeferred();
            }
        }
    }

    /**
     * Performs the same steps as complete, for events started by fillTimingWithValue.
     */
    public void completeTiming() {
        CassandraContext context = getContext();
        CassandraStatementInfo event = context.attach(this);

        if (event != null) {
            event.calculateTime(contextImpl);
            recordInfo(context, event);
            onComplete(context, event);
        }
    }

    private int boundStatementKind(Object obj) {
        String boundStatementClass = obj.getClass().getName();
        // Matches only this exact class name; a subclass of BoundStatement is treated as a plain
        // statement.
        if (boundStatementClass == "com.datastax.driver.core.BoundStatement") {
            return CASSANDRA_PREPARE_STATEMENT;
        }
        return CASSANDRA_STATEMENT;
    }

    /**
     * For prepared statements, getStatement and then getStatementQuery supply the text, and a null
     * at either step gives "<unknown>". Plain statements are appended with their toString form.
     */
    private String extractValue(ValueAccessor accessor, int statementType, Object boundStatement) {
        StringBuilder buf = new StringBuilder();
        Object obj;

        if (statementType == CASSANDRA_PREPARE_STATEMENT) {
            obj = accessor.getStatement(boundStatement);
            if (obj != null) {
                Object objQuery = accessor.getStatementQuery(obj);
                if (objQuery != null) {
                    buf.append(objQuery);
                } else {
                    buf.append("<unknown>");
                }
            } else {
                buf.append("<unknown>");
            }
        } else if (statementType == CASSANDRA_STATEMENT) {
            buf.append(boundStatement);
        }

        return buf.toString();
    }

}
