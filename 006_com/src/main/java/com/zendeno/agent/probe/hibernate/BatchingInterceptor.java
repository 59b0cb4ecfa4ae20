/*
 * Extends the Hibernate probe for the class layout where Hibernate internals sit in internal and
 * spi packages, and adds handling for JDBC batch execution. Each callback either handles
 * BatchingBatch's addToBatch and performExecution itself, or rewrites the class name to the older
 * layout and delegates to the parent probe. addToBatch records the batch's current statement, read
 * through a Field that is looked up once and cached. performExecution marks the thread's
 * collection state active on entry and inactive on normal or exceptional exit. enterTrace,
 * exitTrace and exitTraceOnError act only while that state is both active and owns its scope.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class BatchingInterceptor extends HibernateProbe {
    /**
     * Class names use the JVM internal form with slashes, as in the descriptors below. The
     * callbacks pick out the batching methods by method name alone. No other listed method is
     * named addToBatch or performExecution, so adding one would route it into the batching
     * branches.
     */
    static final String batchingBatchClassName = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
    static final String performExecutionName = "performExecution";

    /**
     * Matched by prefix in toLegacyClassName, so every class under this package is mapped, not
     * only the collection classes listed for interception.
     */
    static final String collectionImplPackage = "org/hibernate/collection/internal/";
    /**
     * The constants ending in 2 name single classes in the newer layout. toLegacyClassName matches
     * each one exactly.
     */
    static final String actionQueueClassName2 = "org/hibernate/engine/spi/ActionQueue";
    static final String statefulPersistenceContextClassName2 = "org/hibernate/engine/internal/StatefulPersistenceContext";
    static final String queryImplClassName2 = "org/hibernate/internal/QueryImpl";
    static final String criteriaImplClassName2 = "org/hibernate/internal/CriteriaImpl";
    static final String sqlQueryImplClassName2 = "org/hibernate/internal/SQLQueryImpl";
    static final String collectionFilterImplClassName2 = "org/hibernate/internal/CollectionFilterImpl";
    static final String sessionImplClassName2 = "org/hibernate/internal/SessionImpl";
    /**
     * Declared volatile so that a Field stored by one thread's lookup is seen by later callbacks
     * on other threads.
     */
    volatile Field currentStatementField;

    public BatchingInterceptor(ProbeSettings settings) {
        super(settings);
    }

    // Maps class names of the newer package layout to the older layout
    private static String toLegacyClassName(String className) {
        // Keeps the simple name after the prefix. For example,
        // org/hibernate/collection/internal/PersistentSet becomes
        // org/hibernate/collection/PersistentSet. A name matching no rule, such as
        // org/hibernate/engine/internal/Cascade, is returned unchanged.
        if (className.startsWith(collectionImplPackage)) {
            return "org/hibernate/collection/" + className.substring(collectionImplPackage.length());
        }
        if (className.equals(actionQueueClassName2)) {
            return "org/hibernate/engine/ActionQueue";
        }
        if (className.equals(statefulPersistenceContextClassName2)) {
            return "org/hibernate/engine/StatefulPersistenceContext";
        }
        if (className.equals(queryImplClassName2)) {
            return "org/hibernate/impl/QueryImpl";
        }
        if (className.equals(criteriaImplClassName2)) {
            return "org/hibernate/impl/CriteriaImpl";
        }
        if (className.equals(sqlQueryImplClassName2)) {
            return "org/hibernate/impl/SQLQueryImpl";
        }
        if (className.equals(collectionFilterImplClassName2)) {
            return "org/hibernate/impl/CollectionFilterImpl";
        }
        if (className.equals(sessionImplClassName2)) {
            return "org/hibernate/impl/SessionImpl";
        }
        return className;
    }

    /**
     * Resolves currentStatementField on first use from the runtime class of the batch object. Two
     * threads can both see null and both run the lookup; each stores the same declared field.
     */
    void ensureIdentifierMethod(Object thiz) throws PrivilegedActionException {
        if (currentStatementField == null)
            AccessController.doPrivileged(new CurrentStatementFieldAction(this, thiz));
    }

    /**
     * Starts a trace only while recording and while the thread's collection state is both active
     * and owns its scope. Otherwise the call does nothing.
     */
    public void enterTrace(Class traceClass, Object thiz) {
        if (this.contextImpl.isRecording()) {
            ThreadContext threadContext = probeState.currentThreadContext();
            ProbeTiming pt = threadContext.collectionState;
            if (!pt.active || !pt.ownsScope)
                return;
            probeState.startTrace(contextImpl, threadContext, thiz, true);
        }
    }

    /**
     * Does not check isRecording, unlike enterTrace. Whether a trace is ended depends only on the
     * thread's collection state, so a trace begun while recording still ends if recording stops.
     */
    public void exitTrace(Class traceClass, Object thiz) {
        ThreadContext threadContext = probeState.currentThreadContext();
        ProbeTiming pt = threadContext.collectionState;
        if (!pt.active || !pt.ownsScope)
            return;
        probeState.endTrace(threadContext, contextImpl);
    }

    /**
     * The throwable is not passed on. endTraceOnError receives only the thread context.
     */
    public void exitTraceOnError(Throwable throwable, Class traceClass, Object thiz) {
        ThreadContext threadContext = probeState.currentThreadContext();
        ProbeTiming pt = threadContext.collectionState;
        if (!pt.active || !pt.ownsScope)
            return;
        probeState.endTraceOnError(threadContext);
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object thiz, Class interceptionClass, String className, String methodName, String signature, Object[] arguments) throws Throwable {
        // When not recording, nothing is recorded and the call is not passed to the parent probe
        // either. The exit callbacks below have no such check.
        if (!interceptorContext.isRecording())
            return;
        if (methodName.equals("addToBatch")) {
            // The cached field must exist before the statement is read on the next line, so the
            // lookup comes first.
            ensureIdentifierMethod(thiz);
            // Reads the batch object's currentStatement value and records it.
            probeState.recordStatement(currentStatementField.get(thiz), null);
        } else if (methodName.equals(performExecutionName)) {
            ThreadContext threadContext = probeState.currentThreadContext();
            // setActive(true, true) opens the window in which enterTrace and the exit methods act.
            // The matching exits pass false, false, so the window closes whether the batch returns
            // or throws.
            threadContext.collectionState.setActive(true, true);
        } else {
            // Passing the older-layout name lets the inherited handling treat both package layouts
            // under the same class names.
            super.interceptionEnter(interceptorContext, thiz, interceptionClass, toLegacyClassName(className), methodName, signature, arguments);
        }
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object thiz, Class interceptionClass, String className, String methodName, String signature, Object returnValue) {
        // Only performExecution is handled here on exit. An addToBatch exit therefore goes to the
        // parent probe with its name unchanged, since BatchingBatch has no mapping, even though
        // its entry never reached the parent.
        if (methodName.equals(performExecutionName)) {
            ThreadContext threadContext = probeState.currentThreadContext();
            threadContext.collectionState.setActive(false, false);
        } else {
            super.interceptionExit(interceptorContext, thiz, interceptionClass, toLegacyClassName(className), methodName, signature, returnValue);
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object thiz, Class interceptionClass, String className, String methodName, String signature, Throwable t) {
        // Mirrors interceptionExit, so a batch that throws still resets the thread's collection
        // state.
        if (methodName.equals(performExecutionName)) {
            ThreadContext threadContext = probeState.currentThreadContext();
            threadContext.collectionState.setActive(false, false);
        } else {
            super.interceptionExceptionExit(interceptorContext, thiz, interceptionClass, toLegacyClassName(className), methodName, signature, t);
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Each entry is a class internal name, a method name and a JVM method descriptor in the
        // newer layout. The callbacks convert names with toLegacyClassName when they run. The
        // Statement.executeBatch entry is the only InterceptionDefinition, and it carries its own
        // numeric argument and the tag execBatch.
        return new InterceptionMethod[]{
                new InterceptionMethod("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V"),
                new InterceptionMethod(batchingBatchClassName, "addToBatch", "()V"),
                new InterceptionMethod(batchingBatchClassName, performExecutionName, "()V"),
                new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 8512).setTag("execBatch"),
                new InterceptionMethod(actionQueueClassName2, "execute", "(Lorg/hibernate/action/spi/Executable;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V"),
                new InterceptionMethod(actionQueueClassName2, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V"),
                new InterceptionMethod("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V"),
                new InterceptionMethod("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V"),
                new InterceptionMethod("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;"),
                new InterceptionMethod("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V"),
                new InterceptionMethod("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V"),
                new InterceptionMethod("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V"),
                new InterceptionMethod("org/hibernate/internal/SessionImpl", "autoFlushIfRequired", "(Ljava/util/Set;)Z"),
                new InterceptionMethod("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V"),
                new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentSet", "add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentSet", "addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentMap", "putAll", "(Ljava/util/Map;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "add", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "addAll", "(ILjava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "add", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "addAll", "(ILjava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z"),
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod(queryImplClassName2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
                new InterceptionMethod(queryImplClassName2, "list", "()Ljava/util/List;"),
                new InterceptionMethod(queryImplClassName2, "iterate", "()Ljava/util/Iterator;"),
                new InterceptionMethod(queryImplClassName2, "executeUpdate", "()I"),
                new InterceptionMethod(criteriaImplClassName2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
                new InterceptionMethod(criteriaImplClassName2, "list", "()Ljava/util/List;"),
                new InterceptionMethod(sqlQueryImplClassName2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
                new InterceptionMethod(sqlQueryImplClassName2, "list", "()Ljava/util/List;"),
                new InterceptionMethod(sqlQueryImplClassName2, "iterate", "()Ljava/util/Iterator;"),
                new InterceptionMethod(sqlQueryImplClassName2, "executeUpdate", "()I"),
                new InterceptionMethod(collectionFilterImplClassName2, "list", "()Ljava/util/List;"),
                new InterceptionMethod(collectionFilterImplClassName2, "iterate", "()Ljava/util/Iterator;"),
        };
    }

    /**
     * Dotted form, because EntityFieldInitAction passes it straight to Class.forName.
     */
    @Override
    protected String getSaveOrUpdateEventClassName() {
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }

    /**
     * Ends with a dot because EntityFieldInitAction appends simple class names such as
     * CollectionAction and EntityAction to it.
     */
    @Override
    protected String getActionPackagePrefix() {
        return "org.hibernate.action.internal.";
    }
}
