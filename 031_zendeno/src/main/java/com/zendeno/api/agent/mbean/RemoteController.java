/*
 * Exposes the profiling agent's controls to JMX clients. Every operation forwards to a static
 * method of ControllerImpl, so this class keeps no state of its own and all calls act on whatever
 * state the agent holds there. A few operations adapt their arguments before forwarding: heap dump
 * flags are packed into a HeapDumpOptions builder, file names are wrapped in File objects, and
 * paths come back as strings. Paired start and stop methods map to separate ControllerImpl calls,
 * except complexity recording, which uses one setter with true or false.
 */
package com.zendeno.api.agent.mbean;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.api.agent.HeapDumpOptions;

import java.io.File;
import java.io.IOException;

public class RemoteController implements RemoteControllerMBean {

    public void startCPURecording(boolean withCalleeProbes) {
        ControllerImpl.startCPURecording(withCalleeProbes);
    }

    public void stopCPURecording() {
        ControllerImpl.stopCPURecording();
    }

    public void startAllocRecording(boolean recordLiveObjects) {
        ControllerImpl.startAllocRecording(recordLiveObjects);
    }

    public void stopAllocRecording() {
        ControllerImpl.stopAllocRecording();
    }

    public void addBookmark(String text) {
        ControllerImpl.addBookmark(text);
    }

    public void triggerHeapDumpWithOptions(boolean forceGC, boolean onlyRecordedComponents, boolean keepScalarData, boolean calculateRetainedSizes) {
        // Each flag feeds exactly one builder setter: forceGC goes to fullGc,
        // onlyRecordedComponents to selectRecorded, keepScalarData to primitiveData, and
        // calculateRetainedSizes to its namesake.
        ControllerImpl.triggerHeapDump(
                new HeapDumpOptions()
                        .fullGc(forceGC)
                        .selectRecorded(onlyRecordedComponents)
                        .primitiveData(keepScalarData)
                        .calculateRetainedSizes(calculateRetainedSizes)
        );
    }

    public void triggerHeapDump() {
        // The defaults force a full GC, include all components rather than only recorded ones,
        // keep primitive data and calculate retained sizes.
        triggerHeapDumpWithOptions(true, false, true, true);
    }

    /**
     * The name is wrapped in a File as given, so a relative name resolves against the agent
     * process's working directory, not the JMX client's. Returns the path of the saved snapshot.
     */
    public String saveSnapshot(String fileName) {
        File snapshotFile = ControllerImpl.saveSnapshot(new File(fileName), false);
        // A null from the controller reaches the JMX caller as null instead of causing a
        // NullPointerException here.
        return snapshotFile != null ? snapshotFile.getPath() : null;
    }

    public void startThreadProfiling() {
        ControllerImpl.startThreadProfiling();
    }

    public void stopThreadProfiling() {
        ControllerImpl.stopThreadProfiling();
    }

    public void startVMTelemetryRecording() {
        ControllerImpl.startVMTelemetryRecording();
    }

    public void stopVMTelemetryRecording() {
        ControllerImpl.stopVMTelemetryRecording();
    }

    public void saveSnapshotOnExit(String fileName) {
        // As with saveSnapshot, a relative name resolves against the agent process's working
        // directory.
        ControllerImpl.saveSnapshotOnExit(new File(fileName));
    }

    public void enableTriggerGroup(boolean enable, String name) throws IllegalArgumentException {
        ControllerImpl.enableTriggerGroup(enable, name);
    }

    public void enableTriggers(boolean enable) {
        ControllerImpl.enableTriggers(enable);
    }

    public void startMethodStatsRecording() {
        ControllerImpl.startMethodStatsRecording();
    }

    public void stopMethodStatsRecording() {
        ControllerImpl.stopMethodStatsRecording();
    }

    public void startMonitorRecording() {
        ControllerImpl.startMonitorRecording();
    }
    
    public void startMonitorRecording(int stackFrames, int stackSamplesPerMillisecond) {
        ControllerImpl.startMonitorRecording(stackFrames, stackSamplesPerMillisecond);
    }

    public void stopMonitorRecording() {
        ControllerImpl.stopMonitorRecording();
    }

    public void triggerThreadDump() {
        ControllerImpl.triggerThreadDump();
    }

    public void triggerMonitorDump() {
        ControllerImpl.triggerMonitorDump();
    }

    public void triggerThreadDump(String fileName) {
        // Unlike the no-argument overload, this one calls the two-argument ControllerImpl method,
        // always passing true along with the name.
        ControllerImpl.triggerThreadDump(true, fileName);
    }

    public void markHeap() {
        ControllerImpl.markHeap();
    }

    public void triggerAllObjectsDump() {
        // Passing null here makes this the same call as triggerAllObjectsDump with a null class
        // name.
        ControllerImpl.triggerAllObjectsDump(null);
    }

    public void triggerAllObjectsDump(String className) {
        ControllerImpl.triggerAllObjectsDump(className);
    }

    public void triggerMBeanSnapshot(String objectName, String filter) {
        ControllerImpl.triggerMBeanSnapshot(objectName, filter);
    }

    public void startComplexityRecording() {
        ControllerImpl.setComplexityRecording(true);
    }

    public void stopComplexityRecording() {
        ControllerImpl.setComplexityRecording(false);
    }
    
    public void startProbeRecording(String probeName, boolean enable) {
        ControllerImpl.startProbeRecording(probeName, enable);
    }

    public void startProbeRecording(String probeName, boolean recordDataFlow, boolean recordPerformanceData) {
        ControllerImpl.startProbeRecording(probeName, recordDataFlow, recordPerformanceData);
    }
    
    public void stopProbeRecording(String probeName) {
        ControllerImpl.stopProbeRecording(probeName);
    }

    /**
     * An absolute path is returned as given, a relative one resolved against the agent process's
     * working directory; null if it cannot be resolved.
     */
    public String convertToAbsolutePath(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            // For example, "/tmp/s.snp" is returned unchanged through getPath without touching the
            // file system.
            return file.getPath();
        }
        try {
            // For example, "snap/../s.snp" becomes the working directory plus "s.snp".
            // Canonicalization also removes "." and ".." segments and may resolve symbolic links,
            // which is where the IOException can arise.
            return file.getCanonicalPath();
        } catch (IOException e) {
            // The trace goes to the agent's standard error, and the JMX caller sees only null.
            e.printStackTrace();
            return null;
        }
    }
}
