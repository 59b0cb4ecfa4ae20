package com.zendeno.api.agent;

import com.zendeno.agent.ControllerImpl;

import java.io.File;

/**
 * Methods for controlling what kind of recording to perform and for saving the recorded data.
 * All calls are ignored while the public controller is disabled.
 */
public class Controller
{
	/**
	 * Names accepted as probeName by the probe recording and tracking methods below.
	 */
	public final static String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";
	public final static String PROBE_NAME_JDBC = "builtin.JdbcProbe";
	public final static String PROBE_NAME_JMS = "builtin.JmsProbe";
	public final static String PROBE_NAME_JNDI = "builtin.JndiProbe";
	public final static String PROBE_NAME_MONGO_DB = "builtin.MongoDbProbe";
	public final static String PROBE_NAME_CASSANDRA = "builtin.CassandraProbe";
	public final static String PROBE_NAME_HBASE = "builtin.HbaseProbe";
	public final static String PROBE_NAME_RMI = "builtin.RmiProbe";
	public final static String PROBE_NAME_WS = "builtin.WsProbe";
	public final static String PROBE_NAME_SERVLET = "builtin.ServletProbe";
	public final static String PROBE_NAME_FILE = "builtin.FileProbe";
	public final static String PROBE_NAME_SOCKET = "builtin.SocketProbe";
	public final static String PROBE_NAME_PROCESS = "builtin.ProcessProbe";
	public final static String PROBE_NAME_CLASS_LOADER = "builtin.ClassLoaderProbe";
	public final static String PROBE_NAME_EXCEPTION = "builtin.ExceptionProbe";
	/**
	 * Refers to all custom probes together rather than to one built-in probe.
	 */
	public final static String PROBE_NAME_ALL_CUSTOM = "builtin.AllCustom";

	/**
	 * Starts CPU recording.
	 *
	 * @param measureWaitAndIoTimes
	 *          true if you also want to measure wall clock time and I/O wait.
	 */
	public static synchronized void startCPURecording(boolean measureWaitAndIoTimes)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startCPURecording(measureWaitAndIoTimes);
	}

	/**
	 * Starts complexity recording.
	 */
	public static synchronized void startComplexityRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.setComplexityRecording(true);
	}
	/** Stops complexity recording */
	public static synchronized void stopComplexityRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.setComplexityRecording(false);
	}

	/**
	 * Starts CPU recording.
	 *
	 * @param measureWaitAndIoTimes
	 *          true if you also want to measure wall clock time and I/O wait.
	 * @param trackingOption
	 *          the relationship tracking recording option.
	 */
	public static synchronized void startCPURecording(boolean measureWaitAndIoTimes, TrackingOptions trackingOption)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startCPURecording(measureWaitAndIoTimes, trackingOption);
	}

	/**
	 * Switches on recording for the given probe.
	 *
	 * @param probeName
	 *          probe name, listed in the table of constants
	 * @param recordEvents
	 *          true if events for this probe should be recorded.
	 */
	public static void startProbeRecording(String probeName, boolean recordEvents)
	{
		// A true flag maps to EVENTS and a false flag to NONE.
		startProbeRecording(probeName, recordEvents ? ProbeRecordingOptions.EVENTS : ProbeRecordingOptions.NONE);
	}

	/**
	 * Only the JDBC probe gets an extra flag array, holding the connection leak option. Every
	 * other probe passes null, and the connection leak option is ignored for it.
	 */
	public static void startProbeRecording(String probeName, ProbeRecordingOptions probeRecordingOptions) {
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		boolean[] extraValues = null;
		// equals is called on probeName, so a null name throws NullPointerException unless the
		// controller is disabled.
		if (probeName.equals(PROBE_NAME_JDBC)) {
			extraValues = new boolean[] { probeRecordingOptions.isConnectionLeaks() };
		}
		ControllerImpl.startProbeRecording(probeName, probeRecordingOptions.isEvents(), extraValues);
	}

	/**
	 * Switches off recording for the given probe.
	 *
	 * @param probeName
	 *          probe name, listed in the table of constants
	 */
	public static void stopProbeRecording(String probeName)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopProbeRecording(probeName);
	}

	/**
	 * Switches on value tracking for the given probe.
	 *
	 * @param probeName
	 *          probe name, listed in the table of constants
	 */
	public static void startProbeTracking(String probeName, String[] ids, ProbeObjectType objectType, ProbeValueType valueType)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startProbeTracking(probeName, ids, objectType, valueType);
	}

	/**
	 * Switches off value tracking for the given probe.
	 *
	 * @param probeName
	 *          probe name, listed in the table of constants
	 */
	public static void stopProbeTracking(String probeName, String[] ids, ProbeObjectType objectType, ProbeValueType valueType)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopProbeTracking(probeName, ids, objectType, valueType);
	}

	/**
	 * Stops CPU recording.
	 */
	public static synchronized void stopCPURecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopCPURecording();
	}

	/**
	 * Starts the call tracer.
	 */
	public static synchronized void startCallTracer(int maxStackDepth, boolean recordTime, boolean recordCount)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startCallTracer(maxStackDepth, recordTime, recordCount);
	}

	/**
	 * Stops the call tracer.
	 */
	public static synchronized void stopCallTracer()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopCallTracer();
	}

	/**
	 * Starts method statistics recording
	 */
	public static void startMethodStatsRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startMethodStatsRecording();
	}

	/**
	 * Stops method statistics recording
	 */
	public static void stopMethodStatsRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopMethodStatsRecording();
	}

	/**
	 * Starts monitor recording
	 */
	public static void startMonitorRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startMonitorRecording();
	}

	/**
	 * Starts monitor recording
	 */
	public static void startMonitorRecording(int minTime, int maxStackDepth)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startMonitorRecording(minTime, maxStackDepth);
	}

	/**
	 * Stops monitor recording
	 */
	public static void stopMonitorRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopMonitorRecording();
	}

	/**
	 * Starts the object allocation recording.
	 */
	public static synchronized void startAllocRecording(boolean enableStackTelemetry)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startAllocRecording(enableStackTelemetry);
	}

	/**
	 * Starts the object allocation recording
	 *
	 * @param trackingOption
	 *          the relationship tracking recording option.
	 */
	public static synchronized void startAllocRecording(boolean enableStackTelemetry, TrackingOptions trackingOption)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startAllocRecording(enableStackTelemetry, trackingOption);
	}


	/**
	 * Stops the object allocation recording.
	 */
	public static synchronized void stopAllocRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopAllocRecording();
	}

	public static synchronized void addBookmark( String description )
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.addBookmark( description );
	}
	
	public static synchronized void addBookmark( String description, BookmarkColor color, boolean showTimeline )
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		// A null color is passed on as null rather than as a packed color value.
		ControllerImpl.addBookmark( description, color == null ? null : color.getRGB(), showTimeline);
	}
	
	/**
	 * Adds a bookmark
	 */
	public static synchronized void addBookmark(String description, int color, boolean showTimeline)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.addBookmark(description, color, showTimeline);
	}

	/**
	 * Performs a thread dump.
	 */
	public static synchronized void triggerThreadDump()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.triggerThreadDump();
	}

	/**
	 * Performs a thread dump with the given options and label.
	 */
	public static synchronized void triggerThreadDump(boolean compressedStacks, String label)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.triggerThreadDump(compressedStacks, label);
	}

	/**
	 * Performs an all-objects dump with the given label.
	 */
	public static void triggerAllObjectsDump(String label)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.triggerAllObjectsDump(label);
	}

	/**
	 * Takes an MBean snapshot.
	 */
	public static void triggerMBeanSnapshot(String objectName, String filter)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.triggerMBeanSnapshot(objectName, filter);
	}

	/**
	 * Performs a monitor dump.
	 */
	public static synchronized void triggerMonitorDump()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.triggerMonitorDump();
	}

	/**
	 * Triggers a heap dump with the default options.
	 */
	public static synchronized void triggerHeapDump()
	{
		// Checked here too, even though the overload it calls checks again.
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		// DEFAULT is frozen, so calling with it cannot change the shared options.
		triggerHeapDump(HeapDumpOptions.DEFAULT);
	}
	
	public static synchronized void triggerHeapDump(HeapDumpOptions options)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.triggerHeapDump( options );
	}

	/**
	 * Marks the heap.
	 */
	public static synchronized void markHeap()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.markHeap();
	}

	/**
	 * Saves a snapshot.
	 */
	public static synchronized void saveSnapshot(File fileOnTarget)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		// The false flag separates this call from any other saveSnapshot variant; its meaning lies
		// in ControllerImpl.
		ControllerImpl.saveSnapshot( fileOnTarget, false );
	}

	/**
	 * Starts thread profiling.
	 */
	public static void startThreadProfiling()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startThreadProfiling();
	}

	/**
	 * Stops thread profiling.
	 */
	public static void stopThreadProfiling()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopThreadProfiling();
	}

	/**
	 * Starts VM telemetry recording.
	 */
	public static void startVMTelemetryRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.startVMTelemetryRecording();
	}

	/**
	 * Stops VM telemetry recording.
	 */
	public static void stopVMTelemetryRecording()
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.stopVMTelemetryRecording();
	}

	/**
	 * Save a snapshot on JVM exit
	 */
	public static void saveSnapshotOnExit(File fileOnTarget)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.saveSnapshotOnExit(fileOnTarget);
	}

	/**
	 * Enables or disables a trigger group
	 *
	 * @param enable true to enable the triggers, false to disable them
	 * @param triggerGroupName the name of the trigger group
	 */
	public static void enableTriggerGroup(boolean enable, String triggerGroupName) throws IllegalArgumentException
	{
		// When the controller is disabled this returns silently, so no IllegalArgumentException is
		// thrown then.
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.enableTriggerGroup(enable, triggerGroupName);
	}

	/** Enables or disables all triggers */
	public static void enableTriggers(boolean enable)
	{
		if( ControllerImpl.isPublicControllerDisabled() )
			return;
		ControllerImpl.enableTriggers( enable );
	}

	/**
	 * Holds only static methods, so no instances are created.
	 */
	private Controller()
	{
	}

	/**
	 * Packs a color into one int as ARGB with alpha fixed at 255.
	 */
	public static class BookmarkColor
	{
		private int value;

		public BookmarkColor(int r, int g, int b)
		{
			// Each component keeps only its low 8 bits. Example: (255, 128, 0) becomes 0xFFFF8000,
			// and a value of 256 becomes 0.
			value = 255 << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255) << 0;
		}

		/**
		 * Private, so only Controller reads the packed value.
		 */
		private int getRGB()
		{
			return value;
		}
	}

}
