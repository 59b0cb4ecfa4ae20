package com.zendeno.api.agent;

import com.zendeno.agent.ControllerImpl;

import java.awt.Color;
import java.io.File;

/**
 * Static entry point for controlling recording. Every call does nothing when DISABLED is set and
 * otherwise forwards its arguments unchanged to ControllerImpl.
 */
public class Controller {

    public final static String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";
    public final static String PROBE_NAME_JDBC = "builtin.JdbcProbe";
    public final static String PROBE_NAME_JMS = "builtin.JmsProbe";
    public final static String PROBE_NAME_JNDI = "builtin.JndiProbe";
    public final static String PROBE_NAME_SERVLET = "builtin.ServletProbe";
    public final static String PROBE_NAME_FILE = "builtin.FileProbe";
    public final static String PROBE_NAME_SOCKET = "builtin.SocketProbe";
    public final static String PROBE_NAME_PROCESS = "builtin.ProcessProbe";

    /**
     * Read once when the class initializes, so changing the property later has no effect; only the
     * value "true", in any case, disables.
     */
    private final static boolean DISABLED = Boolean.getBoolean("zendeno.disableController");

    /**
     * Starts CPU recording.
     *
     * @param onlySessionData If onlySessionData is set to true, CPU recording will only be possible for session data.
     */
    public synchronized static void startCPURecording(boolean onlySessionData) {
        if (! DISABLED)
            ControllerImpl.startCPURecording(onlySessionData);
    }

    public synchronized static void startCPURecording(boolean onlySessionData, TrackingOptions trackingOptions) {
        if (! DISABLED)
            ControllerImpl.startCPURecording(onlySessionData, trackingOptions);
    }

    /**
     * Unlike the CPU, allocation, call tracer, bookmark, dump and snapshot methods, the probe,
     * method stats, monitor, thread, telemetry and trigger methods are not synchronized, so they
     * may run concurrently with those.
     */
    public static void startProbeRecording(String probeName, boolean onlySessionData) {
        if (! DISABLED)
            ControllerImpl.startProbeRecording(probeName, onlySessionData);
    }

    public static void stopProbeRecording(String probeName) {
        if (! DISABLED)
            ControllerImpl.stopProbeRecording(probeName);
    }

    public static void startProbeTracking(String probeName, String[] categories, ProbeObjectType objectType, ProbeValueType valueType) {
        if (! DISABLED)
            ControllerImpl.startProbeTracking(probeName, categories, objectType, valueType);
    }

    public static void stopProbeTracking(String probeName, String[] categories, ProbeObjectType objectType, ProbeValueType valueType) {
        if (! DISABLED)
            ControllerImpl.stopProbeTracking(probeName, categories, objectType, valueType);
    }

    /**
     * Stops the CPU recording.
     */
    public synchronized static void stopCPURecording() {
        if (! DISABLED)
            ControllerImpl.stopCPURecording();
    }

    /**
     * Start call tracing for the CPU usage analysis.
     *
     * @param maxNumberOfCalls This is the maximum number of calls that are recorded by the call tracer.
     * @param additionalInfo If set to true, the call tracer additional information is recorded.
     * @param lineLevel If lineLevel is set to true the call tracer shows the line number within a method.
     */
    public synchronized static void startCallTracer(int maxNumberOfCalls, boolean additionalInfo, boolean lineLevel) {
        // maxNumberOfCalls is not checked here.
        if (! DISABLED)
            ControllerImpl.startCallTracer(maxNumberOfCalls, additionalInfo, lineLevel);
    }

    /**
     * Stop call tracing for the CPU usage analysis.
     */
    public synchronized static void stopCallTracer() {
        if (! DISABLED)
            ControllerImpl.stopCallTracer();
    }

    /**
     * Start the recording of method level statistics requests in the CPU
     * analysis for hot spots.
     */
    public static void startMethodStatsRecording() {
        if (! DISABLED)
            ControllerImpl.startMethodStatsRecording();
    }

    /**
     * Stop the recording of method level statistic requests in the CPU
     * analysis for hot spots.
     */
    public static void stopMethodStatsRecording() {
        if (! DISABLED)
            ControllerImpl.stopMethodStatsRecording();
    }

    /**
     * Start the monitor recording for hot spots and call graphs.
     */
    public static void startMonitorRecording() {
        if (! DISABLED)
            ControllerImpl.startMonitorRecording();
    }

    /**
     * type and threshold are passed through without validation.
     */
    public static void startMonitorRecording(int type, int threshold) {
        if (! DISABLED)
            ControllerImpl.startMonitorRecording(type, threshold);
    }

    /**
     * Stops the monitor recording for hot spots and call graphs.
     */
    public static void stopMonitorRecording() {
        if (! DISABLED)
            ControllerImpl.stopMonitorRecording();
    }

    /**
     * This method turns on allocation recording.
     * @param onlySessionData If onlySessionData is set to true, the allocation recording will only be possible for
     * session data.
     */
    public synchronized static void startAllocRecording(boolean onlySessionData) {
        if (! DISABLED)
            ControllerImpl.startAllocRecording(onlySessionData);
    }

    /**
     * This method turns on allocation recording.
     * @param onlySessionData If onlySessionData is set to true, the allocation recording will only be possible for
     * session data.
     * @param trackingOptions tracking options for invisible thread tracking
     */
    public synchronized static void startAllocRecording(boolean onlySessionData, TrackingOptions trackingOptions) {
        if (! DISABLED)
            ControllerImpl.startAllocRecording(onlySessionData, trackingOptions);
    }

    /**
     * Stop allocation recording.
     */
    public synchronized static void stopAllocRecording() {
        if (! DISABLED)
            ControllerImpl.stopAllocRecording();
    }

    /**
     * Adds a bookmark with the specified text at the current recording position.
     * @param text the text to display in the bookmark
     */
    public synchronized static void addBookmark(String text) {
        // When disabled, the text is ignored and nothing is recorded.
        if (! DISABLED)
            ControllerImpl.addBookmark(text);
    }

    /**
     * Adds a bookmark with the specified text, background color and starred
     * status at the current recording position.
     * @param text the text to display in the bookmark
     * @param color the color of the background to show.
     * @param starred the starred status
     */
    public synchronized static void addBookmark(String text, Color color, boolean starred) {
        if (! DISABLED)
            ControllerImpl.addBookmark(text, color, starred);
    }

    /**
     * Triggers a thread dump.
     */
    public synchronized static void triggerThreadDump() {
        if (! DISABLED)
            ControllerImpl.triggerThreadDump();
    }

    /**
     * Triggers a heap dump with the default heap dump options.
     */
    public synchronized static void triggerHeapDump() {
        // The delegated call re-checks DISABLED and re-enters the same class lock, which is
        // reentrant, so this cannot deadlock.
        if (! DISABLED)
            triggerHeapDump(HeapDumpOptions.DEFAULT);
    }

    /**
     * Pass a frozen constant or a new instance; the options object is handed on as is.
     */
    public synchronized static void triggerHeapDump(HeapDumpOptions heapDumpOptions) {
        if (! DISABLED)
            ControllerImpl.triggerHeapDump(heapDumpOptions);
    }

    /**
     * Saves a snapshot to a specified location.
     * @param path the path to save into.
     */
    public synchronized static void saveSnapshot(File path) {
        if (! DISABLED)
            ControllerImpl.saveSnapshot(path);
    }

    /**
     * Start the recording of thread status intervals and thread CPU times.
     */
    public static void startThreadProfiling() {
        if (! DISABLED)
            ControllerImpl.startThreadProfiling();
    }

    /**
     * Stops the recording of thread status intervals and thread CPU times.
     */
    public static void stopThreadProfiling() {
        if (! DISABLED)
            ControllerImpl.stopThreadProfiling();
    }

    /**
     * Start the recording of the VM telemetries.
     */
    public static void startVMTelemetryRecording() {
        if (! DISABLED)
            ControllerImpl.startVMTelemetryRecording();
    }

    /**
     * Stop the recording of the VM telemetries.
     */
    public static void stopVMTelemetryRecording() {
        if (! DISABLED)
            ControllerImpl.stopVMTelemetryRecording();
    }

    /**
     * Requests that a snapshot is saved to the specified path on VM exit.
     * @param path the path to save into.
     */
    public static void saveSnapshotOnExit(File path) {
        // This only registers the request; no snapshot is written at call time.
        if (! DISABLED)
            ControllerImpl.saveSnapshotOnExit(path);
    }

    /**
     * Turns a trigger group on and off.
     * @param on on/off flag
     * @param triggerGroupName name of the trigger group to turn on or off.
     * @throws IllegalArgumentException if <code>triggerGroupName</code> does not designate a valid trigger group.
     */
    public static void enableTriggerGroup(boolean on, String triggerGroupName) throws IllegalArgumentException {
        // When disabled, no IllegalArgumentException is thrown, even for an unknown group name.
        if (! DISABLED)
            ControllerImpl.enableTriggerGroup(on, triggerGroupName);
    }

    /**
     * Turns all triggers at once on and off.
     * @param on on/off flag
     */
    public static void enableTriggers(boolean on) {
        if (! DISABLED)
            ControllerImpl.enableTriggers(on);
    }

    /**
     * Not instantiable; all members are static.
     */
    private Controller() {
    }
}
