/*
 * Redirects calls made on the public Controller API class, and on the enter and exit methods of
 * the injected ThreadState class, to handler methods that forward them to the agent-side
 * Controller. getInterceptionMethods pairs each intercepted signature with a handler name and the
 * argument positions to pass along. The caller's option objects and enum constants belong to the
 * API's own classes, so they are converted into the agent-side types before forwarding. Option
 * objects are copied by calling their boolean getters through reflection; a getter that is absent
 * or fails leaves the agent-side default in place. Thread status constants are turned into numeric
 * codes by ordinal.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.Agent;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeRecordingOptions;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Probe that implements advice for methods of the Controller API class and the injected ThreadState class.
 */
public class ControllerProbe extends AbstractProbe
{
	/**
	 * Both class names are in the slash-separated internal form used inside JVM descriptors, such
	 * as the one in "(ZLcom/zendeno/api/controller/TrackingOptions;)V".
	 */
	private static final String controllerClassName = "com/zendeno/api/controller/Controller";
	private static final String threadStateClassName = "com/zendeno/api/probe/injected/ThreadState";

	public ControllerProbe()
	{
		super(true);
	}


	/**
	 * Overloads share a method name and differ only in descriptor, so each one gets its own
	 * handler name; for example, the two startCPURecording entries differ only in "(Z)V" versus
	 * the variant with TrackingOptions. Every entry passes the same 6144 value.
	 */
	public InterceptionMethod[] getInterceptionMethods()
	{
		// The argument-position array for each entry has exactly one index per parameter in its
		// descriptor. For example, startProbeTracking takes four parameters and gets argsPrefix4,
		// while no-argument methods get no array. The last two entries target ThreadState instead
		// of Controller.
		return new InterceptionMethod[] {
				new InterceptionDefinition(controllerClassName, "startCPURecording", "(Z)V", 6144).setTargetMethodName("startCPURecording").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "startCPURecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144).setTargetMethodName("startCPURecording2").withArgs(argsPrefix2),
				new InterceptionDefinition(controllerClassName, "stopCPURecording", "()V", 6144).setTargetMethodName("stopCPURecording"),
				new InterceptionDefinition(controllerClassName, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144).setTargetMethodName("startProbeRecording").withArgs(argsPrefix2),
				new InterceptionDefinition(controllerClassName, "startProbeRecording", "(Ljava/lang/String;Lcom/zendeno/api/controller/ProbeRecordingOptions;)V", 6144).setTargetMethodName("startProbeRecording2").withArgs(argsPrefix2),
				new InterceptionDefinition(controllerClassName, "stopProbeRecording", "(Ljava/lang/String;)V", 6144).setTargetMethodName("stopProbeRecording").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "startProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144).setTargetMethodName("startProbeTracking").withArgs(argsPrefix4),
				new InterceptionDefinition(controllerClassName, "stopProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144).setTargetMethodName("stopProbeTracking").withArgs(argsPrefix4),
				new InterceptionDefinition(controllerClassName, "startComplexityRecording", "()V", 6144).setTargetMethodName("startComplexityRecording"),
				new InterceptionDefinition(controllerClassName, "stopComplexityRecording", "()V", 6144).setTargetMethodName("stopComplexityRecording"),
				new InterceptionDefinition(controllerClassName, "startCallTracer", "(IZZ)V", 6144).setTargetMethodName("startCallTracer").withArgs(argsPrefix3),
				new InterceptionDefinition(controllerClassName, "stopCallTracer", "()V", 6144).setTargetMethodName("stopCallTracer"),
				new InterceptionDefinition(controllerClassName, "startMonitorRecording", "()V", 6144).setTargetMethodName("startMonitorRecording"),
				new InterceptionDefinition(controllerClassName, "startMonitorRecording", "(II)V", 6144).setTargetMethodName("startMonitorRecording2").withArgs(argsPrefix2),
				new InterceptionDefinition(controllerClassName, "stopMonitorRecording", "()V", 6144).setTargetMethodName("stopMonitorRecording"),
				new InterceptionDefinition(controllerClassName, "startAllocRecording", "(Z)V", 6144).setTargetMethodName("startAllocRecording").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "startAllocRecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144).setTargetMethodName("startAllocRecording2").withArgs(argsPrefix2),
				new InterceptionDefinition(controllerClassName, "stopAllocRecording", "()V", 6144).setTargetMethodName("stopAllocRecording"),
				new InterceptionDefinition(controllerClassName, "addBookmark", "(Ljava/lang/String;)V", 6144).setTargetMethodName("addBookmark").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "addBookmark", "(Ljava/lang/String;IZ)V", 6144).setTargetMethodName("addBookmark2").withArgs(argsPrefix3),
				new InterceptionDefinition(controllerClassName, "triggerThreadDump", "()V", 6144).setTargetMethodName("triggerThreadDump"),
				new InterceptionDefinition(controllerClassName, "triggerHeapDump", "()V", 6144).setTargetMethodName("triggerHeapDump"),
				new InterceptionDefinition(controllerClassName, "triggerHeapDump", "(Lcom/zendeno/api/controller/HeapDumpOptions;)V", 6144).setTargetMethodName("triggerHeapDump2").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "markHeap", "()V", 6144).setTargetMethodName("markHeap"),
				new InterceptionDefinition(controllerClassName, "saveSnapshot", "(Ljava/io/File;)V", 6144).setTargetMethodName("saveSnapshot").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "startThreadProfiling", "()V", 6144).setTargetMethodName("startThreadProfiling"),
				new InterceptionDefinition(controllerClassName, "stopThreadProfiling", "()V", 6144).setTargetMethodName("stopThreadProfiling"),
				new InterceptionDefinition(controllerClassName, "startVMTelemetryRecording", "()V", 6144).setTargetMethodName("startVMTelemetryRecording"),
				new InterceptionDefinition(controllerClassName, "stopVMTelemetryRecording", "()V", 6144).setTargetMethodName("stopVMTelemetryRecording"),
				new InterceptionDefinition(controllerClassName, "saveSnapshotOnExit", "(Ljava/io/File;)V", 6144).setTargetMethodName("saveSnapshotOnExit").withArgs(argsPrefix1),
				new InterceptionDefinition(controllerClassName, "enableTriggerGroup", "(ZLjava/lang/String;)V", 6144).setTargetMethodName("enableTriggerGroup").withArgs(argsPrefix2),
				new InterceptionDefinition(controllerClassName, "enableTriggers", "(Z)V", 6144).setTargetMethodName("enableTriggers").withArgs(argsPrefix1),

				new InterceptionDefinition(threadStateClassName, "enter", "()V", 6144).setTargetMethodName("enterThreadState"),
				new InterceptionDefinition(threadStateClassName, "exit", "()V", 6144).setTargetMethodName("exitThreadState"),
		};
	}

	/**
	 * Each array lists argument positions 0 to N-1 and is chosen by the parameter count of the
	 * intercepted method. The arrays are static, so they already exist when getInterceptionMethods
	 * runs on any instance, even though they are declared after it.
	 */
	private static final int[] argsPrefix1 = { 0 };
	private static final int[] argsPrefix2 = { 0, 1 };
	private static final int[] argsPrefix3 = { 0, 1, 2 };
	private static final int[] argsPrefix4 = { 0, 1, 2, 3 };

	// implements {@link com/zendeno/api/controller/Controller::startCPURecording(boolean)}
	public void startCPURecording(Class<?> clazz, Object instance, boolean enableRetransform)
	{
		// Every handler takes the intercepted class and instance first, followed by the
		// intercepted call's arguments in order. This one ignores the first two and forwards the
		// flag unchanged.
		Controller.startCPURecording(enableRetransform);
	}

	// implements {@link com/zendeno/api/controller/Controller::startCPURecording(boolean, TrackingOptions)}
	public void startCPURecordingWithOptions(Class<?> clazz, Object instance, boolean enableRetransform, Object trackingOptions)
	{
		// The options arrive typed as Object because they are the API-side class, not the imported
		// agent-side TrackingOptions. They are rebuilt field by field through reflection before
		// forwarding.
		TrackingOptions trackingOptions2 = buildTrackingOptions(trackingOptions);
		Controller.startCPURecording(enableRetransform, trackingOptions2);
	}

	// implements {@link com/zendeno/api/controller/Controller::stopCPURecording()}
	public void stopCPURecording(Class<?> clazz, Object instance)
	{
		Controller.stopCPURecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::startProbeRecording(String, boolean)}
	public void startProbeRecording(Class<?> clazz, Object instance, String probeId, boolean liveStacks)
	{
		// The probe id and flag are forwarded without checks.
		Controller.startProbeRecording(probeId, liveStacks);
	}

	// implements {@link com/zendeno/api/controller/Controller::startProbeRecording(String, ProbeRecordingOptions)}
	public void startProbeRecordingWithOptions(Class<?> clazz, Object instance, String probeName, Object probeRecordingOptions)
	{
		// The getters are looked up on the runtime class of the argument, so a null options object
		// throws a NullPointerException here before any option is read.
		Class<?> cls = probeRecordingOptions.getClass();
		ProbeRecordingOptions probeRecordingOptions2 = new ProbeRecordingOptions();
		// Only the events and connectionLeaks flags are copied. Each flag falls back to the value
		// a fresh agent-side ProbeRecordingOptions already holds when its getter cannot be called.
		probeRecordingOptions2.events(readBooleanOption(probeRecordingOptions, cls, "isEvents", probeRecordingOptions2.isEvents()));
		probeRecordingOptions2.connectionLeaks(readBooleanOption(probeRecordingOptions, cls, "isConnectionLeaks", probeRecordingOptions2.isConnectionLeaks()));
		// The second argument here is the agent-side copy, never the caller's object.
		Controller.startProbeRecording(probeName, probeRecordingOptions2);
	}

	// implements {@link com/zendeno/api/controller/Controller::stopProbeRecording(String)}
	public void stopProbeRecording(Class<?> clazz, Object instance, String probeId)
	{
		Controller.stopProbeRecording(probeId);
	}

	// implements {@link com/zendeno/api/controller/Controller::startProbeTracking(String, String[], ProbeObjectType, ProbeValueType)}
	public void startProbeTracking(Class<?> clazz, Object instance, String probeName, String[] attributeNames, Enum probeObjectType, Enum probeValueType)
	{
		// The enum constants are matched by name, not ordinal, so both enum types must declare the
		// same constant names. valueOf throws IllegalArgumentException for a name it lacks, and a
		// null constant throws NullPointerException at name().
		Controller.startProbeTracking(probeName, attributeNames, ProbeObjectType.valueOf(probeObjectType.name()), ProbeValueType.valueOf(probeValueType.name()));
	}

	// implements {@link com/zendeno/api/controller/Controller::stopProbeTracking(String, String[], ProbeObjectType, ProbeValueType)}
	public void stopProbeTracking(Class<?> clazz, Object instance, String probeName, String[] attributeNames, Enum probeObjectType, Enum probeValueType)
	{
		// The conversion is the same as in startProbeTracking, so start and stop resolve a given
		// caller constant to the same agent-side value.
		Controller.stopProbeTracking(probeName, attributeNames, ProbeObjectType.valueOf(probeObjectType.name()), ProbeValueType.valueOf(probeValueType.name()));
	}

	// implements {@link com/zendeno/api/controller/Controller::startComplexityRecording()}
	public void startComplexityRecording(Class<?> clazz, Object instance)
	{
		Controller.startComplexityRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::stopComplexityRecording()}
	public void stopComplexityRecording(Class<?> clazz, Object instance)
	{
		Controller.stopComplexityRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::startCallTracer(int, boolean, boolean)}
	public void startCallTracer(Class<?> clazz, Object instance, int depth, boolean samplingMode, boolean constructors)
	{
		// The depth and both flags are passed through unchanged; no range check is made here.
		Controller.startCallTracer(depth, samplingMode, constructors);
	}

	// implements {@link com/zendeno/api/controller/Controller::stopCallTracer()}
	public void stopCallTracer(Class<?> clazz, Object instance)
	{
		Controller.stopCallTracer();
	}

	// implements {@link com/zendeno/api/controller/Controller::startMonitorRecording()}
	public void startMonitorRecording(Class<?> clazz, Object instance)
	{
		Controller.startMonitorRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::startMonitorRecording(int, int)}
	public void startMonitorRecordingRange(Class<?> clazz, Object instance, int poolMinimum, int poolMaximum)
	{
		// The pool bounds are forwarded as given; nothing here checks that the minimum is at most
		// the maximum.
		Controller.startMonitorRecording(poolMinimum, poolMaximum);
	}

	// implements {@link com/zendeno/api/controller/Controller::stopMonitorRecording()}
	public void stopMonitorRecording(Class<?> clazz, Object instance)
	{
		Controller.stopMonitorRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::startAllocRecording(boolean)}
	public void startAllocRecording(Class<?> clazz, Object instance, boolean enableRetransform)
	{
		Controller.startAllocRecording(enableRetransform);
	}

	// implements {@link com/zendeno/api/controller/Controller::startAllocRecording(boolean, TrackingOptions)}
	public void startAllocRecordingWithOptions(Class<?> clazz, Object instance, boolean enableRetransform, Object trackingOptions)
	{
		TrackingOptions trackingOptions2 = buildTrackingOptions(trackingOptions);
		// The options conversion is shared with CPU recording through buildTrackingOptions, so
		// both read the same set of getters.
		Controller.startAllocRecording(enableRetransform, trackingOptions2);
	}

	// implements {@link com/zendeno/api/controller/Controller::stopAllocRecording()}
	public void stopAllocRecording(Class<?> clazz, Object instance)
	{
		Controller.stopAllocRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::addBookmark(String)}
	public void addBookmark(Class<?> clazz, Object instance, String name)
	{
		Controller.addBookmark(name);
	}

	// implements {@link com/zendeno/api/controller/Controller::addBookmark(String, int, boolean)}
	public void addBookmarkDetailed(Class<?> clazz, Object instance, String name, int color, boolean mailNotification)
	{
		// All three bookmark arguments are forwarded as received.
		Controller.addBookmark(name, color, mailNotification);
	}

	// implements {@link com/zendeno/api/controller/Controller::triggerThreadDump()}
	public void triggerThreadDump(Class<?> clazz, Object instance)
	{
		Controller.triggerThreadDump();
	}

	// implements {@link com/zendeno/api/controller/Controller::triggerHeapDump()}
	public void triggerHeapDump(Class<?> clazz, Object instance)
	{
		Controller.triggerHeapDump();
	}

	// implements {@link com/zendeno/api/controller/Controller::triggerHeapDump(HeapDumpOptions)}
	public void triggerHeapDumpWithOptions(Class<?> clazz, Object instance, Object heapDumpOptions)
	{
		// As with the probe recording options, a null argument fails at getClass before any getter
		// is read.
		Class<?> cls = heapDumpOptions.getClass();
		HeapDumpOptions heapDumpOptions2 = new HeapDumpOptions();
		// Each of the eight flags is copied through its getter and defaults to the fresh
		// agent-side value. Every getter uses the reporting variant, so each missing getter prints
		// its own console line.
		heapDumpOptions2.fullGc(readBooleanOption(heapDumpOptions, cls, "isFullGc", heapDumpOptions2.isFullGc()));
		heapDumpOptions2.primitiveData(readBooleanOption(heapDumpOptions, cls, "isPrimitiveData", heapDumpOptions2.isPrimitiveData()));
		heapDumpOptions2.calculateRetainedSizes(readBooleanOption(heapDumpOptions, cls, "isCalculateRetainedSizes", heapDumpOptions2.isCalculateRetainedSizes()));
		heapDumpOptions2.selectRecorded(readBooleanOption(heapDumpOptions, cls, "isSelectRecorded", heapDumpOptions2.isSelectRecorded()));
		heapDumpOptions2.retainSoftReferences(readBooleanOption(heapDumpOptions, cls, "isRetainSoftReferences", heapDumpOptions2.isRetainSoftReferences()));
		heapDumpOptions2.retainWeakReferences(readBooleanOption(heapDumpOptions, cls, "isRetainWeakReferences", heapDumpOptions2.isRetainWeakReferences()));
		heapDumpOptions2.retainPhantomReferences(readBooleanOption(heapDumpOptions, cls, "isRetainPhantomReferences", heapDumpOptions2.isRetainPhantomReferences()));
		heapDumpOptions2.retainFinalizerReferences(readBooleanOption(heapDumpOptions, cls, "isRetainFinalizerReferences", heapDumpOptions2.isRetainFinalizerReferences()));
		// The heap dump always uses the rebuilt options, which contain only the eight copied flags
		// plus whatever else the agent-side constructor sets.
		Controller.triggerHeapDump(heapDumpOptions2);
	}

	// implements {@link com/zendeno/api/controller/Controller::markHeap()}
	public void markHeap(Class<?> clazz, Object instance)
	{
		Controller.markHeap();
	}

	// implements {@link com/zendeno/api/controller/Controller::saveSnapshot(java.io.File)}
	public void saveSnapshot(Class<?> clazz, Object instance, File f)
	{
		// The File reference is forwarded as is; no existence or path check is made here.
		Controller.saveSnapshot(f);
	}

	// implements {@link com/zendeno/api/controller/Controller::startThreadProfiling()}
	public void startThreadProfiling(Class<?> clazz, Object instance)
	{
		Controller.startThreadProfiling();
	}

	// implements {@link com/zendeno/api/controller/Controller::stopThreadProfiling()}
	public void stopThreadProfiling(Class<?> clazz, Object instance)
	{
		Controller.stopThreadProfiling();
	}

	// implements {@link com/zendeno/api/controller/Controller::startVMTelemetryRecording()}
	public void startVMTelemetryRecording(Class<?> clazz, Object instance)
	{
		Controller.startVMTelemetryRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::stopVMTelemetryRecording()}
	public void stopVMTelemetryRecording(Class<?> clazz, Object instance)
	{
		Controller.stopVMTelemetryRecording();
	}

	// implements {@link com/zendeno/api/controller/Controller::saveSnapshotOnExit(java.io.File)}
	public void saveSnapshotOnExit(Class<?> clazz, Object instance, File f)
	{
		// This forwards directly, like saveSnapshot, but to the on-exit variant.
		Controller.saveSnapshotOnExit(f);
	}

	// implements {@link com/zendeno/api/controller/Controller::enableTriggerGroup(boolean, java.lang.String)}
	public void enableTriggerGroup(Class<?> clazz, Object instance, boolean enable, String triggerGroupName)
			throws IllegalArgumentException
	{
		Controller.enableTriggerGroup(enable, triggerGroupName);
	}

	// implements {@link com/zendeno/api/controller/Controller::enableTriggers(boolean)}
	public void enableTriggers(Class<?> clazz, Object instance, boolean enable)
	{
		Controller.enableTriggers(enable);
	}

	// overrides the status of the current thread with the one belonging to the given thread state constant
	public void setOverrideThreadStatus(Class<?> clazz, Enum threadStatus)
	{
		// The constant is reduced to a numeric code by its ordinal. For example, a constant at
		// ordinal 2 becomes code 3 before it reaches the agent.
		int threadStateCode = threadStatusCode(threadStatus);
		Agent.setOverrideThreadStatus(threadStateCode);
	}

	// removes the overridden status of the current thread
	public void resetOverrideThreadStatus(Class<?> clazz, Object instance)
	{
		// Unlike setOverrideThreadStatus, this takes the instance parameter and no status
		// argument.
		Agent.resetOverrideThreadStatus();
	}


	// maps the ordinal of a thread state constant to the agent's thread status code
	public static int threadStatusCode(Enum threadStatus)
	{
		// The mapping is by position, not by name. Ordinals 1, 2 and 3 give 2, 3 and 5, and
		// ordinal 0 or any ordinal above 3 gives 1; for example, ordinal 4 yields 1. A null
		// constant throws NullPointerException.
		switch (threadStatus.ordinal())
		{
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
	 * A new agent-side TrackingOptions is created on each call, so each call's result carries no
	 * state from an earlier call.
	 */
	private static TrackingOptions buildTrackingOptions(Object trackingOptions)
	{
		Class<?> cls = trackingOptions.getClass();
		TrackingOptions trackingOptions2 = new TrackingOptions();
		// These five getters use the reporting variant, so a missing one prints a console message
		// and keeps the default.
		trackingOptions2.threadStart(readBooleanOption(trackingOptions, cls, "isThreadStart", trackingOptions2.isThreadStart()));
		trackingOptions2.executors(readBooleanOption(trackingOptions, cls, "isExecutors", trackingOptions2.isExecutors()));
		trackingOptions2.awt(readBooleanOption(trackingOptions, cls, "isAwt", trackingOptions2.isAwt()));
		trackingOptions2.swt(readBooleanOption(trackingOptions, cls, "isSwt", trackingOptions2.isSwt()));
		trackingOptions2.rmi(readBooleanOption(trackingOptions, cls, "isRmi", trackingOptions2.isRmi()));

		// The http flag uses the quiet variant, so a missing isHttp getter keeps the default
		// silently. A getter that exists but fails is still reported.
		boolean http = readBooleanOptionQuiet(trackingOptions, cls, "isHttp", trackingOptions2.isHttp(), false);
		// the result of isWebServices(), where present, takes precedence over isHttp()
		http = readBooleanOptionQuiet(trackingOptions, cls, "isWebServices", http, false);
		trackingOptions2.http(http);

		// remoteEjb goes back to the reporting variant, so its absence is printed.
		trackingOptions2.remoteEjb(readBooleanOption(trackingOptions, cls, "isRemoteEjb", trackingOptions2.isRemoteEjb()));

		// This flag starts from the agent-side default and is replaced only when
		// isKotlinCoroutines exists and returns a Boolean. A missing getter is not reported.
		boolean kotlinCoroutines = trackingOptions2.isKotlinCoroutines();
		kotlinCoroutines = readBooleanOptionQuiet(trackingOptions, cls, "isKotlinCoroutines", kotlinCoroutines, false);
		trackingOptions2.kotlinCoroutines(kotlinCoroutines);

		return trackingOptions2;
	}


	/**
	 * Passing true here makes a missing getter print a message, unlike the quiet calls in
	 * buildTrackingOptions.
	 */
	private static boolean readBooleanOption(Object instance, Class<?> cls, String methodName, boolean defaultValue)
	{
		return readBooleanOptionQuiet(instance, cls, methodName, defaultValue, true);
	}


	// don't spam the console in cases where this is expected to fail
	private static boolean readBooleanOptionQuiet(Object instance, Class<?> cls, String methodName, boolean defaultValue, boolean upstreamMismatch)
	{
		// Every failure ends in one of the two catch blocks and falls through to return the
		// default, so no exception from reading an option reaches the forwarding call.
		try
		{
			// getMethod only finds public methods that take no arguments, including inherited
			// ones. A non-public getter therefore counts as missing and raises
			// NoSuchMethodException.
			Method m2 = cls.getMethod(methodName);
			// The result is cast to Boolean and unboxed. A null return throws NullPointerException
			// and a non-Boolean return throws ClassCastException, and both are caught by the
			// Throwable branch, as is an InvocationTargetException from a getter that throws.
			return (Boolean) m2.invoke(instance);
		}
		catch (NoSuchMethodException e)
		{
			// Only the absence of the getter is silenced by the flag.
			if (upstreamMismatch)
				System.err.println("ZendeNo> In Controller API: " + e.toString());
		}
		catch (Throwable e)
		{
			// Any failure other than a missing method is printed whatever upstreamMismatch says,
			// so the quiet variant still reports getters that exist but fail.
			System.err.println("ZendeNo> In Controller API: " + e.toString());
		}
		// This line is reached only after a caught failure, so callers cannot tell a missing
		// getter from one that returned the default value.
		return defaultValue;
	}

}
