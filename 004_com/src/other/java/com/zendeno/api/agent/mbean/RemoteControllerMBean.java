/*
 * Management interface for remote control of an agent's recording. It covers starting and stopping
 * CPU, allocation, thread, VM telemetry, complexity, monitor and probe recording, along with heap
 * dumps, thread dumps, bookmarks, snapshots and triggers.
 */
package com.zendeno.api.agent.mbean;

/**
 * <p>The interface to the MBean offered by this agent.</p>
 *
 */
public interface RemoteControllerMBean
{

    void startCPURecording(boolean sampling);

    void stopCPURecording();

    void startAllocRecording(boolean accurateTelemetry);

    void stopAllocRecording();

    void addBookmark(String description);

    /**
     * The four flags are passed through unchanged. triggerHeapDump takes no options.
     */
    void triggerHeapDumpWithOptions(boolean incorporateInSnapshot, boolean minorGC, boolean linkOnTriggers, boolean linkOnDemand);

    void triggerHeapDump();

    void markHeap();

    /**
     * Returns a String, unlike the other snapshot operation, saveSnapshotOnExit, which returns
     * nothing.
     */
    String saveSnapshot(String path);

    void startThreadProfiling();

    void stopThreadProfiling();

    void startVMTelemetryRecording();

    void stopVMTelemetryRecording();

    void saveSnapshotOnExit(String path);

    /**
     * Declares IllegalArgumentException for the given trigger group name.
     */
    void enableTriggerGroup(boolean enabled, String name) throws IllegalArgumentException;

    void enableTriggers(boolean enabled);

    void startComplexityRecording();

    void stopComplexityRecording();

    void startMonitorRecording();

    /**
     * Overload taking a threshold and a sampling interval, both in milliseconds.
     */
    void startMonitorRecording(int thresholdMillis, int samplingIntervalMillis);

    void stopMonitorRecording();

    void triggerThreadDump();

    void startProbeRecording(String probeId, boolean includeStackTraceSamples, boolean accurateTelemetry);

    void stopProbeRecording(String probeId);

    String convertToAbsolutePath(String path);

}
