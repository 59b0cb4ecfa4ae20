package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;

/**
 * Records gRPC client and server calls as payloads, events and telemetry, and propagates remote
 * tracking IDs through gRPC metadata and executors.
 */
public class GrpcProbe extends AbstractProbe implements TelemetryFiller {

  public static final String GRPC_HEADER = "x-ejt-grpc";

  /**
   * Phase constants are declared here but not referenced by the code of this class.
   */
  private static final int PHASE_DEFAULT = 0;
  private static final int PHASE_START = 1;
  private static final int PHASE_LISTENER = 2;
  private static final int PHASE_WRAPPED = 3;

  public static final String CLIENT_ERRORS_LABEL = "Client Errors";
  public static final String SERVER_ERRORS_LABEL = "Server Errors";
  public static final String CLIENT_ERROR_LABEL = "Client Error";
  public static final String SERVER_ERROR_LABEL = "Server Error";

  /**
   * One state per thread, so the suspended flag, async site and stored interception ID set by one
   * interception are read back by a later interception on the same thread.
   */
  private final ThreadLocal<CallThreadState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(() -> new CallThreadState(this));

  /**
   * Whether client and server calls are recorded.
   * Remote tracking does not depend on these flags.
   */
  private boolean clientRecording = false;
  private boolean serverRecording = false;

  /**
   * Duration adders hold sums that fillTelemetryData divides by the call count to produce
   * averages.
   */
  private final LongAdder clientCalls = new LongAdder();
  private final LongAdder clientDuration = new LongAdder();
  private final LongAdder clientErrors = new LongAdder();

  private final LongAdder serverCalls = new LongAdder();
  private final LongAdder serverErrors = new LongAdder();
  private final LongAdder serverDuration = new LongAdder();


  public GrpcProbe() {
    super(true);
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // Each start method is intercepted twice with different flags, once to rewrite the metadata
    // argument (index 1) and once to rewrite the listener argument (index 0).
    final String CLIENT_CALL_IMPL = "io/grpc/internal/ClientCallImpl";
    final String DELAYED_CALL_IMPL = "io/grpc/internal/DelayedClientCall";
    final InterceptionDefinition[] methods = {

        // Client calls
        new InterceptionDefinition(CLIENT_CALL_IMPL, "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 6144L).loaderContext(LoaderContextType.GRPC).callee("startClientMetadata").arguments(new int[]{1}).returnArgument(1),
        new InterceptionDefinition(CLIENT_CALL_IMPL, "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 34359744512L).loaderContext(LoaderContextType.GRPC).callee("startClientListener").arguments(new int[]{0}).returnArgument(0),
        new InterceptionDefinition(DELAYED_CALL_IMPL, "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 6144L).loaderContext(LoaderContextType.GRPC).callee("startDelayedMetadata").arguments(new int[]{1}).returnArgument(1),
        new InterceptionDefinition(DELAYED_CALL_IMPL, "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 34359754752L).loaderContext(LoaderContextType.GRPC).callee("startDelayedListener").arguments(new int[]{0}).returnArgument(0),
        new InterceptionDefinition(DELAYED_CALL_IMPL, "internalStart", "(Lio/grpc/ClientCall$Listener;)V", 16384L).callee("delayedInternalStart"),
        new InterceptionDefinition(GrpcAccessor.CLIENT_LISTENER_CLASS, "onClose", "(Lio/grpc/Status;Lio/grpc/Metadata;)V", 34359744512L).callee("close").loaderContext(LoaderContextType.GRPC).arguments(new int[]{0}),

        // Server calls
        new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "streamCreated",
            "(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/Metadata;)V", 6144L)
            .callee("server").arguments(new int[]{0, 1, 2}).returnArgument(0).loaderContext(LoaderContextType.GRPC),

        // Constructor variants with and without Tag
        new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>",
            "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)V", 6144L)
            .callee("jumpInit").arguments(new int[]{0}).returnArgument(0),
        new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>",
            "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;Lio/grpc/Context$CancellableContext;)V", 6144L)
            .callee("jumpInit").arguments(new int[]{0}).returnArgument(0),

        new InterceptionDefinition(GrpcAccessor.SERVER_STREAM_CLASS, "close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V", 34359744512L).callee("close").loaderContext(LoaderContextType.GRPC).arguments(new int[]{0}),

        new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/internal/ServerImpl$ServerTransportListenerImpl$ServerCallParameters;Lio/grpc/Metadata;)Lio/grpc/internal/ServerStreamListener;", 16640L).callee("startWrappedCall").arguments(new int[]{2}).loaderContext(LoaderContextType.GRPC),
        // Older signatures
        new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)Lio/grpc/internal/ServerStreamListener;", 16640L).callee("startWrappedCall").arguments(new int[]{3}).loaderContext(LoaderContextType.GRPC),
        new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;)Lio/grpc/internal/ServerStreamListener;", 16640L).callee("startWrappedCall").arguments(new int[]{3}).loaderContext(LoaderContextType.GRPC),

    };
    return methods;
  }

  /**
   * Enters an interception method for the remote tracking ID of the given message
   * and stores its ID in the current thread state.
   *
   * @param accessor Accessor
   * @param message  Message with remote tracking ID, null means skip
   */
  public void beginRemoteTracking(GrpcAccessor accessor, Object message) {
    // Both a null message and a missing remote ID leave interceptionId untouched, so
    // endRemoteTracking then does nothing.
    if (message != null && isRemoteTracking()) {
      final String remoteId = accessor.getRemoteTrackingId(message);
      if (remoteId != null) {
        final CallThreadState state = threadState();
        state.interceptionId = state.threadManager.enterInterceptionMethod(remoteId, 11, true);
      }
    }
  }

  /**
   * Exits the interception method stored by beginRemoteTracking and clears the stored ID.
   */
  public void endRemoteTracking() {
    final CallThreadState state = threadState();
    final long interceptionId = state.interceptionId;
    // Zero means no stored ID; clearing it before exiting keeps a repeated call from exiting the
    // same interception twice.
    if (interceptionId != 0L) {
      state.interceptionId = 0L;
      state.threadManager.exitInterceptionMethod(interceptionId, null);
    }
  }

  /**
   * Returns an executor that runs its tasks inside the interception method stored
   * by beginRemoteTracking, or the given executor if no ID is stored.
   * The stored ID is cleared in either case.
   *
   * @param executor Executor
   * @return New executor
   */
  public Object wrapExecutor(Executor executor) {
    final CallThreadState state = threadState();
    final long interceptionId = state.interceptionId;
    // The ID is consumed even when no wrapping happens, so it never leaks into a later call on
    // this thread.
    state.interceptionId = 0L;
    if (executor != null && interceptionId != 0L) {
      // The ID is captured in the lambda because the task runs on another thread whose state does
      // not hold it.
      return (Executor) (runnable) -> {
        executor.execute(() -> {
          final ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
          // Entered on the executing thread and exited in finally so the interception stays
          // balanced even if the task throws.
          threadManager.enterSpecialMethod(interceptionId, 11, false, true);
          try {
            runnable.run();
          } finally {
            threadManager.exitInterceptionMethod(interceptionId, null);
          }
        });
      };
    } else {
      return executor;
    }
  }

  /**
   * Stores the interception method ID for the remote tracking ID of the message and,
   * if server calls are recorded, attaches a server call payload to the given peer.
   *
   * @param accessor      Accessor
   * @param peer          Peer
   * @param serviceMethod Service method name or null
   * @param message       Message with remote tracking ID or null
   * @return Updated peer
   */
  public Object attachAsyncPayload(GrpcAccessor accessor, Object peer, String serviceMethod, Object message) {
    CallThreadState remoteIdState = null;
    if (message != null && isRemoteTrackingUpdatePossible()) {
      final String remoteId = accessor.getRemoteTrackingId(message);
      if (remoteId != null) {
        remoteIdState = threadState();
        // Only the ID is looked up here; the interception is not entered, unlike in
        // beginRemoteTracking.
        remoteIdState.interceptionId = ProbeHandler.getInterceptionMethodId(remoteId, 11);
      }
    }
    if (recording && serverRecording && serviceMethod != null) {
      final ZendeNoThreadManager threadManager;
      // Reuses the thread manager from the state already fetched for the remote ID instead of
      // looking it up again.
      if (remoteIdState != null) {
        threadManager = (ZendeNoThreadManager) remoteIdState.threadManager;
      } else {
        threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
      }
      // Kind 1 marks a server call; recordCallCompletion counts any kind other than 0 as a server
      // call.
      final CallPayload payloadObject = new CallPayload(serviceMethod, 1);
      threadManager.fillAsyncNoStack(payloadObject);
      peer = accessor.injectPayload(peer, payloadObject);
    }
    return peer;
  }

  /**
   * Records a call exit from the given call payload. We name the call based on the error.
   *
   * @param payload Payload
   * @param error   Error message or null if success
   */
  private void recordCallCompletion(CallPayload payload, String error) {
    // Async time must be calculated before getTime reads the duration.
    ZendeNoThreadManager.calculateAsyncTime(payload);
    int operation = payload.callKind;
    String name = payload.callName;
    if (error == null) {
      if (operation == 0) {
        // Duration is narrowed to int before being added, so a value beyond the int range wraps.
        clientDuration.add((int) payload.getTime(4));
        clientCalls.increment();
      } else {
        serverDuration.add((int) payload.getTime(4));
        serverCalls.increment();
      }
      // Only successful calls become payloads; failed calls are counted as errors and can only
      // appear as events.
      contextImpl.recordPayload(null, payload);
    } else {
      if (operation == 0) {
        clientErrors.increment();
        // Operations 2 and 3 map to the "Client Error" and "Server Error" type names, after 0 and
        // 1 for client and server calls, in getMetaData.
        operation = 2;
      } else {
        serverErrors.increment();
        operation = 3;
      }
      if (eventRecording) {
        // The error text only goes into the event name, so it is appended only when events are
        // recorded.
        name += " (" + error + ")";
      }
    }
    if (eventRecording) {
      PayloadProbeEvent event = contextImpl.recordInfoEvent(null, payload, operation, null);
      event.recordName(contextImpl, name);
      contextImpl.attach(null, event);
    }
  }

  /**
   * Records a call exit into the given listener. The listener needs an attached call payload for this to work.
   *
   * @param accessor Accessor
   * @param listener Listener
   * @param status   Status or null
   */
  public void recordCallExit(GrpcAccessor accessor, Object listener, Object status) {
    if (recording) {
      // The listener must implement AsyncPayloadHolder, or this cast throws ClassCastException; a
      // listener without a payload is skipped.
      CallPayload payload = (CallPayload) ((AsyncPayloadHolder) listener).__ejt_getPayload();
      if (payload != null) {
        final String error = accessor.getErrorMessage(status);
        recordCallCompletion(payload, error);
      }
    }
  }

  /**
   * Marks the current thread state as suspended.
   */
  public void suspendTracking() {
    threadState().suspended = true;
  }

  /**
   * Clears the suspended flag of the current thread state.
   */
  public void resumeTracking() {
    threadState().suspended = false;
  }

  /**
   * Injects client metadata, possibly returning an updated metadata instance.
   * The current thread state is marked as suspended.
   *
   * @param accessor Accessor
   * @param peer     Peer
   * @param metadata Metadata
   * @return Metadata
   */
  public Object injectClientMetadata(GrpcAccessor accessor, Object peer, Object metadata) {
    final boolean needTracking = isRemoteTrackingUpdatePossible();
    final boolean needRecording = clientRecording && recording;
    if (needTracking || needRecording) {
      final CallThreadState state = threadState();
      // Set before starting the call site so that injectServerMetadata on this thread skips
      // injecting a second time for the same call until the flag is cleared.
      state.suspended = true;

      metadata = startCallSite(true, accessor, peer, metadata, needTracking, state, needRecording);

    }
    return metadata;
  }

  /**
   * Clears the suspended flag of the current thread state.
   */
  public void unsuspendTracking() {
    threadState().suspended = false;
  }

  /**
   * Attaches the agent ID to the given peer without checking whether the thread state is suspended.
   *
   * @param accessor Accessor
   * @param peer     Peer
   * @return Object
   */
  public Object injectAgentId(GrpcAccessor accessor, Object peer) {
    if (tracking) {
      final CallThreadState state = threadState();
      peer = attachRemoteString(accessor, peer, state);
    }
    return peer;
  }

  /**
   * Injects metadata unless the current thread state is suspended, possibly returning
   * an updated metadata instance. Recording is controlled by the client recording flag.
   *
   * @param accessor Accessor
   * @param peer     Peer
   * @param metadata Metadata
   * @return Metadata
   */
  public Object injectServerMetadata(GrpcAccessor accessor, Object peer, Object metadata) {
    final boolean needTracking = isRemoteTrackingUpdatePossible();
    // The server path is also gated by the client recording flag, and startCallSite creates a
    // client-kind payload for it.
    final boolean needRecording = clientRecording && recording;
    if (needTracking || needRecording) {
      final CallThreadState state = threadState();
      // A suspended thread has already injected client metadata for this call.
      if (!state.suspended) {
        metadata = startCallSite(false, accessor, peer, metadata, needTracking, state, needRecording);
      }
    }
    return metadata;
  }

  /**
   * Creates an async site if tracking is needed and, if recording is needed,
   * injects a call payload into the given metadata.
   *
   * @param client         True if the call name is taken from getClientTrackingId
   * @param accessor       Accessor
   * @param peer           Peer
   * @param metadata       Metadata
   * @param needTracking   True if tracking is desired
   * @param state          Thread state
   * @param needRecording  True if recording needed
   * @return Updated metadata
   */
  private static Object startCallSite(boolean client, GrpcAccessor accessor, Object peer, Object metadata, boolean needTracking, CallThreadState state, boolean needRecording) {

    final AsyncSite site;
    if (needTracking) {
      // The site is stored in the thread state so attachRemoteString can later take its remote
      // string.
      site = state.threadManager.createAsyncSite(true, true, 131072);
      state.asyncSite = site;
    } else {
      site = null;
    }

    if (needRecording) {
      String operation;
      if (client) {
        operation = accessor.getClientTrackingId(peer);
      } else {
        operation = accessor.getServerTrackingId(peer);
      }
      // A call with no name gets no payload, but the async site created above stays in place.
      if (operation != null) {
        // Kind 0 is a client call, whichever accessor method supplied the name.
        final CallPayload payload = new CallPayload(operation, 0);
        state.threadManager.fillAsync(site, payload, 131072);
        metadata = accessor.injectAsyncPayload(metadata, payload);
      }
    }
    return metadata;
  }

  /**
   * Attaches the agent ID to the given peer.
   * This method looks for the suspended flag in the current thread state.
   *
   * @param accessor Accessor
   * @param peer     Peer
   */
  public Object attachAgentId(GrpcAccessor accessor, Object peer) {
    if (tracking) {
      final CallThreadState state = threadState();
      if (!state.suspended) {
        peer = attachRemoteString(accessor, peer, state);
      }
    }
    return peer;
  }

  /**
   * This method attaches an agent ID to the given peer without first
   * checking for the thread state's suspension.
   *
   * @param accessor Accessor
   * @param peer     Peer
   * @param state    State
   */
  private static Object attachRemoteString(GrpcAccessor accessor, Object peer, CallThreadState state) {
    final AsyncSite site = state.asyncSite;
    // Without an async site from startCallSite on this thread, the peer is returned unchanged.
    if (site != null) {
      peer = accessor.injectRemoteId(peer, site.getRemoteStringInAgent());
    }
    return peer;
  }

  @Override
  public void setConfiguration(ProbeConfiguration probeConfiguration, ToggleState probeSettings, boolean remote) {
    super.setConfiguration(probeConfiguration, probeSettings, remote);
    // Other configuration types keep the current client and server flags.
    if (probeConfiguration instanceof GrpcProbeConfiguration) {
      GrpcProbeConfiguration settings = (GrpcProbeConfiguration) probeConfiguration;
      clientRecording = settings.getRecordClient();
      serverRecording = settings.getRecordServer();
    }
  }

  @Override
  public void setRecording(boolean startRecording, boolean resetRecorded, boolean startPersistent) {
    super.setRecording(startRecording, resetRecorded, startPersistent);
    // Counters are cleared only when recording stops, so a restart does not report stale totals.
    if (!startRecording) {
      clientCalls.reset();
      clientDuration.reset();
      serverCalls.reset();
      serverDuration.reset();
      clientErrors.reset();
      serverErrors.reset();
    }
  }

  @Override
  public void fillTelemetryData(ProbeContext context, long[] values) {
    // Each fill consumes the sums, so values cover the interval since the previous fill.
    long clientCallsCount = clientCalls.sumThenReset();
    long clientDurationCount = clientDuration.sumThenReset();
    long serverCallsCount = serverCalls.sumThenReset();
    long serverDurationCount = serverDuration.sumThenReset();

    long clientErrorsCount = clientErrors.sumThenReset();
    long serverErrorsCount = serverErrors.sumThenReset();

    // The index order must match the order of addCustomTelemetry in getMetaData.
    values[0] = clientCallsCount;
    // With no calls there is no average; Long.MIN_VALUE stands for no value. Example: 3 calls
    // totalling 90 give an average of 30.
    if (clientCallsCount > 0L) {
      values[1] = clientDurationCount / clientCallsCount;
    } else {
      values[1] = Long.MIN_VALUE;
    }
    values[2] = clientErrorsCount;

    values[3] = serverCallsCount;
    if (serverCallsCount > 0L) {
      values[4] = serverDurationCount / serverCallsCount;
    } else {
      values[4] = Long.MIN_VALUE;
    }
    values[5] = serverErrorsCount;
  }

  @Override
  public ProbeMetaData getMetaData() {
    ProbeMetaData probeMetaData = ProbeMetaData.create("gRPC")
        .payload(true)
        .events(true)
        .telemetry(true);
    probeMetaData.addCustomTelemetry("Client Calls", TelemetryType.PLAIN, 0, "cc", true);
    probeMetaData.addCustomTelemetry("Average Client Call Duration", TelemetryType.MICROSECONDS, 0, "cd", false);
    probeMetaData.addCustomTelemetry(CLIENT_ERRORS_LABEL, TelemetryType.PLAIN, 0, "ce", true);

    probeMetaData.addCustomTelemetry("Server Calls", TelemetryType.PLAIN, 0, "sc", true);
    probeMetaData.addCustomTelemetry("Average Server Call Duration", TelemetryType.MICROSECONDS, 0, "sd", false);
    probeMetaData.addCustomTelemetry(SERVER_ERRORS_LABEL, TelemetryType.PLAIN, 0, "se", true);


    probeMetaData.customTypeNames("Client Call", "Server Call", CLIENT_ERROR_LABEL, SERVER_ERROR_LABEL);
    probeMetaData.formatPayloadOperation(true);
    probeMetaData.deferredOperations(true);
    probeMetaData.async(true);
    return probeMetaData;
  }

  /**
   * Returns the state for the current thread.
   *
   * @return State
   */
  private CallThreadState threadState() {
    return threadState.get();
  }

  /**
   * Per-thread call state.
   */
  public static class CallThreadState extends AbstractProbe.ThreadManagerHolder {

    public AsyncSite asyncSite;

    public boolean suspended;

    public long interceptionId;

    public CallThreadState(AbstractProbe probe) {
      super(probe);
    }
  }

  /**
   * Payload for one call; callKind 0 is a client call and anything else a server call.
   */
  public static class CallPayload extends BasePayloadInfo {

    public static final String CLIENT_CALL_PREFIX = "Client Call: ";
    public static final String SERVER_CALL_PREFIX = "Server Call: ";

    public final int callKind;
    public final String callName;

    public CallPayload(String operation, int kind) {
      // The descriptor name is prefixed by kind, so "x" becomes "Client Call: x" or "Server Call:
      // x", while callName keeps the bare name for events.
      super(ProbeHandler.getZendeNoDescriptor((kind == 0 ? CLIENT_CALL_PREFIX : SERVER_CALL_PREFIX) + operation));
      this.callKind = kind;
      this.callName = operation;
    }

    @Override
    public int getType() {
      return -47;
    }
  }
}
