/*
 * Declares the agent operations exposed for management; the Controller class in this package
 * implements each by forwarding to the static agent Controller.
 */
package com.zendeno.api.agent.mbean;

public interface ControllerMBean {
  public void startCPURecording(boolean setProbeSettings);

  public void stopCPURecording();

  public void startAllocRecording(boolean setProbeSettings);

  public void stopAllocRecording();

  public void addBookmark(String bookmarkName);

  public void triggerHeapDump(boolean doFullGc, boolean onlyLiveObjects, boolean doBookmark);

  /**
   * The path arrives as a string; the implementation wraps it in a File before forwarding.
   */
  public void saveSnapshot(String snapshotFile);

  public void startThreadProfiling();

  public void stopThreadProfiling();

  public void startVMTelemetryRecording();

  public void stopVMTelemetryRecording();

  public void saveSnapshotOnExit(String snapshotFile);
}
