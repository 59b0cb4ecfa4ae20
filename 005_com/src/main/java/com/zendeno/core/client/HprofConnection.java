/*
 * A session over an HPROF heap dump read in this process. Each query first fetches the analysis
 * result through awaitResult. Duration and sample presence come from that result when it is an
 * HprofSnapshot; otherwise duration falls back to the superclass and samples count as absent.
 * Negative thread ids are resolved as addresses, not map keys.
 */
package com.zendeno.core.client;

import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.engine.SnapshotSource;
import com.zendeno.core.engine.hprof.HprofSnapshot;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;

import java.io.File;
import java.util.List;

public class HprofConnection extends SessionConnection {
  public HprofConnection(AgentConfig session, boolean useStreaming, File file, TraceOptions options,
                         GcSnapshot gcSnapshot, File loadDirectory, String callback, boolean enabled,
                         ObfuscatorType mappingMode, File mappingFile) {
    super(session, useStreaming, file, options, gcSnapshot, loadDirectory, callback, enabled, mappingMode, mappingFile);
  }

  @Override
  public AgentType getProfilerType() {
    return AgentType.HPROF;
  }

  @Override
  public long getDurationSeconds() {
    SnapshotSource analysis = awaitResult();
    if (analysis instanceof HprofSnapshot) {
      HprofSnapshot snapshot = ((HprofSnapshot)analysis);
      // The timestamp is divided by 1000, so a value of 90000 gives 90.
      return snapshot.getTimestamp() / 1000;
    }
    return super.getDurationSeconds();
  }

  @Override
  public boolean hasSamples() {
    SnapshotSource analysis = awaitResult();
    return analysis instanceof HprofSnapshot && ((HprofSnapshot)analysis).hasObjects();
  }

  @Override
  public ThreadRecord findThread(long threadId) {
    synchronized (threadMap) {
      // A negative id names a thread by its address: -42 looks up address 42, and
      // findThreadByAddress stores a record under key -42 if none exists yet.
      if (threadId < 0) {
        return findThreadByAddress(-threadId);
      }
      return threadMap.get(threadId);
    }
  }

  @Override
  public List<ObjectLocation> getRecords(long receiver, int receiverType) {
    // The result is cast without a check, so this expects the analysis to be an HprofSnapshot.
    return ((HprofSnapshot) awaitResult()).getFramesFrom(receiver, receiverType);
  }
}
