/*
 * Turns JPA and Hibernate operations into payload events, keeping all bookkeeping in a ThreadState
 * per thread. startOperation creates a PendingEvent only when an origin is known and registers it
 * as the current operation, by key, or both. trackEntityOwner records which controller objects own
 * an entity, finishEntity opens or nests an OperationBatch for it, and flushBatch closes the
 * outermost batch, merges the batch's secondary payloads and telemetry into each owner's pending
 * event, shares the batch time out and sends those events. recordPayload attaches secondary data
 * to the innermost live context, and finishOperation and finishTiming send what is left.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadManagerProvider;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayload;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.support.ProbeSettings;
import com.zendeno.agent.util.collections.BoundedDeque;
import com.zendeno.agent.util.collections.WeakIdentityMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class JpaProbe extends ProbeBase {

    /**
     * These codes serve as the eventIndex whose type name prefixes each event description, and
     * they run in the same order as the names given to customTypeNames in getMetaData, so QUERY
     * (0) pairs with "Query" and COLLECTION_UPDATE (9) with "Collection update".
     */
    public static final int QUERY = 0;
    public static final int SQL_QUERY = 1;
    public static final int CRITERIA = 2;
    public static final int FILTER = 3;
    public static final int GET = 4;
    public static final int REMOVE = 5;
    public static final int INSERT = 6;
    public static final int UPDATE = 7;
    public static final int COLLECTION_REMOVE = 8;
    public static final int COLLECTION_UPDATE = 9;

    /**
     * A zero-length typed array lets toArray in sendEvent return a SecondaryEvent array.
     */
    private static final SecondaryEvent[] EMPTY_WRAPPERS = new SecondaryEvent[0];

    public static final String ENTITY_OPERATION_COUNT = "Entity Operation Count";
    public static final String ENTITY_OPERATIONS = "Entity Operations";
    public static final String COLLECTION_OPERATIONS = "Collection Operations";
    public static final String QUERY_COUNT = "Query Count";
    public static final String QUERY_DURATION = "Query Duration";
    public static final String AVERAGE_QUERY_DURATION = "Average Query Duration";
    /**
     * Static, so every instance shares it; it starts from the system property (default "true") and
     * is overwritten by setConfiguration.
     */
    static boolean normalizeCriteria = Boolean.parseBoolean(System.getProperty("zendeno.normalizeCriteria", "true"));
    private static final String NORMALIZE_CRITERIA_PROPERTY = "zendeno.normalizeCriteria";

    /**
     * Assigned from the inherited metaData field in each constructor; the static PendingEvent
     * class reads type names through it, so a probe must be constructed before any PendingEvent.
     */
    private static ProbeMetaData sharedMetaData;

    /**
     * Each thread gets its own ThreadState from the factory, so the scopes, batch and maps inside
     * it are never shared between threads.
     */
    private ThreadLocal<ThreadState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(ThreadState::new);
    private final boolean extendedTelemetry;

    public JpaProbe() {
        this(true);
    }

    public JpaProbe(boolean extendedTelemetry) {
        this.extendedTelemetry = extendedTelemetry;
        sharedMetaData = metaData;
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ProbeSettings settings, boolean allowSubsequent) {
        super.setConfiguration(config, settings, allowSubsequent);
        if (config instanceof JpaProbeConfiguration) {
            JpaProbeConfiguration configuration = (JpaProbeConfiguration) config;
            // The system property wins over the configuration whenever it is set; any value other
            // than "true" (ignoring case) parses to false.
            String csysprop = System.getProperty(NORMALIZE_CRITERIA_PROPERTY);
            if (csysprop == null) {
                normalizeCriteria = configuration.isNormalizeCriteriaEnabled();
            } else {
                normalizeCriteria = Boolean.parseBoolean(csysprop);
            }
        }
    }

    public boolean isExtendedTelemetry() {
        return extendedTelemetry;
    }

    /**
     * Invalid payloads are dropped. Only the first live context receives the payload: an active
     * batch, then the current operation's event, then a timing event; the SecondaryEvent copy is
     * added only while events are being recorded.
     */
    public void recordPayload(BasePayloadInfo info, int type) {
        if (info.isInvalid()) {
            return;
        }

        ThreadState ts = getThreadState();
        OperationBatch batch = ts.batch;
        if (batch.active) {
            batch.addSecondaryPayload(TypedPayload.wrap(info));
            if (contextImpl.isRecordingEvents()) {
                batch.addTelemetry(new SecondaryEvent(type, info));
            }
            return;
        }

        CurrentOperation op = ts.operation;
        if (op.currentEvent != null) {
            op.currentEvent.addSecondary(TypedPayload.wrap(info));
            if (contextImpl.isRecordingEvents()) {
                op.currentEvent.addItem(new SecondaryEvent(type, info));
            }
            return;
        }

        TimingScope timing = ts.timing;
        // While pending is set, a nested timing is being measured, and payloads are not attached
        // to the timing event during that window.
        if (timing.event != null && !timing.pending) {
            timing.event.addSecondary(TypedPayload.wrap(info));
            if (contextImpl.isRecordingEvents()) {
                timing.event.addItem(new SecondaryEvent(type, info));
            }
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("JPA/Hibernate")
                .payload(true)
                .events(true)
                .telemetry(true);

        metaData.deferredOperations(true);
        metaData.secondaryPayloads(true);
        if (extendedTelemetry) {
            metaData.startTelemetryGroup(ENTITY_OPERATION_COUNT, true, false, "op", true);
            metaData.addCountTelemetry(ENTITY_OPERATIONS, new int[]{REMOVE, INSERT, UPDATE}, "eo", false);
            metaData.addCountTelemetry(COLLECTION_OPERATIONS, new int[]{COLLECTION_REMOVE, COLLECTION_UPDATE}, "co", false);
        }
        metaData.startTelemetryGroup(QUERY_COUNT);
        metaData.addCountTelemetry("Queries", new int[] {GET, QUERY, CRITERIA}, "qu", true);
        metaData.startTelemetryGroup(QUERY_DURATION);
        metaData.addAverageDurationTelemetry(AVERAGE_QUERY_DURATION, new int[] {QUERY, CRITERIA}, "ad", true);

        metaData.customTypeNames("Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update", "Collection remove", "Collection update");
        metaData.formatPayloadOperation(true);

        return metaData;
    }

    /**
     * Only the outermost call begins a batch, and begin sets depth to 1; the owners recorded for
     * the entity become the batch entities and are removed from entityOwners. With no owners the
     * entities are null, and flushBatch then does no attribution.
     */
    void finishEntity(ThreadState td, Object entity, boolean countAsEntity) {
        OperationBatch batch = td.batch;
        if (batch.depth == 0) {
            Map m = td.entityOwners.remove(entity);
            batch.begin(contextImpl, m != null ? m.values() : null, countAsEntity);
        } else {
            // nested calls only increase the depth
            batch.depth++;
        }
    }

    void removeEntity(Object entity) {
        getThreadState().entityOwners.remove(entity);
    }

    /**
     * A null controller falls back to the current operation's key; if that is also null only the
     * tracked flag is set. Owners sit in an identity map keyed and valued by the controller, so
     * adding the same controller twice records it once. Setting tracked keeps finishOperation from
     * sending the current event by itself.
     */
    void trackEntityOwner(ThreadState td, Object entity, Object controller) {
        CurrentOperation op = td.operation;
        if (controller == null) {
            controller = op.currentKey;
        }

        op.tracked = true;

        if (controller != null) {
            Map m = td.entityOwners;
            Map map = (Map) m.get(entity);
            if (map == null) {
                map = new IdentityHashMap();
                m.put(entity, map);
            }
            map.put(controller, controller);
        }
    }

    /**
     * Unwinds one nesting level without flushing and never goes below zero.
     */
    void exitBatch(ThreadState td) {
        OperationBatch batch = td.batch;
        if (batch.depth > 0) {
            batch.depth--;
        }
    }

    /**
     * Every call removes one nesting level, but events are built only when the depth reaches zero
     * and the batch holds at least one entity.
     */
    void flushBatch(ThreadState td) {
        try {
            OperationBatch batch = td.batch;

            if (batch.depth > 0) {
                batch.depth--;
            }

            if (batch.depth == 0) {
                CurrentOperation co = td.operation;
                Object cKey = co.currentKey;
                if (batch.entities != null && !batch.entities.isEmpty()) {
                    batch.calculateTime(contextImpl);
                    Collection<BasePayloadInfo> secondaries = normalizeSecondaryPayloads(batch);
                    Collection<SecondaryEvent> telemetry = contextImpl.isRecordingEvents() ? normalizeTelemetry(batch) : null;
                    boolean controllerBatch = false;

                    // Each entity's pending event is removed from eventsByKey and gets all batch
                    // secondaries and telemetry; unless the entity is the current operation's key,
                    // it also gets a 1/n share of the batch time and a clone of it is sent.
                    // tracked is cleared, so finishOperation can send the current event later.
                    for (Object entity : batch.entities) {
                        boolean batchEntity = entity == cKey;
                        if (!controllerBatch) {
                            controllerBatch = batchEntity;
                            co.tracked = false;
                        }
                        PendingEvent event = td.eventsByKey.remove(entity);
                        if (event != null && contextImpl.isRecording()) {
                            event.mergeSecondaries(secondaries);
                            event.addItems(telemetry);
                            if (!batchEntity) {
                                event.addTime(batch, 1.0 / batch.entities.size());
                                sendEvent(td.threadManager, (PendingEvent) event.clone());
                            }
                        }
                    }

                    // the batch time is split evenly between the involved entities
                    BasePayloadInfo controller = co.currentEvent;
                    if (controller != null) {
                        // With 4 entities, one of them the current key, the controller event gets
                        // 1/4 × 3 = 0.75 of the batch time; when the current key is not among the
                        // entities it gets the whole batch time.
                        controller.addTime(batch, controllerBatch ? (1.0 / batch.entities.size() * (batch.entities.size() - 1)) : 1.0);
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable, Errors included, goes to ProbeHandler instead of reaching the
            // instrumented caller.
            ProbeHandler.handleThrowable(e);
        }
    }

    /**
     * Secondary items are attached only while events are recorded, then cleared so the payload
     * does not carry them into a later send. The recorded value is the description with its
     * type-name prefix removed, and the event is recorded before the payload.
     */
    void sendEvent(ProbeThreadManager mgr, PendingEvent info) {
        PayloadProbeEvent event = contextImpl.createEvent(info, info.eventIndex, null);
        if (contextImpl.isRecordingEvents() && info.getItems() != null) {
            event.setSecondaryEvents(info.getItems().toArray(EMPTY_WRAPPERS));
        }
        info.clearItems();
        event.recordValue(contextImpl, info.getDescriptionSuffix());
        contextImpl.recordEvent(mgr, event);
        contextImpl.recordPayload(mgr, info);
    }

    Collection<SecondaryEvent> normalizeTelemetry(OperationBatch batch) {
        Collection<SecondaryEvent> telemetry = batch.getTelemetry();
        if (telemetry != null) {
            for (SecondaryEvent e : telemetry) {
                // Each item's count becomes its duration divided by the number of entities; 3
                // entities and a duration of 90 give 30. flushBatch calls this only after checking
                // that the entities are not empty.
                e.withCount(e.getDuration() / batch.entities.size());
            }
        }
        return telemetry;
    }

    /**
     * Each secondary is wrapped, its own time discarded and replaced by 1/n of the original's
     * time, and its count divided by n, so the merged share per entity adds back up to the batch
     * totals.
     */
    Collection<BasePayloadInfo> normalizeSecondaryPayloads(OperationBatch batch) {
        Collection<BasePayloadInfo> secPayloads = batch.getSecondaryPayloads();
        if (secPayloads != null) {
            int count = batch.entities.size();
            Collection<BasePayloadInfo> wrapped = new ArrayList<BasePayloadInfo>(secPayloads.size());
            for (BasePayloadInfo p : secPayloads) {
                BasePayloadInfo w = TypedPayload.wrap(p);
                w.discardTime();
                w.addTime(p, 1.0 / count);
                w.setCount(w.getPrimaryCount() / count);
                wrapped.add(w);
            }
            secPayloads = wrapped;
        }
        return secPayloads;
    }

    void finishCurrentTiming() {
        ThreadState ts = getThreadState();
        finishTiming(ts.threadManager, ts.timing);
    }

    /**
     * Sends only while recording, with an event present, and either not deferred or with deferred
     * completion requested; time measured by a nested timing payload is subtracted so the event
     * covers only its own work. The scope is cleared in every case.
     */
    void finishTiming(ProbeThreadManager mgr, TimingScope scope) {
        if (contextImpl.isRecording() && scope.event != null && (!scope.deferred || scope.finishDeferred)) {
            scope.event.calculateTime(contextImpl);
            if (scope.payload != null) {
                scope.event.subtractTime(scope.payload);
            }
            sendEvent(mgr, scope.event);
        }
        scope.clear();
    }

    void finishTimingScope() {
        resetTiming(getThreadState().timing);
    }

    void resetTiming(TimingScope scope) {
        scope.clear();
    }

    /**
     * Returns false when the current event was untracked and so was sent at once, with its key
     * mapping removed. Returns true when nothing was current or the event is tracked and waits for
     * flushBatch. The current key and event are cleared in every case.
     */
    boolean finishOperation(ThreadState ts) {
        boolean timingOnly = false;

        CurrentOperation op = ts.operation;
        if (op.currentEvent != null) {
            op.currentEvent.calculateTime(contextImpl);
            if (!op.tracked) {
                if (contextImpl.isRecording()) {
                    sendEvent(ts.threadManager, op.currentEvent);
                }
                if (op.currentKey != null) {
                    ts.eventsByKey.remove(op.currentKey);
                }
                timingOnly = true;
            }
        }
        op.currentKey = null;
        op.currentEvent = null;
        return !timingOnly;
    }

    /**
     * The top of the thread's origin stack takes precedence; ProbeHandler supplies one only when
     * the stack is empty.
     */
    Origin resolveOrigin(ThreadState ts) {
        Origin origin = peekOrigin(ts);
        if (origin == null) {
            origin = ProbeHandler.getOrigin(contextImpl);
        }
        return origin;
    }

    /**
     * An Origin key is pushed as it is; otherwise the origin mapped to the key is pushed, or the
     * current top is repeated, and the pushed value is null when neither exists. Each push is
     * balanced by one clearOrigins pop.
     */
    void pushOrigin(ThreadState ts, Object key) {
        BoundedDeque<Origin> origins = ts.origins;
        if (key instanceof Origin) {
            origins.push((Origin) key);
        } else {
            Origin origin = ts.originsByKey.get(key);
            if (origin == null && !origins.isEmpty()) {
                origin = origins.peek();
            }
            origins.push(origin);
        }
    }

    void clearOrigins() {
        BoundedDeque<Origin> origins = getThreadState().origins;
        if (!origins.isEmpty()) {
            origins.pop();
        }
    }

    ThreadState getThreadState() {
        return threadState.get();
    }

    /**
     * Drops the current operation and its key mapping without sending anything.
     */
    ThreadState clearCurrentOperation() {
        ThreadState ts = getThreadState();
        CurrentOperation op = ts.operation;
        if (op.currentKey != null) {
            ts.eventsByKey.remove(op.currentKey);
        }
        op.currentKey = null;
        op.currentEvent = null;
        return ts;
    }

    /**
     * Timing starts only while recording, but stopTiming always runs so pending is reset even if
     * recording stopped in between.
     */
    public void startTiming() {
        if (contextImpl.isRecording()) {
            TimingScope ts = getThreadState().timing;
            ts.startEventTiming(contextImpl);
        }
    }

    public void stopTiming() {
        TimingScope ts = getThreadState().timing;
        ts.stopEventTiming(contextImpl);
    }

    /**
     * nameObj may be a NamedOrigin that carries its own name, or an object looked up in
     * originsByKey, in which case its class name is the event name; without an origin nothing is
     * created. setCurrent receives a null key, so the key reaches only eventsByKey.
     */
    void startOperation(ThreadState ts, Object key, Object nameObj, int type, boolean current, boolean deferred) {
        Origin origin = null;
        if (nameObj instanceof NamedOrigin) {
            origin = (NamedOrigin) nameObj;
        } else if (nameObj != null) {
            origin = ts.originsByKey.get(nameObj);
        }

        // only create an event when there is an origin
        if (origin != null) {
            String name = origin instanceof NamedOrigin ? ((NamedOrigin) origin).name : nameObj.getClass().getName();
            PendingEvent event = new PendingEvent(contextImpl, name, type, origin);

            if (deferred) {
                event.setDeferred();
            }
            ProbeHandler.initTime(contextImpl, event);
            if (current) {
                ts.operation.setCurrent(null, event);
            }
            if (key != null) {
                ts.eventsByKey.put(key, event);
            }
        }
    }

    public Origin peekOrigin(ThreadState ts) {
        BoundedDeque<Origin> origins = ts.origins;
        if (!origins.isEmpty()) {
            return origins.peek();
        }
        return null;
    }

    public static class ThreadState {
        public final ProbeThreadManager threadManager;
        public TimingScope timing = new TimingScope();
        public OperationBatch batch = new OperationBatch();
        public CurrentOperation operation = new CurrentOperation();
        /**
         * The origin stack is bounded at 3 entries.
         */
        public BoundedDeque<Origin> origins = new BoundedDeque<Origin>(3);
        /**
         * Identity maps, so entities and keys are matched by reference rather than by equals.
         */
        public Map<Object, Map<Object, Object>> entityOwners = new WeakIdentityMap<Object, Map<Object, Object>>();
        public Map<Object, Origin> originsByKey = new WeakIdentityMap<Object, Origin>();
        public Map<Object, PendingEvent> eventsByKey = new WeakIdentityMap<Object, PendingEvent>();
        public boolean active;
        private com.zendeno.agent.probe.builtin.hibernate.criteria.CriteriaTracker criteria;

        public ThreadState() {
            threadManager = ThreadManagerProvider.getThreadManager();
        }

        /**
         * Created lazily, at most once per thread.
         */
        public com.zendeno.agent.probe.builtin.hibernate.criteria.CriteriaTracker getOrCreateCriteria() {
            if (criteria == null) {
                criteria = new com.zendeno.agent.probe.builtin.hibernate.criteria.CriteriaTracker();
            }
            return criteria;
        }
    }

    /**
     * pending is true between startEventTiming, when an event exists, and stopEventTiming; payload
     * measures that nested span and finishTiming subtracts it. clear resets only event and
     * payload, not the flags.
     */
    static class TimingScope {
        PendingEvent event;
        BasePayloadInfo payload;
        private boolean deferred;
        private boolean finishDeferred;
        private boolean pending;
        public boolean reported;
        public boolean counted;

        public void clear() {
            this.event = null;
            this.payload = null;
        }

        boolean isDeferred() {
            return deferred;
        }

        /**
         * Changing deferred also resets finishDeferred, so an earlier completion request does not
         * carry over.
         */
        void setDeferred(boolean deferred) {
            this.deferred = deferred;
            this.finishDeferred = false;
        }

        void setFinishDeferred(boolean finishDeferred) {
            this.finishDeferred = finishDeferred;
        }

        /**
         * With no event in scope nothing is measured and pending stays unchanged.
         */
        public void startEventTiming(ProbeContext context) {
            if (this.event != null) {
                this.pending = true;
                this.payload = ProbeHandler.fillTiming(context, BasePayloadInfo.createEmptyPayload());
            }
        }

        public void stopEventTiming(ProbeContext context) {
            if (payload != null) {
                this.payload.calculateTime(context);
            }
            this.pending = false;
        }
    }

    static class CurrentOperation {
        Object currentKey;
        PendingEvent currentEvent;
        boolean tracked;
        boolean suppressed;

        public void setCurrent(Object key, PendingEvent event) {
            currentKey = key;
            currentEvent = event;
            tracked = false;
        }
    }

    /**
     * One batch per thread, reused across operations; depth counts nested finishEntity calls, and
     * active routes recordPayload into the batch.
     */
    static class OperationBatch extends BasePayloadInfo {

        Collection<Object> entities;
        private List<BasePayloadInfo> secondaryPayloads = new ArrayList<BasePayloadInfo>();
        private List<SecondaryEvent> telemetry = new ArrayList<SecondaryEvent>();

        boolean active = false;
        boolean timed;
        int depth = 0;

        private OperationBatch() {
            super(null);
        }

        @Override
        public int getType() {
            return -14;
        }

        @SuppressWarnings("checkstyle:HiddenField")
        public void begin(ProbeContext context, Collection<Object> entities, boolean timed) {
            this.timed = timed;
            this.secondaryPayloads.clear();
            this.telemetry.clear();
            this.entities = entities;
            ProbeHandler.fillTiming(context, this);
            active = true;
            depth = 1;
        }

        /**
         * Deactivating drops collected data, entities and depth; activating keeps them.
         */
        public void setState(boolean active, boolean timed) {
            this.active = active;
            this.timed = timed;
            if (!active) {
                secondaryPayloads.clear();
                telemetry.clear();
                entities = null;
                depth = 0;
            }
        }

        public void addSecondaryPayload(BasePayloadInfo payload) {
            this.secondaryPayloads.add(payload);
        }

        @Override
        public Collection<BasePayloadInfo> getSecondaryPayloads() {
            return secondaryPayloads;
        }

        public List<SecondaryEvent> getTelemetry() {
            return telemetry;
        }

        public void addTelemetry(SecondaryEvent item) {
            this.telemetry.add(item);
        }
    }

    /**
     * The description is the type name for eventIndex followed by the object name, for example
     * "Get" + "Order".
     */
    static class PendingEvent extends CompositePayloadInfo {

        int eventIndex;

        @SuppressWarnings("checkstyle:HiddenField")
        public PendingEvent(ProbeContext context, String objectName, int eventIndex, Origin origin) {
            super(context, JpaProbe.sharedMetaData.getEventMetaData().getTypeName(eventIndex) + objectName, origin);
            this.eventIndex = eventIndex;
        }

        @SuppressWarnings("checkstyle:HiddenField")
        public void updateDescription(ProbeContext context, String objectName) {
            this.setDescription(context, JpaProbe.sharedMetaData.getEventMetaData().getTypeName(eventIndex) + objectName);
        }

        @Override
        public int getType() {
            return -14;
        }

        /**
         * Strips as many leading characters as the type-name prefix has, so "GetOrder" with prefix
         * "Get" yields "Order"; a description shorter than the prefix is returned unchanged.
         */
        public String getDescriptionSuffix() {
            String description = getDescription();
            String prefix = JpaProbe.sharedMetaData.getEventMetaData().getTypeName(eventIndex);
            int start = prefix.length();
            if (description.length() >= start) {
                description = description.substring(start);
            }
            return description;
        }
    }

    /**
     * Carries the display name that startOperation uses for the event in place of a class name.
     */
    public static class NamedOrigin extends Origin {
        String name;

        public NamedOrigin(Origin origin, String name) {
            super(origin);
            this.name = name;
        }
    }
}
