/*
 * Follows OpenJPA internals to attribute database work to queries, flushes and entity objects.
 * Entering a query execute or any find starts a query operation unless one is already open, and
 * flush calls bracket a flush. Proxy collection and map changes and state-manager initialization
 * register object records, while statement-manager calls record each written row as an object
 * operation, batched or not. Owners are pushed on entering preFlushPC and, when conditions hold,
 * field-mapping insert, update and delete, and popped on normal or exceptional exit. The OpenJPA
 * methods it calls are resolved by reflection on first use and cached.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.structures.ObjectRecord;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class OpenJpaProbe extends JpaComponent {
    private static final String EXECUTE = "execute";
    private static final String FLUSH = "flush";
    private static final String INITIALIZE = "initialize";
    private static final String EXECUTE_UPDATE = "executeUpdate";
    private static final String CLONE = "clone";
    private static final String GET_ALL_ROWS = "getAllRows";
    private static final String AFTER_ADD = "afterAdd";
    private static final String PRE_FLUSH_PC = "preFlushPC";
    private static final String FIELD_MAPPING_CLASS = "org/apache/openjpa/jdbc/meta/FieldMapping";
    private static final String ADD_BATCH = "addBatch";
    private static final String EXECUTE_BATCH = "executeBatch";
    private static final String FIND = "find";
    private static final String AFTER_PUT = "afterPut";

    /**
     * Each cached handle is set by a lookup action the first time it is needed; volatile makes a
     * handle set on one thread visible to the others.
     */
    volatile Method queryStringMethod;
    volatile Method unwrapMethod;
    volatile Method kindMethod;
    volatile Method rowCountMethod;
    volatile Method batchFlagMethod;

    /**
     * Values returned by queryKind and stored in the query operation.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_SQL = 1;
    private static final int KIND_CRITERIA = 2;

    public OpenJpaProbe(JpaProbe jpaProbe) {
        super(jpaProbe);
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext0, Object thisRef, Class<?> implementingClass,
            String implementingClassName, String methodName, String signature, Object[] parameterValues)
            throws Throwable {
        if (!interceptorContext0.isRecording())
            return;

        InterceptorContextImpl interceptorContext = (InterceptorContextImpl) interceptorContext0;

        if (EXECUTE.equals(methodName)) {
            RecordingState recordingState = probe.getThreadContext().query;
            // A nested or repeated execute while an operation is open is ignored, so the outermost
            // call owns the operation.
            if (recordingState.operation == null) {
                recordingState.suspended = false;
                recordingState.operation = new OperationPayload(interceptorContext, thisRef.toString(),
                        queryKind(thisRef), null);
            }
        } else if (methodName.startsWith(FIND)) {
            // startsWith matches both find and findAll. In every registered signature, the first
            // argument is the entity Class, whose name labels the operation.
            RecordingState recordingState = probe.getThreadContext().query;
            if (recordingState.operation == null) {
                recordingState.suspended = false;
                recordingState.operation = new OperationPayload(interceptorContext,
                        ((Class<?>) parameterValues[0]).getName(), 4, null);
            }
        } else if (FLUSH.equals(methodName))
            probe.startFlush(interceptorContext);
        else if (AFTER_ADD.equals(methodName))
            probe.objectRecords.put(parameterValues[1], probe.createObjectRecord(interceptorContext));
        else if (AFTER_PUT.equals(methodName)) {
            // One record is shared by the third argument and, unless it is a String or Number, by
            // the second argument.
            ObjectRecord collection = probe.createObjectRecord(interceptorContext);
            probe.objectRecords.put(parameterValues[2], collection);
            if (!(parameterValues[1] instanceof String) && !(parameterValues[1] instanceof Number))
                probe.objectRecords.put(parameterValues[1], collection);
        } else if (INITIALIZE.equals(methodName)) {
            // Registers only an instance not seen before, so an existing record keeps its first
            // context.
            if (probe.objectRecords.get(parameterValues[0]) == null)
                probe.objectRecords.put(parameterValues[0], probe.createObjectRecord(interceptorContext));
        } else if (PRE_FLUSH_PC.equals(methodName))
            probe.pushOwner(parameterValues[1]);
        else if (ADD_BATCH.equals(methodName)) {
            // Batched rows are recorded with isBatch true and then tied to their statement through
            // registerBatchRow.
            recordRow(interceptorContext, parameterValues[1], true);
            probe.registerBatchRow(parameterValues[0], parameterValues[1]);
        } else if (EXECUTE_BATCH.equals(methodName))
            probe.startBatch(interceptorContext, probe.getThreadContext(), parameterValues[0], false);
        else if (FIELD_MAPPING_CLASS.equals(implementingClassName)) {
            // Reached for FieldMapping insert, update and delete, whose names are matched by class
            // rather than by method. A non-zero flag unwraps the first argument; if that object
            // already has a record, a NamedOrigin with the record and the mapping's toString() is
            // pushed as owner.
            prepareFieldMapping(thisRef);
            try {
                // A null handle or a null result throws here and is only reported, so no owner is
                // pushed.
                Integer array = (Integer) batchFlagMethod.invoke(thisRef, OBJECTS_NO_PARAMETERS);
                if (array != 0) {
                    Object batchedRow = unwrap(parameterValues[0]);
                    if (batchedRow != null) {
                        ObjectRecord existingObjectRecord = (ObjectRecord) probe.objectRecords.get(batchedRow);
                        if (existingObjectRecord != null) {
                            probe.pushOwner(new NamedOrigin(existingObjectRecord, thisRef.toString()));
                        }
                    }
                }
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        } else if (EXECUTE_UPDATE.equals(methodName))
            recordRow(interceptorContext, parameterValues[2], false);
    }

    /**
     * Reads the row's count value. If present, it is unwrapped and the unwrapped object becomes
     * the target with actionCode(row, false); if absent, the row itself becomes the target with
     * actionCode(row, true). Batch rows pass the row as context and false as the last flag, while
     * single updates pass null and true.
     */
    private void recordRow(InterceptorContextImpl interceptorContext, Object row, boolean isBatch)
            throws InvocationTargetException, IllegalAccessException {
        resolveRowCount(row);
        Object rowCount = rowCountMethod.invoke(row, OBJECTS_NO_PARAMETERS);
        if (rowCount != null) {
            Object value = unwrap(rowCount);
            // An unwrap that fails or returns null records nothing for this row.
            if (value != null)
                probe.startObjectOperation(interceptorContext, isBatch ? row : null, value, actionCode(row, false),
                        !isBatch);
        } else
            probe.startObjectOperation(interceptorContext, isBatch ? row : null, row, actionCode(row, true),
                    !isBatch);
    }

    /**
     * Any failure, including an unresolved handle, is reported and yields null, so callers only
     * need a null check.
     */
    private Object unwrap(Object instance) {
        Object value;
        resolveUnwrap(instance);
        try {
            value = unwrapMethod.invoke(instance, OBJECTS_NO_PARAMETERS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
        return value;
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext0, Object thisRef, Class<?> implementingClass,
            String implementingClassName, String methodName, String signature, Object returnValue) {
        // Method names are tested before the FieldMapping class name, so FieldMapping's insert,
        // update and delete end in popOwner.
        InterceptorContextImpl interceptorContext = (InterceptorContextImpl) interceptorContext0;
        if (EXECUTE.equals(methodName) || methodName.startsWith(FIND))
            probe.finishQuery((InterceptorContext) interceptorContext);
        else if (FLUSH.equals(methodName))
            probe.finishFlush(interceptorContext);
        else if (EXECUTE_UPDATE.equals(methodName))
            probe.finishObjectOperation((InterceptorContext) interceptorContext);
        else if (PRE_FLUSH_PC.equals(methodName))
            probe.popOwner();
        else if (FIELD_MAPPING_CLASS.equals(implementingClassName))
            probe.popOwner();
        else if (CLONE.equals(methodName) || GET_ALL_ROWS.equals(methodName)) {
            // Objects returned by RowImpl.clone and RowManagerImpl.getAllRows are stored under the
            // current owner's record, when there is one.
            ObjectRecord collection = probe.currentOwnerRecord();
            if (collection != null)
                probe.objectRecords.put(returnValue, collection);
        } else if (methodName.equals(EXECUTE_BATCH)) {
            ThreadContext threadContext = probe.getThreadContext();
            probe.finishBatch(threadContext, interceptorContext);
            // After a batch ends, the thread's collection state is reset with both flags false.
            threadContext.collectionState.setState(false, false);
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext0, Object thisRef,
            Class<?> implementingClass, String implementingClassName, String methodName, String signature,
            Throwable t) {
        InterceptorContextImpl interceptorContext = (InterceptorContextImpl) interceptorContext0;
        if (EXECUTE.equals(methodName) || methodName.startsWith(FIND)) {
            // A failed execute or find aborts the query instead of finishing it, and a failed
            // executeUpdate aborts its object operation. Flush and batch end the same way as on a
            // normal exit.
            probe.abortQuery();
        } else if (FLUSH.equals(methodName))
            probe.finishFlush(interceptorContext);
        else if (PRE_FLUSH_PC.equals(methodName))
            probe.popOwner();
        else if (FIELD_MAPPING_CLASS.equals(implementingClassName))
            probe.popOwner();
        else if (EXECUTE_UPDATE.equals(methodName))
            probe.abortObjectOperation();
        else if (methodName.equals(EXECUTE_BATCH)) {
            ThreadContext threadContext = probe.getThreadContext();
            probe.finishBatch(threadContext, interceptorContext);
            threadContext.collectionState.setState(false, false);
        }
    }

    /**
     * Maps the row's kind and isPrepared to an action code: kind 1 gives 9 or 6, kind 2 gives 8 or
     * 5, and anything else gives 9 or 7, with the prepared value listed first. For example, a kind
     * 2 row whose count value unwrapped to an object gives 5.
     */
    private int actionCode(Object row, boolean isPrepared) {
        int kind = 0;
        try {
            // An unresolved handle or a null result throws while unboxing; kind then stays 0 and
            // the default case applies.
            kind = (Integer) kindMethod.invoke(row, OBJECTS_NO_PARAMETERS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }

        switch (kind) {
        case 1:
            return isPrepared ? 9 : 6;
        case 2:
            return isPrepared ? 8 : 5;
        default:
            return isPrepared ? 9 : 7;
        }
    }

    /**
     * Exactly "openjpa.SQL" gives KIND_SQL, and any other string containing "criteria" gives
     * KIND_CRITERIA. Other strings, non-strings and failures give KIND_NONE.
     */
    private int queryKind(Object query) {
        int kind = KIND_NONE;
        try {
            resolveQueryString(query);
            Object queryString = queryStringMethod.invoke(query, OBJECTS_NO_PARAMETERS);
            if (queryString instanceof String) {
                String str = (String) queryString;
                if (str.equals("openjpa.SQL"))
                    kind = KIND_SQL;
                else if (str.contains("criteria"))
                    kind = KIND_CRITERIA;
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return kind;
    }

    private void resolveQueryString(Object queryInstance) {
        // Each resolver runs its lookup only while its handle is null; a failed lookup is reported
        // and leaves the handle null, so the next call retries.
        if (queryStringMethod == null) {
            try {
                AccessController.doPrivileged(new QueryLanguageLookup(this, queryInstance));
            } catch (PrivilegedActionException pae) {
                ProbeHandler.handleThrowable(pae);
            }
        }
    }

    private void resolveUnwrap(Object rowInstance) {
        if (unwrapMethod == null) {
            try {
                AccessController.doPrivileged(new ManagedInstanceLookup(this, rowInstance));
            } catch (PrivilegedActionException pae) {
                ProbeHandler.handleThrowable(pae);
            }
        }
    }

    public void prepareFieldMapping(Object fieldMapping) {
        if (batchFlagMethod == null) {
            try {
                AccessController.doPrivileged(new AssociationTypeLookup(this, fieldMapping));
            } catch (PrivilegedActionException pae) {
                ProbeHandler.handleThrowable(pae);
            }
        }
    }

    private void resolveRowCount(Object rowInstance) {
        if (kindMethod == null) {
            try {
                AccessController.doPrivileged(new RowLookup(this, rowInstance));
            } catch (PrivilegedActionException pae) {
                ProbeHandler.handleThrowable(pae);
            }
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Descriptors name exact overloads, so only these signatures are intercepted. Both find
        // overloads and both findAll overloads reach the find branch through startsWith, and
        // insert, update and delete reach the FieldMapping branch by class name.
        return new InterceptionMethod[] {
                new InterceptionMethod("org/apache/openjpa/persistence/QueryImpl", EXECUTE, "()Ljava/lang/Object;"),
                new InterceptionMethod("org/apache/openjpa/kernel/BrokerImpl", FLUSH, "(I)V"),
                new InterceptionMethod("org/apache/openjpa/kernel/StateManagerImpl", INITIALIZE,
                        "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V"),
                new InterceptionMethod("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl", EXECUTE_UPDATE,
                        "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I"),
                new InterceptionMethod("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", ADD_BATCH,
                        "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V"),
                new InterceptionMethod("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl",
                        EXECUTE_BATCH, "(Ljava/sql/PreparedStatement;)[I"),
                new InterceptionMethod(FIELD_MAPPING_CLASS, "insert",
                        "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
                new InterceptionMethod(FIELD_MAPPING_CLASS, "update",
                        "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
                new InterceptionMethod(FIELD_MAPPING_CLASS, "delete",
                        "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
                new InterceptionMethod("org/apache/openjpa/jdbc/sql/RowImpl", CLONE, "()Ljava/lang/Object;"),
                new InterceptionMethod("org/apache/openjpa/jdbc/sql/RowManagerImpl", GET_ALL_ROWS,
                        "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;"),
                new InterceptionMethod("org/apache/openjpa/util/ProxyCollections", AFTER_ADD,
                        "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z"),
                new InterceptionMethod("org/apache/openjpa/util/ProxyMaps", AFTER_PUT,
                        "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;"),
                new InterceptionMethod("org/apache/openjpa/kernel/SingleFieldManager", PRE_FLUSH_PC,
                        "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V"),
                new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND,
                        "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND,
                        "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;"),
                new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", "findAll",
                        "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;"),
                new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", "findAll",
                        "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;") };
    }
}
