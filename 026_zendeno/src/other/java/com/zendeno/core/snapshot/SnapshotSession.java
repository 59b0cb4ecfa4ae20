/*
 * Base snapshot session that turns most lifecycle hooks into no-ops or constant answers and
 * creates an HprofLoadTask for loading. It routes requests: GET_STATE sends the state and returns
 * null, and GET_LOAD_DATA attaches the agent context and builds a LoadDataRequest. Every other
 * type goes through handleOtherRequest, which subclasses such as JfrSnapshot override.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.support.collections.LongMap;
import com.zendeno.core.deobfuscation.Deobfuscator;
import com.zendeno.core.model.ProbeRecorder;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.options.SnapshotOptions;
import com.zendeno.core.settings.ProbeConfig;
import com.zendeno.core.settings.RequestType;
import com.zendeno.core.settings.data.LoadData;
import com.zendeno.core.settings.data.LoadDataRequest;
import com.zendeno.core.events.SnapshotConfig;

import java.io.File;
import java.io.IOException;

public abstract class SnapshotSession extends AbstractSnapshot {

  public SnapshotSession(SnapshotConfig config, boolean isRecording, File dumpFile, ProbeConfig probeConfig, SnapshotOptions options, File tmpDir, String sourceName, boolean rolledUp, Deobfuscator deobfuscator, File rewritePath) {
    super(config, isRecording, dumpFile, probeConfig, options, tmpDir, sourceName, rolledUp, deobfuscator, rewritePath);
  }

  @Override
  protected void initialize() {
  }

  @Override
  protected void dispose() {
  }

  @Override
  protected boolean isLoadable() {
    return true;
  }

  @Override
  protected void onLoaded() {
  }

  @Override
  protected boolean isStale() {
    return false;
  }

  @Override
  protected boolean acceptsRequest(SnapshotRequest request) {
    return true;
  }

  @Override
  protected boolean hasSnapshotHeader() throws IOException {
    return true;
  }

  @Override
  protected SnapshotTask createTask(File dumpFile, ProbeConfig probeConfig, boolean isRecording, File tempDir, String snapshotName, boolean rolledUp, Deobfuscator deobfuscator, File dumpGenPath, SnapshotTask.Callback backgroundCaller) {
    // Every subclass gets an HprofLoadTask unless it overrides this method.
    return new HprofLoadTask(dumpFile, this, probeConfig, isRecording, rolledUp, deobfuscator, dumpGenPath, backgroundCaller);
  }

  @Override
  protected void readSnapshotVersion() throws IOException {
    // The version comes from the current source; JfrSnapshot overrides this with a fixed value.
    snapshotVersion = getSource().getVersion();
  }

  @Override
  protected LoadData handleRequest(SnapshotRequest request) throws IOException {
    if (request.type == RequestType.GET_STATE) {
      sendState();
      return null;
    } else if (request.type == RequestType.GET_LOAD_DATA) {
      // The agent context is attached before createLoadData runs, so overrides such as
      // JfrSnapshot's build on an attached context.
      agentContext.attach(this);
      return createLoadData();
    } else {
      return handleOtherRequest(request);
    }
  }

  protected LoadDataRequest createLoadData() {
    return new LoadDataRequest(agentContext, probeConfig, this);
  }

  protected LoadData handleOtherRequest(SnapshotRequest request) throws IOException {
    // By default, other request types are handled by AbstractSnapshot.
    return super.handleRequest(request);
  }

  @Override
  protected void onClose() {
  }

  public void addThreadInfo(ThreadInfo threadInfo) {
    // Guarded by the threadInfos monitor, which HprofSnapshot.getThreadInfo also takes; a second
    // thread info with the same id replaces the first.
    synchronized (threadInfos) {
      threadInfos.put(threadInfo.getThreadId(), threadInfo);
    }
  }

  public LongMap<ProbeRecorder> getProbeRecorders() {
    return getProbeStore().getRecorders();
  }
}
