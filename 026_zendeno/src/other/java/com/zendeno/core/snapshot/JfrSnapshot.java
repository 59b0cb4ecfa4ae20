/*
 * Snapshot session backed by a JFR recording that open creates through an AgentContext. When a
 * recording is open, requests other than state and load data go to it first; if it returns data,
 * publishLoadData registers the thread infos, stores the snapshot data and fires DATA_AVAILABLE,
 * and a null result falls back to loadDefault. Timing, vendor detection and probe lookups read
 * from the recording and return defaults while it is null. releaseResources closes the recording.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.agent.support.collections.LongHashMap;
import com.zendeno.agent.support.collections.LongMap;
import com.zendeno.core.deobfuscation.Deobfuscator;
import com.zendeno.core.deobfuscation.MappingDeobfuscator;
import com.zendeno.core.model.ProbeRecorder;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.options.SnapshotOptions;
import com.zendeno.core.settings.Feature;
import com.zendeno.core.settings.ProbeConfig;
import com.zendeno.core.settings.SnapshotFormat;
import com.zendeno.core.settings.SymbolStore;
import com.zendeno.core.settings.data.LoadData;
import com.zendeno.core.settings.data.LoadDataRequest;
import com.zendeno.core.settings.data.SnapshotData;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.SnapshotConfig;
import com.zendeno.core.telemetry.AgentContext;
import com.zendeno.core.telemetry.JfrRecording;
import com.zendeno.core.telemetry.RecordingEvents;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class JfrSnapshot extends SnapshotSession {

  /**
   * Null until open is called, and null again after releaseResources.
   */
  private JfrRecording recording;
  private LongMap<String> stringLookup = new LongHashMap<>();

  public JfrSnapshot(SnapshotConfig config, File dumpFile,
                     ProbeConfig probeConfig,
                     SnapshotOptions options, File tempDir, String sourceName, Deobfuscator deobfuscator, File rewritePath) {
    super(config, false, dumpFile, probeConfig, options, tempDir, sourceName, false, deobfuscator, rewritePath);
  }

  /**
   * Besides swapping the map that resolveString reads, this replaces the symbol store with a
   * Dictionary built with true, whereas createSymbolStore builds one with false.
   */
  public void setStringLookup(LongMap<String> stringLookup) {
    this.stringLookup = stringLookup;
    symbolStore = new SymbolTable.Dictionary(true);
  }

  @Override
  public boolean isIbmJvm() {
    if (recording != null) {
      // The vendor is lowercased before matching, so the check ignores case; a missing property
      // yields an empty string and false.
      String vendor = recording.getSystemProperties().getProperty("java.vm.vendor", "").toLowerCase();
      return vendor.contains("openj9") || vendor.contains("ibm") || vendor.contains("semeru");
    } else {
      return false;
    }
  }

  @Override
  protected SymbolStore createSymbolStore() {
    return new SymbolTable.Dictionary(false);
  }

  @Override
  protected String resolveString(long id) {
    return stringLookup.get(id);
  }

  @Override
  public boolean isStreaming() {
    return true;
  }

  @Override
  protected void readSnapshotVersion() throws IOException {
    // Fixed at 8 rather than read from the source as SnapshotSession does.
    snapshotVersion = 8;
  }

  @Override
  protected LoadData handleOtherRequest(SnapshotRequest request) throws IOException {
    LoadData loadData = null;
    if (recording != null) {
      // A non-null result is returned even when it has no data; only results with data are
      // published.
      loadData = recording.loadData(request.type, request.argument);

      publishLoadData(loadData);
    }
    if (loadData == null) {
      loadData = loadDefault(request);
    }
    return loadData;
  }

  private void publishLoadData(LoadData loadData) {
    if (loadData != null && loadData.hasData()) {
      // Thread infos are added before the snapshot data is set and before DATA_AVAILABLE is fired,
      // so both are in place when listeners receive the event.
      SnapshotData snapshotData = recording.buildSnapshotData();

      for (ThreadInfo threadInfo : snapshotData.getThreadInfos()) {
        addThreadInfo(threadInfo);
      }

      setSnapshotData(snapshotData);

      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DATA_AVAILABLE, snapshotData));
    }
  }

  @Override
  public SnapshotFormat getFormat() {
    return SnapshotFormat.JFR;
  }

  @Override
  public long getEndSeconds() {
    // Integer division truncates, so an end of 2,999,999,999 ns gives 2 seconds.
    return recording != null ? recording.getEndNanos() / 1000 / 1000 / 1000 : 0;
  }

  @Override
  public long getStartSeconds() {
    return recording != null ? recording.getStartNanos() / 1000 / 1000 / 1000 : 0;
  }

  public RecordingEvents getRecordingEvents() {
    return recording != null ? recording.getEvents() : null;
  }

  public JfrRecording getRecording() {
    return recording;
  }

  @Override
  public long getDurationMicros() {
    if (recording != null) {
      return (recording.getEndNanos() - recording.getStartNanos()) / 1000;
    } else {
      return 0;
    }
  }

  @Override
  protected void releaseResources() {
    // Nulling the field under the lock makes a second call skip close, and the finally block runs
    // the parent cleanup even if close throws.
    try {
      synchronized (this) {
        if (recording != null) {
          recording.close();
          recording = null;
        }
      }
    } finally {
      super.releaseResources();
    }
  }

  @Override
  protected LoadDataRequest createLoadData() {
    LoadDataRequest request = super.createLoadData();
    // Dereferences recording, so open must have succeeded before a load data request arrives.
    request.setJvmInfo(recording.getJvmInfo());
    request.setCommandLine(recording.getSystemProperties().getProperty("sun.java.command", ""));
    populate(request);
    return request;
  }

  public void open(File jfrFile, Set<Feature> features, MappingDeobfuscator deobfuscator) throws Exception {
    AgentContext agentContext = new AgentContext(this, features);
    recording = agentContext.open(jfrFile, deobfuscator);
  }

  @Override
  public boolean isReady() {
    return super.isReady();
  }

  @Override
  public Probe resolveProbe(ProbeSample probeSample) {
    // A key that is already a Probe is returned as is, a null key maps to Probe.NONE, and any
    // other key is looked up in the recording by its string form.
    Object id = probeSample.getKey();
    if (id instanceof Probe) {
      return (Probe) id;
    } else if (id == null) {
      return Probe.NONE;
    } else {
      return recording.lookupProbe(id.toString());
    }
  }

  public void addProbeRecorder(long threadId, ProbeRecorder probeRecorder) {
    getProbeStore().put(threadId, probeRecorder);
  }
}
