package com.zendeno.api.agent.mbean;

/**
 * Management interface for remote control of the profiling agent.
 */
public interface RemoteControllerMBean {
    /**
     * Start CPU recording.
     *
     * @param isInstrumented whether to use instrumentation
     */
    public void startCPURecording(boolean isInstrumented);

    /**
     * Stop CPU recording.
     */
    public void stopCPURecording();

    /**
     * Start recording object allocations.
     *
     * @param isInstrumented whether to use instrumentation
     */
    public void startAllocRecording(boolean isInstrumented);

    /**
     * Stop recording object allocations.
     */
    public void stopAllocRecording();

    /**
     * Add a bookmark.
     *
     * @param text the bookmark text
     */
    public void addBookmark(String text);

    /**
     * Trigger a heap dump with the given options.
     */
    public void triggerHeapDumpWithOptions(boolean doGC, boolean separate, boolean dominator, boolean sendBackImmediately);

    /**
     * Trigger a heap dump.
     */
    public void triggerHeapDump();

    /**
     * Set a heap mark.
     */
    public void markHeap();

    /**
     * Take a dump of all objects.
     */
    public void triggerAllObjectsDump();

    /**
     * Take a dump of all objects whose class name contains the given String.
     */
    public void triggerAllObjectsDump(String classSubstring);

    /**
     * Take an MBean snapshot.
     */
    public void triggerMBeanSnapshot(String j2EEServerName, String appServerTypeName);

    /**
     * Save a snapshot with the collected data.
     *
     * @param absSnapshotPath absolute path of the snapshot to be saved
     * @return the saved absolute path
     */
    public String saveSnapshot(String absSnapshotPath);

    /**
     * Start thread profiling.
     */
    public void startThreadProfiling();

    /**
     * Stop thread profiling.
     */
    public void stopThreadProfiling();

    /**
     * Start collection of VM telemetry data.
     */
    public void startVMTelemetryRecording();

    /**
     * Stop collection of VM telemetry data.
     */
    public void stopVMTelemetryRecording();

    /**
     * Specify that a snapshot will be saved when the JVM exits.
     */
    public void saveSnapshotOnExit(String absSnapshotPath);

    /**
     * Enable or disable all triggers belonging to a group.
     *
     * @param isEnabled true to enable, false to disable
     * @param group     name of the group
     */
    public void enableTriggerGroup(boolean isEnabled, String group) throws IllegalArgumentException;

    /**
     * Enable or disable all triggers.
     *
     * @param isEnabled true to enable, false to disable
     */
    public void enableTriggers(boolean isEnabled);

    /**
     * Start recording of a probe.
     *
     * @param probeName      name of the probe
     * @param record         whether to record the data
     * @param takeStackTrace whether to take stack traces
     */
    public void startProbeRecording(String probeName, boolean record, boolean takeStackTrace);

    /**
     * Stop recording a probe.
     *
     * @param probeName name of the probe
     */
    public void stopProbeRecording(String probeName);

    /**
     * Start recording of complexity data.
     */
    public void startComplexityRecording();

    /**
     * Stop recording of complexity data.
     */
    public void stopComplexityRecording();

    /**
     * Start monitor recording.
     */
    public void startMonitorRecording();

    /**
     * Start monitor recording.
     */
    public void startMonitorRecording(int recordingInterval, int historySize);

    /**
     * Stop monitor recording.
     */
    public void stopMonitorRecording();

    /**
     * Take a thread dump.
     */
    public void triggerThreadDump(boolean useCPUTimes);

    /**
     * Take a thread dump.
     */
    public void triggerThreadDump(boolean useCPUTimes, String threadGroupName);

    /**
     * Take a monitor dump.
     */
    public void triggerMonitorDump();

    /**
     * Convert a path to an absolute path.
     *
     * @param path the path to convert
     */
    public String convertToAbsolutePath(String path);
}
