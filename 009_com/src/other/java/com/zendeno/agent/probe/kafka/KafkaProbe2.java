/*
 * Traces Kafka producer sends. On doSend, beforeDoSend swaps in a wrapped callback that carries a
 * new payload and the record. When the send completes, afterCompletion names the payload, by
 * script or from the record, and records it with an event. Per-thread state decides whether a
 * thread is a Kafka Streams thread, and it reuses one KeyResolver. elementCount counts successful
 * sends, is read and reset by fillTelemetryData, and is cleared when payload recording is switched
 * off.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.AgentRuntime;
import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.TelemetryProbe;
import com.zendeno.agent.probe.config.ProbeConfiguration;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.wrapper.DelegatingWrapper;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionGroup;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe2 extends ProbeBase implements TelemetryProbe {


  private static final int NO_CALLBACK = 0;
  private static final int CALLBACK = 1;

  /**
   * One KafkaThreadState per thread, built through the agent runtime's factory, so the stream flag
   * and resolver are never shared between threads.
   */
  private final ThreadLocal<KafkaThreadState> threadState = AgentRuntime.getInstance().createThreadLocal(() -> new KafkaThreadState(this));
  private RequestResolverScript keyScript;
  private RequestResolverScript eventNameScript;
  private boolean alwaysRecord = false;
  /**
   * Incremented only for sends that complete without an exception.
   */
  private final LongAdder elementCount = new LongAdder();


  public KafkaProbe2() {
    super(true);
  }

  public KafkaThreadState getThreadState() {
    return threadState.get();
  }

  @Override
  public ProbeMetaData getMetaData() {
    MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Kafka")
        .payload(true).events(true).telemetry(true);
    metaData.deferredOperations(true);
    metaData.async(true);
    metaData.untimed(true);
    metaData.customTypeNames("Event", "Error");
    // These three entries are added in order, so they are indexes 0, 1 and 2 used by
    // addAdditionalInt in recordEvent.
    metaData.addAdditionalData("Partition", DataType.INT);
    metaData.addAdditionalData("Key Size", DataType.INT);
    metaData.addAdditionalData("Value Size", DataType.INT);
    // The only custom telemetry series, which is why fillTelemetryData writes only telemetry[0].
    metaData.addCustomTelemetry("Events", Unit.PER_SECOND,0, "ev", true);
    return metaData;
  }

  @Override
  public void setConfiguration(ProbeSettings settings, ProbeConfiguration config, boolean intoB) {
    super.setConfiguration(settings, config, intoB);
    // Only producer settings supply the scripts and the always-record flag; other settings leave
    // the earlier values unchanged.
    if (settings instanceof KafkaProducerProbe) {
      KafkaProducerProbe p = (KafkaProducerProbe) settings;
      keyScript         = p.hotspotScript();
      eventNameScript   = p.eventScript();
      alwaysRecord  = p.isRecordStreams();
    }
  }

  @Override
  public void setRecording(boolean payload, boolean events, boolean telemetry) {
    super.setRecording(payload, events, telemetry);
    if (!payload) {
      elementCount.reset();
    }
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // doSend hands over the record and callback (arguments 0 and 1), and replaceArgument(1) lets
    // the handler substitute the callback.
    return new InterceptionDefinition[]{
        new InterceptionDefinition("org/apache/kafka/clients/producer/KafkaProducer","doSend",
            "(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;", 6144L)
        .group(InterceptionGroup.KAFKA).handler("doSend").passArguments(new int[]{0,1}).replaceArgument(1),
        new InterceptionDefinition("com/zendeno/agent/callee/KafkaCallback","onCompletion",
            "(Lorg/apache/kafka/clients/producer/RecordMetadata;Ljava/lang/Exception;)V", 34359744512L)
        .handler("onCompletion").group(InterceptionGroup.KAFKA).passArguments(new int[]{0,1}),
        new InterceptionDefinition("org.apache.kafka.streams.processor.internals.StreamThread","run","()V", 16384L)
        .handler("streamThread"),
    };
  }

  /**
   * Marks the current thread as a stream thread and sets checked, so no stack walk happens. After
   * this, beforeDoSend skips sends unless alwaysRecord is set.
   */
  public void enableCallbackTracking() {
    KafkaThreadState state = getThreadState();
    state.setStreamRunning(true);
  }

  public void disableCallbackTracking() {
    KafkaThreadState state = getThreadState();
    state.setStreamRunning(false);
  }

  // Returns the callback that replaces the original one passed to doSend
  public Object beforeDoSend(RecordAccessor accessor, Object record, Object callback) {
    if (recording && record != null) {
      KafkaThreadState state = getThreadState();
      // Sends from Kafka Streams threads are skipped unless the settings ask to record streams.
      if (alwaysRecord || !state.isStreamRunning()) {
        KafkaPayload payload =  new KafkaPayload();
        state.threadContext.fillAsync(payload, 262144);
        payload.discardTime();
        return accessor.wrapCallback(callback, payload, record);
      }
    }
    // When nothing is recorded, the caller's own callback goes through untouched.
    return callback;
  }

  public void afterCompletion(RecordAccessor accessor, Object wpc, Object metadata, Object exception) {
    if (recording) {
      // wpc is the wrapper built by wrapCallback in beforeDoSend, which holds the payload and the
      // record.
      DelegatingWrapper dw = (DelegatingWrapper) wpc;
      KafkaPayload payload = (KafkaPayload) dw.__ejt_getPayload();
      Object record = dw.__ejt_getData();
      if (payload != null && record != null) {
        KafkaThreadState state = getThreadState();
        String description = resolveDescription(record, metadata, accessor, state);
        // A null name drops the completion completely: no payload, no count and no event.
        if (description != null) {
          payload.setDescription(contextImpl, description);
          if (exception == null) {
            contextImpl.addPayload(payload);
            elementCount.increment();
            recordEvent(state, payload, NO_CALLBACK, record, metadata, accessor, null);
          } else {
            // A failed send adds no payload and no count, only an event whose name ends with the
            // exception text.
            recordEvent(state, payload, CALLBACK, record, metadata, accessor, " (" + exception + ")");
          }
        }
      }
    }
  }

  private String resolveDescription(Object record, Object metadata, RecordAccessor accessor, KafkaThreadState state) {
    if (keyScript != null) {
      try {
        KeyResolver resolver = state.getKeyResolver(record, metadata, accessor);
        // A null from the script is returned as is, with no fallback to the record name, and
        // afterCompletion then discards the send.
        return keyScript.getName(ScriptContextProvider.get(), resolver);
      } catch (Throwable throwable) {
        if (isDebugUserScripts()) {
          throwable.printStackTrace();
        }
      }
    }
    // Also reached when the script throws, since the exception is swallowed and printed only when
    // script debugging is on.
    return accessor.getName(record);
  }

  private void recordEvent(KafkaThreadState state, KafkaPayload payload, int eventType, Object record,
                           Object metadata, RecordAccessor accessor, String suffix) {
    if (eventRecording) {
      BaseProbeEvent event = (BaseProbeEvent) contextImpl.createEvent(state.threadContext, payload, eventType, null);
      if (metadata != null) {
        event.addAdditionalInt(0, accessor.getPartition(metadata));
        // Negative sizes are clamped, so a reported -1 is stored as 0.
        event.addAdditionalInt(1, Math.max(accessor.getSerializedKeySize(metadata), 0));
        event.addAdditionalInt(2, Math.max(accessor.getSerializedValueSize(metadata), 0));
      }
      String description;
      // With neither a suffix nor a script, the event keeps the descriptor that comes from the
      // payload.
      if (suffix != null || eventNameScript != null) {
        description = payload.getDescription();
        if (eventNameScript != null) {
          try {
            KeyResolver resolver = state.getKeyResolver(record, metadata, accessor);
            // If this throws, description keeps the payload's name. If it returns null, the event
            // is dropped.
            description = eventNameScript.getName(ScriptContextProvider.get(), resolver);
          } catch (Throwable throwable) {
            if (isDebugUserScripts()) {
              throwable.printStackTrace();
            }
          }
        }
        if (description != null) {
          if (suffix != null) {
            // For example, "orders" plus " (java.io.IOException: boom)" gives "orders
            // (java.io.IOException: boom)".
            description += suffix;
          }
          event.withDescriptor(contextImpl, description);
          contextImpl.addEvent(event);
        }
      } else {
        contextImpl.addEvent(event);
      }
    }
  }

  @Override
  public void fillTelemetryData(ProbeContext probeContext, long[] telemetry) {
    // sumThenReset makes each value the number of successful sends since the previous call.
    telemetry[0] = elementCount.sumThenReset();
  }

  public static class KafkaThreadState extends ProbeThreadState {

    private KeyResolver resolver;
    private boolean streamRunning;
    private boolean checked;

    public KafkaThreadState(ProbeBase probe) {
      super(probe);
    }

    public boolean isStreamRunning() {
      checkStreamThread();
      return streamRunning;
    }

    // Lazily determines once per thread whether it runs inside a Kafka stream thread
    private void checkStreamThread() {
      if (!checked) {
        checked = true;
        // When the thread context reports a recorded start, no stack walk is done and
        // streamRunning keeps its current value.
        if (!threadContext.isRecordedStart()) {
          streamRunning = AgentRuntime.getInstance().isMethodOnStack("org.apache.kafka.streams.processor.internals.StreamThread", "run");
        }
      }
    }

    public void setStreamRunning(boolean running) {
      streamRunning = running;
      checked = true;
    }

    /**
     * One resolver per thread is reset for each call, so a returned resolver is valid only until
     * the next call on that thread.
     */
    public KeyResolver getKeyResolver(Object record, Object metadata, RecordAccessor resolver) {
      if (this.resolver == null) {
        this.resolver = new KeyResolver();
      }
      this.resolver.set(record, metadata, resolver);
      return this.resolver;
    }
  }

  public static class KafkaPayload extends BasePayloadInfo {

    public KafkaPayload() {
      super(Probe.KAFKA);
    }

    @Override
    public int getType() {
      return -48;
    }
  }
}
