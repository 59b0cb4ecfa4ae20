/*
 * Exposes the agent's recording, dump, snapshot, probe and trigger controls as static entry
 * points. Most of them call Agent.initFromController first and then forward to a native method or
 * to Agent, ConcurrencyProbe, ComplexityRecorder or TriggerManager. Calls that can reach native
 * code catch UnsatisfiedLinkError, and most also catch NoClassDefFoundError, printing one fixed
 * warning to standard error instead of throwing. Heap dumps, heap marks and snapshot saves run on
 * a helper thread named _zendeno_offline_comm that the caller joins, while the immediate and
 * agent-thread variants do the same work on the calling thread. Shared static state is the
 * publicControllerDisabled flag and shutdownSnapshotFile, which saveSnapshotOnExit sets before
 * registering a ShutdownSnapshotThread hook.
 */
package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.interceptor.ConcurrencyProbe;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ControllerImpl {
    /**
     * The same text is printed by each catch of UnsatisfiedLinkError or NoClassDefFoundError
     * below, whichever of the two occurs, so the output does not tell a missing library apart from
     * a missing class.
     */
    private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";

    /**
     * Read once at class initialization through Boolean.getBoolean, so it starts true only when
     * the property equals "true" ignoring case. The setter can change it later, and this class
     * itself only reads it in the getter.
     */
    private static boolean publicControllerDisabled = Boolean.getBoolean("zendeno.disableController");

    private ControllerImpl() {
    }

    public static boolean isPublicControllerDisabled() {
        return publicControllerDisabled;
    }

    public static void setPublicControllerDisabled(boolean value) {
        publicControllerDisabled = value;
    }

    /**
     * These are implemented in the agent's native library. triggerHeapDump0 and saveSnapshot0 are
     * package-private rather than private, so other classes in com.zendeno.agent can call them.
     */
    private static native void startCPURecording0(boolean resetAnnotationData);
    private static native void stopCPURecording0();
    private static native void startAllocRecording0(boolean liveMode);
    private static native void stopAllocRecording0();
    static native void triggerHeapDump0(boolean binary, boolean includeSystemProperties, boolean gc, boolean uncompressed);
    private static native void triggerThreadDump0();
    private static native void triggerMonitorDump0(boolean periodic);
    private static native void triggerThreadDump0(boolean threadNames, String selectedStateNames);
    private static native void triggerAllObjectsDump0(String fqn);
    private static native void triggerMBeanSnapshot0(String targetFileName, boolean createPlatformServer, String[] filteredDomains);
    static native void saveSnapshot0(byte[] nullTerminatedFileName, Object comm);
    private static native void startThreadProfiling0();
    private static native void stopThreadProfiling0();
    private static native void startVMTelemetryRecording0();
    private static native void stopVMTelemetryRecording0();
    private static native void startCallTracer0(int callerDepth, boolean pureTime, boolean reverse);
    private static native void stopCallTracer0();
    private static native void startMethodStatsRecording0();
    private static native void stopMethodStatsRecording0();
    private static native void startMonitorRecording0(int interval, int maxSamples);
    private static native void stopMonitorRecording0();
    private static native void markHeap0();

    /**
     * Agent.initFromController runs before anything else so the agent is set up before native code
     * is entered. When resetAnnotationData is true, AnnotationHandler's Java-side data is cleared
     * before the same flag is passed to the native start call.
     */
    public synchronized static void startCPURecording(boolean resetAnnotationData) {
        try {
            Agent.initFromController();
            if (resetAnnotationData) {
                AnnotationHandler.reset();
            }
            startCPURecording0(resetAnnotationData);
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * The options go to the ConcurrencyProbe singleton before recording starts. The nested call to
     * the other synchronized overload is allowed because Java monitors are reentrant on the same
     * class lock.
     */
    public synchronized static void startCPURecording(boolean resetAnnotationData, TrackingOptions trackingOptions) {
        ConcurrencyProbe.getInstance().applyOptions(trackingOptions);
        startCPURecording(resetAnnotationData);
    }

    public synchronized static void stopCPURecording() {
        try {
            Agent.initFromController();
            stopCPURecording0();
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Works like the CPU variant: tracking options are applied to ConcurrencyProbe first, then the
     * single-argument overload runs under the same reentrant lock.
     */
    public synchronized static void startAllocRecording(boolean liveMode, TrackingOptions trackingOptions) {
        ConcurrencyProbe.getInstance().applyOptions(trackingOptions);
        startAllocRecording(liveMode);
    }

    public synchronized static void startAllocRecording(boolean liveMode) {
        try {
            Agent.initFromController();
            startAllocRecording0(liveMode);
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public synchronized static void stopAllocRecording() {
        try {
            Agent.initFromController();
            stopAllocRecording0();
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public synchronized static void addBookmark(String text) {
        addBookmark(text, null, false);
    }

    /**
     * Style information becomes a prefix only when a colour or dashed is given. For example, color
     * 0x80336699 with dashed false and text "GC" gives "{#336699,solid,}GC", and color null with
     * dashed true gives "{#none,dashed,}GC". With neither, the plain text is sent. A null text
     * adds nothing, so the bookmark may be empty or consist of the prefix alone.
     */
    public synchronized static void addBookmark(String text, Integer color, boolean dashed) {
        StringBuffer buf = new StringBuffer();
        if (color != null || dashed) {
            buf.append("{#");
            if (color != null) {
                // The mask drops the top byte, and toHexString does not pad with zeros, so
                // 0x0000ff00 becomes "ff00" rather than "00ff00".
                buf.append(Integer.toHexString(color & 0xffffff));
            } else {
                buf.append("none");
            }
            buf.append(',');
            buf.append(dashed ? "dashed" : "solid");
            buf.append(",}");
        }
        if (text != null) {
            buf.append(text);
        }
        try {
            Agent.initFromController();
            Agent.addBookmark(buf.toString());
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public synchronized static void triggerThreadDump() {
        triggerThreadDump0();
    }

    public synchronized static void triggerMonitorDump() {
        triggerMonitorDump0(true);
    }

    /**
     * Unlike the no-argument overload, this one catches UnsatisfiedLinkError. Neither overload
     * calls Agent.initFromController.
     */
    public synchronized static void triggerThreadDump(boolean saveImmediately, String threadStateNames) {
        try {
            triggerThreadDump0(saveImmediately, threadStateNames);
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * A null or blank filter is passed as null, so the native side receives no domain filter.
     * Platform server creation is on unless zendeno.mBeanCreatePlatformServer is set to another
     * value than "true".
     */
    public synchronized static void triggerMBeanSnapshot(String objectName, String filter) {
        try {
            // The comparison is case-sensitive, so a property value of "TRUE" turns platform
            // server creation off.
            boolean createPlatformServer = "true".equals(System.getProperty("zendeno.mBeanCreatePlatformServer", "true"));
            // A non-blank filter is passed unchanged as the only element of a one-element array,
            // so "  " becomes null, while " x " is sent as " x ".
            triggerMBeanSnapshot0(objectName, createPlatformServer, filter == null ||
                    filter.trim().isEmpty() ? null : new String[]{filter});
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public synchronized static void triggerAllObjectsDump(String className) {
        try {
            triggerAllObjectsDump0(className);
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * The dump runs on a separate thread and the caller blocks in join until it ends. If the
     * caller is interrupted while waiting, the stack trace is printed and the method returns while
     * the dump thread may still be running.
     */
    public synchronized static void triggerHeapDump(HeapDumpOptions heapDumpOptions) {
        try {
            Agent.initFromController();
            // Every helper thread this class creates or registers uses this same name, whether for
            // a heap dump, a heap mark, a snapshot save or the shutdown snapshot.
            Thread t = new HeapDumpThread("_zendeno_offline_comm", heapDumpOptions);
            t.start();
            t.join();
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (InterruptedException err) {
            err.printStackTrace();
        }
    }

    /**
     * Runs the heap dump on the calling thread.
     */
    public synchronized static void triggerHeapDumpImmediate(HeapDumpOptions heapDumpOptions) {
        try {
            Agent.initFromController();
            // run() is called directly instead of start(), so no thread is created and the dump
            // happens on the caller's own thread.
            new HeapDumpThread("_zendeno_offline_comm", heapDumpOptions).run();
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Marks the current heap state with a time stamp, on a separately named thread that the
     * caller waits for.
     */
    public synchronized static void markHeap() {
        try {
            Agent.initFromController();
            Thread t = new Thread("_zendeno_offline_comm") {
                public void run() {
                    try {
                        // The error is caught inside run() because an error thrown on the helper
                        // thread would not reach the outer catch blocks around join.
                        markHeap0();
                    } catch (UnsatisfiedLinkError err) {
                        System.err.println(ERROR_MESSAGE);
                    }
                }
            };
            t.start();
            t.join();
        } catch
        (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        } catch
        (InterruptedException err) {
            err.printStackTrace();
        }
    }

    /**
     * Appends a NUL character to the absolute path before encoding. On Windows with
     * wideCharacters, UTF-16LE is used, so "C:\a" plus NUL becomes 10 bytes ending in two zero
     * bytes. Otherwise the platform default charset gives a single zero byte at the end. A null
     * file gives null. UTF-16LE is a charset every Java platform must support, so the catch is not
     * expected to run.
     */
    static byte[] getNullTerminatedBytes(File f, boolean wideCharacters) {
        try {
            if (f == null) {
                return null;
            }
            if (System.getProperty("os.name").toLowerCase().startsWith("win") && wideCharacters) {
                return (f.getAbsolutePath() + '\0')
                       .getBytes("UTF-16LE");
            } else {
                return (f.getAbsolutePath() + '\0')
                       .getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized static void saveSnapshot(File file) {
        // A null file returns at once, before the agent is initialized and without starting a
        // thread.
        if (file == null) {
            return;
        }
        try {
            Agent.initFromController();
            // Saving is done on a joined helper thread, like triggerHeapDump, and an interrupt
            // during join only prints a stack trace.
            Thread t = new SnapshotSaveThread("_zendeno_offline_comm", file);
            t.start();
            t.join();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With calledFromAgentThread the snapshot is saved on the calling thread (as at shutdown),
     * otherwise as by saveSnapshot(File). Returns the file, or null for a null file.
     */
    public synchronized static File saveSnapshot(File file, boolean calledFromAgentThread) {
        // The non-agent-thread path delegates to the one-argument overload and then returns its
        // argument, so a null file gives null on both paths.
        if (!calledFromAgentThread) {
            saveSnapshot(file);
            return file;
        }
        if (file == null) {
            return null;
        }
        try {
            Agent.initFromController();
            // The save runs synchronously on the calling thread, and no new thread is started.
            new SnapshotSaveThread("_zendeno_offline_comm", file).run();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
        return file;
    }

    /**
     * This method and the other call tracer, method stats, complexity, thread profiling, monitor
     * and telemetry controls below are not synchronized. They can therefore run at the same time
     * as each other and as the synchronized controls above.
     */
    public static void startCallTracer(int callerDepth, boolean pureTime, boolean reverse) {
        try {
            Agent.initFromController();
            startCallTracer0(callerDepth, pureTime, reverse);
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopCallTracer() {
        try {
            Agent.initFromController();
            stopCallTracer0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startMethodStatsRecording() {
        try {
            Agent.initFromController();
            startMethodStatsRecording0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopMethodStatsRecording() {
        try {
            Agent.initFromController();
            stopMethodStatsRecording0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void setComplexityRecording(boolean recording) {
        try {
            Agent.initFromController();
            // Only Java-side state is changed here; no native method of this class is called,
            // although initFromController still runs first.
            ComplexityRecorder.setEnabled(recording);
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startThreadProfiling() {
        try {
            Agent.initFromController();
            startThreadProfiling0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopThreadProfiling() {
        try {
            Agent.initFromController();
            stopThreadProfiling0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startMonitorRecording(int samplingInterval, int maxSamples) {
        try {
            Agent.initFromController();
            startMonitorRecording0(samplingInterval, maxSamples);
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startMonitorRecording() {
        // The no-argument form uses a sampling interval of 100 and a limit of 100000 samples.
        startMonitorRecording(100, 100000);
    }

    public static void stopMonitorRecording() {
        try {
            Agent.initFromController();
            stopMonitorRecording0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startVMTelemetryRecording() {
        try {
            Agent.initFromController();
            startVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void stopVMTelemetryRecording() {
        try {
            Agent.initFromController();
            stopVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Stays null until the first non-null file is given to saveSnapshotOnExit, and nothing here
     * resets it. As a result, at most one shutdown hook is ever registered.
     */
    static File shutdownSnapshotFile = null;
    public static void saveSnapshotOnExit(File file) {
        if (file == null) {
            return;
        }
        // The hook is added only on the first call. Later calls just replace the file, so calling
        // with file A and then file B registers one hook and leaves B as the target.
        if (shutdownSnapshotFile == null) {
            shutdownSnapshotFile = file;
            Runtime.getRuntime().addShutdownHook(new ShutdownSnapshotThread("_zendeno_offline_comm"));
        }
        else {
            shutdownSnapshotFile = file;
        }
    }

    /**
     * extraValues are probe-specific flags (the JDBC probe's connection leak option); the agent's
     * probe contexts take no such flags.
     */
    public static void startProbeRecording(String probeName, boolean recordAnnotations, boolean... extraValues) {
        // Only probeName and recordAnnotations are forwarded; the varargs array is accepted but
        // not used.
        setProbeRecording(probeName, true, recordAnnotations);
    }

    public static void stopProbeRecording(String probeName) {
        // Stopping always passes recordAnnotations as false.
        setProbeRecording(probeName, false, false);
    }

    public static void startProbeTracking(String probeName, String[] args, ProbeObjectType objectType, ProbeValueType valueType) {
        setProbeTracking(probeName, args, objectType, valueType, true);
    }

    public static void stopProbeTracking(String probeName, String[] args, ProbeObjectType objectType, ProbeValueType valueType) {
        setProbeTracking(probeName, args, objectType, valueType, false);
    }

    /**
     * An IllegalArgumentException from TrackingInfo or Agent.setProbeTracking becomes a warning
     * built from the value type, object type and probe name, for example "ZendeNo> Tracking V of O
     * for P is not available", and is not rethrown.
     */
    private static synchronized void setProbeTracking(String probeName, String[] args, ProbeObjectType objectType, ProbeValueType valueType, boolean track) {
        try {
            Agent.initFromController();
            Agent.setProbeTracking(probeName, new TrackingInfo(args, objectType, valueType), track, true);
        } catch (IllegalArgumentException err) {
            System.err.println("ZendeNo> Tracking " + valueType + " of " +
                               objectType + " for " + probeName + " is not available");
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Shared by the start and stop methods. The final true passed to Agent is the same for both,
     * so only record and recordAnnotations differ.
     */
    private static synchronized void setProbeRecording(String probeName, boolean record, boolean recordAnnotations) {
        try {
            Agent.initFromController();
            Agent.setProbeRecording(probeName, record, recordAnnotations, true);
        } catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void enableTriggerGroup(boolean flag, String groupName) {
        // Delegates directly, without Agent.initFromController and without catching any error.
        TriggerManager.setGroupEnabled(flag, groupName);
    }

    public static void enableTriggers(boolean flag) {
        // Writes TriggerManager's public static field directly, without going through a lock or a
        // setter.
        TriggerManager.globalEnabled = flag;
    }
}
