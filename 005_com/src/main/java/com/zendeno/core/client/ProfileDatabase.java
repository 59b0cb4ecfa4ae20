/*
 * A session over a JFR recording read in this process. open parses the file into a
 * SnapshotSession, which then answers commands and supplies durations, the event store and method
 * mappings. Commands go to the recording first and fall back to createResponse when it yields
 * nothing. Streaming results also push the recording's threads into the session and fire a
 * DATA_AVAILABLE event. Before open or after closeRecording, the time queries return 0 and the
 * store and mapping getters return null, while createLoadMessage and resolveProbe need a
 * recording. Symbols set from outside are checked before the superclass lookup.
 */
package com.zendeno.core.client;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.analysis.JvmtiCapabilities;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.comm.responses.ThreadDescriptions;
import com.zendeno.core.comm.responses.MethodMappingProvider;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.jfr.JfrSection;
import com.zendeno.core.jfr2.ChunkSink;
import com.zendeno.core.jfr2.JfrSnapshotLoader;
import com.zendeno.core.jfr2.SnapshotSession;
import com.zendeno.core.jfr.probes.TimedProbeEvent;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.model.CallTreeBuilder;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.StackFrame;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

public class ProfileDatabase extends SessionConnection {
  /**
   * Set by open; closeRecording closes it and sets it back to null.
   */
  private SnapshotSession recording;
  /**
   * Empty until setSymbols replaces it with a map from outside.
   */
  private Long2ObjectMap<String> symbols;

  public ProfileDatabase(AgentConfig session, File file, TraceOptions options, GcSnapshot GcSnapshot, File loadDirectory,
                         String sessionParams, ObfuscatorType mappingMode, File mappingFile) {
    super(session, false, file, options, GcSnapshot, loadDirectory, sessionParams, false, mappingMode, mappingFile);
    symbols = new Long2ObjectOpenHashMap<>();
  }

  /**
   * Replacing the symbol map also switches the capabilities to flight recorder capabilities built
   * with true, whereas createStore builds them with false.
   */
  public void setSymbols(Long2ObjectMap<String> symbols) {
    this.symbols = symbols;
    this.capabilities = new JvmtiCapabilities.FlightRecorderCapabilities(true);
  }

  @Override
  protected CapabilityInfo createStore() {
    return new JvmtiCapabilities.FlightRecorderCapabilities(false);
  }

  @Override
  protected String lookupSymbol(long stackId) {
    String name = symbols.get(stackId);
    return name != null ? name : super.lookupSymbol(stackId);
  }

  @Override
  public boolean isJfr() {
    return true;
  }

  @Override
  protected void loadStatus() throws IOException {
    // Fixed at 8 instead of being read from an analysis result as the superclass does.
    version = 8;
  }

  @Override
  protected ProfilingData dispatchDefault(ClientRequest cmd) throws IOException {
    ProfilingData result = null;
    if (recording != null) {
      result = recording.handleCommand(cmd.commandType, cmd.agentCommand);
      dispatchEvents(result);
    }
    // Null here means there is no recording or the recording returned null for this command.
    if (result == null) {
      result = createResponse(cmd);
    }
    return result;
  }

  private void dispatchEvents(ProfilingData data) {
    // Null and non-streaming data pass through without any effect.
    if (data != null && data.supportsStreaming()) {
      ThreadDescriptions td = recording.createThreadDescriptions();
      for (ThreadRecord threadRecord : td.getThreads()) {
        putThread(threadRecord);
      }
      applyThreadData(td);
      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DATA_AVAILABLE, td));
    }
  }

  @Override
  public AgentType getProfilerType() {
    return AgentType.JFR;
  }

  @Override
  public long getDurationSeconds() {
    // The end time is divided by 10^9, so 5000000000 gives 5.
    return recording != null ? (recording.getEndTime() / 1000 / 1000 / 1000) : 0;
  }

  @Override
  public long getStartSeconds() {
    return recording != null ? (recording.getStartTime() / 1000 /1000 / 1000) : 0;
  }

  public ChunkSink getEventStore() {
    return recording != null ? recording.getConfiguration() : null;
  }

  public SnapshotSession getRecording() {
    return recording;
  }

  @Override
  public MethodMappingProvider getMethodMappingProvider() {
    return recording != null ? recording.getMethodMappingProvider() : null;
  }

  @Override
  public long getActiveDuration() {
    if (recording != null) {
      // The difference is divided by 1000 only, so an end of 3000000 and a start of 1000000 give
      // 2000.
      return (recording.getEndTime() - recording.getStartTime()) / 1000;
    }
    return 0;
  }

  @Override
  protected void closeRecording() {
    // The recording is closed under this object's lock, and the superclass cleanup runs even if
    // close throws.
    try {
      synchronized (this) {
        if (recording != null) {
          recording.close();
          recording = null;
        }
      }
    } finally {
      super.closeRecording();
    }
  }

  @Override
  protected SnapshotReader createLoadMessage() {
    SnapshotReader reader = super.createLoadMessage();
    // Requires an opened recording, since getAvailability is called without a null check.
    reader.setFlags(recording.getAvailability());
    dispatchEvents(reader);
    return reader;
  }

  public void open(File file, EnumSet<EventType> types, RecordingWriter mapper) throws Exception {
    // Called from SnapshotLoadThread, whose mapper is left open after this succeeds.
    // The jfr2 loader reads the sections named like the enabled event types (EVENT_BROWSER and
    // GC_PROBE have none).
    EnumSet<JfrSection> sections = JfrSection.none();
    types.forEach(type -> Arrays.stream(JfrSection.values()).filter(s -> s.name().equals(type.name())).forEach(sections::add));
    // If parsing throws, recording keeps its previous value and the exception reaches
    // SnapshotLoadThread, which then closes the mapper.
    recording = new JfrSnapshotLoader(this, sections).parseSnapshot(file, mapper);
  }

  @Override
  public boolean isComplete() {
    return super.isComplete();
  }

  @Override
  public ProbeDescriptor resolveProbe(ProbeEvent listener) {
    Object probe = listener.getDescriptor();
    // Resolved descriptors pass through, null maps to NULL_NODE, anything else is looked up by its
    // string form in the recording.
    if (probe instanceof ProbeDescriptor) {
      return (ProbeDescriptor)probe;
    }
    if (probe == null) {
      return ProbeDescriptor.NULL_NODE;
    }
    // There is no null check here, so this needs an opened recording.
    return recording.getOrCreateProbe(probe.toString());
  }

  @Override
  protected CallTreeBuilder createProbeStore() {
    return new CallTreeBuilder(this) {
      @Override
      protected StackFrame frameFor(ProbeEvent listener) {
        // Frames come from the event's stack, so every non-null event must be a TimedProbeEvent.
        return listener == null ? null : ((TimedProbeEvent)listener).getStack();
      }
    };
  }

  public void putSample(long timestamp, ClassInfo element) {
    // Stores the class description in the shared class registry, keyed by the timestamp.
    classRegistry().putProbeClassDesc(timestamp, element);
  }
}
