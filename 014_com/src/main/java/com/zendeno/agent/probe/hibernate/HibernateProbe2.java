/*
 * Declares the Hibernate methods this probe intercepts and the callbacks that run when they fire.
 * Two tables pair each target class, method name and JVM descriptor with an integer, a key and
 * sometimes the argument positions to capture. The callbacks fetch the per-session
 * ProbeContext2.SessionState through getSessionState. Entry, exit and error callbacks act only
 * when that state's flags have both recording and active set, and beginTracking and endTracking
 * change the same flags object through setFlags. Statement and entity-name lookups go through
 * ProbeStateHolder, whose EntityNameResolver reads fields by reflection and retries in verbose
 * mode when the first attempt throws IllegalArgumentException.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.util.reflect.FieldRef;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Field;

/**
 * Adds Hibernate-specific interception tables and callbacks to the shared HibernateProbe logic,
 * and keeps reflection state in ProbeStateHolder instances taken from each session state.
 */
public class HibernateProbe2 extends HibernateProbe {

    /**
     * Class names in slash form follow the internal JVM naming used in the descriptors passed to
     * InterceptionMethodBuilder.
     */
    static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
    /**
     * Shared by the performExecution interception entry, whose key is the same text.
     */
    static final String PERFORM_EXECUTION_METHOD = "performExecution";

    /**
     * Collection class names are built by appending simple names such as PersistentSet or
     * PersistentList to this prefix, so the prefix must keep its trailing slash.
     */
    static final String COLLECTION_INTERNAL_PREFIX = "org/hibernate/collection/internal/";

    static final String ACTION_QUEUE_CLASS2 = "org/hibernate/engine/spi/ActionQueue";

    static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS2 = "org/hibernate/engine/internal/StatefulPersistenceContext";

    /**
     * These four classes, with SessionImpl, are the org/hibernate/internal query types; the three
     * constants below name the org/hibernate/query/internal types, and both groups appear in the
     * query table.
     */
    static final String QUERY_IMPL_CLASS2 = "org/hibernate/internal/QueryImpl";
    static final String CRITERIA_IMPL_CLASS2 = "org/hibernate/internal/CriteriaImpl";
    static final String SQL_QUERY_IMPL_CLASS2 = "org/hibernate/internal/SQLQueryImpl";
    static final String COLLECTION_FILTER_IMPL_CLASS2 = "org/hibernate/internal/CollectionFilterImpl";

    static final String SESSION_IMPL_CLASS2 = "org/hibernate/internal/SessionImpl";
    
    /**
     * Its doScroll, doList and doExecuteUpdate entries share the query_0 key with QueryImpl, while
     * iterate gets its own abstractIterate key.
     */
    static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";
    static final String QUERY_COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";
    static final String NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/internal/NativeQueryImpl";

    /**
     * Only forwards both arguments to HibernateProbe; this class adds no instance fields of its
     * own.
     */
    public HibernateProbe2(ProbeContext2 probeContext2, boolean doIntercept) {
        super(probeContext2, doIntercept);
    }
    
    /**
     * Runs on entry to an intercepted call and opens a session entry for ctx, but only when global
     * recording is on and tracking is active.
     */
    public void recordEntry(Class caller, Object ctx) {
        // The global check comes before any session state is fetched, so nothing is read or
        // changed while recording is off.
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState state = getSessionState();
            ProbeContext2.StateFlags flags = state.flags;
            // Both flags must be true; with either false the entry is dropped, and the matching
            // recordExit drops the exit under the same test.
            if (flags.recording && flags.active) {
                SessionHelper.enter(state, ctx, true);
            }
        }
    }
    
    /**
     * Unlike recordEntry, this skips the contextImpl.isRecording check and tests only the flags,
     * so an entry that was opened is still closed if global recording stops between the two calls.
     */
    public void recordExit(Class caller) {
        ProbeContext2.SessionState state = getSessionState();
        ProbeContext2.StateFlags flags = state.flags;
        if (flags.recording && flags.active) {
            SessionHelper.exit(state);
        }
    }
    
    /**
     * The throwable is not passed on; SessionHelper.exitWithError receives only the session state,
     * under the same flag test as recordExit.
     */
    public void recordError(Throwable t, Class caller) {
        ProbeContext2.SessionState state = getSessionState();
        ProbeContext2.StateFlags flags = state.flags;
        if (flags.recording && flags.active) {
            SessionHelper.exitWithError(state);
        }
    }

    /**
     * Opens a session entry carrying the statement object read from target, with a null third
     * argument and no flag test, only the global recording check.
     */
    @Override
    public void recordFlushTarget(Class caller, Object target) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState state = getSessionState();
            // The holder reads the currentStatement field from target, resolved against the caller
            // class; see EntityNameResolver.getStatement.
            ProbeStateHolder t = getStatementState(state);
            SessionHelper.enterWithStatement(state, t.invokeStatement(caller, target), null);
        }
    }
    
    /**
     * Turns tracking on for the current session by calling setFlags(true, true), and only while
     * global recording is on.
     */
    public void beginTracking(Class caller, Object q) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState state = getSessionState();
            ProbeContext2.StateFlags flags = state.flags;
            flags.setFlags(true, true);
        }
    }

    /**
     * Calls setFlags(false, false) without checking contextImpl, so tracking is switched off even
     * if global recording stopped after beginTracking ran.
     */
    public void endTracking(Class caller) {
        ProbeContext2.SessionState state = getSessionState();
        ProbeContext2.StateFlags flags = state.flags;
        flags.setFlags(false, false);
    }

    /**
     * Stores one DeferredRecord in the session's action slot, built from the entity name of
     * target.
     */
    public void initStatementProbe(Class caller, Object target) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState state = getSessionState();
            ProbeContext2.ActionSlot slot = state.slot;
            // The first call wins: while the slot already holds a record, later calls leave it
            // untouched and do no reflection at all.
            if (slot.record == null) {
                ProbeStateHolder t = getStatementState(state);
                // The entity name comes from the entityName field of the
                // AbstractLoadPlanBasedEntityLoader class found from target; the constants 4 and
                // null are passed through unchanged.
                slot.record = new ProbeContext2.DeferredRecord(contextImpl, t
                        .resolveEntityName(target), 4, null);
            }
        }
    }

    /**
     * Delegates straight to SessionHelper.finish with no recording or flag test, so it runs
     * whatever the session state is.
     */
    public void finishCall(Class caller) {
        SessionHelper.finish();
    }

    /**
     * Like finishCall, it runs unconditionally; the throwable and caller are not handed to
     * SessionHelper.finishWithError.
     */
    public void finishError(Throwable t, Class caller) {
        SessionHelper.finishWithError();
    }

    /**
     * Each entry names a class, a method, its JVM descriptor, an integer and a key. Keys group
     * entries across both Hibernate package layouts: query_0 covers QueryImpl and
     * AbstractProducedQuery, query_1 covers SQLQueryImpl and NativeQueryImpl, and query_3 covers
     * both CollectionFilterImpl classes. SessionImpl.autoFlushIfRequired is the only entry with
     * the integer 16640.
     */
    @Override
    public InterceptionMethod[] getQueryInterceptions() {
        // The order of entries is the order in the returned array; entries sharing a key are not
        // merged here, so each one is a separate interception.
        return new InterceptionMethod[] {
                // org.hibernate.internal.QueryImpl
                new InterceptionMethodBuilder(QUERY_IMPL_CLASS2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).withKey("query_0"),
                new InterceptionMethodBuilder(QUERY_IMPL_CLASS2, "list", "()Ljava/util/List;", 256).withKey("query_0"),
                new InterceptionMethodBuilder(QUERY_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;", 256).withKey("query_0"),
                new InterceptionMethodBuilder(QUERY_IMPL_CLASS2, "executeUpdate", "()I", 256).withKey("query_0"),
                // org.hibernate.internal.CriteriaImpl
                new InterceptionMethodBuilder(CRITERIA_IMPL_CLASS2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).withKey("criteria"),
                new InterceptionMethodBuilder(CRITERIA_IMPL_CLASS2, "list", "()Ljava/util/List;", 256).withKey("criteria"),
                //org.hibernate.internal.SQLQueryImpl
                new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).withKey("query_1"),
                new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS2, "list", "()Ljava/util/List;", 256).withKey("query_1"),
                new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;", 256).withKey("query_1"),
                new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS2, "executeUpdate", "()I", 256).withKey("query_1"),
                //org.hibernate.internal.CollectionFilterImpl
                new InterceptionMethodBuilder(COLLECTION_FILTER_IMPL_CLASS2, "list", "()Ljava/util/List;", 256).withKey("query_3"),
                new InterceptionMethodBuilder(COLLECTION_FILTER_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;", 256).withKey("query_3"),
                //org.hibernate.internal.SessionImpl
                new InterceptionMethodBuilder(SESSION_IMPL_CLASS2, "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640).withKey("autoFlush"),
                // org.hibernate.query.internal.AbstractProducedQuery
                new InterceptionMethodBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256).withKey("query_0"),
                new InterceptionMethodBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "doList", "()Ljava/util/List;", 256).withKey("query_0"),
                new InterceptionMethodBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "iterate", "()Ljava/util/Iterator;", 256).withKey("abstractIterate"),
                new InterceptionMethodBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "doExecuteUpdate", "()I", 256).withKey("query_0"),
                // org.hibernate.query.internal.CollectionFilterImpl
                new InterceptionMethodBuilder(QUERY_COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256).withKey("query_3"),
                new InterceptionMethodBuilder(QUERY_COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).withKey("query_3"),
                // org.hibernate.query.internal.NativeQueryImpl
                new InterceptionMethodBuilder(NATIVE_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256).withKey("query_1"),
                new InterceptionMethodBuilder(NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 256).withKey("query_1"),
                new InterceptionMethodBuilder(NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 256).withKey("query_1"),
        };
    }

    /**
     * Lists the cascade, batching, JDBC batch, action, flush, save-or-update, collection-mutation
     * and loading points. Where withArgumentIndices is set, it names the argument positions to
     * capture, counted from zero over the declared parameters. For example, the two
     * Cascade.cascade overloads both select the Object that directly follows the EntityPersister:
     * position 1 of (EntityPersister, Object, Object) and position 4 of the six-parameter form.
     */
    @Override
    public InterceptionMethod[] getActionInterceptions() {
        // Indexed add, addAll and set entries capture position 1, the element or collection rather
        // than the int index, while PersistentMap.put captures both key and value. The loader and
        // TwoPhaseLoad methods appear once with a SessionImplementor descriptor and once with a
        // SharedSessionContractImplementor descriptor.
        return new InterceptionMethod[] {
                // org.hibernate.engine.internal.Cascade
                new InterceptionMethodBuilder("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384).withKey("cascade") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384) .withKey("cascade") .withArgumentIndices(new int[] { 4 }),
                // org.hibernate.engine.jdbc.batch.internal.BatchingBatch
                new InterceptionMethodBuilder(BATCHING_BATCH_CLASS, "addToBatch", "()V", 6144) .withKey("addToBatch"),
                new InterceptionMethodBuilder(BATCHING_BATCH_CLASS, PERFORM_EXECUTION_METHOD, "()V", 16384) .withKey("performExecution"),
                // java.sql.Statement
                new InterceptionMethodBuilder("java/sql/Statement", "executeBatch", "()[I", 8512) .withKey("execBatch"),
                new InterceptionMethodBuilder("java/sql/Statement", "executeLargeBatch", "()[J", 8512) .withKey("execBatch"),
                // Entry per action object in org.hibernate.action.internal
                new InterceptionMethodBuilder("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 0).withKey("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 0).withKey("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 0).withKey("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 0).withKey("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 0).withKey("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 0).withKey("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 0).withKey("execute"),
                // org.hibernate.engine.spi.ActionQueue
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144) .withKey("addAction") .withArgumentIndices(new int[] { 0 }),
                // org.hibernate.event.internal.DefaultFlushEntityEventListener
                new InterceptionMethodBuilder("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384) .withKey("onFlushEntity") .withArgumentIndices(new int[] { 0 }),
                // org.hibernate.event.internal.AbstractFlushingEventListener
                new InterceptionMethodBuilder("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384)
                        .withKey("flushEverything"),
                new InterceptionMethodBuilder("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144) .withKey("entityIs") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144) .withKey("entityIs") .withArgumentIndices(new int[] { 0 }),
                // org.hibernate.engine.internal.StatefulPersistenceContext
                new InterceptionMethodBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS2, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS2, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 0 }),
                // TwoPhaseLoad
                new InterceptionMethodBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144) .withKey("initializeEntity") .withArgumentIndices(new int[] { 0 }),
                // AbstractEntityLoader
                new InterceptionMethodBuilder("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256) .withKey("load"),
                // org.hibernate.collection.internal.PersistentSet
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144).withKey("collectionAdd") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144).withKey("collectionAddAll") .withArgumentIndices(new int[] { 0 }),
                // org.hibernate.collection.internal.PersistentMap
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144) .withKey("mapPut") .withArgumentIndices(new int[] { 0, 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentMap", "putAll", "(Ljava/util/Map;)Z", 6144).withKey("mapPutAll") .withArgumentIndices(new int[] { 0 }),
                // org.hibernate.collection.internal.PersistentList
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144).withKey("collectionAdd") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144) .withKey("collectionAddAll") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144) .withKey("collectionAddAll") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).withKey("collectionAdd") .withArgumentIndices(new int[] { 1 }),
                // org.hibernate.collection.internal.PersistentBag
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144).withKey("collectionAdd") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144) .withKey("collectionAddAll") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144) .withKey("collectionAddAll") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).withKey("collectionAdd") .withArgumentIndices(new int[] { 1 }),
                // org.hibernate.collection.internal.PersistentIdentifierBag
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144) .withKey("collectionAddAll") .withArgumentIndices(new int[] { 0 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144) .withKey("collectionAddAll") .withArgumentIndices(new int[] { 1 }),
                new InterceptionMethodBuilder(COLLECTION_INTERNAL_PREFIX + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144) .withKey("collectionAdd") .withArgumentIndices(new int[] { 1 }),
                // org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader
                new InterceptionMethodBuilder("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).withKey("loadPlan"),
                // TwoPhaseLoad
                new InterceptionMethodBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144) .withKey("initializeEntity") .withArgumentIndices(new int[] { 0 }),
                // org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader
                new InterceptionMethodBuilder("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).withKey("loadPlan"),
                // TwoPhaseLoad
                new InterceptionMethodBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144) .withKey("initializeEntity") .withArgumentIndices(new int[] { 0 }),
                // AbstractEntityLoader
                new InterceptionMethodBuilder("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256) .withKey("load"),
        };
    }
    
    /**
     * Records an entity action for query object q, choosing 0 or 1 from the runtime class name of
     * q before calling the inherited recordEntityAction.
     */
    public void recordNativeQuery(Class caller, Object q) {
        if (contextImpl.isRecording()) {
            int n = 0;
            // The test is a suffix match on the fully qualified name:
            // org.hibernate.query.internal.NativeQueryImpl gives 1, while SQLQueryImpl or
            // QueryImpl gives 0. A null q also gives 0 and is still passed to recordEntityAction.
            if (q != null && q.getClass().getName().endsWith("NativeQueryImpl")) {
                n = 1;
            }
            recordEntityAction(n, q);
        }
    }

    /**
     * Same unconditional SessionHelper.finish call as finishCall, used as the normal exit for
     * recordNativeQuery.
     */
    public void finishNativeQuery(Class caller) {
        SessionHelper.finish();

    }

    /**
     * Error counterpart of finishNativeQuery; it calls SessionHelper.finishWithError without the
     * throwable.
     */
    public void finishNativeQueryError(Throwable t, Class caller) {
        SessionHelper.finishWithError();
    }

    /**
     * Unlike the interception tables, this and actionPackage use dotted, fully qualified names.
     */
    @Override
    protected String saveOrUpdateEventClass() {
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }

    /**
     * Ends with a dot, so appending a simple name such as EntityInsertAction yields a full class
     * name.
     */
    @Override
    protected String actionPackage() {
        return "org.hibernate.action.internal.";
    }

    /**
     * Each session state supplies its own holder, so cached reflection results are kept per
     * session state rather than per probe.
     */
    protected ProbeStateHolder getStatementState(ProbeContext2.SessionState state) {
        return state.getStateHolder();
    }

    /**
     * Returns the same object as getStatementState, so the superclass cache and the statement
     * lookups here share one holder.
     */
    @Override
    protected HibernateProbe.ReflectionCache getCache(ProbeContext2.SessionState state) {
        return getStatementState(state);
    }

    /**
     * The reflection cache for this probe. createFields is overridden to produce an
     * EntityNameResolver, which the casts in resolveEntityName and invokeStatement depend on. A
     * subclass overriding newAccessor must return an EntityNameResolver, or those casts throw
     * ClassCastException.
     */
    public static class ProbeStateHolder extends HibernateProbe.ReflectionCache {

        protected EntityNameResolver newAccessor() {
            return new EntityNameResolver();
        }

        /**
         * Makes a first attempt with verbose set to false and a second with true; the boolean goes
         * both to getFields and to the resolver.
         */
        public String resolveEntityName(Object instance) {
            try {
                // If the retry below also throws IllegalArgumentException, it is not caught and
                // reaches the caller.
                return ((EntityNameResolver) getFields(instance, false)).getEntityName2(false,
                        instance);
            } catch (IllegalArgumentException e) {
                // try again
                return ((EntityNameResolver) getFields(instance, true)).getEntityName2(true,
                        instance);
            }
        }

        /**
         * Returns the value of the currentStatement field of instance, with the same
         * quiet-then-verbose attempts as resolveEntityName.
         */
        public Object invokeStatement(Class caller, Object instance) {
            try {
                return ((EntityNameResolver) getFields(instance, false)).getStatement(false,
                        caller, instance);
            } catch (IllegalArgumentException e) {
                // A second IllegalArgumentException propagates to recordFlushTarget.
                return ((EntityNameResolver) getFields(instance, true)).getStatement(true,
                        caller, instance);
            }
        }

        /**
         * Called by the ReflectionCache base class when it needs a fields object; it delegates to
         * newAccessor so subclasses have one override point.
         */
        @Override
        protected Object createFields() {
            return newAccessor();
        }
    }

    /**
     * Holds the reflected Field objects for one holder. Both fields start at the UNRESOLVED
     * sentinel and are replaced by lookups on first use.
     */
    public static class EntityNameResolver extends HibernateProbe.ReflectedFields {
        /**
         * Looked up by resolveField against the caller class, not the instance class.
         */
        Field statementField = UNRESOLVED;
        /**
         * Looked up on the AbstractLoadPlanBasedEntityLoader class found from the instance.
         */
        Field entityNameField2 = UNRESOLVED;

        /**
         * Reads the entityName string of a loader instance, resolving the Field only on the first
         * call.
         */
        public String getEntityName2(boolean verbose, Object instance) {
            // get fields by reflecion if not set: AbstractLoadPlanBasedEntityLoader.entityName
            if (entityNameField2 == FieldRef.UNRESOLVED) {
                // After this assignment the sentinel test fails, so later calls reuse the stored
                // Field without searching class names again.
                entityNameField2 = AccessUtil.findField(AccessUtil.findClass(instance,
                        "org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader"), "entityName").field;
            }
            // The value read is cast to String; a non-String value would throw ClassCastException
            // here.
            return (String) readField(verbose, entityNameField2, instance);
        }

        /**
         * Reads the currentStatement field of instance, with the field located from the caller
         * class.
         */
        public Object getStatement(boolean verbose, Class caller, Object instance) {
            // The current value is passed in and the result stored back, so each call hands
            // resolveField whatever the previous call produced.
            statementField = resolveField(statementField, caller, "currentStatement");
            // The verbose flag is forwarded unchanged to readField, so the retry in
            // invokeStatement reads in verbose mode.
            return readField(verbose, statementField, instance);
        }
    }
}
