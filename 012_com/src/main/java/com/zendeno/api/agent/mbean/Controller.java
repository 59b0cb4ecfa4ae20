package com.zendeno.api.agent.mbean;

import java.io.File;

/**
 * The default implementation of the <code>ControllerMBean</code>
 * interface. The class delegates directly to
 * <code>com.zendeno.agent.Controller</code>.
 *
 */
public class Controller implements ControllerMBean {


  /**
   * Starts recording in "CPU recording" mode.
   *
   * @param setProbeSettings <code>true</code> if the probe settings from the currently
   *                         active session should be applied.
   */
  public void startCPURecording(boolean setProbeSettings) {
    // Unlike the static Controller, these MBean methods are not synchronized.
    com.zendeno.api.agent.Controller.startCPURecording(setProbeSettings);
  }

  /**
   * Stops CPU recording.
   */
  public void stopCPURecording() {
    com.zendeno.api.agent.Controller.stopCPURecording();
  }

  /**
   * Starts recording in "allocation recording" mode.
   *
   * @param setProbeSettings <code>true</code> if the probe settings from the currently
   *                         active session should be applied.
   */
  public void startAllocRecording(boolean setProbeSettings) {
    com.zendeno.api.agent.Controller.startAllocRecording(setProbeSettings);
  }

  /**
   * Stops allocation recording.
   */
  public void stopAllocRecording() {
    com.zendeno.api.agent.Controller.stopAllocRecording();
  }


  /**
   * Adds a bookmark at the current time.
   *
   * @param bookmarkName  the name of the bookmark
   */
  public void addBookmark(String bookmarkName) {
    com.zendeno.api.agent.Controller.addBookmark(bookmarkName);
  }

  /**
   * Triggers a heap dump.
   *
   * @param doFullGc       <code>true</code> if a full GC should be triggered first, <code>false</code> otherwise
   * @param onlyLiveObjects <code>true</code> if only live objects should be dumped, <code>false</code> otherwise
   * @param doBookmark     <code>true</code> if a bookmark for the heap dump
   *                       should be created, <code>false</code> otherwise
   */
  public void triggerHeapDump(boolean doFullGc, boolean onlyLiveObjects, boolean doBookmark) {
    com.zendeno.api.agent.Controller.triggerHeapDump(new com.zendeno.api.agent.HeapDumpOptions().fullGc(doFullGc));
  }

  /**
   * Saves a snapshot to the given file.
   *
   * @param snapshotFile    the path of the file where the snapshot should be saved
   */
  public void saveSnapshot(String snapshotFile) {
    // The path string is wrapped in a File, since MBean clients pass plain strings; the path is
    // resolved relative to the agent JVM's working directory.
    com.zendeno.api.agent.Controller.saveSnapshot(new File(snapshotFile));
  }


  /**
   * Starts thread profiling.
   */
  public void startThreadProfiling() {
    com.zendeno.api.agent.Controller.startThreadProfiling();
  }

  /**
   * Stops thread profiling.
   */
  public void stopThreadProfiling() {
    com.zendeno.api.agent.Controller.stopThreadProfiling();
  }

  /**
   * Starts VM telemetry recording.
   */
  public void startVMTelemetryRecording() {
    com.zendeno.api.agent.Controller.startVMTelemetryRecording();
  }

  /**
   * Stops VM telemetry recording.
   */
  public void stopVMTelemetryRecording() {
    com.zendeno.api.agent.Controller.stopVMTelemetryRecording();
  }

  /**
   * Saves the snapshot on exit.
   *
   * @param snapshotFile the path of the file to which the recorded data should be saved on exit.
   */
  public void saveSnapshotOnExit(String snapshotFile) {
    // Same String-to-File conversion as saveSnapshot.
    com.zendeno.api.agent.Controller.saveSnapshotOnExit(new File(snapshotFile));
  }
}
