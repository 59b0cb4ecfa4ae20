/*
 * Each static method here stands for one controller operation and follows the same steps: it
 * copies the shared static probe field into a local, returns at once if no controller is
 * installed, then casts its Object arguments to the types the controller method expects and makes
 * the call. Any Throwable from the cast or the call goes to the controller's handleThrowable. The
 * thisClass and thisObj parameters are accepted but never read. Methods whose names end in 2 route
 * to the controller's WithOptions, WithFlags or Range variants of the matching operation. The
 * probe field is the only state they share, so assigning it turns forwarding on or off for all of
 * them together.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.remote.ControllerProbe;

import java.io.File;

/**
 * Static entry points invoked by instrumented code; each one forwards to the installed probe controller, if any.
 */
public final class PM42Callee {
    /**
     * Controller that every entry point forwards to; while it is null, each method returns without
     * doing anything, so nothing is forwarded until something assigns it.
     */
    public static ControllerProbe probe;

    public static void __ejt_i_enter_triggerThreadDump(Class thisClass, Object thisObj) throws Throwable {
        // Reading the field once into a local means the null check and the call below use the same
        // reference even if probe is reassigned concurrently.
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.triggerThreadDump();
        } catch (Throwable th) {
            // Exceptions and errors from the controller are routed to handleThrowable instead of
            // propagating straight to the caller; whether the caller then sees them depends on
            // what handleThrowable does.
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_triggerHeapDump(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.triggerHeapDump();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_addBookmark(Class thisClass, Object thisObj, Object arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // A null arg0 casts without error and reaches addBookmark as null; a value that is not
            // a String fails the cast inside the try, so its ClassCastException goes to
            // handleThrowable and nothing is forwarded.
            pc.addBookmark((String) arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_saveSnapshot(Class thisClass, Object thisObj, Object arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // Same cast rule as for bookmarks, with File as the required type.
            pc.saveSnapshot((File) arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startCPURecording2(Class thisClass, Object thisObj, boolean arg0, Object arg1) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // The second argument is passed on as a plain Object with no cast, so only
            // startCpuRecordingWithOptions decides what types it accepts.
            pc.startCpuRecordingWithOptions(arg0, arg1);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_enableTriggers(Class thisClass, Object thisObj, boolean arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.enableTriggers(arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopCallTracer(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopCallTracer();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startCallTracer(Class thisClass, Object thisObj, int arg0, boolean arg1, boolean arg2) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startCallTracer(arg0, arg1, arg2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_triggerHeapDump2(Class thisClass, Object thisObj, Object arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // The options object is forwarded uncast, so type checking is left to the controller.
            pc.triggerHeapDumpWithOptions(arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    /**
     * Unlike the other entry points, this one has no instance parameter; its one argument is cast
     * to Enum and set as the thread status override, which exitThreadState later clears through
     * resetOverrideThreadStatus.
     */
    public static void __ejt_i_enter_enterThreadState(Class thisClass, Object arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.setOverrideThreadStatus((Enum)arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopMonitorRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopMonitorRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopVMTelemetryRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopVmTelemetryRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startAllocRecording(Class thisClass, Object thisObj, boolean arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startAllocRecording(arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startProbeRecording2(Class thisClass, Object thisObj, Object arg0, Object arg1) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // Only the first argument is cast, to String; the options object goes through as it
            // is.
            pc.startProbeRecordingWithOptions((String) arg0, arg1);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_saveSnapshotOnExit(Class thisClass, Object thisObj, Object arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // The File is handed over unchanged; when the snapshot is actually written is up to
            // saveSnapshotOnExit.
            pc.saveSnapshotOnExit((File) arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startCPURecording(Class thisClass, Object thisObj, boolean arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startCpuRecording(arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopThreadProfiling(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopThreadProfiling();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopAllocRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopAllocRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopProbeRecording(Class thisClass, Object thisObj, Object arg0) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopProbeRecording((String) arg0);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopProbeTracking(Class thisClass, Object thisObj, Object arg0, Object arg1, Object arg2, Object arg3) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // All four casts run before the controller is called, so a wrong type in any slot
            // aborts the call; for example, an array created as Object[] in arg1 cannot be cast to
            // String[] and goes to handleThrowable.
            pc.stopProbeTracking((String) arg0, (String[]) arg1, (Enum) arg2, (Enum) arg3);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startProbeRecording(Class thisClass, Object thisObj, Object arg0, boolean arg1) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startProbeRecording((String) arg0, arg1);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startProbeTracking(Class thisClass, Object thisObj, Object arg0, Object arg1, Object arg2, Object arg3) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // Takes the same four argument types in the same order as stopProbeTracking, so a
            // start and its matching stop can pass identical values.
            pc.startProbeTracking((String) arg0, (String[]) arg1, (Enum) arg2, (Enum) arg3);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startMonitorRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startMonitorRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopComplexityRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopComplexityRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startThreadProfiling(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startThreadProfiling();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startAllocRecording2(Class thisClass, Object thisObj, boolean arg0, Object arg1) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // Mirrors startCPURecording2: the boolean is passed as it is and the options object is
            // not cast.
            pc.startAllocRecordingWithOptions(arg0, arg1);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_addBookmark2(Class thisClass, Object thisObj, Object arg0, int arg1, boolean arg2) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // The int and the boolean are forwarded unchanged; only the bookmark text is cast.
            pc.addBookmarkWithFlags((String) arg0, arg1, arg2);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startVMTelemetryRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startVmTelemetryRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startComplexityRecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.startComplexityRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_markHeap(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.markHeap();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_startMonitorRecording2(Class thisClass, Object thisObj, int arg0, int arg1) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // Both ints go through untouched, with no check here of their order or range.
            pc.startMonitorRecordingRange(arg0, arg1);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_exitThreadState(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // Clears the override that enterThreadState set; the call is made even if no override
            // was set.
            pc.resetOverrideThreadStatus();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_stopCPURecording(Class thisClass, Object thisObj) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            pc.stopCpuRecording();
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_enableTriggerGroup(Class thisClass, Object thisObj, boolean arg0, Object arg1) throws Throwable {
        ControllerProbe pc = probe;
        if (pc == null) {
            return;
        }
        try {
            // The boolean comes first and the group name second, in the same order as the
            // controller method's parameters.
            pc.enableTriggerGroup(arg0, (String) arg1);
        } catch (Throwable th) {
            probe.handleThrowable(th);
        }
    }

}
