/*
 * Instruments Hibernate's query, loader, flush, batch, action-queue and persistent-collection
 * methods, and turns the calls it intercepts into recorded events. Two tables list the hooks, each
 * with a class, a method, a JVM descriptor and a handler key. The advice methods below fill or
 * consume state in the frame returned by currentFrame. Capture callbacks store a PendingEvent in
 * the frame's CallState only when none is pending, so the first description wins; matching finish
 * and abort callbacks then call the recorder's exit or fail. Descriptions such as query text,
 * entity name, loadable name and collection role are read reflectively by ReflectiveAccessor
 * through ExecutionFactory. Deferred queries work in two stages: createPayload wraps an execution
 * context so that it carries a pending event, and startDeferredQuery later reads that event back
 * from a PayloadCarrier and adopts it for the current call.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.hibernate.RecordingContext.CallState;
import com.zendeno.agent.probe.hibernate.RecordingContext.PendingEvent;
import com.zendeno.agent.probe.hibernate.RecordingContext.ProbeFrame;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.proxy.ContextProxyFactory;
import com.zendeno.agent.probe.proxy.ExecutionContextWrapper;
import com.zendeno.agent.probe.proxy.PayloadCarrier;
import com.zendeno.agent.util.MethodInterceptionBuilder;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.ReflectionConstants;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Adds hook tables and advice callbacks on top of HibernateProbe, which supplies contextImpl,
 * recorder, currentFrame, startQuery and startEntity to this class.
 */
public class Hibernate6QueryProbe extends HibernateProbe {

    /**
     * Class names here are JVM internal names with slashes. Some entries in the tables instead
     * pass dotted names straight to the builder, so the builder is given both forms.
     */
    static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
    static final String PERFORM_EXECUTION_METHOD = "performExecution";
    
    /**
     * Each collection class name is built from one of these two package prefixes. That way every
     * PersistentSet, Map, List, Bag and IdentifierBag hook exists once for each package layout.
     */
    static final String HIBERNATE_COLLECTION_IMPL_PACKAGE = "org/hibernate/collection/internal/";
    static final String HIBERNATE_COLLECTION_SPI_PACKAGE = "org/hibernate/collection/spi/";
    static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";
    static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";
    
    /**
     * Query classes from the older internal package, hooked on their scroll, list, iterate and
     * executeUpdate methods.
     */
    static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";
    static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";
    static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";
    static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";
    static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";
    
    /**
     * Query classes from the query.internal package, hooked on the do-prefixed execution methods.
     */
    static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";
    static final String QUERY_COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";
    static final String QUERY_NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/internal/NativeQueryImpl";
    
    /**
     * Private names used only by the SQM and native-query hooks in the first table.
     */
    private static final String ABSTRACT_QUERY_CLASS = "org/hibernate/query/spi/AbstractQuery";
    private static final String QUERY_SQM_IMPL_CLASS = "org/hibernate/query/sqm/internal/QuerySqmImpl";
    private static final String SQL_NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/sql/internal/NativeQueryImpl";

    /**
     * Hooked with the "query6_0" handler on its scroll, doList and doExecuteUpdate methods.
     */
    private static final String PROCEDURE_CALL_IMPL_CLASS = "org/hibernate/procedure/internal/ProcedureCallImpl";
    
    /**
     * Dotted name. Hooked on executeQuery and on its constructor; the constructor hook captures
     * and replaces the ExecutionContext argument at index 2.
     */
    private static final String DEFERRED_RESULT_SET_ACCESS_CLASS = "org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess";
    
    /**
     * semanticNumbering is only forwarded to the superclass; nothing in this class reads it.
     */
    public Hibernate6QueryProbe(RecordingContext contextImpl, boolean semanticNumbering) {
        super(contextImpl, semanticNumbering);
    }

    /**
     * Every describe method tries the accessor obtained with alt false first. If that call throws
     * IllegalArgumentException, it repeats the same read through the accessor obtained with alt
     * true. An exception thrown by the retry reaches the caller.
     */
    public static class ExecutionFactory extends HibernateProbe.ProbeFactoryBase {
        /**
         * Accessor creation goes through this protected method, and createAccessor below delegates
         * to it. A subclass can therefore change both by overriding this one method.
         */
        protected ReflectiveAccessor newAccessor() {
            return new ReflectiveAccessor();
        }
        
        /**
         * Used by captureEntityName. It reads the entityName field of a load-plan entity loader
         * and returns null if that field holds null.
         */
        public String describeEntity(Object executionContext) {
            try {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(executionContext, false);
                return accessor.readEntityName(false, executionContext);
            }
            catch (IllegalArgumentException e) {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(executionContext, true);
                return accessor.readEntityName(true, executionContext);
            }
        }

        /**
         * accessContextClass, not the runtime class of accessContext, is the class searched for
         * the "currentStatement" field.
         */
        public Object fetchStatement(Class<?> accessContextClass, Object accessContext) {
            try {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(accessContext, false);
                return accessor.readStatement(false, accessContextClass, accessContext);
            }
            catch (IllegalArgumentException e) {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(accessContext, true);
                return accessor.readStatement(true, accessContextClass, accessContext);
            }
        }

        /**
         * Returns the entity name of the loader's loadable, or "<unknown>" when getLoadable
         * returns null.
         */
        public String describeLoadable(Object loaderInstance) {
            try {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(loaderInstance, false);
                return accessor.readLoadableName(false, loaderInstance);
            }
            catch (IllegalArgumentException e) {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(loaderInstance, true);
                return accessor.readLoadableName(true, loaderInstance);
            }
        }

        /**
         * checkCriteria is passed through as checkSqm. With true, a "<criteria>" placeholder is
         * replaced by HQL rendered from the SQM tree.
         */
        public String describeQueryString(Object query, boolean checkCriteria) {
            try {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(query, false);
                return accessor.readQueryText(false, query, checkCriteria);
            }
            catch (IllegalArgumentException e) {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(query, true);
                return accessor.readQueryText(true, query, checkCriteria);
            }
        }
        
        /**
         * Calls getRole on a PersistentCollection. captureQueryString drops the result when it is
         * null or empty.
         */
        public String describeRole(Object collection) {
            try {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(collection, false);
                return accessor.readCollectionRole(false, collection);
            }
            catch (IllegalArgumentException e) {
                ReflectiveAccessor accessor = (ReflectiveAccessor)getAccessor(collection, true);
                return accessor.readCollectionRole(true, collection);
            }
        }

        /**
         * Called by the base factory when it needs a new accessor.
         */
        @Override
        protected Object createAccessor() {
            return newAccessor();
        }
    }

    /**
     * Each reflective handle starts as an UNSET sentinel and is looked up from the first object
     * passed in, then cached on this accessor. Later calls with other objects reuse the handle, so
     * they must share the class that declares it.
     */
    public static class ReflectiveAccessor extends HibernateProbe.ProbeAccessorBase {

        /**
         * Unlike the other handles, this one goes through resolveField on every readStatement
         * call, with the cached value passed in.
         */
        Field statementField = UNSET_FIELD;
        Field entityNameField = UNSET_FIELD;
        Method loadableGetter = UNSET_METHOD;
        Method entityNameGetter = UNSET_METHOD;
        Method queryStringGetter = UNSET_METHOD;
        Method sqmStatementGetter = UNSET_METHOD;
        Method hqlStringGetter = UNSET_METHOD;
        Method roleGetter = UNSET_METHOD;


        /**
         * Caches the wrapper for one execution context class; createPayload rebuilds it whenever a
         * different class arrives.
         */
        ExecutionContextWrapper executionContextWrapper = null;

        /**
         * Returns a proxy around originalExecutionContext that carries the payload.
         * startDeferredQuery later reads the payload back through PayloadCarrier.
         */
        public Object createPayload(Object originalExecutionContext,
                Class<?> executionContextClass, BasePayloadInfo payload) throws IllegalAccessException,
                NoSuchFieldException, NoSuchMethodException {

            // the wrapper class is regenerated when a different execution context class shows up
            ExecutionContextWrapper wrapper = executionContextWrapper;
            // The classes are compared by identity. If calls alternate between two context
            // classes, the wrapper is rebuilt on every call and only the latest one stays cached.
            if (wrapper == null || wrapper.getWrappedClass() != executionContextClass) {
                wrapper = ContextProxyFactory.createWrapper(executionContextClass,
                        "com/jprofiler/agent/callee/Hibernate6ExecutionContext",
                        false,
                        ContextProxyFactory.HandlerOption.NONE,
                        ContextProxyFactory.HandlerOption.NONE,
                        ContextProxyFactory.HandlerOption.FINAL);
                this.executionContextWrapper = wrapper;
            }

            // The null and 0 arguments are passed as fixed values on every call.
            Object proxy = wrapper.create(originalExecutionContext, payload, null, 0);
            return proxy;
        }

        /**
         * The entityName field is resolved on the AbstractLoadPlanBasedEntityLoader class found
         * for the first executionContext seen. After that it is only read.
         */
        public String readEntityName(boolean alt, Object executionContext) {
            // The field is compared with ReflectionConstants.UNSET_FIELD, while the field's
            // initializer uses the inherited name UNSET_FIELD.
            if (entityNameField == ReflectionConstants.UNSET_FIELD) {
                entityNameField = FieldLookup.findField(FieldLookup.findClass(executionContext,
                        "org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader"), "entityName").field;
            }

            // The cast assumes the field holds a String; a null value passes through as null.
            String entityName = (String)readField(alt, entityNameField, executionContext);
            return entityName;
        }
        
        public Object readStatement(boolean alt, Class<?> accessContextClass, Object accessContext) {
            // Searches accessContextClass for "currentStatement" and keeps the result in
            // statementField for the next call.
            statementField = resolveField(statementField, accessContextClass, "currentStatement");

            Object currentStatement = readField(alt, statementField, accessContext);
            return currentStatement;
        }

        /**
         * Two getters are resolved lazily: getLoadable on SingleEntityLoader, then getEntityName
         * on EntityMappingType. The second is called on the object the first returns.
         */
        public String readLoadableName(boolean alt, Object spi) {
            if (loadableGetter == UNSET_METHOD) {
                // The guard skips resolveMethod after the first successful lookup, so
                // FieldLookup.findClass runs only while the handle is unset.
                loadableGetter = resolveMethod(loadableGetter, FieldLookup.findClass(spi, "org.hibernate.loader.ast.spi.SingleEntityLoader").type, "getLoadable");
            }

            if (entityNameGetter == UNSET_METHOD) {
                // EntityMappingType is looked up from spi, the loader, even though getEntityName
                // is invoked on the loadable it returns.
                entityNameGetter = resolveMethod(entityNameGetter, FieldLookup.findClass(spi, "org.hibernate.metamodel.mapping.EntityMappingType").type, "getEntityName");
            }

            // Default returned when the loader reports no loadable.
            String loadableName = "<unknown>";

            Object loadable = invoke(alt, loadableGetter, spi);
            if (loadable != null) {
            	// String.valueOf turns a null entity name into the text "null" rather than
            	// returning null.
            	loadableName = String.valueOf(invoke(alt, entityNameGetter, loadable));
            }
            return loadableName;
        }
        
        /**
         * Reads getQueryString from org.hibernate.query.Query. Only when checkSqm is true and that
         * call returns "<criteria>" does it render HQL from the SQM statement instead.
         */
        public String readQueryText(boolean alt, Object query, boolean checkSqm) {
            if (queryStringGetter == UNSET_METHOD) {
                // Resolved once from the first query object seen; later queries reuse the same
                // Method.
                queryStringGetter = resolveMethod(queryStringGetter, FieldLookup.findClass(query, "org.hibernate.query.Query").type, "getQueryString");
            }

            String queryString = (String)invoke(alt, queryStringGetter, query);
            // criteria queries report a placeholder, so the HQL is rendered from the SQM tree
            if (checkSqm && "<criteria>".equals(queryString)) {
                if (sqmStatementGetter == UNSET_METHOD) {
                    // Uses lookupMethod rather than resolveMethod, and finds SqmQueryImplementor
                    // among the supertypes of the query's runtime class.
                    sqmStatementGetter = lookupMethod(sqmStatementGetter, FieldLookup.findSupertype(query.getClass(), "org.hibernate.query.hql.spi.SqmQueryImplementor"), "getSqmStatement");
                }
                if (hqlStringGetter == UNSET_METHOD) {
                    // The SqmVisitableNode class is located from the query object, while
                    // toHqlString is invoked on the SQM statement.
                    hqlStringGetter = lookupMethod(hqlStringGetter, FieldLookup.findClass(query, "org.hibernate.query.sqm.tree.SqmVisitableNode").type, "toHqlString");
                }
                
                Object sqmStatement = invoke(alt, sqmStatementGetter, query);
                // With a null SQM statement the result stays "<criteria>".
                if (sqmStatement != null) {
                    queryString = (String)invoke(alt, hqlStringGetter, sqmStatement);
                }
            }
            return queryString;
        }

        /**
         * Looks for PersistentCollection among the supertypes of the first collection's runtime
         * class and caches getRole from it.
         */
        public String readCollectionRole(boolean alt, Object collection) {
            if (roleGetter == UNSET_METHOD) {
                roleGetter = resolveMethod(roleGetter, FieldLookup.findSupertype(collection.getClass(),
                    "org.hibernate.collection.spi.PersistentCollection"), "getRole");
            }
            
            // The cast assumes getRole returns a String or null.
            String role = (String)invoke(alt, roleGetter, collection);
            return role;
        }
    }


    // ================ interception methods ================

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Each builder names a class, a method, a JVM descriptor, a flag value and a handler key.
        // Methods sharing a key share one advice path: "query_0" covers QueryImpl and
        // AbstractProducedQuery execution, "query_1" the native variants, "query_3" collection
        // filters, "sqm6_0" and "scroll6" QuerySqmImpl, "query6_0" and "query6_1" procedure calls
        // and the native query from sql.internal. "autoFlush" covers
        // SessionImpl.autoFlushIfRequired. The last two entries cover DeferredResultSetAccess:
        // executeQuery, and its constructor with argument index 2, the ExecutionContext in that
        // descriptor, captured and replaced.
        return new InterceptionMethod[] { 
            new MethodInterceptionBuilder(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).handler("query_0"),
            new MethodInterceptionBuilder(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("query_0"),
            new MethodInterceptionBuilder(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).handler("query_0"),
            new MethodInterceptionBuilder(QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).handler("query_0"),
            
            new MethodInterceptionBuilder(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).handler("criteria"),
            new MethodInterceptionBuilder(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("criteria"),
            
            new MethodInterceptionBuilder(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).handler("query_1"),
            new MethodInterceptionBuilder(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("query_1"),
            new MethodInterceptionBuilder(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).handler("query_1"),
            new MethodInterceptionBuilder(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).handler("query_1"),
            
            new MethodInterceptionBuilder(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("query_3"),
            new MethodInterceptionBuilder(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).handler("query_3"),
                
            //
            // find auto-flushing
            //
            new MethodInterceptionBuilder(SESSION_IMPL_CLASS, "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640).handler("autoFlush"),
    
    
            new MethodInterceptionBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256).handler("query_0"),
            new MethodInterceptionBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "doList", "()Ljava/util/List;", 256).handler("query_0"),
            new MethodInterceptionBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "iterate", "()Ljava/util/Iterator;", 256).handler("abstractIterate"),
            new MethodInterceptionBuilder(ABSTRACT_PRODUCED_QUERY_CLASS, "doExecuteUpdate", "()I", 256).handler("query_0"),
            
            new MethodInterceptionBuilder(QUERY_COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("query_3"),
            new MethodInterceptionBuilder(QUERY_COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).handler("query_3"),
            
            new MethodInterceptionBuilder(QUERY_NATIVE_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256).handler("query_1"),
            new MethodInterceptionBuilder(QUERY_NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 256).handler("query_1"),
            new MethodInterceptionBuilder(QUERY_NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 256).handler("query_1"),
            
            new MethodInterceptionBuilder(QUERY_SQM_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 16640).handler("scroll6"),
            new MethodInterceptionBuilder(QUERY_SQM_IMPL_CLASS, "doList", "()Ljava/util/List;", 256).handler("sqm6_0"),
            new MethodInterceptionBuilder(QUERY_SQM_IMPL_CLASS, "doExecuteUpdate", "()I", 256).handler("sqm6_0"),
            
            new MethodInterceptionBuilder(PROCEDURE_CALL_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256).handler("query6_0"),
            new MethodInterceptionBuilder(PROCEDURE_CALL_IMPL_CLASS, "doList", "()Ljava/util/List;", 256).handler("query6_0"),
            new MethodInterceptionBuilder(PROCEDURE_CALL_IMPL_CLASS, "doExecuteUpdate", "()I", 256).handler("query6_0"),
            
            new MethodInterceptionBuilder(SQL_NATIVE_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256).handler("query6_1"),
            new MethodInterceptionBuilder(SQL_NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 256).handler("query6_1"),
            new MethodInterceptionBuilder(SQL_NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 256).handler("query6_1"),

            // capture deferred queries
            new MethodInterceptionBuilder(DEFERRED_RESULT_SET_ACCESS_CLASS, "executeQuery", "()V", 256).handler("deferredQuery"),
            new MethodInterceptionBuilder(DEFERRED_RESULT_SET_ACCESS_CLASS, "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V", 6144).handler("deferredInit").captureArguments(new int[]{2}).replaceArgument(2),
                
        };
    }


    /**
     * Second hook table, covering cascades, JDBC batching, action execution and queueing, flush
     * listeners, save-or-update events, entity loading and initialization, and
     * persistent-collection mutators.
     */
    @Override
    public InterceptionMethod[] getBatchInterceptionMethods() {
        // This builder matches the five-argument load that ends in a Boolean. The same instance
        // appears twice: as the alternative of the four-argument SharedSessionContractImplementor
        // load entry, and as an entry of its own in the array.
        final MethodInterceptionBuilder amibelEntityLoaderLoadBuilder = new MethodInterceptionBuilder("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
            "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;",
            256).handler("loadPlan");

        // Many methods appear in several descriptor variants, such as Serializable versus Object
        // ids, SessionImplementor versus SharedSessionContractImplementor, or extra trailing
        // parameters. Each variant matches only a method with exactly that descriptor. The
        // captured argument index picks the element being stored: 0 for single-argument add and
        // addAll, 1 for the (int, value) overloads and set, and both 0 and 1 for
        // PersistentMap.put. Each ActionQueue.addAction overload captures the action it receives.
        return new InterceptionMethod[] {
          new MethodInterceptionBuilder("org/hibernate/engine/internal/Cascade", "cascade",
              "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384).handler("cascade").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder("org/hibernate/engine/internal/Cascade", "cascade",
              "(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V",
              16384).handler("cascade").captureArguments(new int[] { 4 }),

          new MethodInterceptionBuilder(BATCHING_BATCH_CLASS, "addToBatch", "()V", 6144).handler("addToBatch"),
          new MethodInterceptionBuilder(BATCHING_BATCH_CLASS, PERFORM_EXECUTION_METHOD, "()V", 16384).handler("performExecution"),
          new MethodInterceptionBuilder("java/sql/Statement", "executeBatch", "()[I", 8512).handler("execBatch"),
          new MethodInterceptionBuilder("java/sql/Statement", "executeLargeBatch", "()[J", 8512).handler("execBatch"),

          
          new MethodInterceptionBuilder("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 0).handler("executeCheck"),
          new MethodInterceptionBuilder("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 0).handler("execute"),
          new MethodInterceptionBuilder("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 0).handler("execute"),

          // indicate entity being written
          new MethodInterceptionBuilder("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 0).handler("execute"),
          new MethodInterceptionBuilder("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 0).handler("execute"),
          new MethodInterceptionBuilder("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 0).handler("execute"),
          new MethodInterceptionBuilder("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 0).handler("execute"),

          new MethodInterceptionBuilder("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch", "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;",
              6144).handler("jdbcUsage"),
          new MethodInterceptionBuilder("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getStatementPreparer", "()Lorg/hibernate/engine/jdbc/spi/StatementPreparer;",
              6144).handler("jdbcUsage"),

          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144).handler("addAction").captureArguments(new int[] { 0 }),

          new MethodInterceptionBuilder("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384).handler("onFlushEntity").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384).handler("flushEverything"),

          new MethodInterceptionBuilder("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144).handler("entityIs").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144).handler("entityIs").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/lang/Object;", 6144).handler("entityIs").captureArguments(new int[] { 0 }),

          
          // collection writes and reads
          new MethodInterceptionBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144).handler("initializeEntity").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).handler("load"),
          new MethodInterceptionBuilder(SESSION_IMPL_CLASS, "initializeCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Z)V", 256).handler("initializeCollection").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144).handler("mapPut").captureArguments(new int[] { 0, 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)Z", 6144).handler("mapPutAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_IMPL_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144).handler("mapPut").captureArguments(new int[] { 0, 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)Z", 6144).handler("mapPutAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 0 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").captureArguments(new int[] { 1 }),
          new MethodInterceptionBuilder(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").captureArguments(new int[] { 1 }),

          new MethodInterceptionBuilder("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).handler("loadPlan"),

          new MethodInterceptionBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
              "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V",
              6144).handler("initializeEntity").captureArguments(new int[] { 0 }),

          new MethodInterceptionBuilder("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
                  "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                  256).handler("loadPlan").alternatives(new InterceptionMethod[] { amibelEntityLoaderLoadBuilder }),
          new MethodInterceptionBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
                  "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V",
                  6144).handler("initializeEntity").captureArguments(new int[] { 0 }),
          
          new MethodInterceptionBuilder("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).handler("load"),
          new MethodInterceptionBuilder("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
                  "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Ljava/lang/Iterable;)V",
                  6144).handler("initializeEntity").captureArguments(new int[] { 0 }),
          
          amibelEntityLoaderLoadBuilder,  
          new MethodInterceptionBuilder("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 256).handler("load"),
          new MethodInterceptionBuilder("org.hibernate.loader.ast.spi.SingleEntityLoader", "load", "(Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;",
                  272).handler("loadSingle"),

          new MethodInterceptionBuilder("org.hibernate.loader.ast.spi.SingleIdEntityLoader", "load", "(Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;",
                  272).handler("loadSingle"),
          new MethodInterceptionBuilder("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity", "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/engine/spi/PersistenceContext;)V", 6144).handler("initializeEntity").captureArguments(new int[] { 0 }),
        };
    }

    // wraps the execution context so that the pending event travels with the deferred query
    public Object applyDeferredResult(Class<?> remoteAdviceClass, Object remoteAdvisable, Object future, Class<?> futureClass) throws Throwable {
        // Returns future unchanged unless recording is on, future is non-null, and the frame is
        // capturing with a pending event. In that case it returns a proxy of futureClass that
        // carries the pending event.
        if (contextImpl.isRecording()) {
            if (future != null) {
                ProbeFrame probeFrame = currentFrame();
                CallState callState = probeFrame.call;
                // capturing is set only by captureDeferredStart. An event left pending by the
                // other capture callbacks is therefore never wrapped here.
                if (callState.capturing && callState.pending != null) {
                    PendingEvent pendingEvent = callState.pending;
                    Hibernate6QueryProbe.ExecutionFactory payloadFactory = probeFrame.factory();
					// Gets the accessor with alt false only, without the IllegalArgumentException
					// retry the factory methods use.
					ReflectiveAccessor accessor = (ReflectiveAccessor)payloadFactory.getAccessor(remoteAdvisable, false);
                    future = accessor.createPayload(future, futureClass, pendingEvent);
                    // Clearing pending hands the event over to the wrapper. The same event can
                    // then only be picked up again by startDeferredQuery reading it from the
                    // carrier.
                    callState.pending = null;
                }
            }
        }

        return future;
    }

    /**
     * Starts a pending event with subcategory 0 and checkCriteria true, and turns capturing on.
     * Both happen only when nothing is pending, so an existing event leaves capturing off.
     */
    public void captureDeferredStart(Class<?> adviceClass, Object executionContext) {
        if (contextImpl.isRecording()) {
            ProbeFrame frame = currentFrame();
            CallState callState = frame.call;
            if (callState.pending == null) {
                callState.capturing = true;
                Hibernate6QueryProbe.ExecutionFactory factory = frame.factory();
                callState.pending = new PendingEvent(contextImpl, factory.describeQueryString(executionContext, true), 0, null);
            }
        }
    }

    /**
     * Runs even when recording is off, so a capturing flag set earlier is always cleared. finish
     * on the CallState is called unconditionally.
     */
    public void endDeferred(Class<?> adviceClass) {
        CallState callState = currentFrame().call;
        callState.capturing = false;
        callState.finish();
    }


    /**
     * Same path as captureParameterAsync, but with checkCriteria false, so a "<criteria>"
     * placeholder stays as reported.
     */
    public void captureQueryText(int paramIndex, Class<?> adviceClass, Object query) {
        if (contextImpl.isRecording()) {
            captureParameter(paramIndex, query, false);
        }
    }

    /**
     * The first event per CallState wins: a second capture before the pending event is consumed
     * keeps the original text and paramIndex.
     */
    private void captureParameter(int paramIndex, Object query, boolean checkCriteria) {
        ProbeFrame frame = currentFrame();
        CallState callState = frame.call;
        if (callState.pending == null) {
            ExecutionFactory factory = frame.factory();
            // paramIndex becomes the event's third constructor argument, the slot the other
            // callbacks fill with 0 or 4.
            callState.pending = new PendingEvent(contextImpl, factory.describeQueryString(query, checkCriteria), paramIndex, null);
        }
    }

    /**
     * paramIndex and adviceClass are not used; the recorder's exit runs unconditionally, whatever
     * was captured.
     */
    public void finishQueryText(int paramIndex, Class<?> adviceClass) {
        recorder.exit();
    }

    /**
     * Like the exit path, the failure is reported with no check of recording state or of a pending
     * event.
     */
    public void abortQueryText(int paramIndex, Throwable rootCause, Class<?> adviceClass) {
        recorder.fail();
    }

    /**
     * Passes checkCriteria true, so criteria queries are described by their rendered HQL rather
     * than the "<criteria>" placeholder.
     */
    public void captureParameterAsync(int paramIndex, Class<?> adviceClass, Object deferredExecutionContext) {
        if (contextImpl.isRecording()) {
            captureParameter(paramIndex, deferredExecutionContext, true);
        }
    }

    /**
     * Same behaviour as finishQueryText: a plain recorder exit with the arguments ignored.
     */
    public void finishCapture(int paramIndex, Class<?> adviceClass) {
        recorder.exit();
    }

    /**
     * Reports the failure to the recorder without using rootCause.
     */
    public void abortCapture(int paramIndex, Throwable rootCause, Class<?> adviceClass) {
        recorder.fail();
    }

    /**
     * Reads the executionContext field of the DeferredResultSetAccess, with the field looked up on
     * adviceClass. It adopts the event only if that context is a PayloadCarrier holding a non-null
     * payload and nothing is already pending.
     */
    public void startDeferredQuery(Class<?> adviceClass, Object deferredResultSetAccess) {
        if (contextImpl.isRecording()) {
            CallState callState = currentFrame().call;
            if (callState.pending == null) {
                Object executionContext = FieldLookup.fieldAccessor(adviceClass, "executionContext").get(deferredResultSetAccess);
                if (executionContext instanceof PayloadCarrier) {
                    // The cast assumes the carried payload is a PendingEvent, which is what
                    // applyDeferredResult passes to createPayload.
                    PendingEvent payloadInfo = (PendingEvent)((PayloadCarrier)executionContext).__ejt_getPayload();
                    if (payloadInfo != null) {
                        // The timer is started here rather than when the event was built, so the
                        // recorded time covers this execution. setDeferred then marks the event as
                        // run later than it was captured.
                        ProbeHandler.initTime(contextImpl, payloadInfo);
                        payloadInfo.setDeferred();
                        callState.pending = payloadInfo;
                        // deferredActive lets the finish and abort callbacks record only calls
                        // that actually adopted a carried event.
                        callState.deferredActive = true;
                    }
                }
            }
        }
    }

    /**
     * No recording check, so a call adopted while recording was on is still closed and its flag
     * reset. Calls without an adopted event make no recorder call.
     */
    public void finishDeferredCall(Class<?> adviceClass) {
        CallState callState = currentFrame().call;
        if (callState.deferredActive) {
            callState.deferredActive = false;
            recorder.exit(callState);
        }
    }

    /**
     * Mirrors finishDeferredCall, but reports a failure for the adopted event.
     */
    public void abortDeferredCall(Throwable rootCause, Class<?> adviceClass) {
        CallState callState = currentFrame().call;
        if (callState.deferredActive) {
            callState.deferredActive = false;
            recorder.fail(callState);
        }
    }
    
    
    /**
     * Clears entityMarked before startEntity. finishEntity then records the entity only if
     * markEntity fires during this call.
     */
    public void captureEntity(Class<?> adviceClass, Object executionContext) {
        if (contextImpl.isRecording()) {
            ProbeFrame frame = currentFrame();
            frame.entityMarked = false;
            startEntity(executionContext, frame);
        }
    }

    /**
     * A marked entity is recorded with exitEntity; otherwise the recorder discards the open entry.
     */
    public void finishEntity(Class<?> adviceClass) {
        ProbeFrame probeFrame = currentFrame();
        if (probeFrame.entityMarked) {
            recorder.exitEntity(probeFrame);
        }
        else {
            recorder.discard();
        }
    }

    /**
     * Always discards, even when the entity was marked before the failure.
     */
    public void abortEntity(Throwable rootCause, Class<?> adviceClass) {
        recorder.discard();
    }

    /**
     * Sets the flag that finishEntity checks; nothing here records an event.
     */
    public void markEntity(Class<?> adviceClass, Object eventObject) {
        if (contextImpl.isRecording()) {
            ProbeFrame probeFrame = currentFrame();
            probeFrame.entityMarked = true;
        }
    }

    /**
     * Picks the subcategory from the class name. For example,
     * org.hibernate.query.sql.internal.NativeQueryImpl ends with "NativeQueryImpl" and gives 1,
     * while QuerySqmImpl or a null eventObject gives 0.
     */
    public void recordQueryStart(Class<?> adviceClass, Object eventObject) {
        if (contextImpl.isRecording()) {
            int subcategory = 0;
            if (eventObject != null && eventObject.getClass().getName().endsWith("NativeQueryImpl")) {
                subcategory = 1;
            } 
            startQuery(subcategory, eventObject);
        }
    }
    
    /**
     * Closes the entry that startQuery opened, through the recorder's plain exit.
     */
    public void finishQuery(Class<?> adviceClass) {
        recorder.exit();
    }

    /**
     * Reports a failure for the entry that startQuery opened.
     */
    public void abortQuery(Throwable rootCause, Class<?> adviceClass) {
        recorder.fail();
    }

    /**
     * The third argument is passed to describeRole, which calls getRole on it as a persistent
     * collection. An event with subcategory 4 is created only for a non-empty role and only when
     * nothing is pending.
     */
    public void captureQueryString(Class<?> adviceClass, Object executionContext, Object sqlString) {
        if (contextImpl.isRecording()) {
            if (sqlString != null) {
                ProbeFrame frame = currentFrame();
                CallState callState = frame.call;
                if (callState.pending == null) {
                    ExecutionFactory payloadFactory = getFactory(frame);
                    String role = payloadFactory.describeRole(sqlString);
                    if (role != null && role.length() > 0) {
                        callState.pending = new PendingEvent(contextImpl, role, 4, null);
                    }
                }
            }
        }
    }

    /**
     * Plain recorder exit, whether or not captureQueryString created an event.
     */
    public void finishQueryCapture(Class<?> adviceClass) {
        recorder.exit();
    }
    
    /**
     * Plain recorder failure, whether or not an event was pending.
     */
    public void abortQueryCapture(Throwable rootCause, Class<?> adviceClass) {
        recorder.fail();
    }

    // ================ recording methods ================

    public void recordEntry(Class<?> remoteAdviceClass, Object remoteAdvisable) {
        // Entries are recorded only inside a section opened by beginSection, which sets both
        // active and tracking.
        if (contextImpl.isRecording()) {
            ProbeFrame probeFrame = currentFrame();
            if (!(probeFrame.section.active && probeFrame.section.tracking)) {
                return;
            }
            // The intercepted object and true are passed to the recorder as they are.
            recorder.enter(probeFrame, remoteAdvisable, true);
        }
    }

    /**
     * No recording check, only the section check. The exit still pairs with an entry made while
     * the section was open.
     */
    public void recordExit(Class<?> remoteAdviceClass) {
        ProbeFrame probeFrame = currentFrame();
        if (!(probeFrame.section.active && probeFrame.section.tracking)) {
            return;
        }
        
        recorder.exit(probeFrame);
    }

    /**
     * Uses the same section test as recordExit, so failures outside a section are ignored.
     */
    public void recordFailure(Throwable rootCause, Class<?> remoteAdviceClass) {
        ProbeFrame probeFrame = currentFrame();
        if (!(probeFrame.section.active && probeFrame.section.tracking)) {
            return;
        }
        
        recorder.fail(probeFrame);
    }

    
    /**
     * The superclass uses this event class name when it needs the save-or-update event type.
     */
    @Override
    protected String getEventClassName() {
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }

    /**
     * Dotted prefix shared by the action classes hooked in the batch table.
     */
    @Override
    protected String getActionPackagePrefix() {
        return "org.hibernate.action.internal.";
    }
    
    /**
     * Reads the currentStatement field from remoteAdvisable, looked up on remoteAdviceClass, and
     * opens a recorder entry for that statement with null as the third argument.
     */
    @Override
    public void recordReturn(Class<?> remoteAdviceClass, Object remoteAdvisable) {
        if (contextImpl.isRecording()) {
            ProbeFrame probeFrame = currentFrame();
            ExecutionFactory payloadFactory = getFactory(probeFrame);
            Object statement = payloadFactory.fetchStatement(remoteAdviceClass, remoteAdvisable);
            recorder.enter(probeFrame, statement, null);
        }
    }

    /**
     * Opens a section only while recording; recordEntry, recordExit and recordFailure check its
     * flags.
     */
    public void beginSection(Class<?> remoteAdviceClass, Object remoteAdvisable) {
        if (contextImpl.isRecording()) {
            currentFrame().section.set(true, true);
        }
    }

    /**
     * Clears both flags unconditionally, so a section never stays open after recording stops.
     */
    public void endSection(Class<?> remoteAdviceClass) {
        currentFrame().section.set(false, false);
    }

    /**
     * Reads the loader's entityName field and stores it as a subcategory 4 event, unless an event
     * is already pending.
     */
    public void captureEntityName(Class<?> adviceClass, Object loader) {
        if (contextImpl.isRecording()) {
            ProbeFrame frame = currentFrame();
            CallState callState = frame.call;
            if (callState.pending == null) {
                ExecutionFactory factory = getFactory(frame);
                callState.pending = new PendingEvent(contextImpl, factory.describeEntity(loader), 4, null);
            }
        }
    }

    /**
     * Plain recorder exit for the loader call.
     */
    public void finishEntityName(Class<?> adviceClass) {
        recorder.exit();
    }

    /**
     * Plain recorder failure for the loader call.
     */
    public void abortEntityName(Throwable rootCause, Class<?> adviceClass) {
        recorder.fail();
    }

    /**
     * Same flow as captureEntityName, but described through getLoadable and getEntityName, which
     * yields "<unknown>" when the loader has no loadable.
     */
    public void captureLoadable(Class<?> adviceClass, Object loader) {
        if (contextImpl.isRecording()) {
            ProbeFrame frame = currentFrame();
            CallState callState = frame.call;
            if (callState.pending == null) {
                ExecutionFactory factory = getFactory(frame);
                callState.pending = new PendingEvent(contextImpl, factory.describeLoadable(loader), 4, null);
            }
        }
    }

    /**
     * Plain recorder exit for the single-entity load.
     */
    public void finishLoadable(Class<?> adviceClass) {
        recorder.exit();
    }

    /**
     * Plain recorder failure for the single-entity load.
     */
    public void abortLoadable(Throwable rootCause, Class<?> adviceClass) {
        recorder.fail();
    }

    /**
     * Every callback that needs a factory reads it from the frame through this method.
     */
    protected ExecutionFactory getFactory(ProbeFrame probeFrame) {
        return probeFrame.factory();
    }

    /**
     * Routes the base class's factory lookup through getFactory, so an override of getFactory also
     * changes what the superclass sees.
     */
    @Override
    protected ProbeFactoryBase getProbeFactory(ProbeFrame probeFrame) {
        return getFactory(probeFrame);
    }

}
