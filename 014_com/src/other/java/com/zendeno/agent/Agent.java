/*
 * Static hub of the agent that joins native entry points with the Java-side probe, sampler and
 * trigger code. The static initializer sets up allocation hooks, RMI exports, the probe registry,
 * a random instance id and the published agent properties. vmInit later turns on interception and
 * probe recording and, in attach mode, also starts the MBean manager and a sampler thread. CPU and
 * allocation recording share the call-tree switch and the split dispatcher: either mode turns them
 * on, and they go off only when both are off. Probe commands resolve names to contexts through
 * getContext and store defaults in ProbeDefaults when no context matches yet or the name is
 * "builtin.AllCustom".
 */
package com.zendeno.agent;

import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.config.MethodIdRegistry;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeDefaults;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.hooks.ThreadingTrackingProbe;
import com.zendeno.agent.probe.jdbc.ClassLoaderProbe;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.sampler.Sampler;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.AgentStartupHelper;
import com.zendeno.agent.util.AgentPropertyPublisher;
import com.zendeno.agent.util.logging.LogSink;
import com.zendeno.agent.util.logging.StderrLogSink;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and the private constructor at the end keeps the class from being
 * instantiated.
 */
public class Agent
{
    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";

    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

    public static final String ZENDENO_CONNECTED_BUFFER_CLASS = "zendeno.connectedBufferClass";

    /**
     * Random non-zero id chosen by initVmIdentifier. Zero means no id has been chosen yet, and the
     * field stays public and writable.
     */
    public static long instanceId;

    /**
     * Last value passed to setCpuRecording. setAllocRecording reads it to decide whether the
     * shared call-tree and dispatcher switches may be turned off.
     */
    private static boolean cpuRecording = false;

    static {
        // Static setup runs only when the class keeps a name containing "zendeno" and the
        // zendeno.noload system property is not true. Otherwise the class loads with no side
        // effects.
        if (Agent.class.getName().contains("zendeno") && !Boolean.getBoolean(Agent.PROPERTY_ZENDENO_NOLOAD)) {
            initStatic();
        }
    }

    /**
     * The native methods below must be bound to native code before they are called, or the JVM
     * throws UnsatisfiedLinkError.
     */
    private static native void runOfflineComm0(Object javaCollector, int port);

    public static native void registerComponentType(Class cls, String name, int type);

    public static native void registerDisplayName(Class cls, String name, String displayName, int id);

    static native void addBookmark(String text);

    public static native void setThreadName(Thread t, String name);

    public static native boolean hasStartupConfig();

    public static native void retransformClasses(String[] names);

    public static native void runnableSleep(int interval);

    public static native long getCounter();

    private static native void setOverrideThreadStatus0(int threadState);

    private static native void resetOverrideThreadStatus0();

    private static native boolean isOffline();

    private static native int getPort();

    public static native boolean isJvmti11();

    public static native void registerThreadStart(Object t, String name);

    public static native long getTag(Object jplsObject);

    public static native boolean hasHeapDump();

    public static native void setClassProbeRecording(boolean allowed);

    public static native ZendeNoThreadManager[] getJavaThreadManagers0();

    private static native String getAgentPath0();

    public static native boolean setHasShutdownActions(boolean value);


    /**
     * Only prints a warning to stderr when the heap dumper reports at least one parameter; startup
     * continues either way.
     */
    private static void checkDangerousVMParameters() {
        List dangerousParameters = HeapDumper.getInstance().getDangerousVMParameters();
        if (dangerousParameters.size() > 0) {
            System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " + dangerousParameters);
            System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations");
        }
    }

    public static long getInstanceId() {
        return instanceId;
    }

    public static void setOverrideThreadStatus(int threadState) {
        setOverrideThreadStatus0(threadState);
    }

    public static void resetOverrideThreadStatus() {
        resetOverrideThreadStatus0();
    }

    /**
     * Trigger-manager shutdown actions run before the controller's.
     */
    static void handleShutdownActions() {
        TriggerManager.handleShutdownActions();
        ControllerImpl.handleShutdownActions();
    }

    /**
     * Method ids are refreshed from the given class loaders before the session reload. The single
     * XMLElement produced by the reload is then handed to both the probe handler and the sampler.
     */
    static void updateConfig(int type, byte[] data, String encoding,
            int[] methods, int[] flags, Object[] classLoaders) {
        MethodIdRegistry.updateMethodIds(classLoaders);
        XMLElement element = SessionLoader.reload(type, data, encoding, methods, flags);
        ProbeHandler.updateProbeConfig(element);
        Sampler.updateConfig(element);
    }

    /**
     * Resuming only clears the SessionLoader caches; recording flags are not touched here.
     */
    static void resumeRecording() {
        SessionLoader.resetCaches();
    }

    /**
     * Collects tracking ids across calls to setTracking. It is null between batches and is
     * recreated on the first id of the next batch.
     */
    private static List<Integer> trackingIds;

    /**
     * Ids arrive one per call. For example, the calls 3, 5, -1 enable the categories [3, 5] and
     * clear the list, while a lone -1 enables an empty list.
     */
    static void setTracking(int trackingArg) {
        if (trackingIds == null) {
            trackingIds = new ArrayList<Integer>();
        }
        // -1 ends the list of collected tracking ids
        if (trackingArg == -1) {
            ThreadingTrackingProbe.setEnabledCategories(trackingIds);
            trackingIds = null;
        } else {
            trackingIds.add(trackingArg);
        }
    }

    static long getAvailablePermGen() {
        return Sampler.getAvailablePermGen();
    }

    /**
     * Runs the native offline communication loop with the Java collector on a daemon thread, so
     * the listener never keeps the JVM alive.
     */
    public static void startOfflineListener(final int port) {
        Thread offlineListener = new Thread(COMM_THREAD_NAME) {
            public void run() {
                runOfflineComm0(ProbeHandler.getJavaCollector(), port);
            }
        };
        offlineListener.setDaemon(true);
        offlineListener.start();
    }

    /**
     * Turning allocation on always enables the dispatcher, and enables call trees only when
     * callTree is set. Turning it off clears both switches only when CPU recording is off. The
     * returned call-tree flag can therefore still be true after alloc is switched off while CPU
     * recording runs.
     */
    static boolean setAllocRecording(boolean on, boolean callTree) {
        InstrumentationCallee.setAllocRecording(on);
        if (on) {
            SplitDispatcher.setEnabled(true);
            if (callTree) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
        } else {
            if (cpuRecording == false) {
                InstrumentationCallee.setCallTreeRecording(false);
                SplitDispatcher.setEnabled(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    /**
     * The descriptor transfer is reset only on an off-to-on transition with callTree set. For
     * example, calling (true, true) twice resets it only on the first call. Turning off leaves the
     * shared switches on while allocation recording is active.
     */
    static boolean setCpuRecording(boolean on, boolean callTree) {
        boolean oldValue = cpuRecording;
        cpuRecording = on;
        if (on) {
            SplitDispatcher.setEnabled(true);
            if (callTree) {
                if (oldValue == false) {
                    ProbeHandler.resetDescriptorTransfer();
                }
                InstrumentationCallee.setCallTreeRecording(true);
            }
        } else {
            if (InstrumentationCallee.isAllocRecording() == false) {
                InstrumentationCallee.setCallTreeRecording(false);
                SplitDispatcher.setEnabled(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCpuRecording() {
        return cpuRecording;
    }

    /**
     * When write access is checked, a test file of length 1 is created and then deleted at the
     * requested path. If checkWriteAccess is false or any step throws, the base becomes null and
     * the overload below falls back to a temp file. Messages go to the stderr sink.
     */
    public static String triggerHprofDump(String optionalFileNameBase, boolean checkWriteAccess,
            boolean compressed, boolean minimal) {
        if (checkWriteAccess == false) {
            optionalFileNameBase = null;
        } else {
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(optionalFileNameBase, "rw");
                randomAccessFile.setLength(1);
                randomAccessFile.close();
                new File(optionalFileNameBase).delete();
            } catch (Throwable t) {
                optionalFileNameBase = null;
            }
        }
        return triggerHprofDump(StderrLogSink.INSTANCE, optionalFileNameBase, compressed, minimal);
    }


    /**
     * A null base becomes a new temp file with prefix "jdm" in the agent temp dir, whose suffix
     * depends on minimal. Otherwise the path is made absolute. Returns the action's result, or
     * null after printing the stack trace of an IOException.
     */
    public static String triggerHprofDump(final LogSink logSink, String optionalFileNameBase,
            boolean compressed, boolean minimal) {
        try {
            if (optionalFileNameBase == null) {
                File file = File.createTempFile("jdm", HprofHeapdumpAction.getTempSuffix(minimal), AgentEnvironment.getTempDir());
                optionalFileNameBase = file.getAbsolutePath();
            } else {
                optionalFileNameBase = new File(optionalFileNameBase).getAbsolutePath();
            }
            return HprofHeapdumpAction.triggerHprofDump(logSink, optionalFileNameBase, compressed, false, minimal);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * May return null for an unknown name, which getContext handles.
     */
    static ProbeContext2 getProbeContext(String probeName) {
        return ProbeHandler.getJavaCollector().getProbeContext(probeName);
    }

    private static String agentPath;

    /**
     * Lazily cached from the native side. A non-null value set through setAgentPath skips the
     * native lookup entirely.
     */
    public static String getAgentPath() {
        if (agentPath == null) {
            agentPath = getAgentPath0();
        }
        return agentPath;
    }

    public static void setAgentPath(String path) {
        agentPath = path;
    }

    /**
     * Steps run in a fixed order inside one try block. A throwable from any step prints its stack
     * trace and skips the remaining steps, but class loading still succeeds.
     */
    private static void initStatic() {
        try {
            System.setProperty("jna.profiler.prefix", "__ejt_nmp_");

            AllocationCallee.init();
            addRmiExports();

            ProbeRegistry.initialize();
            initVmIdentifier();

            LockManager.prepare();
            // false publishes the full property set: loaded, protocol, port and offline.
            registerAgentProperty(false);
            checkDangerousVMParameters();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * nextLong can return 0, which is also the "unset" marker, so the loop draws again. Once the
     * id is non-zero, later calls leave it unchanged.
     */
    public static void initVmIdentifier() {
        SecureRandom random = new SecureRandom();
        while (instanceId == 0) {
            instanceId = random.nextLong();
        }
    }

    public static void initFromController() {
    }

    private static Object connectedBuffer;

    /**
     * Synchronized, so concurrent callers cannot interleave the startup steps. Failures in the
     * startup helper or MBean init are swallowed so that timing warm-up and the sampler still run.
     */
    public static synchronized void vmInit(boolean calledFromAttach) {
        InterceptionCallee.setInterceptionRecording(true);
        ProbeCallee.setProbeRecording(true);
        try {
            AgentStartupHelper.init(calledFromAttach);
        } catch (Throwable e) {
            // ignored
        }

        if (calledFromAttach) {
            try {
                MBeanManager.init();
            } catch (Throwable t) {
                // ignored
            }
        }

        // Timing warm-up runs in both modes; the sampler is started here only in attach mode.
        initTiming();
        if (calledFromAttach) {
            startSampler();
            System.err.println("ZendeNo> Attach mode initialized");
        }
    }

    public static void startSampler() {
        // Each call creates and starts a new sampler thread, so calling it twice starts two
        // threads.
        Sampler sampler = new Sampler(SAMPLER_THREAD_NAME);
        sampler.start();
    }

    public static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";

    /**
     * The buffer is resolved only while connectedBuffer is null; after that each call rewrites it
     * in place. Errors are reported only when zendeno.debugAgentMonitor is true.
     */
    public static void registerConnectionAgentProperty(boolean connected) {
        boolean isDebug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            boolean bufferSet = false;
            // The buffer is resolved once. It is either taken from the static connectedBuffer
            // field of the class named by zendeno.connectedBufferClass, or newly published with
            // the current value.
            if (connectedBuffer == null) {
                String connectedBufferClass = System.getProperty(ZENDENO_CONNECTED_BUFFER_CLASS);
                if (connectedBufferClass != null) {
                    connectedBuffer = Class.forName(connectedBufferClass).getField("connectedBuffer").get(null);
                } else {
                    connectedBuffer = AgentPropertyPublisher.publishBuffer("zendeno.guiConnected", 3, 5, String.valueOf(connected), 10);
                    bufferSet = true;
                }
            }
            // A buffer just published already carries the value. Otherwise the text is written
            // from position 0 and followed by a zero byte. For example, "false" then "true" leaves
            // "true" followed by the terminator at index 4.
            if (!bufferSet) {
                // Whether taken from the configured class or published, the stored object must be
                // a ByteBuffer here; otherwise the cast throws and ends up in the catch below.
                ByteBuffer buffer = (ByteBuffer) connectedBuffer;
                buffer.position(0);
                buffer.put(String.valueOf(connected).getBytes());
                buffer.put((byte) 0);
            }
            if (isDebug) {
                System.err.println("Connection property published");
            }
        } catch (Throwable t) {
            if (isDebug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    public static Object getConnectedBuffer() {
        return connectedBuffer;
    }

    /**
     * With onlyGuiConnected true, only "zendeno.loaded" and the connection property are published.
     * If one of the protocol, port or offline publishes throws, the properties after it are
     * skipped and the failure is silent without the debug flag.
     */
    public static void registerAgentProperty(boolean onlyGuiConnected) {
        boolean isDebug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            // "zendeno.loaded" is attempted on its own, so a failure there does not prevent the
            // remaining properties.
            try {
                AgentPropertyPublisher.publish("zendeno.loaded", 1, 5, "true");
            } catch (Throwable t) {
                // ignored
            }
            if (!onlyGuiConnected) {
                AgentPropertyPublisher.publish("zendeno.protocol", 1, 5, String.valueOf(59));
                AgentPropertyPublisher.publish("zendeno.port", 1, 5, String.valueOf(getPort()));
                AgentPropertyPublisher.publish("zendeno.offline", 1, 5, String.valueOf(isOffline()));
            } else {
                registerConnectionAgentProperty(true);
            }
            if (isDebug) {
                System.err.println("Agent properties published");
            }
        } catch (Throwable t) {
            if (isDebug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    // Runs the filter enter/exit callbacks a few times before recording starts
    private static void initTiming() {
        for (int i = 0; i < 10; i++) {
            InstrumentationCallee.__ejt_filter_enterMethod((short) 1, (short) 0, (short) 0);
            InstrumentationCallee.__ejt_filter_exitMethod((short) 0, (short) 0);
        }
    }

    /**
     * Lazily built map from annotation class name to component type code.
     */
    private static Map<String, Integer> annotationClassNamesToType;

    /**
     * Returns the code of the first annotation on the class whose type name is in the map. For
     * example, a class annotated with javax.ejb.Stateless yields 7. It returns 0 when nothing
     * matches or when reading annotations throws.
     */
    public static int checkAnnotatedComponent(Class cls) {
        if (annotationClassNamesToType == null) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("javax.ejb.Stateful", 6);
            map.put("javax.ejb.Stateless", 7);
            map.put("javax.ejb.Singleton", 14);
            map.put("javax.ejb.MessageDriven", 8);
            map.put("javax.persistence.Entity", 9);
            annotationClassNamesToType = map;
        }
        try {
            for (int i = 0; i < cls.getAnnotations().length; i++) {
                Annotation annotation = cls.getAnnotations()[i];
                Integer type = annotationClassNamesToType.get(annotation.annotationType().getName());
                if (type != null && type > 0) {
                    return type;
                }
            }
        } catch (Throwable t) {
            // Ignore problems with annotations
        }
        return 0;
    }

    /**
     * Shared empty result, so callers can loop over the returned array without a null check.
     */
    private static final ProbeContext2[] EMPTY_ARRAY = new ProbeContext2[0];

    /**
     * "builtin.AllCustom" selects every context whose recorder is sample-only or ignores events;
     * the result may be empty. Any other name resolves to at most one context.
     */
    private static ProbeContext2[] getContext(String probeName, boolean selectedSitesOnly) {
        if ("builtin.AllCustom".equals(probeName)) {
            List<ProbeContext2> all = null;
            for (ProbeContext2 probeContext: ProbeHandler.getJavaCollector().allContexts) {
                PayloadRecorder payloadRecorder = probeContext.getPayloadRecorder();
                if (payloadRecorder.isSampleOnly() || payloadRecorder.isIgnoreEvents()) {
                    if (all == null) {
                        all = new ArrayList<ProbeContext2>();
                    }
                    all.add(probeContext);
                }
            }
            return all == null ? EMPTY_ARRAY : (ProbeContext2[]) all.toArray(new ProbeContext2[all.size()]);
        }
        ProbeContext2 singleProbeContext = getProbeContext(probeName);
        if (singleProbeContext == null) {
            // An unknown builtin probe always prints the visible probe names. For other names the
            // listing appears only when selectedSitesOnly is true and
            // zendeno.showProbeNameMessage is set.
            if (probeName.startsWith("builtin.")) {
                System.err.println("ZendeNo> Probe " + probeName + " not found.");
                System.err.println("ZendeNo> Available probes are: ");
                for (ProbeContext2 probeContext: ProbeHandler.getJavaCollector().allContexts) {
                    if (!probeContext.isHidden()) {
                        System.err.println("ZendeNo>   " + probeContext.getName());
                    }
                }
            } else {
                if (selectedSitesOnly && Boolean.getBoolean("zendeno.showProbeNameMessage")) {
                    System.err.println("ZendeNo> Probe " + probeName + " not found. Setting stored for probes that are added in the future.");
                    System.err.println("ZendeNo> Currently available probes are: ");
                    for (ProbeContext2 probeContext: ProbeHandler.getJavaCollector().allContexts) {
                        if (!probeContext.isHidden()) {
                            System.err.println("ZendeNo>   " + probeContext.getName());
                        }
                    }
                }
            }
            return EMPTY_ARRAY;
        }
        return new ProbeContext2[] {singleProbeContext};
    }
    
    /**
     * getContext is called with true here, so the not-found listing for non-builtin names depends
     * only on the system property. Defaults are stored when no context matches or for AllCustom,
     * and the tracking is then applied to each context found.
     */
    public static void setProbeTracking(String probeName, TrackingInfo trackingInfo,
            boolean selectedSitesOnly, boolean checkExistingProbes) {
        ProbeContext2[] contexts = getContext(probeName, true);
        if (isUpdateDefault(contexts, probeName)) {
            ProbeDefaults.INSTANCE.storeTracking(probeName, trackingInfo, selectedSitesOnly, checkExistingProbes);
        }
        for (ProbeContext2 context: contexts) {
            PayloadRecorder payloadRecorder = context.getPayloadRecorder();
            payloadRecorder.trackObject(trackingInfo, selectedSitesOnly, checkExistingProbes);
        }
    }

    /**
     * Only the first element of allowedThreads is used; a null or empty array counts as false.
     * Each context gets the current native thread managers, and the stored default is marked with
     * true.
     */
    public static void setProbeRecording(String name, boolean startIntervalRecording,
            boolean stopIntervalRecording, boolean[] allowedThreads, boolean checkExistingSites) {
        ProbeContext2[] contexts = getContext(name, true);
        if (isUpdateDefault(contexts, name)) {
            ProbeDefaults.INSTANCE.storeRecording(name, startIntervalRecording, stopIntervalRecording, true);
        }
        for (ProbeContext2 context: contexts) {
            setProbeRecording(startIntervalRecording, stopIntervalRecording, allowedThreads != null && allowedThreads.length > 0 ? allowedThreads[0] : false, checkExistingSites, context, getJavaThreadManagers0());
        }
    }

    static void startProbeRecordingProfile() {
        ProbeDefaults.INSTANCE.startRecordingProfile();
    }

    /**
     * Internal variant that passes false to getContext, so unknown non-builtin names print
     * nothing. It stores the default marked false and never checks existing sites.
     */
    static void setProbeRecording(String name, boolean startIntervalRecording,
            boolean stopIntervalRecording, boolean allowedThreads, ZendeNoThreadManager[] threadManagers) {
        ProbeContext2[] contexts = getContext(name, false);
        if (isUpdateDefault(contexts, name)) {
            ProbeDefaults.INSTANCE.storeRecording(name, startIntervalRecording, stopIntervalRecording, false);
        }
        for (ProbeContext2 context: contexts) {
            setProbeRecording(startIntervalRecording, stopIntervalRecording, allowedThreads, false, context, threadManagers);
        }
    }
    
    /**
     * An unknown name such as "my.probe" gives length 0 and returns true. "builtin.AllCustom"
     * returns true even when it matched several contexts. A single known probe returns false.
     */
    private static boolean isUpdateDefault(ProbeContext2[] contexts, String name) {
        return contexts.length == 0 || "builtin.AllCustom".equals(name);
    }
    
    /**
     * A null context is ignored. When a context that is not recording is started, payload probes
     * first have their payload cleared and the descriptor transfer is reset before the recorder is
     * updated.
     */
    private static void setProbeRecording(boolean startIntervalRecording,
            boolean stopIntervalRecording, boolean allowedThreads, boolean checkExistingSites, ProbeContext2 context, ZendeNoThreadManager[] threadManagers) {
        if (context != null) {
            if (!context.isRecording() && startIntervalRecording) {
                if (context.getProbe() != null && context.getProbe().isPayload()) {
                    ProbeHandler.clearPayload(context.getProbeId());
                }
                ProbeHandler.resetDescriptorTransfer();
            }
            PayloadRecorder payloadRecorder = context.getPayloadRecorder();
            payloadRecorder.setRecording2(startIntervalRecording, stopIntervalRecording, allowedThreads, checkExistingSites, threadManagers);
        }
    }

    static void registerClassLoad(Class cls, ClassLoader classLoader) {
        ClassLoaderProbe.getInstance().recordClassLoad(cls, classLoader);
    }

    public static void addRmiExports() {
        try {
            // Both RMI transport packages are exported using the Connection class. Failures, such
            // as the class being absent, are silent unless zendeno.debugModules is true.
            Class connectionClass = Class.forName("sun.rmi.transport.Connection");
            HeapDumper.getInstance().addExports(connectionClass, "sun.rmi.transport");
            HeapDumper.getInstance().addExports(connectionClass, "sun.rmi.transport.tcp");
        } catch (Throwable t) {
            if (Boolean.getBoolean("zendeno.debugModules")) {
                t.printStackTrace();
            }
        }
    }

    /**
     * True only when the native side reports JVMTI 1.1 and the vendor string, compared in lower
     * case, does not contain "ibm". A missing vendor property counts as an empty string.
     */
    public static boolean isConfigUpdatable() {
        return isJvmti11() && System.getProperty("java.vm.vendor", "").toLowerCase().contains("ibm") == false;
    }

    private Agent() {
    }
}
