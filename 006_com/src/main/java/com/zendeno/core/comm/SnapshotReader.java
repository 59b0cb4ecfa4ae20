package com.zendeno.core.comm;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model2.SessionOwner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This is the common interface for file and live readers. Callers send commands, and answers
 * arrive through the AgentComListener given when the reader was created.
 */
public interface SnapshotReader extends SessionOwner {
  /**
   * This is read once at class initialization. It is true only if the zendeno.commDebug system
   * property equals "true", ignoring case.
   */
  public static final boolean commDebug
   = Boolean.getBoolean("zendeno.commDebug");

  public boolean isReady();

  public void start();

  public void setSuspended(boolean suspended) throws IOException;

  public void stop();

  public VmState getVmState();

  public long getFileSize();

  public long getBytesRead();

  public long getBytesWritten();

  public long getDurationMillis();

  public long getTimeOffset();

  public String getDescription();

  public boolean loadInto(File newDirectory, ProfileData dataStore);

  public CallTreeReader getHeapData();

  public ObjectTable getAllocations();

  public Map getProbeMap();

  public Map getProbeRegistry();

  public int sendCommand(EvalRequestType commandType);

  public int sendCommandWith(EvalRequestType commandType, Message evalRequestMessage);

  public int sendCommandWithCallback(
   EvalRequestType commandType, Message evalRequestMessage, AgentComListener callback);

  public int postCommand(EvalRequestType commandType);

  public int postCommandWith(EvalRequestType commandType, Message evalRequestMessage);

  public int postCommandWithCallback(
   EvalRequestType commandType, Message evalRequestMessage,
   AgentComListener agentComListener);

  public void clearCaches();

  public AgentState getDispatcher();

  public boolean isLive();

  public boolean isInitialized();

  public int getStatus();

  public void reset();

  /**
   * SnapshotLoader treats null as "not yet requested" and issues TELEMETRY_DATA.
   */
  public List getTelemetryList();

  public void setTelemetryList(
   List telemetryList);
  public RecordingType getLoadStatistics();

  int getLoadCount();

  public boolean isFinished();

  public boolean hasErrors();

  public int getErrorCount();

  public boolean isCompressed();

  public boolean isRecording();

  public MonitorInfo getSettings();

  public boolean isTracking();

  public boolean isSaved();

  /**
   * SnapshotLoader treats a null result as an unknown index.
   */
  public ProbeDescriptor getProbeByIndex(int probeIndex);

  int getRecordCount();

  @SuppressWarnings("unchecked") public Map getCounters();
}
