/*
 * Declares remote-control operations on a profiling agent: paired start and stop calls for CPU,
 * allocation, thread, VM telemetry, method statistics, complexity, monitor and probe recording,
 * plus heap dumps, bookmarks, triggers and snapshot saving.
 */
package com.zendeno.api.agent.mbean;

public interface RemoteControllerMBean {
    void startCPURecording(boolean allClasses);

    void stopCPURecording();

    void startAllocRecording(boolean allClasses);

    void stopAllocRecording();

    void addBookmark(String text);

    void triggerHeapDumpWithOptions(boolean runGc, boolean onlyLive, boolean saveSnapshot, boolean openHeapWalker);

    void triggerHeapDump();

    void markHeap();

    String saveSnapshot(String name);

    void startThreadProfiling();

    void stopThreadProfiling();

    void startVMTelemetryRecording();

    void stopVMTelemetryRecording();

    void saveSnapshotOnExit(String name);

    void enableTriggerGroup(boolean enabled, String groupId) throws IllegalArgumentException;

    void enableTriggers(boolean enable);

    void startMethodStatsRecording();

    void stopMethodStatsRecording();

    void startComplexityRecording();

    void stopComplexityRecording();

    void startMonitorRecording();

    /**
     * Takes an explicit interval in milliseconds and a sampling rate; the no-argument form leaves
     * both to the implementation.
     */
    void startMonitorRecording(int intervalMs, int samplingRate);

    void stopMonitorRecording();

    void triggerThreadDump();

    /**
     * Probe recording is started and stopped by the same probe name string.
     */
    void startProbeRecording(String probeName, boolean bEvents, boolean bAllThreads);

    void stopProbeRecording(String probeName);

    String convertToAbsolutePath(String name);
}
