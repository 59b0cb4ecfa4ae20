/*
 * Holds the agent's static entry points. A static initializer registers the native methods and
 * runs one-time setup, but only when the class name contains "zendeno" and zendeno.noload is not
 * set; the other static methods then configure and control recording. CPU and allocation recording
 * share the call-tree, local-trackable and SplitDispatcher switches, so each setter turns them off
 * only when the other kind is not active. The previous CPU state is kept for finishCpuRecording.
 * Probe requests resolve a name to zero or more ProbeContext objects, store a default in
 * FilterSpecParser when none match or for builtin.AllCustom, and apply the change to each match.
 */
package com.zendeno.agent;

import com.zendeno.agent.session.ClassBytesRegistry;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.gc.GCRecording;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry2;
import com.zendeno.agent.probe.FilterSpecParser;
import com.zendeno.agent.probe.jdbc.ClassLoaderProbe;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.sampler.Sampler;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.JmxMBeanRegistrar;
import com.zendeno.agent.util.SystemProperties;
import com.zendeno.agent.util.logging.DefaultLogger;
import com.zendeno.agent.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class Agent
{
    /**
     * Evaluates to 9 * 65536 = 589824, which puts the version number in the upper 16 bits of the
     * int.
     */
    public static final int ASM_VERSION = 9 << 16; // ASM API version 9

    /**
     * Name given to the Sampler thread that startSampler creates.
     */
    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    /**
     * Name of the daemon thread that startOfflineListener starts.
     */
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

    /**
     * System property naming a class whose public static connectedBuffer field
     * registerConnectionAgentProperty reads instead of publishing its own buffer.
     */
    public static final String ZENDENO_CONNECTED_BUFFER_CLASS = "zendeno.connectedBufferClass";

    /**
     * Random nonzero identifier set by initVmIdentifier. The field is public and non-final, and
     * initVmIdentifier keeps any value that is already nonzero.
     */
    public static long instanceId;
    /**
     * Written only by setCpuRecording. setAllocRecording reads it so that turning allocation
     * recording off leaves the shared switches on while CPU recording runs.
     */
    private static boolean cpuRecording = false;
    /**
     * Holds the value cpuRecording had before the last setCpuRecording call. finishCpuRecording
     * uses it to reset descriptor transfer only when CPU recording was off before.
     */
    private static boolean previousCpuRecording = false;

    // when set, the agent is not initialized when this class is loaded
    public static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";

    /**
     * Resolved lazily by registerConnectionAgentProperty and typed as Object. The update path
     * casts it to ByteBuffer, and a failed cast is swallowed by that method's catch.
     */
    private static Object connectedBuffer;

    /**
     * Cache for getAgentPath. Null means native code has not been asked yet, and setAgentPath can
     * preset a value.
     */
    private static String agentPath;

    /**
     * Shared zero-length result of getContext, also passed to toArray as the type token.
     */
    private static final ProbeContext[] EMPTY_ARRAY = new ProbeContext[0];

    private Agent()
    {
    }

    static
    {
        // Initialization runs only while this class's name still contains "zendeno" and the
        // zendeno.noload system property is not "true". If either check fails, no natives are
        // registered and none of the initStatic steps happen.
        if (Agent.class.getName().contains("zendeno") && !Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD))
        {
            // initStatic catches and prints any Throwable itself, so a failing setup step does not
            // make loading this class fail.
            initStatic();
        }
    }

    /**
     * Called only from the daemon thread of startOfflineListener, with the Java collector from
     * ProbeHandler.
     */
    private static native void runOfflineComm0(Object collector, int port);

    public static native void registerComponentType(Class classForComponent, String className, int componentType);

    public static native void registerDisplayName(Class classForComponent, String className, String methodName, int displayNameIndex, boolean taggedComponent);

    static native void addBookmark(String name);

    public static native void setThreadName(Thread thread, String fullName);

    public static native boolean hasStartupConfig();

    public static native void retransformClasses(String[] classNames);

    public static native void runnableSleep(int i);

    public static native int getStoredDeadTreeCount();

    public static native long getCounter();

    /**
     * Takes the native thread manager pointer. The public wrappers below look it up on each call.
     */
    private static native void setOverrideThreadStatus0(long threadManagerPointer, int status);

    private static native void resetOverrideThreadStatus0(long threadManagerPointer);

    private static native boolean isOffline();

    private static native int getPort();

    private static native boolean isFullyRetransformable();

    public static native long getVmStartTime();

    public static native void registerThreadStart(Thread thread, Object lastIndexInBuffer, int threadSid, String sessionName);

    public static native long getTag(Object o, boolean createIfAbsent);

    public static native boolean hasHeapDump();

    public static native void setClassProbeRecording(boolean on);

    public static native ZendeNoThreadManager.Platform[] getJavaThreadManagers0();

    /**
     * Called only by getAgentPath, which caches the result.
     */
    private static native String getAgentPath0();

    public static native void setConfigModification(String key, String value);

    public static native void setThreadTracking(boolean on);

    public static native void setVirtualThreadTracking(boolean on);

    public static native void setIgnoredVThread(long threadId);

    public static native boolean setHasShutdownActions(boolean hasShutdownActions);

    public static native void setExceptionRecording(boolean on);

    public static native void updateExceptionConfig(boolean on);

    public static long getInstanceId()
    {
        return instanceId;
    }

    /**
     * Each call fetches the manager through ZendeNoThreadManager.getZendeNoThreadManager() and
     * passes its pointer to native code. resetOverrideThreadStatus takes the same path.
     */
    public static void setOverrideThreadStatus(int status)
    {
        setOverrideThreadStatus0(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, status);
    }

    public static void resetOverrideThreadStatus()
    {
        resetOverrideThreadStatus0(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
    }

    /**
     * Trigger shutdown actions run first. Nothing catches here, so if TriggerManager throws,
     * ControllerImpl's actions are skipped.
     */
    static void handleShutdownActions()
    {
        TriggerManager.handleShutdownActions();
        ControllerImpl.handleShutdownActions();
    }

    /**
     * Applies a session configuration in a fixed order. The class bytes are registered first, then
     * the session data is loaded into one XMLElement. That same element is passed to ProbeHandler
     * and then to Sampler.
     */
    static void updateConfig(int length, byte[] b, String sessionDescription, int[] transformerIndices, int[] introducedClassIds, Object[] bytes)
    {
        ClassBytesRegistry.register(bytes);

        XMLElement xmlElement = ClassInstantiator.loadSessionData(length, b, sessionDescription, transformerIndices, introducedClassIds);

        ProbeHandler.updateProbeConfig(xmlElement);
        Sampler.updateConfig(xmlElement);
    }

    static void initMBean()
    {
        JmxMBeanRegistrar.registerPlatformServerIfNeeded();
    }

    static void resumeRecording()
    {
        ClassInstantiator.flushRecordings();
    }

    static long getAvailablePermGen()
    {
        return Sampler.getAvailablePermGen();
    }

    /**
     * The port is captured by the anonymous subclass, but the collector is fetched when the thread
     * runs, not when it is created. As a daemon thread, it does not keep the JVM alive.
     */
    public static void startOfflineListener(int port)
    {
        Thread t = new Thread(COMM_THREAD_NAME)
        {
            {
                // This is set in the instance initializer, so it takes effect before start() is
                // called below.
                setDaemon(true);
            }

            @Override
            public void run()
            {
                Agent.runOfflineComm0(com.zendeno.agent.probe.ProbeHandler.getJavaCollector(), port);
            }
        };
        t.start();
    }

    /**
     * Returns whether call-tree recording is on after the change. Enabling turns on
     * SplitDispatcher and local-trackable recording, and also call-tree recording when callTree is
     * set; callTree false never turns call trees off. Disabling turns all three off only when
     * cpuRecording is false. Example: after setCpuRecording(true, true), calling
     * setAllocRecording(false, false) leaves call trees on.
     */
    static boolean setAllocRecording(boolean allocRecording, boolean callTree)
    {
        InstrumentationCallee.setAllocRecording(allocRecording);
        if (allocRecording)
        {
            SplitDispatcher.setEnabled(true);
            if (callTree)
            {
                InstrumentationCallee.setCallTreeRecording(true);
            }
            InstrumentationCallee.setLocalTrackableRecording(true);
        }
        else
        {
            if (!cpuRecording)
            {
                InstrumentationCallee.setCallTreeRecording(false);
                InstrumentationCallee.setLocalTrackableRecording(false);
                SplitDispatcher.setEnabled(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    /**
     * Acts only when recordDisabledState is set. It re-enables SplitDispatcher and, for an online
     * recording with previousCpuRecording false, resets descriptor transfer. It depends on
     * setCpuRecording having run first, because that call updates previousCpuRecording.
     */
    static void finishCpuRecording(boolean recordDisabledState, boolean isOnlineRecording)
    {
        if (recordDisabledState)
        {
            SplitDispatcher.setEnabled(true);

            if (isOnlineRecording && !previousCpuRecording)
            {
                ProbeHandler.resetDescriptorTransfer();
            }
        }
    }

    /**
     * Saves the old state before storing the new one. Enabling never turns SplitDispatcher on;
     * finishCpuRecording can do that. Disabling turns off call-tree and local-trackable recording
     * and SplitDispatcher only when allocation recording is off; otherwise nothing changes and the
     * current call-tree state is returned.
     */
    static boolean setCpuRecording(boolean value, boolean callTree)
    {
        previousCpuRecording = cpuRecording;
        cpuRecording = value;

        if (value)
        {
            if (callTree)
            {
                InstrumentationCallee.setCallTreeRecording(true);
            }
            InstrumentationCallee.setLocalTrackableRecording(true);
        }
        else
        {
            if (!InstrumentationCallee.isAllocRecording())
            {
                InstrumentationCallee.setCallTreeRecording(false);
                InstrumentationCallee.setLocalTrackableRecording(false);
                SplitDispatcher.setEnabled(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCallTreeRecording()
    {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCpuRecording()
    {
        return cpuRecording;
    }

    /**
     * Checks a caller-supplied path before dumping. When destValid is false, or the file cannot be
     * created, sized and then removed, dest becomes null and the overload below writes to a temp
     * file instead.
     */
    public static String triggerHprofDump(String dest, boolean destValid, boolean segmented, boolean compressed)
    {
        if (!destValid)
        {
            dest = null;
        }
        else
        {
            try
            {
                // Test writability first
                RandomAccessFile f0 = new RandomAccessFile(dest, "rw");
                f0.setLength(1);
                f0.close();

                File file = new File(dest);
                // A delete counts as failed only if delete() returns false and the file still
                // exists, so a file that is already gone is accepted.
                if (!file.delete() && file.exists())
                {
                    // retry once after a short delay
                    Thread.sleep(500);
                    if (!file.delete() && file.exists())
                    {
                        // no valid location to dump the hprof file
                        dest = null;
                    }
                }
            }
            catch (Throwable t)
            {
                // no valid location to dump the hprof file
                dest = null;
            }
        }
        // Uses DefaultLogger.INSTANCE. Callers that need their own logger call the overload
        // directly.
        return triggerHprofDump(DefaultLogger.INSTANCE, dest, segmented, compressed);
    }

    /**
     * For a null dest, a temp file is made in AgentEnvironment.getTempDir() with prefix "jdm" and
     * the suffix HprofHeapdumpAction picks for the compression flag; any other path is made
     * absolute. An IOException prints its trace and returns null. The fourth argument passed to
     * the action is always false here.
     */
    public static String triggerHprofDump(Logger logger, String dest, boolean segmented, boolean compressed)
    {
        try
        {
            if (dest == null)
            {
                String suffix = HprofHeapdumpAction.getTempSuffix(compressed);
                // createTempFile creates the file on disk, so the dump target already exists when
                // the action is called.
                File tmpFile = File.createTempFile("jdm", suffix, AgentEnvironment.getTempDir());
                dest = tmpFile.getAbsolutePath();
            }
            else
            {
                dest = new File(dest).getAbsolutePath();
            }
            return HprofHeapdumpAction.triggerHprofDump(logger, dest, segmented, false, compressed);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static void shutdown()
    {
        com.zendeno.agent.probe.ProbeHandler.shutdown();
    }

    static ProbeContext getProbeContext(String name)
    {
        return com.zendeno.agent.probe.ProbeHandler.getJavaCollector().getProbeContext(name);
    }

    /**
     * A null from native code is not cached, so getAgentPath0 is called again on the next call.
     */
    public static String getAgentPath()
    {
        if (agentPath == null)
        {
            agentPath = getAgentPath0();
        }
        return agentPath;
    }

    public static void setAgentPath(String agentPath)
    {
        Agent.agentPath = agentPath;
    }

    /**
     * Runs from the static initializer. Native registration comes first because later steps call
     * natives such as isFullyRetransformable, getPort and isOffline. All steps share one try
     * block, so a Throwable in one step skips every later step. For example, a failure in
     * AllocationCallee.init leaves the RMI exports, probes, instance id and agent properties
     * unset.
     */
    private static void initStatic()
    {
        try
        {
            NativeAgentMethods.register(Agent.class, 18);
            System.setProperty("jna.profiler.prefix", "__ejt_nmp_");
            AllocationCallee.init();
            addRmiExports();
            ProbeRegistry2.installProbes(isFullyRetransformable());
            initVmIdentifier();
            LockManager.prepare();
            // With false, this publishes the protocol, port and offline properties instead of
            // updating the connection buffer.
            registerAgentProperty(false);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Loops until nextLong returns a nonzero value, since 0 marks the id as unset. If instanceId
     * is already nonzero, the loop body never runs and the existing id is kept.
     */
    public static void initVmIdentifier()
    {
        SecureRandom random = new SecureRandom();
        while (instanceId == 0L)
        {
            instanceId = random.nextLong();
        }
    }

    public static void initFromController()
    {
    }

    /**
     * Synchronized on Agent.class, so overlapping calls run one after another. The temp directory
     * and probe recording are set before any step that can fail. MBean registration and, in attach
     * mode, MBeanManager.initAttachMode each swallow their failures, so initTiming still runs.
     */
    public static synchronized void vmInit(boolean attach, String nativeTempDir)
    {
        AgentEnvironment.setNativeTempDir(nativeTempDir);

        ProbeCallee.setProbeRecording(true);

        try
        {
            JmxMBeanRegistrar.registerOnRequest(attach);
        }
        catch (Throwable t)
        {
        }

        if (attach)
        {
            try
            {
                MBeanManager.initAttachMode();
            }
            catch (Throwable t)
            {
            }
        }

        initTiming();

        if (attach)
        {
            System.err.println("ZendeNo> Attach mode initialized"); //NON-NLS
        }
    }

    /**
     * The Sampler thread is created and started inside the runPrivileged callback, which returns
     * null because only the side effect matters. EventRecorder.init runs only if that call returns
     * normally, and any Throwable is printed and swallowed.
     */
    public static void startSampler()
    {
        try
        {
            Supplier<Object> samplerCallback = () -> {
                new Sampler(SAMPLER_THREAD_NAME).start();
                return null;
            };
            ThreadSupportProvider.getSupport().runPrivileged(samplerCallback);

            EventRecorder.init();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Failures stay silent unless zendeno.debugAgentMonitor is true, in which case a message and
     * stack trace go to System.err. The two property methods below follow the same rule.
     */
    public static void publishIpv6AgentProperty(boolean bindIPv6Address)
    {
        boolean logError = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try
        {
            SystemProperties.publish("zendeno.ipv6", 1, 5, String.valueOf(bindIPv6Address));
        }
        catch (Throwable ex)
        {
            if (logError)
            {
                System.err.println("ipv6 property not published"); //NON-NLS
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the connection state as text into a shared buffer. On first use, a buffer read from
     * the configured class's field is then written below. A newly published buffer already holds
     * the value, so replaceBuffer skips the write. Later calls overwrite from position 0: true
     * writes five bytes (four letters and a 0 byte), false writes six.
     */
    public static void registerConnectionAgentProperty(boolean connected)
    {
        boolean logError = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try
        {
            boolean replaceBuffer = false;
            // The buffer is resolved once. It comes either from the static connectedBuffer field
            // of the class named by zendeno.connectedBufferClass, or from a newly published
            // buffer. If the lookup throws, the field stays null and the next call retries.
            if (connectedBuffer == null)
            {
                String bufferClassName = System.getProperty(ZENDENO_CONNECTED_BUFFER_CLASS);
                if (bufferClassName != null )
                {
                    Class<?> bufferClazz = Class.forName(bufferClassName);
                    connectedBuffer = bufferClazz.getField("connectedBuffer").get(null);
                }
                else
                {
                    connectedBuffer = SystemProperties.publishBuffer("zendeno.guiConnected", 3, 5, String.valueOf(connected), 10);
                    replaceBuffer = true;
                }
            }
            if (!replaceBuffer)
            {
                ByteBuffer bb = (ByteBuffer) connectedBuffer;
                // Rewinding to 0 makes each write replace the old value. The trailing 0 byte ends
                // the text, so "true" written over "false" reads as true for a reader that stops
                // at the 0 byte.
                bb.position(0);
                bb.put(String.valueOf(connected).getBytes());
                bb.put((byte)0);
            }

            if (logError)
            {
                System.err.println("Connection property published"); //NON-NLS
            }
        }
        catch (Throwable ex)
        {
            if (logError)
            {
                System.err.println("Connection property not published"); //NON-NLS
                ex.printStackTrace();
            }
        }
    }

    public static Object getConnectedBuffer()
    {
        return connectedBuffer;
    }

    /**
     * Always tries zendeno.loaded first and ignores its failure, so the other properties still get
     * published. When not connected, it publishes a fixed protocol number and the native port and
     * offline values. When connected, only the connection buffer is updated.
     */
    public static void registerAgentProperty(boolean connected)
    {
        boolean logError = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try
        {
            try
            {
                SystemProperties.publish("zendeno.loaded", 1, 5, "true");
            }
            catch (Throwable t)
            {
            }

            if (!connected)
            {
                SystemProperties.publish("zendeno.protocol", 1, 5, String.valueOf(69));
                SystemProperties.publish("zendeno.port", 1, 5, String.valueOf(getPort()));
                SystemProperties.publish("zendeno.offline", 1, 5, String.valueOf(isOffline()));
            }
            else
            {
                registerConnectionAgentProperty(connected);
            }

            if (logError)
            {
                System.err.println("Agent properties published"); //NON-NLS
            }
        }
        catch (Throwable ex)
        {
            if (logError)
            {
                System.err.println("Agent properties not published"); //NON-NLS
                ex.printStackTrace();
            }
        }
    }

    /**
     * Makes ten paired enter and exit calls into InstrumentationCallee with fixed arguments. It
     * runs once at the end of vmInit.
     */
    private static void initTiming()
    {
        for (int i = 0; i < 10; i++)
        {
            InstrumentationCallee.__ejt_filter_enterMethod((short) 1, (short) 0, (short) 0);
            InstrumentationCallee.__ejt_filter_exitMethod((short)0, (short)0);
        }
    }

    /**
     * Writes annotation type names into ret starting at index 0 and returns their count. The
     * caller must size ret for all annotations: a short array throws inside the loop, and the
     * catch returns 0 even though the first entries were already written. Example: two annotations
     * fill ret[0] and ret[1] and return 2.
     */
    public static int getClassAnnotations(Class classToAnalyze, String[] ret)
    {
        try
        {
            Annotation[] annotations = classToAnalyze.getAnnotations();
            for (int i = 0; i < annotations.length; i++)
            {
                Annotation annot = annotations[i];
                ret[i] = annot.annotationType().getName();
            }
            return annotations.length;
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    /**
     * builtin.AllCustom selects every context whose recorder skips call trees or ignores
     * descriptors. Any other name yields its single context, or an empty array when the name is
     * unknown. An empty result is what makes callers store the setting as a default through
     * isUpdateDefault.
     */
    private static ProbeContext[] getContext(String probeName, boolean printProbeError)
    {
        if ("builtin.AllCustom".equals(probeName)) //NON-NLS
        {
            // collect all probes whose recorder skips call trees or ignores descriptors
            List probeContexts = null;
            EventRecorder eventRecorder;
            for (ProbeContext context : com.zendeno.agent.probe.ProbeHandler.getJavaCollector().allContexts)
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
            // toArray given a zero-length array allocates a new ProbeContext[] of the right size.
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
                for (ProbeContext contextTmp : com.zendeno.agent.probe.ProbeHandler.getJavaCollector().allContexts)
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
                for (ProbeContext contextTmp : com.zendeno.agent.probe.ProbeHandler.getJavaCollector().allContexts)
                {
                    if (!contextTmp.isSuppressed())
                    {
                        System.err.println("ZendeNo>   " + contextTmp.getName()); //NON-NLS
                    }
                }
            }
            // The empty result tells callers to store the setting for probes added later.
            return EMPTY_ARRAY;
        }
        return new ProbeContext[]{context};
    }

    /**
     * For an unknown name or builtin.AllCustom, the tracking setting is also stored in
     * FilterSpecParser. It is then applied to each resolved context; for an unknown name, this
     * loop does nothing.
     */
    public static void setProbeTracking(String probeName, TrackingInfo trackingInfo, boolean trackPayloadSize, boolean defaultTracking)
    {
        ProbeContext[] probes = getContext(probeName, true);
        if (isUpdateDefault(probes, probeName))
        {
            FilterSpecParser.INSTANCE.storeTracking(probeName, trackingInfo, trackPayloadSize, defaultTracking);
        }
        for (ProbeContext probe : probes)
        {
            probe.getEventRecorder().trackObject(trackingInfo, trackPayloadSize, defaultTracking);
        }
    }

    /**
     * builtin.GCProbe bypasses probe contexts and switches GC recording. Other names are resolved
     * with error printing on, and getJavaThreadManagers0 is called once per context. Offline
     * sampling is enabled only when startMonitor is non-null and non-empty and its first element
     * is true.
     */
    public static void setProbeRecording(String probeName, boolean startRecording, boolean destructive, boolean[] startMonitor, boolean offline)
    {
        if ("builtin.GCProbe".equals(probeName))
        {
            setGCRecording(startRecording, offline);
        }
        else
        {
            ProbeContext[] probes = getContext(probeName, true);
            if (isUpdateDefault(probes, probeName))
                FilterSpecParser.INSTANCE.storeRecording(probeName, startRecording, destructive, true);
            boolean enableOfflineSampling = startMonitor != null && startMonitor.length > 0 && startMonitor[0];
            for (ProbeContext probe : probes)
            {
                setProbeRecording(startRecording, destructive, enableOfflineSampling, offline, probe, getJavaThreadManagers0());
            }
        }
    }

    static void startProbeRecordingProfile()
    {
        FilterSpecParser.INSTANCE.startRecordingProfile();
    }

    /**
     * Takes the offline-sampling flag and thread managers from the caller and always uses offline
     * false. Unknown names are printed only when they start with "builtin.".
     */
    static void setProbeRecording(String probeName, boolean startRecording, boolean destructive, boolean enableOfflineSampling, ZendeNoThreadManager.Platform[] javaThreadManagers)
    {
        if ("builtin.GCProbe".equals(probeName))
        {
            setGCRecording(startRecording, false);
        }
        else
        {
            ProbeContext[] probes = getContext(probeName, false);

            if (isUpdateDefault(probes, probeName))
                FilterSpecParser.INSTANCE.storeRecording(probeName, startRecording, destructive, false);
            for (ProbeContext probe : probes)
            {
                setProbeRecording(startRecording, destructive, enableOfflineSampling, false, probe, javaThreadManagers);
            }
        }
    }

    /**
     * True when nothing matched or the name is builtin.AllCustom. So three matches for
     * builtin.AllCustom give true, and one match for a plain name gives false.
     */
    private static boolean isUpdateDefault(ProbeContext[] probes, String probeName)
    {
        return probes.length == 0 || "builtin.AllCustom".equals(probeName);
    }

    /**
     * Null contexts are ignored. When a context goes from not recording to recording, a payload
     * probe's buffer is cleared by its index and descriptor transfer is reset before the recorder
     * state changes. Stop requests and contexts that are already recording go straight to
     * setRecordingState. The callers' destructive flag arrives as updatePayloadBuffer and
     * enableOfflineSampling as alternateThreadManager.
     */
    private static void setProbeRecording(boolean record, boolean updatePayloadBuffer, boolean alternateThreadManager, boolean offline, ProbeContext currentContext, ZendeNoThreadManager.Platform[] pt)
    {
        if (currentContext != null)
        {
            if (!currentContext.isRecording() && record)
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

    static void registerClassLoad(Class classLoaderClass, ClassLoader classLoader)
    {
        ClassLoaderProbe.getInstance().classLoaded(classLoaderClass, classLoader);
    }

    /**
     * Asks ThreadSupportProvider to export two RMI transport packages relative to the Connection
     * class. Any failure, including that class being absent, is ignored unless
     * zendeno.debugModules is true.
     */
    public static void addRmiExports()
    {
        try
        {
            Class connection = Class.forName("sun.rmi.transport.Connection"); //NON-NLS
            ThreadSupportProvider.getSupport().addExports(connection, "sun.rmi.transport"); //NON-NLS
            ThreadSupportProvider.getSupport().addExports(connection, "sun.rmi.transport.tcp"); //NON-NLS
        }
        catch (Throwable t)
        {
            if (Boolean.getBoolean("zendeno.debugModules"))
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Returns false only when JavaVersion.isIbm reports an IBM JVM.
     */
    public static boolean isConfigUpdatable()
    {
        if (JavaVersion.isIbm())
        {
            return false;
        }
        return true;
    }

    /**
     * The start value is the negated wall-clock time in microseconds plus the native counter. With
     * currentTimeMillis 1000 and counter 5000, it is -1000000 + 5000 = -995000. Stopping passes
     * sendOfflineDynamic through; callers pass their offline flag or false.
     */
    private static void setGCRecording(boolean record, boolean sendOfflineDynamic)
    {
        if (record)
        {
            GCRecording.start(-(System.currentTimeMillis() * 1000L) + getCounter());
        }
        else
        {
            GCRecording.stop(sendOfflineDynamic);
        }
    }

    /**
     * The payload is turned into a String by JavaVersion.decodeNative. That string and the
     * streamed flag go to ThreadSupportProvider's dumpThreads, whose long result is returned
     * unchanged.
     */
    static long dumpThreads(byte[] payload, boolean streamed)
    {
        String s = JavaVersion.decodeNative(payload);
        return ThreadSupportProvider.getSupport().dumpThreads(s, streamed);
    }
}
