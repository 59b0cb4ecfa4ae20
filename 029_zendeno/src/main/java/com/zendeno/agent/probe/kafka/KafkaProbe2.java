/*
 * Records Kafka producer sends as payloads, events and an event-count telemetry value. beginSend
 * swaps a send's callback for one carrying a new KafkaPayload, and completeSend reads the payload
 * and record from an AsyncPayloadHolder, resolves a name, stores the payload and records the
 * event. Each thread keeps a KafkaThreadState with its Kafka Streams flag and a reusable script
 * adapter; scripts and the stream setting come from setConfiguration, while the counter is shared
 * by all threads. Nothing is recorded unless the inherited recording flag is set when a call runs.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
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

import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe2 extends AbstractProbe implements TelemetryFiller {
    /**
     * MODE_PLAIN is both the telemetry slot and the event type of successful sends; MODE_SUFFIXED
     * is the event type of failed sends, whose names get the exception appended.
     */
    private static final int MODE_PLAIN = 0;
    private static final int MODE_SUFFIXED = 1;

    /**
     * One KafkaThreadState per thread, created on first get, so each thread has its own stream
     * flag and record adapter.
     */
    private final ThreadLocal<KafkaThreadState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(() -> new KafkaThreadState(KafkaProbe2.this));

    private RequestResolverScript requestResolver;
    private EventNameScript eventNameResolver;
    /**
     * Copied from isRecordStreams; when false, sends made on a Kafka Streams thread get no payload
     * and the context status is marked skipped.
     */
    private boolean skipNameResolution = false;

    /**
     * Counts successful sends; completeSend increments it on whatever thread runs it, and
     * fillTelemetryData drains it.
     */
    private final LongAdder eventCount = new LongAdder();

    public KafkaProbe2() {
        super(true);
    }

    public KafkaThreadState getThreadState() {
        return threadState.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The three additional ints are declared in the order recordEvent fills slots 0 to 2, and
        // the Events telemetry uses MODE_PLAIN, the slot fillTelemetryData writes.
        ProbeMetaData metaData = ProbeMetaData.create("Kafka").payload(true).events(true).telemetry(true);
        metaData.deferredOperations(true);
        metaData.async(true);
        metaData.untimed(true);
        metaData.customTypeNames("Event", "Error");
        metaData.addAdditionalData("Partition", ProbeDataType.INT);
        metaData.addAdditionalData("Key Size", ProbeDataType.INT_COUNT);
        metaData.addAdditionalData("Value Size", ProbeDataType.INT_COUNT);
        metaData.addCustomTelemetry("Events", TelemetryType.PLAIN, MODE_PLAIN, "ev", true);
        return metaData;
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState settings, boolean multipleInstances) {
        super.setConfiguration(configuration, settings, multipleInstances);
        // Other configuration types leave the scripts and the stream flag as they were.
        if (configuration instanceof KafkaRecordProbe) {
            KafkaRecordProbe probeConfig = (KafkaRecordProbe) configuration;
            requestResolver = probeConfig.getHotspotScript();
            eventNameResolver = probeConfig.getEventScript();
            skipNameResolution = probeConfig.isRecordStreams();
        }
    }

    @Override
    public void setRecording(boolean recording, boolean eventRecording, boolean resetData) {
        super.setRecording(recording, eventRecording, resetData);
        // Clearing the count when recording stops keeps old sends out of the next recording's
        // first telemetry value.
        if (!recording) {
            eventCount.reset();
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // The first hook marks argument 1, the Callback in the doSend descriptor, as replaced.
        return new InterceptionDefinition[]{
            new InterceptionDefinition("org/apache/kafka/clients/producer/KafkaProducer", "doSend", "(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;",
                    6144L)
                    .withLoaderContext(LoaderContextType.KAFKA).withCallbackName("doSend").withArgumentIndices(new int[] {0, 1}).withReplacedArgument(1),
            new InterceptionDefinition("com/zendeno/agent/callee/KafkaCallback", "onCompletion",
                    "(Lorg/apache/kafka/clients/producer/RecordMetadata;Ljava/lang/Exception;)V", 34359744512L)
                    .withCallbackName("onCompletion").withLoaderContext(LoaderContextType.KAFKA).withArgumentIndices(new int[]{0,1}),
            new InterceptionDefinition("org.apache.kafka.streams.processor.internals.StreamThread", "run", "()V",
                    16384L).withCallbackName("streamThread")
        };
    }

    /**
     * Sets the flag and marks it initialized, so the lazy stack check cannot override it later.
     */
    public void enableStreamRecording() {
        getThreadState().setStreamRecording(true);
    }

    public void disableStreamRecording() {
        getThreadState().setStreamRecording(false);
    }

    public Object beginSend(KafkaConsumerAccessor consumerAccessor, Object producerRecord, Object callback) {
        if (recording) {
            if (producerRecord != null) {
                KafkaThreadState threadState = getThreadState();
                // Outside a Kafka Streams thread a payload is always created; inside one only if
                // stream recording is configured.
                if (!threadState.isStreamRecording() || enableStreamPayload()) {
                    KafkaPayload payload = new KafkaPayload();
                    // Prepares the payload for asynchronous completion on this thread's manager
                    // and drops its own timing.
                    threadState.threadManager.fillAsync(payload, 262144);
                    payload.discardTime();
                    // the returned callback replaces the original one of the send call
                    return consumerAccessor.invokeCallback(callback, payload, producerRecord);
                }
            }
        }
        return callback;
    }

    private boolean enableStreamPayload() {
        if (skipNameResolution) {
            return true;
        } else {
            contextImpl.getStatus().setSkipped(true);
            return false;
        }
    }

    public void completeSend(KafkaConsumerAccessor consumerAccessor, Object future, Object recordMetadata, Object exception) {
        if (recording) {
            // The future argument must be an AsyncPayloadHolder; without both a payload and a
            // producer record in it nothing is recorded.
            AsyncPayloadHolder holder = (AsyncPayloadHolder) future;
            KafkaPayload payload = (KafkaPayload) holder.__ejt_getPayload();
            Object producerRecord = holder.__ejt_getData();
            if ((payload != null) && (producerRecord != null)) {
                KafkaThreadState threadState = getThreadState();
                String hotspotName = resolveName(producerRecord, recordMetadata, consumerAccessor, threadState);
                // A null name, from the script or the fallback, drops the send entirely, including
                // its event.
                if (hotspotName != null) {
                    payload.setDescription(contextImpl, hotspotName);
                    // Only successful sends add the payload and count toward telemetry; a failed
                    // send can only yield an event, so with name orders and an exception printing
                    // as java.io.IOException: timeout the event is named "orders
                    // (java.io.IOException: timeout)".
                    if (exception == null) {
                        contextImpl.addPayload(payload);
                        eventCount.increment();
                        recordEvent(threadState, payload, MODE_PLAIN, hotspotName, producerRecord, recordMetadata, consumerAccessor, null);
                    } else {
                        recordEvent(threadState, payload, MODE_SUFFIXED, hotspotName, producerRecord, recordMetadata, consumerAccessor, " (" + exception + ")");
                    }
                }
            }
        }
    }

    private String resolveName(Object producerRecord, Object recordMetadata, KafkaConsumerAccessor consumerAccessor,
            KafkaThreadState threadState) {
        // The script's result, even null, is returned as is; describe is used only when no script
        // is set or the script throws.
        if (requestResolver != null) {
            try {
                return requestResolver.getName(DefaultScriptContext.getInstance(), threadState.bindRecord(producerRecord, recordMetadata, consumerAccessor));
            } catch (Throwable t) {
                // Script errors are swallowed and printed only with user-script debugging on, so a
                // failing script falls back to describe.
                if (isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return consumerAccessor.describe(producerRecord);
    }

    private void recordEvent(KafkaThreadState threadState, KafkaPayload payload, int typeId, String hotspotName,
            Object producerRecord, Object recordMetadata, KafkaConsumerAccessor consumerAccessor, String suffix) {
        // Payloads are still stored when event recording is off; only the event is skipped.
        if (eventRecording) {
            PayloadProbeEvent event = contextImpl.recordInfoEvent(threadState.threadManager, payload, typeId, null);
            if (recordMetadata != null) {
                // Slots are set only when metadata exists; slots 1 and 2 are clamped at zero, so
                // -1 from the accessor is stored as 0.
                event.setAdditionalInt(0, consumerAccessor.getLeaderEpoch(recordMetadata));
                event.setAdditionalInt(1, Math.max(consumerAccessor.getRecordCount(recordMetadata), 0));
                event.setAdditionalInt(2, Math.max(consumerAccessor.getHeaderCount(recordMetadata), 0));
            }
            // With no suffix and no event-name script the event is attached without a recorded
            // name.
            if ((suffix == null) && (eventNameResolver == null)) {
                contextImpl.attach(threadState.threadManager, event);
            } else {
                // Starts from the payload's description; the script may replace it, and if it
                // throws the description stays.
                String eventName = payload.getDescription();
                if (eventNameResolver != null) {
                    try {
                        eventName = eventNameResolver
                                .getName(DefaultScriptContext.getInstance(), threadState.bindRecord(producerRecord, recordMetadata, consumerAccessor), hotspotName);
                    } catch (Throwable t) {
                        if (isDebugUserScripts()) {
                            t.printStackTrace();
                        }
                    }
                }
                // A null name leaves the event unattached.
                if (eventName != null) {
                    if (suffix != null) {
                        eventName += suffix;
                    }
                    event.recordName(contextImpl, eventName);
                    contextImpl.attach(threadState.threadManager, event);
                }
            }
        }
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] data) {
        // Reports successful sends since the previous call and resets the counter, so each value
        // covers one interval.
        data[MODE_PLAIN] = eventCount.sumThenReset();
    }

    public static class KafkaThreadState extends AbstractProbe.ThreadManagerHolder {
        private KafkaRecordAdapter recordAdapter;
        private boolean streamRecording;
        private boolean initialized;

        public KafkaThreadState(AbstractProbe probe) {
            super(probe);
        }

        public boolean isStreamRecording() {
            initStreamRecording();
            return streamRecording;
        }

        // lazily checks whether the current thread runs inside a Kafka Streams thread
        private void initStreamRecording() {
            // Checks at most once per thread state; when the thread manager reports a recorded
            // start, the flag stays false without a stack check.
            if (!initialized) {
                initialized = true;
                if (!threadManager.isRecordedStart()) {
                    streamRecording = ThreadSupportProvider.getSupport()
                            .hasFrame("org.apache.kafka.streams.processor.internals.StreamThread", "run");
                }
            }
        }

        public void setStreamRecording(boolean b) {
            streamRecording = b;
            initialized = true;
        }

        public KafkaRecordAdapter bindRecord(Object producerRecord, Object recordMetadata, KafkaConsumerAccessor consumerAccessor) {
            // One adapter per thread, rebound on every call; a script that keeps it past its call
            // sees the next record's values.
            if (recordAdapter == null) {
                recordAdapter = new KafkaRecordAdapter();
            }
            recordAdapter.bind(producerRecord, recordMetadata, consumerAccessor);
            return recordAdapter;
        }
    }

    public static class KafkaPayload extends BasePayloadInfo {
        public KafkaPayload() {
            super(ProbeDescriptor.DEFAULT);
        }

        @Override
        public int getType() {
            return -48;
        }
    }
}
