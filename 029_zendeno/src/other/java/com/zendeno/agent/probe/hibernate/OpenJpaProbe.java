/*
 * Hooks OpenJPA query execution, flushing, find calls, row writes and proxy collection changes,
 * and turns those calls into timing events and origin records for the shared JPA probe. The two
 * interception arrays give each target class, method and descriptor a handler name and, where
 * needed, the argument positions to capture; the public callbacks below do the per-call work. All
 * state sits in the per-thread ThreadState from getThreadState: its timing scope holds the pending
 * event, originsByKey maps objects to the Origin they were seen with, and batch holds queued work.
 * Most callbacks act only while the context is recording, but the finish, clear and flush
 * callbacks run unconditionally, so they still close work even if recording stopped after the
 * matching start.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.Map;

/**
 * contextImpl, probe and getThreadState are not declared here, so they are inherited from
 * AbstractJpaInterceptionProbe.
 */
public class OpenJpaProbe extends AbstractJpaInterceptionProbe {
    /**
     * Values that QueryAccessor.getKind may return; resolveStatementType switches on them, and
     * detectKind returns the same numbers as literals.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_SQL = 1;
    private static final int KIND_CRITERIA = 2;

    /**
     * Reads values out of OpenJPA objects passed in as plain Object; every caller treats a null
     * result as "not available" and skips or falls back rather than failing.
     */
    public interface QueryAccessor {
        Integer getFlag(Object target);

        Object getKey(Object target);

        Object getSql(Object target);

        Object getTarget(Object target);

        Integer getKind(Object target);
    }

    public OpenJpaProbe(JpaProbe jpaProbe, boolean criteria) {
        super(jpaProbe, criteria);
    }

    @Override
    public InterceptionDefinition[] getPrimaryInterceptions() {
        // QueryImpl.execute and executeUpdate both go to the execute handler with the OpenJPA
        // loader context, while BrokerImpl.flush(int) goes to the flush handler with no loader
        // context set.
        return new InterceptionDefinition[]{new InterceptionDefinition("org/apache/openjpa/persistence/QueryImpl", "execute", "()Ljava/lang/Object;", 34359738624L).withHandler("execute").withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org.apache.openjpa.persistence.QueryImpl", "executeUpdate", "()I", 34359738624L).withHandler("execute").withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org/apache/openjpa/kernel/BrokerImpl", "flush", "(I)V", 16384L).withHandler("flush")};
    }

    @Override
    public InterceptionDefinition[] getSecondaryInterceptions() {
        // Each entry pairs a method with a handler name, and withCapturedArgs lists which argument
        // positions are handed to it. The ProxyCollections and ProxyMaps hooks appear twice, under
        // util and under util/proxy, so both package layouts match; find covers the two-argument
        // form, both the javax and jakarta LockModeType forms, and both findAll forms.
        return new InterceptionDefinition[]{new InterceptionDefinition("org/apache/openjpa/kernel/StateManagerImpl", "initialize", "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V", 6144L).withHandler("initialize").withCapturedArgs(new int[]{0}), new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl", "executeUpdate", "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I", 256).withHandler("executeUpdate").withCapturedArgs(new int[]{2}).withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "addBatch", "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V", 6144).withHandler("addBatch").withCapturedArgs(new int[]{0, 1}).withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "executeBatch", "(Ljava/sql/PreparedStatement;)[I", 16640).withHandler("executeBatch").withCapturedArgs(new int[]{0}), new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "insert", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 34359754752L).withHandler("fieldMapping").withCapturedArgs(new int[]{0}).withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "update", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 34359754752L).withHandler("fieldMapping").withCapturedArgs(new int[]{0}).withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "delete", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V", 34359754752L).withHandler("fieldMapping").withCapturedArgs(new int[]{0}).withLoaderContext(LoaderContextType.OPENJPA), new InterceptionDefinition("org/apache/openjpa/jdbc/sql/RowImpl", "clone", "()Ljava/lang/Object;", 5120L).withHandler("rowOrigin"), new InterceptionDefinition("org/apache/openjpa/jdbc/sql/RowManagerImpl", "getAllRows", "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;", 5120L).withHandler("rowOrigin"), new InterceptionDefinition("org/apache/openjpa/util/ProxyCollections", "afterAdd", "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z", 6144L).withHandler("afterAdd").withCapturedArgs(new int[]{1}), new InterceptionDefinition("org/apache/openjpa/util/ProxyMaps", "afterPut", "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;", 6144L).withHandler("afterPut").withCapturedArgs(new int[]{1, 2}), new InterceptionDefinition("org/apache/openjpa/util/proxy/ProxyCollections", "afterAdd", "(Lorg/apache/openjpa/util/proxy/ProxyCollection;Ljava/lang/Object;Z)Z", 6144L).withHandler("afterAdd").withCapturedArgs(new int[]{1}), new InterceptionDefinition("org/apache/openjpa/util/proxy/ProxyMaps", "afterPut", "(Lorg/apache/openjpa/util/proxy/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;", 6144L).withHandler("afterPut").withCapturedArgs(new int[]{1, 2}), new InterceptionDefinition("org/apache/openjpa/kernel/SingleFieldManager", "preFlushPC", "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V", 16384L).withHandler("preFlush").withCapturedArgs(new int[]{1}), new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", 256L).withHandler("find").withCapturedArgs(new int[]{0}), new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256L).withHandler("find").withCapturedArgs(new int[]{0}), new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find", "(Ljava/lang/Class;Ljava/lang/Object;Ljakarta/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;", 256L).withHandler("find").withCapturedArgs(new int[]{0}), new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;", 256L).withHandler("find").withCapturedArgs(new int[]{0}), new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "findAll", "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;", 256L).withHandler("find").withCapturedArgs(new int[]{0})};
    }

    /**
     * Creates a pending event only when the thread's timing scope has none, so a nested or
     * repeated call keeps the first event. Its text is query.toString() and its kind is 0, 1 or 2
     * from detectKind.
     */
    public void startQuery(QueryAccessor accessor, Object query) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = getThreadState();
            JpaProbe.TimingScope scope = state.timing;
            if (scope.event == null) {
                scope.setDeferred(false);
                scope.event = new JpaProbe.PendingEvent(this.contextImpl, query.toString(), detectKind(accessor, query), null);
            }
        }
    }

    /**
     * Identical to beginBlock: both only ask the probe to finish the current timing, whether or
     * not recording is on.
     */
    public void beginSegment() {
        this.probe.finishCurrentTiming();
    }

    public void endSegment() {
        this.probe.finishTimingScope();
    }

    /**
     * Same pattern as startQuery, but the event is labelled with the entity class name and uses
     * the fixed kind 4 instead of a detected one.
     */
    public void beginClass(Class<?> entityClass) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = getThreadState();
            JpaProbe.TimingScope scope = state.timing;
            if (scope.event == null) {
                scope.setDeferred(false);
                scope.event = new JpaProbe.PendingEvent(this.contextImpl, entityClass.getName(), 4, null);
            }
        }
    }

    public void beginBlock() {
        this.probe.finishCurrentTiming();
    }

    public void endBlock() {
        this.probe.finishTimingScope();
    }

    /**
     * Timing starts only while recording, whereas finishRecord stops it unconditionally.
     */
    public void recordEvent() {
        if (this.contextImpl.isRecording()) {
            this.probe.startTiming();
        }
    }

    public void finishRecord() {
        this.probe.stopTiming();
    }

    /**
     * Map.put overwrites any earlier origin for the key; bindIfAbsent is the variant that keeps
     * the first one.
     */
    public void bindObject(Object key) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = getThreadState();
            state.originsByKey.put(key, this.probe.resolveOrigin(state));
        }
    }

    /**
     * The value always receives the origin, but the key only when it is neither a String nor a
     * Number. For example, bindObjects("name", entity) stores only entity, while
     * bindObjects(otherEntity, entity) stores both under the same Origin.
     */
    public void bindObjects(Object key, Object value) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = getThreadState();
            Origin origin = this.probe.resolveOrigin(state);
            Map<Object, Origin> originsByKey = state.originsByKey;
            originsByKey.put(value, origin);
            if (!(key instanceof String) && !(key instanceof Number)) {
                originsByKey.put(key, origin);
            }
        }
    }

    public void bindIfAbsent(Object key) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = getThreadState();
            Map<Object, Origin> originsByKey = state.originsByKey;
            // A key explicitly mapped to null also counts as absent here, because get returns null
            // either way.
            if (originsByKey.get(key) == null) {
                originsByKey.put(key, this.probe.resolveOrigin(state));
            }
        }
    }

    public void recordResult(Object result) {
        if (this.contextImpl.isRecording()) {
            this.probe.pushOrigin(getThreadState(), result);
        }
    }

    /**
     * Same as abortSegment: both clear the probe's origins without checking the recording flag.
     */
    public void abortRecord() {
        this.probe.clearOrigins();
    }

    /**
     * Starts an operation keyed on param via prepareSession, with param also passed as the call
     * object, then lets the probe track which entity owns query.
     */
    public void recordCall(QueryAccessor accessor, Object query, Object param) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = prepareSession(accessor, param, true);
            this.probe.trackEntityOwner(state, query, param);
        }
    }

    public void recordSimple(Object value) {
        if (this.contextImpl.isRecording()) {
            this.probe.finishEntity(getThreadState(), value, false);
        }
    }

    /**
     * The probe's batch flush runs before the thread's own batch is flushed with both flags false;
     * neither step is gated on recording.
     */
    public void completeSegment() {
        JpaProbe.ThreadState state = getThreadState();
        this.probe.flushBatch(state);
        state.batch.flush(false, false);
    }

    /**
     * getFlag is read from result and getKey from value. A null or zero flag, or a null key,
     * records nothing. Otherwise the origin stored for that key, if any, is pushed, wrapped in a
     * NamedOrigin labelled with result.toString().
     */
    public void linkResult(QueryAccessor accessor, Object result, Object value) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ThreadState state = getThreadState();
            Integer flag2 = accessor.getFlag(result);
            if (flag2 == null) {
                return;
            }
            int flagValue = flag2;
            if (flagValue != 0) {
                Object keyValue = accessor.getKey(value);
                if (keyValue == null) {
                    return;
                }
                Origin source = state.originsByKey.get(keyValue);
                if (source != null) {
                    this.probe.pushOrigin(state, new JpaProbe.NamedOrigin(source, result.toString()));
                }
            }
        }
    }

    public void abortSegment() {
        this.probe.clearOrigins();
    }

    /**
     * Same as recordCall's first step, but with isCall false: no call object is passed, and the
     * fourth boolean given to startOperation becomes true.
     */
    public void startStatement(QueryAccessor accessor, Object result) {
        if (this.contextImpl.isRecording()) {
            prepareSession(accessor, result, false);
        }
    }

    public void closeSession() {
        this.probe.finishOperation(getThreadState());
    }

    public void commitRecording() {
        this.probe.clearCurrentOperation();
    }

    /**
     * Copies the probe's top origin to key without removing it; nothing is stored when peekOrigin
     * returns null, and there is no recording check.
     */
    public void bindExisting(Object key) {
        JpaProbe.ThreadState state = getThreadState();
        Origin peeked = this.probe.peekOrigin(state);
        if (peeked != null) {
            state.originsByKey.put(key, peeked);
        }
    }

    /**
     * When param has a target, the operation is keyed on the target's key and the statement type
     * is resolved with fallback false; if that key is null, no operation starts. When there is no
     * target, param itself is the key and fallback is true. For example, startStatement on a row
     * whose target has key K calls startOperation(state, null, K, type, true, true).
     */
    private JpaProbe.ThreadState prepareSession(QueryAccessor accessor, Object param, boolean isCall) {
        JpaProbe.ThreadState state = getThreadState();
        Object targetValue = accessor.getTarget(param);
        if (targetValue != null) {
            Object keyValue = accessor.getKey(targetValue);
            if (keyValue != null) {
                this.probe.startOperation(state, isCall ? param : null, keyValue, resolveStatementType(accessor, param, false), !isCall, true);
            }
        } else {
            this.probe.startOperation(state, isCall ? param : null, param, resolveStatementType(accessor, param, true), !isCall, true);
        }
        return state;
    }

    // Maps the accessor's kind to a statement type; fallback is set when the object had no target
    private int resolveStatementType(QueryAccessor accessor, Object query, boolean fallback) {
        Integer value = null;
        int kind = 0;
        // A Throwable from getKind is passed to ProbeHandler and leaves value null, so the default
        // at the end applies.
        try {
            value = accessor.getKind(query);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        if (value != null) {
            kind = value;
            // With a target, kind 0 gives 7, kind 1 gives 6 and kind 2 gives 5; without one they
            // give 9, 9 and 8. An unknown kind or a null value gives 9 or 7. For example, kind 2
            // with a target returns 5.
            switch (kind) {
                case KIND_NONE /*0*/:
                    return fallback ? 9 : 7;
                case KIND_SQL /*1*/:
                    if (fallback) {
                        return 9;
                    }
                    return 6;
                case KIND_CRITERIA /*2*/:
                    if (fallback) {
                        return 8;
                    }
                    return 5;
            }
        }
        if (fallback) {
            return 9;
        }
        return 7;
    }

    /**
     * Returns 1 for an exact "openjpa.SQL", 2 for any other string containing lowercase "criteria"
     * (the check is case-sensitive), and 0 otherwise, including when getSql returns a non-String
     * or null, or throws.
     */
    private int detectKind(QueryAccessor accessor, Object query) {
        Object sqlValue = null;
        try {
            sqlValue = accessor.getSql(query);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        if (sqlValue instanceof String) {
            String sql = (String) sqlValue;
            if (sql.equals("openjpa.SQL")) {
                return 1;
            }
            if (sql.contains("criteria")) {
                return 2;
            }
        }
        return 0;
    }
}
