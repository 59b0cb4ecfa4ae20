package com.zendeno.api.agent.mbean;

/**
 * This interface defines the MBean interface for the remote controller in ZendeNo's request handler.
 * All this methods can be called on remote agents or on the local Java VM using
 * local attach.
 */
@SuppressWarnings("unused")
public interface RemoteControllerMBean {

  /**
   * Start CPU recording with the current recording settings
   * 
   * @param preserveCurrentData whether the current data should be preserved
   */
  void startCPURecording(boolean preserveCurrentData);

  /**
   * Stop the CPU recording
   */
  void stopCPURecording();

  /**
   * Start the memory allocation recording with the current settings
   * 
   * @param preserveCurrentData whether the current data should be preserved
   */
  void startAllocRecording(boolean preserveCurrentData);

  /**
   * Stop the memory allocation recording
   */
  void stopAllocRecording();

  /**
   * Add a bookmark to the ZendeNo session
   * 
   * @param description the description of the bookmark
   */
  void addBookmark(String description);

  /**
   * Start the heap dump with the provided options.
   * 
   * @param preserveCurrentData whether the current data should be preserved
   * @param includeObjectInfos <code>true</code> to indicate that object infos needs to be included in dump
   * @param recordObjectInfos <code>true</code> to indicate that object info tracking needs to be enabled
   * @param includeReferences <code>true</code> to indicate that references needs to be included in dump.
   */
  void triggerHeapDumpWithOptions(boolean preserveCurrentData, boolean includeObjectInfos, boolean recordObjectInfos, boolean includeReferences);

  /**
   * Start a heap dump with the settings of the last heap dump
   */
  void triggerHeapDump();

  /**
   * Marks the heap for the next heap dump.
   */
  void markHeap();

  /**
   * Triggers a dump of all living objects.
   */
  void triggerAllObjectsDump();

  /**
   * Triggers a dump of all living objects.
   * 
   * @param javaVMID the identification of the Java VM
   */
  void triggerAllObjectsDump(String javaVMID);

  /**
   * Record a snapshot of a MBean that is observed in ZendeNo. The actual recording will be sent to the ZendeNo GUI.
   *
   * @param objectName     the object name of the MBean to record
   * @param mode           the second snapshot argument
   */
  void triggerMBeanSnapshot(String objectName, String mode);

  /**
   * Save a snapshot to a file. The absolute path is passed into the method.
   * 
   * @param filename the absolute path of the file where the snapshot should be saved
   * @return the result of the saved snapshot as String
   */
  String saveSnapshot(String filename);

  /**
   * Start thread profiling
   */
  void startThreadProfiling();

  /**
   * Stop thread profiling
   */
  void stopThreadProfiling();

  /**
   * Start VM telemetry recording
   */
  void startVMTelemetryRecording();

  /**
   * Stop VM telemetry recording
   */
  void stopVMTelemetryRecording();

  /**
   * Save a snapshot to a file on exit. The absolute path is passed into the method.
   * 
   * @param filename the absolute filename of the snapshot file
   */
  void saveSnapshotOnExit(String filename);

  /**
   * Enable the trigger group with the given name if enabled is <code>true</code> or disable it otherwise.
   * Throws an IllegalArgumentException, if the trigger group can not be found.
   * 
   * @param enabled <code>true</code> to enable, <code>false</code> otherwise
   * @param triggerGroup the name of the trigger group, case sensitive
   */
  void enableTriggerGroup(boolean enabled, String triggerGroup) throws IllegalArgumentException;

  /**
   * Enable or disable triggers.
   */
  void enableTriggers(boolean enabled);

  /**
   * Start complexity metric recording with the current settings.
   */
  void startComplexityRecording();

  /**
   * Stop complexity metric recording.
   */
  void stopComplexityRecording();

  
  /**
   * Start monitor recording with the current settings.
   */
  void startMonitorRecording();
  
  /**
   * Start monitor recording with the provided settings.
   * 
   * @param monitoredIndex the index of the monitored object
   * @param recordingIndex the index of the recorded data
   */
  void startMonitorRecording(int monitoredIndex, int recordingIndex);
  
  /**
   * Stop monitor recording
   */
  void stopMonitorRecording();
  
  /**
   * Triggers a thread dump.
   */
  void triggerThreadDump();
  
  /**
   * Triggers a thread dump.
   */
  void triggerThreadDump(String filename);
	
  /**
   * Triggers a monitor dump.
   */
  void triggerMonitorDump();


  /**
   * Starts recording of a probe with the given id.
   * 
   * @param probeId            the probe id
   * @param recordDataFlow    whether to record data flow values, in addition to performance data
   * @param recordPerformanceData    whether to record performance data
   */
  void startProbeRecording(String probeId, boolean recordDataFlow, boolean recordPerformanceData);

  /**
   * Stops recording of a probe with the given id.
   * 
   * @param probeId            the id of the probe
   */
  void stopProbeRecording(String probeId);

  /**
   * Converts a relative path in the profiled JVMs environment to an absolute path.
   */
  String convertToAbsolutePath(String relativePath);
}
