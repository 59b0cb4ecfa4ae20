/*
 * Turns callbacks from intercepted OpenJPA methods into records on the current session state,
 * mostly only while the context is recording. Query and class starts place a deferred record in
 * the session's action slot only when the slot is empty, and the paired leave or throw callbacks
 * close it through SessionHelper; flush, row and operation callbacks follow the same enter and
 * exit pairing. Puts, registrations and removals maintain the session's entries map from objects
 * to probe states, which row records and association lookups later use. OpenJPA internals are read
 * reflectively through the nested Accessor, reached via the session's AccessorCache.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.ProbeState;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.util.reflect.ReflectiveAccessor;
import com.zendeno.agent.util.reflect.ResolvedClass;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Probe for OpenJPA that tracks query execution, finds and the rows handled by
 * OpenJPA's statement managers and field mappings.
 */
public class OpenJpaProbe extends AbstractProbe {

    /**
     * resolveQueryKind returns one of these three values, which is stored in the deferred record
     * for a query.
     */
    private static final int KIND_NONE = 0, KIND_SQL = 1, KIND_CRITERIA = 2;

    public OpenJpaProbe(ProbeContext2 contextImpl, boolean scopedState) {
        super(contextImpl, scopedState);
    }

    public void onQueryStart(Class cl, Object queryObject) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            ProbeContext2.ActionSlot actionSlot = sessionState.actionSlot;
            // Only a start that finds the slot empty creates a record. A start that arrives while
            // a record is pending leaves that record and its state untouched. reset(false) runs
            // before the new record is stored.
            if (actionSlot.record == null) {
                actionSlot.reset(false);
                actionSlot.record = new ProbeContext2.DeferredRecord(contextImpl, queryObject.toString(), resolveQueryKind(sessionState, queryObject), null);
            }
        }
    }

    public void onEnter(Class cl) {
        SessionHelper.queryExit();
    }

    public void onThrow(Throwable t, Class cl) {
        SessionHelper.queryThrow();
    }

    public void onClassStart(Class cl, Object o, Class cl2) {
        if (contextImpl.isRecording()) {
            ProbeContext2.ActionSlot actionSlot = currentSession().actionSlot;
            if (actionSlot.record == null) {
                actionSlot.reset(false);
                // The record is named after the third argument's class, not the callback's own
                // class argument.
                actionSlot.record = new ProbeContext2.DeferredRecord(contextImpl, cl2.getName(), 4, null);
            }
        }
    }

    public void onLeave(Class cl) {
        SessionHelper.queryExit();
    }

    public void onLeaveThrow(Throwable t, Class cl) {
        SessionHelper.queryThrow();
    }

    public void onMark(Class cl, Object o) {
        if (contextImpl.isRecording()) {
            SessionHelper.flushEnter();
        }
    }

    /**
     * Not gated on isRecording, unlike onMark, so the flush exit is signalled even if recording
     * stopped in between.
     */
    public void onCommit(Class cl) {
        SessionHelper.flushExit();
    }

    public void onPut(Class cl, Object o, Object value) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            // The value gets its own new probe state, and any earlier mapping for it is replaced.
            sessionState.entries.put(value, SessionHelper.createProbeState(sessionState));
        }
    }

    public void onPutPair(Class cl, Object a, Object key, Object value) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            ProbeState entry = SessionHelper.createProbeState(sessionState);
            Map entries = sessionState.entries;
            // The value and the key share one probe state object, so a lookup by either finds the
            // same state.
            entries.put(value, entry);

            // plain keys such as ids are not tracked
            if (!(key instanceof String || key instanceof Number)) {
                entries.put(key, entry);
            }
        }
    }

    public void onPutIfAbsent(Class cl, Object o, Object oldValue) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            Map entries = sessionState.entries;
            // A new state is added only when no non-null entry exists, so a probe state recorded
            // earlier for the object is kept.
            if (entries.get(oldValue) == null) {
                entries.put(oldValue, SessionHelper.createProbeState(sessionState));
            }
        }
    }

    public void onRemove(Class cl, Object o, Object value) {
        if (contextImpl.isRecording()) {
            SessionHelper.registerRow(currentSession(), value);
        }
    }

    public void onSuspend(Class cl) {
        SessionHelper.rowExit();
    }

    public void onRowUpdate(Class cl, Object outerBroker, Object outerRow, Object innerRow) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            AccessorCache accessorCache = sessionState.accessorCache();

            // recordRow gets modification=true, so the row itself is passed on to recordEntity.
            // associate then links the outer row to the inner one.
            recordRow(accessorCache, innerRow, true);
            SessionHelper.associate(sessionState, outerRow, innerRow);
        }
    }

    public void onRowDelete(Class cl, Object executionContext, Object obj1) {
        if (contextImpl.isRecording()) {
            SessionHelper.releaseRow(currentSession(), obj1, false);
        }
    }

    public void onFlush(Class cl) {
        // Not gated on isRecording. The pending batch is completed before the queue is flushed,
        // with both flags false.
        ProbeContext2.SessionState sessionState = currentSession();

        SessionHelper.completeBatch(sessionState);
        sessionState.queue.flush(false, false);
    }

    public void onLookup(Class cl, Object associationInfo, Object instance) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            AccessorCache accessorCache = currentSession().accessorCache();

            // Association types that are null or 0 end the lookup without recording anything.
            Integer associationType = accessorCache.associationTypeOf(associationInfo);
            if (associationType == null || associationType == 0) {
                return;
            }

            // Lookups run through the managed instance, because entries holds probe states keyed
            // by managed objects. An instance with no managed object, including one whose lookup
            // failed inside getManagedInstance, is skipped.
            Object realInstance = accessorCache.managedInstanceOf(instance);
            if (realInstance == null) {
                return;
            }

            ProbeState e = sessionState.entries.get(realInstance);
            if (e != null) {
                // An action is added only for instances already in entries. It is labelled with
                // the association info's toString.
                SessionHelper.addAction(sessionState, new ProbeContext2.NamedAction(e, associationInfo.toString()));
            }
        }
    }

    public void onReset(Class cl) {
        SessionHelper.rowExit();
    }

    public void onRowRead(Class cl, Object broker, Object row) {
        if (contextImpl.isRecording()) {
            recordRow(currentSession().accessorCache(), row, false);
        }
    }

    public void onReturn(Class cl) {
        SessionHelper.operationExit(currentSession());
    }

    public void onAbort(Throwable t, Class cl) {
        SessionHelper.operationThrow();
    }

    public void onRegister(Object o, Class cl) {
        // Not gated on isRecording. o is mapped to the session's current probe state only when one
        // exists, replacing any earlier mapping for o.
        ProbeContext2.SessionState sessionState = currentSession();
        ProbeState s = SessionHelper.currentProbeState(sessionState);
        if (s != null) {
            sessionState.entries.put(o, s);
        }
    }

    /**
     * A row with no primary key is treated as the entity itself and is always recorded. Otherwise
     * the key is mapped to its managed instance, and the row is dropped when that lookup yields
     * null. The row object is passed only for modifications, and the boolean after the action is
     * the inverse of modification.
     */
    private void recordRow(AccessorCache accessorCache, Object row, boolean modification) {
        boolean isEntity;
        Object primaryKey = accessorCache.primaryKeyOf(row);
        Object rowInstance;
        if (primaryKey == null) {
            rowInstance = row;
            isEntity = true;
        } else {
            rowInstance = accessorCache.managedInstanceOf(primaryKey);
            isEntity = false;
        }
        if (isEntity || rowInstance != null) {
            SessionHelper.recordEntity(currentSession(), modification ? row : null, rowInstance, resolveRowAction(accessorCache, row, isEntity), !modification, true);
        }
    }

    /**
     * Maps the action of an OpenJPA row to the recorded event type.
     */
    private int resolveRowAction(AccessorCache accessorCache, Object row, boolean isEntity) {
        int action;
        try {
            // A null action, or a failure while reading it, is treated as 0 and so takes the
            // default branch below.
            Integer actionInt = accessorCache.actionOf(row);
            action = actionInt == null ? 0 : actionInt;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            action = 0;
        }

        // isEntity is true only for rows without a primary key. For example, action 2 on a row
        // with a key gives 5, and action 2 on a row without a key gives 8. Any action other than 1
        // or 2 gives 9 or 7.
        switch (action) {
            case 1:
                return isEntity ? 9 : 6;
            case 2:
                return isEntity ? 8 : 5;
            default:
                return isEntity ? 9 : 7;
        }
    }

    /**
     * Finds the kind of a JPA query, whether it's criteria or SQL.
     */
    private int resolveQueryKind(ProbeContext2.SessionState sessionState, Object query) {
        int predicate;
        try {
            Object language = sessionState.accessorCache().languageOf(query);
            predicate = KIND_NONE;
            // An exact match of "openjpa.SQL" gives KIND_SQL. Any other string containing
            // "criteria", compared case-sensitively, gives KIND_CRITERIA. Non-string results,
            // null, other languages and failures all give KIND_NONE.
            if (language instanceof String) {
                String languageName = (String) language;
                if (languageName.equals("openjpa.SQL")) {
                    predicate = KIND_SQL;
                } else if (languageName.contains("criteria")) {
                    predicate = KIND_CRITERIA;
                }
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            predicate = KIND_NONE;
        }
        return predicate;
    }

    @Override
    public InterceptionMethod[] queryMethods() {
        // Each entry gives an internal class name, a method name, a JVM descriptor and a numeric
        // argument passed through unchanged. withName labels the interception.
        return new InterceptionMethod[] {
            new InterceptionMethodBuilder("org/apache/openjpa/persistence/QueryImpl", "execute", "()Ljava/lang/Object;", 256).withName("execute"),
            new InterceptionMethodBuilder("org.apache.openjpa.persistence.QueryImpl", "executeUpdate", "()I", 256).withName("execute"),
            new InterceptionMethodBuilder("org/apache/openjpa/kernel/BrokerImpl", "flush", "(I)V", 16384).withName("flush"),
        };
    }

    @Override
    public InterceptionMethod[] entityMethods() {
        // The entries are built the same way as the query methods; withArguments gives the
        // positions of the intercepted method's parameters to pass on. Both find overloads and
        // both findAll overloads share the label "find", and the FieldMapping insert, update and
        // delete methods share "fieldMapping".
        return new InterceptionMethod[] {
            new InterceptionMethodBuilder("org/apache/openjpa/kernel/StateManagerImpl", "initialize", "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V", 6144).withName("initialize").withArguments(new int[] { 0 }),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl",
                "executeUpdate", "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I",
                256).withName("executeUpdate").withArguments(new int[]{2}),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "addBatch", "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V", 6144).withName("addBatch").withArguments(0, 1),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "executeBatch", "(Ljava/sql/PreparedStatement;)[I", 16640).withName("executeBatch").withArguments(new int[]{0}),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/meta/FieldMapping", "insert", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 16384).withName("fieldMapping").withArguments(new int[]{0}),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/meta/FieldMapping", "update", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 16384).withName("fieldMapping").withArguments(new int[]{0}),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/meta/FieldMapping", "delete", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 16384).withName("fieldMapping").withArguments(new int[]{0}),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/sql/RowImpl", "clone", "()Ljava/lang/Object;", 5120).withName("rowOrigin"),

            new InterceptionMethodBuilder("org/apache/openjpa/jdbc/sql/RowManagerImpl", "getAllRows", "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;", 5120).withName("rowOrigin"),

            new InterceptionMethodBuilder("org/apache/openjpa/util/ProxyCollections", "afterAdd", "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z", 6144).withName("afterAdd").withArguments(new int[] { 1 }),

            new InterceptionMethodBuilder("org/apache/openjpa/util/ProxyMaps", "afterPut", "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;", 6144).withName("afterPut").withArguments(new int[] { 1, 2 }),

            new InterceptionMethodBuilder("org/apache/openjpa/kernel/SingleFieldManager", "preFlushPC", "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V", 16384).withName("preFlush").withArguments(new int[] {1}),

            new InterceptionMethodBuilder("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", 256).withName("find").withArguments(new int[] { 0 }),

            new InterceptionMethodBuilder("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256).withName("find").withArguments(new int[] { 0 }),

            new InterceptionMethodBuilder("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;", 256).withName("find").withArguments(new int[] { 0 }),

            new InterceptionMethodBuilder("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;", 256).withName("find").withArguments(new int[] { 0 }),
        };
    }

    /**
     * Resolves each OpenJPA getter lazily, the first time it is needed. The getter's declaring
     * type is loaded through AccessUtil using the object passed in, and the getter is then invoked
     * reflectively with the caller's detrans flag.
     */
    static class Accessor extends ReflectiveAccessor {
        private Method languageGetter = UNRESOLVED_METHOD;
        private Method managedInstanceGetter = UNRESOLVED_METHOD;
        private Method actionGetter = UNRESOLVED_METHOD;
        private Method primaryKeyGetter = UNRESOLVED_METHOD;
        private Method associationTypeGetter = UNRESOLVED_METHOD;

        Integer getAssociationType(boolean detrans, Object fieldMetaData) {
            if (associationTypeGetter == UNRESOLVED_METHOD) {
                ResolvedClass type = AccessUtil.loadClass(fieldMetaData, "org.apache.openjpa.meta.FieldMetaData");
                associationTypeGetter = AccessUtil.findMethod(type, "getAssociationType", NO_PARAMETERS).method;
            }
            // The result is cast to Integer. Exceptions from the call propagate to the caller,
            // unlike in getManagedInstance.
            return (Integer) invokeMethod(detrans, associationTypeGetter, fieldMetaData);
        }

        Object getManagedInstance(boolean detrans, Object resultObject) {
            if (managedInstanceGetter == UNRESOLVED_METHOD) {
                ResolvedClass type = AccessUtil.loadClass(resultObject, "org.apache.openjpa.kernel.OpenJPAStateManager");
                managedInstanceGetter = AccessUtil.findMethod(type, "getManagedInstance", NO_PARAMETERS).method;
            }
            // Failures from the call are reported here and answered with null, which callers treat
            // as no managed instance.
            try {
                return invokeMethod(detrans, managedInstanceGetter, resultObject);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                return null;
            }
        }

        /**
         * Both row getters come from the same Row type. That type is loaded at most once per call,
         * and only when at least one getter is still unresolved.
         */
        private void cacheRowMethods(Object row) {
            ResolvedClass type = null;
            if (primaryKeyGetter == UNRESOLVED_METHOD) {
                type = AccessUtil.loadClass(row, "org.apache.openjpa.jdbc.sql.Row");
                primaryKeyGetter = AccessUtil.findMethod(type, "getPrimaryKey", NO_PARAMETERS).method;
            }
            if (actionGetter == UNRESOLVED_METHOD) {
                if (type == null) {
                    type = AccessUtil.loadClass(row, "org.apache.openjpa.jdbc.sql.Row");
                }
                actionGetter = AccessUtil.findMethod(type, "getAction", NO_PARAMETERS).method;
            }
        }

        Object getLanguage(boolean detrans, Object queryObject) {
            if (languageGetter == UNRESOLVED_METHOD) {
                ResolvedClass type = AccessUtil.loadClass(queryObject, "org.apache.openjpa.persistence.QueryImpl");
                languageGetter = AccessUtil.findMethod(type, "getLanguage", NO_PARAMETERS).method;
            }
            // Exceptions propagate to resolveQueryKind, which catches them and falls back to
            // KIND_NONE.
            return invokeMethod(detrans, languageGetter, queryObject);
        }

        public Object getPrimaryKey(boolean detrans, Object row) {
            // Both row getters are resolved here even when only the primary key is wanted.
            cacheRowMethods(row);
            return invokeMethod(detrans, primaryKeyGetter, row);
        }

        public Integer getAction(boolean detrans, Object row) {
            cacheRowMethods(row);
            return (Integer) invokeMethod(detrans, actionGetter, row);
        }
    }

    /**
     * Each lookup first uses the accessor with detrans off and retries with it on
     * when that one rejects the object.
     */
    public static class AccessorCache extends ReflectiveAccessor.InstanceCache {

        protected Accessor newAccessor() {
            return new Accessor();
        }

        /**
         * Only an IllegalArgumentException from the first attempt triggers the retry with detrans
         * set to true. Any other exception, and any exception from the retry, reaches the caller.
         * The other lookup methods below follow the same pattern.
         */
        private Integer associationTypeOf(Object fieldMetaData) {
            try {
                boolean detrans = false;
                return ((Accessor) accessorFor(fieldMetaData, detrans)).getAssociationType(detrans, fieldMetaData);
            } catch (IllegalArgumentException e) {
                boolean detrans = true;
                return ((Accessor) accessorFor(fieldMetaData, detrans)).getAssociationType(detrans, fieldMetaData);
            }
        }

        private Object managedInstanceOf(Object resultObject) {
            try {
                boolean detrans = false;
                return ((Accessor) accessorFor(resultObject, detrans)).getManagedInstance(detrans, resultObject);
            } catch (IllegalArgumentException e) {
                boolean detrans = true;
                return ((Accessor) accessorFor(resultObject, detrans)).getManagedInstance(detrans, resultObject);
            }
        }

        private Object languageOf(Object queryObject) {
            try {
                boolean detrans = false;
                return ((Accessor) accessorFor(queryObject, detrans)).getLanguage(detrans, queryObject);
            } catch (IllegalArgumentException e) {
                boolean detrans = true;
                return ((Accessor) accessorFor(queryObject, detrans)).getLanguage(detrans, queryObject);
            }
        }

        /**
         * recordRow calls this without a catch, so an exception that the retry pattern lets
         * through leaves the row unrecorded and reaches the probe callback.
         */
        public Object primaryKeyOf(Object row) {
            try {
                boolean detrans = false;
                return ((Accessor) accessorFor(row, detrans)).getPrimaryKey(detrans, row);
            } catch (IllegalArgumentException e) {
                boolean detrans = true;
                return ((Accessor) accessorFor(row, detrans)).getPrimaryKey(detrans, row);
            }
        }

        public Integer actionOf(Object row) {
            try {
                boolean detrans = false;
                return ((Accessor) accessorFor(row, detrans)).getAction(detrans, row);
            } catch (IllegalArgumentException e) {
                boolean detrans = true;
                return ((Accessor) accessorFor(row, detrans)).getAction(detrans, row);
            }
        }

        /**
         * This delegates to newAccessor, so a subclass that overrides newAccessor also changes the
         * instances this cache creates.
         */
        @Override
        protected Object createAccessorInstance() {
            return newAccessor();
        }
    }
}
