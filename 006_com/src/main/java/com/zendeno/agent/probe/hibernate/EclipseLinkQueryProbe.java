/*
 * Tracks EclipseLink persistence work by taking enter, normal-exit and exception-exit callbacks
 * for the methods listed in getInterceptionMethods and routing each to the shared probe, mostly by
 * method name and for two classes by class name. Query creation starts pending telemetry that is
 * attached to the query object and picked up when executeReadQuery opens a recording operation,
 * while findInternal opens one named from its descriptor text. Entity objects are linked to origin
 * records in probe.origins as clones, map entries, relation-table writes and modification events
 * pass by. basicExecuteCall uses those links or per-thread reference state to start an entity
 * operation for each SQL call. Batched writes are followed by pushing an entry per appendCall and
 * comparing batch list sizes read by reflection, and each exit handler closes what the matching
 * enter handler opened.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.structures.ObjectRecord;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;

/**
   Probe for EclipseLink queries, entity operations and batched statements.
 */
public class EclipseLinkQueryProbe extends JpaComponent {
    /**
     * Names the handlers compare against with exact equality, except createQuery, which is tested
     * with startsWith; class names are in the slash-separated internal form that
     * getInterceptionMethods also uses.
     */
    private static final String CONSTRUCTOR_METHOD_NAME = "<init>";
    private static final String EXECUTE_READ_QUERY_METHOD_NAME = "executeReadQuery";
    private static final String POPULATE_CLONE_METHOD_NAME = "populateAttributesForClone";
    private static final String REGISTER_NEW_CLONE_METHOD_NAME = "registerNewObjectClone";
    private static final String BASIC_EXECUTE_CALL_METHOD_NAME = "basicExecuteCall";
    private static final String APPEND_CALL_METHOD_NAME = "appendCall";
    private static final String CLEAR_METHOD_NAME = "clear";
    private static final String EXECUTE_BATCHED_STATEMENTS_METHOD_NAME = "executeBatchedStatements";
    private static final String PERFORM_PRE_QUERY_FLUSH_METHOD_NAME = "performPreQueryFlush";
    private static final String CREATE_NATIVE_QUERY_METHOD_NAME = "createNativeQuery";
    private static final String CREATE_QUERY_METHOD_NAME = "createQuery";
    private static final String PARAMETERIZED_BATCH_MECHANISM_CLASS = "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
    private static final String DYNAMIC_BATCH_MECHANISM_CLASS = "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";
    private static final String EJB_QUERY_IMPL_CLASS = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";
    private static final String ENTITY_MANAGER_IMPL_CLASS = "org/eclipse/persistence/internal/jpa/EntityManagerImpl";
    private static final String UPDATE_FOREIGN_REFERENCE_SET_METHOD_NAME = "updateForeignReferenceSet";
    private static final String PUT_METHOD_NAME = "put";
    private static final String UNIT_OF_WORK_IMPL_CLASS = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";
    private static final String DISCOVER_UNREGISTERED_OBJECTS_METHOD_NAME = "discoverAndPersistUnregisteredNewObjects";
    private static final String MANY_TO_MANY_MAPPING_CLASS = "org/eclipse/persistence/mappings/ManyToManyMapping";
    private static final String PERFORM_DATA_MODIFICATION_EVENT_METHOD_NAME = "performDataModificationEvent";
    private static final String OBJECT_REMOVED_DURING_UPDATE_METHOD_NAME = "objectRemovedDuringUpdate";
    private static final String ADD_DATA_MODIFICATION_EVENT_METHOD_NAME = "addDataModificationEvent";
    private static final String EARLY_PRE_DELETE_METHOD_NAME = "earlyPreDelete";
    /**
     * findInternal is tested first in every handler, so on exit it is handled by its own branch
     * before the EntityManagerImpl class check is reached.
     */
    public static final String FIND_INTERNAL_METHOD_NAME = "findInternal";

    /**
     * Cached reflective handles, filled lazily through privileged actions and looked up again
     * while still null; volatile so a handle set on one thread is seen by others. targetClass
     * gates the basicExecuteCall branch: only queries whose class is assignable to it are asked
     * for an object through sessionGetMethod.
     */
    volatile Class targetClass;
    volatile Method sessionGetMethod;
    volatile Method descriptorGetMethod;
    /**
     * Statement-list fields read by countBatchedStatements, one per batch-writing class, each
     * resolved from the first instance of that class seen.
     */
    volatile Field parameterizedListField;
    volatile Field dynamicListField;
    /**
     * Per-thread ReferenceHolder that carries an origin and code from ManyToManyMapping and
     * data-modification branches to basicExecuteCall calls made while they run.
     */
    private ThreadLocal threadState;
    /**
     * Entries pushed by appendCall, each holding the appended call and the batch size read before
     * the append, so a later size check can tell whether the call joined the batch.
     */
    private ThreadLocalStack callStack;

    public EclipseLinkQueryProbe(ProbeSettings settings) {
        super(settings);
        threadState = new HandlerThreadLocal(this);
        callStack = new ThreadLocalStack();
    }

    @Override
    public void interceptionEnter(InterceptorContext context, Object target, Class targetClazz, String className, String method, String signature, Object params[]) {
        // When recording is off the enter callback returns before touching any probe state.
        if (!context.isRecording()) {
            return;
        }
        InterceptorContextImpl contextImpl = (InterceptorContextImpl) context;
        // Branches are tested in order and the first match wins; method-name tests come before the
        // ManyToManyMapping class test, so performDataModificationEvent, although declared on that
        // class, takes its own branch.
        if (method.equals(FIND_INTERNAL_METHOD_NAME)) {
            final RecordingState recording = probe.getState().query;
            // A non-null operation means an outer query is already being recorded, so a nested
            // findInternal neither renames nor replaces it.
            if (recording.operation == null) {
                recording.suspended = false;
                // Use the text between the first open parenthesis and the following space as the name
                String name = params[0].toString();
                // For a descriptor string such as "Desc(com.x.Order --> T)", openIndex is 4 and
                // the next space follows "com.x.Order", giving "com.x.Order"; with no "(" or no
                // later space the whole string is kept.
                int openIndex = name.indexOf("(");
                int spaceIndex = name.indexOf(" ", openIndex);
                if (openIndex > -1 && spaceIndex > -1) {
                    name = name.substring(openIndex + 1, spaceIndex);
                }
                recording.operation = new OperationPayload(contextImpl, name,
                    4, null);
            }
        } else if (method.equals(POPULATE_CLONE_METHOD_NAME)) {
            // Both Object arguments of populateAttributesForClone, positions 0 and 2 in the
            // intercepted descriptor, are mapped to one record, so either can later be looked up
            // in probe.origins.
            final ObjectRecord record = probe.resolveOrigin(contextImpl);
            probe.origins.put(params[0], record);
            probe.origins.put(params[2], record);
        } else if (method.equals(REGISTER_NEW_CLONE_METHOD_NAME)) {
            // A null first argument skips the branch. A record already stored for it is reused
            // instead of resolving a new one, so an object mapped earlier, for example by
            // populateAttributesForClone, keeps that origin; the second argument, when non-null,
            // gets the same record.
            if (params[0] != null) {
                ObjectRecord record = (ObjectRecord) probe.origins.get(params[0]);
                if (record == null) {
                    record = probe.resolveOrigin(contextImpl);
                }
                probe.origins.put(params[0], record);
                if (params[1] != null) {
                    probe.origins.put(params[1], record);
                }
            }
        } else if (method.equals(BASIC_EXECUTE_CALL_METHOD_NAME)) {
            // Argument 2 is the DatabaseQuery and argument 0 the Call of basicExecuteCall. The
            // getter is resolved from the query on first use and shared with the ManyToManyMapping
            // branch, which also passes a query object.
            resolveSessionGetMethod(params[2]);
            if (targetClass.isAssignableFrom(params[2].getClass())) {
                try {
                    // The getter's result is the object of the entity operation, and the query's
                    // class chooses the kind code through queryKindCode.
                    Object object = sessionGetMethod.invoke(params[2], OBJECTS_NO_PARAMETERS);
                    probe.startEntityOperation(contextImpl, params[0], object,
                            queryKindCode(params[2].getClass()), true);
                } catch (Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            } else {
                // Otherwise an origin left in thread state by an enclosing ManyToManyMapping call
                // or performDataModificationEvent is used, with the holder's depth value passed as
                // the kind.
                ReferenceHolder holder = currentThreadState();
                if (holder.origin != null) {
                    probe.startEntityOperation(contextImpl, params[0], holder.origin,
                        holder.depth, true);
                } else {
                    // With no thread origin, the only work left is giving a suspended operation a
                    // description; executeReadQuery marks an operation suspended when it started
                    // without a query name.
                    RecordingState recording = probe.getState().query;
                    // If suspended, the query name is missing and is taken from the SQL call
                    if (recording.suspended && recording.operation != null) {
                        if (params[0] != null) {
                            String sql = params[0].toString();
                            // For "SQLCall(SELECT 1)" the wrapper is stripped to "SELECT 1"; a
                            // string lacking either the prefix or the closing parenthesis leaves
                            // the description unchanged.
                            if (sql != null && sql.startsWith("SQLCall(") && sql.endsWith(")")) {
                                sql = sql.substring("SQLCall(".length(), sql.length() - 1);
                                recording.operation.updateDescription(contextImpl, sql);
                            }
                        }
                    }
                }
            }
        } else if (method.equals(PERFORM_PRE_QUERY_FLUSH_METHOD_NAME)) {
            // Paired with endTiming on both normal and exception exit, so the timing is closed
            // either way.
            probe.startTiming(contextImpl);
        } else if (method.equals(ADD_DATA_MODIFICATION_EVENT_METHOD_NAME)) {
            // Argument 1 is the event array of addDataModificationEvent; when its first element is
            // "objectRemoved", the array itself becomes the key for the thread's current origin,
            // so performDataModificationEvent, which receives that same array, can recover it.
            final Object info = ((Object[])params[1])[0];
            if (info.equals("objectRemoved")) {
                final NamedOrigin origin = currentThreadState().origin;
                if (origin != null) {
                    probe.origins.put(params[1], origin);
                }
            }
        } else if (method.equals(PERFORM_DATA_MODIFICATION_EVENT_METHOD_NAME)) {
            // Looks up the array stored by addDataModificationEvent; a NamedOrigin found there
            // becomes the thread origin with code 8, and the exit handler's ManyToManyMapping
            // class branch clears it when this method returns.
            final Object info = ((Object[])params[0])[0];
            if (info.equals("objectRemoved")) {
                final Object origin = probe.origins.get(params[0]);
                if (origin instanceof NamedOrigin) {
                    currentThreadState().set((NamedOrigin) origin,
                        8);
                }
            }
        } else if (className.equals(MANY_TO_MANY_MAPPING_CLASS)) {
            // The query argument yields an object through the shared getter; only if that object
            // already has a record in probe.origins is a NamedOrigin set, named from the object's
            // class plus the mapping's descriptorGetMethod result, e.g. "com.x.Order.items" when
            // the result is "items".
            resolveSessionGetMethod(params[0]);
            resolveDescriptorGetMethod(target);
            try {
                Object object = sessionGetMethod.invoke(params[0], OBJECTS_NO_PARAMETERS);
                ObjectRecord parent = (ObjectRecord) probe.origins.get(object);
                if (parent != null) {
                    // Code 9 covers insertIntoRelationTable, insertAddedObjectEntry and
                    // objectOrderChangedDuringUpdate, and 8 covers objectRemovedDuringUpdate and
                    // earlyPreDelete; it stays in thread state until this mapping method exits.
                    int queryType = 9;
                    if (method.equals(OBJECT_REMOVED_DURING_UPDATE_METHOD_NAME)
                        || method.equals(EARLY_PRE_DELETE_METHOD_NAME)) {
                        queryType = 8;
                    }
                    currentThreadState().set(new NamedOrigin(parent,
                        object.getClass().getName() + "." + descriptorGetMethod.invoke(target, OBJECTS_NO_PARAMETERS)),
                        queryType);
                }
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        } else if (method.equals(APPEND_CALL_METHOD_NAME)) {
            // Argument 1 is the DatabaseCall being appended; the size read here is before the
            // append, and the exit handler compares it with the size after.
            callStack.push(new WeakEntry(params[1], countBatchedStatements(target, targetClazz)));
        } else if (method.equals(CLEAR_METHOD_NAME)) {
            // clear is listed only for the two batch-writing classes, so target is one of those
            // batch objects.
            probe.forgetEntity(target);
        } else if (method.equals(EXECUTE_BATCHED_STATEMENTS_METHOD_NAME)) {
            // Before execution, a pending appendCall entry whose recorded size is below the
            // current size has its call registered against the batch; the entry stays on the stack
            // because pop is false.
            updateCallStack(target, targetClazz, false);
            probe.closeCollection(contextImpl, probe.getState(), target, false);
        } else if (method.equals(DISCOVER_UNREGISTERED_OBJECTS_METHOD_NAME)) {
            // Balanced by popOrigin on both the normal and the exception exit.
            probe.pushOrigin(params[0]);
        } else if (method.equals(UPDATE_FOREIGN_REFERENCE_SET_METHOD_NAME)) {
            probe.origins.put(params[0], probe.resolveOrigin(contextImpl));
        } else if (method.equals(PUT_METHOD_NAME)) {
            // The value is always mapped; the key only when it is neither a String nor a Number,
            // so an entry keyed by 42 maps just the value.
            ObjectRecord record = probe.resolveOrigin(contextImpl);
            probe.origins.put(params[1], record);
            if (!(params[0] instanceof String) && !(params[0] instanceof Number)) {
                probe.origins.put(params[0], record);
            }
        } else if (method.equals(CONSTRUCTOR_METHOD_NAME)) {
            // Only the EJBQueryImpl constructor is intercepted, and its first argument is the
            // query string; the exit handler passes the new query to storeMetaData so
            // executeReadQuery can retrieve this telemetry later.
            probe.startTelemetry(params[0].toString(), 0);
        } else if (method.equals(CREATE_NATIVE_QUERY_METHOD_NAME)) {
            probe.startTelemetry(params[0].toString(), 1);
        } else if (method.startsWith(CREATE_QUERY_METHOD_NAME)) {
            // No query string is available for these overloads
            probe.startTelemetry((String) null, 2);
        } else if (method.equals(EXECUTE_READ_QUERY_METHOD_NAME)) {
            // Retrieves the telemetry stored for this query object when it was built. Missing
            // telemetry falls back to the query's toString with count 0; that case and a null name
            // both mark the operation suspended, so basicExecuteCall can fill in its description
            // from the SQL.
            final RecordingState recording = probe.getState().query;
            if (recording.operation == null) {
                recording.suspended = false;
                PendingTelemetry telemetry = probe.removeMetaData(target);
                if (telemetry == null) {
                    telemetry = new PendingTelemetry(target.toString(), 0);
                    recording.suspended = true;
                } else if (telemetry.name == null) {
                    recording.suspended = true;
                }
                // "EJBQueryImpl(SELECT o FROM Order o)" becomes "SELECT o FROM Order o"; names
                // without both wrapper parts are kept as they are.
                if (telemetry.name != null && telemetry.name.startsWith("EJBQueryImpl(")
                    && telemetry.name.endsWith(")")) {
                    telemetry.name = telemetry.name.substring("EJBQueryImpl(".length(),
                        telemetry.name.length() - 1);
                }
                recording.operation = new OperationPayload(contextImpl, telemetry.name,
                    telemetry.count, null);
            }
        }
    }

    @Override
    public void interceptionExit(InterceptorContext context, Object target, Class targetClazz, String className, String method, String signature, Object result) {
        // The same first-match order applies; findInternal and the constructor are tested before
        // the EntityManagerImpl class check, so only the create methods reach
        // storeMetaData(result).
        InterceptorContextImpl contextImpl = (InterceptorContextImpl) context;
        if (method.equals(FIND_INTERNAL_METHOD_NAME)) {
            probe.endDuration(contextImpl);
        } else if (method.equals(CONSTRUCTOR_METHOD_NAME)) {
            // The constructed query is target here, so target is what receives the telemetry
            // started on enter.
            probe.storeMetaData(target);
        } else if (className.equals(ENTITY_MANAGER_IMPL_CLASS)) {
            // For the factory methods the returned query, not the entity manager, is the object
            // that receives the telemetry.
            probe.storeMetaData(result);
        } else if (method.equals(EXECUTE_READ_QUERY_METHOD_NAME)) {
            probe.endDuration(contextImpl);
        } else if (method.equals(BASIC_EXECUTE_CALL_METHOD_NAME)) {
            probe.endEntityOperation(contextImpl);
        } else if (method.equals(APPEND_CALL_METHOD_NAME)) {
            // Compares sizes after the append and pops the entry pushed on enter.
            updateCallStack(target, targetClazz, true);
        } else if (method.equals(PERFORM_PRE_QUERY_FLUSH_METHOD_NAME)) {
            probe.endTiming(contextImpl);
        } else if (className.equals(MANY_TO_MANY_MAPPING_CLASS)) {
            currentThreadState().origin = null;
        } else if (method.equals(DISCOVER_UNREGISTERED_OBJECTS_METHOD_NAME)) {
            probe.popOrigin();
        } else if (method.equals(EXECUTE_BATCHED_STATEMENTS_METHOD_NAME)) {
            // Finishes the batch operation and resets collection state, then, if an appendCall
            // entry is pending, rebases it on the size after execution so a later check only
            // counts statements added after this run.
            final ThreadContext state = probe.getState();
            probe.finishOperation(state, contextImpl);
            state.collectionState.update(false, false);
            if (!callStack.isEmpty()) {
                final WeakEntry entry = (WeakEntry) callStack.peek();
                entry.id = countBatchedStatements(target, targetClazz);
            }
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext context, Object target, Class targetClazz, String className, String method, String signature, Throwable t) {
        // Exception exits discard what enter started instead of completing it: reset for query
        // operations, clearTelemetry for telemetry started by a constructor or factory method,
        // clearCurrent for the entity operation.
        if (method.equals(FIND_INTERNAL_METHOD_NAME)) {
            probe.reset();
        } else if (method.equals(CONSTRUCTOR_METHOD_NAME)
            || className.equals(ENTITY_MANAGER_IMPL_CLASS)) {
            probe.clearTelemetry();
        } else if (method.equals(EXECUTE_READ_QUERY_METHOD_NAME)) {
            probe.reset();
        } else if (method.equals(BASIC_EXECUTE_CALL_METHOD_NAME)) {
            probe.clearCurrent();
        } else if (method.equals(PERFORM_PRE_QUERY_FLUSH_METHOD_NAME)) {
            probe.endTiming(context);
        } else if (method.equals(APPEND_CALL_METHOD_NAME)) {
            // Drops the entry without a size comparison; the empty check covers an enter that
            // returned early because recording was off.
            if (!callStack.isEmpty()) {
                callStack.pop();
            }
        } else if (className.equals(MANY_TO_MANY_MAPPING_CLASS)) {
            currentThreadState().origin = null;
        } else if (method.equals(DISCOVER_UNREGISTERED_OBJECTS_METHOD_NAME)) {
            probe.popOrigin();
        } else if (method.equals(EXECUTE_BATCHED_STATEMENTS_METHOD_NAME)) {
            final ThreadContext state = probe.getState();
            // decrementDepth takes the place of finishOperation on this path; collection state and
            // the pending entry are updated as on normal exit.
            probe.decrementDepth(state);
            state.collectionState.update(false, false);
            if (!callStack.isEmpty()) {
                final WeakEntry entry = (WeakEntry) callStack.peek();
                entry.id = countBatchedStatements(target, targetClazz);
            }
        }
    }

    /**
     * Registers the top entry's call with the batch when the batch has grown past the recorded
     * size, e.g. recorded 3, now 4. A current size of -1 never exceeds a recorded size, so nothing
     * registers then. The finally block pops even when sizing or registration throws, keeping the
     * stack matched with appendCall's push.
     */
    private void updateCallStack(Object target, Class targetClazz, boolean pop) {
        if (!callStack.isEmpty()) {
            final WeakEntry entry = (WeakEntry) callStack.peek();
            try {
                final int count = countBatchedStatements(target, targetClazz);
                if (entry.id < count) {
                    // Statements were added to the batch since the entry was recorded
                    probe.registerEntity(target, entry.get());
                }
            } finally {
                if (pop) {
                    callStack.pop();
                }
            }
        }
    }

    /**
     * Looks the field up through a privileged action that receives this probe and the class; a
     * failure goes to ProbeHandler, and the lookup is tried again on later calls while the field
     * is still null.
     */
    private void resolveParameterizedField(Class targetClazz) {
        if (parameterizedListField == null) {
            try {
                AccessController.doPrivileged(new ParametersFieldAction(this, targetClazz));
            } catch (PrivilegedActionException e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Same lazy privileged lookup as resolveParameterizedField, for the dynamic batch class.
     */
    private void resolveDynamicField(Class targetClazz) {
        if (dynamicListField == null) {
            try {
                AccessController.doPrivileged(new SqlStringsFieldAction(this, targetClazz));
            } catch (PrivilegedActionException e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Returns the size of the batch object's statement list, chosen by class-name suffix, or -1
     * for any other class or any failure, including a null field or list, since every Throwable is
     * caught.
     */
    private int countBatchedStatements(Object target, Class targetClazz) {
        try {
            if (targetClazz.getName().endsWith("ParameterizedSQLBatchWritingMechanism")) {
                resolveParameterizedField(targetClazz);
                ArrayList list = (ArrayList) parameterizedListField.get(target);
                return list.size();
            } else if (targetClazz.getName().endsWith("DynamicSQLBatchWritingMechanism")) {
                resolveDynamicField(targetClazz);
                ArrayList list = (ArrayList) dynamicListField.get(target);
                return list.size();
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return -1;
    }

    /**
     * The holder comes from the HandlerThreadLocal created in the constructor, so each thread
     * reads its own origin and depth.
     */
    private ReferenceHolder currentThreadState() {
        return (ReferenceHolder) threadState.get();
    }

    /**
     * Chooses a kind code from the query class name's suffix: InsertObjectQuery gives 6,
     * DeleteObjectQuery gives 5, and any other, such as UpdateObjectQuery, gives 7.
     */
    private int queryKindCode(Class callType) {
        String name = callType.getName();
        if (name.endsWith("InsertObjectQuery")) {
            return 6;
        } else if (name.endsWith("DeleteObjectQuery")) {
            return 5;
        }
        return 7;
    }

    /**
     * Once set, the getter is never looked up again, so the first query object seen supplies it
     * for every later call in both the basicExecuteCall and ManyToManyMapping branches.
     */
    private void resolveSessionGetMethod(Object object) {
        if (sessionGetMethod == null) {
            try {
                AccessController.doPrivileged(new ObjectGetterAction(this, object));
            } catch (PrivilegedActionException e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Resolved from the first ManyToManyMapping target seen and reused for every mapping after
     * that.
     */
    private void resolveDescriptorGetMethod(Object target) {
        if (descriptorGetMethod == null) {
            try {
                AccessController.doPrivileged(new AttributeNameAction(this, target));
            } catch (PrivilegedActionException e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }

    /**
     * Lists the intercepted methods as internal class name, method name and JVM descriptor. The
     * handlers dispatch mostly on the method name alone, so a name added here runs the existing
     * branch of that name; clear and put, for instance, are listed only for classes where their
     * branches apply.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createNativeQuery", "(Ljava/lang/String;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createNativeQuery", "(Ljava/lang/String;Ljava/lang/Class;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createNativeQuery", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createQuery", "(Lorg/eclipse/persistence/expressions/Expression;Ljava/lang/Class;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createQuery", "(Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createQuery", "(Lorg/eclipse/persistence/queries/Call;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createQuery", "(Lorg/eclipse/persistence/queries/Call;Ljava/lang/Class;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createQuery", "(Ljavax/persistence/criteria/CriteriaQuery;)Ljavax/persistence/TypedQuery;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", "createQueryByExample", "(Ljava/lang/Object;)Ljavax/persistence/Query;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EntityManagerImpl", FIND_INTERNAL_METHOD_NAME, "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;Lorg/eclipse/persistence/internal/sessions/AbstractSession;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EJBQueryImpl", "<init>", "(Ljava/lang/String;Lorg/eclipse/persistence/internal/jpa/EntityManagerImpl;Z)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EJBQueryImpl", "executeReadQuery", "()Ljava/lang/Object;"),
                new InterceptionMethod("org/eclipse/persistence/internal/jpa/EJBQueryImpl", "performPreQueryFlush", "()V"),
                new InterceptionMethod("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/UnitOfWorkImpl", "registerNewObjectClone", "(Ljava/lang/Object;Ljava/lang/Object;Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/UnitOfWorkImpl", "discoverAndPersistUnregisteredNewObjects", "(Ljava/lang/Object;ZLjava/util/Map;Ljava/util/Map;Ljava/util/Map;Ljava/util/Set;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/AbstractSession", "basicExecuteCall", "(Lorg/eclipse/persistence/queries/Call;Lorg/eclipse/persistence/internal/sessions/AbstractRecord;Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;"),
                new InterceptionMethod("org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism", "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism", "clear", "()V"),
                new InterceptionMethod("org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism", "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism", "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism", "clear", "()V"),
                new InterceptionMethod("org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism", "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod("org/eclipse/persistence/mappings/ManyToManyMapping", "insertIntoRelationTable", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V"),
                new InterceptionMethod("org/eclipse/persistence/mappings/ManyToManyMapping", "insertAddedObjectEntry", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V"),
                new InterceptionMethod("org/eclipse/persistence/mappings/ManyToManyMapping", EARLY_PRE_DELETE_METHOD_NAME, "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;Ljava/lang/Object;)V"),
                new InterceptionMethod("org/eclipse/persistence/mappings/ManyToManyMapping", "objectOrderChangedDuringUpdate", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;Ljava/lang/Object;I)V"),
                new InterceptionMethod("org/eclipse/persistence/mappings/ManyToManyMapping", OBJECT_REMOVED_DURING_UPDATE_METHOD_NAME, "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V"),
                new InterceptionMethod("org/eclipse/persistence/mappings/ManyToManyMapping", PERFORM_DATA_MODIFICATION_EVENT_METHOD_NAME, "([Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/sessions/CommitManager", ADD_DATA_MODIFICATION_EVENT_METHOD_NAME, "(Lorg/eclipse/persistence/mappings/DatabaseMapping;[Ljava/lang/Object;)V"),
                new InterceptionMethod("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder", UPDATE_FOREIGN_REFERENCE_SET_METHOD_NAME, "(Ljava/lang/Object;Ljava/lang/Object;)V"),
                new InterceptionMethod("org/eclipse/persistence/indirection/IndirectMap", PUT_METHOD_NAME, "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
        };
    }
}
