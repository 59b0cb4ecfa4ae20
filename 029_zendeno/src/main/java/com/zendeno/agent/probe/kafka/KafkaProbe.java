/*
 * Times and records Kafka message consumption, splitting consumed records or batches into
 * intercepted units and turning them into payloads, events and telemetry counters. Hook callers
 * pair onRecord with exitRecord and onRecords with exitRecords on the same thread. Between the two
 * calls, a ThreadState keeps the open payload, the batch child list and the interception handle.
 * recordSpringBatch instead records every record at once, without a matching exit. Each record's
 * name comes from a hotspot script or its topic, and an optional event script can rename or
 * suppress its event. The LongAdder counters are shared across threads, drained by
 * fillTelemetryData and cleared when recording stops.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.scripts.EventNameScript;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe extends AbstractProbe implements TelemetryFiller {
    /**
     * Stored in RecordPayload.type and passed as the event type: ITERATED comes from
     * recordSpringBatch, SINGLE from onRecord, and BATCH from onRecords for both its count paths.
     */
    private static final int RECORD_TYPE_ITERATED = 0;
    private static final int RECORD_TYPE_SINGLE = 1;
    private static final int RECORD_TYPE_BATCH = 2;

    public static final String springTypeName = "Spring";
    public static final String batchedTypeName = "Batched";

    public static final String eventCountGroup = "Event count";
    public static final String springEventsMetric = "Spring events";
    public static final String otherEventsMetric = "Other events";
    public static final String listenerTimeGroup = "Average listener execution time";
    public static final String executionTimeMetric = "Execution time";

    public static final String keySizeMetric = "Key Size";
    public static final String valueSizeMetric = "Value Size";

    private static final String springListenerClassName = "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer";
    public static final String streamThreadClassName = "org.apache.kafka.streams.processor.internals.StreamThread";
    public static final String runMethodName = "run";

    /**
     * A private sentinel compared by reference in onRecords, meaning no named record has been seen
     * yet in the batch.
     */
    private static final String unassignedCommonName = "__zendeno_unassigned_common_name";
    /**
     * Set when the event script returns null; recordEvent checks for it by reference, skips the
     * event and still updates the counters.
     */
    private static final String unrecordedEventName = "__zendeno_unrecorded_event";

    /**
     * One shared placeholder for unnamed batch records. It keeps the child list aligned with the
     * batch and is skipped by reference in exitRecords, so it is never emitted.
     */
    private static final RecordPayload emptyPayload = new RecordPayload("", null, -1, -1, -1,  null);

    /**
     * Each thread gets its own state, created on first access, so the payload and handle left open
     * by an on* call are visible to the matching exit call.
     */
    private final ThreadLocal<ThreadState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(() -> new ThreadState(this));

    private RequestResolverScript requestResolverScript;
    private EventNameScript eventNameScript;
    /**
     * These mirror KafkaSplitConfig, and setConfiguration and setRecording derive
     * interceptRecording from them.
     */
    private boolean splitEnabled = true;
    private RecordingMode splitMode = KafkaSplitConfig.defaultSplitMode;
    private boolean recordStreams = KafkaConfigBase.defaultRecordStreams;
    /**
     * When true, each named record or uniformly named batch is wrapped in an interception method
     * labelled "KAFKA: " plus the name.
     */
    private boolean interceptRecording = false;

    /**
     * eventCount and totalExecutionTime grow together for every payload recorded by an exit call.
     * otherEventCount counts recordSpringBatch records.
     */
    private final LongAdder eventCount = new LongAdder();
    private final LongAdder otherEventCount = new LongAdder();
    private final LongAdder totalExecutionTime = new LongAdder();

    public KafkaProbe() {
        super(true);
    }

    public ThreadState getThreadState() {
        return threadState.get();
    }

    /**
     * The additional data is added in the same order that recordEvent writes it: attribute 0 is
     * the partition, and additional ints 1 and 2 are the key and value sizes. The three custom
     * telemetry entries, in registration order, are the slots fillTelemetryData fills at indices
     * 0, 1 and 2.
     */
    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData data = ProbeMetaData.create("Kafka")
                .payload(true).events(true).telemetry(true);

        data.customTypeNames("Event", springTypeName, batchedTypeName);
        data.partiallyTimed(true);
        data.addAdditionalData("Partition", ProbeDataType.INT);
        data.addAdditionalData(keySizeMetric, ProbeDataType.INT_COUNT);
        data.addAdditionalData(valueSizeMetric, ProbeDataType.INT_COUNT);

        data.startTelemetryGroup(eventCountGroup, true, false);
        data.addCustomTelemetry(springEventsMetric, TelemetryType.PLAIN, 0,"se", true);
        data.addCustomTelemetry(otherEventsMetric, TelemetryType.PLAIN, 0, "oe", true);
        data.startTelemetryGroup(listenerTimeGroup);
        data.addCustomTelemetry(executionTimeMetric, TelemetryType.MICROSECONDS, 0, "et", true);

        return data;
    }

    /**
     * Only a KafkaSplitConfig updates these fields; any other configuration type leaves the
     * previous script and split values in place.
     */
    @Override
    public void setConfiguration(ProbeConfiguration probeConfiguration, ToggleState settings, boolean important) {
        super.setConfiguration(probeConfiguration, settings, important);

        if (probeConfiguration instanceof KafkaSplitConfig) {
            KafkaSplitConfig config = (KafkaSplitConfig) probeConfiguration;

            requestResolverScript = config.getHotspotScript();
            eventNameScript = config.getEventScript();

            splitMode = config.getSplitMode();
            splitEnabled = config.isSplit();
            recordStreams = config.isRecordStreams();

            // With split disabled there is never an interception. ALWAYS always intercepts. Any
            // other mode copies the current recording flag, which setRecording keeps in step for
            // PROBE_RECORDING.
            if (splitEnabled) {
                if (splitMode == RecordingMode.ALWAYS) {
                    interceptRecording = true;
                } else {
                    interceptRecording = recording;
                }
            } else {
                interceptRecording = false;
            }
        }
    }

    @Override
    public void setRecording(boolean recording, boolean enableObjectAllocation, boolean cpuTiming) {
        super.setRecording(recording, enableObjectAllocation, cpuTiming);
        if (splitEnabled && splitMode == RecordingMode.PROBE_RECORDING) {
            interceptRecording = recording;
        }
        // Clearing the counters when recording stops keeps values accumulated before the stop out
        // of the next recording's first telemetry interval.
        if (!recording) {
            eventCount.reset();
            otherEventCount.reset();
            totalExecutionTime.reset();
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Both poll overloads, with a Duration and with a long timeout, are hooked. The run
        // methods of the stream thread and the Spring listener container frame a consumer thread.
        // The Spring single and batch listener methods pass argument 0, the record or the records.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("org/apache/kafka/clients/consumer/KafkaConsumer", "poll", "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;", 137438958592L)
                        .loaderContext(LoaderContextType.KAFKA).callbackName("poll"),
                new InterceptionDefinition("org/apache/kafka/clients/consumer/KafkaConsumer", "poll", "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;", 137438958592L)
                        .loaderContext(LoaderContextType.KAFKA).callbackName("poll"),
                new InterceptionDefinition(streamThreadClassName, runMethodName, "()V", 16384L).callbackName("streamThread"),
                new InterceptionDefinition(springListenerClassName, runMethodName, "()V", 16384L).callbackName("springConsumer"),
                new InterceptionDefinition(springListenerClassName, "doInvokeRecordListener", "(Lorg/apache/kafka/clients/consumer/ConsumerRecord;Ljava/util/Iterator;)Ljava/lang/RuntimeException;",
                        16640L).passedParameters(new int[]{0}).loaderContext(LoaderContextType.KAFKA).callbackName("springSingle"),
                new InterceptionDefinition(springListenerClassName, "doInvokeBatchListener", "(Lorg/apache/kafka/clients/consumer/ConsumerRecords;Ljava/util/List;)Ljava/lang/RuntimeException;",
                        16640L).passedParameters(new int[]{0}).loaderContext(LoaderContextType.KAFKA).callbackName("springBatch"),
        };
    }

    /**
     * Starts a single-record unit that exitRecord must close on the same thread. A null name from
     * the hotspot script skips the record completely, so exitRecord then finds nothing to emit or
     * close.
     */
    public void onRecord(KafkaConsumerAccessor accessor, Object o) {
        if (recording || interceptRecording) {
            ThreadState state = getThreadState();

            String hotspotName = resolveName(o, accessor, state);

            if (hotspotName != null) {
                if (recording) {
                    RecordPayload payload = buildPayload(state, accessor, o, hotspotName, RECORD_TYPE_SINGLE);
                    // The timing set here is completed by calculateTime in exitRecord before the
                    // payload is emitted.
                    ProbeHandler.fillTimingAndId(contextImpl, payload);
                    state.lastRecord = payload;
                }

                if (interceptRecording) {
                    // The returned handle is kept so that exitRecord can close exactly this
                    // interception; a handle of zero means none is open.
                    state.interceptHandle = state.threadManager.enterInterceptionMethod("KAFKA: " + hotspotName,
                            12, false, true);
                }
            }
        }
    }

    /**
     * A script result is returned as it is, including null, which callers read as "skip this
     * record". Only when the script throws is the error swallowed (printed in debug mode) and the
     * topic used instead. With no script, the topic is always used.
     */
    private String resolveName(Object o, KafkaConsumerAccessor accessor, ThreadState state) {
        if (requestResolverScript != null) {
            try {
                return requestResolverScript.getName(DefaultScriptContext.getInstance(),
                        state.wrapRecord(o, accessor));
            } catch (Throwable t) {
                if (isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return accessor.topic(o);
    }

    private RecordPayload buildPayload(ThreadState state, KafkaConsumerAccessor accessor, Object o, String hotspotName, int recordType) {
        Integer partition;
        int key;
        int value;
        // Partition and sizes are read only when events are recorded, because only recordEvent
        // uses them; otherwise partition is null and the sizes are 0.
        if (eventRecording) {
            partition = accessor.partition(o);
            key = accessor.serializedKeySize(o);
            value = accessor.serializedValueSize(o);
        } else {
            partition = null;
            key = 0;
            value = 0;
        }

        String eventName = null;

        // A null script result becomes the unrecorded sentinel, which suppresses the event. A
        // thrown exception leaves eventName null, so the event keeps the hotspot descriptor.
        if (eventNameScript != null) {
            try {
                eventName = eventNameScript.getName(DefaultScriptContext.getInstance(),
                        state.wrapRecord(o, accessor), hotspotName);
                if (eventName == null) {
                    eventName = unrecordedEventName;
                }
            } catch (Throwable t) {
                if (isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }

        return new RecordPayload(hotspotName, partition, key, value, recordType, eventName);
    }

    /**
     * The payload is emitted only if recording is still on. If recording stopped after onRecord,
     * the payload is dropped. lastRecord is cleared in every case, so a stale payload is never
     * emitted by a later exit.
     */
    public void exitRecord() {
        ThreadState state = getThreadState();

        if (recording) {
            RecordPayload lastRecord = state.lastRecord;
            if (lastRecord != null) {
                lastRecord.calculateTime(contextImpl);
                contextImpl.recordPayload(null, lastRecord);
                recordEvent(state.threadManager, lastRecord, true);
            }
        }
        state.lastRecord = null;

        long lastInterceptHandle = state.interceptHandle;
        if (lastInterceptHandle != 0) {
            // The handle is zeroed before exiting, so a repeated exit call cannot close the same
            // interception twice.
            state.interceptHandle = 0;
            state.threadManager.exitInterceptionMethod(lastInterceptHandle, null);
        }
    }

    public void onRecords(KafkaConsumerAccessor accessor, Object o) {
        // Read once, so that whether the child list exists and whether each record adds to it
        // agree for the whole batch, even if setRecording changes the field meanwhile.
        boolean recording = this.recording;
        if (recording || interceptRecording) {
            ThreadState state = getThreadState();

            int count = accessor.getCount(o);
            // The records object must be Iterable; getCount decides the path before it is
            // iterated.
            Iterable iterable = (Iterable) o;

            // For several records, the loop collects one child payload or placeholder per record
            // and works out a common name. For example, names "a","a","a" give "a". Names
            // "a","b","a" give null once they differ, and the null guard keeps it null, so the
            // interception is labelled "KAFKA: Batched records".
            if (count > 1) {
                List<RecordPayload> payloads;

                if (recording) {
                    payloads = state.getBatchRecords();
                    payloads.clear();
                } else {
                    payloads = null;
                }

                String hotspotName = unassignedCommonName;
                boolean foundNamedRecord = false;
                boolean foundUnnamedRecord = false;

                for (Object record : iterable) {
                    String name = resolveName(record, accessor, state);

                    if (name != null) {
                        foundNamedRecord = true;
                        if (recording) {
                            payloads.add(buildPayload(state, accessor, record, name, RECORD_TYPE_BATCH));
                        }

                        if (hotspotName != null) {
                            // reference comparison with the sentinel: no name has been seen yet
                            if (hotspotName == unassignedCommonName) {
                                hotspotName = name;
                            } else {
                                if (!hotspotName.equals(name)) {
                                    hotspotName = null;
                                }
                            }
                        }
                    } else {
                        foundUnnamedRecord = true;
                        if (recording) {
                            payloads.add(emptyPayload);
                        }
                    }
                }

                // If no record was named, no parent is stored, and exitRecords then emits nothing.
                // The placeholder-only list stays until the next onRecords clears it.
                if (foundNamedRecord) {
                    if (recording) {
                        // The unnamed parent carries the batch's timing and id. exitRecords copies
                        // them into each child and never emits the parent itself.
                        RecordPayload parentPayload = new RecordPayload(null, null, -1, -1, RECORD_TYPE_BATCH, null);
                        ProbeHandler.fillTimingAndId(contextImpl, parentPayload);
                        state.lastRecord = parentPayload;
                    }

                    // A single unnamed record in the batch prevents the interception for the whole
                    // batch, although the named records are still recorded.
                    if (!foundUnnamedRecord && interceptRecording) {
                        state.interceptHandle = state.threadManager.enterInterceptionMethod(hotspotName != null ?
                                "KAFKA: " + hotspotName : "KAFKA: Batched records", 12, false, true);
                    }
                }
            } else if (count == 1) {
                Object record = iterable.iterator().next();
                String hotspotName = resolveName(record, accessor, state);
                if (hotspotName != null) {
                    if (recording) {
                        // Clearing the child list makes exitRecords take its single-payload path,
                        // which is chosen by an empty list.
                        state.clearBatchRecords();
                        RecordPayload payload = buildPayload(state, accessor, record, hotspotName, RECORD_TYPE_BATCH);
                        ProbeHandler.fillTimingAndId(contextImpl, payload);
                        state.lastRecord = payload;
                    }

                    if (interceptRecording) {
                        state.interceptHandle = state.threadManager.enterInterceptionMethod(
                                "KAFKA: " + hotspotName, 12, false, true);
                    }
                }
            }
        }
    }

    /**
     * Closes what onRecords opened. An empty child list emits lastRecord directly. Otherwise each
     * real child receives the parent's data together with the full list size. For example, with 3
     * records of which 1 is unnamed, dataCount is 3 and two payloads are emitted.
     */
    public void exitRecords() {
        ThreadState state = getThreadState();

        if (recording) {
            RecordPayload lastRecord = state.lastRecord;
            if (lastRecord != null) {
                lastRecord.calculateTime(contextImpl);
                List<RecordPayload> records = state.getBatchRecords();
                if (records.isEmpty()) {
                    contextImpl.recordPayload(null, lastRecord);
                    recordEvent(state.threadManager, lastRecord, true);
                } else {
                    int dataCount = records.size();
                    for (int i = 0; i < dataCount; i++) {
                        RecordPayload record = records.get(i);
                        if (record != emptyPayload) { // only compare by reference. we want to know if the exact same object reference was used
                            record.copyData(lastRecord, dataCount);
                            contextImpl.recordPayload(null, record);
                            recordEvent(state.threadManager, record, true);
                        }
                    }
                    records.clear();
                }
            }
        } else {
            // When not recording, children built before recording stopped are discarded here
            // rather than emitted.
            state.clearBatchRecords();
        }
        state.lastRecord = null;

        long lastInterceptHandle = state.interceptHandle;
        if (lastInterceptHandle != 0) {
            state.interceptHandle = 0;
            state.threadManager.exitInterceptionMethod(lastInterceptHandle, null);
        }
    }

    /**
     * These explicit setters mark the flags as resolved, so ThreadState skips its stack inspection
     * afterwards.
     */
    public void enterSpring() {
        getThreadState().setSpring(true);
    }

    public void exitSpring() {
        getThreadState().setSpring(false);
    }

    public void enterBatched() {
        getThreadState().setBatched(true);
    }

    public void exitBatched() {
        getThreadState().setBatched(false);
    }

    /**
     * Records each record of a non-empty batch immediately as an ITERATED event whose time is
     * discarded, counted as an other event rather than an execution. Nothing is recorded when the
     * thread's spring flag is set. On a stream thread it records only if recordStreams is on.
     */
    public void recordSpringBatch(Object o, KafkaConsumerAccessor accessor) {
        if (recording && !accessor.isEmpty(o)) {
            ThreadState state = getThreadState();

            if (state.isSpring()) return;
            if (state.isBatched() && !checkStreamRecording()) return;

            for (Object record : (Iterable) o) {
                String hotspotName = resolveName(record, accessor, state);
                if (hotspotName != null) {
                    RecordPayload payload = buildPayload(state, accessor, record, hotspotName, RECORD_TYPE_ITERATED);
                    ProbeHandler.fillTimingAndId(contextImpl, payload).discardTime();
                    contextImpl.recordPayload(null, payload);
                    recordEvent(state.threadManager, payload, false);
                }
            }
        }
    }

    /**
     * As a side effect, marks the context status suppressed whenever stream records are not
     * recorded.
     */
    private boolean checkStreamRecording() {
        if (recordStreams) {
            return true;
        }
        contextImpl.getStatus().setSuppressed(true);
        return false;
    }

    /**
     * Events are written only when event recording is on and the name was not suppressed. The
     * counters update even for suppressed events.
     */
    private void recordEvent(ProbeThreadManager threadManager, RecordPayload payload, boolean execution) {
        // reference comparison with the sentinel set when the event name script returned null
        if (eventRecording && payload.eventName != unrecordedEventName) {
            PayloadProbeEvent event = contextImpl.recordInfoEvent(threadManager, payload, payload.type, null);
            event.setAttribute(0, payload.partition);
            // The sizes are clamped to at least zero, because placeholder and parent payloads
            // carry -1.
            event.setAdditionalInt(1, Math.max(0, payload.keySize));
            event.setAdditionalInt(2, Math.max(0, payload.valueSize));
            // A null eventName keeps the descriptor built from the hotspot name.
            if (payload.eventName != null) {
                event.setDescriptorByName(contextImpl, payload.eventName);
            }
            contextImpl.attach(threadManager, event);
        }

        if (execution) {
            eventCount.increment();
            totalExecutionTime.add(payload.getTime(4));
        } else {
            otherEventCount.increment();
        }
    }

    /**
     * Drains each counter for the interval. The execution slot holds the integer mean: for
     * example, 3 events totalling 10 gives 3. With no events, Long.MIN_VALUE is written instead of
     * a mean.
     */
    @Override
    public void fillTelemetryData(ProbeContext context, long[] partialTimings) {
        long otherEvents = otherEventCount.sumThenReset();
        long events = eventCount.sumThenReset();
        long execTime = totalExecutionTime.sumThenReset();

        partialTimings[0] = events;
        partialTimings[1] = otherEvents;

        if (events > 0) {
            partialTimings[2] = execTime / events;
        } else {
            partialTimings[2] = Long.MIN_VALUE;
        }
    }

    /**
     * One consumed record, or the parent of a batch. The constructor turns the hotspot name into
     * the payload descriptor, and the size and partition fields are used only by recordEvent.
     */
    public static class RecordPayload extends BasePayloadInfo {
        final Integer partition;
        final int keySize;
        final int valueSize;
        public final int type;
        public final String eventName;

        public RecordPayload(String hotspotName, Integer partition, int keySize, int valueSize, int type, String eventName) {
            super(ProbeHandler.getZendeNoDescriptor(hotspotName));
            this.partition = partition;
            this.keySize = keySize;
            this.valueSize = valueSize;
            this.type = type;
            this.eventName = eventName;
        }

        @Override
        public int getType() {
            return -49;
        }
    }

    /**
     * Per-thread state for the probe. interceptClassNames and interceptMethodNames are parallel
     * arrays: index 0 is the Spring listener's run method and index 1 is the stream thread's run
     * method.
     */
    public static class ThreadState extends AbstractProbe.ThreadManagerHolder {
        private static final String[] interceptClassNames = new String[] {
                springListenerClassName,
                streamThreadClassName
        };

        private static final String[] interceptMethodNames = new String[] {
                runMethodName,
                runMethodName
        };

        public RecordPayload lastRecord;
        public long interceptHandle;
        private boolean spring;
        private boolean batched;
        private boolean flagsResolved;
        private List<RecordPayload> batchRecords;

        private ConsumerRecordWrapper recordWrapper;

        public ThreadState(AbstractProbe probe) {
            super(probe);
        }

        public boolean isSpring() {
            resolveFlags();
            return spring;
        }

        public boolean isBatched() {
            resolveFlags();
            return batched;
        }

        /**
         * Runs at most once per thread unless a setter has already resolved the flags. The stack
         * is searched only when the thread manager reports no recorded start. A match at index 0
         * sets spring, a match at 1 sets batched, and any other result leaves both false.
         */
        private void resolveFlags() {
            if (!flagsResolved) {
                flagsResolved = true;

                if (!threadManager.isRecordedStart()) {
                    int index = ThreadSupportProvider.getSupport().indexOfFrame(interceptClassNames, interceptMethodNames);
                    spring = index == 0;
                    batched = index == 1;
                }
            }
        }

        public void setSpring(boolean spring) {
            this.spring = spring;
            flagsResolved = true;
        }

        public void setBatched(boolean batched) {
            this.batched = batched;
            flagsResolved = true;
        }

        /**
         * Creates one wrapper per thread and rebinds it for each script call, so scripts see only
         * the record they were called with.
         */
        public ConsumerRecordWrapper wrapRecord(Object o, KafkaConsumerAccessor accessor) {
            if (recordWrapper == null) {
                recordWrapper = new ConsumerRecordWrapper();
            }
            recordWrapper.bind(o, accessor);
            return recordWrapper;
        }

        /**
         * The list is created on first use and then reused for every batch on this thread; callers
         * clear it before refilling.
         */
        public List<RecordPayload> getBatchRecords() {
            if (batchRecords == null) {
                batchRecords = new ArrayList<>();
            }
            return batchRecords;
        }

        public void clearBatchRecords() {
            if (batchRecords != null) {
                batchRecords.clear();
            }
        }
    }
}
