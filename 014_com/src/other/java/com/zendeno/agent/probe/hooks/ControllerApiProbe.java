/*
 * Forwards calls made in monitored code on an intercepted Controller class and a ThreadState class
 * to the agent's own Controller API. getInterceptionMethods registers each target by internal
 * class name, method name and JVM descriptor, and names the handler method here plus the argument
 * positions to pass to it. Primitive, String and File arguments are passed on unchanged. Option
 * objects and enums from the intercepted code have different types from the com.zendeno.api.agent
 * ones, so handlers rebuild them: options by calling boolean getters reflectively through
 * readFlag, which falls back to defaults, and enums by constant name. Thread status codes are
 * derived from enum ordinals.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeRecordingOptions;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.io.File;

public class ControllerApiProbe extends AbstractProbe {

    /**
     * Slash-separated internal names, the form used in the descriptors below; they name the
     * intercepted classes, not the com.zendeno.api.agent types that the handlers call.
     */
    private static final String CONTROLLER_CLASS = "com/zendeno/api/controller/Controller";
    private static final String THREAD_STATE_CLASS = "com/zendeno/api/probe/injected/ThreadState";

    /**
     * Zero-based argument positions shared by many registrations; each array's length equals the
     * number of parameters its handler takes after callingClass and callingObject.
     */
    int[] argSlotsFirst = new int[]{0};
    int[] argSlotsFirstTwo = new int[]{0, 1};
    int[] argSlotsFirstThree = new int[]{0, 1, 2};
    int[] argSlotsFirstFour = new int[]{0, 1, 2, 3};

    /**
     * Overloads are told apart by a "2" suffix on the handler name: for example, startCPURecording
     * with descriptor (ZLcom/zendeno/api/controller/TrackingOptions;)V goes to startCPURecording2
     * with indexes {0, 1}. Entries with no argumentIndexes pair with handlers that take only
     * callingClass and callingObject.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startCPURecording", "(Z)V", 6144).handlerName("startCPURecording").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startCPURecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144).handlerName("startCPURecording2").argumentIndexes(argSlotsFirstTwo),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopCPURecording", "()V", 6144).handlerName("stopCPURecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144).handlerName("startProbeRecording").argumentIndexes(argSlotsFirstTwo),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startProbeRecording", "(Ljava/lang/String;Lcom/zendeno/api/controller/ProbeRecordingOptions;)V", 6144).handlerName("startProbeRecording2").argumentIndexes(argSlotsFirstTwo),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopProbeRecording", "(Ljava/lang/String;)V", 6144).handlerName("stopProbeRecording").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144).handlerName("startProbeTracking").argumentIndexes(argSlotsFirstFour),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144).handlerName("stopProbeTracking").argumentIndexes(argSlotsFirstFour),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startComplexityRecording", "()V", 6144).handlerName("startComplexityRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopComplexityRecording", "()V", 6144).handlerName("stopComplexityRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startCallTracer", "(IZZ)V", 6144).handlerName("startCallTracer").argumentIndexes(argSlotsFirstThree),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopCallTracer", "()V", 6144).handlerName("stopCallTracer"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startMethodStatsRecording", "()V", 6144).handlerName("startMethodStatsRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopMethodStatsRecording", "()V", 6144).handlerName("stopMethodStatsRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startMonitorRecording", "()V", 6144).handlerName("startMonitorRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startMonitorRecording", "(II)V", 6144).handlerName("startMonitorRecording2").argumentIndexes(argSlotsFirstTwo),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopMonitorRecording", "()V", 6144).handlerName("stopMonitorRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startAllocRecording", "(Z)V", 6144).handlerName("startAllocRecording").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startAllocRecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144).handlerName("startAllocRecording2").argumentIndexes(argSlotsFirstTwo),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopAllocRecording", "()V", 6144).handlerName("stopAllocRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "addBookmark", "(Ljava/lang/String;)V", 6144).handlerName("addBookmark").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "addBookmark", "(Ljava/lang/String;IZ)V", 6144).handlerName("addBookmark2").argumentIndexes(argSlotsFirstThree),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "triggerThreadDump", "()V", 6144).handlerName("triggerThreadDump"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "triggerHeapDump", "()V", 6144).handlerName("triggerHeapDump"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "triggerHeapDump", "(Lcom/zendeno/api/controller/HeapDumpOptions;)V", 6144).handlerName("triggerHeapDump2").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "markHeap", "()V", 6144).handlerName("markHeap"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "saveSnapshot", "(Ljava/io/File;)V", 6144).handlerName("saveSnapshot").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startThreadProfiling", "()V", 6144).handlerName("startThreadProfiling"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopThreadProfiling", "()V", 6144).handlerName("stopThreadProfiling"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "startVMTelemetryRecording", "()V", 6144).handlerName("startVMTelemetryRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "stopVMTelemetryRecording", "()V", 6144).handlerName("stopVMTelemetryRecording"),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "saveSnapshotOnExit", "(Ljava/io/File;)V", 6144).handlerName("saveSnapshotOnExit").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "enableTriggerGroup", "(ZLjava/lang/String;)V", 6144).handlerName("enableTriggerGroup").argumentIndexes(argSlotsFirstTwo),
                new InterceptionMethodBuilder(CONTROLLER_CLASS, "enableTriggers", "(Z)V", 6144).handlerName("enableTriggers").argumentIndexes(argSlotsFirst),
                new InterceptionMethodBuilder(THREAD_STATE_CLASS, "enter", "()V", 6144).handlerName("enterThreadState"),
                new InterceptionMethodBuilder(THREAD_STATE_CLASS, "exit", "()V", 6144).handlerName("exitThreadState")
        };
    }

    /**
     * Handlers take the calling class and object first, then the chosen arguments in index order,
     * and pass only those arguments to the agent Controller.
     */
    public void startCPURecording(Class callingClass, Object callingObject, boolean isInSessions) {
        Controller.startCPURecording(isInSessions);
    }

    /**
     * The options argument is typed Object because it is the intercepted package's
     * TrackingOptions; buildTrackingOptions copies its flags into the agent type.
     */
    public void startCPURecording2(Class callingClass, Object callingObject, boolean isInSessions, Object trackingOptionsObject) {
        Controller.startCPURecording(isInSessions, buildTrackingOptions(trackingOptionsObject));
    }

    public void stopCPURecording(Class callingClass, Object callingObject) {
        Controller.stopCPURecording();
    }

    public void startProbeRecording(Class callingClass, Object callingObject, String probeId, boolean isEvents) {
        Controller.startProbeRecording(probeId, isEvents);
    }

    public void startProbeRecording2(Class callingClass, Object callingObject, String probeId, Object probeRecordingOptions) {
        // Starts from a default ProbeRecordingOptions and copies each flag independently, so if
        // isConnectionLeaks cannot be read that flag keeps its default while events is still
        // copied; a null options object throws NullPointerException here, outside readFlag's
        // catch.
        Class<?> aClass = probeRecordingOptions.getClass();
        ProbeRecordingOptions options = new ProbeRecordingOptions();
        options.events(readFlag(probeRecordingOptions, aClass, "isEvents", options.isEvents()));
        options.connectionLeaks(readFlag(probeRecordingOptions, aClass, "isConnectionLeaks", options.isConnectionLeaks()));
        Controller.startProbeRecording(probeId, options);
    }

    public void stopProbeRecording(Class callingClass, Object callingObject, String probeId) {
        Controller.stopProbeRecording(probeId);
    }

    public void startProbeTracking(Class callingClass, Object callingObject, String probeId, String[] groupNames, Enum probeObjectTypeEnum, Enum probeValueTypeEnum) {
        // Enums are matched by constant name, so the caller's constant must have a name that
        // ProbeObjectType or ProbeValueType also declares, otherwise valueOf throws
        // IllegalArgumentException; a null enum throws NullPointerException.
        Controller.startProbeTracking(probeId, groupNames, ProbeObjectType.valueOf(probeObjectTypeEnum.name()), ProbeValueType.valueOf(probeValueTypeEnum.name()));
    }

    public void stopProbeTracking(Class callingClass, Object callingObject, String probeId, String[] groupNames, Enum probeObjectTypeEnum, Enum probeValueTypeEnum) {
        // Uses the same name-based conversion as startProbeTracking, so the two must be kept in
        // step.
        Controller.stopProbeTracking(probeId, groupNames, ProbeObjectType.valueOf(probeObjectTypeEnum.name()), ProbeValueType.valueOf(probeValueTypeEnum.name()));
    }

    public void startComplexityRecording(Class callingClass, Object callingObject) {
        Controller.startComplexityRecording();
    }

    public void stopComplexityRecording(Class callingClass, Object callingObject) {
        Controller.stopComplexityRecording();
    }

    /**
     * The three values arrive in descriptor order (IZZ) through argSlotsFirstThree.
     */
    public void startCallTracer(Class callingClass, Object callingObject, int tracedMethodsLimit, boolean trackCPUTime, boolean isInterfaceTiming) {
        Controller.startCallTracer(tracedMethodsLimit, trackCPUTime, isInterfaceTiming);
    }

    public void stopCallTracer(Class callingClass, Object callingObject) {
        Controller.stopCallTracer();
    }

    public void startMethodStatsRecording(Class callingClass, Object callingObject) {
        Controller.startMethodStatsRecording();
    }

    public void stopMethodStatsRecording(Class callingClass, Object callingObject) {
        Controller.stopMethodStatsRecording();
    }

    public void startMonitorRecording(Class callingClass, Object callingObject) {
        Controller.startMonitorRecording();
    }

    /**
     * Registered for descriptor (II)V; both ints are passed through in order.
     */
    public void startMonitorRecording2(Class callingClass, Object callingObject, int bufferSize, int traceDepth) {
        Controller.startMonitorRecording(bufferSize, traceDepth);
    }

    public void stopMonitorRecording(Class callingClass, Object callingObject) {
        Controller.stopMonitorRecording();
    }

    public void startAllocRecording(Class callingClass, Object callingObject, boolean isInSessions) {
        Controller.startAllocRecording(isInSessions);
    }

    /**
     * Same TrackingOptions rebuild as startCPURecording2.
     */
    public void startAllocRecording2(Class callingClass, Object callingObject, boolean isInSessions, Object trackingOptionsObject) {
        Controller.startAllocRecording(isInSessions, buildTrackingOptions(trackingOptionsObject));
    }

    public void stopAllocRecording(Class callingClass, Object callingObject) {
        Controller.stopAllocRecording();
    }

    public void addBookmark(Class callingClass, Object callingObject, String description) {
        Controller.addBookmark(description);
    }

    /**
     * Registered for (Ljava/lang/String;IZ)V, so description, color and isFilled arrive at indexes
     * 0, 1 and 2.
     */
    public void addBookmark2(Class callingClass, Object callingObject, String description, int color, boolean isFilled) {
        Controller.addBookmark(description, color, isFilled);
    }

    public void triggerThreadDump(Class callingClass, Object callingObject) {
        Controller.triggerThreadDump();
    }

    public void triggerHeapDump(Class callingClass, Object callingObject) {
        Controller.triggerHeapDump();
    }

    public void triggerHeapDump2(Class callingClass, Object callingObject, Object heapDumpOptionsObject) {
        // Eight heap dump flags are each read separately, and each falls back to what a fresh
        // HeapDumpOptions reports, so one unreadable getter changes nothing else.
        Class<?> aClass = heapDumpOptionsObject.getClass();
        HeapDumpOptions options = new HeapDumpOptions();
        options.fullGc(readFlag(heapDumpOptionsObject, aClass, "isFullGc", options.isFullGc()));
        options.primitiveData(readFlag(heapDumpOptionsObject, aClass, "isPrimitiveData", options.isPrimitiveData()));
        options.calculateRetainedSizes(readFlag(heapDumpOptionsObject, aClass, "isCalculateRetainedSizes", options.isCalculateRetainedSizes()));
        options.selectRecorded(readFlag(heapDumpOptionsObject, aClass, "isSelectRecorded", options.isSelectRecorded()));
        options.retainSoftReferences(readFlag(heapDumpOptionsObject, aClass, "isRetainSoftReferences", options.isRetainSoftReferences()));
        options.retainWeakReferences(readFlag(heapDumpOptionsObject, aClass, "isRetainWeakReferences", options.isRetainWeakReferences()));
        options.retainPhantomReferences(readFlag(heapDumpOptionsObject, aClass, "isRetainPhantomReferences", options.isRetainPhantomReferences()));
        options.retainFinalizerReferences(readFlag(heapDumpOptionsObject, aClass, "isRetainFinalizerReferences", options.isRetainFinalizerReferences()));
        Controller.triggerHeapDump(options);
    }

    public void markHeap(Class callingClass, Object callingObject) {
        Controller.markHeap();
    }

    /**
     * The File from the intercepted call is passed on unchanged.
     */
    public void saveSnapshot(Class callingClass, Object callingObject, File targetFile) {
        Controller.saveSnapshot(targetFile);
    }

    public void startThreadProfiling(Class callingClass, Object callingObject) {
        Controller.startThreadProfiling();
    }

    public void stopThreadProfiling(Class callingClass, Object callingObject) {
        Controller.stopThreadProfiling();
    }

    public void startVMTelemetryRecording(Class callingClass, Object callingObject) {
        Controller.startVMTelemetryRecording();
    }

    public void stopVMTelemetryRecording(Class callingClass, Object callingObject) {
        Controller.stopVMTelemetryRecording();
    }

    public void saveSnapshotOnExit(Class callingClass, Object callingObject, File targetFile) {
        Controller.saveSnapshotOnExit(targetFile);
    }

    /**
     * IllegalArgumentException is unchecked, so declaring it only documents that such an exception
     * from the agent Controller reaches the intercepted caller.
     */
    public void enableTriggerGroup(Class callingClass, Object callingObject, boolean activate, String triggerGroupName) throws IllegalArgumentException {
        Controller.enableTriggerGroup(activate, triggerGroupName);
    }

    public void enableTriggers(Class callingClass, Object callingObject, boolean activate) {
        Controller.enableTriggers(activate);
    }

    /**
     * Unlike the other handlers this one takes no callingObject; the caller's enum becomes a
     * numeric code through threadStatusCode before it reaches the Agent.
     */
    public void setOverrideThreadStatus(Class callingClass, Enum threadState) {
        Agent.setOverrideThreadStatus(threadStatusCode(threadState));
    }

    public void resetOverrideThreadStatus(final Class callingClass, Object callingObject) {
        Agent.resetOverrideThreadStatus();
    }

    /**
     * Maps by ordinal, so the result depends on the declaration order of the caller's enum:
     * ordinal 1 gives 2, 2 gives 3, 3 gives 5, and ordinal 0 or any ordinal above 3 gives 1. For
     * example, the fourth constant (ordinal 3) yields 5. Reordering that enum changes the codes.
     */
    public static int threadStatusCode(Enum enum_) {
        // A null enum throws NullPointerException here.
        switch (enum_.ordinal()) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Builds a {@link TrackingOptions} object from an injected options hook.
     *
     * @param hook the injected options hook
     * @return the tracking options
     */
    private static TrackingOptions buildTrackingOptions(Object hook) {
        // A null hook throws NullPointerException here; readFlag's catch does not cover it.
        Class<?> cls = hook.getClass();
        TrackingOptions options = new TrackingOptions();
        // Each fallback is the value a fresh TrackingOptions reports, so a failed read leaves that
        // flag at its default; the seven reads do not depend on each other.
        options.threadStart(readFlag(hook, cls, "isThreadStart", options.isThreadStart()));
        options.executors(readFlag(hook, cls, "isExecutors", options.isExecutors()));
        options.awt(readFlag(hook, cls, "isAwt", options.isAwt()));
        options.swt(readFlag(hook, cls, "isSwt", options.isSwt()));
        options.rmi(readFlag(hook, cls, "isRmi", options.isRmi()));
        options.webServices(readFlag(hook, cls, "isWebServices", options.isWebServices()));
        options.remoteEjb(readFlag(hook, cls, "isRemoteEjb", options.isRemoteEjb()));
        return options;
    }

    /**
     * Reads a boolean flag from an injected options hook by invoking the named method
     * reflectively.
     */
    private static boolean readFlag(Object hook, Class<?> cls, String methodName, boolean defaultValue) {
        try {
            // getMethod finds only public no-argument methods, inherited ones included. A missing
            // method, a getter that throws, a non-Boolean result (ClassCastException) or a null
            // result (NullPointerException on unboxing) all land in the catch below.
            return (Boolean) cls.getMethod(methodName).invoke(hook);
        } catch (Throwable t) {
            // One stderr line is printed per failed flag, so a hook class lacking three getters
            // logs three lines and all three keep their defaults.
            System.err.println("ZendeNo> In Controller API: " + t.toString());
            return defaultValue;
        }
    }
}
