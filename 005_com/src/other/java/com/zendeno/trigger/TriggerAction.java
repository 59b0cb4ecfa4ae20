/*
 * Catalogs every action type a trigger can hold. Each constant ties a display name and a
 * description, both looked up in Messages2 when the enum initializes, to an ActionType that
 * supplies the persisted key and the concrete action class, plus a category and a set of required
 * Java features. Trigger uses findByKey to rebuild actions from XML element names, findByAction to
 * pick the display name when emitting code, and createAction to instantiate actions by reflection.
 * All lookups scan values() in declaration order, so if two constants ever shared a key or class
 * the earlier one would win.
 */
package com.zendeno.trigger;

import com.zendeno.probe.action.AddBookmarkAction;
import com.zendeno.probe.action.HprofHeapDumpAction;
import com.zendeno.probe.action.MarkHeapAction;
import com.zendeno.probe.action.MonitorDump;
import com.zendeno.probe.action.OverrideThreadStatus;
import com.zendeno.probe.action.PrintMessage;
import com.zendeno.probe.action.PrintMethodInvocation;
import com.zendeno.probe.action.RunGc;
import com.zendeno.probe.action.RunInterceptorScript;
import com.zendeno.probe.action.RunScript2;
import com.zendeno.probe.action.SaveSnapshot;
import com.zendeno.probe.action.Sleep;
import com.zendeno.probe.action.StartCallTracer;
import com.zendeno.probe.action.StartMonitorRecording;
import com.zendeno.probe.action.StartProbeRecordingCommand;
import com.zendeno.probe.action.StartProbeTrackingCommand;
import com.zendeno.probe.action.StartRecordingCommand;
import com.zendeno.probe.action.StopCallTracerCommand;
import com.zendeno.probe.action.StopMonitorRecordingCommand;
import com.zendeno.probe.action.StopProbeRecordingCommand;
import com.zendeno.probe.action.StopProbeTracking;
import com.zendeno.probe.action.StopRecording;
import com.zendeno.probe.action.TriggerHeapdump;
import com.zendeno.probe.action.TriggerThreadDump;
import com.zendeno.probe.action.WaitForFinish;
import com.zendeno.settings.Messages2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TriggerAction
{
  /**
   * The second argument is either a FACTORY or a DESCRIPTOR constant of the action class; both are
   * passed as ActionType, which is all this enum reads from them. The description comes from
   * getStringWithDefault, with the English text as its second argument.
   */
  START_RECORDING(Messages2.getString("action.type.start.recording"), StartRecordingCommand.FACTORY, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.start.recording", "Starts recording of CPU, allocation, thread or VM telemetry data. When profiling offline, no profiling data is being recorded at the beginning. If you want to save such data to a snapshot, you have to add this action some time before the snapshot is saved.")),
  /**
   * Start and stop entries are separate constants; nothing here enforces that they are paired or
   * ordered within a trigger, the descriptions only advise a wait or sleep action in between.
   */
  STOP_RECORDING(Messages2.getString("action.type.stop.recording"), StopRecording.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.stop.recording", "Stops recording of CPU, allocation, thread or VM telemetry data. This action is usually paired with a \"Start recording\" action. If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between.")),
  START_CALL_TRACER(Messages2.getString("action.type.start.call.tracer"), StartCallTracer.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.start.call.tracer", "Starts recording data for the \"Call tracer\" view. The recorded data will only be available after a \"Stop call tracer\" action is executed.If the ZendeNo GUI is attached, all previously recorded call traces will be deleted without warning.")),
  STOP_CALL_TRACER(Messages2.getString("action.type.stop.call.tracer"), StopCallTracerCommand.FACTORY, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.stop.call.tracer", "Stops recording data for the \"Call tracer\" view. This action must be paired with a \"Start recording\" action. If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between.")),
  START_MONITOR_RECORDING(Messages2.getString("action.type.start.monitor.recording"), StartMonitorRecording.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.start.monitor.recording", "Starts recording data for the \"Locking history graph\" and the \"Monitor history\" view. This action is usually paired with a \"Stop monitor recording\" action. If you want to save such data to a snapshot, you have to add this action some time before the snapshot is saved.")),
  STOP_MONITOR_RECORDING(Messages2.getString("action.type.stop.monitor.recording"), StopMonitorRecordingCommand.FACTORY, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.stop.monitor.recording", "Stops recording monitor data. This action is usually paired with a \"Start monitor recording\" action. If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between.")),
  TRIGGER_HEAP_DUMP(Messages2.getString("action.type.trigger.heap.dump"), TriggerHeapdump.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.trigger.heap.dump", "Triggers a heap dump for the heap walker. If you profile offline and want to use the heap walker in a saved snapshot, you have to execute this action at some point, otherwise the heap walker will not be available. If the ZendeNo GUI is attached, the previously displayed heap dump will be deleted without warning.")),
  MARK_HEAP(Messages2.getString("action.type.mark.heap"), MarkHeapAction.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.mark.heap", "Mark all objects currently on the heap als \"old\". In the next heap dump, you can then distinguish between objects created before and after this action was executed. This action has much less overhead than a full heap dump.")),
  TRIGGER_THREAD_DUMP(Messages2.getString("action.type.trigger.thread.dump"), TriggerThreadDump.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.trigger.thread.dump", "Triggers a dump of all current stack traces and displays it in the \"Thread dumps\" view. All threads that can be displayed in the thread history view are included.")),
  /**
   * Probe entries use category PROBES; getParameterNames asks that category for names, passing the
   * constant itself.
   */
  START_PROBE_RECORDING(Messages2.getString("action.type.start.probe.recording"), StartProbeRecordingCommand.FACTORY, ActionCategory.PROBES, Messages2.getStringWithDefault("action.type.start.probe.recording", "Start probe recording for a specific probe. Probes that do not have the \"record at startup\" option selected in the session settings can be started this way.")),
  STOP_PROBE_RECORDING(Messages2.getString("action.type.stop.probe.recording"), StopProbeRecordingCommand.FACTORY, ActionCategory.PROBES, Messages2.getStringWithDefault("action.type.stop.probe.recording", "Stop probe recording for a specific probe. If probe recording should only be done for a specific use case, you can use this action to switch off recording.")),
  START_PROBE_TRACKING(Messages2.getString("action.type.start.probe.tracking"), StartProbeTrackingCommand.FACTORY, ActionCategory.PROBES, Messages2.getStringWithDefault("action.type.start.probe.tracking", "Start probe tracking for a particular element. The recorded data will be shown in the \"tracker\" view of the \"JEE and probes\" section.")),
  STOP_PROBE_TRACKING(Messages2.getString("action.type.stop.probe.tracking"), StopProbeTracking.DESCRIPTOR, ActionCategory.PROBES, Messages2.getStringWithDefault("action.type.stop.probe.tracking", "Stop probe tracking for a particular element. This only has an effect if you have executed the \"Start probe tracking\" action first.")),
  /**
   * SAVING entries write data to disk according to their descriptions; SAVE_SNAPSHOT notes that it
   * pauses the profiled application while it runs.
   */
  SAVE_SNAPSHOT(Messages2.getString("action.type.save.snapshot"), SaveSnapshot.DESCRIPTOR, ActionCategory.SAVING, Messages2.getStringWithDefault("action.type.save.snapshot", "Saves a snapshot of all recorded profiling data to disk. Since this action pauses the profiled application for its duration and consumes a lot of disk space, it should be executed infrequently.")),
  /**
   * The only entry built with the five-argument constructor, so the only one whose
   * getRequiredFeatures is non-empty (JAVA6); every other constant gets an empty set.
   */
  HPROF_HEAP_DUMP(Messages2.getString("action.type.hprof.phd.heap.dump"), HprofHeapDumpAction.DESCRIPTOR, EnumSet.of(JavaFeature.JAVA6), ActionCategory.SAVING, Messages2.getStringWithDefault("action.type.hprof.heap.dump", "Saves a snapshot of the heap to disk in the format of an HPROF (Hotspot VM) or PHD (OpenJ9 VM) heap dump. This action is much less expensive than a combination of \"Trigger heap dump\" and \"Save snapshot\" actions.")),
  /**
   * EXECUTION entries, this and SLEEP, govern when the actions after them in a trigger's list run,
   * so the order of that list matters when Trigger writes it out.
   */
  WAIT_FOR_FINISH(Messages2.getString("action.type.wait.for.finish"), WaitForFinish.DESCRIPTOR, ActionCategory.EXECUTION, Messages2.getStringWithDefault("action.type.wait.for.finish", "Wait for the trigger event to finish and execute subsequent actions at that point. For example, the actions of a method trigger are executed when the method is invoked. By adding this action you can execute subsequent actions after the method returns.")),
  /**
   * METHOD_RELATED entries, with PRINT_METHOD_INVOCATION and RUN_INTERCEPTOR_SCRIPT, work on the
   * method that fired the trigger according to their descriptions.
   */
  OVERRIDE_THREAD_STATUS(Messages2.getString("action.type.override.thread.status"), OverrideThreadStatus.DESCRIPTOR, ActionCategory.METHOD_RELATED, Messages2.getStringWithDefault("action.type.override.thread.status", "Forces a particular thread status for a method. Sometimes, you have external knowledge about the thread status that does not match with the measurements of ZendeNo. For example, a particular method from a third-party library might be classified as Net I/O, but ZendeNo does not know that.")),
  PRINT_METHOD_INVOCATION(Messages2.getString("action.type.print.method.invocation"), PrintMethodInvocation.DESCRIPTOR, ActionCategory.METHOD_RELATED, Messages2.getStringWithDefault("action.type.print.method.invocation", "Prints details about the method that triggered the event. All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.")),
  /**
   * RUN_SCRIPT is GENERAL rather than METHOD_RELATED; its description points to
   * RUN_INTERCEPTOR_SCRIPT for access to method parameters.
   */
  RUN_SCRIPT(Messages2.getString("action.type.run.script"), RunScript2.DESCRIPTOR, ActionCategory.GENERAL, Messages2.getStringWithDefault("action.type.run.script", "Run an arbitrary code snippet that you can enter in the ZendeNo GUI.<br/><br/>If you want to access method parameters, please use the \"Run interceptor script\" action instead.")),
  RUN_INTERCEPTOR_SCRIPT(Messages2.getString("action.type.run.interceptor.script"), RunInterceptorScript.DESCRIPTOR, ActionCategory.METHOD_RELATED, Messages2.getStringWithDefault("action.type.run.interceptor.script", "Run a code snippet when the method that triggered the event is invoked. There are three separate scripts that are executed when the method is entered, exited normally and exited via an exception.<br/><br/>Note that the signatures of all methods configured in the trigger must be the same, only the method and class names can be different.")),
  ADD_BOOKMARK(Messages2.getString("action.type.add.bookmark"), AddBookmarkAction.DESCRIPTOR, ActionCategory.GENERAL, Messages2.getStringWithDefault("action.type.add.bookmark", "Adds a named bookmark to the time-resolved views in ZendeNo.")),
  SLEEP(Messages2.getString("action.type.sleep"), Sleep.DESCRIPTOR, ActionCategory.EXECUTION, Messages2.getStringWithDefault("action.type.sleep", "Sleeps some time before the subsequent actions will be executed. For example, to record one minute of CPU data when a certain CPU usage threshold is crossed, you would add a \"Start recording\" action, a \"Sleep action\" with a one minute sleep time and a \"Stop Recording\" action.")),
  PRINT_MESSAGE(Messages2.getString("action.type.print.message"), PrintMessage.DESCRIPTOR, ActionCategory.GENERAL, Messages2.getStringWithDefault("action.type.print.message", "Print an arbitrary message. All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.")),
  RUN_GC(Messages2.getString("action.type.run.gc"), RunGc.DESCRIPTOR, ActionCategory.GENERAL, Messages2.getStringWithDefault("action.type.run.gc", "Calls <tt>System.gc()</tt>. This gives a hint to the garbage collector that a best effort to reclaim memory from unreferenced objects should be made.")),
  MONITOR_DUMP(Messages2.getString("action.type.monitor.dump"), MonitorDump.DESCRIPTOR, ActionCategory.RECORDING, Messages2.getStringWithDefault("action.type.monitor.dump", "Triggers a monitor dump for the \"Current locking graph\" and the \"Current Monitors\" views."));

  /**
   * What toString returns and what Trigger.writeTo pushes as the name for each emitted action.
   */
  final private String displayName;
  /**
   * Source of both the key returned by getKey and the class that createAction instantiates and
   * findByAction compares against.
   */
  final private ActionType actionType;
  /**
   * Grouping of the entry; getParameterNames delegates to it.
   */
  final private ActionCategory category;
  final private String description;
  /**
   * Unmodifiable view built once in the constructor; callers of getRequiredFeatures cannot alter
   * it.
   */
  final private Set<JavaFeature> features;

  /**
   * Exact, case-sensitive comparison against each constant's ActionType key; null is returned for
   * no match, and Trigger.readActions skips such elements.
   */
  public static TriggerAction findByKey(String key)
  {
    for (TriggerAction value : TriggerAction.values())
    {
      if (value.getKey().equals(key))
        return value;
    }
    return null;
  }

  /**
   * Matches on the action's runtime class with ==, so an instance of a subclass of a registered
   * action class finds no entry and is skipped by Trigger.writeTo. A null action throws
   * NullPointerException on the first comparison.
   */
  public static TriggerAction findByAction(final Action2 action)
  {
    for (TriggerAction value : TriggerAction.values())
    {
      if (value.actionType.getActionClass() == action.getClass())
        return value;
    }
    return null;
  }

  /**
   * Same exact-class rule as findByAction, for callers holding a Class rather than an instance;
   * null is returned when no constant matches.
   */
  public static TriggerAction findByClass(final Class actionClass)
  {
    for (TriggerAction value : TriggerAction.values())
    {
      if (value.actionType.getActionClass() == actionClass)
        return value;
    }
    return null;
  }

  /**
   * Delegates with an empty feature set, which is how all but one constant are built.
   */
  private TriggerAction(final String displayName, final ActionType actionType, final ActionCategory category, final String description)
  {
    this(displayName, actionType, EnumSet.noneOf(JavaFeature.class), category, description);
  }

  private TriggerAction(final String displayName, final ActionType actionType, final EnumSet<JavaFeature> features, final ActionCategory category, final String description)
  {
    this.displayName = displayName;
    this.actionType = actionType;
    this.category = category;
    this.description = description;
    // Wraps rather than copies the set passed in; each constant's declaration creates its own
    // EnumSet, so nothing else holds a reference that could change it.
    this.features = Collections.unmodifiableSet(features);
  }


  public Set<JavaFeature> getRequiredFeatures()
  {
    return features;
  }

  /**
   * Delegates to the ActionType, so an action's persisted element name is defined there and must
   * equal what Action2.getKey returns when Trigger writes it, or the element will not be read
   * back.
   */
  public String getKey()
  {
    return actionType.getKey();
  }

  /**
   * Text resolved by Messages2.getStringWithDefault at initialization, with the English text as
   * its second argument.
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Gives the display name; name() still returns the identifier such as RUN_GC.
   */
  @Override
  public String toString()
  {
    return displayName;
  }

  /**
   * Builds a new instance through the action class's declared no-argument constructor on each
   * call; any reflective failure, including a missing or throwing constructor, is rethrown as a
   * RuntimeException wrapping the cause, which Trigger.readActions does not catch, so reading
   * stops there.
   */
  public Action2 createAction()
  {
    try
    {
      return (Action2) actionType.getActionClass().getDeclaredConstructor().newInstance();
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Delegates to the constant's category, passing this constant so the category can answer per
   * entry.
   */
  public String[] getParameterNames()
  {
    return category.getParameterNames(this);
  }
}
