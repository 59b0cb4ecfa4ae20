/*
 * Declares what a snapshot connection offers on top of SnapshotSource: lifecycle calls, timing
 * values, lookups of classes, ids, probes and descriptors, command sending with pending counts,
 * and state queries. In this document SnapshotSession uses it after arming a latch: it calls
 * initialize or send, then waits until the connection reports back through the CommEventListener
 * it was created with.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.core.comm.instrumentation.InstrumentationType;
import com.zendeno.core.comm.response.ClassIdContext;
import com.zendeno.core.comm.response.MonitorUsageHistory;
import com.zendeno.core.comm.response.ObjectTrackingData;
import com.zendeno.core.comm.response.TelemetryResponse.TelemetryFilter;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.SnapshotSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface SnapshotConnection extends SnapshotSource
{
  /**
   * Read once, when the interface is initialized, from the zendeno.commDebug system property.
   */
  boolean DEBUG = Boolean.getBoolean("zendeno.commDebug");

  boolean isRunning();

  /**
   * SnapshotSession calls this only after creating its latch, because completion is signalled by a
   * DATA_AVAILABLE event that releases that latch.
   */
  void initialize();

  /**
   * SnapshotSession passes true here and only prints an IOException.
   */
  void writeIndex(boolean blocking) throws IOException;

  void close();

  VmState getVmState();

  long getTimeOffset();

  long getEndTime();

  long getDuration();

  long getCreatedTime();

  String getVersion();

  boolean checkFile(File file, AnalysisSettings analysis);

  ClassIdContext getClassIds();

  ObjectTrackingData getObjectTracking();

  Map<Integer,String> getIdNames();

  List<PayloadEntry> getProbes();

  int getCommandCount(CommandType sortId);

  /**
   * SnapshotSession ignores the returned int and takes the result from the DATA_AVAILABLE event
   * instead.
   */
  int send(CommandType id, ResponseVisitor visitor);

  int getPendingCount(CommandType id);

  int sendAsync(CommandType id, ResponseVisitor visitor);

  void clearCache();

  ConnectionState getState();

  boolean isFinished();

  boolean hasPending();

  int getProgress();

  void reset();

  List<TelemetryFilter> getTelemetryFilters();

  void setTelemetryFilters(List<TelemetryFilter> telemetryFilters);

  InstrumentationType getInstrumentation();

  int getInstrumentationCount();

  boolean isLoading();

  boolean isIdle();

  int getErrorCount();

  boolean isReady();

  boolean isClosed();

  MonitorUsageHistory getMonitorUsage();

  boolean isSaving();

  boolean isInterrupted();

  /**
   * SnapshotSession exposes this both directly and as text, returning null text when no descriptor
   * exists.
   */
  Descriptor getDescriptor(int index);
}
