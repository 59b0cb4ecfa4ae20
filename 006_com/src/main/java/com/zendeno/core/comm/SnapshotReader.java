/*
 * Declares what every reader from CommunicationFactory offers for snapshot files, replays and live
 * connections: starting and stopping, VM identity, timing and capabilities, sending evaluation
 * requests, and reading the tables a load produced. Requests go out through send or sendOnce;
 * SnapshotLoader, for one, receives the replies and progress through the AgentComListener it
 * handed to the factory rather than through return values.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.model2.ProfileData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface SnapshotReader {
  /**
   * This is read once at class initialization. It is true only if the zendeno.commDebug system
   * property equals "true", ignoring case.
   */
  public static final boolean commDebug
   = Boolean.getBoolean("zendeno.commDebug");

  public boolean isReady();

  public void start2();

  public void disconnect(boolean killAgent) throws IOException;

  public void requestInterrupt();

  public VmState getVmState();

  public long getStartTime();

  public long getVmTime();

  public long getCommandTimestamp();

  public long getHeapSize();

  public long getTimeOffset();

  public String getVmName();

  public boolean requestSnapshot(File file, ProfileData data);

  public CallTreeReader getCounters();

  public ObjectTable getThreadDescriptions();

  public Map getProbeDescriptions();

  public Map getProbeTags();

  /**
   * SnapshotLoader ignores the int result and instead waits for a DATA_AVAILABLE or
   * UNRECOVERABLE_ERROR event on its listener; the three-argument form takes a listener of its
   * own.
   */
  public int send(EvalRequestType commandType);

  public int send(EvalRequestType commandType, Message request);

  public int send(
   EvalRequestType commandType, Message request, AgentComListener listener);

  public int sendOnce(EvalRequestType commandType);

  public int sendOnce(EvalRequestType commandType, Message request);

  public int sendOnce(
   EvalRequestType commandType, Message request,
   AgentComListener listener);

  public void detachBackend();

  public ConnectionState getConnectionState();

  public boolean isConnectionEstablished();

  public boolean isAttached();

  public int getLibraryId();

  public void waitForPendingEvents();

  /**
   * SnapshotLoader treats a null list as telemetry not yet fetched and requests TELEMETRY_DATA
   * before reading it again.
   */
  public List getPendingPayloads();

  public void setPendingPayloads(
   List pendingPayloads);
  public RecordingType getInstrumentationMode();

  int getProbeSlotLimit();

  public boolean hasBackend();

  public boolean hasBackendWarnings();

  public int getLibraryVersion();

  public boolean isCompact();

  public boolean hasBackendTelemetry();

  public MonitorInfo getMonitorUsage();

  public boolean isHotspotAtLeast16();

  public boolean isOmitSanitize();

  /**
   * May return null: SnapshotLoader.getProbeName checks for that before taking the name.
   */
  public ProbeDescriptor getNode(int id);

  int getPort();

  @SuppressWarnings("unchecked") public Map getThreadMap();

  public AgentInterface getProtocol();

  public void notifyProgress(ProgressState type, int progress, String info);
}
