/*
 * Enumerates every kind of trigger action and binds to each a display name, an icon file, an
 * optional color, an action descriptor, a category, a description text and the JVM types it is
 * limited to. The descriptor supplies both the persistence key and the action class. fromName maps
 * a stored element name to a type, fromAction and fromActionClass map an action or class back to
 * its type, and createAction instantiates the class reflectively. Trigger uses fromName when
 * reading actions and fromAction when executing them, so an action whose class is not registered
 * here is dropped on read and skipped on execution.
 */
package com.zendeno.trigger;

import com.welneria.framework.gui.ComponentSetup;
import com.zendeno.config.Messages;
import com.zendeno.trigger.action.AddBookmarkAction;
import com.zendeno.trigger.action.HprofHeapDumpAction;
import com.zendeno.trigger.action.MarkHeapAction;
import com.zendeno.trigger.action.MonitorDumpAction;
import com.zendeno.trigger.action.OverrideThreadStatusAction;
import com.zendeno.trigger.action.PrintMessageAction;
import com.zendeno.trigger.action.PrintMethodInvocationAction;
import com.zendeno.trigger.action.RunGcAction;
import com.zendeno.trigger.action.RunInterceptorScriptAction;
import com.zendeno.trigger.action.RunScriptAction;
import com.zendeno.trigger.action.SaveSnapshotAction;
import com.zendeno.trigger.action.SleepAction;
import com.zendeno.trigger.action.StartCallTracerAction;
import com.zendeno.trigger.action.StartMonitorRecordingAction;
import com.zendeno.trigger.action.StartProbeRecordingAction;
import com.zendeno.trigger.action.StartProbeTrackingAction;
import com.zendeno.trigger.action.StartRecordingAction;
import com.zendeno.trigger.action.StopCallTracerAction;
import com.zendeno.trigger.action.StopMonitorRecordingAction;
import com.zendeno.trigger.action.StopProbeRecordingAction;
import com.zendeno.trigger.action.StopProbeTrackingAction;
import com.zendeno.trigger.action.StopRecordingAction;
import com.zendeno.trigger.action.ThreadDumpAction;
import com.zendeno.trigger.action.TriggerAllObjectsDumpAction;
import com.zendeno.trigger.action.TriggerHeapDumpAction;
import com.zendeno.trigger.action.TriggerMBeanSnapshotAction;
import com.zendeno.trigger.action.WaitForFinishAction;

import java.awt.Color;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Enumeration of the various types of actions that can be attached as
 * response to events.
 * 
 */
public enum ActionType {
	/**
	 * Arguments in order: the display name lookup, the icon file name without directory, a color,
	 * the descriptor, the category, and a description lookup whose third argument is the built-in
	 * text. Passing START_COLOR selects the six-argument constructor with a color, which leaves
	 * jvmTypes as an empty set.
	 */
	START_RECORDING(Messages.getString("action.type.start.recording"), "start_recordings.svg", ComponentSetup.START_COLOR, StartRecordingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.start.recording", "Starts recording of CPU, allocation, thread or VM telemetry data. When profiling offline, no profiling data is being recorded at the beginning. If you want to save such data to a snapshot, you have to add this action some time before the snapshot is saved.")), //$NON-NLS-4$
	/**
	 * Shares its icon file with START_RECORDING, so getIconFile cannot tell the two apart; the
	 * key, color and texts differ.
	 */
	STOP_RECORDING(Messages.getString("action.type.stop.recording"), "start_recordings.svg", ComponentSetup.STOP_COLOR, StopRecordingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.stop.recording", "Stops recording of CPU, allocation, thread or VM telemetry data. This action is usually paired with a \"Start recording\" action. If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between.")), //$NON-NLS-4$
	/**
	 * START_CALL_TRACER and STOP_CALL_TRACER share one icon and differ by START_COLOR versus
	 * STOP_COLOR, as every start/stop pair in this enum does.
	 */
	START_CALL_TRACER(Messages.getString("action.type.start.call.tracer"), "record_call_tracer.svg", ComponentSetup.START_COLOR, StartCallTracerAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.start.call.tracer", "Starts recording data for the \"Call tracer\" view. The recorded data will only be available after a \"Stop call tracer\" action is executed. If the ZendeNo GUI is attached, all previously recorded call traces will be deleted without warning.")), //$NON-NLS-4$
	STOP_CALL_TRACER(Messages.getString("action.type.stop.call.tracer"), "record_call_tracer.svg", ComponentSetup.STOP_COLOR, StopCallTracerAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.stop.call.tracer", "Stops recording data for the \"Call tracer\" view. This action must be paired with a \"Start recording\" action. If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between.")), //$NON-NLS-4$
	/**
	 * The monitor recording pair shares record_monitors.svg, the same pattern as the recording and
	 * call tracer pairs above.
	 */
	START_MONITOR_RECORDING(Messages.getString("action.type.start.monitor.recording"), "record_monitors.svg", ComponentSetup.START_COLOR, StartMonitorRecordingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.start.monitor.recording", "Starts recording data for the \"Locking history graph\" and the \"Monitor history\" view. This action is usually paired with a \"Stop monitor recording\" action. If you want to save such data to a snapshot, you have to add this action some time before the snapshot is saved.")), //$NON-NLS-4$
	STOP_MONITOR_RECORDING(Messages.getString("action.type.stop.monitor.recording"), "record_monitors.svg", ComponentSetup.STOP_COLOR, StopMonitorRecordingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.stop.monitor.recording", "Stops recording monitor data. This action is usually paired with a \"Start monitor recording\" action. If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between.")), //$NON-NLS-4$
	/**
	 * First constant without a color: the five-argument constructor sets color to null and
	 * jvmTypes to an empty set. getColor therefore returns null for this and every later constant
	 * that passes no color.
	 */
	TRIGGER_HEAP_DUMP(Messages.getString("action.type.trigger.heap.dump"), "snapshot.svg", TriggerHeapDumpAction.DESCRIPTOR, TriggerCategory.TRIGGER_DUMPS, Messages.getStringOrDefault("action.type.trigger.heap.dump", "Triggers a heap dump for the heap walker. If you profile offline and want to use the heap walker in a saved snapshot, you have to execute this action at some point. Otherwise, the heap walker will not be available. If the ZendeNo GUI is attached, the previously displayed heap dump will be deleted without warning.")), //$NON-NLS-4$
	/**
	 * Placed in TRIGGER_DUMPS together with heap dump, all-objects dump, thread dump, MBean
	 * snapshot and monitor dump.
	 */
	MARK_HEAP(Messages.getString("action.type.mark.heap"), "mark_heap.svg", MarkHeapAction.DESCRIPTOR, TriggerCategory.TRIGGER_DUMPS, Messages.getStringOrDefault("action.type.mark.heap", "Mark all objects currently on the heap als \"old\". In the next heap dump, you can then distinguish between objects created before and after this action was executed. This action has much less overhead than a full heap dump.")), //$NON-NLS-4$
	TRIGGER_ALL_OBJECTS_DUMP(Messages.getString("action.type.trigger.all.objects"), "all_objects_dump.svg", TriggerAllObjectsDumpAction.DESCRIPTOR, TriggerCategory.TRIGGER_DUMPS, Messages.getStringOrDefault("action.type.trigger.all.objects", "Triggers a dump of all objects on the heap and displays their class histogram in the \"All objects\" view.")), //$NON-NLS-4$
	TRIGGER_THREAD_DUMP(Messages.getString("action.type.trigger.thread.dump"), "thread_dump.svg", ThreadDumpAction.DESCRIPTOR, TriggerCategory.TRIGGER_DUMPS, Messages.getStringOrDefault("action.type.trigger.thread.dump", "Triggers a dump of all current stack traces and displays it in the \"Thread dumps\" view. All threads that can be displayed in the thread history view are included.")), //$NON-NLS-4$
	TRIGGER_MBEAN_SNAPSHOT(Messages.getString("action.type.trigger.mbean.snapshot"), "mbean_snapshot.svg", TriggerMBeanSnapshotAction.DESCRIPTOR, TriggerCategory.TRIGGER_DUMPS, Messages.getStringOrDefault("action.type.trigger.mbean.snapshot", "Triggers a snapshot of MBeans.")), //$NON-NLS-4$
	/**
	 * Probe recording and probe tracking belong to RECORDING even though they are declared after
	 * the dump types. The declaration order returned by values() therefore does not group
	 * constants by category.
	 */
	START_PROBE_RECORDING(Messages.getString("action.type.start.probe.recording"), "probes.svg", ComponentSetup.START_COLOR, StartProbeRecordingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.start.probe.recording", "Start probe recording for a specific probe. Probes that do not have the \"record at startup\" option selected in the session settings can be started this way.")), //$NON-NLS-4$
	STOP_PROBE_RECORDING(Messages.getString("action.type.stop.probe.recording"), "probes.svg", ComponentSetup.STOP_COLOR, StopProbeRecordingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.stop.probe.recording", "Stop probe recording for a specific probe. If probe recording should only be done for a specific use case, you can use this action to switch off recording.")), //$NON-NLS-4$
	START_PROBE_TRACKING(Messages.getString("action.type.start.probe.tracking"), "record_chart.svg", ComponentSetup.START_COLOR, StartProbeTrackingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.start.probe.tracking", "Start probe tracking for a particular element. The recorded data will be shown in the \"tracker\" view of the \"JEE and probes\" section.")), //$NON-NLS-4$
	STOP_PROBE_TRACKING(Messages.getString("action.type.stop.probe.tracking"), "record_chart.svg", ComponentSetup.STOP_COLOR, StopProbeTrackingAction.DESCRIPTOR, TriggerCategory.RECORDING, Messages.getStringOrDefault("action.type.stop.probe.tracking", "Stop probe tracking for a particular element. This only has an effect if you have executed the \"Start probe tracking\" action first.")), //$NON-NLS-4$
	/**
	 * The only SAVING constant besides HPROF_HEAP_DUMP.
	 */
	SAVE_SNAPSHOT(Messages.getString("action.type.save.snapshot"), "save.svg", SaveSnapshotAction.DESCRIPTOR, TriggerCategory.SAVING, Messages.getStringOrDefault("action.type.save.snapshot", "Saves a snapshot of all recorded profiling data to disk. Since this action pauses the profiled application for its duration and consumes a lot of disk space, it should be executed infrequently.")), //$NON-NLS-4$
	/**
	 * The only constant with a JVM restriction. EnumSet.of(JvmType.JAVA6) selects the constructor
	 * that takes jvmTypes but no color, so getJvmTypes returns a one-element set and getColor
	 * returns null.
	 */
	HPROF_HEAP_DUMP(Messages.getString("action.type.hprof.phd.heap.dump"), "hprof.svg", HprofHeapDumpAction.DESCRIPTOR, EnumSet.of(JvmType.JAVA6), TriggerCategory.SAVING, Messages.getStringOrDefault("action.type.hprof.heap.dump", "Saves a snapshot of the heap to disk in the format of an HPROF (Hotspot VM) or PHD (OpenJ9 VM) heap dump. This action is much less expensive than a combination of \"Trigger heap dump\" and \"Save snapshot\" actions.")), //$NON-NLS-4$
	/**
	 * WAIT_FOR_FINISH and SLEEP are the two EXECUTION constants.
	 */
	WAIT_FOR_FINISH(Messages.getString("action.type.wait.for.finish"), "wait_for_event.svg", WaitForFinishAction.DESCRIPTOR, TriggerCategory.EXECUTION, Messages.getStringOrDefault("action.type.wait.for.finish", "Wait for the trigger event to finish and execute subsequent actions at that point. For example, the actions of a method trigger are executed when the method is invoked. By adding this action you can execute subsequent actions after the method returns.")), //$NON-NLS-4$
	/**
	 * OVERRIDE_THREAD_STATUS, PRINT_METHOD_INVOCATION and RUN_INTERCEPTOR_SCRIPT make up the
	 * METHOD_RELATED category.
	 */
	OVERRIDE_THREAD_STATUS(Messages.getString("action.type.override.thread.status"), "override_thread_status.svg", OverrideThreadStatusAction.DESCRIPTOR, TriggerCategory.METHOD_RELATED, Messages.getStringOrDefault("action.type.override.thread.status", "Forces a particular thread status for a method. Sometimes, you have external knowledge about the thread status that does not match with the measurements of ZendeNo. For example, a particular method from a third-party library might be classified as Net I/O, but ZendeNo does not know that.")), //$NON-NLS-4$
	PRINT_METHOD_INVOCATION(Messages.getString("action.type.print.method.invocation"), "print_method_invocation.svg", PrintMethodInvocationAction.DESCRIPTOR, TriggerCategory.METHOD_RELATED, Messages.getStringOrDefault("action.type.print.method.invocation", "Prints details about the method that triggered the event. All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.")), //$NON-NLS-4$
	/**
	 * The built-in description contains HTML line-break tags, which getDescription returns
	 * unchanged.
	 */
	RUN_SCRIPT(Messages.getString("action.type.run.script"), "run_script.svg", RunScriptAction.DESCRIPTOR, TriggerCategory.GENERAL, Messages.getStringOrDefault("action.type.run.script", "Run an arbitrary code snippet that can be entered directly in the ZendeNo GUI.<br/><br/>If you want to access method parameters, please use the \"Run interceptor script\" action instead.")), //$NON-NLS-4$
	RUN_INTERCEPTOR_SCRIPT(Messages.getString("action.type.run.interceptor.script"), "run_interceptor_script.svg", RunInterceptorScriptAction.DESCRIPTOR, TriggerCategory.METHOD_RELATED, Messages.getStringOrDefault("action.type.run.interceptor.script", "Run a code snippet when the method that triggered the event is invoked. There are three separate scripts that are executed when the method is entered, exited normally and exited via an exception.<br/><br/>Note that the signatures of all methods configured in the trigger must be the same, only the method and class names can be different.")), //$NON-NLS-4$
	ADD_BOOKMARK(Messages.getString("action.type.add.bookmark"), "bookmark_add.svg", AddBookmarkAction.DESCRIPTOR, TriggerCategory.GENERAL, Messages.getStringOrDefault("action.type.add.bookmark", "Adds a named bookmark to the time-resolved views in ZendeNo.")), //$NON-NLS-4$
	SLEEP(Messages.getString("action.type.sleep"), "sleep.svg", SleepAction.DESCRIPTOR, TriggerCategory.EXECUTION, Messages.getStringOrDefault("action.type.sleep", "Sleeps some time before the subsequent actions will be executed. For example, to record one minute of CPU data when a certain CPU usage threshold is crossed, you would add a \"Start recording\" action, a \"Sleep action\" with a one-minute sleep time and a \"Stop Recording\" action.")), //$NON-NLS-4$
	PRINT_MESSAGE(Messages.getString("action.type.print.message"), "print_message.svg", PrintMessageAction.DESCRIPTOR, TriggerCategory.GENERAL, Messages.getStringOrDefault("action.type.print.message", "Print an arbitrary message. All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.")), //$NON-NLS-4$
	RUN_GC(Messages.getString("action.type.run.gc"), "recycle.svg", RunGcAction.DESCRIPTOR, TriggerCategory.GENERAL, Messages.getStringOrDefault("action.type.run.gc", "Calls <tt>System.gc()</tt>. This gives a hint to the garbage collector that the best effort to reclaim memory from unreferenced objects should be made.")), //$NON-NLS-4$
	/**
	 * The semicolon ends the constant list. The from* lookups scan values() in this declaration
	 * order and return the first match, so if two descriptors shared a key or class, the earlier
	 * constant would win.
	 */
	MONITOR_DUMP(Messages.getString("action.type.monitor.dump"), "monitor_dump.svg", MonitorDumpAction.DESCRIPTOR, TriggerCategory.TRIGGER_DUMPS, Messages.getStringOrDefault("action.type.monitor.dump", "Triggers a monitor dump for the \"Current locking graph\" and the \"Current Monitors\" views.")); //$NON-NLS-4$

	/**
	 * Returns the type of the action with the given key.
	 */
	public static ActionType fromName(String name) {
		// Linear scan comparing descriptor keys with equals. A null or unknown name yields null,
		// which Trigger.readActions treats as an element to skip.
		for (ActionType actionType : values()) {
			if (actionType.getKey().equals(name)) {
				return actionType;
			}
		}
		return null;
	}

	/**
	 * Returns the type of an action.
	 */
	public static ActionType fromAction(TriggerAction action) {
		for (ActionType eachType : values()) {
			// Compares classes with ==, so only the exact registered class matches and an instance
			// of a subclass yields null. action must not be null.
			if (eachType.actionFactory.getActionClass() == action.getClass()) {
				return eachType;
			}
		}
		return null;
	}
	
	/**
	 * Returns the action type of an action class.
	 */
	public static ActionType fromActionClass(Class actionClass) {
		for (ActionType eachType : values()) {
			// Same exact-class rule as fromAction, but a null argument yields null instead of
			// failing.
			if (eachType.actionFactory.getActionClass() == actionClass) {
				return eachType;
			}
		}
		return null;
	}

	/**
	 * Returned by toString; TriggerCategory.toArray uses it as a label, and Trigger.executeActions
	 * uses it as a section title.
	 */
	private final String displayName;
	private final String iconFile;
	/**
	 * Null for every constant declared without a color, so callers of getColor must handle null.
	 */
	private final Color color;
	/**
	 * Supplies the key returned by getKey and the class that createAction instantiates and the
	 * from* lookups compare against.
	 */
	private final ActionDescriptor actionFactory;
	/**
	 * Used only by getCategoryArguments.
	 */
	private final TriggerCategory category;
	private final String description;
	/**
	 * Read-only view; empty for every constant except HPROF_HEAP_DUMP.
	 */
	private final Set<JvmType> jvmTypes;
	
	/**
	 * Delegates with a null color and so ends with an empty jvmTypes set.
	 */
	private ActionType(String displayName, String iconFile, ActionDescriptor actionFactory, TriggerCategory category,
			String description) {
		this(displayName, iconFile, null, actionFactory, category, description);
	}

	/**
	 * Supplies an empty EnumSet, so jvmTypes is never null for constants built through this form.
	 */
	private ActionType(String displayName, String iconFile, Color color, ActionDescriptor actionFactory,
			TriggerCategory category, String description) {
		this(displayName, iconFile, color, actionFactory, EnumSet.noneOf(JvmType.class), category, description);
	}
	
	/**
	 * Color-less form for types limited to certain JVMs.
	 */
	private ActionType(String displayName, String iconFile, ActionDescriptor actionFactory, EnumSet<JvmType> jvmTypes,
			TriggerCategory category, String description) {
		this(displayName, iconFile, null, actionFactory, jvmTypes, category, description);
	}
	
	/**
	 * All other constructors end here. jvmTypes is wrapped as unmodifiable, so getJvmTypes callers
	 * cannot change it, although the view still reflects the EnumSet that was passed in.
	 */
	private ActionType(String displayName, String iconFile, Color color, ActionDescriptor actionFactory,
			EnumSet<JvmType> jvmTypes, TriggerCategory category, String description) {
		this.displayName = displayName;
		this.iconFile = iconFile;
		this.color = color;
		this.actionFactory = actionFactory;
		this.category = category;
		this.description = description;
		this.jvmTypes = Collections.unmodifiableSet(jvmTypes);
	}

	public Set<JvmType> getJvmTypes() {
		return jvmTypes;
	}

	/**
	 * Returns a unique key for this action type.
	 */
	public String getKey() {
		// The key is also the element name that fromName expects. Trigger.writeActions names each
		// element by TriggerAction.getName, so an action survives a write and read only if its
		// name equals its type's key.
		return actionFactory.getKey();
	}

	/**
	 * Returns the trigger action description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the icon file name for this action type without directory prefix.
	 */
	public String getIconFile() {
		return iconFile;
	}

	/**
	 * Returns a particular color for this action.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Returns the name of this action type.
	 */
	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * Returns a new instance of this action type.
	 */
	public TriggerAction createAction() {
		try {
			// Calls the descriptor class's declared no-argument constructor on each invocation, so
			// every call returns a new object. Any failure is rethrown as an unchecked
			// RuntimeException with the original as its cause: a missing or inaccessible
			// constructor, an exception thrown by the constructor, or a class that is not a
			// TriggerAction.
			return (TriggerAction) actionFactory.getActionClass().getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public String[] getCategoryArguments() {
		// Yields {category label, display name}, e.g. the RECORDING label followed by the
		// START_RECORDING display name.
		return category.toArray(this);
	}
}
