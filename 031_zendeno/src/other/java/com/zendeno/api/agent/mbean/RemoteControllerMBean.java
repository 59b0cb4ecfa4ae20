/*
 * Operations a JMX client can invoke on the agent. Under the standard MBean convention this
 * interface defines what RemoteController exposes, so only the methods declared here are visible
 * remotely. RemoteController's other public methods, such as triggerMonitorDump or markHeap, are
 * reachable only from inside the process.
 */
package com.zendeno.api.agent.mbean;

/**
 * Controller using JMX.
 */
public interface RemoteControllerMBean {

    public void startCPURecording(boolean once);

    public void stopCPURecording();

    public void startAllocRecording(boolean once);

    public void stopAllocRecording();

    public void addBookmark(String text);

    public void triggerHeapDumpWithOptions(boolean forceGC, boolean onlyRecordedComponents, boolean keepScalarData, boolean calculateRetainedSizes);

    public void triggerHeapDump();

    public void saveSnapshot(String fileName);

    public void startThreadProfiling();

    public void stopThreadProfiling();

    public void startVMTelemetryRecording();

    public void stopVMTelemetryRecording();

    public void saveSnapshotOnExit(String fileName);

    /**
     * The declared IllegalArgumentException is part of the operation signature the client sees.
     */
    public void enableTriggerGroup(boolean enable, String groupName) throws IllegalArgumentException;

    public void enableTriggers(boolean enable);

    public void startMethodStatsRecording();

    public void stopMethodStatsRecording();

    public void startMonitorRecording();

    public void startMonitorRecording(int stackFrames, int stackSamplesPerMillisecond);

    public void stopMonitorRecording();

    public void triggerThreadDump();

    public void startProbeRecording(String name, boolean cpuProfiling);

    public void stopProbeRecording(String name);

}
