/*
 * Hooks EclipseLink persistence internals so that each SQL statement can be linked to the query or
 * entity that caused it. getInterceptionMethods lists the hooked methods. interceptionEnter
 * dispatches on method name, then class name, to start query, creation, flush, discovery, call and
 * batch tracking in the shared ProbeState2 singleton. interceptionExit and
 * interceptionExceptionExit end or fail those same operations. Entities, their clones and map
 * values are mapped to a shared ProbeRecord in state.records so later statement executions can
 * find them. A per-thread PendingEvent carries many-to-many modifications to basicExecuteCall, and
 * StackEntry frames compare batch sizes around appendCall.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.structures.ProbeRecord;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

public class PersistenceInterceptor extends BaseProbe {
    /**
     * The method-name constants are compared against the intercepted methodName in the dispatch
     * chains. The class-name constants use slash-separated internal form, because className is
     * compared against them directly and they are also passed to InterceptionMethod.
     */
    private static final String EXECUTE_READ_QUERY = "executeReadQuery";

    private static final String POPULATE_CLONE_ATTRS = "populateAttributesForClone";

    private static final String REGISTER_NEW_CLONE = "registerNewObjectClone";

    private static final String BASIC_EXECUTE_CALL = "basicExecuteCall";

    private static final String APPEND_CALL = "appendCall";

    private static final String CLEAR = "clear";

    private static final String EXECUTE_BATCHED = "executeBatchedStatements";

    private static final String PRE_QUERY_FLUSH = "performPreQueryFlush";

    private static final String CREATE_NATIVE_QUERY = "createNativeQuery";

    private static final String CREATE_QUERY = "createQuery";

    /**
     * Both batch-writing classes hook the same appendCall, clear and executeBatchedStatements
     * names, so both go through one set of branches. countBatchedStatements tells them apart by
     * the end of the class name.
     */
    private static final String PARAMETERIZED_BATCH_CLASS =
            "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";

    private static final String DYNAMIC_BATCH_CLASS =
            "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";

    private static final String EJB_QUERY_CLASS =
            "org/eclipse/persistence/internal/jpa/EJBQueryImpl";

    private static final String ENTITY_MANAGER_CLASS =
            "org/eclipse/persistence/internal/jpa/EntityManagerImpl";

    /**
     * Loaded reflectively from the intercepted query's class loader the first time
     * basicExecuteCall or a many-to-many hook runs. It is then used as the isAssignableFrom test
     * for modify queries.
     */
    private volatile Class modifyQueryClass;

    /**
     * The four reflective members are volatile and filled in lazily. A thread that finds them null
     * tries to resolve them, and a failed resolution leaves them null so a later call tries again.
     */
    private volatile Method getObjectMethod;

    private volatile Method attributeNameMethod;

    private volatile Field parametersField;

    private volatile Field sqlStringsField;

    /**
     * The per-thread holder of the pending many-to-many event; currentPending casts whatever it
     * returns to PendingEvent.
     */
    private ThreadLocal pendingStore = new IClosure(this);

    /**
     * Holds one StackEntry per appendCall in progress; executeBatchedStatements reads and updates
     * the top entry while it runs.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();

    /**
     * Static, so every instance of this probe records into the same ProbeState2 obtained once when
     * the class initializes.
     */
    private static ProbeState2 state;

    static
    {
        state = ProbeState2.getInstance();
    }

    private static final String CONSTRUCTOR_NAME = "<init>";

    private static final String UPDATE_FOREIGN_REF_SET = "updateForeignReferenceSet";

    private static final String PUT = "put";

    private static final String UNIT_OF_WORK_CLASS = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";

    private static final String DISCOVER_PERSIST = "discoverAndPersistUnregisteredNewObjects";

    private static final String MANY_TO_MANY_CLASS = "org/eclipse/persistence/mappings/ManyToManyMapping";

    private static final String PERFORM_DATA_MOD_EVENT = "performDataModificationEvent";

    private static final String OBJECT_REMOVED_DURING_UPDATE = "objectRemovedDuringUpdate";

    private static final String ADD_DATA_MOD_EVENT = "addDataModificationEvent";

    private static final String EARLY_PRE_DELETE = "earlyPreDelete";

    public static final String FIND_INTERNAL = "findInternal";

    /**
     * Each branch is chosen by the first matching test, so order matters: method-name tests come
     * before the many-to-many class test. For example, performDataModificationEvent on
     * ManyToManyMapping takes its own branch and never builds a new pending event. Nothing is
     * tracked when the context is not recording.
     */
    public void interceptionEnter(InterceptorContext ctx, Object thisObject, Class thisClass, String className, String methodName, String methodDesc, Object[] args)
    {
        if (!ctx.isRecording())
            return;

        // findInternal does not change a query already in progress on this thread. It only sets a
        // label when none exists and marks it inactive, so basicExecuteCall will not overwrite the
        // label with raw SQL.
        if (methodName.equals(FIND_INTERNAL))
        {
            ProbeState2.ThreadState ts = state.threadState();
            if (ts.query == null)
            {
                ts.active = false;
                // Keeps the text between the first "(" and the next space. For "X(abc def)", pos1
                // is 1 and pos2 is 5, so the label becomes "abc". If there is no "(" the whole
                // string is kept.
                String query = args[0].toString();
                int pos1 = query.indexOf("(");
                int pos2 = query.indexOf(" ", pos1);
                if (pos1 > -1 && pos2 > -1)
                    query = query.substring(pos1 + 1, pos2);
                // Type code 4 sets this label apart from the codes 0, 1 and 2 that beginQuery and
                // executeReadQuery use.
                ts.query = new ProbeState2.QueryInfo(query, 4, null);
            }
        }
        else if (methodName.equals(POPULATE_CLONE_ATTRS))
        {
            // args[0] and args[2] are the two object arguments of populateAttributesForClone. Both
            // get one new record, so a statement later found through either object resolves to the
            // same ProbeRecord.
            ProbeRecord rec = state.newProbeRecord();
            state.records.put(args[0], rec);
            state.records.put(args[2], rec);
        }
        else if (methodName.equals(REGISTER_NEW_CLONE))
        {
            // Reuses the record already stored for args[0], if there is one, and maps args[1] to
            // it. A new record is created only when none is found.
            ProbeRecord rec = (ProbeRecord) state.records.get(args[0]);
            if (rec == null)
                rec = state.newProbeRecord();
            state.records.put(args[0], rec);
            state.records.put(args[1], rec);
         }
        else if (methodName.equals(BASIC_EXECUTE_CALL))
        {
            // args[2] is the DatabaseQuery. Modify queries expose the affected object through
            // getObject, and that object is passed to recordCallResult along with the call in
            // args[0].
            resolveGetObjectMethod(args[2]);
            if (modifyQueryClass.isAssignableFrom(args[2].getClass()))
            {
                try
                {
                    Object obj = getObjectMethod.invoke(args[2], null);

                    // The operation code comes from the query class name. For example,
                    // InsertObjectQuery gives 6, DeleteObjectQuery gives 5, and any other modify
                    // query gives 7.
                    state.recordCallResult(args[0], obj, operationTypeOf(args[2].getClass()), true);
                }
                catch (Throwable t)
                {
                    AnnotationHandler.handleThrowable(t);
                }
            }
            else
            {
                // A non-modify call made while a many-to-many hook or a removed-object event is
                // pending is credited to that event, with its priority.
                PendingEvent pe = currentPending();
                if (pe.event != null)
                    state.recordCallResult(args[0], pe.event, pe.priority, true);
                else
                {
                    ProbeState2.ThreadState ts = state.threadState();
                    // active is true only when executeReadQuery found no label text. In that case
                    // the SQL of the call fills in the missing text.
                    if (ts.active && ts.query != null && args[0] != null)
                    {
                        String arg0 = args[0].toString();
                        if (arg0 != null && (arg0.startsWith("SQLCall(") && arg0.endsWith(")")))
                        {
                            // "SQLCall(" is 8 characters, so "SQLCall(SELECT 1)" becomes "SELECT
                            // 1" once the wrapper and the closing parenthesis are removed.
                            String sql = arg0.substring("SQLCall(".length(), arg0.length() - 1);
                            ts.query.setSql(sql);
                        }
                    }
                }
            }
        }
        else if (methodName.equals(PRE_QUERY_FLUSH))
            state.flushBeforeQuery();
        else if (methodName.equals(ADD_DATA_MOD_EVENT))
        {
            // pick up only the ones with objects removed
            if (((Object[]) args[1])[0].equals("objectRemoved"))
            {
                // args[1] is the event array passed to addDataModificationEvent. Storing the
                // current pending event under that array lets performDataModificationEvent, which
                // gets the same array as args[0], bring the event back later.
                ProbeState2.ModificationEvent evt = currentPending().event;
                if (evt != null)
                    state.records.put(args[1], evt);
            }
        }
        else if (methodName.equals(PERFORM_DATA_MOD_EVENT))
        {
            // copy the stored removed-object event to the pending event
            if (((Object[]) args[0])[0].equals("objectRemoved"))
            {
                // The stored value may be a ProbeRecord or something else put under the same key,
                // so only a ModificationEvent is restored. It gets priority 8, the same as the
                // removal hooks below.
                Object stateValue = state.records.get(args[0]);
                if (stateValue instanceof ProbeState2.ModificationEvent)
                    currentPending().assign((ProbeState2.ModificationEvent) stateValue, 8);
            }
        }
        else if (className.equals(MANY_TO_MANY_CLASS))
        {
            // args[0] is the modify query of the mapping operation and thisObject is the mapping.
            // Both are resolved before the reflective calls that follow.
            resolveGetObjectMethod(args[0]);
            resolveAttributeNameMethod(thisObject);
            try
            {
                Object object = getObjectMethod.invoke(args[0], null);
                ProbeRecord key = (ProbeRecord) state.records.get(object);
                if (key != null)
                {
                    // Priority 9 is used for insertions and order changes. The removal-related
                    // hooks, objectRemovedDuringUpdate and earlyPreDelete, use 8.
                    int priority = 9;
                    if (methodName.equals(OBJECT_REMOVED_DURING_UPDATE) || methodName.equals(EARLY_PRE_DELETE))
                        priority = 8;
                    PendingEvent p = currentPending();
                    // The event text is the entity's class name, a dot and the mapping's attribute
                    // name. For example, an object of class a.Order with attribute "items" gives
                    // "a.Order.items". No event is set when the object has no record.
                    p.assign(new ProbeState2.ModificationEvent(key, object.getClass().getName() + "." + attributeNameMethod.invoke(thisObject, null)), priority);
                }
            }
            catch (Throwable e)
            {
                AnnotationHandler.handleThrowable(e);
            }
        }
        else if (methodName.equals(APPEND_CALL))
        {
            // Saves the call (args[1]) with the batch size before appending. The exit handler, or
            // a nested executeBatchedStatements, then checks whether the batch grew.
            callStack.push(new StackEntry(args[1], countBatchedStatements(thisObject, thisClass)));
        }
        else if (methodName.equals(CLEAR))
        {
            state.clearBatch(thisObject);
        }
        else if (methodName.equals(EXECUTE_BATCHED))
        {
            // Growth is checked before execution without popping, because this runs inside an
            // appendCall whose frame is still open.
            trackBatchGrowth(thisObject, thisClass, false);

            ProbeState2.BatchContext bc = state.currentBatch();
            state.executeBatched(bc, thisObject, false);
        }
        else if (methodName.equals(DISCOVER_PERSIST))
        {
            state.discoverPersist(args[0]);
        }
        else if (methodName.equals(UPDATE_FOREIGN_REF_SET))
        {
            // args[0] is the first argument of updateForeignReferenceSet; a fresh record for it
            // lets later statements for that object be linked.
            state.records.put(args[0], state.newProbeRecord());
        }
        else if (methodName.equals(PUT))
        {
            // IndirectMap.put(key, value): the value always gets a new record. The key shares it
            // only when it is not a String or Number, so simple keys are never tracked.
            ProbeRecord rec = state.newProbeRecord();
            state.records.put(args[1], rec);
            if (!(args[0] instanceof String || args[0] instanceof Number))
                state.records.put(args[0], rec);
        }
        else if (methodName.equals(CONSTRUCTOR_NAME))
            state.beginQuery(args[0].toString(), 0);
        else if (methodName.equals(CREATE_NATIVE_QUERY))
            state.beginQuery(args[0].toString(), 1);
        else if (methodName.startsWith(CREATE_QUERY))
            state.beginQuery(null, 2);
        else if (methodName.equals(EXECUTE_READ_QUERY))
        {
            // As with findInternal, an existing label is kept. A missing label falls back to the
            // query object's own toString, and active is set so the SQL of the call can fill in
            // missing text.
            ProbeState2.ThreadState ts = state.threadState();
            if (ts.query == null)
            {
                ts.active = false;
                ProbeState2.QueryLabel q = state.queryLabelFor(thisObject);
                if (q == null)
                {
                    q = new ProbeState2.QueryLabel(thisObject.toString(), 0);
                    ts.active = true;
                }
                else if (q.text == null)
                    ts.active = true;
                // "EJBQueryImpl(" is 13 characters, so "EJBQueryImpl(SELECT e FROM E e)" becomes
                // "SELECT e FROM E e".
                if (q.text != null && (q.text.startsWith("EJBQueryImpl(") && q.text.endsWith(")")))
                    q.text = q.text.substring("EJBQueryImpl(".length(), q.text.length() - 1);

                ts.query = new ProbeState2.QueryInfo(q.text, q.type, null);
            }
        }
    }

    /**
     * Mirrors the enter dispatch. The EntityManagerImpl class test sits after findInternal, so the
     * createQuery family ends creation with the returned query object, while the EJBQueryImpl
     * constructor ends it with the new instance.
     */
    public void interceptionExit(InterceptorContext ctx, Object thisObject, Class thisClass, String className, String methodName, String methodDesc, Object retVal)
    {
        if (methodName.equals(FIND_INTERNAL))
            state.endQuery();
        else if (methodName.equals(CONSTRUCTOR_NAME))
            state.endCreation(thisObject);
        else if (className.equals(ENTITY_MANAGER_CLASS))
            state.endCreation(retVal);
        else if (methodName.equals(EXECUTE_READ_QUERY))
            state.endQuery();
        else if (methodName.equals(BASIC_EXECUTE_CALL))
            state.endCall();
        else if (methodName.equals(APPEND_CALL))
            trackBatchGrowth(thisObject, thisClass, true);
        else if (methodName.equals(PRE_QUERY_FLUSH))
            state.endFlush();
        else if (className.equals(MANY_TO_MANY_CLASS))
            currentPending().event = null;
        else if (methodName.equals(DISCOVER_PERSIST))
            state.endDiscover();
        else if (methodName.equals(EXECUTE_BATCHED))
        {
            ProbeState2.BatchContext bc = state.currentBatch();
            // The batch is finished with the context, then closed. The top appendCall frame's size
            // is reset to the count after execution, so its exit only counts statements appended
            // after the batch ran.
            state.finishBatch(bc, ctx);
            bc.finish(false, false);
            if (!callStack.isEmpty())
                ((StackEntry) callStack.peek()).batchSize = countBatchedStatements(thisObject, thisClass);
        }
    }

    /**
     * Failure counterpart of interceptionExit. Each operation opened on entry is failed or ended
     * so per-thread state does not stay open, and appendCall pops its frame without checking for
     * growth.
     */
    public void interceptionExceptionExit(InterceptorContext ctx, Object thisObject, Class thisClass, String className, String methodName, String methodDesc, Throwable thr)
    {
        if (methodName.equals(FIND_INTERNAL))
            state.failQuery();
        else if (methodName.equals(CONSTRUCTOR_NAME) || className.equals(ENTITY_MANAGER_CLASS))
            state.failCreation();
        else if (methodName.equals(EXECUTE_READ_QUERY))
            state.failQuery();
        else if (methodName.equals(BASIC_EXECUTE_CALL))
            state.failCall();
        else if (methodName.equals(PRE_QUERY_FLUSH))
            state.endFlush();
        else if (methodName.equals(APPEND_CALL))
        {
            if (!callStack.isEmpty())
                callStack.pop();
        }
        else if (className.equals(MANY_TO_MANY_CLASS))
            currentPending().event = null;
        else if (methodName.equals(DISCOVER_PERSIST))
            state.endDiscover();
        else if (methodName.equals(EXECUTE_BATCHED))
        {
            ProbeState2.BatchContext bc = state.currentBatch();
            // Aborts the batch instead of finishing it. The frame's size is still refreshed, as on
            // normal exit.
            state.abortBatch(bc);
            bc.finish(false, false);
            if (!callStack.isEmpty())
                ((StackEntry) callStack.peek()).batchSize = countBatchedStatements(thisObject, thisClass);
        }
    }

    /**
     * Compares the current batch size with the size stored on the top frame and records growth for
     * the frame's call only when it increased. For example, 3 stored and 4 now records growth,
     * while -1 and -1 (an unknown class) records nothing. The finally block pops only when pop is
     * set, even if recording throws.
     */
    private void trackBatchGrowth(Object thisObject, Class thisClass, boolean pop)
    {
        if (callStack.isEmpty())
            return;
        StackEntry popped = (StackEntry) callStack.peek();
        try
        {
            int count = countBatchedStatements(thisObject, thisClass);
            // getTarget may return null here if the call was garbage-collected, since the frame
            // holds it only weakly.
            if (popped.batchSize < count)
                state.recordBatchGrowth(thisObject, popped.getTarget());
        }
        finally
        {
            if (pop)
                callStack.pop();
        }
    }

    /**
     * Looks up the declared field "parameters" on the given class and makes it accessible inside a
     * privileged block. It is cached once, so it must be called with the parameterized batch
     * class.
     */
    private void resolveParametersField(final Class clazz)
    {
        if (parametersField == null)
        {
            try
            {
                AccessController.doPrivileged(
                        new PrivilegedExceptionAction()
                        {
                            public Object run() throws Exception
                            {
                                try
                                {
                                    Field f = clazz.getDeclaredField("parameters");
                                    f.setAccessible(true);

                                    parametersField = f;
                                }
                                catch (Throwable t)
                                {
                                    // Lookup errors are handled inside run, so the outer catch
                                    // only sees exceptions that doPrivileged wraps.
                                    AnnotationHandler.handleThrowable(t);
                                }
                                return null;
                            }
                        });
             }
            catch (PrivilegedActionException e)
            {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Same lazy, privileged lookup as resolveParametersField, for the "sqlStrings" field of the
     * dynamic batch class.
     */
    private void resolveSqlStringsField(final Class clazz)
    {
        if (sqlStringsField == null)
        {
            try
            {
                AccessController.doPrivileged(
                        new PrivilegedExceptionAction()
                        {
                            public Object run() throws Exception
                            {
                                try
                                {
                                    Field f = clazz.getDeclaredField("sqlStrings");
                                    f.setAccessible(true);

                                    sqlStringsField = f;
                                }
                                catch (Throwable t)
                                {
                                    AnnotationHandler.handleThrowable(t);
                                }
                                return null;
                             }
                        });
             }
            catch (PrivilegedActionException e)
            {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Returns the length of the batch's list for the two batch-writing classes. Any other class,
     * or any reflective failure, gives -1.
     */
    private int countBatchedStatements(Object thisObject, Class thisClass)
    {
        try
        {
            if (thisClass.getName().endsWith("ParameterizedSQLBatchWritingMechanism"))
            {
                resolveParametersField(thisClass);
                // The field value is cast to ArrayList; a null field or list throws and falls
                // through to the -1 result.
                return ((ArrayList) parametersField.get(thisObject)).size();
            }
            else if (thisClass.getName().endsWith("DynamicSQLBatchWritingMechanism"))
            {
                resolveSqlStringsField(thisClass);
                return ((ArrayList) sqlStringsField.get(thisObject)).size();
            }
        }
        catch (Throwable t)
        {
            AnnotationHandler.handleThrowable(t);
        }
        return -1;
    }

    /**
     * One appendCall in progress. target is weak so the frame does not keep the call alive, and
     * batchSize is rewritten after a nested batch execution.
     */
    private static class StackEntry
    {
        private WeakReference target;

        int batchSize;

        private StackEntry(Object target, int batchSize)
        {
            this.target = new WeakReference(target);
            this.batchSize = batchSize;
        }

        public Object getTarget()
        {
            return target.get();
        }
    }

    /**
     * Returns this thread's PendingEvent, which is shared by every hook running on the thread.
     */
    private PendingEvent currentPending()
    {
        return (PendingEvent) pendingStore.get();
    }

    /**
     * Maps the query class's simple-name suffix to the operation code passed to recordCallResult.
     * Anything that is not an insert or delete falls to 7.
     */
    private int operationTypeOf(Class queryClass)
    {
        String queryClassName = queryClass.getName();
        if (queryClassName.endsWith("InsertObjectQuery"))
            return 6;
        else if (queryClassName.endsWith("DeleteObjectQuery"))
            return 5;
        else
            return 7;
    }

    /**
     * Loads ObjectLevelModifyQuery through the query's own class loader, so the class matches the
     * one the application uses. It then caches both the class and its public getObject method.
     */
    private void resolveGetObjectMethod(final Object query)
    {
        if (getObjectMethod == null)
        {
            try
            {
                AccessController.doPrivileged(
                        new PrivilegedExceptionAction()
                        {
                            public Object run() throws Exception
                            {
                                try
                                {
                                    modifyQueryClass = Class.forName("org.eclipse.persistence.queries.ObjectLevelModifyQuery", true, query.getClass().getClassLoader());
                                    // modifyQueryClass is assigned before getObjectMethod, and
                                    // only getObjectMethod is tested for null. So if getMethod
                                    // fails, the class lookup is repeated on the next call.
                                    getObjectMethod = modifyQueryClass.getMethod("getObject", null);
                                }
                                catch (Throwable t)
                                {
                                    AnnotationHandler.handleThrowable(t);
                                }
                                return null;
                            }
                        });
             }
            catch (PrivilegedActionException e)
            {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Resolves DatabaseMapping.getAttributeName through the mapping's class loader and caches it.
     * It is called on thisObject in the many-to-many branch.
     */
    private void resolveAttributeNameMethod(final Object databaseMapping)
    {
        if (attributeNameMethod == null)
        {
            try
            {
                AccessController.doPrivileged(
                        new PrivilegedExceptionAction()
                        {
                            public Object run() throws Exception
                            {
                                try
                                {
                                    String s = "org.eclipse.persistence.mappings.DatabaseMapping";
                                    Class clazz = Class.forName(s, true, databaseMapping.getClass().getClassLoader());
                                    attributeNameMethod = clazz.getMethod("getAttributeName", null);
                                }
                                 catch (Throwable t)
                                {
                                    AnnotationHandler.handleThrowable(t);
                                 }
                                return null;
                            }
                        });
             }
            catch (PrivilegedActionException e)
            {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Lists every method to hook. Names and classes use internal slash form and descriptors use
     * JVM method syntax, so a descriptor must match the target signature exactly or that hook is
     * not applied.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        // Each entry's name must match a dispatch test in the handlers; an entry whose name and
        // class match no branch is intercepted but ignored.
        return new InterceptionMethod[]{

                // 0: try to get the query source string, native
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_NATIVE_QUERY,
                                        "(Ljava/lang/String;)" +
                                                "Ljavax/persistence/Query;"),

                // 1: try to get the query source string, native
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_NATIVE_QUERY,
                                        "(Ljava/lang/String;Ljava/lang/Class;)" +
                                                "Ljavax/persistence/Query;"),

                // 2: try to get the query source string, native
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_NATIVE_QUERY,
                                       "(Ljava/lang/String;Ljava/lang/String;)" +
                                                "Ljavax/persistence/Query;"),

                // 3: query creation, Expression
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_QUERY,
                                        "(Lorg/eclipse/persistence/expressions/Expression;Ljava/lang/Class;)" +
                                                "Ljavax/persistence/Query;"),

                // 4: query creation, DatabaseQuery
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_QUERY,
                                        "(Lorg/eclipse/persistence/queries/DatabaseQuery;)" +
                                                "Ljavax/persistence/Query;"),

                // 5: query creation, Call
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_QUERY,
                                        "(Lorg/eclipse/persistence/queries/Call;)" +
                                                "Ljavax/persistence/Query;"),

                // 6: query creation, Call
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_QUERY,
                                        "(Lorg/eclipse/persistence/queries/Call;Ljava/lang/Class;)" +
                                                "Ljavax/persistence/Query;"),

                // 7: query creation, criteria
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       CREATE_QUERY,
                                        "(Ljavax/persistence/criteria/CriteriaQuery;)" +
                                                "Ljavax/persistence/TypedQuery;"),

                // 8: query creation, by example
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                        "createQueryByExample",
                                        "(Ljava/lang/Object;)" +
                                                "Ljavax/persistence/Query;"),

                // 9: find by PK
                new InterceptionMethod(ENTITY_MANAGER_CLASS,
                                       FIND_INTERNAL,
                                        "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;" +
                                        "Lorg/eclipse/persistence/internal/sessions/AbstractSession;Ljava/lang/Object;" +
                                        "Ljavax/persistence/LockModeType;" +
                                        "Ljava/util/Map;)Ljava/lang/Object;"),

                // 10: capture the EJBQueryImpl query string, constructor
                new InterceptionMethod(EJB_QUERY_CLASS,
                                       CONSTRUCTOR_NAME,
                                        "(Ljava/lang/String;Lorg/eclipse/persistence/internal/jpa/EntityManagerImpl;Z)V"),

                // 11: query execution, EJBQueryImpl
                new InterceptionMethod(EJB_QUERY_CLASS,
                                       EXECUTE_READ_QUERY,
                                        "()Ljava/lang/Object;"),

                // 12: flush before query
                new InterceptionMethod(EJB_QUERY_CLASS,
                                       PRE_QUERY_FLUSH,
                                        "()V"),

                // 13: track cloned objects
                new InterceptionMethod("org/eclipse/persistence/internal/descriptors/ObjectBuilder",
                                        POPULATE_CLONE_ATTRS,
                                        "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),

                // 14: track new object clones
                new InterceptionMethod(UNIT_OF_WORK_CLASS,
                                       REGISTER_NEW_CLONE,
                                        "(Ljava/lang/Object;Ljava/lang/Object;Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V"),

                // 15: discover new objects to persist
                new InterceptionMethod(UNIT_OF_WORK_CLASS,
                                        DISCOVER_PERSIST,
                                        "(Ljava/lang/Object;ZLjava/util/Map;Ljava/util/Map;Ljava/util/Map;Ljava/util/Set;)V"),

                // 16: get the objects, call operation type
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/AbstractSession",
                                       BASIC_EXECUTE_CALL,
                                        "(Lorg/eclipse/persistence/queries/Call;Lorg/eclipse/persistence/internal/sessions/AbstractRecord;Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;"),

                // 17: SQL batch, parameterized
                new InterceptionMethod(PARAMETERIZED_BATCH_CLASS,
                                        APPEND_CALL,
                                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),

                // 18: SQL batch, parameterized
                new InterceptionMethod(PARAMETERIZED_BATCH_CLASS,
                                        CLEAR,
                                        "()V"),

                // 19: SQL batch, parameterized
                new InterceptionMethod(PARAMETERIZED_BATCH_CLASS,
                                        EXECUTE_BATCHED,
                                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),

                // 20: SQL batch, dynamic
                new InterceptionMethod(DYNAMIC_BATCH_CLASS,
                                        APPEND_CALL,
                                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),

                // 21: SQL batch, dynamic
                new InterceptionMethod(DYNAMIC_BATCH_CLASS,
                                        CLEAR,
                                        "()V"),

                // 22: SQL batch, dynamic
                new InterceptionMethod(DYNAMIC_BATCH_CLASS,
                                        EXECUTE_BATCHED,
                                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),

                // 23: many-to-many
                new InterceptionMethod(MANY_TO_MANY_CLASS,
                                        "insertIntoRelationTable",
                                        "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V"),

                // 24: many-to-many
                new InterceptionMethod(MANY_TO_MANY_CLASS,
                                        "insertAddedObjectEntry",
                                        "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V"),

                // 25: many-to-many
                new InterceptionMethod(MANY_TO_MANY_CLASS,
                                        EARLY_PRE_DELETE,
                                        "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;Ljava/lang/Object;)V"),

                // 26: many-to-many
                new InterceptionMethod(MANY_TO_MANY_CLASS,
                                        "objectOrderChangedDuringUpdate",
                                        "(Lorg/eclipse/persistence/queries/WriteObjectQuery;Ljava/lang/Object;I)V"),

                // 27: many-to-many
                new InterceptionMethod(MANY_TO_MANY_CLASS,
                                        OBJECT_REMOVED_DURING_UPDATE,
                                        "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V"),

                // 28: many-to-many
                new InterceptionMethod(MANY_TO_MANY_CLASS,
                                        PERFORM_DATA_MOD_EVENT,
                                        "([Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),

                // 29: many-to-many
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/CommitManager",
                                        ADD_DATA_MOD_EVENT,
                                        "(Lorg/eclipse/persistence/mappings/DatabaseMapping;[Ljava/lang/Object;)V"),

                // 30: many-to-many detection
                new InterceptionMethod("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder",
                        UPDATE_FOREIGN_REF_SET,
                        "(Ljava/lang/Object;Ljava/lang/Object;)V"),

                // 31: many-to-many detection (IndirectMap)
                new InterceptionMethod("org/eclipse/persistence/indirection/IndirectMap",
                        PUT,
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
        };
    }

    /**
     * The modification event waiting to be credited to the next basicExecuteCall on this thread,
     * with its priority.
     */
    static class PendingEvent
    {
        ProbeState2.ModificationEvent event;

        int priority;

        /**
         * Sets both fields together, so a restored or new event never carries the priority of the
         * previous one.
         */
        public void assign(ProbeState2.ModificationEvent event, int priority)
        {
            this.event = event;
            this.priority = priority;
        }
    }
}
