/*
 * Intercepts Hibernate batch execution, action queue, flush, cascade, load, collection mutation
 * and query methods, and feeds what it sees to one shared JpaProbe tracker. The three batch calls
 * addToBatch, performExecution and executeBatch are handled in this class. Every other intercepted
 * call goes to the superclass after its class name is rewritten to an older package layout. Shared
 * state is the static tracker, the session state it returns from getSession, and a lazily cached
 * reflective Field. The expected order is: performExecution entry marks the session, then
 * executeBatch inside it flushes on entry and finishes or unwinds on exit, then performExecution
 * exit clears the marks.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class HibernateBatchProbe extends HibernateBaseProbe
{
    /**
     * One tracker instance, fetched when the class initializes and shared by every instance of
     * this probe; all three callbacks read the current session state through it.
     */
    private static JpaProbe batchTracker = JpaProbe.getInstance();

    /*
     * Classes
     */
    static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch"; //$NON-NLS-1$
    /**
     * Used both to register the interception and to pick the branch in all three callbacks, so the
     * hook and the dispatch change together if this value changes.
     */
    static final String PERFORM_EXECUTION = "performExecution"; //$NON-NLS-1$
    /**
     * The trailing slash matters because toLegacyClassName strips exactly this prefix:
     * "org/hibernate/collection/internal/PersistentSet" becomes
     * "org/hibernate/collection/PersistentSet".
     */
    static final String COLLECTION_PACKAGE_PREFIX = "org/hibernate/collection/internal/"; //$NON-NLS-1$
    /**
     * These names use the slash-separated internal JVM form; each is used in
     * getInterceptionMethods and also as a key in toLegacyClassName, where its counterpart is
     * hard-coded.
     */
    static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue"; //$NON-NLS-1$
    static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext"; //$NON-NLS-1$
    static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl"; //$NON-NLS-1$
    static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl"; //$NON-NLS-1$
    static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl"; //$NON-NLS-1$
    static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl"; //$NON-NLS-1$
    static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl"; //$NON-NLS-1$

    /**
     * Cached handle to the batch's currentStatement field; volatile so that a Field stored by one
     * thread is seen by the others. It stays null until resolveStatementField succeeds.
     */
    private volatile Field statementField;

    /*
     * Methods
     */
    private static String toLegacyClassName(String className)
    {
        // The prefix test runs first, then exact matches. A name that matches nothing, such as
        // "org/hibernate/engine/internal/Cascade", is returned unchanged.
        if (className.startsWith(COLLECTION_PACKAGE_PREFIX)) {
            return "org/hibernate/collection/" + className.substring(COLLECTION_PACKAGE_PREFIX.length()); //$NON-NLS-1$
        }
        if (className.equals(ACTION_QUEUE_CLASS)) {
            return "org/hibernate/engine/ActionQueue"; //$NON-NLS-1$
        }
        if (className.equals(STATEFUL_PERSISTENCE_CONTEXT_CLASS)) {
            return "org/hibernate/engine/StatefulPersistenceContext"; //$NON-NLS-1$
        }
        if (className.equals(QUERY_IMPL_CLASS)) {
            return "org/hibernate/impl/QueryImpl"; //$NON-NLS-1$
        }
        if (className.equals(CRITERIA_IMPL_CLASS)) {
            return "org/hibernate/impl/CriteriaImpl"; //$NON-NLS-1$
        }
        if (className.equals(SQL_QUERY_IMPL_CLASS)) {
            return "org/hibernate/impl/SQLQueryImpl"; //$NON-NLS-1$
        }
        if (className.equals(COLLECTION_FILTER_IMPL_CLASS)) {
            return "org/hibernate/impl/CollectionFilterImpl"; //$NON-NLS-1$
        }
        if (className.equals(SESSION_IMPL_CLASS)) {
            return "org/hibernate/impl/SessionImpl"; //$NON-NLS-1$
        }
        // No mapped result equals any key above, so applying the mapping twice gives the same name
        // as applying it once.
        return className;
    }

    /**
     * Looks up the field only while the cache is empty, so the reflection cost is paid once per
     * successful lookup. interceptionEnter reads statementField straight after this call, so the
     * call must come first.
     */
    void resolveStatementField(final Object batchingBatch) throws PrivilegedActionException
    {
        // The check takes no lock. Two threads may both do the lookup, but both store a Field for
        // the same declaration, so either write serves.
        if (statementField == null) {
            // The doPrivileged call makes the lookup and setAccessible run with this code's own
            // permissions when a security manager is installed, not those of the application
            // frames on the stack.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception
                {
                    try {
                        // getDeclaredField searches only the runtime class itself and not its
                        // superclasses. The first object seen fixes the Field used for every later
                        // object.
                        Field field = batchingBatch.getClass().getDeclaredField("currentStatement");
                        // This lets get() read the field whatever its access modifier is.
                        field.setAccessible(true);
                        statementField = field;
                    } catch (Throwable e) {
                        // Failures are handed to the agent's handler and not rethrown. The cache
                        // stays null in that case, so the next call tries the lookup again.
                        AnnotationHandler.handleThrowable(e);
                    }
                    // The caller ignores the returned value; the action matters only for its side
                    // effect on statementField.
                    return null;
                }
            });
        }
    }

    /**
     * Dispatches on methodName alone, so these branches are taken whatever class reported the
     * call. Any other name falls through to the superclass.
     */
    public void interceptionEnter(InterceptorContext interceptorContext, Object obj, Class jClass, String method, String methodName, String parameterTypes, Object[] args) throws Throwable
    {
        // Only entry checks whether recording is on. The exit handlers run either way, so a
        // performExecution exit still calls setActive(false, false) even when its entry was
        // skipped.
        if (!interceptorContext.isRecording()) {
            return;
        }
        if (methodName.equals("addToBatch")) { //$NON-NLS-1$
            resolveStatementField(obj);
            // Reads the statement the batch holds when a new entry is added, and registers it with
            // a null second argument.
            batchTracker.registerCollectionOwner(statementField.get(obj), null);
        } else if (methodName.equals(PERFORM_EXECUTION)) {
            JpaProbe.SessionState session = batchTracker.getSession();
            // Set before the batch runs, so that an executeBatch call made during performExecution
            // sees this session state.
            session.setActive(true, true);
        } else if (methodName.equals("executeBatch")) { //$NON-NLS-1$
            JpaProbe.SessionState session = batchTracker.getSession();
            // executeBatch is acted on only when the session reports both active and flag. The
            // exit handlers repeat the same test, so each flushSession made here is paired with a
            // finishSession or a decrementNesting.
            if (session.active && session.flag) {
                // The intercepted object is passed through to the tracker, and the third argument
                // is always true from this call site.
                batchTracker.flushSession(session, obj, true);
            }
        } else {
            // The method name and arguments pass through unchanged; only the class name is
            // remapped. For example, "org/hibernate/engine/spi/ActionQueue" reaches the superclass
            // as "org/hibernate/engine/ActionQueue".
            super.interceptionEnter(interceptorContext, obj, jClass, toLegacyClassName(method), methodName, parameterTypes, args);
        }
    }

    /**
     * Mirrors interceptionEnter for a normal return, dispatching on the same three method names.
     */
    public void interceptionExit(InterceptorContext interceptionContext, Object obj, Class jClass, String method, String methodName, String parameterTypes, Object previousReturnValue)
    {
        if (methodName.equals(PERFORM_EXECUTION)) {
            JpaProbe.SessionState session = batchTracker.getSession();
            // Clears both marks once the batch has run; the exception path below does the same, so
            // the marks do not outlive performExecution on either exit.
            session.setActive(false, false);
        } else if (methodName.equals("executeBatch")) { //$NON-NLS-1$
            JpaProbe.SessionState session = batchTracker.getSession();
            if (session.active && session.flag) {
                // On a normal return the flush started on entry is completed. Unlike flushSession,
                // this call receives the interception context and not the intercepted object.
                batchTracker.finishSession(session, interceptionContext);
            }
        } else {
            super.interceptionExit(interceptionContext, obj, jClass, toLegacyClassName(method), methodName, parameterTypes, previousReturnValue);
        }
    }

    /**
     * Same dispatch as interceptionExit, but for a call that ended by throwing; the throwable is
     * passed on only to the superclass.
     */
    public void interceptionExceptionExit(InterceptorContext interceptionContext, Object obj, Class jClass, String method, String methodName, String parameterTypes, Throwable throwable)
    {
        if (methodName.equals(PERFORM_EXECUTION)) {
            JpaProbe.SessionState session = batchTracker.getSession();
            session.setActive(false, false);
        } else if (methodName.equals("executeBatch")) { //$NON-NLS-1$
            JpaProbe.SessionState session = batchTracker.getSession();
            if (session.active && session.flag) {
                // On failure the flushSession from entry is balanced by decrementNesting, not
                // finishSession.
                batchTracker.decrementNesting(session);
            }
        } else {
            // Non-batch calls that threw are forwarded with the remapped class name, as on the
            // other two paths.
            super.interceptionExceptionExit(interceptionContext, obj, jClass, toLegacyClassName(method), methodName, parameterTypes, throwable);
        }
    }

    /**
     * Builds a new array on every call. Each entry gives an internal class name, a method name and
     * a JVM descriptor.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        // Overloads are listed separately because their descriptors differ, as with PersistentList
        // add "(Ljava/lang/Object;)Z" and "(ILjava/lang/Object;)V". The executeBatch entry gives
        // only a method name and descriptor, with no class name.
        return new InterceptionMethod[]{
                /*
                 * Cascade
                 */
                new InterceptionMethod("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * BatchingBatch
                 */
                new InterceptionMethod(BATCHING_BATCH_CLASS, "addToBatch", "()V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(BATCHING_BATCH_CLASS, PERFORM_EXECUTION, "()V"), //$NON-NLS-1$ //$NON-NLS-2$
                /*
                 * executeBatch
                 */
                new InterceptionMethod("executeBatch", "()[I"), //$NON-NLS-1$ //$NON-NLS-2$
                /*
                 * Actions
                 */
                new InterceptionMethod(ACTION_QUEUE_CLASS, "execute", "(Lorg/hibernate/action/spi/Executable;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V"), //$NON-NLS-1$ //$NON-NLS-2$
                /*
                 * Flush
                 */
                new InterceptionMethod("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * Save or update
                 */
                new InterceptionMethod("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * Collection
                 */
                new InterceptionMethod(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * Auto flush
                 */
                new InterceptionMethod(SESSION_IMPL_CLASS, "autoFlushIfRequired", "(Ljava/util/Set;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * Load
                 */
                new InterceptionMethod("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * PersistentSet
                 */
                new InterceptionMethod("org/hibernate/collection/internal/PersistentSet", "add", "(Ljava/lang/Object;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentSet", "addAll", "(Ljava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * PersistentMap
                 */
                new InterceptionMethod("org/hibernate/collection/internal/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentMap", "putAll", "(Ljava/util/Map;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * PersistentList
                 */
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "add", "(Ljava/lang/Object;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "add", "(ILjava/lang/Object;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "addAll", "(Ljava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "addAll", "(ILjava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * PersistentBag
                 */
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "add", "(Ljava/lang/Object;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "add", "(ILjava/lang/Object;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "addAll", "(Ljava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "addAll", "(ILjava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * PersistentIdentifierBag
                 */
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("org/hibernate/collection/internal/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                /*
                 * QueryImpl
                 */
                new InterceptionMethod(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(QUERY_IMPL_CLASS, "executeUpdate", "()I"), //$NON-NLS-1$ //$NON-NLS-2$
                /*
                 * CriteriaImpl
                 */
                new InterceptionMethod(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
                /*
                 * SQLQueryImpl
                 */
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I"), //$NON-NLS-1$ //$NON-NLS-2$
                /*
                 * CollectionFilterImpl
                 */
                new InterceptionMethod(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
                new InterceptionMethod(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;") //$NON-NLS-1$ //$NON-NLS-2$
        };
    }

    protected String getEventClassName()
    {
        // Unlike the class constants above, this uses the dotted binary name and not the
        // slash-separated internal form.
        return "org.hibernate.event.spi.SaveOrUpdateEvent"; //$NON-NLS-1$
    }

    protected String getActionPackagePrefix()
    {
        // Dotted package prefix ending in a period, so a simple class name can be appended
        // directly.
        return "org.hibernate.action.internal."; //$NON-NLS-1$
    }
}
