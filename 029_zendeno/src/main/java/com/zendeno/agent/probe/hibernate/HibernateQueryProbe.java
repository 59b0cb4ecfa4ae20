/*
 * Tells the agent which Hibernate and JDBC methods to intercept and implements the callbacks their
 * hooks run. The intercepted methods cover queries, scrolls, entity and collection loading, flush,
 * cascade, action execution, statement batching and persistent-collection changes.
 * getQueryInterceptions and getLoaderInterceptions return tables that bind each class, method and
 * JVM descriptor to a hook name. The callbacks share only per-thread state from getThreadState():
 * a TimingScope holding at most one pending event, an OperationBatch with active and timed flags,
 * and an active flag for the current operation. Enter callbacks create or adopt an event only
 * while the scope holds none, and exit callbacks pass it to the recorder.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

/**
 * Declares no instance fields of its own. Every callback fetches the calling thread's state afresh
 * through getThreadState() on each call rather than caching it, and the sequence of callbacks on
 * that thread decides what the recorder receives.
 */
public class HibernateQueryProbe extends AbstractProbe {
    /**
     * Class names here use the JVM internal form with slashes, as in the descriptors of the tables
     * below. Those tables spell the same names as literals rather than through these constants, so
     * editing a constant does not change what this class intercepts.
     */
    static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";

    /**
     * The loader table hooks this method name on BatchingBatch under the performExecution hook.
     * BatchImpl's method of the same name is bound to batchImplExecution instead.
     */
    static final String PERFORM_EXECUTION = "performExecution";

    /**
     * Package prefix in internal form with a trailing slash, so a startsWith test on a class name
     * matches only classes in this package or below it.
     */
    static final String COLLECTION_INTERNAL_PREFIX = "org/hibernate/collection/internal/";

    /**
     * Second package under which the loader table registers the same persistent collection types
     * (set, map, list, bag, identifier bag), with the same descriptors and hooks as in the first.
     */
    static final String COLLECTION_SPI_PREFIX = "org/hibernate/collection/spi/";

    /**
     * Intercepted through seven addAction overloads, one per action type. Each has a single
     * parameter and captures argument 0, the action, for the addAction hook.
     */
    static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";

    /**
     * Intercepted through three addCollection overloads that differ in their later parameters. All
     * three capture argument 0, the PersistentCollection, for the collectionAdd hook.
     */
    static final String STATEFUL_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";

    /**
     * QueryImpl, CriteriaImpl, SQLQueryImpl and CollectionFilterImpl in this package are hooked
     * with query_0, criteria, query_1 and query_3 respectively. All of them are tagged with
     * LoaderContextType.HIBERNATE_4.
     */
    static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";

    static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";

    static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";

    static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";

    /**
     * SessionImpl is hooked at autoFlushIfRequired, the one query-table entry given no loader
     * context, and at initializeCollection, which captures its collection argument.
     */
    static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";

    /**
     * AbstractProducedQuery uses query_0 for doScroll, doList and doExecuteUpdate, but a separate
     * abstractIterate hook for iterate.
     */
    static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";

    /**
     * Same simple name as COLLECTION_FILTER_IMPL_CLASS in a different package. Both are hooked
     * with query_3 on list and iterate.
     */
    static final String QUERY_COLLECTION_FILTER_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";

    /**
     * Hooked with query_1 on doScroll, doList and doExecuteUpdate. The NativeQueryImpl in
     * query/sql/internal uses query6_1 instead.
     */
    static final String NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/internal/NativeQueryImpl";

    /**
     * QuerySqmImpl routes doList and doExecuteUpdate to sqm6_0, and both scroll and doScroll to
     * scroll6. Its scroll entries carry a different flag value from the neighbouring entries.
     */
    private static final String SQM_QUERY_SQM_IMPL_CLASS = "org/hibernate/query/sqm/internal/QuerySqmImpl";

    /**
     * Shares the query6_0 hook with ProcedureCallImpl for doScroll and doList. The table has no
     * executeUpdate entry for this class.
     */
    private static final String SQM_SELECTION_QUERY_CLASS = "org/hibernate/query/sqm/internal/SqmSelectionQueryImpl";

    /**
     * Native query class hooked with query6_1 on scroll, doScroll, doList and doExecuteUpdate.
     * enterSqmQuery recognises it by the NativeQueryImpl suffix of its runtime class name.
     */
    private static final String SQL_NATIVE_QUERY_CLASS = "org/hibernate/query/sql/internal/NativeQueryImpl";

    /**
     * Hooked with query6_0 on scroll, doScroll, doList and doExecuteUpdate.
     */
    private static final String PROCEDURE_CALL_CLASS = "org/hibernate/procedure/internal/ProcedureCallImpl";

    /**
     * Written in dotted binary-name form, as are all DeferredResultSetAccess entries in
     * getQueryInterceptions. executeQuery goes to deferredQuery, and each of four constructor
     * overloads goes to deferredInit.
     */
    private static final String DEFERRED_RESULT_SET_CLASS = "org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess";

    /**
     * Follows the QuerySqmImpl pattern (sqm6_0 for doList and doExecuteUpdate, scroll6 for
     * scrolling), except that only doScroll, not scroll, is intercepted.
     */
    private static final String SQM_QUERY_BASE_CLASS = "org/hibernate/query/sqm/internal/SqmQueryImpl";

    /**
     * Passes both arguments to AbstractProbe unchanged. The class adds no other construction-time
     * state.
     */
    public HibernateQueryProbe(JpaProbe paramJpaProbe, boolean paramBoolean) {
        super(paramJpaProbe, paramBoolean);
    }

    /**
     * Builds a new array on every call, so a caller can change the returned array without
     * affecting later calls. Hook names are shared across equivalent entry points in different
     * packages. For example, query_0 covers QueryImpl list, scroll, iterate and executeUpdate as
     * well as AbstractProducedQuery doList, doScroll and doExecuteUpdate.
     */
    @Override
    public InterceptionDefinition[] getQueryInterceptions() {
        // Each entry gives the owning class, method name, JVM descriptor, a flag value and a hook
        // name. Overloads are listed one descriptor at a time, as with the four
        // DeferredResultSetAccess constructors. Each of those four passes 2 to both withArguments
        // and withArgumentIndex, which in every one of their descriptors is the ExecutionContext
        // parameter, counting from zero.
        return new InterceptionDefinition[]{new InterceptionDefinition("org/hibernate/internal/QueryImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L)
                .withHook("query_0")
                .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/QueryImpl", "list", "()Ljava/util/List;", 34359738624L)
                        .withHook("query_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/QueryImpl", "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .withHook("query_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/QueryImpl", "executeUpdate", "()I", 34359738624L)
                        .withHook("query_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/CriteriaImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L)
                        .withHook("criteria")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/CriteriaImpl", "list", "()Ljava/util/List;", 34359738624L)
                        .withHook("criteria")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "list", "()Ljava/util/List;", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "executeUpdate", "()I", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/CollectionFilterImpl", "list", "()Ljava/util/List;", 34359738624L)
                        .withHook("query_3")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/CollectionFilterImpl", "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .withHook("query_3")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/SessionImpl", "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640L)
                        .withHook("autoFlush"),
                new InterceptionDefinition("org/hibernate/query/internal/AbstractProducedQuery", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/AbstractProducedQuery", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("query_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/AbstractProducedQuery", "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .withHook("abstractIterate")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/AbstractProducedQuery", "doExecuteUpdate", "()I", 34359738624L)
                        .withHook("query_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/CollectionFilterImpl", "list", "()Ljava/util/List;", 34359738624L)
                        .withHook("query_3")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/CollectionFilterImpl", "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .withHook("query_3")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/NativeQueryImpl", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/NativeQueryImpl", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/internal/NativeQueryImpl", "doExecuteUpdate", "()I", 34359738624L)
                        .withHook("query_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/QuerySqmImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359755008L)
                        .withHook("scroll6")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/QuerySqmImpl", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359755008L)
                        .withHook("scroll6")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/QuerySqmImpl", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("sqm6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/QuerySqmImpl", "doExecuteUpdate", "()I", 34359738624L)
                        .withHook("sqm6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/procedure/internal/ProcedureCallImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/procedure/internal/ProcedureCallImpl", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/procedure/internal/ProcedureCallImpl", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("query6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/procedure/internal/ProcedureCallImpl", "doExecuteUpdate", "()I", 34359738624L)
                        .withHook("query6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/SqmSelectionQueryImpl", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/SqmSelectionQueryImpl", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("query6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sql/internal/NativeQueryImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query6_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sql/internal/NativeQueryImpl", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L)
                        .withHook("query6_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sql/internal/NativeQueryImpl", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("query6_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sql/internal/NativeQueryImpl", "doExecuteUpdate", "()I", 34359738624L)
                        .withHook("query6_1")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess", "executeQuery", "()V", 34359738624L)
                        .withHook("deferredQuery")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess", "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V", 6144L)
                        .withHook("deferredInit")
                        .withArguments(new int[]{2})
                        .withArgumentIndex(2)
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess", "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V", 6144L)
                        .withHook("deferredInit")
                        .withArguments(new int[]{2})
                        .withArgumentIndex(2)
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess", "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V", 6144L)
                        .withHook("deferredInit")
                        .withArguments(new int[]{2})
                        .withArgumentIndex(2)
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess", "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V", 6144L)
                        .withHook("deferredInit")
                        .withArguments(new int[]{2})
                        .withArgumentIndex(2)
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/SqmQueryImpl", "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359755008L)
                        .withHook("scroll6")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/SqmQueryImpl", "doList", "()Ljava/util/List;", 34359738624L)
                        .withHook("sqm6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/query/sqm/internal/SqmQueryImpl", "doExecuteUpdate", "()I", 34359738624L)
                        .withHook("sqm6_0")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }) };
    }

    /**
     * Like getQueryInterceptions, returns a freshly built array on every call. Variants of the
     * same method share one hook. For example, initializeEntity is bound to six overloads on
     * TwoPhaseLoad and AbstractEntityInitializer, each capturing argument 0, its leading Object
     * parameter.
     */
    @Override
    public InterceptionDefinition[] getLoaderInterceptions() {
        // Built before the array so the same object can appear twice: as an entry of its own near
        // the end, and as the withRelated argument of the four-argument
        // SharedSessionContractImplementor load overload of the same loader class. It describes
        // the five-argument load with a trailing Boolean.
        InterceptionDefinition interceptionDefinition = (new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 34359738624L)).withHook("loadPlan").withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 });
        // Index lists pick parameters by zero-based position. For cascade, {1} in the
        // three-argument form and {4} in the six-argument form both select the first Object after
        // the EntityPersister, which sits at 0 and at 3. Indexed collection overloads such as
        // add(int, Object), addAll(int, Collection) and set(int, Object) use {1} to skip the
        // index, and PersistentMap.put uses {0, 1} for key and value.
        // CollectionUpdateAction.execute uses executeCheck, while the other six action types use
        // execute.
        return new InterceptionDefinition[]{new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384L)
                .withHook("cascade")
                .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384L)
                        .withHook("cascade")
                        .withArguments(new int[]{4}),
                new InterceptionDefinition("org/hibernate/engine/jdbc/batch/internal/BatchingBatch", "addToBatch", "()V", 34359744512L)
                        .withHook("addToBatch4")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/jdbc/batch/internal/BatchingBatch", "performExecution", "()V", 16384L)
                        .withHook("performExecution"),
                new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "addToBatch", "(Lorg/hibernate/engine/jdbc/mutation/JdbcValueBindings;Lorg/hibernate/engine/jdbc/mutation/TableInclusionChecker;)V", 34359744512L)
                        .withHook("addToBatchImpl"),
                new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "performExecution", "()V", 34359738368L)
                        .withHook("batchImplExecution"),
                new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 34359746880L)
                        .withHook("execBatch"),
                new InterceptionDefinition("java/sql/Statement", "executeLargeBatch", "()[J", 34359746880L)
                        .withHook("execBatch"),
                new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 34359738368L)
                        .withHook("executeCheck")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 34359738368L)
                        .withHook("execute")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 34359738368L)
                        .withHook("execute")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 34359738368L)
                        .withHook("execute")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 34359738368L)
                        .withHook("execute")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 34359738368L)
                        .withHook("execute")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 34359738368L)
                        .withHook("execute")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch", "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;", 6144L)
                        .withHook("jdbcUsage"),
                new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch", "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;Ljava/lang/Integer;Ljava/util/function/Supplier;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;", 6144L)
                        .withHook("jdbcUsage"),
                new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getStatementPreparer", "()Lorg/hibernate/engine/jdbc/spi/StatementPreparer;", 6144L)
                        .withHook("jdbcUsage"),
                new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getMutationStatementPreparer", "()Lorg/hibernate/engine/jdbc/spi/MutationStatementPreparer;", 6144L)
                        .withHook("jdbcUsage"),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144L)
                        .withHook("addAction")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384L)
                        .withHook("onFlushEntity")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384L)
                        .withHook("flushEverything"),
                new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144L)
                        .withHook("entityIs")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144L)
                        .withHook("entityIs")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/lang/Object;", 6144L)
                        .withHook("entityIs")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144L)
                        .withHook("initializeEntity")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L)
                        .withHook("load")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/internal/SessionImpl", "initializeCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Z)V", 256L)
                        .withHook("initializeCollection")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("mapPut")
                        .withArguments(new int[]{0, 1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentMap", "putAll", "(Ljava/util/Map;)Z", 6144L)
                        .withHook("mapPutAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "add", "(ILjava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "add", "(ILjava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("mapPut")
                        .withArguments(new int[]{0, 1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentMap", "putAll", "(Ljava/util/Map;)Z", 6144L)
                        .withHook("mapPutAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentList", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentList", "add", "(ILjava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentBag", "add", "(ILjava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144L)
                        .withHook("collectionAddAll")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org/hibernate/collection/spi/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
                        .withHook("collectionAdd")
                        .withArguments(new int[]{1}),
                new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L)
                        .withHook("loadPlan")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144L)
                        .withHook("initializeEntity")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L)
                        .withHook("loadPlan")
                        .withRelated(new InterceptionMethod[]{ interceptionDefinition })
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144L)
                        .withHook("initializeEntity")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L)
                        .withHook("load")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Ljava/lang/Iterable;)V", 6144L)
                        .withHook("initializeEntity")
                        .withArguments(new int[]{0}),
                interceptionDefinition,
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 34359738624L)
                        .withHook("load")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleEntityLoader", "load", "(Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;", 34359738640L)
                        .withHook("loadSingle")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleIdEntityLoader", "load", "(Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;", 34359738640L)
                        .withHook("loadSingle")
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }),
                new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity", "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/engine/spi/PersistenceContext;)V", 6144L)
                        .withHook("initializeEntity")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity", "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;)V", 6144L)
                        .withHook("initializeEntity")
                        .withArguments(new int[]{0}),
                new InterceptionDefinition("org/hibernate/sql/results/graph/entity/internal/EntityInitializerImpl", "initializeEntityInstance", "(Lorg/hibernate/sql/results/graph/entity/internal/EntityInitializerImpl$EntityInitializerData;)V", 34359744512L)
                        .withHook("initializeEntityInstance")
                        .withArguments(new int[]{0})
                        .withContexts(new LoaderContextType[]{ LoaderContextType.HIBERNATE_4 }) };
    }

    /**
     * Lets a hook pass a call result through its target: invokeWithArg receives the object and
     * argument, and only a non-null outcome reaches the inherited handleResult. Exceptions from
     * either call propagate to the hook unchanged, since nothing here catches them.
     */
    public void forwardResult(HookTarget paramHookTarget, Object paramObject1, Object paramObject2) throws Throwable {
        Object object = paramHookTarget.invokeWithArg(paramObject1, paramObject2);
        if (object != null)
            handleResult(object);
    }

    /**
     * Closes the current entity through recorder.finishEntity with true. It acts only while
     * recording, and only inside a batch window whose active and timed flags are both set; within
     * this class, only startTimer sets both. enterBatch makes the same call with false, while
     * trackTargetEntity and enterFlush pass null and skip the batch check.
     */
    public void enterCall(Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            JpaProbe.OperationBatch operationBatch = threadState.batch;
            if (operationBatch.active && operationBatch.timed)
                this.recorder.finishEntity(threadState, paramObject, true);
        }
    }

    /**
     * Unlike enterFlush, the entity is not the argument itself: the target's extractEntity derives
     * it from the intercepted object first. No batch-state check applies here; recording is the
     * only condition.
     */
    public void trackTargetEntity(HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            this.recorder.finishEntity(threadState, paramHookTarget.extractEntity(paramObject), null);
        }
    }

    /**
     * Moves the thread's pending event onto a scroll result so it stays with that result after the
     * call. It acts only when recording, the result is non-null, the scope is marked reported (as
     * enterScroll does) and an event is present. Example: after enterScroll stored an event,
     * attachPayload here receives the result and that event. The scope's event is then set to
     * null, and the caller must use the value this method returns, which may differ from the
     * argument.
     */
    public Object wrapScrollResult(HookTarget paramHookTarget, Object paramObject) throws Throwable {
        JpaProbe.TimingScope timingScope;
        if (this.contextImpl.isRecording() && paramObject != null) {
            timingScope = getThreadState().timing;
            if (timingScope.reported && timingScope.event != null) {
                paramObject = paramHookTarget.attachPayload(paramObject, timingScope.event);
                // Clearing the slot lets the next enter callback on this thread create a fresh
                // event, because every one of them tests the scope's event for null first.
                timingScope.event = null;
            }
        }
        return paramObject;
    }

    /**
     * Adopts an event already attached to an object obtained from the intercepted target, instead
     * of creating a new one. This happens only while recording and when the scope holds no event.
     * getStatement's result must be an AsyncPayloadHolder with a non-null payload, and that
     * payload must be a JpaProbe.PendingEvent, or the cast fails.
     */
    public void enterDeferredInit(HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            JpaProbe.TimingScope timingScope = threadState.timing;
            // A non-null event means an enclosing call already owns the scope, so nothing is
            // adopted and getStatement is not even called.
            if (timingScope.event == null) {
                Object object = paramHookTarget.getStatement(paramObject);
                if (object instanceof AsyncPayloadHolder) {
                    JpaProbe.PendingEvent pendingEvent = (JpaProbe.PendingEvent)((AsyncPayloadHolder)object).__ejt_getPayload();
                    if (pendingEvent != null) {
                        // The adopted event is passed with contextImpl to ProbeHandler.initTime,
                        // marked deferred, stored in the scope and flagged counted. Whichever of
                        // flushPendingPayload or flushPending runs first then consumes it.
                        ProbeHandler.initTime(this.contextImpl, pendingEvent);
                        pendingEvent.setDeferred();
                        timingScope.event = pendingEvent;
                        timingScope.counted = true;
                    }
                }
            }
        }
    }

    /**
     * Closes the batch window through recorder.exitBatch when both batch flags are set. It runs
     * whether or not recording is on, so a window opened during recording is still closed
     * afterwards. It leaves the flags themselves unchanged, unlike pauseTiming.
     */
    public void finishCall() {
        JpaProbe.ThreadState threadState = getThreadState();
        JpaProbe.OperationBatch operationBatch = threadState.batch;
        if (operationBatch.active && operationBatch.timed)
            this.recorder.exitBatch(threadState);
    }

    /**
     * Same guard as finishCall, but the window goes to recorder.cancelBatch, and the flags
     * likewise stay as they are.
     */
    public void cancelCall() {
        JpaProbe.ThreadState threadState = getThreadState();
        JpaProbe.OperationBatch operationBatch = threadState.batch;
        if (operationBatch.active && operationBatch.timed)
            this.recorder.cancelBatch(threadState);
    }

    /**
     * counted is reset before the recorder call, so a second call, or a re-entrant one from inside
     * finishTiming, finds nothing to do. The scope goes to finishTiming together with the thread's
     * threadManager.
     */
    public void flushPendingPayload() {
        JpaProbe.ThreadState threadState = getThreadState();
        JpaProbe.TimingScope timingScope = threadState.timing;
        if (timingScope.counted) {
            timingScope.counted = false;
            this.recorder.finishTiming(threadState.threadManager, timingScope);
        }
    }

    /**
     * Alternative to flushPendingPayload for the same counted scope: it clears counted and hands
     * the scope to resetTiming instead of finishTiming, without the threadManager. Whichever of
     * the two runs first consumes the flag.
     */
    public void flushPending() {
        JpaProbe.TimingScope timingScope = getThreadState().timing;
        if (timingScope.counted) {
            timingScope.counted = false;
            this.recorder.resetTiming(timingScope);
        }
    }

    /**
     * Starts an operation through the inherited startOperation after setting the thread's active
     * flag to false. That flag decides what closeStatement does, and it stays false unless
     * markStatementOpen runs in between.
     */
    public void enterOperation(ProbeHook paramProbeHook, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            // Resetting here drops any active flag left over from an earlier operation on this
            // thread before the new one starts.
            threadState.active = false;
            startOperation(paramProbeHook, paramObject, threadState);
        }
    }

    /**
     * Example: enterOperation, then markStatementOpen, then closeStatement ends in
     * recorder.finishOperation. enterOperation followed directly by closeStatement ends in
     * recorder.clearCurrentOperation. There is no recording check, and the active flag is not
     * reset here.
     */
    public void closeStatement() {
        JpaProbe.ThreadState threadState = getThreadState();
        if (threadState.active) {
            this.recorder.finishOperation(threadState);
        } else {
            this.recorder.clearCurrentOperation();
        }
    }

    /**
     * Discards the current operation without looking at the active flag or at recording state.
     */
    public void closeAll() {
        this.recorder.clearCurrentOperation();
    }

    /**
     * Unlike finishCall, this calls exitBatch without checking the flags, then clears both. A
     * later enterCall, finishCall or cancelCall on this thread therefore does nothing until
     * startTimer runs again.
     */
    public void pauseTiming() {
        JpaProbe.ThreadState threadState = getThreadState();
        this.recorder.exitBatch(threadState);
        JpaProbe.OperationBatch operationBatch = threadState.batch;
        operationBatch.setState(false, false);
    }

    /**
     * Clears both batch flags without involving the recorder, so no exitBatch or cancelBatch is
     * issued for an open window. suspendTimer has the same effect.
     */
    public void stopTimer() {
        JpaProbe.ThreadState threadState = getThreadState();
        JpaProbe.OperationBatch operationBatch = threadState.batch;
        operationBatch.setState(false, false);
    }

    /**
     * Opens a batch window by setting both flags, only while recording. It is the only method here
     * that sets them, and enterCall, finishCall and cancelCall act only while both are set.
     */
    public void startTimer() {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            JpaProbe.OperationBatch operationBatch = threadState.batch;
            operationBatch.setState(true, true);
        }
    }

    /**
     * Same effect as stopTimer: both batch flags are cleared with no recorder call and no
     * recording check.
     */
    public void suspendTimer() {
        JpaProbe.ThreadState threadState = getThreadState();
        JpaProbe.OperationBatch operationBatch = threadState.batch;
        operationBatch.setState(false, false);
    }

    /**
     * Marks the current operation as having reached its statement, which makes the next
     * closeStatement finish the operation rather than discard it. Has no effect when not
     * recording.
     */
    public void markStatementOpen() {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            threadState.active = true;
        }
    }

    /**
     * Passes the intercepted object itself to finishEntity with a null third argument. Only the
     * recording condition applies; there is no batch check.
     */
    public void enterFlush(Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            this.recorder.finishEntity(threadState, paramObject, null);
        }
    }

    /**
     * Picks the query type from the target's runtime class, then proceeds exactly as enterQuery6.
     * The hook must also be a HookTarget, or the cast fails with ClassCastException even when the
     * target is null.
     */
    public void enterSqmQuery(ProbeHook paramProbeHook, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            // native queries are reported with query type 1, all others with 0
            int i = 0;
            // getClass() gives the exact runtime class, so both NativeQueryImpl classes in the
            // tables match. For example, org.hibernate.query.sql.internal.NativeQueryImpl gives 1
            // and QuerySqmImpl gives 0. A null target, or a subclass whose own name ends
            // differently, gives 0.
            if (paramObject != null && paramObject.getClass().getName().endsWith("NativeQueryImpl"))
                i = 1;
            enterQuery6(i, (HookTarget)paramProbeHook, paramObject);
        }
    }

    /**
     * Normal exit for enterSqmQuery: the recorder finishes the current timing. Exit callbacks in
     * this class call the recorder without checking isRecording.
     */
    public void exitSqmQuery() {
        this.recorder.finishCurrentTiming();
    }

    /**
     * Exceptional exit: finishTimingScope is called instead of finishCurrentTiming. Every enter
     * callback group in this class pairs its two exits the same way.
     */
    public void exitSqmQueryExceptionally() {
        this.recorder.finishTimingScope();
    }

    /**
     * Creates a type-4 event from the query text. This happens only while recording, with a
     * non-null target, an empty scope, and text that is neither null nor empty; otherwise the
     * scope is left untouched.
     */
    public void enterTextQuery(HookTarget paramHookTarget, Object paramObject) {
        String str;
        if (this.contextImpl.isRecording() && paramObject != null) {
            JpaProbe.TimingScope timingScope = getThreadState().timing;
            if (timingScope.event == null) {
                str = paramHookTarget.getQueryText(paramObject);
                // isEmpty runs after the null test, so a string of only spaces is not empty and
                // still produces an event.
                if (str != null && !str.isEmpty())
                    timingScope.event = new JpaProbe.PendingEvent(this.contextImpl, str, 4, null);
            }
        }
    }

    public void exitTextQuery() {
        this.recorder.finishCurrentTiming();
    }

    public void exitTextQueryExceptionally() {
        this.recorder.finishTimingScope();
    }

    /**
     * Like enterTextQuery, but with no check on the target or the text. Whatever getCriteriaText
     * returns, null included, becomes the text of a type-4 event when the scope is empty.
     */
    public void enterCriteria(HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.TimingScope timingScope = getThreadState().timing;
            if (timingScope.event == null)
                timingScope.event = new JpaProbe.PendingEvent(this.contextImpl, paramHookTarget.getCriteriaText(paramObject), 4, null);
        }
    }

    public void exitCriteria() {
        this.recorder.finishCurrentTiming();
    }

    public void exitCriteriaExceptionally() {
        this.recorder.finishTimingScope();
    }

    /**
     * Same shape as enterCriteria, taking its text from getFilterText with the same lack of null
     * checks and the same type 4.
     */
    public void enterFilter(HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.TimingScope timingScope = getThreadState().timing;
            if (timingScope.event == null)
                timingScope.event = new JpaProbe.PendingEvent(this.contextImpl, paramHookTarget.getFilterText(paramObject), 4, null);
        }
    }

    public void exitFilter() {
        this.recorder.finishCurrentTiming();
    }

    public void exitFilterExceptionally() {
        this.recorder.finishTimingScope();
    }

    /**
     * Creates an event of the given type through createQueryEvent with the flag false. enterQuery6
     * differs only in passing true, and neither checks the target for null.
     */
    public void enterQuery(int paramInt, HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording())
            createQueryEvent(paramHookTarget, paramInt, paramObject, false);
    }

    public void exitQuery() {
        this.recorder.finishCurrentTiming();
    }

    public void exitQueryExceptionally() {
        this.recorder.finishTimingScope();
    }

    /**
     * Variant that passes true as invokeWithFlags' second argument. enterSqmQuery routes through
     * here with a type of 0 or 1.
     */
    public void enterQuery6(int paramInt, HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording())
            createQueryEvent(paramHookTarget, paramInt, paramObject, true);
    }

    public void exitQuery6() {
        this.recorder.finishCurrentTiming();
    }

    public void exitQuery6Exceptionally() {
        this.recorder.finishTimingScope();
    }

    /**
     * Besides creating a type-0 event, sets reported so that wrapScrollResult later moves the
     * event onto the returned scroll result. reported is set only when the scope was empty, so a
     * nested scroll under an existing event leaves both the event and the flag untouched.
     */
    public void enterScroll(HookTarget paramHookTarget, Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.TimingScope timingScope = getThreadState().timing;
            if (timingScope.event == null) {
                timingScope.reported = true;
                // The text is produced with the flag true, as in enterQuery6, and the type is 0
                // whatever kind of query is scrolled.
                timingScope.event = new JpaProbe.PendingEvent(this.contextImpl, paramHookTarget.invokeWithFlags(paramObject, true, JpaProbe.normalizeCriteria), 0, null);
            }
        }
    }

    /**
     * Ends a scroll or deferred cycle by clearing reported and then calling clear() on the scope.
     * There is no recording check, so this runs on every call.
     */
    public void finishDeferred() {
        JpaProbe.TimingScope timingScope = getThreadState().timing;
        timingScope.reported = false;
        timingScope.clear();
    }

    /**
     * Shared by enterQuery and enterQuery6. With an event already in the scope nothing happens, so
     * a nested query call leaves the first event in place. Example: enterQuery(1, t, q) on an
     * empty scope stores a PendingEvent whose text comes from t.invokeWithFlags(q, false,
     * JpaProbe.normalizeCriteria) and whose type is 1. A nested enterQuery6 before the matching
     * exit leaves that event alone.
     */
    private void createQueryEvent(HookTarget paramHookTarget, int paramInt, Object paramObject, boolean paramBoolean) {
        JpaProbe.ThreadState threadState = getThreadState();
        JpaProbe.TimingScope timingScope = threadState.timing;
        if (timingScope.event == null) {
            String str = paramHookTarget.invokeWithFlags(paramObject, paramBoolean, JpaProbe.normalizeCriteria);
            timingScope.event = new JpaProbe.PendingEvent(this.contextImpl, str, paramInt, null);
        }
    }

    /**
     * Closes the current entity with false as the third argument. Unlike enterCall, it does not
     * require an open batch window, only recording.
     */
    public void enterBatch(Object paramObject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState threadState = getThreadState();
            this.recorder.finishEntity(threadState, paramObject, false);
        }
    }

    /**
     * Adapter a hook supplies for its intercepted target. Each method reads from, or acts on, the
     * target object passed in, and several callbacks take or cast their hook to this type.
     */
    public interface HookTarget extends AbstractProbe.ProbeHook {
        /**
         * Used by wrapScrollResult, where the returned object replaces the scroll result handed
         * back to the caller. The declared reflective exceptions propagate out through
         * wrapScrollResult.
         */
        Object attachPayload(Object target, BasePayloadInfo payload) throws IllegalAccessException, NoSuchFieldException,
                NoSuchMethodException;

        /**
         * Supplies the text for enterCriteria's event; a null return is stored as is.
         */
        String getCriteriaText(Object target);

        /**
         * Maps the intercepted object to the entity that trackTargetEntity passes to finishEntity.
         */
        Object extractEntity(Object target);

        /**
         * Supplies the text for enterFilter's event; no null or empty check is applied to it.
         */
        String getFilterText(Object target);

        /**
         * Produces query text for createQueryEvent and enterScroll. The flag is false for
         * enterQuery and true for enterQuery6 and enterScroll; normalize always receives
         * JpaProbe.normalizeCriteria.
         */
        String invokeWithFlags(Object target, boolean flag, boolean normalize);

        /**
         * Supplies the text for enterTextQuery, where a null or empty result means no event is
         * created.
         */
        String getQueryText(Object target);

        /**
         * Used by enterDeferredInit. Only a returned AsyncPayloadHolder leads to an event being
         * adopted; any other value, including null, is ignored.
         */
        Object getStatement(Object target);

        /**
         * Used by forwardResult, where a null return means handleResult is not called.
         */
        Object invokeWithArg(Object target, Object argument);
    }
}
