/*
 * Turns Kafka consumer activity into payload events, hotspots and per-second telemetry from the
 * intercepted methods listed in getInterceptionMethods. Start calls (onPoll, onBatch) resolve a
 * name for each record, start a timed event and possibly enter a hotspot, leaving both in the
 * calling thread's KafkaThreadState. The matching end call on the same thread (endRecord,
 * endBatch) finishes and submits the event and exits the hotspot. onRecords records untimed events
 * for polls outside Spring and, unless configured, stream threads. Counters shared by all threads
 * are drained by fillTelemetryData.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.AgentThreads;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.TelemetryProbe;
import com.zendeno.agent.probe.config.ConfigHandler;
import com.zendeno.agent.probe.events.PayloadEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe extends ProbeBase implements TelemetryProbe {
    /**
     * Kinds stored in each payload: onRecords uses POLL_EVENT, onPoll uses SINGLE_EVENT, and
     * onBatch uses BATCHED_EVENT.
     */
    private final static int POLL_EVENT = 0;
    private final static int SINGLE_EVENT = 1;
    private final static int BATCHED_EVENT = 2;

    public final static String SPRING_TYPE_NAME = "Spring";
    public final static String BATCHED_TYPE_NAME = "Batched";
    
    public final static String EVENT_COUNT_GROUP = "Event count";
    public final static String SPRING_EVENTS_TELEMETRY = "Spring events";
    public final static String OTHER_EVENTS_TELEMETRY = "Other events";
    
    public final static String AVERAGE_LISTENER_TIME_GROUP = "Average listener execution time";
    public final static String EXECUTION_TIME_TELEMETRY = "Execution time";
    
    public final static String KEY_SIZE_DATA = "Key Size";
    public final static String VALUE_SIZE_DATA = "Value Size";
    
    private final static String SPRING_CONSUMER_CLASS = "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer";
    public final static String STREAM_THREAD_CLASS = "org.apache.kafka.streams.processor.internals.StreamThread";
    public final static String RUN_METHOD = "run";

    /**
     * Sentinel that onBatch compares by identity, so it cannot be confused with a real record
     * name, to tell "no name seen yet" from an assigned name.
     */
    private final static String UNASSIGNED_NAME = "__zendeno_unassigned_common_name";
    /**
     * Put in place of a null event-script result; submitEvent compares against it by identity and
     * then creates no event, but still updates the counters.
     */
    private final static String UNRECORDED_EVENT_NAME = "__zendeno_unrecorded_event";

    /**
     * Shared placeholder added to a batch list for each record without a name, keeping list
     * positions aligned with the batch; endBatch skips it by identity.
     */
    private final static KafkaEventPayload EMPTY_EVENT = new KafkaEventPayload("", null, -1, -1, -1, null);

    /**
     * Per thread probe state data structure
     */
    public static class KafkaThreadState extends ProbeBase.ProbeThreadState {
        /**
         * Parallel to RUN_METHOD_NAMES: index 0 is the Spring consumer run method and index 1 the
         * stream thread run method, matching the index that resolveFlags gets back.
         */
        private static final String[] SPRING_CLASS_NAMES = new String[] {
                SPRING_CONSUMER_CLASS, STREAM_THREAD_CLASS };
        private static final String[] RUN_METHOD_NAMES = new String[] {
                RUN_METHOD, RUN_METHOD };
        /**
         * Timed event started by onPoll or onBatch; the matching end call submits it and then sets
         * it to null.
         */
        public KafkaEventPayload pendingEvent;
        /**
         * Zero means no hotspot is open; a nonzero handle is passed once to exitInterceptionMethod
         * and then reset.
         */
        public long interceptionHandle;
        private boolean springFlag;
        private boolean otherFlag;
        private boolean flagsResolved;
        /**
         * Created lazily, so threads that never process a batch allocate no list.
         */
        private List<KafkaEventPayload> batchEvents;

        /**
         * Reused for every record on this thread, so script calls allocate no adapter each time.
         */
        private ConsumerRecordAdapter recordAdapter;
        
        public KafkaThreadState(ProbeBase probe) {
            super(probe);
        }

        /**
         * @return true if the current thread runs a Spring Kafka listener consumer
         */
        public boolean isSpring() {
            resolveFlags();
            return springFlag;
        }

        /**
         * @return true if the current thread runs a Kafka Streams stream thread
         */
        public boolean isOther() {
            resolveFlags();
            return otherFlag;
        }

        // Determines both flags once from the run methods found for the current thread
        private void resolveFlags() {
            // The flag is set before the stack lookup, so the lookup runs at most once per thread,
            // and a value set by setSpring or setOther is never overwritten by it.
            if (!flagsResolved) {
                flagsResolved = true;
                // When the thread context reports a recorded start, no lookup is made and the
                // flags keep their current values (false unless set).
                if (!threadContext.isRecordedStart()) {
                    int idx = AgentThreads.getInstance().findCallerIndex(SPRING_CLASS_NAMES, RUN_METHOD_NAMES);
                    // Any index other than 0 or 1 leaves both flags false.
                    springFlag = idx == 0;
                    otherFlag = idx == 1;
                }
            }        
        }
        
        /**
         * Also marks the flags resolved, so a later isSpring or isOther call skips the stack
         * lookup.
         */
        public void setSpring(boolean springFlag) {
            this.springFlag = springFlag;
            flagsResolved = true;
        }
        
        public void setOther(boolean otherFlag) {
            this.otherFlag = otherFlag;
            flagsResolved = true;
        }
        
        public ConsumerRecordAdapter bindRecord(Object consumerRecord, ConsumerRecordAccessor accessor) {
            if (recordAdapter == null) {
                recordAdapter = new ConsumerRecordAdapter();
            }
            recordAdapter.bind(consumerRecord, accessor);
            return recordAdapter;
        }

        public List<KafkaEventPayload> getBatchEvents() {
            if (batchEvents == null) {
                batchEvents = new ArrayList<>();
            }
            return batchEvents;
        }
        
        /**
         * Keeps the list object for reuse and only removes its entries.
         */
        public void clearBatch() {
            if (batchEvents != null) batchEvents.clear();
        }
    }

    /**
     * Each thread gets its own KafkaThreadState tied to this probe, so start and end calls pair
     * only within one thread.
     */
    private final ThreadLocal<KafkaThreadState> threadState = AgentThreads.getInstance().newThreadLocal(() -> new KafkaThreadState(this));

    /**
     * Null means hotspot names fall back to the record's topic in resolveName.
     */
    private RequestResolverScript hotspotScript;
    /**
     * Null means payloads carry no event name, so submitEvent keeps the name the created event
     * already has.
     */
    private RequestResolverScript eventScript;
    private boolean enabled = true;
    private HotspotRecordingMode recordingMode = KafkaProbeConfig.DEFAULT_HOTSPOT_RECORDING_MODE;
    private boolean recordAllBatches = false;
    /**
     * Whether hotspots are entered; derived from enabled, recordingMode and recording in
     * setConfiguration and setRecording.
     */
    private boolean probeRecording = false;

    /**
     * Written from many consumer threads without locking; eventCount and listenerTimeTotal count
     * timed events, and otherEventCount counts untimed poll events.
     */
    private final LongAdder eventCount = new LongAdder();
    private final LongAdder otherEventCount = new LongAdder();
    private final LongAdder listenerTimeTotal = new LongAdder();

    public KafkaProbe() {
        super(true);
    }

    public KafkaThreadState getThreadState() {
        return threadState.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Additional data is declared in the order Partition, Key Size, Value Size, matching
        // indices 0, 1 and 2 used in submitEvent, and the three telemetry series are declared in
        // the same order as the slots fillTelemetryData fills.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Kafka").payload(true).events(true).telemetry(true);
        metaData.customTypeNames("Event", SPRING_TYPE_NAME, BATCHED_TYPE_NAME);
        metaData.partiallyTimed(true);
        metaData.addAdditionalData("Partition", DataType.INT);
        metaData.addAdditionalData(KEY_SIZE_DATA, DataType.INT);
        metaData.addAdditionalData(VALUE_SIZE_DATA, DataType.INT);
        metaData.startTelemetryGroup(EVENT_COUNT_GROUP, true, false);
        metaData.addCustomTelemetry(SPRING_EVENTS_TELEMETRY, Unit.PER_SECOND, 0, "se", true);
        metaData.addCustomTelemetry(OTHER_EVENTS_TELEMETRY, Unit.PER_SECOND, 0, "oe", true);
        metaData.startTelemetryGroup(AVERAGE_LISTENER_TIME_GROUP);
        metaData.addCustomTelemetry(EXECUTION_TIME_TELEMETRY, Unit.MICROSECONDS, 0, "et", true);  // et like executionTime
        return metaData;
    }

    @Override
    public void setConfiguration(ProbeSettings settings, ConfigHandler handler, boolean isEnabled) {
        super.setConfiguration(settings, handler, isEnabled);
        // Settings of any other type leave the scripts, modes and flags as they were.
        if (settings instanceof KafkaProbeConfig) {
            KafkaProbeConfig config = (KafkaProbeConfig) settings;
            hotspotScript = config.hotspotScript();
            eventScript = config.eventScript();
            recordingMode = config.getHotspotRecordingMode();
            enabled = config.isHotspotsEnabled();
            recordAllBatches = config.isRecordStreams();
            if (enabled) {
                // ALWAYS turns hotspots on regardless of recording; any other mode follows the
                // current recording flag, e.g. PROBE_RECORDING with recording off gives false
                // until setRecording(true).
                probeRecording = recordingMode == HotspotRecordingMode.ALWAYS || recording;
            } else {
                probeRecording = false;
            }
        }
    }

    @Override
    public void setRecording(boolean recording, boolean alwaysOn, boolean eventRecording) {
        super.setRecording(recording, alwaysOn, eventRecording);
        // Only PROBE_RECORDING follows recording changes here; in ALWAYS mode the flag stays true,
        // and when hotspots are disabled it stays false.
        if (enabled && recordingMode == HotspotRecordingMode.PROBE_RECORDING) {
            probeRecording = recording;
        }
        // Counters are emptied when recording stops, so telemetry after a restart does not include
        // earlier events.
        if (!recording) {
            eventCount.reset();
            otherEventCount.reset();
            listenerTimeTotal.reset();
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Both poll overloads (Duration and long timeout) go to one handler; the two run methods
        // get their own handlers; the record and batch listener methods pass parameter 0, the
        // record or the records, to their handlers.
        return new InterceptionDefinition[] {
            new InterceptionDefinition(
                    "org/apache/kafka/clients/consumer/KafkaConsumer",
                    "poll",
                    "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
                    137438958592L)
                .group(com.zendeno.agent.util.InterceptionGroup.KAFKA).handler("poll"),
            new InterceptionDefinition(
                "org/apache/kafka/clients/consumer/KafkaConsumer",
                "poll",
                "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
                137438958592L)
            .group(com.zendeno.agent.util.InterceptionGroup.KAFKA).handler("poll"),
            new InterceptionDefinition(
                    STREAM_THREAD_CLASS,
                    RUN_METHOD,
                    "()V",
                    16384L)
                .handler("streamThread"),
            new InterceptionDefinition(
                    SPRING_CONSUMER_CLASS,
                    RUN_METHOD,
                    "()V",
                    16384L)
                .handler("springConsumer"),
            new InterceptionDefinition(
                    SPRING_CONSUMER_CLASS,
                    "doInvokeRecordListener",
                    "(Lorg/apache/kafka/clients/consumer/ConsumerRecord;Ljava/util/Iterator;)Ljava/lang/RuntimeException;",
                    16640L)
                .passParameters(new int[] {0}).group(com.zendeno.agent.util.InterceptionGroup.KAFKA).handler("springSingle"),
            new InterceptionDefinition(
                    SPRING_CONSUMER_CLASS,
                    "doInvokeBatchListener",
                    "(Lorg/apache/kafka/clients/consumer/ConsumerRecords;Ljava/util/List;)Ljava/lang/RuntimeException;",
                    16640L)
                .passParameters(new int[] {0}).group(com.zendeno.agent.util.InterceptionGroup.KAFKA).handler("springBatch"),
        };
    }

    /**
     * Starts the event and the hotspot for a single consumer record.
     */
    public void onPoll(ConsumerRecordAccessor accessor, Object recordIter) {
        // Returns at once when neither events nor hotspots are wanted, so no name is resolved.
        if (recording || probeRecording) {
            KafkaThreadState ts = getThreadState();
            String eventName = resolveName(recordIter, accessor, ts);
            // A null name skips both the event and the hotspot for this record.
            if (eventName != null) {
                if (recording) {
                    KafkaEventPayload event = buildPayload(ts, accessor, recordIter, eventName, SINGLE_EVENT);
                    contextImpl.getPayloadTimer().start(event, 1);
                    // Left for endRecord, which times, submits and clears it.
                    ts.pendingEvent = event;
                }
                if (probeRecording) {
                    // The handle is kept so endRecord can exit exactly this hotspot.
                    ts.interceptionHandle = ts.threadContext.enterInterceptionMethod(
                            "KAFKA: " + eventName, 12, false, true);
                }
            }
        }
    }

    /**
     * A script result is returned as it is, including null, which callers treat as "skip this
     * record"; if the script throws, the topic is used, e.g. a failing script on a record from
     * topic "orders" gives "orders".
     */
    private String resolveName(Object consumerRecord, ConsumerRecordAccessor accessor, KafkaThreadState ts) {
        if (hotspotScript != null) {
            try {
                return hotspotScript.getName(com.zendeno.agent.ScriptContexts.current(), ts.bindRecord(consumerRecord, accessor));
            } catch (Throwable t) {
                if (isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return accessor.getTopic(consumerRecord);
    }

    private KafkaEventPayload buildPayload(KafkaThreadState ts, ConsumerRecordAccessor accessor, Object consumerRecord,
                                           String eventName, int eventType) {
        Integer partition;
        int keySize;
        int valueSize;
        // Partition and sizes are read only when event recording is on; otherwise partition is
        // null and both sizes are 0.
        if (eventRecording) {
            partition = accessor.getPartition(consumerRecord);
            keySize = accessor.getSerializedKeySize(consumerRecord);
            valueSize = accessor.getSerializedValueSize(consumerRecord);
        } else {
            partition = null;
            keySize = 0;
            valueSize = 0;
        }
        String namedEvent = null;
        // Without an event script namedEvent stays null; a null script result becomes the
        // unrecorded marker; a throwing script also leaves it null.
        if (eventScript != null) {
            try {
                namedEvent = eventScript.getName(com.zendeno.agent.ScriptContexts.current(), ts.bindRecord(consumerRecord, accessor));
                if (namedEvent == null) namedEvent = UNRECORDED_EVENT_NAME;
            } catch (Throwable t) {
                if (isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return new KafkaEventPayload(eventName, partition, keySize, valueSize, eventType, namedEvent);
    }

    /**
     * Completes the pending event of a single consumer record and leaves its hotspot.
     */
    public void endRecord() {
        KafkaThreadState ts = getThreadState();
        // If recording stopped after onPoll, the pending event is dropped without being submitted.
        if (recording) {
            KafkaEventPayload event = ts.pendingEvent;
            if (event != null) {
                event.calculateTime(contextImpl);
                contextImpl.addPayloadInfo(event);
                submitEvent(event, true);
            }
        }
        // Cleared in every case so a stale event is never ended twice.
        ts.pendingEvent = null;
        long interceptionHandle = ts.interceptionHandle;
        if (interceptionHandle != 0) {
            // Reset before exiting, so a repeated endRecord finds 0 and exits nothing.
            ts.interceptionHandle = 0;
            ts.threadContext.exitInterceptionMethod(interceptionHandle, null);
        }
    }

    /**
     * Starts the events and the hotspot for a batch of consumer records.
     */
    public void onBatch(ConsumerRecordAccessor accessor, Object batchOrRecord) {
        // Read once so that one value of recording decides both the list handling and the pending
        // event in this call.
        boolean showEvent = recording;
        if (showEvent || probeRecording) {
            KafkaThreadState ts = getThreadState();
            int count = accessor.getRecordCount(batchOrRecord);
            // More than one record builds one event per record; exactly one record takes the
            // simpler path; zero records do nothing.
            if (count > 1) {
                List<KafkaEventPayload> batchEvents = null;
                if (showEvent) {
                    batchEvents = ts.getBatchEvents();
                    // Removes entries a previous batch may have left, e.g. one whose records all
                    // had null names.
                    batchEvents.clear();
                }
                String top = UNASSIGNED_NAME;
                boolean hasEvent = false;
                boolean hasEmpty = false;
                // top starts as the sentinel, takes the first name, and becomes null for good once
                // a different name appears: names [a, a] keep "a", names [a, b] give null and the
                // hotspot "KAFKA: Batched records".
                for (Object consumerRecord : ((Iterable) batchOrRecord)) {
                    String eventName = resolveName(consumerRecord, accessor, ts);
                    if (eventName != null) {
                        hasEvent = true;
                        if (showEvent) {
                            batchEvents.add(buildPayload(ts, accessor, consumerRecord, eventName, BATCHED_EVENT));
                        }
                        if (top != null) {
                            if (top == UNASSIGNED_NAME) {
                                top = eventName;
                            } else if (!top.equals(eventName)) {
                                top = null;
                            }
                        }
                    } else {
                        // Marks a record without a name; the placeholder keeps the list aligned
                        // with the batch.
                        hasEmpty = true;
                        if (showEvent) {
                            batchEvents.add(EMPTY_EVENT);
                        }
                    }
                }
                if (hasEvent) {
                    if (showEvent) {
                        // One timed event for the whole batch; endBatch copies its timing into
                        // each record's event.
                        KafkaEventPayload event = new KafkaEventPayload(null, null, -1, -1, BATCHED_EVENT, null);
                        contextImpl.getPayloadTimer().start(event, 1);
                        ts.pendingEvent = event;
                    }
                    // The hotspot is entered only when every record in the batch had a name.
                    if (!hasEmpty && probeRecording) {
                        ts.interceptionHandle = ts.threadContext.enterInterceptionMethod(
                                top != null ? "KAFKA: " + top : "KAFKA: Batched records",
                                12, false, true);
                    }
                }
            } else if (count == 1){
                Object consumerRecord = ((Iterable) batchOrRecord).iterator().next();
                String eventName = resolveName(consumerRecord, accessor, ts);
                if (eventName != null) {
                    if (showEvent) {
                        // Emptying the list makes endBatch submit this single event directly
                        // instead of copying timing into list entries.
                        ts.clearBatch();
                        KafkaEventPayload event = buildPayload(ts, accessor, consumerRecord, eventName, BATCHED_EVENT);
                        contextImpl.getPayloadTimer().start(event, 1);
                        ts.pendingEvent = event;
                    }
                    if (probeRecording) {
                        ts.interceptionHandle = ts.threadContext.enterInterceptionMethod("KAFKA: " + eventName, 12, false, true);
                    }
                }
            }
        }
    }

    /**
     * Completes the pending events of a batch and leaves its hotspot.
     */
    public void endBatch() {
        KafkaThreadState ts = getThreadState();
        if (recording) {
            KafkaEventPayload batchEvent = ts.pendingEvent;
            if (batchEvent != null) {
                batchEvent.calculateTime(contextImpl);
                List<KafkaEventPayload> batchEvents = ts.getBatchEvents();
                // An empty list comes from the single-record path, where the pending event is the
                // record's own event.
                if (batchEvents.isEmpty()) {
                    contextImpl.addPayloadInfo(batchEvent);
                    submitEvent(batchEvent, true);
                } else {
                    int size = batchEvents.size();
                    for (int i = 0; i < size; i++) {
                        KafkaEventPayload event = batchEvents.get(i);
                        if (event != EMPTY_EVENT) {
                            // Each record event takes its timing from the batch event together
                            // with the batch size, e.g. a batch of 3 passes size 3 to each of the
                            // 3 entries.
                            event.copyData(batchEvent, size);
                            contextImpl.addPayloadInfo(event);
                            submitEvent(event, true);
                        }
                    }
                    // Emptied only after all entries are submitted, so the next batch starts with
                    // no entries.
                    batchEvents.clear();
                }
            }
        } else {
            // When recording is off the collected entries are discarded without being submitted.
            ts.clearBatch();
        }
        ts.pendingEvent = null;
        long interceptionHandle = ts.interceptionHandle;
        if (interceptionHandle != 0) {
            // Reset before exiting so a repeated endBatch cannot exit the same hotspot twice.
            ts.interceptionHandle = 0;
            ts.threadContext.exitInterceptionMethod(interceptionHandle, null);
        }
    }

    /**
     * Marks the current thread as a Spring listener consumer thread.
     */
    public void markSpring() {
        KafkaThreadState ts = getThreadState();
        // Setting the flag also marks it resolved, so onRecords in this thread skips the stack
        // lookup.
        ts.setSpring(true);
    }

    /**
     * Clears the Spring listener consumer mark of the current thread.
     */
    public void unmarkSpring() {
        KafkaThreadState ts = getThreadState();
        ts.setSpring(false);
    }

    /**
     * Marks the current thread as a Kafka Streams stream thread.
     */
    public void markBatched() {
        KafkaThreadState ts = getThreadState();
        // Sets the flag read by isOther, which onRecords checks together with recordAllBatches.
        ts.setOther(true);
    }
    
    /**
     * Clears the Kafka Streams stream thread mark of the current thread.
     */
    public void unmarkBatched() {
        KafkaThreadState ts = getThreadState();
        ts.setOther(false);
    }
    
    /**
     * Records an event for each consumer record, except in Spring consumer threads and, unless configured, in stream threads.
     */
    public void onRecords(Object consumerRecords, ConsumerRecordAccessor accessor) {
        // Empty poll results are skipped before any thread state is fetched.
        if (recording && !accessor.isEmpty(consumerRecords)) {
            KafkaThreadState ts = getThreadState();
            // On the first call in a thread without an earlier mark, isSpring triggers the
            // one-time stack lookup that also decides isOther.
            if (!ts.isSpring() && (recordAllBatches || !ts.isOther())) {
                for (Object consumerRecord : ((Iterable) consumerRecords)) {
                    String eventName = resolveName(consumerRecord, accessor, ts);
                    if (eventName != null) {
                        KafkaEventPayload event = buildPayload(ts, accessor, consumerRecord, eventName, POLL_EVENT);
                        // These events get timing and an id but their time is discarded, and they
                        // are counted as other events because fullTiming is false.
                        ProbeHandler.fillTimingAndId(contextImpl, event).discardTime();
                        contextImpl.addPayloadInfo(event);
                        submitEvent(event, false);
                    }
                }
            }
        }
    }

    private void submitEvent(KafkaEventPayload event, boolean fullTiming) {
        // The unrecorded marker is compared by identity; the counters below are updated even when
        // no event is created.
        if (eventRecording && event.eventName != UNRECORDED_EVENT_NAME) {
            PayloadEvent kafkaEvent = (PayloadEvent) contextImpl.createEvent((ProbeThreadManager) null,
                    (PayloadInfo) event, event.kind, (Object) null);
            kafkaEvent.additionalData(0, event.partition);
            // Negative sizes, such as -1, are reported as 0.
            kafkaEvent.additionalIntData(1, Math.max(0, event.keySize));
            kafkaEvent.additionalIntData(2, Math.max(0, event.valueSize));
            if (event.eventName != null) {
                kafkaEvent.setEventName(contextImpl, event.eventName);
            }
            contextImpl.addEvent(kafkaEvent);
        }
        if (fullTiming) {
            // Only timed events add to the listener time total and the count used as the divisor
            // for the average.
            eventCount.increment();
            listenerTimeTotal.add(event.getTime(4));
        } else {
            otherEventCount.increment();
        }
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] data) {
        // Each call drains the counters, so every value covers only the interval since the
        // previous call.
        long otherCount = otherEventCount.sumThenReset();
        long totalCount = eventCount.sumThenReset();
        long listenerTime = listenerTimeTotal.sumThenReset();
        
        data[0] = totalCount;
        data[1] = otherCount;
        // Average time per timed event, e.g. 3 events totalling 900 give 300; with no timed events
        // the slot gets Long.MIN_VALUE instead of dividing by zero.
        data[2] = totalCount > 0 ? listenerTime / totalCount : Long.MIN_VALUE;  // microseconds
    }

    /**
     * Immutable record of one event: the descriptor made from the hotspot name, partition and
     * serialized sizes (null and 0 when event recording is off), the kind, and an optional event
     * name.
     */
    public static class KafkaEventPayload extends BasePayloadInfo {
        final Integer partition;
        public final int kind;
        public final String eventName;
        final int keySize;
        final int valueSize;

        public KafkaEventPayload(String event, Integer partition, int keySize,
                                 int valueSize, int kind, String eventName) {
            super(ProbeHandler.getZendeNoDescriptor(event));
            this.partition = partition;
            this.keySize = keySize;
            this.valueSize = valueSize;
            this.kind = kind;
            this.eventName = eventName;
        }

        @Override
        public int getType() {
            return -49;
        }
    }
}
