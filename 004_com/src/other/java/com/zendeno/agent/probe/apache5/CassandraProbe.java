/*
 * Times Cassandra statement executions by hooking driver methods in the com.datastax.driver.core
 * and com.datastax.oss packages. Each call becomes a StatementPayload whose description is query
 * text read reflectively. Enter handlers run only while recording with an active thread state;
 * they choose a kind from the statement's class, describe the statement and start timing. Sync
 * exit handlers pop the payload, compute its time, then call finishStatement and
 * onStatementFinished, while error handlers pop and drop it. Async calls register the payload with
 * the async tracker, and wrapAsyncResult wraps the returned result with a completion callback.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.TaskWrapper;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ResultCallback;
import com.zendeno.agent.util.reflection.HttpConstants;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.reflect.Method;

public abstract class CassandraProbe extends AbstractProbe {

    public final static int KIND_PLAIN = 0;
    public final static int KIND_PREPARED = 1;

    private final static int KIND_SIMPLE_FLAG = 0;
    private final static int KIND_BOUND_FLAG = 1;

    /**
     * Gives each thread its own StatementAccessorCache, created lazily through initialValue and
     * bound to this probe instance, so reflective lookups are reused across calls on one thread.
     */
    private ThreadLocal<StatementAccessorCache> threadContext = new ThreadLocal() {
        protected StatementAccessorCache createCache() {
            return new StatementAccessorCache(CassandraProbe.this);
        }

        protected Object initialValue() {
            return createCache();
        }
    };

    protected CassandraProbe( boolean recording ) {
        super(recording);
    }

    /**
     * Subclasses build the payload for one call. The enter handlers start its timing right after,
     * through fillTimingAndId or the async tracker.
     */
    protected abstract StatementPayload createStatementInfo(StatementAccessorCache ctx, int kind, String description);

    /**
     * Called on the sync exit paths after the time is computed and before onStatementFinished. The
     * async completion path does not call it.
     */
    protected abstract void finishStatement(StatementAccessorCache ctx, StatementPayload info);

    protected StatementAccessorCache currentContext() {
        // Returns null while not recording, which makes every enter handler skip. Exit and error
        // handlers call getThreadContext directly, so they still pop what was started even if
        // recording stopped in between.
        return contextImpl.isRecording() ? getThreadContext() : null;
    }

    public StatementAccessorCache getThreadContext() {
        return (StatementAccessorCache) threadContext.get();
    }

    public ProbeMetaData getMetaData() {
        // Declares payloads, events and telemetry plus two custom type names. It also marks the
        // probe as supporting deferred and async operations, which correspond to the deferred
        // batch path and the async handlers below.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true).events(true).telemetry(true)
                .controlObjectView(false);
        metaData.customTypeNames("Statement execution", "Prepared statement execution");
        metaData.deferredOperations(true);
        metaData.async(true);
        addTelemetry(metaData);
        return metaData;
    }

    protected boolean isRecordingEnabled() {
        return false;
    }

    protected void addTelemetry( MetaDataImpl metaData ) {
        // Adds two series, a per-second count keyed "es" and a microsecond average keyed "at".
        // Subclasses that override this method can add more.
        metaData.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 0, "es", true);
        metaData.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
    }

    protected static class StatementPayload
            extends BasePayloadInfo {

        /**
         * Holds the raw query text without the metadata type prefix that the description carries.
         */
        private String statementText;

        private int kind;

        public StatementPayload( ProbeContext3 context, int kind, String description, MetaDataImpl metaData ) {
            // With metadata, the description is the kind's type prefix followed by the text;
            // without metadata, the text is used as it is.
            super(context, metaData != null ? metaData.getEventMetaData().getTypePrefix(kind) + description : description);
            this.kind = kind;
            statementText = description;
        }

        int getKind() {
            return kind;
        }

        public int getType() {
            return -36;
        }

        /**
         * Hands the text out once: the field is cleared after reading, so a second call returns
         * null.
         */
        public String takeStatementText() {
            String txt;
            try {
                txt = statementText;
            } finally {
                statementText = null;
            }
            return txt;
        }

        /**
         * Lets a payload object be reused for another call by replacing kind and description, and
         * returns this for chaining.
         */
        public StatementPayload reset( ProbeContext3 context, int kind, String description, MetaDataImpl metaData ) {
            this.kind = kind;
            setDescription(context, metaData != null ? metaData.getEventMetaData().getTypePrefix(kind) + description : description);
            return this;
        }
    }

    /**
     * Holds one Method per lookup. Each getter passes its previous Method back to findMethod and
     * stores the result, so an accessor keeps its lookups between calls.
     */
    static class ReflectiveStatementAccessor
            extends HttpConstants {

        Method preparedStatementField = null;

        Method queryStringMethod = null;

        Method getPreparedStatementMethod = null;

        Method getQueryMethod = null;

        Method getQueryStringMethod = null;

        public Object getPreparedStatement( boolean forced, Object object ) {
            getPreparedStatementMethod = findMethod(
                    getPreparedStatementMethod,
                    object.getClass(),
                    "getPreparedStatement");
            return invoke(forced, getPreparedStatementMethod, object);
        }

        public Object getQuery( boolean forced, Object object ) {
            getQueryMethod = findMethod(
                    getQueryMethod,
                    object.getClass(),
                    "getQuery");
            return invoke(forced, getQueryMethod, object);
        }

        /**
         * Looks up the same "getQuery" name as getQuery but keeps it in its own field.
         * describeStatement calls getQuery on prepared statements and this method on simple
         * statements, so each receiver class keeps its own Method.
         */
        public Object getBoundQuery( boolean forced, Object object ) {
            getQueryStringMethod = findMethod(
                    getQueryStringMethod,
                    object.getClass(),
                    "getQuery");
            return invoke(forced, getQueryStringMethod, object);
        }

        /**
         * Goes through findMethod with the name "preparedStatement". describeBoundStatement calls
         * it on com.datastax.driver.core.BoundStatement objects.
         */
        public Object getPreparedStatementField( boolean forced, Object object ) {
            preparedStatementField = findMethod(
                    preparedStatementField,
                    object.getClass(),
                    "preparedStatement");
            return invoke(forced, preparedStatementField, object);
        }

        public Object getQueryString( boolean forced, Object object ) {
            queryStringMethod = findMethod(
                    queryStringMethod,
                    object.getClass(),
                    "getQueryString");
            return invoke(forced, queryStringMethod, object);
        }
    }

    protected static class StatementAccessorCache
            extends ProbeThreadState {

        /**
         * The constructor is private, so instances come only from the probe's thread-local.
         */
        private StatementAccessorCache( AbstractProbe probe ) {
            super(probe);
        }

        protected ReflectiveStatementAccessor createAccessor() {
            return new ReflectiveStatementAccessor();
        }

        /**
         * Each getter first asks without forcing. If the accessor lookup or the call throws
         * IllegalArgumentException, it repeats both steps with forced set, and a second failure
         * propagates to the caller.
         */
        public Object getPreparedStatement( Object object ) {
            try {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        false))
                        .getPreparedStatement(
                                false,
                                object));
            } catch (IllegalArgumentException e) {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        true))
                        .getPreparedStatement(
                                true,
                                object));
            }
        }

        public Object getQuery( Object object ) {
            try {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        false))
                        .getQuery(
                                false,
                                object));
            } catch (IllegalArgumentException e) {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        true))
                        .getQuery(
                                true,
                                object));
            }
        }

        public Object getBoundQuery( Object object ) {
            try {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        false))
                        .getBoundQuery(
                                false,
                                object));
            } catch (IllegalArgumentException e) {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        true))
                        .getBoundQuery(
                                true,
                                object));
            }
        }

        public Object getPreparedStatementField( Object object ) {
            try {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        false))
                        .getPreparedStatementField(
                                false,
                                object));
            } catch (IllegalArgumentException e) {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        true))
                        .getPreparedStatementField(
                                true,
                                object));
            }
        }

        public Object getQueryString( Object object ) {
            try {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        false))
                        .getQueryString(
                                false,
                                object));
            } catch (IllegalArgumentException e) {
                return (((ReflectiveStatementAccessor) getAccessor(
                        object,
                        true))
                        .getQueryString(
                                true,
                                object));
            }
        }

        /**
         * Supplies the accessor that ProbeThreadState asks for; subclasses can change it by
         * overriding createAccessor.
         */
        @Override
        protected Object newAccessor() {
            return createAccessor();
        }
    }

    /**
     * Hooks seven driver methods, each identified by class, name and JVM descriptor. Parameter
     * index 0 is the Query or Statement argument in every descriptor, and it reaches the enter
     * handlers as statement. Entries that share a target method name share a handler; for example,
     * three entries use execute_0.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        int flags = 24832;
        return
                new InterceptionMethod[]{
                        new InterceptionDefinition(
                                "com.datastax.driver.core.Session",
                                "execute",
                                "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;",
                                flags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_0"),
                        new InterceptionDefinition(
                                "com.datastax.driver.core.Session",
                                "executeAsync",
                                "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;",
                                flags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_1"),
                        new InterceptionDefinition(
                                "com.datastax.driver.core.SessionManager",
                                "execute",
                                "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;",
                                flags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_0"),
                        new InterceptionDefinition(
                                "com.datastax.driver.core.SessionManager",
                                "executeAsync",
                                "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;",
                                flags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_1"),
                        new InterceptionDefinition(
                                "com.datastax.driver.core.AbstractSession",
                                "execute",
                                "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;",
                                flags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_0"),
                        new InterceptionDefinition(
                                "com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor",
                                "process",
                                "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;",
                                8448).setEnterParameterIndices(new int[]{0}).setTargetMethodName("process"),
                        new InterceptionDefinition(
                                "com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor",
                                "process",
                                "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;",
                                268443648).setEnterParameterIndices(new int[]{0}).setTargetMethodName("processAsync")
                };
    }

    public void onStatementEnter( Class returnClass, Object result, Object statement ) {
        StatementAccessorCache ctx = currentContext();
        // Besides the null check for not recording, isActive must hold, so an inactive thread
        // state gets no payload.
        if( ctx != null && ctx.isActive() ) {
            Class statementClass = statement.getClass();
            // For example, a DefaultBoundStatement gives kind 1, so its description comes from its
            // prepared statement's query; every other class gives 0.
            int kind = getDriverStatementKind(statementClass);
            StatementPayload info = createStatementInfo(
                    ctx,
                    kind,
                    describeStatement(
                            ctx,
                            kind,
                            statement,
                            statementClass));
            ProbeHandler.fillTimingAndId(contextImpl, info);
        }
    }

    public void onStatementExit( Class returnClass ) {
        StatementAccessorCache ctx = getThreadContext();
        // A null pop means the enter handler created nothing, so nothing is timed or finished.
        StatementPayload info = (StatementPayload) ctx.popPayload(this);
        if( info != null ) {
            info.calculateTime(contextImpl);
            finishStatement(ctx, info);
            onStatementFinished(ctx, info);
        }
    }

    public void onStatementError( Throwable t, Class returnClass ) {
        // Drops the payload without timing, finishStatement or onStatementFinished, so a failed
        // sync statement is not reported.
        getThreadContext().popPayload(this);
    }

    public void onAsyncStatementEnter( Class returnClass, Object result, Object statement ) {
        StatementAccessorCache ctx = currentContext();
        if( ctx != null && ctx.isActive() ) {
            Class statementClass = statement.getClass();
            int kind = getDriverStatementKind(statementClass);
            StatementPayload info = createStatementInfo(
                    ctx,
                    kind,
                    describeStatement(
                            ctx, kind,
                            statement,
                            statementClass));
            // Async timing goes through the thread's asyncTracker instead of fillTimingAndId, and
            // completion is handled in wrapAsyncResult.
            ctx.asyncTracker.fillAsync(info, 8192);
        }
    }

    public Object wrapAsyncResult( Object result, final Class returnClass, Class futureClass ) {
        // Pops this probe's payload from the thread; when there is none, the result is returned
        // unwrapped.
        final StatementPayload payload = (StatementPayload) getThreadContext().popPayload(this);
        if( payload != null ) {
            result = TaskWrapper.getInstance().wrap(
                    result,
                    new ResultCallback<StatementPayload>() {
                        public void onResult( StatementPayload info, Object result ) {
                            // recording is checked when the result arrives, not when the statement
                            // started. On this path onStatementFinished receives a null context,
                            // so overrides must accept one. The payload is recorded directly
                            // instead of through finishStatement.
                            if( recording ) {
                                ZendeNoThreadManager.calculateAsyncTime(info);
                                onStatementFinished(null, payload);
                                contextImpl.recordPayload(info);
                            }
                        }

                        // An async failure is neither timed nor recorded.
                        public void onError( StatementPayload info, Throwable t ) {
// nothing
                        }
                    },
                    payload);
        }
        return result;
    }

    public void onAsyncStatementError( Throwable t, Class returnClass ) {
        getThreadContext().popPayload(this);
    }

    public void onBatchEnter( int batchKind, Class returnClass, Object result, Object batch ) {
        StatementAccessorCache ctx = currentContext();
        if( ctx != null && ctx.isActive() ) {
            // The kind comes from the batch object's class: 1 only for
            // com.datastax.driver.core.BoundStatement, otherwise 0.
            int kind = getBoundStatementKind(batch);
            StatementPayload info = createStatementInfo(
                    ctx,
                    kind,
                    describeBoundStatement(
                            ctx,
                            kind,
                            batch));
            ProbeHandler.fillTimingAndId(contextImpl, info);
            // batchKind 1 marks the payload as deferred, which corresponds to the
            // deferredOperations flag in the metadata.
            if( batchKind == 1 ) {
                info.setDeferred();
            }
        }
    }

    public void onBatchExit( int batchKind, Class retrunClass ) {
        StatementAccessorCache ctx = getThreadContext();
        StatementPayload info = (StatementPayload) ctx.popPayload(this);
        if( info != null ) {
            info.calculateTime(contextImpl);
            finishStatement(ctx, info);
            onStatementFinished(ctx, info);
        }
    }

    /**
     * Empty hook that runs after each finished statement on the sync and async paths; ctx is null
     * on the async path.
     */
    protected void onStatementFinished( StatementAccessorCache ctx, StatementPayload info ) {
    }

    // class names are compared by identity
    private int getBoundStatementKind( Object statement ) {
        return (statement.getClass().getName() == "com.datastax.driver.core.BoundStatement") ? 1 : 0;
    }

    private int getDriverStatementKind( Class statementClass ) {
        return statementClass.getName() == "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement" ? 1 : 0;
    }

    /**
     * For kind 1, the description follows statement to prepared statement to query. For kind 0, a
     * simple statement's query is read directly and a batch gets a fixed label. A null at any
     * step, or any other class, yields "<unknown>".
     */
    private String describeStatement( StatementAccessorCache ctx, int kind, Object statement, Class statementClass ) {
        if( kind == 1 ) {
            Object preparedStatement = ctx.getPreparedStatement(statement);
            if( preparedStatement != null ) {
                Object queryString = ctx.getQuery(preparedStatement);
                if( queryString != null ) {
                    return String.valueOf(queryString);
                }
            }
        } else if( kind == 0 ) {
            String className = statementClass.getName();
            if( className == "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement" ) {
                Object queryString = ctx.getBoundQuery(statement);
                if( queryString != null ) {
                    return String.valueOf(queryString);
                }
            } else if( className == "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement" ) {
                return "<batch execution>";
            }
        }
        return "<unknown>";
    }

    /**
     * For kind 1, reads the preparedStatement accessor and then getQueryString, using "<unknown>"
     * when either returns null. For kind 0, appends the statement itself, so its toString text
     * becomes the description.
     */
    private String describeBoundStatement( StatementAccessorCache ctx, int kind, Object statement ) {
        StringBuilder buf = new StringBuilder();
        if( kind == 1 ) {
            Object ps = ctx.getPreparedStatementField(statement);
            if( ps != null ) {
                Object query = ctx.getQueryString(ps);
                if( query != null ) {
                    buf.append(query);
                } else {
                    buf.append("<unknown>");
                }
            } else {
                buf.append("<unknown>");
            }
        } else if( kind == 0 ) {
            buf.append(statement);
        }
        return buf.toString();
    }
}
