/*
 * Links a native profiling agent to its Java side through one static class with native entry
 * points and plain static helpers. Unless the zendeno.noload property is true, class
 * initialization draws a nonzero random VM id, starts a trigger initializer thread when a startup
 * config exists, and publishes perf counters describing the agent. vmInit and detachForZendeNo
 * then switch on interception and probe recording, run the timing warm-up and start the sampler
 * thread, and registerMBean exposes a controller over JMX. Probe recording calls resolve a probe
 * name to contexts through the Java collector and then set each context's recorder state. CPU and
 * allocation recording share the call-tree switch, which is turned off only when both are off.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.InstrumentationTargetFactory;
import com.zendeno.agent.probe.hooks.ClassLoadProbe;
import com.zendeno.agent.gc.GCRecording;
import com.zendeno.agent.probe.FilterSpecParser;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.interceptor.ConcurrencyProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.util.AgentConfig;
import com.zendeno.agent.util.NativeStringCodec;
import com.zendeno.api.agent.mbean.RemoteController;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.rmi.registry.LocateRegistry;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jdk.internal.agent.ConnectorAddressLink;
import jdk.internal.perf.Perf;
import sun.management.counter.Units;

/**
 * Every member is static and the constructor is private, so this class only groups static state
 * together with native and Java entry points.
 */
public class Agent {

    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";
    private static final String ZENDENO_CONNECTED_BUFFER_CLASS = "zendeno.connectedBufferClass";

    /**
     * Random and nonzero once initStatic has run; it stays 0 when zendeno.noload skips static
     * initialization.
     */
    public static long vmIdentifier;
    /**
     * Read by setAllocRecording, so switching off allocation recording keeps call trees on while
     * CPU recording is still on.
     */
    private static boolean cpuRecording = false;
    /**
     * A single controller instance, registered once by registerMBean under a fixed object name.
     */
    private static RemoteController controller = new RemoteController();
    /**
     * Resolved on first use by registerConnectionAgentProperty and cast to ByteBuffer on later
     * calls.
     */
    private static Object connectedBuffer;
    /**
     * Built lazily by checkAnnotatedComponent. It maps annotation class names to component type
     * codes.
     */
    private static Map annotationClassNamesToType;
    public static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";
    /**
     * The current batch of tracking ids for setTracking; null between batches.
     */
    private static List trackingIds;
    /**
     * Lets getScriptDir register the delete-on-exit cleanup only once per distinct directory.
     */
    private static File lastScriptDir;
    /**
     * Caches the native result; a null result is looked up again on the next call.
     */
    private static String agentPath;

    /** Port of the agent's own JMX server; 0 (the default) starts none. */
    static final int JMX_SERVER_PORT = Integer.getInteger("zendeno.jmxServerPort", 0).intValue();
    /** Password file for the agent's own JMX server, empty for none. */
    static final String JMX_PASSWORD_FILE = System.getProperty("zendeno.jmxPasswordFile", "");
    /** Delay of the MBean registration; 0 registers it in vmInit. */
    public static final int MBEAN_DELAY = Integer.getInteger("zendeno.mBeanDelay", 10).intValue();

    static {
        // Boolean.getBoolean is true only for the text "true", ignoring case, so any other value
        // still runs initStatic.
        if (!Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) {
            initStatic();
        }
    }

    public static long getVmIdentifier() {
        return vmIdentifier;
    }

    public static native void registerComponentType(Class type, String requestPath, int requestSession);

    public static native void registerDisplayName(Class displayTarget, String methodName, String signature, int source);

    static native void addBookmark(String text);

    public native static void writeData(long id, byte[] buffer, int start, int stop);
    public static native void setConfigModification(String key, String value);
    public static native void setThreadTracking(boolean on);
    public static native void setVirtualThreadTracking(boolean on);
    public static native boolean setHasShutdownActions(boolean hasShutdownActions);
    public static native void setExceptionRecording(boolean on);
    public static native void updateExceptionConfig(boolean on);
    public static native boolean hasStartupConfig();
    public static native void retransformClasses(String[] classNames);
    private static native String getAgentPath0();

    /**
     * The native lookup is cached.
     */
    public static String getAgentPath() {
        // The cache is keyed on null, so a native result of null is not kept and triggers the
        // native lookup again on the next call.
        if (agentPath == null) {
            agentPath = getAgentPath0();
        }
        return agentPath;
    }

    public static void setOverrideThreadStatus(int status) {
        setOverrideThreadStatus0(status);
    }

    public static void resetOverrideThreadStatus() {
        resetOverrideThreadStatus0();
    }

    public static void updateVmStartTime() {
        updateVmStartTime0();
        // Runs after the native start time has been updated, so ProbeHandler's cached start time
        // is reset against the new value.
        ProbeHandler.startTimeNanos = -1;
    }

    static void updateConfig() {
        // TriggerManager is updated first, and its result becomes the input of the probe config
        // update.
        ProbeHandler.updateProbeConfig(TriggerManager.updateConfig());
    }

    /**
     * Registers a trigger or custom probe under the name "custom.N"; a probe whose meta data was
     * seen before keeps its earlier name and payload id. Contexts without meta data are ignored.
     */
    public static void registerTriggerProbe(ProbeInterceptorContext context) {
        MetaDataImpl metaData = context.getMetaData();
        if (metaData == null) {
            return;
        }
        // Hotspot annotation is switched on before any lookup, so it also applies to contexts that
        // are ignored for payloads.
        context.setAnnotateHotspots(true);
        // Lookup uses MetaDataImpl equality, so equal meta data seen again reuses its name and
        // payload id. For example, the first payload probe gets custom.1 with payload id 1, and a
        // later non-payload probe gets custom.2 with payload id 0.
        TriggerIdentifier triggerIdentifier = (TriggerIdentifier) metaDataToTriggerIdentifier.get(metaData);
        if (triggerIdentifier == null) {
            triggerIdentifier = new TriggerIdentifier();
            if (metaData.isPayload()) {
                triggerIdentifier.payloadId = nextPayloadId++;
            }
            triggerIdentifier.name = "custom." + nextTriggerProbeNameIndex++;
            metaDataToTriggerIdentifier.put(metaData, triggerIdentifier);
        }
        // Non-payload identifiers keep payloadId 0, so no payload limit is set for them.
        if (triggerIdentifier.payloadId > 0) {
            context.setPayloadLimit(triggerIdentifier.payloadId);
        }
        // A later probe registered under the same name replaces the earlier context in the
        // collector's map.
        AnnotationHandler.getJavaCollector().nameToProbeContext.put(triggerIdentifier.name, context);
        context.startRecording();
    }

    /**
     * Shared by every registerTriggerProbe call. Entries are never removed, so each distinct meta
     * data keeps its name for the life of the class.
     */
    private static Map metaDataToTriggerIdentifier = new HashMap();
    /**
     * Payload ids and name indexes both start at 1 and are assigned in registration order. A
     * payload id of 0 therefore means "no payload".
     */
    private static int nextPayloadId = 1;
    private static int nextTriggerProbeNameIndex = 1;

    /**
     * Pairs the generated custom.N probe name with its payload id (0 for non-payload probes).
     */
    private static class TriggerIdentifier {
        String name;
        int payloadId;
    }

    public static void resetProbeIds() {
        // Trigger probes get their ids again from the start. Custom provider probes keep
        // theirs, because the first trigger probe id was fixed after they were registered.
        InstrumentationTargetFactory.reset();
    }

    static void registerMBean() {
        try {
            // When the standard jmxremote port property is set, the controller goes into the
            // platform server and no separate connector is started.
            boolean jmxServerSetUp = System.getProperty("com.sun.management.jmxremote.port") != null;
            // Example: zendeno.jmxServerPort=9999 with no jmxremote port gives a private server
            // named "zendeno" and an RMI connector on port 9999. Port 0 or a set jmxremote port
            // gives the platform server only.
            boolean createUniqueServer = JMX_SERVER_PORT > 0 && !jmxServerSetUp;

            MBeanServer server = createUniqueServer ? MBeanServerFactory.createMBeanServer("zendeno") : ManagementFactory.getPlatformMBeanServer();

            ObjectName objectName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
            // Registration happens before any connector starts, so the MBean is present once a
            // client can connect.
            server.registerMBean(controller, objectName);
            if (createUniqueServer) {
                Map environment = new HashMap();
                if (JMX_PASSWORD_FILE.length() > 0) {
                    File passwordFile = new File(JMX_PASSWORD_FILE);
                    // A path that is not a readable regular file only prints a warning, and the
                    // server then starts with an empty environment, that is, without a password
                    // file.
                    if (!passwordFile.isFile() || !passwordFile.canRead()) {
                        System.err.println("ZendeNo> WARNING: JMX password file " + passwordFile.getPath() + " cannot be found.");
                    }
                    else {
                        environment.put("jmx.remote.x.password.file", JMX_PASSWORD_FILE);
                    }
                } else {
                    System.err.println("ZendeNo> WARNING: No authentication for JMX server specified.");
                    System.err.println("ZendeNo> Pass -Djprofiler.jmxPasswordFile=[file] to set up authentication");
                }
                JMXConnectorServer jmxConnectorServer;
                try {
                    // The first attempt expects an RMI registry already listening on the port. On
                    // any failure a registry is created on that port and the start is tried once
                    // more. A second failure goes to the outer catch, which stays silent unless
                    // zendeno.showMBeanErrors is true.
                    jmxConnectorServer = startMBeanServer(server, environment);
                } catch (Throwable t) {
                    LocateRegistry.createRegistry(JMX_SERVER_PORT);
                    jmxConnectorServer = startMBeanServer(server, environment);
                }
                // The address is published only after a successful start. A failed second attempt
                // skips both this message and the publishing.
                System.err.println("ZendeNo> JMX server started, use jpcontroller to connect");
                publishConnectorAddress(jmxConnectorServer);
            }
        }
        catch (Exception e) {
            if (Boolean.getBoolean("zendeno.showMBeanErrors")) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each id is boxed as an Integer and added to the list.
     */
    static void setTracking(int trackingId) {
        // IDs collect in a lazily created list. A trackingId of -1 hands the list to the
        // concurrency probe as its enabled features and drops it, so the next ID starts a new batch. A -1 with no prior IDs releases an
        // empty list.
        if (trackingIds == null) {
            trackingIds = new ArrayList();
        }
        // -1 ends the batch and hands the collected IDs over
        if (trackingId == -1) {
            ConcurrencyProbe.getInstance().setEnabledFeatures(trackingIds);
            trackingIds = null;
        }
        else {
            trackingIds.add(trackingId);
        }
    }

    private static JMXConnectorServer startMBeanServer(MBeanServer server, Map environment) throws IOException {
        JMXConnectorServer jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + JMX_SERVER_PORT + "/jmxrmi"),
                environment, server);
        jmxConnectorServer.start();
        return jmxConnectorServer;
    }

    /**
     * Failures are swallowed, so a started JMX server keeps running even if its address cannot be
     * exported.
     */
    private static void publishConnectorAddress(JMXConnectorServer jmxConnectorServer) {
        try {
            ConnectorAddressLink.export(jmxConnectorServer.getAddress().toString());
        }
        catch (Exception ignored) {}
    }

    static long getAvailablePermGen() {
        return Sampler.getAvailablePermGen();
    }

    private static native void detachForZendeNo0();
    private static native void updateVmStartTime0();
    private static native void setOverrideThreadStatus0(int status);
    private static native void resetOverrideThreadStatus0();
    static native void runDetachComm0(Object commThread, int protocolVersion);
    static native void runOfflineComm0(Object commThread, int protocolVersion);

    /**
     * Starts a communication thread that is able to communicate with an agent in offline mode.
     */
    public static void startOfflineListener(int protocolVersion) {
        // Each call starts a new thread under the shared communication thread name; earlier
        // threads are not checked.
        new OfflineCommThread(COMM_THREAD_NAME, protocolVersion).start();
    }

    /**
     * Enabling turns call trees on only when monitored. Disabling turns them off only when CPU
     * recording is off. The returned call-tree state lets the caller see the combined result.
     */
    static boolean setAllocRecording(boolean newValue, boolean monitored) {
        // The allocation flag is set before the call-tree decision, so the isAllocRecording check
        // in setCpuRecording sees the new value.
        InstrumentationCallee.setAllocRecording(newValue);
        if (newValue) {
            if (monitored) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
        } else {
            if (!cpuRecording) {
                InstrumentationCallee.setCallTreeRecording(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    static boolean setCpuRecording(boolean newValue, boolean monitored) {
        boolean oldValue = cpuRecording;
        // The previous value is kept, so the descriptor transfer reset below happens only on an
        // off-to-on change.
        cpuRecording = newValue;
        if (newValue) {
            if (monitored) {
                if (!oldValue) {
                    // Example: CPU off, then setCpuRecording(true, true) resets descriptors; a
                    // repeated call with true does not reset them again.
                    ProbeHandler.resetDescriptorTransfer();
                }
                InstrumentationCallee.setCallTreeRecording(true);
            }
        } else {
            // Call trees stay on while allocation recording still needs them.
            if (!InstrumentationCallee.isAllocRecording()) {
                InstrumentationCallee.setCallTreeRecording(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    /**
     * return true if CPU call tree recording is enabled
     */
    public static boolean isCpuRecording() {
        return cpuRecording;
    }

    public static String triggerHprofDump(String prefix, boolean onlyReachable, boolean compress) {
        // The argument named prefix is passed on as the file name, and "ZendeNo> " becomes the
        // log prefix.
        return triggerHprofDump("ZendeNo> ", prefix, onlyReachable, compress);
    }

    public static String triggerHprofDump(String prefix, String fileName, boolean onlyReachable, boolean compress) {
        try {
            if (fileName == null) {
                // A null file name gives a new temp file starting with "jdm" whose suffix depends
                // on compress. A non-null name is made absolute against the working directory.
                fileName = File.createTempFile("jdm", HprofHeapdumpAction.getTempSuffix(compress)).getAbsolutePath();
            } else {
                fileName = new File(fileName).getAbsolutePath();
            }
            // The fourth argument is always false on this path.
            return HprofHeapdumpAction.triggerHprofDump(prefix, fileName, onlyReachable, false, compress);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static ProbeContext getProbeContext(String description) {
        return ProbeHandler.getJavaCollector().getProbeContext(description);
    }

    public static File getScriptDir() {
        // A null or empty native result means no script directory, and null is returned.
        byte[] result = getScriptDirName();
        if (result != null && result.length > 0) {
            // the first byte is a clean flag, the rest is the encoded directory name
            boolean clean = result[0] == 1;
            // Example: bytes {1, e1..en} decode e1..en as the name with clean set; a first byte of
            // 0 gives the same name without cleanup.
            final File scriptDir = new File(NativeStringCodec.decodeString(result, 1, result.length - 1));
            // The same directory returned again skips the cleanup registration, because
            // lastScriptDir matches.
            if (!scriptDir.equals(lastScriptDir)) {
                if (clean) {
                    AgentConfig.deleteOnExitQuietly(scriptDir);
                    // Only direct children are registered. listFiles returns null when the
                    // directory does not exist yet, and then only the directory itself is
                    // registered.
                    File[] children = scriptDir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            AgentConfig.deleteOnExitQuietly(child);
                        }
                    }
                }
                lastScriptDir = scriptDir;
            }
            return scriptDir;
        }
        return null;
    }

    private static native int getPort();
    private static native boolean isOffline();
    private static native byte[] getScriptDirName();

    /**
     * static initialization of the agent.
     */
    private static void initStatic() {
        try {
            // Lock preparation and target factory initialization run before anything that could
            // start threads.
            LockManager.prepare();
            InstrumentationTargetFactory.initialize();
            SecureRandom random = new SecureRandom();
            // Drawing again until the value is nonzero keeps 0 free to mean "not initialized".
            while (vmIdentifier == 0) {
                vmIdentifier = random.nextLong();
            }
            if (hasConfig()) {
                new TriggerInitThread("_zendeno_trigger_initializer").start();
            }
            // Passing false publishes the online set of perf counters: protocol, port and the
            // offline flag.
            registerAgentProperty(false);
            checkDangerousVMParameters();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void checkDangerousVMParameters() {
        List dangerousVMParameters = GcFlagsSource.getInstance().getGcFlags();
        // The check only warns; profiling continues with the listed GC flags.
        if (dangerousVMParameters.size() > 0) {
            System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " + dangerousVMParameters);
            System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations");
        }
    }

    private static native boolean hasConfig();

    static void initAttach() {
        // Attach mode runs the same initialization as a normal VM start, including the conditional
        // MBean registration.
        vmInit();
        System.err.println("ZendeNo> Attach mode initialized");
    }

    public static void initFromController() {

    }

    /**
     * Synchronized on the Agent class, so concurrent calls run the steps one at a time, though
     * each call still starts its own sampler.
     */
    public synchronized static void vmInit() {
        // switch on interception and probe recording
        InterceptionCallee.setInterceptionRecording(true);
        ProbeCallee.setProbeRecording(true);
        // if the MBean delay is 0, register the MBean right away
        if (MBEAN_DELAY == 0) {
            registerMBean();
        }
        // The timing warm-up runs before the sampler thread starts.
        initTiming();
        // start sampling thread
        startSampler(false);
    }

    public static native void setStoreThreadManagers(boolean store);
    public static native boolean hasHeapDump();
    public static native void setClassProbeRecording(boolean enable);

    /**
     * Starts the communication thread that is able to re-establish a communication with a detached agent.
     */
    public static void runDetachComm(int protocolVersion) {
        try {
            // publish the ZendeNo port in the performance monitoring library
            Perf.getPerf().createString("zendeno.port", 1, Units.STRING.intValue(), String.valueOf(protocolVersion));
            registerConnectionAgentProperty(false);
        }
        catch (Throwable t) {}
        new DetachCommThread(COMM_THREAD_NAME, protocolVersion).start();
    }

    public static native ZendeNoThreadManager[] getJavaThreadManagers0();

    public static void detachForZendeNo() {
        // The native detach runs first. The remaining steps repeat the vmInit start-up without
        // MBean registration, then also re-enable the public controller and thread manager
        // storage.
        detachForZendeNo0();
        ControllerImpl.setPublicControllerDisabled(false);
        InstrumentationTargetFactory.initialize();
        checkDangerousVMParameters();
        InterceptionCallee.setInterceptionRecording(true);
        ProbeCallee.setProbeRecording(true);
        initTiming();
        startSampler(false);
        setStoreThreadManagers(true);
    }

    public static native void setThreadName(Thread thread, String name);

    public static native void enterExceptionalMethod();

    public static native void runnableSleep(int millis);

    public static void startSampler(boolean offline) {
        new Sampler(SAMPLER_THREAD_NAME, offline).start();
    }

    public static void registerConnectionAgentProperty(boolean enable) {
        boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            boolean firstRegister = false;
            // The buffer is resolved once. It comes either from the static connectedBuffer field
            // of the class named by zendeno.connectedBufferClass, which must hold a ByteBuffer,
            // or from a new perf string.
            if (connectedBuffer == null) {
                String bufferClass = System.getProperty(ZENDENO_CONNECTED_BUFFER_CLASS);
                // When the property names a class, its public static connectedBuffer field is read
                // by reflection and must hold a ByteBuffer, or the later cast fails into the
                // catch.
                if (bufferClass != null) {
                    connectedBuffer = Class.forName(bufferClass).getField("connectedBuffer").get(null);
                } else {
                    // A newly created perf string already holds the initial value, so
                    // firstRegister skips the write below.
                    connectedBuffer = Perf.getPerf().createString("zendeno.guiConnected", 3,
                            Units.STRING.intValue(), String.valueOf(enable), 10);
                    firstRegister = true;
                }
            }
            if (!firstRegister) {
                ByteBuffer buffer = (ByteBuffer) connectedBuffer;
                // The value is written from position 0 and ended with a 0 byte. "false" plus the
                // terminator takes 6 bytes, which fits in the 10 given at creation.
                buffer.position(0);
                buffer.put(String.valueOf(enable).getBytes());
                buffer.put((byte) 0);
            }
            if (debug) {
                System.err.println("Connection property published");
            }
        }
        catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    public static void registerAgentProperty(boolean offline) {
        boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            Perf perf = Perf.getPerf();
            // Creating the loaded marker has its own try, so a failure there does not stop the
            // remaining entries.
            try {
                perf.createString("zendeno.loaded", 1, Units.STRING.intValue(), "true");
            } catch (Throwable t) {
                // ignore
            }
            if (!offline) {
                // The protocol entry is the fixed number 38 as text, and the port and offline
                // entries come from the native side.
                perf.createString("zendeno.protocol", 1, Units.STRING.intValue(), String.valueOf(38));
                perf.createString("zendeno.port", 1, Units.STRING.intValue(), String.valueOf(getPort()));
                perf.createString("zendeno.offline", 1, Units.STRING.intValue(), String.valueOf(isOffline()));
            } else {
                // Offline mode writes the offline entry as the text "false", adds a marker entry
                // with value "true", and marks the connection as present.
                perf.createString("zendeno.offline", 1, Units.STRING.intValue(), "false");
                perf.createString("perfino", 1, Units.STRING.intValue(), "true");
                registerConnectionAgentProperty(true);
            }
            if (debug) {
                System.err.println("Agent properties published");
            }
        }
        catch (Throwable t) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    private static void initTiming() {
        // Ten balanced enter/exit pairs with fixed ids go through the instrumentation callbacks,
        // so each enter is closed by an exit and no call stays open.
        for (int n = 0; n < 10; ++n) {
            InstrumentationCallee.__ejt_filter_enterMethod((short) 1, (short) 0, (short) 0);
            InstrumentationCallee.__ejt_filter_exitMethod((short) 0, (short) 0);
        }
    }

    public static native void retransform(Class targetClass);

    public static native int getConfig(Object[] config);

    public static native long getCounter();

    public static native long getVmStartTime();

    public static native boolean isJvmti11();

    public static boolean isConfigUpdatable() {
        // Updating needs JVMTI 1.1 support, and any VM vendor string that contains the lowercase
        // marker after lowercasing is excluded.
        return isJvmti11() && System.getProperty("java.vm.vendor", "").toLowerCase().contains("ibm") == false;
    }

    public static native void registerThreadStart(Object thread);

    /**
     * Registers a thread start together with the runnable and the call site that started it; a
     * call site id of 0 and a null string mean no call site.
     */
    public static native void registerThreadStart(Thread thread, Object runnable, int callSiteId, String callSiteString);

    /**
     * Marks the current thread as an ignored virtual thread, or clears the mark.
     */
    public static native void setIgnoredVThread(boolean ignored);

    public static native long getTag(Object object);

    public static int checkAnnotatedComponent(Class type) {
        // The map is built in a local variable and stored in the field only when complete, so a
        // caller that sees a non-null field sees all five entries.
        if (annotationClassNamesToType == null) {
            Map annotationClassNamesToType = new HashMap();
            annotationClassNamesToType.put("javax.ejb.Stateful", 6);
            annotationClassNamesToType.put("javax.ejb.Stateless", 7);
            annotationClassNamesToType.put("javax.ejb.Singleton", 14);
            annotationClassNamesToType.put("javax.ejb.MessageDriven", 8);
            annotationClassNamesToType.put("javax.persistence.Entity", 9);
            Agent.annotationClassNamesToType = annotationClassNamesToType;
        }
        try {
            // Annotations are checked in the order getAnnotations returns them, and the first one
            // with a mapped type wins. Example: a class annotated javax.ejb.Stateless returns 7.
            for (int i = 0; i < type.getAnnotations().length; i++) {
                Annotation annotation = type.getAnnotations()[i];
                Integer componentType = (Integer) annotationClassNamesToType.get(annotation.annotationType().getName());
                if (componentType != null && componentType > 0) {
                    return componentType;
                }
            }
            return 0;
        }
        catch (Throwable t) {
            return 0;
        }
    }

    /**
     * On an unknown name it prints every non-suppressed probe name and returns null, which the
     * callers take as "do nothing".
     */
    private static ProbeContext getContextOrDisplayError(String probeName) {
        ProbeContext interceptorContext = getProbeContext(probeName);
        if (interceptorContext == null) {
            System.err.println("ZendeNo> Probe " + probeName + " not found.");
            System.err.println("ZendeNo> Available probes are: ");
            for (Iterator it = Arrays.asList(ProbeHandler.getJavaCollector().allContexts).iterator(); it.hasNext();) {
                ProbeContext context = (ProbeContext) it.next();
                if (context.isSuppressed()) continue;
                System.err.println("ZendeNo>   " + context.getName());
            }
        }
        return interceptorContext;
    }

    public static void setProbeTracking(String probeName, TrackingInfo trackingInfo, boolean tracking, boolean consecutive) {
        ProbeContext context = getContextOrDisplayError(probeName);
        if (context != null) {
            context.getEventRecorder().trackObject(trackingInfo, tracking, consecutive);
        }
    }

    public static void setProbeRecording(String probeName, boolean enabled, boolean tracking, boolean stackTraces) {
        // The stackTraces argument is passed into the exitTime position of the five-argument
        // overload.
        setProbeRecording(enabled, tracking, stackTraces, getContextOrDisplayError(probeName), getJavaThreadManagers0());
    }

    /**
     * The index is turned into a name and then resolved by name, so an unknown index prints the
     * available probes.
     */
    static void setProbeRecording(int probeIndex, boolean enabled, boolean tracking, ZendeNoThreadManager[] localThreadManagers) {
        setProbeRecording(enabled, tracking, false, getContextOrDisplayError(AgentConfig.probeNameForId(probeIndex)), localThreadManagers);
    }

    /**
     * Offline is always false here. The thread managers are narrowed to platform managers before
     * being passed on.
     */
    private static void setProbeRecording(boolean enable, boolean tracking, boolean exitTime,
                                                 ProbeContext interceptorContext, ZendeNoThreadManager[] localThreadManagers) {
        if (interceptorContext != null) {
            // Only a disabled-to-enabled change clears a payload probe's buffer and resets
            // descriptor transfer; recording that is already on keeps its data.
            if (!interceptorContext.isEnabled() && enable) {
                if (interceptorContext.getMetaData() != null && interceptorContext.getMetaData().isPayload()) {
                    ProbeHandler.clearPayload(interceptorContext.getIndex());
                }
                ProbeHandler.resetDescriptorTransfer();
            }
            interceptorContext.getEventRecorder().setRecordingState(enable, tracking, exitTime, false, platforms(localThreadManagers));
        }
    }

    /**
     * The native side hands out the platform thread managers; a null array stays null.
     */
    private static ZendeNoThreadManager.Platform[] platforms(ZendeNoThreadManager[] threadManagers) {
        // Arrays.copyOf with a target type throws ArrayStoreException if any element is not a
        // Platform, so each native element must be a Platform or null.
        return threadManagers == null ? null
                : Arrays.copyOf(threadManagers, threadManagers.length, ZendeNoThreadManager.Platform[].class);
    }

    /**
     * Shared empty result for getContext, also used as the type template for toArray.
     */
    private static final ProbeContext[] EMPTY_ARRAY = new ProbeContext[0];

    private static ProbeContext[] getContext(String probeName, boolean printProbeError)
    {
        // This probe name selects every context whose recorder skips call trees or ignores
        // descriptors, rather than a single probe.
        if ("builtin.AllCustom".equals(probeName)) //NON-NLS
        {
            // collect all probes whose recorder skips call trees or ignores descriptors
            List probeContexts = null;
            EventRecorder eventRecorder;
            for (ProbeContext context : ProbeHandler.getJavaCollector().allContexts)
            {
                eventRecorder = context.getEventRecorder();
                if (eventRecorder.isSkipCallTrees() || eventRecorder.isIgnoreDescriptors())
                {
                    if (probeContexts == null)
                    {
                        probeContexts = new ArrayList();
                    }
                    probeContexts.add(context);
                }
            }
            // With no match the shared empty array is returned; otherwise toArray allocates a new
            // array of the list's size.
            return probeContexts == null ? EMPTY_ARRAY : (ProbeContext[])probeContexts.toArray(EMPTY_ARRAY);
        }

        ProbeContext context = getProbeContext(probeName);
        if (context == null)
        {
            // An unknown name starting with "builtin." is always reported. Other names are
            // reported only when printProbeError is set and zendeno.showProbeNameMessage is
            // "true".
            if (probeName.startsWith("builtin.")) //NON-NLS
            {
                System.err.println("ZendeNo> Probe " + probeName + " not found."); //NON-NLS
                System.err.println("ZendeNo> Available probes are: "); //NON-NLS
                for (ProbeContext contextTmp : ProbeHandler.getJavaCollector().allContexts)
                {
                    if (!contextTmp.isSuppressed())
                    {
                        System.err.println("ZendeNo>   " + contextTmp.getName()); //NON-NLS
                    }
                }
            }
            else if ((printProbeError) && (Boolean.getBoolean("zendeno.showProbeNameMessage")))
            {
                System.err.println("ZendeNo> Probe " + probeName
                        + " not found. Setting stored for probes that are added in the future."); //NON-NLS
                System.err.println("ZendeNo> Currently available probes are: "); //NON-NLS
                for (ProbeContext contextTmp : ProbeHandler.getJavaCollector().allContexts)
                {
                    if (!contextTmp.isSuppressed())
                    {
                        System.err.println("ZendeNo>   " + contextTmp.getName()); //NON-NLS
                    }
                }
            }
            // An unknown name yields an empty array, so callers loop zero times and
            // isUpdateDefault then stores the setting.
            return EMPTY_ARRAY;
        }
        return new ProbeContext[]{context};
    }

    public static void setProbeRecording(String probeName, boolean startRecording, boolean destructive, boolean[] startMonitor, boolean offline)
    {
        // The GC probe has no ProbeContext and is routed to GCRecording, where the offline flag
        // selects dynamic sending on stop.
        if ("builtin.GCProbe".equals(probeName))
        {
            setGCRecording(startRecording, offline);
        }
        else
        {
            ProbeContext[] probes = getContext(probeName, true);
            // Unknown names, which give an empty array, and the all-custom selector are stored as
            // defaults, so probes added later pick up this setting.
            if (isUpdateDefault(probes, probeName))
                FilterSpecParser.INSTANCE.storeRecording(probeName, startRecording, destructive, true);
            // Offline sampling needs a non-null, non-empty array whose first element is true; null
            // or empty means off.
            boolean enableOfflineSampling = startMonitor != null && startMonitor.length > 0 && startMonitor[0];
            for (ProbeContext probe : probes)
            {
                // The thread managers are fetched and converted again for each matched probe.
                setProbeRecording(startRecording, destructive, enableOfflineSampling, offline, probe, platforms(getJavaThreadManagers0()));
            }
        }
    }

    private static boolean isUpdateDefault(ProbeContext[] probes, String probeName)
    {
        return probes.length == 0 || "builtin.AllCustom".equals(probeName);
    }

    /**
     * Same first-enable handling as the five-argument overload, but the recording flags, the
     * offline flag and the converted platform managers are passed through as given.
     */
    private static void setProbeRecording(boolean record, boolean updatePayloadBuffer, boolean alternateThreadManager, boolean offline, ProbeContext currentContext, ZendeNoThreadManager.Platform[] pt)
    {
        if (currentContext != null)
        {
            // Only a disabled-to-enabled change clears the payload buffer of a payload probe and
            // resets descriptor transfer; re-enabling a running probe keeps its data.
            if (!currentContext.isEnabled() && record)
            {
                // first record
                if (currentContext.getMetaData() != null && currentContext.getMetaData().isPayload())
                {
                    ProbeHandler.clearPayload(currentContext.getIndex());
                }
                ProbeHandler.resetDescriptorTransfer();
            }
            currentContext.getEventRecorder().setRecordingState(record, updatePayloadBuffer, alternateThreadManager, offline, pt);
        }
    }

    private static void setGCRecording(boolean record, boolean sendOfflineDynamic)
    {
        if (record)
        {
            // The start value is the counter minus wall-clock microseconds. For example, a counter
            // of 5,000,000 at 2,000 ms gives 5,000,000 - 2,000,000 = 3,000,000.
            GCRecording.start(-(System.currentTimeMillis() * 1000L) + getCounter());
        }
        else
        {
            GCRecording.stop(sendOfflineDynamic);
        }
    }

    static void registerClassLoad(Class clazz, ClassLoader classLoader) {
        // Class load events go straight to the shared ClassLoadProbe instance.
        ClassLoadProbe.getInstance().recordClassLoad(clazz, classLoader);
    }

    private Agent() {}
}
