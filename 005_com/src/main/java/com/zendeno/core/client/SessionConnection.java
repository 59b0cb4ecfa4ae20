package com.zendeno.core.client;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.comm.responses.ThreadDescriptions;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.model.ObjectLocation;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot-loading connection: lifecycle hooks do nothing, it is always ready and valid, accepts
 * every request and never streams.
 */
public abstract class SessionConnection extends ProfilerLoader {
  public SessionConnection(AgentConfig session, boolean useStreaming, File file, TraceOptions options,
                           GcSnapshot gcSnapshot, File loadDirectory, String sessionParams, boolean enabled,
                           ObfuscatorType mappingMode, File mappingFile) {
    super(session, useStreaming, file, options, gcSnapshot, loadDirectory, sessionParams, enabled, mappingMode, mappingFile);
  }

  @Override
  protected void onPrepare() {
  }

  /**
   * The file is read in this process: there is no socket to open.
   */
  @Override
  protected boolean connect() {
    return true;
  }

  /**
   * The session state a GET_STATE reply sets, without an agent to ask: once the session is set up,
   * the listeners hear that the connection is established.
   */
  protected void sendState() throws IOException {
    if (initializeSession()) {
      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
    }
  }

  /**
   * A symbol the loaded data does not name itself; the session knows none.
   */
  protected String lookupSymbol(long stackId) {
    return null;
  }

  /**
   * Takes the threads of a thread descriptions reply into the threads the session resolves.
   */
  protected void applyThreadData(ThreadDescriptions descriptions) {
    for (ThreadRecord threadRecord : descriptions.getThreads()) {
      putThread(threadRecord);
    }
  }

  /**
   * Whether the session's data is complete: a loaded file's is.
   */
  public boolean isComplete() {
    return true;
  }

  /**
   * The record of a thread known by its address only, made once per address.
   */
  protected ThreadRecord findThreadByAddress(long address) {
    synchronized (threadMap) {
      return threadMap.computeIfAbsent(-address, id -> new ThreadRecord(id, "Virtual Thread #" + address, "VirtualThreads",
              "", 0, 0, 0, new byte[0], new int[0], true));
    }
  }

  /**
   * The stack frames recorded for an object; a session without a heap snapshot has none.
   */
  public List<ObjectLocation> getRecords(long receiver, int receiverType) {
    return Collections.emptyList();
  }

  @Override
  protected void onFinish() {
  }

  @Override
  protected boolean isReady() {
    return true;
  }

  @Override
  protected void onClose() {
  }

  @Override
  protected boolean isStreaming() {
    return false;
  }

  @Override
  protected boolean canHandle(ClientRequest cmd) {
    return true;
  }

  @Override
  protected boolean isValid() throws IOException {
    return true;
  }

  /**
   * Every subclass loads through a SnapshotLoadThread; loadDirectory and callback are not passed
   * on.
   */
  @Override
  protected ProfilingTask createPerformer(File file, TraceOptions options, boolean useStreaming, File loadDirectory,
                                   String callback, boolean enabled, ObfuscatorType mappingMode, File mappingFile,
                                   ProfilingTask.ProgressListener progressListener) {
    return new SnapshotLoadThread(file, this, options, useStreaming, enabled, mappingMode, mappingFile, progressListener);
  }

  @Override
  protected void loadStatus() throws IOException {
    this.version = awaitResult().getVersion();
  }

  @Override
  protected ProfilingData processRequest(ClientRequest cmd) throws IOException {
    // GET_STATE and GET_LOAD_DATA are answered here; everything else goes through dispatchDefault,
    // which subclasses override.
    if (cmd.commandType == CommandType.GET_STATE) {
      sendState();
      return null;
    }
    else if (cmd.commandType == CommandType.GET_LOAD_DATA) {
      // The event sink is registered before the load message is built.
      session.initContext(this);
      return createLoadMessage();
    }

    return dispatchDefault(cmd);
  }

  protected SnapshotReader createLoadMessage() {
    return new SnapshotReader(session, performer, this);
  }

  protected ProfilingData dispatchDefault(ClientRequest cmd) throws IOException {
    return super.processRequest(cmd);
  }

  @Override
  protected void onReset() {
  }

  public void putThread(ThreadRecord threadRecord) {
    // threadMap is guarded by its own monitor; HprofConnection.findThread locks the same object.
    synchronized (threadMap) {
      threadMap.put(threadRecord.getThreadId(), threadRecord);
    }
  }

  public Long2ObjectMap<ClassInfo> getStackTraces() {
    return classRegistry().getByIdMap();
  }
}
