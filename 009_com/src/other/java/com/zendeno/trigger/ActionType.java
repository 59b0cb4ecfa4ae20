/*
 * Catalogues every kind of trigger action. Each constant pairs a localized label, an action
 * factory, a category, a JVM version set and a localized description. fromKey, fromAction and
 * fromClass scan values() in declaration order and return the first match or null. They match on
 * the factory's key or on the exact action class. newAction builds a fresh action by reflection on
 * the factory's class. All Messages lookups run once, when the enum class initializes, so labels
 * and descriptions stay fixed afterwards.
 */
package com.zendeno.trigger;

import com.zendeno.model.Messages;
import com.zendeno.model.trigger.action.AddBookmarkAction;
import com.zendeno.model.trigger.action.HprofHeapDumpAction;
import com.zendeno.model.trigger.action.MarkHeapAction;
import com.zendeno.model.trigger.action.MonitorDumpAction;
import com.zendeno.model.trigger.action.OverrideThreadStatusAction;
import com.zendeno.model.trigger.action.PrintMessageAction;
import com.zendeno.model.trigger.action.PrintMethodInvocationAction;
import com.zendeno.model.trigger.action.RunGcAction;
import com.zendeno.model.trigger.action.RunInterceptorScriptAction;
import com.zendeno.model.trigger.action.RunScriptAction;
import com.zendeno.model.trigger.action.SaveSnapshotAction;
import com.zendeno.model.trigger.action.SleepAction;
import com.zendeno.model.trigger.action.StartCallTracerAction;
import com.zendeno.model.trigger.action.StartMonitorRecordingAction;
import com.zendeno.model.trigger.action.StartProbeRecordingAction;
import com.zendeno.model.trigger.action.StartProbeTrackingAction;
import com.zendeno.model.trigger.action.StartRecordingAction;
import com.zendeno.model.trigger.action.StopCallTracerAction;
import com.zendeno.model.trigger.action.StopMonitorRecordingAction;
import com.zendeno.model.trigger.action.StopProbeRecordingAction;
import com.zendeno.model.trigger.action.StopProbeTrackingAction;
import com.zendeno.model.trigger.action.StopRecordingAction;
import com.zendeno.model.trigger.action.TriggerAllObjectsDumpAction;
import com.zendeno.model.trigger.action.TriggerHeapDumpAction;
import com.zendeno.model.trigger.action.TriggerMBeanSnapshotAction;
import com.zendeno.model.trigger.action.TriggerThreadDumpAction;
import com.zendeno.model.trigger.action.WaitForFinishAction;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ActionType {

    /**
     * Declaration order sets the order of values(), and with it the scan order of the lookup
     * methods. The label and the description are read with the same message key; the description
     * call also passes inline English text as a second argument.
     */
    START_RECORDING(Messages.getString("action.type.start.recording"),
            StartRecordingAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.start.recording", "Starts recording of CPU, allocation, thread or VM telemetry data. "
                    + "When profiling offline, no profiling data is being recorded at the beginning. If "
                    + "you want to save such data to a snapshot, you have to add this action some time "
                    + "before the snapshot is saved.")),

    /**
     * This constant and the other non-method actions fall into ActionSets.REMAINING_ACTIONS
     * through complementOf, with no explicit listing.
     */
    STOP_RECORDING(Messages.getString("action.type.stop.recording"),
            StopRecordingAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.stop.recording", "Stops recording of CPU, allocation, thread or VM telemetry data. This action "
                    + "is usually paired with a \"Start recording\" action. If both of these actions are "
                    + "added to the same trigger, make sure there is a \"Wait for the event to finish\" or "
                    + "a \"Sleep\" action in between.")),

    START_CALL_TRACER(Messages.getString("action.type.start.call.tracer"),
            StartCallTracerAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.start.call.tracer", "Starts recording data for the \"Call tracer\" view. The recorded data "
                    + "will only be available after a \"Stop call tracer\" action is executed. If the "
                    + "ZendeNo GUI is attached, all previously recorded call traces will be deleted "
                    + "without warning.")),

    STOP_CALL_TRACER(Messages.getString("action.type.stop.call.tracer"),
            StopCallTracerAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.stop.call.tracer", "Stops recording data for the \"Call tracer\" view. This action must be "
                    + "paired with a \"Start recording\" action. If both of these actions are added to "
                    + "the same trigger, make sure there is a \"Wait for the event to finish\" or a "
                    + "\"Sleep\" action in between.")),

    /**
     * The monitor recording pair, like the CPU recording pair above, passes RECORDING to getArgs.
     */
    START_MONITOR_RECORDING(Messages.getString("action.type.start.monitor.recording"),
            StartMonitorRecordingAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.start.monitor.recording", "Starts recording data for the \"Locking history graph\" and the "
                    + "\"Monitor history\" view. This action is usually paired with a \"Stop monitor "
                    + "recording\" action. If you want to save such data to a snapshot, you have to "
                    + "add this action some time before the snapshot is saved.")),

    STOP_MONITOR_RECORDING(Messages.getString("action.type.stop.monitor.recording"),
            StopMonitorRecordingAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.stop.monitor.recording", "Stops recording monitor data. This action is usually paired with a "
                    + "\"Start monitor recording\" action. If both of these actions are added to the same "
                    + "trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action "
                    + "in between.")),

    /**
     * TRIGGER_HEAP_DUMP, MARK_HEAP and TRIGGER_ALL_OBJECTS_DUMP share RECORDING but have separate
     * factories, so fromAction tells them apart by action class.
     */
    TRIGGER_HEAP_DUMP(Messages.getString("action.type.trigger.heap.dump"),
            TriggerHeapDumpAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.trigger.heap.dump", "Triggers a heap dump for the heap walker. If you profile offline "
                    + "and want to use the heap walker in a saved snapshot, you have to execute this "
                    + "action at some point. Otherwise, the heap walker will not be available. If the "
                    + "ZendeNo GUI is attached, the previously displayed heap dump will be deleted "
                    + "without warning.")),

    MARK_HEAP(Messages.getString("action.type.mark.heap"),
            MarkHeapAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.mark.heap", "Mark all objects currently on the heap als \"old\". In the next heap dump, "
                    + "you can then distinguish between objects created before and after this action was executed. "
                    + "This action has much less overhead than a full heap dump.")),

    TRIGGER_ALL_OBJECTS_DUMP(Messages.getString("action.type.trigger.all.objects"),
            TriggerAllObjectsDumpAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.trigger.all.objects", "Triggers a dump of all objects on the heap and displays their "
                    + "class histogram in the \"All objects\" view.")),

    TRIGGER_THREAD_DUMP(Messages.getString("action.type.trigger.thread.dump"),
            TriggerThreadDumpAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.trigger.thread.dump", "Triggers a dump of all current stack traces and displays it "
                    + "in the \"Thread dumps\" view. All threads that can be displayed in the thread "
                    + "history view are included.")),

    TRIGGER_MBEAN_SNAPSHOT(Messages.getString("action.type.trigger.mbean.snapshot"),
            TriggerMBeanSnapshotAction.FACTORY,
            ActionCategory.RECORDING,
            Messages.getString("action.type.trigger.mbean.snapshot", "Triggers a snapshot of MBeans.")),

    /**
     * These four probe constants are the only members of the PROBES category: a recording
     * start/stop pair and a tracking start/stop pair.
     */
    START_PROBE_RECORDING(Messages.getString("action.type.start.probe.recording"),
            StartProbeRecordingAction.FACTORY,
            ActionCategory.PROBES,
            Messages.getString("action.type.start.probe.recording", "Start probe recording for a specific probe. "
                    + "Probes that do not have the \"record at startup\" option selected in the session settings "
                    + "can be started this way.")),

    STOP_PROBE_RECORDING(Messages.getString("action.type.stop.probe.recording"),
            StopProbeRecordingAction.FACTORY,
            ActionCategory.PROBES,
            Messages.getString("action.type.stop.probe.recording", "Stop probe recording for a specific probe. "
                    + "If probe recording should only be done for a specific use case, you can use this action to "
                    + "switch off recording.")),

    START_PROBE_TRACKING(Messages.getString("action.type.start.probe.tracking"),
            StartProbeTrackingAction.FACTORY,
            ActionCategory.PROBES,
            Messages.getString("action.type.start.probe.tracking", "Start probe tracking for a particular element. "
                    + "The recorded data will be shown in the \"tracker\" view of the \"JEE and probes\" section.")),

    STOP_PROBE_TRACKING(Messages.getString("action.type.stop.probe.tracking"),
            StopProbeTrackingAction.FACTORY,
            ActionCategory.PROBES,
            Messages.getString("action.type.stop.probe.tracking", "Stop probe tracking for a particular element. "
                    + "This only has an effect if you have executed the \"Start probe tracking\" action first.")),

    /**
     * SAVE_SNAPSHOT and HPROF_HEAP_DUMP make up the SAVING category.
     */
    SAVE_SNAPSHOT(Messages.getString("action.type.save.snapshot"),
            SaveSnapshotAction.FACTORY,
            ActionCategory.SAVING,
            Messages.getString("action.type.save.snapshot", "Saves a snapshot of all recorded profiling data to disk. Since this "
                    + "action pauses the profiled application for its duration and consumes a lot of disk space, it should be "
                    + "executed infrequently.")),

    /**
     * This is the only constant built with the five-argument constructor, so only its
     * getVersions() holds an element, JAVA6. It is also the only constant whose label key and
     * description key differ (the label key has an extra phd segment).
     */
    HPROF_HEAP_DUMP(Messages.getString("action.type.hprof.phd.heap.dump"),
            HprofHeapDumpAction.FACTORY,
            EnumSet.of(JvmVersion.JAVA6),
            ActionCategory.SAVING,
            Messages.getString("action.type.hprof.heap.dump", "Saves a snapshot of the heap to disk in the format of an HPROF (Hotspot VM) "
                    + "or PHD (OpenJ9 VM) heap dump. This action is much less expensive than a combination of \"Trigger heap "
                    + "dump\" and \"Save snapshot\" actions.")),

    /**
     * This type is in both ActionSets.METHOD_ACTIONS and ActionSets.WAIT_ACTIONS, so it is absent
     * from REMAINING_ACTIONS. SLEEP shares its EXECUTION category.
     */
    WAIT_FOR_FINISH(Messages.getString("action.type.wait.for.finish"),
            WaitForFinishAction.FACTORY,
            ActionCategory.EXECUTION,
            Messages.getString("action.type.wait.for.finish", "Wait for the trigger event to finish and execute subsequent "
                    + "actions at that point. For example, the actions of a method trigger are executed when the "
                    + "method is invoked. By adding this action you can execute subsequent actions after the "
                    + "method returns.")),

    /**
     * OVERRIDE_THREAD_STATUS, PRINT_METHOD_INVOCATION and RUN_INTERCEPTOR_SCRIPT form
     * METHOD_RELATED. Together with WAIT_FOR_FINISH, they are exactly ActionSets.METHOD_ACTIONS.
     */
    OVERRIDE_THREAD_STATUS(Messages.getString("action.type.override.thread.status"),
            OverrideThreadStatusAction.FACTORY,
            ActionCategory.METHOD_RELATED,
            Messages.getString("action.type.override.thread.status", "Forces a particular thread status for a method. Sometimes, you have external "
                    + "knowledge about the thread status that does not match with the measurements of ZendeNo. For example, a particular "
                    + "method from a third-party library might be classified as Net I/O, but ZendeNo does not know that.")),


    PRINT_METHOD_INVOCATION(Messages.getString("action.type.print.method.invocation"),
            PrintMethodInvocationAction.FACTORY,
            ActionCategory.METHOD_RELATED,
            Messages.getString("action.type.print.method.invocation", "Prints details about the method that triggered the event. All "
                    + "messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.")),

    /**
     * RUN_SCRIPT is GENERAL and outside METHOD_ACTIONS, unlike RUN_INTERCEPTOR_SCRIPT. The
     * descriptions of both script types embed HTML line-break tags.
     */
    RUN_SCRIPT(Messages.getString("action.type.run.script"),
            RunScriptAction.FACTORY,
            ActionCategory.GENERAL,
            Messages.getString("action.type.run.script", "Run an arbitrary code snippet that you can enter in the ZendeNo GUI."
                    + "<br/><br/>"
                    + "If you want to access method parameters, please use the \"Run interceptor script\" action instead.")),

    RUN_INTERCEPTOR_SCRIPT(Messages.getString("action.type.run.interceptor.script"),
            RunInterceptorScriptAction.FACTORY,
            ActionCategory.METHOD_RELATED,
            Messages.getString("action.type.run.interceptor.script",
                    "Run a code snippet when the method that triggered the event is invoked. There are three separate scripts "
                    + "that are executed when the method is entered, exited normally and exited via an exception."
                    + "<br/><br/>"
                    + "Note that "
                    + "the signatures of all methods configured in the trigger must be the same, only the method and class names "
                    + "can be different.")),

    ADD_BOOKMARK(Messages.getString("action.type.add.bookmark"),
            AddBookmarkAction.FACTORY,
            ActionCategory.GENERAL,
            Messages.getString("action.type.add.bookmark", "Adds a named bookmark to the time-resolved views in ZendeNo.")),

    SLEEP(Messages.getString("action.type.sleep"), SleepAction.FACTORY,
            ActionCategory.EXECUTION,
            Messages.getString("action.type.sleep", "Sleeps some time before the subsequent actions will be executed. "
                    + "For example, to record one minute of CPU data when a certain CPU usage threshold is crossed, "
                    + "you would add a \"Start recording\" action, a \"Sleep action\" with a one-minute sleep time and a "
                    + "\"Stop Recording\" action.")),

    PRINT_MESSAGE(Messages.getString("action.type.print.message"),
            PrintMessageAction.FACTORY,
            ActionCategory.GENERAL,
            Messages.getString("action.type.print.message", "Print an arbitrary message. "
                    + "All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.")),

    /**
     * This description wraps the method name in an HTML teletype tag.
     */
    RUN_GC(Messages.getString("action.type.run.gc"),
            RunGcAction.FACTORY,
            ActionCategory.GENERAL,
            Messages.getString("action.type.run.gc", "Calls <tt>System.gc()</tt>. This gives a hint to the garbage collector "
                    + "that the best effort to reclaim memory from unreferenced objects should be made.")),

    /**
     * Any constant added after this one lands in ActionSets.REMAINING_ACTIONS unless it is added
     * to METHOD_ACTIONS. Its factory's class needs a no-argument constructor reachable by
     * reflection, or newAction throws.
     */
    MONITOR_DUMP(Messages.getString("action.type.monitor.dump"),
            MonitorDumpAction.FACTORY, ActionCategory.RECORDING,
            Messages.getString("action.type.monitor.dump", "Triggers a monitor dump for the \"Current locking graph\" and the \"Current Monitors\" views."));

    /**
     * Holds the localized label; toString returns it, but getKey does not.
     */
    private final String key;
    /**
     * Supplies the key matched by fromKey and the action class used by fromAction, fromClass and
     * newAction.
     */
    private final ActionFactory handler;
    private final ActionCategory category;
    private final String description;
    /**
     * An unmodifiable view of the set given to the constructor; it is empty for every constant but
     * HPROF_HEAP_DUMP.
     */
    private final Set<JvmVersion> versions;

    /**
     * Matches the factory key, not the label field, so passing a label returns null unless it
     * equals some factory key. A null result means no constant matched.
     */
    public static ActionType fromKey(String key) {
        for (ActionType at : values()) {
            if (at.getKey().equals(key)) {
                return at;
            }
        }
        return null;
    }

    /**
     * Classes are compared with ==, so an instance of a subclass of a registered action class
     * yields null. A null argument throws NullPointerException on getClass().
     */
    public static ActionType fromAction(ActionBase actionBase) {
        for (ActionType at : values()) {
            if (at.handler.getActionClass() == actionBase.getClass()) {
                return at;
            }
        }
        return null;
    }

    /**
     * Does the same exact-class scan as fromAction but takes the class directly, so it never
     * dereferences its argument.
     */
    public static ActionType fromClass(Class klass) {
        for (ActionType at : values()) {
            if (at.handler.getActionClass() == klass) {
                return at;
            }
        }
        return null;
    }

    /**
     * All constants but one use this form; it passes a fresh empty JvmVersion set, so
     * getVersions() is empty rather than null.
     */
    ActionType(String key, ActionFactory handler, ActionCategory category, String description) {
        this(key, handler, EnumSet.noneOf(JvmVersion.class), category, description);
    }

    ActionType(String key, ActionFactory handler, EnumSet<JvmVersion> versions, ActionCategory category, String description) {
        this.key = key;
        this.handler = handler;
        this.category = category;
        this.description = description;
        // Wraps rather than copies, but each constant receives its own newly created EnumSet, so
        // no other code holds a reference through which it could change.
        this.versions = Collections.unmodifiableSet(versions);
    }

    /**
     * The returned set is read-only; add or remove throws UnsupportedOperationException.
     */
    public Set<JvmVersion> getVersions() {
        return versions;
    }

    /**
     * Returns the factory's key, which is what fromKey matches, not the label held in the key
     * field.
     */
    public String getKey() {
        return handler.getKey();
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the label text, which is not guaranteed to round-trip through fromKey.
     */
    @Override
    public String toString() {
        return key;
    }

    /**
     * Every call creates a new instance through the action class's declared no-argument
     * constructor. Any failure, including a missing or inaccessible constructor, an exception
     * inside it or a failed cast, is rethrown wrapped in RuntimeException.
     */
    public ActionBase newAction() {
        try {
            return (ActionBase) handler.getActionClass().getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns whatever array the category builds for this constant.
     */
    public String[] getArgs() {
        return category.getPath(this);
    }
}
