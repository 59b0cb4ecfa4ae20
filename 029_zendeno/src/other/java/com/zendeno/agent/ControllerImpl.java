package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityManager;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.remote.ConcurrencyProbe;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import javax.annotation.CheckReturnValue;

/**
 * This is the implementation of the controller API actually accessible from the agent. The calls
 * are converted to native calls at this level.
 */
public class ControllerImpl {
    private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";
    private static final String ERROR_MESSAGE_SESSION = "ZendeNo> Profiling settings must be configured by adding config=<path to config>,id=<session id> to the -agentpath VM parameter." +
            " Ignoring controller call.";

    static {
        try {
            // The second argument selects which set of native methods is bound to this class; if
            // registration fails the class still loads and every later native call ends in an
            // UnsatisfiedLinkError that the public methods catch and report.
            NativeAgentMethods.register(ControllerImpl.class, 21);
        } catch (Throwable t) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    private ControllerImpl() {
    }

    private native static void startCPURecording0(boolean keepData, boolean passThreadManager, long threadManagerPointer);

    private native static void stopCPURecording0();

    private native static void startAllocRecording0(boolean keepData);

    private native static void stopAllocRecording0();

    private native static void triggerHeapDump0(boolean full, boolean softReferences,
                                                boolean weakReferences, boolean phantomReferences,
                                                boolean finalReferences, boolean selectRecorded,
                                                boolean primitives, boolean retainedSizes);

    private native static void triggerThreadDump0(boolean threadNames, String selectedStateNames);

    private native static void triggerAllObjectsDump0(String fqn);

    private native static void triggerMonitorDump0(boolean periodic);

    private native static void saveSnapshot0(byte[] snapshotFileName, Object javaCollector);

    private native static void startThreadProfiling0();

    private native static void stopThreadProfiling0();

    private native static void startVMTelemetryRecording0();

    private native static void stopVMTelemetryRecording0();

    private native static void startCallTracer0(int maxSize, boolean passParameters, boolean passReturnValues);

    private native static void stopCallTracer0();

    private native static void startMonitorRecording0(int samplingInterval, int maxSamples);

    private native static void stopMonitorRecording0();

    private native static void markHeap0();

    private native static void triggerMBeanSnapshot0(String targetFileName, boolean createPlatformServer, String[] filteredDomains);

    /**
     * @return {@code true} if the public controller is disabled (by setting the JVM property zendeno.disableController)
     */
    public static boolean isPublicControllerDisabled() {
        return publicControllerDisabled;
    }

    /**
     * Enable or disable the public controller.
     *
     * @param publicControllerDisabled {@code true} to disable the public controller.
     */
    public static void setPublicControllerDisabled(boolean publicControllerDisabled) {
        ControllerImpl.publicControllerDisabled = publicControllerDisabled;
    }

    /**
     * Starts CPU or thread profiling depending on the settings of the current session.
     *
     * @param keepData Should existing recorded call tree data be kept or thrown away?
     * @see ControllerImpl#startCPURecording(boolean, boolean)
     */
    public synchronized static void startCPURecording(boolean keepData) {
        startCPURecording(keepData, false);
    }

    /**
     * Starts CPU or thread profiling depending on the settings of the current session.
     *
     * @param keepData    Should existing recorded call tree data be kept or thrown away?
     * @param passThreads whether the pointer of the current thread manager is passed to the native side.
     * @see ControllerImpl#startCPURecording(boolean, TrackingOptions)
     */
    public synchronized static void startCPURecording(boolean keepData, boolean passThreads) {
        try {
            if (!init())
                return;
            // Probe data is reset only when keepData is true; when keepData is false nothing is
            // reset here and the flag is passed on to the native side.
            if (keepData) {
                ProbeHandler.reset();
            }
            // The thread manager is looked up only when passThreads is set; otherwise 0 is passed
            // in place of the pointer.
            startCPURecording0(keepData, passThreads, passThreads ? ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer : 0);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts CPU or thread profiling depending on the settings of the current session.
     *
     * @param keepData       Should existing recorded call tree data be kept or thrown away?
     * @param trackingOptions Tracking options to be applied before starting CPU or thread profiling.
     * @see ControllerImpl#startCPURecording(boolean, boolean)
     */
    public synchronized static void startCPURecording(boolean keepData, TrackingOptions trackingOptions) {
        // Tracking options are applied before init() is checked, so they take effect even when the
        // session is not configured and recording does not start.
        ConcurrencyProbe.applyTrackingOptions(trackingOptions);
        startCPURecording(keepData);
    }

    /**
     * Stops CPU or thread profiling depending on the settings of the current session.
     */
    public synchronized static void stopCPURecording() {
        try {
            if (!init())
                return;
            stopCPURecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts allocation recording depending on the settings of the current session.
     *
     * @param keepData          Should existing recorded call tree data be kept or thrown away?
     * @param trackingOptions Tracking options to be applied before starting allocation recording.
     * @see ControllerImpl#startAllocRecording(boolean)
     */
    public synchronized static void startAllocRecording(boolean keepData, TrackingOptions trackingOptions) {
        ConcurrencyProbe.applyTrackingOptions(trackingOptions);
        startAllocRecording(keepData);
    }

    /**
     * Starts allocation recording depending on the settings of the current session.
     *
     * @param keepData Should existing recorded call tree data be kept or thrown away?
     * @see ControllerImpl#startAllocRecording(boolean, TrackingOptions)
     */
    public synchronized static void startAllocRecording(boolean keepData) {
        try {
            if (!init())
                return;
            startAllocRecording0(keepData);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Stops allocation recording depending on the settings of the current session.
     *
     * @see ControllerImpl#startAllocRecording(boolean, TrackingOptions)
     */
    public synchronized static void stopAllocRecording() {
        try {
            if (!init())
                return;
            stopAllocRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Adds a bookmark into the current session.
     *
     * @param text The text displayed for the bookmark.
     */
    public synchronized static void addBookmark(String text) {
        addBookmark(text, null, false);
    }

    /**
     * Adds a bookmark into the current session.
     *
     * @param text          The text displayed for the bookmark.
     * @param colorRGB      An optional color
     * @param dashedOutline If set, The bookmark outline will be dashed.
     */
    public synchronized static void addBookmark(String text, Integer colorRGB, boolean dashedOutline) {
        // A null text is treated as an empty bookmark text, so the prefix is never built around
        // null.
        if (text == null) text = "";
        // The style prefix is added only when a colour or a dashed outline is requested; for
        // example colour 0xFF0000 with a dashed outline and text "GC" gives "{#ff0000,dashed,}GC".
        if (colorRGB != null || dashedOutline) {
            StringBuilder buf = new StringBuilder();
            buf.append("{#");
            if (colorRGB != null) {
                // Only the low 24 bits are kept, so an alpha byte is dropped; for example
                // 0xFF336699 becomes "336699". Integer.toHexString writes no leading zeros, so
                // 0x0000FF gives "ff".
                buf.append(Integer.toHexString(colorRGB & 0xffffff));
            } else {
                buf.append("none");
            }
            buf.append(',');
            buf.append(dashedOutline ? "dashed" : "solid");
            buf.append(",}");
            buf.append(text);
            text = buf.toString();
        }
        try {
            if (!init())
                return;
            Agent.addBookmark(text);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Triggers a thread monitor dump.
     *
     * @see ControllerImpl#triggerMonitorDump(boolean)
     */
    public synchronized static void triggerMonitorDump() {
        triggerMonitorDump(true);
    }

    /**
     * Triggers a thread monitor dump.
     *
     * @param saveImmediately flag passed on to the native side
     */
    public synchronized static void triggerMonitorDump(boolean saveImmediately) {
        try {
            if (!init())
                return;
            triggerMonitorDump0(saveImmediately);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Triggers a thread dump.
     *
     * @param saveImmediately flag passed on to the native side
     * @param threadStateNames thread state names to filter for, passed on to the native side
     */
    public synchronized static void triggerThreadDump(boolean saveImmediately, String threadStateNames) {
        try {
            if (!init())
                return;
            triggerThreadDump0(saveImmediately, threadStateNames);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Triggers an MBean snapshot.
     *
     * @param objectName The name of the snapshot. May be null.
     * @param filter     An optional filter; blank values mean no filtering.
     */
    public synchronized static void triggerMBeanSnapshot(String objectName, String filter) {
        try {
            if (!init())
                return;
            // Any value of the property other than exactly "true" turns platform server creation
            // off; when the property is unset the default is "true".
            boolean createPlatformServer =
                    Objects.equals(System.getProperty("zendeno.mBeanCreatePlatformServer", "true"), "true");
            // A null or blank filter is passed as null rather than as a one-element array, so the
            // native side receives no domain filter.
            triggerMBeanSnapshot0(objectName, createPlatformServer, filter == null ||
                    filter.trim().isEmpty() ? null : new String[]{filter});
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Triggers an object dump for the given class asynchronously.
     *
     * @param className The class name to dump the objects for (fully qualified, dot separated).
     * @see ControllerImpl#triggerAllObjectsDump(boolean, String)
     */
    public synchronized static void triggerAllObjectsDump(String className) {
        triggerAllObjectsDump(false, className);
    }

    /**
     * Triggers an object dump for the given class.
     *
     * @param sync      Should the operation be synchronous or asynchronous?
     * @param className The class name to dump the objects for (fully qualified, dot separated).
     */
    public synchronized static void triggerAllObjectsDump(boolean sync, String className) {
        runInWorker(sync, () -> triggerAllObjectsDump0(className));
    }

    /**
     * Triggers a heap dump asynchronously
     *
     * @param triggerHeapDumpOptions The options for the heap dump.
     * @see ControllerImpl#triggerHeapDump(HeapDumpOptions, boolean)
     */
    public synchronized static void triggerHeapDump(HeapDumpOptions triggerHeapDumpOptions) {
        triggerHeapDump(triggerHeapDumpOptions, false);
    }

    /**
     * Triggers a heap dump.
     *
     * @param triggerHeapDumpOptions The options for the heap dump.
     * @param sync                   Should the operation be synchronous or asynchronous?
     */
    public synchronized static void triggerHeapDump(HeapDumpOptions triggerHeapDumpOptions, boolean sync) {
        runInWorker(sync, () -> triggerHeapDumpInternal(triggerHeapDumpOptions));
    }

    /**
     * Runs either on the calling thread or on the worker thread; init() has already been checked
     * by runInWorker.
     */
    private static void triggerHeapDumpInternal(HeapDumpOptions hdOptions) {
        try {
            triggerHeapDump0(hdOptions.isFullGc(), hdOptions.isRetainSoftReferences(), hdOptions.isRetainWeakReferences(),
                    hdOptions.isRetainPhantomReferences(), hdOptions.isRetainFinalizerReferences(),
                    hdOptions.isSelectRecorded(), hdOptions.isPrimitiveData(), hdOptions.isCalculateRetainedSizes());
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Causes the JVM heap to be marked.
     *
     * @see ControllerImpl#triggerAllObjectsDump(boolean, String)
     */
    public synchronized static void markHeap() {
        runInWorker(false, ControllerImpl::markHeap0);
    }

    /**
     * Saves snapshot with the given filename asynchronously.
     *
     * @param snapshotFile the snapshot file name to write to or <code>null</code>.
     * @see ControllerImpl#saveSnapshot(File, boolean)
     */
    public synchronized static void saveSnapshot(File snapshotFile) {
        saveSnapshot(snapshotFile, false);
    }

    /**
     * Saves snapshot with the given filename.
     *
     * @param snapshotFile the snapshot file name to write to or <code>null</code>.
     * @param sync         Should the operation be synchronous or asynchronous?
     * @return The final file name of the snapshot, using a temporary file if the provided path is invalid.
     */
    public synchronized static File saveSnapshot(File snapshotFile, boolean sync) {
        if (snapshotFile == null)
            return null;
        // A one-element array lets the lambda hand its result back out. With sync false the worker
        // thread has already been joined inside runInWorker, so result[0] is filled in either way;
        // it stays null only when init() fails or the worker is interrupted.
        File[] result = new File[1];
        runInWorker(sync, () -> result[0] = saveSnapshotNow(snapshotFile));
        return result[0];
    }

    /**
     * Saves snapshot with the given filename synchronously.
     *
     * @param snapshotFile the snapshot file name to write to or <code>null</code>.
     * @return The final file name of the snapshot, using a temporary file if the provided path is invalid.
     */
    private static File saveSnapshotNow(File snapshotFile) {
        if (snapshotFile == null)
            return snapshotFile;

        try {
            // The path is made absolute first so that the parent-directory check below also works
            // for a bare file name.
            snapshotFile = snapshotFile.getAbsoluteFile();
            if (snapshotFile.isDirectory()) {
                // Each failed check swaps in a temporary file, so the snapshot is still written;
                // if creating that temporary file throws, the catch below reports the failure and
                // nothing is saved.
                snapshotFile = displaySnapshotError(snapshotFile, "is a directory");
            } else if (snapshotFile.getParentFile() == null || !snapshotFile.getParentFile().isDirectory()) {
                snapshotFile = displaySnapshotError(snapshotFile, "has no existing parent directory");
            } else if (!isWritable(snapshotFile)) {
                snapshotFile = displaySnapshotError(snapshotFile, "cannot be written");
            }
            saveSnapshot0(JavaVersion.toFileNameBytes(snapshotFile, true), ProbeHandler.getJavaCollector());
        } catch (Throwable th) {
            System.err.println("ZendeNo> Could not save snapshot");
            th.printStackTrace();
        }
        // This runs even when saving failed, and it uses the file actually chosen, which may be
        // the temporary one.
        AnalysisFiles.clearAnalysisDir(snapshotFile);
        return snapshotFile;
    }

    private static boolean isWritable(File snapshotFile) {
        try {
            // Opening with "rw" creates the file if it does not exist, so this check can leave an
            // empty file behind.
            RandomAccessFile outputStream = new RandomAccessFile(snapshotFile, "rw");
            outputStream.close();
            return true;
        } catch (Throwable th) {
            // ignore
        }
        return false;
    }

    /**
     * @param snapshotFile the snapshot file name that was requested
     * @param error        an error string, e.g. is a directory
     * @return a new, temporary, writeable file for saving the snapshot
     */
    public static File displaySnapshotError(File snapshotFile, String error) throws IOException {
        System.err.println("ZendeNo> " + snapshotFile.getAbsolutePath() +
                " " + error + ". Using temporary file.");
        // The temporary file is created in the agent's temporary directory and exists on disk
        // before the snapshot is written into it.
        return File.createTempFile("snap", ".jps", AgentEnvironment.getTempDir());
    }

    /**
     * This method is synchronized on the class, as are the public callers, so at most one dump,
     * mark or snapshot request runs through here at a time.
     */
    private static synchronized void runInWorker(boolean sync, Runnable runnable) {
        try {
            if (!init())
                return;
            if (sync) {
                runnable.run();
            } else {
                Thread thread = new Thread("_zendeno_offline_comm") {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                            System.err.println(ERROR_MESSAGE);
                        }
                    }
                };
                thread.start();
                // The caller waits for the worker to finish, so "asynchronous" only means the work
                // runs on a separate thread named _zendeno_offline_comm, not that this call
                // returns early.
                thread.join();
            }
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the call tracer.
     *
     * @param maxSize           The maximum size of the recording.
     * @param passParameters    Should parameters of instrumented methods be recorded?
     * @param passReturnValues  Should return values of instrumented methods be recorded?
     */
    public static void startCallTracer(int maxSize, boolean passParameters, boolean passReturnValues) {
        try {
            if (!init())
                return;
            startCallTracer0(maxSize, passParameters, passReturnValues);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Stops the call tracer.
     */
    public static void stopCallTracer() {
        try {
            if (!init()) return;
            stopCallTracer0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts or stops dynamic complexity recording.
     *
     * @param enableComplexity If set, complexity recording is enabled. Otherwise, complexity recording is disabled.
     */
    public static void setComplexityRecording(boolean enableComplexity) {
        try {
            if (!init())
                return;
            ComplexityManager.setEnabled(enableComplexity);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts thread profiling.
     */
    public static void startThreadProfiling() {
        try {
            if (!init()) return;
            startThreadProfiling0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Stops thread profiling.
     */
    public static void stopThreadProfiling() {
        try {
            if (!init()) return;
            stopThreadProfiling0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Start monitor recording.
     *
     * @param samplingInterval A sampling interval.
     * @param maxItemCount Maximum number of monitor entries to record.
     */
    public static void startMonitorRecording(int samplingInterval, int maxItemCount) {
        try {
            if (!init())
                return;
            startMonitorRecording0(samplingInterval, maxItemCount);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts monitor recording with a sampling interval of 100 and a maximum item count of 100,000.
     */
    public static void startMonitorRecording() {
        startMonitorRecording(100, 100_000);
    }

    /**
     * Stops monitor recording.
     */
    public static void stopMonitorRecording() {
        try {
            if (!init())
                return;
            stopMonitorRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts telemetry recording.
     */
    public static void startVMTelemetryRecording() {
        try {
            if (!init())
                return;
            startVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Stops telemetry recording.
     */
    public static void stopVMTelemetryRecording() {
        try {
            if (!init())
                return;
            stopVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Saves a snapshot upon VM exit.
     *
     * @param snapshotFile the snapshot file name to write to or <code>null</code>.
     */
    public static void saveSnapshotOnExit(File snapshotFile) {
        if (snapshotFile == null) {
            return;
        }
        // Only the first non-null file registers the shutdown action; later calls just replace the
        // target, so the last file given before exit is the one that gets written.
        if (shutdownSnapshotFile == null) {
            shutdownSnapshotFile = snapshotFile;
            Agent.setHasShutdownActions(true);
        } else {
            shutdownSnapshotFile = snapshotFile;
        }
    }

    static void handleShutdownActions() {
        File snapshotFile = shutdownSnapshotFile;
        if (snapshotFile != null) {
            // Saved synchronously, since with a shutdown action the worker thread cannot be left
            // running.
            saveSnapshot(snapshotFile, true);
        }
    }

    /**
     * Starts recording for the given probe.
     *
     * @param probeType    A ProbeType defined in package <code>com.zendeno.api.probe</code>
     * @param dynamicProbe Is the probe added as a dynamic probe?
     * @param categories   A list of boolean elements for the configuration categories of the probe.
     */
    public static void startProbeRecording(String probeType, boolean dynamicProbe, boolean... categories) {
        setProbeRecording(probeType, true, dynamicProbe, categories);
    }

    /**
     * Stops recording for the given probe.
     *
     * @param probeType A ProbeType defined in package <code>com.zendeno.api.probe</code>
     * @see #startProbeRecording
     */
    public static void stopProbeRecording(String probeType) {
        setProbeRecording(probeType, false, false, null);
    }

    /**
     * Starts tracking for the given probe.
     *
     * @param probeType           A ProbeType defined in package <code>com.zendeno.api.probe</code>
     * @param fieldValuePath      The tracked descriptions.
     * @param objClass            The type of the tracked objects.
     * @param trackingInfo        The type of the tracked values.
     */
    public static void startProbeTracking(String probeType, String[] fieldValuePath, ProbeObjectType objClass,
                                          ProbeValueType trackingInfo) {
        setProbeTracking(probeType, fieldValuePath, objClass, trackingInfo, true);
    }

    /**
     * Stops tracking for the given probe.
     *
     * @param probeType         A ProbeType defined in package <code>com.zendeno.api.probe</code>
     * @param fieldValuePath    The tracked descriptions.
     * @param objClass          The type of the tracked objects.
     * @param trackingInfo      The type of the tracked values.
     */
    public static void stopProbeTracking(String probeType, String[] fieldValuePath, ProbeObjectType objClass,
                                         ProbeValueType trackingInfo) {
        setProbeTracking(probeType, fieldValuePath, objClass, trackingInfo, false);
    }

    private synchronized static void setProbeTracking(String probeType, String[] fieldValuePath, ProbeObjectType objClass,
                                                      ProbeValueType trackingInfo, boolean enable) {
        try {
            if (!init()) return;
            TrackingInfo trackingDescription = new TrackingInfo(fieldValuePath, objClass, trackingInfo);
            Agent.setProbeTracking(probeType, trackingDescription, enable, true);
        } catch (IllegalArgumentException e) {
            System.err.println("ZendeNo> Tracking " + trackingInfo + " of " + objClass + " for " + probeType + " is not available");
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Starts or stops recording for the given probe.
     *
     * @param probeType    A ProbeType defined in package <code>com.zendeno.api.probe</code>
     * @param dynamicProbe Is the probe added as a dynamic probe?
     * @param categories   An optional list of boolean elements for the configuration categories of the probe.
     */
    public synchronized static void setProbeRecording(String probeType, boolean recordingActive, boolean dynamicProbe, boolean[] categories) {
        // Stopping passes null categories and dynamicProbe false, so those values only matter when
        // recording is being started.
        try {
            if (!init()) return;
            Agent.setProbeRecording(ProbeConfiguration.forProbeType(probeType), recordingActive, dynamicProbe, categories, true);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    private static volatile File shutdownSnapshotFile = null;

    private static boolean publicControllerDisabled;
    static {
        publicControllerDisabled = Boolean.getBoolean("zendeno.disableController");
    }

    @CheckReturnValue
    private static boolean init() {
        // Agent initialisation is attempted on every controller call; the call goes on only when a
        // session has been configured through the agent parameters.
        Agent.initFromController();
        if (!ClassInstantiator.sessionConfigured) {
            System.err.println(ERROR_MESSAGE_SESSION);
            return false;
        }
        return true;
    }

    /**
     * Enable event notifications for a triggers group.
     *
     * @param enable whether to enable the trigger group
     * @param group the name of the trigger group
     */
    public static void enableTriggerGroup(boolean enable, String group) {
        try {
            TriggerManager.setGroupEnabled(enable, group);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Enable or disable all triggers.
     *
     * @param enabled whether to enable all triggers
     */
    public static void enableTriggers(boolean enabled) {
        // The flag is set directly, without the init() check or the link-error handling that the
        // other controller calls use.
        TriggerManager.globalEnabled = enabled;
    }
}
