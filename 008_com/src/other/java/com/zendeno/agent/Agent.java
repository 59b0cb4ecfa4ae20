/*
 * Bootstraps a profiling agent inside the JVM. The static initializer decides whether JVMTI mode
 * is in use and loads the native library when it is not. It then registers the interception
 * methods of built-in and custom probes with the native side, starts a daemon communication
 * thread, schedules trigger initialization and publishes perf counters. init() runs once
 * afterwards, from a main class or from attach mode, and turns on annotation recording, registers
 * the RemoteController MBean and starts the sampler. Static maps and counters are shared between
 * probe registration, registerTriggerProbe and resetProbeIds, and they tie numeric probe ids and
 * names to their contexts.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.AnnotationTarget;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.ProbeWrapper;
import com.zendeno.agent.probe.hooks.EntityTransactionProbe;
import com.zendeno.agent.probe.hooks.FileProbe;
import com.zendeno.agent.probe.hooks.JdbcProbe;
import com.zendeno.agent.probe.hooks.JmsProbe;
import com.zendeno.agent.probe.hooks.JndiProbe;
import com.zendeno.agent.probe.hooks.OpenJpaInterceptor;
import com.zendeno.agent.probe.hooks.PersistenceInterceptor;
import com.zendeno.agent.probe.hooks.PersistenceProbe;
import com.zendeno.agent.probe.hooks.PersistenceSessionProbe;
import com.zendeno.agent.probe.hooks.ProcessProbe;
import com.zendeno.agent.probe.hooks.ServletProbe;
import com.zendeno.agent.probe.hooks.SocketProbe;
import com.zendeno.agent.probe.interceptor.ConcurrencyProbe;
import com.zendeno.agent.probe.interceptor.DisplaySleepProbe;
import com.zendeno.agent.probe.interceptor.ExceptionalMethodInterceptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofDumper;
import com.zendeno.agent.util.ExtendedInterceptionMethod;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.agent.util.util.map.IdMap;
import com.zendeno.agent.util.util.map.IdMapImpl;
import com.zendeno.api.agent.mbean.RemoteController;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.rmi.registry.LocateRegistry;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import sun.management.ConnectorAddressLink;
import sun.management.counter.Units;
import sun.misc.Perf;
import sun.misc.VMSupport;

/**
 * JMX_SERVER_PORT, JMX_PASSWORD_FILE and MBEAN_DELAY are not declared here, so they come from the
 * implemented AgentConstants.
 */
public class Agent implements AgentConstants {
    /**
     * Published as the "zendeno.protocol" perf string by registerAgentProperty.
     */
    public static final String PROTOCOL_VERSION = "34";
    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    /**
     * Shared by the communication thread and the offline listener thread.
     */
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";
    /**
     * These names are compared as strings against Class.getName(), so the servlet, JSP and EJB
     * APIs never need to be loadable by the agent.
     */
    private static final String CLASS_SERVLET = "javax.servlet.http.HttpServlet";
    private static final String INTERFACE_JSP = "javax.servlet.jsp.HttpJspPage";
    private static final String INTERFACE_EJB_LOCAL_OBJECT = "javax.ejb.EJBLocalObject";
    private static final String INTERFACE_EJB_OBJECT= "javax.ejb.EJBObject";
    private static final String INTERFACE_EJB_LOCAL_HOME = "javax.ejb.EJBLocalHome";
    private static final String INTERFACE_EJB_HOME = "javax.ejb.EJBHome";
    private static final String INTERFACE_FILTER = "javax.servlet.Filter";
    /**
     * Read in the static initializer and parsed with new Boolean, so only "true" in any letter
     * case turns JVMTI mode on.
     */
    private static final String ENVNAME_ZENDENO_JVMTI = "ZENDENO_JVMTI";
    /**
     * Names a ProbeProvider class, which is loaded through the system class loader in
     * registerAllAnnotationMethods.
     */
    private static final String PROBE_PROPERTY_NAME = "zendeno.probeProvider";

    /**
     * Maps a probe id to its AnnotationTarget. Built-in probes use fixed negative ids, and custom
     * and trigger payload probes use positive ids taken from nextPayloadId. Entries are written by
     * registerAnnotationMethods and registerTriggerProbe.
     */
    private static IdMap idToProbeInstrumentationTarget = new IdMapImpl();

    /**
     * Keyed by MetaDataImpl, so contexts with equal metadata reuse one trigger name and payload id
     * until resetProbeIds clears the map.
     */
    private static Map metaDataToTriggerIdentifier = new HashMap();
    /**
     * Next positive id to hand out. Custom probes take ids first, then trigger probes with
     * payloads; custom ids are capped at Short.MAX_VALUE.
     */
    private static int nextPayloadId = 1;
    /**
     * Snapshot of nextPayloadId taken after custom probes are registered, so resetProbeIds can
     * rewind trigger ids without reusing a custom probe's id.
     */
    private static int firstTriggerProbeId = 1;
    /**
     * Numeric suffix for trigger probe names of the form "custom.N".
     */
    private static int nextTriggerProbeNameIndex = 1;
    /**
     * Preset to jvmtiUsed in the static initializer, so in JVMTI mode executeMain never starts its
     * own main thread.
     */
    private static boolean newMainThreadCreated;
    /**
     * This flag is for making sure that initialization is only done once.
     */
    private static boolean initialized;

    /**
     * Tracked here because call-tree recording is shared with allocation recording, and each
     * setter needs the other's state before turning it off.
     */
    private static boolean cpuRecording = false;
    /**
     * True when the ZENDENO_JVMTI variable says so, in attach mode, or in JFalcon mode.
     */
    private static boolean jvmtiUsed = false;

    /**
     * The instance registered under the RemoteController ObjectName by registerMBean.
     */
    private static RemoteController controller = new RemoteController();

    /**
     * When this system property is "true", both the static initializer and init() return without
     * doing anything.
     */
    private static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";
    /**
     * Holds the ByteBuffer returned by Perf.createString after the first call, so later calls
     * rewrite the same counter in place.
     */
    private static Object connectedBuffer;
    private static Set ejbAnnotationClassNames;
    /**
     * Collects ids between setTracking calls and is handed over and nulled when the terminating -1
     * arrives.
     */
    private static List trackingIds;
    /**
     * Last directory returned by getScriptDir, so cleaning happens only when the configured
     * directory changes.
     */
    private static File lastScriptDir;

    /**
     * Selects the clock used by microTime; set in the static initializer from java.version.
     */
    private static boolean java15 = false;

    public native static void writeData(long id, byte[] buffer, int start, int stop);

    /**
     * Called only from the daemon communication thread, with the Java collector and agent id 0.
     */
    static native void enterCommunication(Object collector, int agentId);
    private static synchronized native void agentMainThreadStarted();
    /**
     * Receives the parallel arrays built by the Java overload of the same name, with one row per
     * interception method of the target whose id is agentId.
     */
    private static native void registerAnnotationMethods(String[][] info, boolean [] createRealContext, int [] id, int agentId, int payloadBufferSize);

    static native void registerComponentType(String fullClassName, int type);
    public static native void registerDisplayName(String className, String methodName, int id);
    static native void addBookmark(String label);
    public static native void setThreadName(Thread thread, String name);
    /**
     * Gates the trigger initialization thread in the static initializer.
     */
    private static native boolean hasConfig();

    public native static void retransform(Class clazz);
    public native static int getConfig(Object [] environment);
    public native static void setOverrideThreadStatus(int threadStatus);
    public native static void resetOverrideThreadStatus();
    private static native boolean isOffline();
    private static native int getPort();
    private static native byte[] getScriptDirName();
    public native static boolean isJvmti11();

    public static native void registerThreadStart(Object thread);

    public static native void enterExceptionalMethod();

    public static native void exitExceptionalMethod();

    /**
     * Started from the static initializer unless in JFalcon mode. Because the thread is a daemon,
     * an idle communication loop does not block JVM exit.
     */
    public static void startCommunication() {
        Thread commThread = new Thread(COMM_THREAD_NAME) {
            {
                // Daemon, so that this thread does not keep the JVM alive.
                setDaemon(true);
            }

            public void run() {
                enterCommunication(AnnotationHandler.getJavaCollector(), 0);
            }
        };
        commThread.start();
    }

    /**
     * Applies a fresh trigger configuration with both flags false, unlike the initial load in the
     * static initializer, which passes !attachMode and true.
     */
    static void updateConfig() {
        AnnotationHandler.updateProbeConfig(TriggerManager.updateConfig(), false,
            false);
    }

    /**
     * Register the MBean for receiving user commands.
     */
    static void registerMBean() {
        // Requires Java 1.5 or later
        if (System.getProperty("java.version").compareTo("1.5") < 0) {
            // Compares version strings lexically. For example, "1.4.2" sorts before "1.5" and
            // returns here, while "1.8.0" and "11" sort after it and continue.
            return;
        }
        try {
            // When the platform's own JMX remote agent is configured through this property, no
            // separate connector server is started.
            boolean isRemote = System.getProperty("com.sun.management.jmxremote.port") != null;
            boolean createServer = JMX_SERVER_PORT > 0 && !isRemote;
            // With its own server the MBean goes into a fresh MBeanServer named "zendeno".
            // Otherwise it joins the platform MBeanServer, which the platform remote agent already
            // exposes.
            MBeanServer server = createServer && !isRemote ? MBeanServerFactory.createMBeanServer("zendeno") :
                ManagementFactory.getPlatformMBeanServer();

            ObjectName objectName =
                new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
            // Registering the same ObjectName twice throws InstanceAlreadyExistsException, which
            // ends up in the outer catch.
            server.registerMBean(controller, objectName);

            if (createServer) {
                Map env = new HashMap();
                // The password file is used only if it exists as a readable regular file.
                // Otherwise env stays empty and the connector starts without authentication, after
                // a warning.
                if (JMX_PASSWORD_FILE.length() > 0) {
                    File passwordFile = new File(JMX_PASSWORD_FILE);
                    if (passwordFile.isFile() && passwordFile.canRead()) {
                        env.put("jmx.remote.x.password.file", JMX_PASSWORD_FILE);
                    }
                    else {
                        System.err.println("ZendeNo> WARNING: JMX password file " + passwordFile.getPath() +
                            " cannot be found.");
                    }
                }
                else {
                    System.err.println("ZendeNo> WARNING: No authentication for JMX server specified.");
                    System.err.println("ZendeNo> Pass -Djprofiler.jmxPasswordFile=[file] to set up authentication");
                }
                JMXConnectorServer connectorServer;
                // The first attempt assumes an RMI registry already listens on JMX_SERVER_PORT. On
                // any failure a registry is created on that port and the start is retried once; a
                // second failure propagates to the outer catch.
                try {
                    connectorServer =
                        startMBeanServer(server, env);
                }
                catch (Throwable t) {
                    // Create a local RMI registry and try again
                    LocateRegistry.createRegistry(JMX_SERVER_PORT);
                    connectorServer = startMBeanServer(server, env);
                }
                System.err.println("ZendeNo> JMX server started, use jpcontroller to connect");
                // Runs only after the connector has started, so the address it publishes is live.
                publishConnectorAddress(connectorServer);
            }
        }
        catch (Exception e) {
            // MBean errors are silent unless zendeno.showMBeanErrors is set to true.
            if (System.getProperty("zendeno.showMBeanErrors") != null) {
                // Boolean.getBoolean yields true only for the value "true", so any other value
                // keeps MBean errors silent.
                if (Boolean.getBoolean("zendeno.showMBeanErrors")) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ids arrive one per call and -1 ends the batch. For example, 3, 5, -1 hands the list [3, 5]
     * to ConcurrencyProbe, and the next call starts a new list. A lone -1 hands over an empty
     * list.
     */
    static void setTracking(int id) {
        if (trackingIds == null) {
            trackingIds = new ArrayList();
        }
        if (id == -1) {
            ConcurrencyProbe.getInstance().setEnabledFeatures(trackingIds);
            trackingIds = null;
        }
        else {
            trackingIds.add(new Integer(id));
        }
    }

    private static JMXConnectorServer startMBeanServer(MBeanServer server, Map env) throws IOException {
        // The URL points the connector at the RMI registry on localhost:JMX_SERVER_PORT under the
        // name "jmxrmi", the registry that registerMBean may create.
        JMXConnectorServer connectorServer =
            JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + JMX_SERVER_PORT + "/jmxrmi"),
                env, server);
        connectorServer.start();
        return connectorServer;
    }

    private static void publishConnectorAddress(JMXConnectorServer connectorServer) {
        try {
            // Exports the connector address through the JDK-internal ConnectorAddressLink so local
            // JVM tools can find it. Any failure is ignored, leaving the server running but
            // unadvertised.
            ConnectorAddressLink.export(connectorServer.getAddress().toString());
        } catch(Exception ex) {
            // ignore
        }
    }

    static boolean isJvmtiUsed() {
        return jvmtiUsed;
    }

    static long getAvailablePermGen() {
        return Sampler.getAvailablePermGen();
    }

    public static void startOfflineListener(final int port) {
        new AgentClosure3(COMM_THREAD_NAME, port).start();
    }

    /**
     * Call-tree recording is shared with CPU recording. Enabling allocation recording with
     * enableCallTree turns it on, and disabling turns it off only when CPU recording is also off.
     * For example, with CPU recording on, disabling allocation recording leaves it true. Returns
     * the resulting call-tree state.
     */
    static boolean setAllocRecording(boolean enable, boolean enableCallTree) {
        InstrumentationCallee.setAllocRecording(enable);
        if (enable) {
            if (enableCallTree) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
        }
        else if (!cpuRecording) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    /**
     * On an off-to-on CPU transition with a call tree requested, the descriptor transfer is reset
     * before call trees start. Disabling turns call trees off only if allocation recording is not
     * running. Enabling without enableCallTree leaves the call-tree state unchanged.
     */
    static boolean setCpuRecording(boolean enable, boolean enableCallTree) {
        boolean cpuRecordingPrevious = cpuRecording;
        cpuRecording = enable;
        if (cpuRecording) {
            if (enableCallTree) {
                if (!cpuRecordingPrevious) {
                    AnnotationHandler.resetDescriptorTransfer();
                }
                InstrumentationCallee.setCallTreeRecording(true);
            }
        }
        else if (!InstrumentationCallee.isAllocRecording()) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCpuRecording() {
        return cpuRecording;
    }

    static String triggerHprofDump(String fileName, boolean gcFirst) {
        // A relative name is resolved against the working directory. The caller gets the absolute
        // path on success and null if the dump failed.
        String absFileName = new File(fileName).getAbsolutePath();
        return HprofDumper.dumpHeap(absFileName, gcFirst, false) ?
                absFileName : null;
    }

    static AnnotationTarget getProbeInstrumentationTarget(int id) {
        return (AnnotationTarget) idToProbeInstrumentationTarget.get(id);
    }

    static ProbeInterceptorContext getProbeContext(String probeName) {
        return (ProbeInterceptorContext) AnnotationHandler.getJavaCollector().nameToProbeContext.get(probeName);
    }

    /**
     * Returns the directory for offline scripting files or null if none
     * is configured. If the first byte of the native name is 1, the directory
     * and its files are cleaned when the directory changes.
     */
    public static File getScriptDir() {
        // Byte 0 is a flag and the rest is the directory name, decoded with the platform charset.
        // For example, {1,'s','c'} yields directory "sc" with cleaning requested. A null or empty
        // result means no script directory.
        byte [] dirName = getScriptDirName();
        if (dirName == null || dirName.length == 0) {
            return null;
        }
        boolean cleanNeeded = dirName[0] == (byte) 1;
        File currentScriptDir = new File(new String(dirName, 1, dirName.length - 1));
        // File.equals compares pathnames, and lastScriptDir starts null, so the first call always
        // counts as a change.
        if (!currentScriptDir.equals(lastScriptDir)) {
            if (cleanNeeded) {
                FileUtil.clean(currentScriptDir);
                // FileUtil.clean runs on the directory and on each entry listFiles returns.
                // listFiles gives null when the path is not a directory or cannot be read, so that
                // case is skipped.
                File [] files = currentScriptDir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        FileUtil.clean(files[i]);
                    }
                }
            }
            lastScriptDir = currentScriptDir;
        }
        return currentScriptDir;
    }

    public static void initFromMainClass(String mainClassName) {
        // Checked here as well as in init(), so the startup banner is not printed when loading is
        // disabled.
        if (Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) {
            return;
        }
        if (mainClassName != null) {
            System.err.println("ZendeNo> Starting " + mainClassName + " ...");
            System.err.println("");
        }

        init();
    }

    static void initAttach() {
        init();
        System.err.println("ZendeNo> Attach mode initialized");
    }

    public static void initFromController() {
    }

    /**
     * Synchronized, and the flag is set before the noload check, so a later call never retries
     * even when the first one returned early.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        if (Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) {
            return;
        }

        InstrumentationCallee.setAnnotationRecording(true);
        if (!AgentEnvironment.isJFalconMode()) {
            // With a nonzero MBEAN_DELAY no registration happens here.
            if (MBEAN_DELAY == 0) {
                registerMBean();
            }
            initTiming();
        }
        // The sampler is started in every mode, including JFalcon mode, where the MBean and timing
        // warm-up are skipped.
        new Sampler(SAMPLER_THREAD_NAME).startConditional();
    }

    /**
     * Get VM parameters with which the profiling interface of the JVM
     * might crash.
     */
    private static List getDangerousVMParameters() {
        List dangerousParameters = new ArrayList();
        try {
            // Reads the JVM's own command line from the VM agent properties, splits it on spaces
            // and collects tokens that start with the ParNew or CMS collector flags. Any error
            // leaves the list as built so far, possibly empty.
            String jvmArgs =
                VMSupport.getAgentProperties().getProperty("sun.jvm.args");
            if (jvmArgs != null && jvmArgs.trim().length() > 0) {
                StringTokenizer tokenizer = new StringTokenizer(jvmArgs, " ");
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.startsWith("-XX:+UseParNewGC") ||
                            token.startsWith("-XX:+UseConcMarkSweepGC")) {
                        dangerousParameters.add(token);
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return dangerousParameters;
    }

    /**
     * Publishes whether the GUI is connected as a monitoring property.
     */
    static void registerConnectionAgentProperty(boolean connected) {
        boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            if (Agent.connectedBuffer == null) {
                // Created once with room for 10 bytes, enough for "false". Later calls overwrite
                // from position 0 and append a 0 byte, so after "false" a write of "true" leaves
                // "true\0" and the stale trailing byte is past the terminator.
                Agent.connectedBuffer = Perf.getPerf().createString("zendeno.guiConnected", 3,
                                                                    Units.STRING.intValue(),
                                                                    String.valueOf(connected), 10);
            }
            else {
                ByteBuffer buffer = (ByteBuffer) Agent.connectedBuffer;
                buffer.position(0);
                buffer.put(String.valueOf(connected).getBytes());
                buffer.put((byte) 0);
            }
            if (debug) {
                System.err.println("Connection property published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    private static void registerAgentProperty() {
        boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            // These counters are created once with fixed values, unlike the GUI connection
            // counter, which is rewritten later. Any failure is swallowed and reported only with
            // zendeno.debugAgentMonitor.
            Perf perf = Perf.getPerf();
            perf.createString("zendeno.loaded", 1,
                    Units.STRING.intValue(), "true");
            perf.createString("zendeno.offline", 1,
                    Units.STRING.intValue(), String.valueOf(isOffline()));
            perf.createString("zendeno.port", 1,
                    Units.STRING.intValue(), String.valueOf(getPort()));
            perf.createString("zendeno.protocol", 1,
                    Units.STRING.intValue(), PROTOCOL_VERSION);
            if (AgentEnvironment.isJFalconMode()) {
                perf.createString("jfalcon", 1,
                                  Units.STRING.intValue(), "true");
                // In JFalcon mode the GUI is reported as connected from the start.
                registerConnectionAgentProperty(true);
            }
            if (debug) {
                System.err.println("Agent properties published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    private static void registerAllAnnotationMethods() {
        // Built-in probes get fixed negative ids and are keyed by "builtin." names in the
        // collector's shared name map. Custom probes are keyed by class name.
        Map contextMap = AnnotationHandler.getJavaCollector().nameToProbeContext;

        ProbeInterceptorContext persistenceContext = new ProbeInterceptorContext(PersistenceProbe.getInstance(), -14);

        contextMap.put("builtin.PersistenceProbe", persistenceContext);
        contextMap.put("builtin.JdbcProbe", new ProbeInterceptorContext(new JdbcProbe(), -1));

        contextMap.put("builtin.JmsProbe", new ProbeInterceptorContext(new JmsProbe(), -2));

        contextMap.put("builtin.JndiProbe", new ProbeInterceptorContext(new JndiProbe(), -3));
        contextMap.put("builtin.ServletProbe", new ProbeInterceptorContext(new ServletProbe(), -4));
        contextMap.put("builtin.FileProbe", new ProbeInterceptorContext(new FileProbe(), -10));
        contextMap.put("builtin.SocketProbe", new ProbeInterceptorContext(new SocketProbe(), -11));
        contextMap.put("builtin.ProcessProbe", new ProbeInterceptorContext(new ProcessProbe(), -12));

        contextMap.put("builtin.ThreadInterceptor", new ProbeInterceptorContext(new DisplaySleepProbe(), -6, true));

        contextMap.put("builtin.TriggerInterceptor", new ProbeInterceptorContext(TriggerInterceptor.getInstance(), -7, true));

        contextMap.put("builtin.ExceptionalMethodInterceptor", new ProbeInterceptorContext(
                new ExceptionalMethodInterceptor(), -8, true));

        contextMap.put("builtin.TrackingInterceptor", new ProbeInterceptorContext(ConcurrencyProbe.getInstance(), -9, true));

        // Every context then in the map is registered, including any placed there earlier by other
        // code.
        for (ProbeInterceptorContext registeredContext : (Collection<ProbeInterceptorContext>) contextMap.values()) {
            registerAnnotationMethods(registeredContext);
        }

        // The four wrappers share persistenceContext under ids -14 to -17. Since this runs after
        // the loop, the wrapper with id -14 replaces the context's own entry in
        // idToProbeInstrumentationTarget.
        registerAnnotationMethods(new ProbeWrapper(new PersistenceSessionProbe(), persistenceContext, -14));
        registerAnnotationMethods(new ProbeWrapper(new EntityTransactionProbe(), persistenceContext, -15));
        registerAnnotationMethods(new ProbeWrapper(new PersistenceInterceptor(), persistenceContext, -16));
        registerAnnotationMethods(new ProbeWrapper(new OpenJpaInterceptor(), persistenceContext, -17));

        final String interceptorProvider = System.getProperty(PROBE_PROPERTY_NAME);
        try {
            if (interceptorProvider != null) {
                // The provider is loaded and instantiated through the system class loader inside
                // doPrivileged. A checked failure arrives as PrivilegedActionException and lands
                // in the catch below.
                Probe [] probes = (Probe []) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                    public Object run() throws ClassNotFoundException, IllegalAccessException,
                            InstantiationException {
                        ProbeProvider provider = (ProbeProvider) Class.forName(
                            interceptorProvider, true, ClassLoader.getSystemClassLoader()).newInstance();
                        return provider.getProbes();
                    }
                });
                for (int i = 0; i < probes.length; i++) {
                    Probe probe = probes[i];
                    System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());

                    // Ids must fit in a short. Once nextPayloadId passes 32767, each further probe
                    // is skipped with an error and the loop carries on.
                    if (nextPayloadId > Short.MAX_VALUE) {
                        System.err.println(
                            "ZendeNo> Error: only " + Short.MAX_VALUE + " custom interceptors are supported");
                    }
                    else {
                        int id = nextPayloadId++;
                        ProbeInterceptorContext context = new ProbeInterceptorContext(probe, id);
                        // Custom probes are set to annotate the call tree; the built-in contexts
                        // above are not changed here.
                        context.setAnnotateCallTree(true);
                        contextMap.put(probe.getClass().getName(), context);
                        registerAnnotationMethods(context);
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println("ZendeNo> Error: could not register custom interceptors");
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
            return;
        }
        finally {
            firstTriggerProbeId = nextPayloadId;
        }
    }

    private static void registerAnnotationMethods(AnnotationTarget at) {
        // The target enters the id map even when it has no interception methods, so
        // getProbeInstrumentationTarget can still find it.
        idToProbeInstrumentationTarget.put(at.getId(), at);
        InterceptionMethod [] em = at.getInterceptionMethods();
        if (em == null) {
            return;
        }
        String [][] info = new String[em.length][];
        boolean [] realContexts = new boolean[em.length];
        int [] ids = new int[em.length];

        for (int i = 0; i < em.length; i++) {
            InterceptionMethod method = em[i];
            info[i] = new String[] { method.getClassName(),
                                     method.getMethodName(),
                                     method.getMethodSignature() };
            // For plain InterceptionMethod entries the arrays keep their defaults, false and 0.
            if (method instanceof ExtendedInterceptionMethod) {
                ExtendedInterceptionMethod extendedMethod = (ExtendedInterceptionMethod) method;
                realContexts[i] = extendedMethod.isCreateRealContext();
                ids[i] = extendedMethod.getId();
            }
        }

        registerAnnotationMethods(info, realContexts, ids, at.getId(), at.getPayloadBufferSize());
    }

    public static void resetProbeIds() {
        // Rewinds to the first id after the custom probes, so trigger probes registered afterwards
        // reuse payload ids and names starting again from "custom.1".
        nextPayloadId = firstTriggerProbeId;
        nextTriggerProbeNameIndex = 1;
        metaDataToTriggerIdentifier.clear();
    }

    private static void initTiming() {
        // Warm-up calls of the filter enter/exit methods
        for (int i = 0; i < 10; i++) {
            // Called only from init() outside JFalcon mode.
            InstrumentationCallee.__zendeno_filter_enterMethod((short) 1, (short) 0, (short) 0);
            InstrumentationCallee.__zendeno_filter_exitMethod((short) 0, (short) 0);
        }
    }

    public static boolean executeMain(Class mainClass, String [] args) {
        // A true result means no new thread was started and the native side has been told via
        // agentMainThreadStarted. This happens on any second call, in JVMTI mode (flag preset), or
        // when a SecurityManager denies creating the thread. False means a MainThread named "main"
        // now runs the class's main.
        if (newMainThreadCreated) {
            agentMainThreadStarted();
            return true;
        }
        newMainThreadCreated = true;
        try {
            MainThread mainThread = new MainThread(mainClass, args);
            mainThread.start();
            return false;
        }
        catch (SecurityException e) {
            agentMainThreadStarted();
            return true;
        }
    }

    static boolean checkEjb3(Class clazz) {
        // The set is built on first use, and annotations are compared by type name, so the EJB
        // annotation classes need not be loadable.
        if (ejbAnnotationClassNames == null) {
            ejbAnnotationClassNames = new HashSet();
            ejbAnnotationClassNames.add("javax.ejb.Stateful");
            ejbAnnotationClassNames.add("javax.ejb.Stateless");
            ejbAnnotationClassNames.add("javax.ejb.Stateful");
            ejbAnnotationClassNames.add("javax.ejb.Stateful");
        }
        for (int i = 0; i < clazz.getAnnotations().length; i++) {
            String annotationClassName = clazz.getAnnotations()[i].annotationType().getName();
            if (ejbAnnotationClassNames.contains(annotationClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the component type of the class, taking the entire class hierarchy
     * into account.
     */
    public static int getComponentType(Class clazz) {
        return getComponentType(clazz, null);
    }

    /**
     * As above, but if fullName is non-null, the name of the
     * interface we derived the component type from
     * is appended.
     */
    static int getComponentType(Class clazz, StringBuffer fullName) {
        return getComponentType(clazz, fullName, false);
    }

    /**
     * Checks the class's direct interfaces before its superclass. A JSP page interface gives 2, an
     * EJB object or local object subinterface gives 3 and an EJB home subinterface gives 4. A
     * direct HttpServlet superclass gives 1. A Filter only sets a flag carried up the superclass
     * chain, yielding 5 at Object unless another type is found. For example, a servlet that also
     * implements Filter returns 1.
     */
    private static int getComponentType(Class clazz, StringBuffer fullName,
                                        boolean foundFilter) {
        if (clazz == null) {
            return 0;
        }

        // Interfaces are never classified, and neither is null, which the recursion reaches only
        // when called with null.
        if (clazz.isInterface()) {
            return 0;
        }

        // Check interfaces
        Class [] ifaceArray = clazz.getInterfaces();
        for (int i = 0; i < ifaceArray.length; i++) {
            Class iface = ifaceArray[i];
            if (interfaceIsOrExtends(iface, INTERFACE_JSP)) {
                return 2;
            }
            // For EJB types only subinterfaces count, not the EJB interfaces themselves, and the
            // matched interface name is appended to fullName.
            if (interfaceExtends(iface, INTERFACE_EJB_LOCAL_OBJECT) ||
                interfaceExtends(iface, INTERFACE_EJB_OBJECT)) {
                if (fullName != null) {
                    fullName.append(iface.getName());
                }
                return 3;
            }
            if (interfaceExtends(iface, INTERFACE_EJB_LOCAL_HOME) ||
                interfaceExtends(iface, INTERFACE_EJB_HOME)) {
                if (fullName != null) {
                    fullName.append(iface.getName());
                }
                return 4;
            }
            if (interfaceIsOrExtends(iface, INTERFACE_FILTER)) {
                foundFilter = true;
            }
        }

        // Check superclasses
        Class superClass = clazz.getSuperclass();
        if (superClass == null) {
            return foundFilter ? 5 : 0;
        }
        if (superClass.getName().equals(CLASS_SERVLET)) {
            return 1;
        }

        return getComponentType(superClass, fullName, foundFilter);
    }

    /**
     * Mutually recursive with interfaceExtends, giving a depth-first search of the superinterface
     * graph, which terminates because interface hierarchies have no cycles.
     */
    private static boolean interfaceIsOrExtends(Class iface, String testedInterfaceName) {
        if (iface.getName().equals(testedInterfaceName)) {
            return true;
        }
        return interfaceExtends(iface, testedInterfaceName);
    }

    private static boolean interfaceExtends(Class iface, String testedInterfaceName) {
        Class [] ifaceArray = iface.getInterfaces();
        for (int i = 0; i < ifaceArray.length; i++) {
            if (interfaceIsOrExtends(ifaceArray[i], testedInterfaceName)) {
                return true;
            }
        }
        return false;
    }

    private static ProbeInterceptorContext getContextOrDisplayError(String probeName) {
        ProbeInterceptorContext context = getProbeContext(probeName);
        if (context == null) {
            System.err.println("ZendeNo> Probe " + probeName + " not found.");
            System.err.println("ZendeNo> Available probes are: ");
            // Lists every registered probe name except contexts in full-recording mode, then still
            // returns null.
            Object [] entries = AnnotationHandler.getJavaCollector().nameToProbeContext.entrySet().toArray();
            for (int i = 0; i < entries.length; i++) {
                Map.Entry entry = (Map.Entry) entries[i];
                ProbeInterceptorContext entryContext = (ProbeInterceptorContext) entry.getValue();
                if (entryContext.isFullRecording()) {
                    continue;
                }
                System.err.println("ZendeNo>   " + entry.getKey());
            }
        }
        return context;
    }

    public static void setProbeTracking(String probeName, TrackingInfo trackingInfo, boolean includeSubclasses,
                                        boolean trackArguments) {
        // An unknown probe name prints the available names and changes nothing.
        ProbeInterceptorContext context = getContextOrDisplayError(probeName);
        if (context != null) {
            context.trackObject(trackingInfo, includeSubclasses, trackArguments);
        }
    }

    public static void setProbeRecording(String probeName, boolean enable, boolean fullRecording, boolean performHotspots) {
        ProbeInterceptorContext context = getContextOrDisplayError(probeName);
        if (context != null) {
            // Only on an off-to-on transition are old payloads cleared and the descriptor transfer
            // reset, so a new recording starts empty. setRecording runs for every call.
            if (!context.isRecording() && enable) {
                MetaDataImpl metaData = context.getMetaData();
                if (metaData != null && metaData.isPayload()) {
                    AnnotationHandler.clearPayload(context.getMaxPayloadCount());
                }
                AnnotationHandler.resetDescriptorTransfer();
            }
            context.setRecording(enable, fullRecording, performHotspots);
        }
    }

    public static void registerTriggerProbe(ProbeInterceptorContext context) {
        MetaDataImpl metaData = context.getMetaData();
        // Contexts without metadata are ignored entirely, including hotspot annotation.
        if (metaData == null) {
            return;
        }
        context.setAnnotateHotspots(true);
        TriggerIdentifier triggerIdentifier = (TriggerIdentifier) metaDataToTriggerIdentifier.get(metaData);
        // The first registration of a metadata assigns the name and, for payload metadata, a
        // payload id. For example, after two custom probes it gets id 3 and "custom.1", and later
        // contexts with equal metadata reuse both.
        if (triggerIdentifier == null) {
            triggerIdentifier = new TriggerIdentifier();
            if (metaData.isPayload()) {
                triggerIdentifier.payloadId = nextPayloadId++;
            }
            triggerIdentifier.name = "custom." + nextTriggerProbeNameIndex++;
            metaDataToTriggerIdentifier.put(metaData, triggerIdentifier);
        }

        // Non-payload triggers keep payloadId 0 and stay out of the id map.
        if (triggerIdentifier.payloadId > 0) {
            idToProbeInstrumentationTarget.put(triggerIdentifier.payloadId, context);
            context.setPayloadLimit(triggerIdentifier.payloadId);
        }
        // A context with a reused name replaces the earlier context under that name.
        AnnotationHandler.getJavaCollector().nameToProbeContext.put(triggerIdentifier.name, context);

        context.startRecording();
    }

    // UTILITY METHODS

    /**
     * Get the currently available time measurement granularity
     * in 1/1,000,000th of a second.
     */
    public static long microTime() {
        // Both branches return microseconds, but the millisecond clock only has millisecond steps,
        // for example 1500 ms becomes 1500000. nanoTime has an arbitrary origin, so only
        // differences between values are meaningful.
        if (java15) {
            return System.nanoTime() / 1000;
        } else {
            return System.currentTimeMillis() * 1000;
        }
    }

    public static void main(String [] args) {
        // Only prints a notice; the agent is not started from here.
        System.out.println("NOTE: The instructions for remote profiling have changed.");
        System.out.println("      Please see the help under remote sessions invocation table");
        System.out.println("      on how to proceed.");
    }




    /**
     * Runs a class's main method on a new thread named "main", used by executeMain.
     */
    private static class MainThread extends Thread {
        private Class mainClass;
        private  String [] args;

        public MainThread (Class mainClass, String [] args) {
            super("main");
            this.mainClass = mainClass;
            this.args = args;
        }

        public void run() {
            // The String[] class is resolved once through classForName and cached in
            // stringArrayClass.
            final Class [] CLASS_OBJECT_ARRAY = new Class[] {
                stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass
            };

            final Object [] OBJECT_ARRAY = new Object[] { args };

            try {
                // getDeclaredMethod finds only a main declared on the class itself. setAccessible
                // inside doPrivileged lets a non-public main run.
                Method method = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        Method method = mainClass.getDeclaredMethod("main", CLASS_OBJECT_ARRAY);
                        method.setAccessible(true);
                        return method;
                    }
                });
                // The arguments array is wrapped in an Object[] so it reaches main as its single
                // parameter instead of being spread as separate arguments.
                method.invoke(null, OBJECT_ARRAY);

            } catch (InvocationTargetException e) {
                // An exception thrown by main is reported through its own stack trace, and the
                // thread then ends.
                e.getTargetException().printStackTrace();
            } catch (PrivilegedActionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class TriggerIdentifier {
        String name;
        /**
         * Zero means the trigger has no payload.
         */
        int payloadId;
    }

    static Class stringArrayClass;

    static {
        // Order matters here. jvmtiUsed must be settled before the library is chosen and before
        // newMainThreadCreated copies it, and the native library must be linked before
        // registerAllAnnotationMethods calls native registration.
        if (!Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) {
            try {
                // If getenv throws, for example a SecurityException, the attach-mode check on the
                // next line is skipped as well.
                String jvmtiProperty = System.getenv(ENVNAME_ZENDENO_JVMTI);
                if (jvmtiProperty != null) {
                    jvmtiUsed = (new Boolean(jvmtiProperty)).booleanValue();
                }
                jvmtiUsed |= AttachManager.attachMode;

            } catch (Throwable t) {
                // swallow
            }

            if (AgentEnvironment.isJFalconMode()) {
                jvmtiUsed = true;
            }

            newMainThreadCreated = jvmtiUsed;

            String javaVersion = System.getProperty("java.version");
            java15 = javaVersion != null && !javaVersion.startsWith("1.5");


            try {
                String libraryName = jvmtiUsed ? "jprofilerti" : "zendeno";

                // In the standard (i.e. non-jvmti) mode the native library is loaded here,
                // in JVMTI mode it is loaded externally
                if (!jvmtiUsed) {
                    LibraryLoader.load(libraryName, System.getProperty("java.library.path"));
                }

                LockManager.prepare();
                registerAllAnnotationMethods();
                if (!AgentEnvironment.isJFalconMode()) {
                    startCommunication();
                }

                if (!Boolean.getBoolean("zendeno.monitoring") &&
                        "mixed mode".equals(System.getProperty("java.vm.info"))) {
                    System.err.println("ZendeNo> Hotspot compiler enabled");
                }

                // Trigger initialization runs on a daemon thread so class initialization does not
                // wait for it. It passes !attachMode and true, unlike updateConfig.
                if (hasConfig()) {
                    // Trigger initialization runs in a separate daemon thread
                    Thread initThread = new Thread("_zendeno_trigger_initializer") {
                        {
                            setDaemon(true);
                        }

                        public void run() {
                            AnnotationHandler.updateProbeConfig(TriggerManager.initialize(), !AttachManager.attachMode, true);
                        }
                    };
                    initThread.start();
                }
                registerAgentProperty();
                if (!AgentEnvironment.isJFalconMode()) {
                    // The warning is skipped in JFalcon mode.
                    final List dangerousVMParameters = getDangerousVMParameters();
                    if (dangerousVMParameters.size() > 0) {
                        System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " + dangerousVMParameters);
                        System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations");
                    }
                }
            } catch (Throwable t) {
                // Any failure is printed and class initialization still completes, leaving the
                // steps after the failure undone.
                t.printStackTrace();
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
     * so the call fits inside an expression such as the one in MainThread.run.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private Agent() {}

}
