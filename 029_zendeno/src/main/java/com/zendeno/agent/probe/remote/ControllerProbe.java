/*
 * Forwards calls made on the profiling controller API class to the agent-side Controller and
 * Agent, and also intercepts the injected thread-state enter and exit calls, by listing
 * interception points that each name a handler. Options and enum values reach the public methods
 * typed only as Object or Enum, so they are rebuilt. Enums are rebuilt by constant name through
 * valueOf, or by ordinal for the thread status. Option objects are rebuilt by reflectively calling
 * their boolean getters through readBooleanOption, readBooleanOptionOrWarn and findMethod. A
 * reflection failure is printed to standard error and that option keeps the default of a freshly
 * constructed options object, so the call is usually still forwarded with partial or default
 * settings.
 */
package com.zendeno.agent.probe.remote;

import com.zendeno.agent.Agent;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeRecordingOptions;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.lang.reflect.Method;

public class ControllerProbe extends InterceptionProbe {

    /**
     * Class names here and in the descriptors below use the JVM internal form, with slashes
     * instead of dots.
     */
    private static final String controllerClassName = "com/zendeno/api/controller/Controller";
    private static final String threadStateClassName = "com/zendeno/api/probe/injected/ThreadState";

    public ControllerProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each entry gives the internal class name, method name and JVM descriptor to intercept, a
        // handler name, and through arguments() the positions of the intercepted call's parameters
        // to pass on. Overloads appear once per descriptor, each with its own handler name, and
        // each index array has one entry per descriptor parameter. For example,
        // (ZLcom/zendeno/api/controller/TrackingOptions;)V has two parameters and uses
        // firstTwoArgIndexes, while ()V entries pass none.
        return new InterceptionDefinition[] {
                new InterceptionDefinition(controllerClassName, "startCPURecording", "(Z)V", 6144L).handler("startCPURecording").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "startCPURecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144L).handler("startCPURecording2").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "stopCPURecording", "()V", 6144L).handler("stopCPURecording"),
                new InterceptionDefinition(controllerClassName, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144L).handler("startProbeRecording").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "startProbeRecording", "(Ljava/lang/String;Lcom/zendeno/api/controller/ProbeRecordingOptions;)V", 6144L).handler("startProbeRecording2").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "stopProbeRecording", "(Ljava/lang/String;)V", 6144L).handler("stopProbeRecording").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "startProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144L).handler("startProbeTracking").arguments(allFourArgIndexes),
                new InterceptionDefinition(controllerClassName, "stopProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144L).handler("stopProbeTracking").arguments(allFourArgIndexes),
                new InterceptionDefinition(controllerClassName, "startComplexityRecording", "()V", 6144L).handler("startComplexityRecording"),
                new InterceptionDefinition(controllerClassName, "stopComplexityRecording", "()V", 6144L).handler("stopComplexityRecording"),
                new InterceptionDefinition(controllerClassName, "startCallTracer", "(IZZ)V", 6144L).handler("startCallTracer").arguments(firstThreeArgIndexes),
                new InterceptionDefinition(controllerClassName, "stopCallTracer", "()V", 6144L).handler("stopCallTracer"),
                new InterceptionDefinition(controllerClassName, "startMonitorRecording", "()V", 6144L).handler("startMonitorRecording"),
                new InterceptionDefinition(controllerClassName, "startMonitorRecording", "(II)V", 6144L).handler("startMonitorRecording2").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "stopMonitorRecording", "()V", 6144L).handler("stopMonitorRecording"),
                new InterceptionDefinition(controllerClassName, "startAllocRecording", "(Z)V", 6144L).handler("startAllocRecording").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "startAllocRecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144L).handler("startAllocRecording2").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "stopAllocRecording", "()V", 6144L).handler("stopAllocRecording"),
                new InterceptionDefinition(controllerClassName, "addBookmark", "(Ljava/lang/String;)V", 6144L).handler("addBookmark").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "addBookmark", "(Ljava/lang/String;IZ)V", 6144L).handler("addBookmark2").arguments(firstThreeArgIndexes),
                new InterceptionDefinition(controllerClassName, "triggerThreadDump", "()V", 6144L).handler("triggerThreadDumpLegacy"),
                new InterceptionDefinition(controllerClassName, "triggerThreadDump", "(Ljava/lang/String;)V", 6144L).handler("triggerThreadDumpLabelLegacy").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "triggerThreadDump", "(Z)V", 6144L).handler("triggerThreadDump").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "triggerThreadDump", "(ZLjava/lang/String;)V", 6144L).handler("triggerThreadDumpLabel").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "triggerMonitorDump", "()V", 6144L).handler("triggerMonitorDump"),
                new InterceptionDefinition(controllerClassName, "triggerHeapDump", "()V", 6144L).handler("triggerHeapDump"),
                new InterceptionDefinition(controllerClassName, "triggerHeapDump", "(Lcom/zendeno/api/controller/HeapDumpOptions;)V", 6144L).handler("triggerHeapDump2").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "markHeap", "()V", 6144L).handler("markHeap"),
                new InterceptionDefinition(controllerClassName, "saveSnapshot", "(Ljava/io/File;)V", 6144L).handler("saveSnapshot").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "startThreadProfiling", "()V", 6144L).handler("startThreadProfiling"),
                new InterceptionDefinition(controllerClassName, "stopThreadProfiling", "()V", 6144L).handler("stopThreadProfiling"),
                new InterceptionDefinition(controllerClassName, "startVMTelemetryRecording", "()V", 6144L).handler("startVMTelemetryRecording"),
                new InterceptionDefinition(controllerClassName, "stopVMTelemetryRecording", "()V", 6144L).handler("stopVMTelemetryRecording"),
                new InterceptionDefinition(controllerClassName, "saveSnapshotOnExit", "(Ljava/io/File;)V", 6144L).handler("saveSnapshotOnExit").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "enableTriggerGroup", "(ZLjava/lang/String;)V", 6144L).handler("enableTriggerGroup").arguments(firstTwoArgIndexes),
                new InterceptionDefinition(controllerClassName, "enableTriggers", "(Z)V", 6144L).handler("enableTriggers").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "triggerAllObjectsDump", "()V", 6144L).handler("triggerAllObjectsDump"),
                new InterceptionDefinition(controllerClassName, "triggerAllObjectsDump", "(Ljava/lang/String;)V", 6144L).handler("triggerAllObjectsDumpLabel").arguments(singleArgIndex),
                new InterceptionDefinition(controllerClassName, "triggerMBeanSnapshot", "(Ljava/lang/String;Ljava/lang/String;)V", 6144L).handler("triggerMBeanSnapshot").arguments(firstTwoArgIndexes),
                new InterceptionDefinition("com/zendeno/api/probe/injected/ThreadState", "enter", "()V", 34359744512L).handler("enterThreadState"),
                new InterceptionDefinition("com/zendeno/api/probe/injected/ThreadState", "exit", "()V", 6144L).handler("exitThreadState")
        };
    }

    /**
     * These are static, so they are set when the class initializes, before any instance can call
     * getInterceptionMethods, even though they are declared after it.
     */
    private static final int[] singleArgIndex = { 0 };
    private static final int[] firstTwoArgIndexes = { 0, 1 };
    private static final int[] firstThreeArgIndexes = { 0, 1, 2 };
    private static final int[] allFourArgIndexes = { 0, 1, 2, 3 };

    public void startCpuRecording(boolean sampling) {
        Controller.startCPURecording(sampling);
    }

    public void startCpuRecordingWithOptions(boolean sampling, Object options) {
        // Unlike the probe-recording and heap-dump variants, a null options object is not absorbed
        // here: buildTrackingOptions calls getClass outside its try, so a NullPointerException
        // reaches the caller and no recording starts.
        Controller.startCPURecording(sampling, buildTrackingOptions(options));
    }

    public void stopCpuRecording() {
        Controller.stopCPURecording();
    }

    public void startProbeRecording(String name, boolean clearPreviousDataRecording) {
        Controller.startProbeRecording(name, clearPreviousDataRecording);
    }

    /**
     * Starts from a default ProbeRecordingOptions and copies isEvents and isConnectionLeaks from
     * the caller's object, passing each current value as the default so that a missing or failing
     * getter leaves that field unchanged.
     */
    public void startProbeRecordingWithOptions(String name, Object clazz) {
        ProbeRecordingOptions options = new ProbeRecordingOptions();
        try {
            Method[] methods = clazz.getClass().getMethods();
            options.events(readBooleanOption(clazz, methods, "isEvents", options.isEvents()));
            options.connectionLeaks(readBooleanOption(clazz, methods, "isConnectionLeaks", options.isConnectionLeaks()));
        } catch (Throwable t) {
            // Reached only for failures outside readBooleanOption, which catches its own, for
            // example getClass on a null clazz. The forwarding call below runs either way, with
            // whatever fields were copied.
            System.err.println("ZendeNo> In Controller API: " + t);
        }
        Controller.startProbeRecording(name, options);
    }

    public void stopProbeRecording(String probeId) {
        Controller.stopProbeRecording(probeId);
    }

    public void startProbeTracking(String probeId, String[] arguments, Enum objectType, Enum valueType) {
        // valueOf maps by constant name, not ordinal, so both enum types must share constant
        // names. An unknown name throws IllegalArgumentException, a null enum throws
        // NullPointerException, and in either case tracking is not started.
        Controller.startProbeTracking(probeId, arguments, ProbeObjectType.valueOf(objectType.name()), ProbeValueType.valueOf(valueType.name()));
    }

    public void stopProbeTracking(String probeId, String[] arguments, Enum objectType, Enum valueType) {
        // Same name-based enum mapping and the same failure behaviour as startProbeTracking.
        Controller.stopProbeTracking(probeId, arguments, ProbeObjectType.valueOf(objectType.name()), ProbeValueType.valueOf(valueType.name()));
    }

    public void startComplexityRecording() {
        Controller.startComplexityRecording();
    }

    public void stopComplexityRecording() {
        Controller.stopComplexityRecording();
    }

    public void startCallTracer(int mode, boolean filterInitializationTimes, boolean emphasizePackageBoundaries) {
        Controller.startCallTracer(mode, filterInitializationTimes, emphasizePackageBoundaries);
    }

    public void stopCallTracer() {
        Controller.stopCallTracer();
    }

    public void startMonitorRecording() {
        Controller.startMonitorRecording();
    }

    public void startMonitorRecordingRange(int from, int to) {
        Controller.startMonitorRecording(from, to);
    }

    public void stopMonitorRecording() {
        Controller.stopMonitorRecording();
    }

    public void startAllocRecording(boolean recordStacktraces) {
        Controller.startAllocRecording(recordStacktraces);
    }

    public void startAllocRecordingWithOptions(boolean recordStackTraces, Object clazz) {
        Controller.startAllocRecording(recordStackTraces, buildTrackingOptions(clazz));
    }

    public void stopAllocRecording() {
        Controller.stopAllocRecording();
    }

    public void addBookmark(String description) {
        Controller.addBookmark(description);
    }

    public void addBookmarkWithFlags(String description, int warningLevel, boolean dumpThreadStatus) {
        Controller.addBookmark(description, warningLevel, dumpThreadStatus);
    }

    public void triggerThreadDump() {
        // Forms without a flag fix the first argument to false, and forms without a label pass
        // null.
        Controller.triggerThreadDump(false, null);
    }

    public void triggerThreadDumpWithLabel(String label) {
        Controller.triggerThreadDump(false, label);
    }

    public void triggerThreadDumpFlagged(boolean jstack) {
        Controller.triggerThreadDump(jstack, null);
    }

    public void triggerThreadDumpFlaggedWithLabel(boolean jstack, String label) {
        Controller.triggerThreadDump(jstack, label);
    }

    public void triggerMonitorDump() {
        Controller.triggerMonitorDump();
    }

    public void triggerHeapDump() {
        Controller.triggerHeapDump();
    }

    /**
     * Eight boolean getters are read, each defaulting to the matching value of a new
     * HeapDumpOptions. As with probe recording, a null argument is caught inside the try and the
     * dump runs with all defaults.
     */
    public void triggerHeapDumpWithOptions(Object clazz) {
        HeapDumpOptions options = new HeapDumpOptions();
        try {
            Method[] methods = clazz.getClass().getMethods();
            options.fullGc(readBooleanOption(clazz, methods, "isFullGc", options.isFullGc()));
            options.primitiveData(readBooleanOption(clazz, methods, "isPrimitiveData", options.isPrimitiveData()));
            options.calculateRetainedSizes(readBooleanOption(clazz, methods, "isCalculateRetainedSizes", options.isCalculateRetainedSizes()));
            options.selectRecorded(readBooleanOption(clazz, methods, "isSelectRecorded", options.isSelectRecorded()));
            options.retainSoftReferences(readBooleanOption(clazz, methods, "isRetainSoftReferences", options.isRetainSoftReferences()));
            options.retainWeakReferences(readBooleanOption(clazz, methods, "isRetainWeakReferences", options.isRetainWeakReferences()));
            options.retainPhantomReferences(readBooleanOption(clazz, methods, "isRetainPhantomReferences", options.isRetainPhantomReferences()));
            options.retainFinalizerReferences(readBooleanOption(clazz, methods, "isRetainFinalizerReferences", options.isRetainFinalizerReferences()));
        } catch (Throwable t) {
            System.err.println("ZendeNo> In Controller API: " + t);
        }
        Controller.triggerHeapDump(options);
    }

    public void markHeap() {
        Controller.markHeap();
    }

    public void saveSnapshot(File file) {
        Controller.saveSnapshot(file);
    }

    public void startThreadProfiling() {
        Controller.startThreadProfiling();
    }

    public void stopThreadProfiling() {
        Controller.stopThreadProfiling();
    }

    public void startVmTelemetryRecording() {
        Controller.startVMTelemetryRecording();
    }

    public void stopVmTelemetryRecording() {
        Controller.stopVMTelemetryRecording();
    }

    public void saveSnapshotOnExit(File file) {
        Controller.saveSnapshotOnExit(file);
    }

    /**
     * IllegalArgumentException is unchecked, so the throws clause changes nothing for callers.
     * Nothing is caught here, and anything Controller throws propagates to the intercepted caller.
     */
    public void enableTriggerGroup(boolean enable, String group) throws IllegalArgumentException {
        Controller.enableTriggerGroup(enable, group);
    }

    public void triggerMBeanSnapshot(String objectName, String attributeName) throws IllegalArgumentException {
        Controller.triggerMBeanSnapshot(objectName, attributeName);
    }

    public void enableTriggers(boolean enable) {
        Controller.enableTriggers(enable);
    }

    public void triggerAllObjectsDump() {
        // Passes a null label, the same call that triggerAllObjectsDumpWithLabel(null) makes.
        Controller.triggerAllObjectsDump(null);
    }

    public void triggerAllObjectsDumpWithLabel(String label) {
        Controller.triggerAllObjectsDump(label);
    }

    public void setOverrideThreadStatus(Enum status) {
        // Converts the status by its ordinal, not its name, through overrideStatusCode.
        Agent.setOverrideThreadStatus(overrideStatusCode(status));
    }

    public void resetOverrideThreadStatus() {
        Agent.resetOverrideThreadStatus();
    }

    // Maps the ordinal of the injected thread state enum to the agent's thread status code
    public static int overrideStatusCode(Enum status) {
        // default shares case 0, so any ordinal above 3 falls through to return 1. For example,
        // ordinal 2 returns 3, ordinal 3 returns 5 and ordinal 6 returns 1. A null status throws
        // NullPointerException on ordinal().
        switch (status.ordinal()) {
            default:
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 5;
        }
    }

    private static TrackingOptions buildTrackingOptions(Object clazz) {
        // getClass runs before the try, so a null argument throws NullPointerException out of this
        // method instead of being printed and replaced by defaults.
        Class<?> c = clazz.getClass();
        // Fields start at the TrackingOptions defaults, and each read below overwrites one field.
        // A getter that is missing or fails keeps the current value, which is passed in as the
        // default.
        TrackingOptions result = new TrackingOptions();
        try {
            Method[] methods = c.getMethods();
            result.virtualThread(readBooleanOption(clazz, methods, "isVirtualThread", result.isVirtualThread()));
            result.executors(readBooleanOption(clazz, methods, "isExecutors", result.isExecutors()));
            result.awt(readBooleanOption(clazz, methods, "isAwt", result.isAwt()));
            result.swt(readBooleanOption(clazz, methods, "isSwt", result.isSwt()));
            result.rmi(readBooleanOption(clazz, methods, "isRmi", result.isRmi()));
            // A missing isGrpc, isHttp, isWebServices or isKotlinCoroutines is silent because warn
            // is false, while the other getters print a not-found message.
            result.grpc(readBooleanOptionOrWarn(clazz, methods, "isGrpc", result.isGrpc(), false));
            // Both isHttp and isWebServices feed webServices, and the second read uses the first
            // result as its default, so isWebServices wins when both exist. For example, isHttp
            // true with no isWebServices gives true, isHttp true with isWebServices false gives
            // false, and neither present keeps the default.
            boolean http = readBooleanOptionOrWarn(clazz, methods, "isHttp", result.isWebServices(), false);
            http = readBooleanOptionOrWarn(clazz, methods, "isWebServices", http, false);
            result.webServices(http);
            result.remoteEjb(readBooleanOption(clazz, methods, "isRemoteEjb", result.isRemoteEjb()));
            result.kotlinCoroutines(readBooleanOptionOrWarn(clazz, methods, "isKotlinCoroutines", result.isKotlinCoroutines(), false));

            // isPlatformThread takes precedence; isThreadStart is consulted, with a warning if it
            // too is absent, only when no isPlatformThread method exists.
            Method isPlatformThreadMethod = findMethod(methods, "isPlatformThread");
            boolean threads;
            if (isPlatformThreadMethod == null) {
                threads = readBooleanOption(clazz, methods, "isThreadStart", result.isThreadStart());
            } else {
                // This invoke is not guarded by readBooleanOption. If it throws, the outer catch
                // leaves threadStart at its default, while the fields set above keep their
                // copied values.
                threads = (boolean) isPlatformThreadMethod.invoke(clazz);
            }
            result.threadStart(threads);
        } catch (Throwable e) {
            System.err.println("ZendeNo> In Controller API: " + e);
        }
        return result;
    }

    private static boolean readBooleanOption(Object instance, Method[] methods, String methodName, boolean defaultValue) {
        return readBooleanOptionOrWarn(instance, methods, methodName, defaultValue, true);
    }

    /**
     * Returns defaultValue unless the named getter exists and returns a boolean. The warn flag
     * only silences the not-found message. A getter that throws, takes parameters, returns null
     * (NullPointerException on unboxing) or returns a non-Boolean (ClassCastException) is always
     * printed, and the default is returned.
     */
    private static boolean readBooleanOptionOrWarn(Object instance, Method[] methods, String methodName, boolean defaultValue, boolean warn) {
        boolean result = defaultValue;
        try {
            Method method = findMethod(methods, methodName);
            if (method == null) {
                if (warn) {
                    System.err.println("ZendeNo> In Controller API: Method " + methodName + " not found");
                }
            } else {
                result = (boolean) method.invoke(instance);
            }
        } catch (Throwable e) {
            System.err.println("ZendeNo> In Controller API: " + e);
        }
        return result;
    }

    /**
     * Linear search returning the first public method with that name, including inherited ones, or
     * null when none matches. Parameter types are not checked, so an overload that takes arguments
     * would fail when invoked with none.
     */
    private static Method findMethod(Method[] methods, String methodName) {
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }
}
