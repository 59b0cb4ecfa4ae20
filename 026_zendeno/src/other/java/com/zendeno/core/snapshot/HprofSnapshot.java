/*
 * Snapshot session for the HPROF format. It answers timing, event count, isIbmRecording and probe
 * queries from a RecordingSource when the session's source is one, and otherwise falls back to
 * defaults or the parent class.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.deobfuscation.Deobfuscator;
import com.zendeno.core.model.ProbeEntry;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.options.SnapshotOptions;
import com.zendeno.core.settings.ProbeConfig;
import com.zendeno.core.settings.SnapshotFormat;
import com.zendeno.core.events.SnapshotConfig;
import com.zendeno.core.source.SnapshotSource;
import com.zendeno.core.source.recording.RecordingSource;

import java.io.File;
import java.util.List;

public class HprofSnapshot extends SnapshotSession {

  public HprofSnapshot(SnapshotConfig config, boolean isRecording,
                       File dumpFile, ProbeConfig probeConfig,
                       SnapshotOptions options, File tempDir, String sourceName, boolean rolledUp, Deobfuscator deobfuscator, File rewritePath) {
    super(config, isRecording, dumpFile, probeConfig, options, tempDir, sourceName, rolledUp, deobfuscator, rewritePath);
  }

  @Override
  public SnapshotFormat getFormat() {
    return SnapshotFormat.HPROF;
  }

  @Override
  public boolean isIbmJvm() {
    return false;
  }

  /**
   * Milliseconds are turned into seconds by integer division, so a 2500 ms recording reports 2.
   */
  @Override
  public long getEndSeconds() {
    SnapshotSource source = getSource();
    if (source instanceof RecordingSource) {
      return ((RecordingSource) source).getDurationMillis() / 1000L;
    }
    return super.getEndSeconds();
  }

  @Override
  public boolean isIbmRecording() {
    SnapshotSource source = getSource();
    if (source instanceof RecordingSource) {
      return ((RecordingSource) source).isIbmJvm();
    }
    return false;
  }

  @Override
  public ThreadInfo getThreadInfo(long threadId) {
    // Locks the same threadInfos map that SnapshotSession.addThreadInfo writes under. A negative
    // id is negated and resolved through lookupThreadInfo instead of the map, so -5 looks up
    // thread 5 there.
    synchronized (threadInfos) {
      if (threadId < 0) {
        return lookupThreadInfo(-threadId);
      } else {
        return threadInfos.get(threadId);
      }
    }
  }

  @Override
  public List<ProbeEntry> getProbeEntries(long threadId, int recursionDepth) {
    // Casts without checking, so this must only be called when the source is a RecordingSource.
    return ((RecordingSource) getSource()).getProbeEntries(threadId, recursionDepth);
  }

  public long getEventCount() {
    SnapshotSource source = getSource();
    // Sources that are not recordings report zero events.
    if (source instanceof RecordingSource) {
      return ((RecordingSource) source).getEventCount();
    } else {
      return 0;
    }
  }
}
