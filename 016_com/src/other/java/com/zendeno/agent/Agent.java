/*
 * Static bridge between the native profiling agent and the Java-side subsystems: the static
 * initializer runs setup once, if the class name contains "zendeno" and the no-load property is
 * not true. Native methods expose agent state. Package-private hooks forward configuration,
 * shutdown, class-load and MBean events to ConfigParser, ProbeHandler, Sampler, TriggerManager and
 * the registrars. CPU and allocation recording share the call-tree, local-trackable and global
 * recording switches, and each turns them off only while the other is off. Probe settings go to
 * the matching ProbeContext objects, and to ProbeTrackingManager defaults when no context matches
 * or for builtin.AllCustom. Heap dumps first settle on an absolute file path and then delegate to
 * HprofHeapdumpAction.
 */
package com.zendeno.agent;

import com.zendeno.agent.config.ConfigParser;
import com.zendeno.agent.config.ConfigPostProcessor;
import com.zendeno.agent.gc.GcRecorder;
import com.zendeno.agent.mbean.MBeanInitializer;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTrackingManager;
import com.zendeno.agent.probe.RetransformSupport;
import com.zendeno.agent.probe.classload.ClassLoadTracker;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeSettings;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.sampler.Sampler;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.RuntimeChecks;
import com.zendeno.agent.util.MBeanRegistrar;
import com.zendeno.agent.util.logging.LoggingConstants;
import com.zendeno.agent.util.logging.LogSink;
import com.zendeno.agent.util.PropertyPublisher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; the private constructor at the end keeps the class from being
 * instantiated.
 */
public class Agent {
	final public static int ASM_VERSION = 589824;
	private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler"; //$NON-NLS-N$
	private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

	static {
		// Static initialization runs only when the class lives under a name containing "zendeno"
		// and the "zendeno.noload" system property is not set to true.
		if (Agent.class.getName().contains("zendeno") &&  //$NON-NLS-N$
				!Boolean.getBoolean(Agent.PROPERTY_ZENDENO_NOLOAD)) {
			// initStatic catches every Throwable itself, so a failing setup step only prints a
			// stack trace and never fails class initialization.
			initStatic();
		}
	}
	
	/**
	 * Only warns on standard error when ModuleOpener reports dangerous parameters; startup
	 * continues either way.
	 */
	private static void checkDangerousVMParameters() {
		List<String> dangerous = ModuleOpener.getInstance().getDangerousParameters();
		if (!dangerous.isEmpty()) {
			System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " + dangerous); //$NON-NLS-1$
			System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations"); //$NON-NLS-1$
		}
	}

	static native public void registerComponentType(Class clazz, String methodName, int maxWaitTimeUs);
	static native public void registerDisplayName(Class clazz, String methodName, String description, int maxWaitTimeUs, boolean omitProbe);
	static native void addBookmark(String text);
	
	native public static void setThreadName(Thread thread, String name);
	
	native public static boolean hasStartupConfig();
	native public static void retransformClasses(String[] errors);
	native public static void runnableSleep(int ms);
	native public static int getStoredDeadTreeCount();
	native public static long getCounter();
	native private static void runOfflineComm0(Object connection, int port);
	native private static void setOverrideThreadStatus0(long manager, int status);
	native private static void resetOverrideThreadStatus0(long manager);
	
	native private static boolean isOffline();
	native private static int getPort();
	native public static boolean isJvmti11();
	native private static boolean isFullyRetransformable();
	native public static long getVmStartTime();
	native public static void registerThreadStart(Thread thread, Object threadGroup, int threadGroupPos, String name);
	native public static long getTag(Object o, boolean weakContent);
	native public static boolean hasHeapDump();
	
	native public static void setClassProbeRecording(boolean recording);
	native public static ZendeNoThreadManager.Platform[] getJavaThreadManagers0();
	
	private static native String getAgentPath0();
	native public static void setConfigModification(String id, String paramName);
	native public static void setThreadTracking(boolean enable);
	native public static void setVirtualThreadTracking(boolean enable);
	native public static boolean setHasShutdownActions(boolean enable);
	
	public static long instanceId;
	/**
	 * Shared with setAllocRecording, which keeps the shared switches on while this is true;
	 * setCpuRecording in turn checks InstrumentationCallee.isAllocRecording before switching them
	 * off.
	 */
	private static boolean cpuRecording = false;
	
	public static long getInstanceId() {
		return instanceId;
	}
	
	/**
	 * The thread manager's native pointer is passed through, so the singleton ZendeNoThreadManager
	 * must exist before this is called.
	 */
	public static void setOverrideThreadStatus(int status) {
		setOverrideThreadStatus0(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, status);
	}
	
	public static void resetOverrideThreadStatus() {
		resetOverrideThreadStatus0(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
	}
	
	static void handleShutdownActions() {
		TriggerManager.handleShutdownActions();
		ControllerImpl.handleShutdownActions();
	}
	
	/**
	 * Component values are post-processed before the data is parsed, and the single parsed root
	 * element then updates probe configuration before the sampler.
	 */
	static void updateConfig(int protocol, byte[] configData, String baseDir, int[] resolvedKeySizes, int[] componentKeys, Object[] componentValues) {
		ConfigPostProcessor.process(componentValues);
		XMLElement rootElement = ConfigParser.parse(protocol, configData, baseDir, resolvedKeySizes, componentKeys);
		ProbeHandler.updateProbeConfig(rootElement);
		Sampler.updateConfig(rootElement);
	}
	
	static void initMBean() {
		MBeanRegistrar.register();
	}
	
	static void resumeRecording() {
		ConfigParser.resume();
	}
	
	static long getAvailablePermGen() {
		return Sampler.getAvailablePermGen();
	}
	
	/**
	 * The thread is a daemon, so the blocking native communication loop does not keep the JVM
	 * alive on its own.
	 */
	public static void startOfflineListener(final int port) {
		new Thread(COMM_THREAD_NAME) {
			{setDaemon(true);}

			@Override
			public void run() {
				runOfflineComm0(ProbeHandler.getJavaCollector(), port);
			}
		}.start();
	}
	
	/**
	 * With enable true and ensureFullRecording false, allocation, global and local-trackable
	 * recording turn on while call-tree recording keeps its state. Disabling while CPU recording
	 * is on only clears the allocation flag. The return value is the resulting call-tree state,
	 * not the requested one.
	 */
	static boolean setAllocRecording(boolean enable, boolean ensureFullRecording) {
		InstrumentationCallee.setAllocRecording(enable);
		if (enable) {
			RecordingSwitch.setRecording(true);
			if (ensureFullRecording) {
				InstrumentationCallee.setCallTreeRecording(true);
			}
			InstrumentationCallee.setLocalTrackableRecording(true);
		} else {
			if (!cpuRecording) {
				InstrumentationCallee.setCallTreeRecording(false);
				InstrumentationCallee.setLocalTrackableRecording(false);
				RecordingSwitch.setRecording(false);
			}
		}
		return InstrumentationCallee.isCallTreeRecording();
	}
	
	static boolean setCpuRecording(boolean enable, boolean ensureFullRecording) {
		// Captured before cpuRecording is overwritten, so the descriptor transfer is reset only on
		// an off-to-on transition with ensureFullRecording.
		boolean wasOff = !cpuRecording;
		cpuRecording = enable;
		if (enable) {
			RecordingSwitch.setRecording(true);
			if (ensureFullRecording) {
				if (wasOff) {
					ProbeHandler.resetDescriptorTransfer();
				}
				InstrumentationCallee.setCallTreeRecording(true);
			}
			InstrumentationCallee.setLocalTrackableRecording(true);
		} else {
			// The shared switches stay on while allocation recording still needs them.
			if (!InstrumentationCallee.isAllocRecording()) {
				InstrumentationCallee.setCallTreeRecording(false);
				InstrumentationCallee.setLocalTrackableRecording(false);			
				RecordingSwitch.setRecording(false);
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
	 * Triggers an HPROF heap dump. The proposed file name is only used if baiWorkaround is set and
	 * the file can be created and deleted; otherwise a temporary file is used.
	 * @return the result of the heap dump action, or null if the temporary file could not be created
	 */
	public static String triggerHprofDump(String optionalProposedFilename, boolean baiWorkaround, boolean live, boolean gzip) {
		// Without baiWorkaround the proposed name is dropped and the overload below creates a
		// temporary file.
		String proposedFilename = optionalProposedFilename;
		if (!baiWorkaround) {
			proposedFilename = null;
		} else {
			try {
				// Probes the location by creating or opening the file, setting its length to 1 and
				// closing it; any failure here, including a missing directory, falls to the catch
				// and drops the name.
				RandomAccessFile raf = new RandomAccessFile(optionalProposedFilename, "rw"); //$NON-NLS-N$
				raf.setLength(1);
				raf.close();
				File file = new File(optionalProposedFilename);
				// If delete fails but the file is gone, the name is kept. If it still exists, one
				// retry follows after 500 ms, and the name is dropped only when the file survives
				// that too.
				if (!file.delete()) {
					if (file.exists()) {
						Thread.sleep(500);
						if (!file.delete()) {
							if (file.exists()) {
								proposedFilename = null;
							}
						}
					}
				}
			} catch (Throwable throwable) {
				proposedFilename = null;
			}
		}
		// Uses the default logging sink; a null name here means the overload creates a temporary
		// file.
		return triggerHprofDump(LoggingConstants.DEFAULT_SINK, proposedFilename, live, gzip);
	}
	
	/**
	 * Like {@link #triggerHprofDump(String, boolean, boolean, boolean)}, but with a given logging sink.
	 * A temporary file is used if no file name is given.
	 */
	public static String triggerHprofDump(LogSink logSink, String optionalProposedFilename, boolean live, boolean gzip) {
		try {
			if (optionalProposedFilename == null) {
				// The temporary file lives in the agent temp directory, and its suffix depends on
				// gzip. The file itself already exists when the path is handed on.
				File file = File.createTempFile("jdm", HprofHeapdumpAction.getTempSuffix(gzip), //$NON-NLS-N$
						AgentEnvironment.getTempDir()); 
				optionalProposedFilename = file.getAbsolutePath();
			} else {
				optionalProposedFilename = new File(optionalProposedFilename).getAbsolutePath();
			}
			return HprofHeapdumpAction.triggerHprofDump(logSink, optionalProposedFilename, live, false, gzip);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
    public static void setProbeTracking(String classFqn, TrackingInfo ti, boolean trackable, boolean recordableEager) {
        // showOutput is true, so an unknown non-builtin name may print the available probes when
        // the zendeno.showProbeNameMessage property is set.
        ProbeContext[] contexts = getContext(classFqn, true);
        // With no matching context, or for builtin.AllCustom, the settings are stored as defaults
        // in ProbeTrackingManager; the loop below then applies them to any contexts that exist.
        if (isUpdateDefault(contexts, classFqn)) {
            ProbeTrackingManager.INSTANCE.setTracking(classFqn, ti, trackable, recordableEager);
        }
        for (ProbeContext context : contexts) {
            context.getSettings().applyTracking(ti, trackable, recordableEager);
        }
    }
	
	public static void setProbeRecording(String classFqn, boolean enable, boolean ensureFullRecording, boolean[] params, boolean recordStatsOnly) {
		// The GC probe has no ProbeContext and is routed to GcRecorder instead.
		if ("builtin.GCProbe".equals(classFqn)) {
			setGCRecording(enable, recordStatsOnly);
		} else {
			ProbeContext[] contexts = getContext(classFqn, true);
			if (isUpdateDefault(contexts, classFqn)) {
				ProbeTrackingManager.INSTANCE.setRecording(classFqn, enable, ensureFullRecording, true);
			}
			for (ProbeContext context : contexts) {
				
				// Only the first element of params is used; null or empty params give false.
				setProbeRecording(enable, ensureFullRecording, params != null && params.length > 0 && params[0], recordStatsOnly, context, getJavaThreadManagers0());
			}
		}
	}
	
	static void startProbeRecordingProfile() {
		ProbeTrackingManager.INSTANCE.start();
	}
	
	/**
	 * Variant that prints no lookup messages for non-builtin names, never records statistics only,
	 * uses the supplied thread manager platforms, and passes false as the last argument to
	 * ProbeTrackingManager instead of true.
	 */
	static void setProbeRecording(String classFqn, boolean enable, boolean ensureFullRecording, boolean value,
			ZendeNoThreadManager.Platform[] platformValues) {
		if ("builtin.GCProbe".equals(classFqn)) {
			setGCRecording(enable, false);
		} else {
			ProbeContext[] contexts = getContext(classFqn, false);
			if (isUpdateDefault(contexts, classFqn)) {
				ProbeTrackingManager.INSTANCE.setRecording(classFqn, enable, ensureFullRecording, false);
			}
			for (ProbeContext context : contexts) {
				setProbeRecording(enable, ensureFullRecording, value, false, context, platformValues);
			}
		}
	}
	
	/**
	 * An empty context array means the probe is unknown so far, so the setting must be kept as a
	 * default for probes that appear later.
	 */
	private static boolean isUpdateDefault(ProbeContext[] contexts, String classFqn) {
	    return contexts.length == 0 || "builtin.AllCustom".equals(classFqn);
	}
	
	/**
	 * A null context is ignored.
	 */
	private static void setProbeRecording(boolean enable, boolean ensureFullRecording, boolean value, boolean recordStatsOnly,
			ProbeContext context, ZendeNoThreadManager.Platform[] platformValues) {
		if (context != null) {
			// Only on the off-to-on transition is a payload descriptor's payload cleared and the
			// descriptor transfer reset; repeated enables keep existing data.
			if (!context.isRecording() && enable) {
				if (context.getDescriptor() != null && context.getDescriptor().isPayload()) {
					ProbeHandler.clearPayload(context.getId());
				}
				ProbeHandler.resetDescriptorTransfer();
			}
			context.getSettings().applyRecording(enable, ensureFullRecording, value, recordStatsOnly, platformValues);
		}
	}
	
	static void registerClassLoad(Class clazz, ClassLoader loader) {
		ClassLoadTracker.getInstance().classLoaded(clazz, loader);
	}
	
	private static ProbeContext[] getContext(String classFqn, boolean showOutput) {
		// builtin.AllCustom selects every context that is already trackable or recordable, not
		// every context.
		if ("builtin.AllCustom".equals(classFqn)) {
			List<ProbeContext> res = null;
			for (ProbeContext context : ProbeHandler.getJavaCollector().allContexts) {
				ProbeSettings settings = context.getSettings();
				if (settings.isTrackable() || settings.isRecordable()) {
					// The list is created lazily, so when nothing matches, the shared empty array
					// is returned without allocating.
					if (res == null) {
						res = new ArrayList<ProbeContext>();
					}
					res.add(context);
				}
			}
			return res == null ? EMPTY_ARRAY : res.toArray(EMPTY_ARRAY);
		}
        ProbeContext context = getProbeContext(classFqn);
        if (context == null) {
        	// Unknown builtin probes always print the list of non-hidden probes, whatever
        	// showOutput says; other names print only with showOutput and the system property set.
        	if (classFqn.startsWith("builtin.")) {
				System.err.println("ZendeNo> Probe " + classFqn + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
				System.err.println("ZendeNo> Available probes are: "); //$NON-NLS-1$
				for (ProbeContext c : ProbeHandler.getJavaCollector().allContexts) {
                	if (!c.isHidden()) {
                        System.err.println("ZendeNo>   " + c.getName());
                	}
                }	
        	} else if (showOutput && Boolean.getBoolean("zendeno.showProbeNameMessage")) {
        		System.err.println("ZendeNo> Probe " + classFqn + " not found. Setting stored for probes that are added in the future."); //$NON-NLS-1$ //$NON-NLS-2$
				System.err.println("ZendeNo> Currently available probes are: "); //$NON-NLS-1$
				
				for (ProbeContext c : ProbeHandler.getJavaCollector().allContexts) {
                	if (!c.isHidden()) {
                        System.err.println("ZendeNo>   " + c.getName());
                	}
                }	
        	}
            return EMPTY_ARRAY;
        }
        return new ProbeContext[] {context};
    }
	/**
	 * Zero-length and shared; toArray allocates a correctly sized array whenever the list is
	 * non-empty.
	 */
	private static final ProbeContext[] EMPTY_ARRAY = new ProbeContext[0];

	static ProbeContext getProbeContext(String classFqn) {
		return ProbeHandler.getJavaCollector().getProbeContext(classFqn);
	}
	
	private static Object connectedBuffer;
	public static final String ZENDENO_CONNECTED_BUFFER_CLASS = "zendeno.connectedBufferClass";
	public static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";

	private static String agentPath;

	public static String getAgentPath() {
		// Cached after the first native lookup; a null result is not cached, so the native call
		// repeats. setAgentPath replaces the cached value.
		if (agentPath == null) {
			agentPath = getAgentPath0();
		}
		return agentPath;
	}
	
	public static void setAgentPath(String agentPath) {
		Agent.agentPath = agentPath;
	}
	
	private static void initStatic() {
		// The steps run in order, and a Throwable from any step skips all later ones, including
		// the instance id and property publishing.
		try {
			System.setProperty("jna.profiler.prefix", "__ejt_nmp_");
			AllocationCallee.init();
			addRmiExports();
			RetransformSupport.setup(Agent.isFullyRetransformable());
			initVmIdentifier();
			LockManager.prepare();
			registerAgentProperty(false);
			checkDangerousVMParameters();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	public static void initVmIdentifier() {
		SecureRandom random = new SecureRandom();
		// Loops until the value is non-zero, so zero keeps meaning unset. A call when an id
		// already exists leaves it unchanged.
		while (instanceId == 0) {
			instanceId = random.nextLong();
		}
	}
	
	public static void initFromController() {
		// nop in agent system
	}
	
	/**
	 * Synchronized so concurrent calls do not interleave. MBean registration and initialization
	 * errors are ignored, so the timing calls and the attach message always run.
	 */
	public static synchronized void vmInit(boolean attachModeActivationSync, String tempDir) {
		AgentEnvironment.setNativeTempDir(tempDir);
		ProbeCallee.setProbeRecording(true);
		try {
			MBeanRegistrar.register(attachModeActivationSync);
		} catch (Throwable t) {
			// ignore
		}
		if (attachModeActivationSync) {
			try {
				MBeanInitializer.init();
			} catch (Throwable t) {
				// ignore
			}
		}
		initTiming();
		if (attachModeActivationSync) {
			System.err.println("ZendeNo> Attach mode initialized");
		}
	}
	
	
	public static void startSampler() {
		try {
			Sampler sampler = new Sampler(SAMPLER_THREAD_NAME);
			sampler.start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void registerConnectionAgentProperty(boolean newValue) {
		boolean debugMonitor = Boolean.getBoolean("zendeno.debugAgentMonitor");
		try {
			boolean skipBasicRegistration = false;
			if (connectedBuffer == null) {
				// On the first call the buffer comes from the static field connectedBuffer of the
				// class named by the system property; otherwise publishing the property returns
				// the buffer and already contains the value, so the write below is skipped.
				String className = System.getProperty(ZENDENO_CONNECTED_BUFFER_CLASS);
				if (className != null) {
					Class<?> clazz = Class.forName(className);
					connectedBuffer = clazz.getField("connectedBuffer").get(null);
				} else {
					connectedBuffer = PropertyPublisher.publish("zendeno.guiConnected", 3, 5, String.valueOf(newValue), 10);
					skipBasicRegistration = true;
				}
			}
			if (!skipBasicRegistration) {
				// Later calls overwrite the value from position 0 with its bytes and a zero
				// terminator. For false that is five bytes plus the zero byte; for true, four plus
				// the zero. A buffer that is not a ByteBuffer throws ClassCastException, which is
				// caught.
				ByteBuffer buffer = (ByteBuffer) connectedBuffer;
				buffer.position(0);
				buffer.put(String.valueOf(newValue).getBytes());
				buffer.put((byte) 0);
			}
			if (debugMonitor) System.err.println("Connection property published");
		} catch(Throwable t) {
			if (debugMonitor) {
				 System.err.println("Connection property not published");
				 t.printStackTrace();
			}
		}
	}
	
	public static Object getConnectedBuffer() {
		return connectedBuffer;
	}
	
	public static void registerAgentProperty(boolean handlesDispatchPing) {
		boolean debugMonitor = Boolean.getBoolean("zendeno.debugAgentMonitor");
		try {
			// Own try block, so a failure publishing zendeno.loaded does not stop the remaining
			// properties.
			try {
				PropertyPublisher.publish("zendeno.loaded", 1, 5, "true");
			} catch(Throwable t) {}
			// When dispatch pings are handled, the connection flag is published instead of
			// protocol, port and offline state.
			if (!handlesDispatchPing) {
				PropertyPublisher.publish("zendeno.protocol", 1, 5, String.valueOf(66));
				PropertyPublisher.publish("zendeno.port", 1, 5, String.valueOf(Agent.getPort()));
				PropertyPublisher.publish("zendeno.offline", 1, 5, String.valueOf(Agent.isOffline()));
			} else {
				registerConnectionAgentProperty(true);
			}
			if (debugMonitor) System.err.println("Agent properties published");
		} catch(Throwable t) {
			if (debugMonitor) {
				 System.err.println("Agent properties not published");
				 t.printStackTrace();
			}
		}	
	}
	
	private static void initTiming() {
		// Ten matched enter and exit calls on the instrumentation filter hooks, each exit directly
		// after its enter.
		for (int i = 0; i < 10; i++) {
			InstrumentationCallee.__ejt_filter_enterMethod((short) 1, (short) 0, (short) 0);
			InstrumentationCallee.__ejt_filter_exitMethod((short) 0, (short) 0);
		}
	}

	/**
	 * result must hold at least as many entries as there are annotations; otherwise the index
	 * exception is caught and 0 is returned, with the names already written left in place.
	 */
	public static int getClassAnnotations(Class clazz, String[] result) {
		try {
			Annotation[] res = clazz.getAnnotations();
			for (int i = 0; i < res.length; i++) {
				result[i] = res[i].annotationType().getName();
			}
            return res.length;
		} catch (Throwable t) {
            return 0;
		}
	}
	
	/**
	 * Exports both RMI transport packages through ModuleOpener; a missing class or failed export
	 * is silent unless zendeno.debugModules is set.
	 */
	public static void addRmiExports() {
		try {
			Class connection = Class.forName("sun.rmi.transport.Connection");
			ModuleOpener.getInstance().addExports(connection, "sun.rmi.transport");
			ModuleOpener.getInstance().addExports(connection, "sun.rmi.transport.tcp");
		} catch (Throwable t) {
			if (Boolean.getBoolean("zendeno.debugModules")) {
				t.printStackTrace();
			}
		}
	}
	
	public static boolean isConfigUpdatable() {
		// Both conditions must hold: the native JVMTI check and runtime checks not being disabled.
		return isJvmti11() && !RuntimeChecks.isDisabled();
	}
	
	private static void setGCRecording(boolean enable, boolean recordStatsOnly) {
		if (enable) {
			// The start value is the negated wall-clock time in microseconds plus the native
			// counter; at 1000 ms it is -1,000,000 plus the counter.
			GcRecorder.start(-(System.currentTimeMillis()*1000)+getCounter());
		} else {
			// Disabling does not simply switch the recorder off: setEnabled receives
			// recordStatsOnly, so a true value there passes true.
			GcRecorder.setEnabled(recordStatsOnly);
		}
	}
	
	private Agent() {
		// empty
	}
	
}
