/*
 * Public static entry point for controlling the agent at runtime: starting and stopping CPU,
 * allocation, monitor, probe and telemetry recording, adding bookmarks, triggering dumps and
 * saving snapshots. Every method except the two deprecated no-ops first asks
 * ControllerImpl.isPublicControllerDisabled and does nothing when it returns true. Otherwise it
 * forwards its arguments, sometimes after filling in defaults or converting them. Many methods are
 * synchronized on the Controller class, so those calls run one at a time. The probe,
 * monitor-recording, thread-profiling, telemetry, trigger-enabling, all-objects-dump, MBean and
 * snapshot-on-exit methods are not synchronized.
 */
package com.zendeno.api.agent;

import com.zendeno.agent.ControllerImpl;

import java.io.File;

public class Controller {

    /**
     * Names accepted as probeName by the probe methods; startProbeRecording treats PROBE_NAME_JDBC
     * specially.
     */
    public static final String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";
    public static final String PROBE_NAME_JDBC = "builtin.JdbcProbe";
    public static final String PROBE_NAME_JMS = "builtin.JmsProbe";
    public static final String PROBE_NAME_JNDI = "builtin.JndiProbe";
    public static final String PROBE_NAME_GRPC = "builtin.GrpcProbe";
    public static final String PROBE_NAME_AI = "builtin.AiProbe";
    public static final String PROBE_NAME_KAFKA_PRODUCER = "builtin.KafkaProducerProbe";
    public static final String PROBE_NAME_KAFKA_CONSUMER = "builtin.KafkaConsumerProbe";
    public static final String PROBE_NAME_MONGO_DB = "builtin.MongoDbProbe";
    public static final String PROBE_NAME_CASSANDRA = "builtin.CassandraProbe";
    public static final String PROBE_NAME_HTTP_CLIENT = "builtin.HttpClientProbe";
    public static final String PROBE_NAME_RMI = "builtin.RmiProbe";
    public static final String PROBE_NAME_WS = "builtin.WsProbe";
    public static final String PROBE_NAME_HTTP_SERVER = "builtin.HttpServerProbe";
    public static final String PROBE_NAME_FILE = "builtin.FileProbe";
    public static final String PROBE_NAME_SOCKET = "builtin.SocketProbe";
    public static final String PROBE_NAME_PROCESS = "builtin.ProcessProbe";
    public static final String PROBE_NAME_CLASS_LOADER = "builtin.ClassLoaderProbe";
    public static final String PROBE_NAME_EXCEPTION = "builtin.ExceptionProbe";

    public static final String PROBE_NAME_ALL_CUSTOM = "builtin.AllCustom";

    /**
     * Synchronized like the other start and stop methods for CPU, complexity, allocation and call
     * tracing, so concurrent calls through this class do not interleave.
     */
    public static synchronized void startCPURecording(boolean auto) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startCPURecording(auto);
    }

    /**
     * Start and stop both go through setComplexityRecording, with true here and false in the stop
     * method.
     */
    public static synchronized void startComplexityRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.setComplexityRecording(true);
    }

    public static synchronized void stopComplexityRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.setComplexityRecording(false);
    }

    public static synchronized void startCPURecording(boolean auto, TrackingOptions options) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startCPURecording(auto, options);
    }

    public static void startProbeRecording(String probeName, boolean eventRecording) {
        // true maps to ProbeRecordingOptions.EVENTS, false to NONE.
        startProbeRecording(probeName, eventRecording ? ProbeRecordingOptions.EVENTS : ProbeRecordingOptions.NONE);
    }

    public static void startProbeRecording(String probeName, ProbeRecordingOptions probeRecordingOptions) {
        if (ControllerImpl.isPublicControllerDisabled()) {
            return;
        }
        // Only the JDBC probe gets a probe-specific feature array, which holds the connection-leak
        // flag; every other probe passes null. Once the disabled check has passed, probeName must
        // be non-null, or equals throws.
        boolean[] probeSpecificFeatures = null;
        if (probeName.equals(PROBE_NAME_JDBC)) {
            probeSpecificFeatures = new boolean[] { probeRecordingOptions.isConnectionLeaks() };
        }
        ControllerImpl.startProbeRecording(probeName, probeRecordingOptions.isEvents(), probeSpecificFeatures);
    }

    public static void stopProbeRecording(String probeName) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopProbeRecording(probeName);
        }
    }

    public static void startProbeTracking(String probeName,
                                          String[] probeIds,
                                          ProbeObjectType probeObjectType,
                                          ProbeValueType probeValueType) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startProbeTracking(probeName, probeIds, probeObjectType, probeValueType);
        }
    }

    public static void stopProbeTracking(String probeName,
                                         String[] probeIds,
                                         ProbeObjectType probeObjectType,
                                         ProbeValueType probeValueType) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.stopProbeTracking(probeName, probeIds, probeObjectType, probeValueType);
        }
    }

    public static synchronized void stopCPURecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.stopCPURecording();
    }

    /**
     * The call count limit and both flags are passed through without checks.
     */
    public static synchronized void startCallTracer(int callCountLimit, boolean auto, boolean excludeCpuIntensive) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startCallTracer(callCountLimit, auto, excludeCpuIntensive);
    }

    public static synchronized void stopCallTracer() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.stopCallTracer();
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public static void startMethodStatsRecording() {
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public static void stopMethodStatsRecording() {
    }

    public static void startMonitorRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startMonitorRecording();
    }

    /**
     * Thresholds are forwarded unchecked; the no-argument overload leaves their choice to
     * ControllerImpl.
     */
    public static void startMonitorRecording(int lwThreshold, int hwThreshold) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.startMonitorRecording(lwThreshold, hwThreshold);
        }
    }

    public static void stopMonitorRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.stopMonitorRecording();
    }

    public static synchronized void startAllocRecording(boolean auto) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startAllocRecording(auto);
    }

    public static synchronized void startAllocRecording(boolean auto, TrackingOptions options) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startAllocRecording(auto, options);
    }

    public static synchronized void stopAllocRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.stopAllocRecording();
    }

    public static synchronized void addBookmark(String bookmark) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.addBookmark(bookmark);
    }

    /**
     * A null color is passed on as a null Integer; any other color is passed as the packed ARGB
     * value built by BookmarkColor.
     */
    public static synchronized void addBookmark(String bookmark, BookmarkColor bookmarkColor, boolean offline) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.addBookmark(bookmark, bookmarkColor == null ? null : bookmarkColor.getRGB(), offline);
    }

    /**
     * Unlike BookmarkColor, this passes the int as given, so its top byte is not forced to 0xff.
     */
    public static synchronized void addBookmark(String bookmark, int rgbBookmarkColor, boolean offline) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.addBookmark(bookmark, Integer.valueOf(rgbBookmarkColor), offline);
    }

    public static synchronized void triggerMonitorDump() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.triggerMonitorDump();
    }

    public static synchronized void triggerMonitorDump(boolean millis) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.triggerMonitorDump(millis);
    }

    /**
     * Same as the two-argument overload with uncompressed stacks and no label.
     */
    public static synchronized void triggerThreadDump() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.triggerThreadDump(false, null);
    }

    public static synchronized void triggerThreadDump(boolean compressedStacks, String label) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.triggerThreadDump(compressedStacks, label);
    }

    /**
     * Without a label, null is forwarded.
     */
    public static void triggerAllObjectsDump() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.triggerAllObjectsDump(null);
        }
    }

    public static void triggerAllObjectsDump(String label) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.triggerAllObjectsDump(label);
        }
    }

    public static synchronized void triggerHeapDump() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            // Reenters the synchronized overload on the same thread, which Java monitors allow;
            // the disabled check then runs a second time.
            triggerHeapDump(HeapDumpOptions.DEFAULT);
        }
    }

    public static synchronized void triggerHeapDump(HeapDumpOptions heapDumpOptions) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.triggerHeapDump(heapDumpOptions);
        }
    }

    public static synchronized void markHeap() {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.markHeap();
        }
    }

    public static void triggerMBeanSnapshot(String de, String objectName) {
        if (!ControllerImpl.isPublicControllerDisabled()) {
            ControllerImpl.triggerMBeanSnapshot(de, objectName);
        }
    }

    public static synchronized void saveSnapshot(File snapshot) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.saveSnapshot(snapshot, false);
    }

    public static void startThreadProfiling() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startThreadProfiling();
    }

    public static void stopThreadProfiling() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.stopThreadProfiling();
    }

    public static void startVMTelemetryRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.startVMTelemetryRecording();
    }

    public static void stopVMTelemetryRecording() {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.stopVMTelemetryRecording();
    }

    public static void saveSnapshotOnExit(File snapshot) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.saveSnapshotOnExit(snapshot);
    }

    /**
     * The declared IllegalArgumentException can only come from ControllerImpl; nothing is thrown
     * when the controller is disabled.
     */
    public static void enableTriggerGroup(boolean enable, String name) throws IllegalArgumentException {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.enableTriggerGroup(enable, name);
    }

    public static void enableTriggers(boolean t) {
        if (!ControllerImpl.isPublicControllerDisabled())
            ControllerImpl.enableTriggers(t);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private Controller() {
    }

    /**
     * Immutable color for addBookmark, stored as one packed ARGB int.
     */
    public static class BookmarkColor {
        private int value;

        public BookmarkColor(int r, int g, int b) {
            // Each component is cut to its low 8 bits, and alpha is always 0xff. Example: r=255,
            // g=128, b=0 gives 0xFFFF8000, which is -32768 as a signed int; r=256 would count as
            // 0.
            value = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
        }

        /**
         * Private, yet reachable from Controller.addBookmark, because Java lets an enclosing class
         * use the private members of its nested classes.
         */
        private int getRGB() {
            return value;
        }
    }

}
