/*
 * Lists every kind of trigger action. Each constant carries a display label, a factory that
 * supplies the action's name and class, a category, a description and a set of JVM requirements.
 * findByName, findByInstance and findByClass scan the constants in declaration order and return
 * the first match or null. createAction instantiates the factory's class reflectively, and toRow
 * hands the constant to its category to build a (category, label) row.
 */
package com.zendeno.trigger;

import com.zendeno.trigger.action.AddBookmark;
import com.zendeno.settings.trigger.action.HprofHeapDump;
import com.zendeno.settings.trigger.action.MarkHeap;
import com.zendeno.settings.trigger.action.OverrideThreadStatus;
import com.zendeno.settings.trigger.action.PrintMessage;
import com.zendeno.settings.trigger.action.PrintMethodInvocation;
import com.zendeno.settings.trigger.action.RunGc;
import com.zendeno.settings.trigger.action.RunInterceptorScript;
import com.zendeno.settings.trigger.action.RunScript;
import com.zendeno.trigger.action.SleepTimeSettings;
import com.zendeno.trigger.action.SnapshotSettings;
import com.zendeno.trigger.action.StartCallTracer;
import com.zendeno.trigger.action.StartMonitorRecording;
import com.zendeno.trigger.action.StartProbeRecording;
import com.zendeno.trigger.action.StartProbeTracking;
import com.zendeno.trigger.action.StartRecording;
import com.zendeno.trigger.action.StopCallTracer;
import com.zendeno.trigger.action.StopMonitorRecording;
import com.zendeno.trigger.action.StopProbeRecording;
import com.zendeno.trigger.action.StopProbeTracking;
import com.zendeno.trigger.action.StopRecording;
import com.zendeno.trigger.action.TriggerHeapdump;
import com.zendeno.trigger.action.TriggerThreadDump;
import com.zendeno.trigger.action.WaitForFinish;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ActionType {
    /**
     * Constants built with the four-argument constructor get an empty JVM requirement set;
     * declaration order is the order values() returns and the order lookups scan.
     */
    START_RECORDING("Start recording", StartRecording.TYPE,
            ActionCategory.RECORDING,
            "Starts recording of CPU, allocation, thread or VM telemetry data. " +
            "When profiling offline, no profiling data is being recorded at the beginning. " +
            "If you want to save such data to a snapshot, you have to add " +
            "this action some time before the snapshot is saved."),
    STOP_RECORDING("Stop recording", StopRecording.TYPE,
            ActionCategory.RECORDING,
            "Stops recording of CPU, allocation, thread or VM telemetry data. " +
            "This action is usually paired with a \"Start recording\" action. " +
            "If both of these actions are added to the same trigger, make sure " +
            "there is a \"Wait for the event to finish\" or a \"Sleep\" action " +
            "in between."),
    /**
     * Descriptions are plain concatenated strings; several contain HTML tags such as <br> and <tt>
     * inside the text.
     */
    START_CALL_TRACER("Start call tracer", StartCallTracer.TYPE,
            ActionCategory.RECORDING,
            "Starts recording data for the \"Call tracer\" view. The recorded data " +
            "will only be available after a \"Stop call tracer\" action is executed." +
            "If the ZendeNo GUI is attached, all previously recorded call traces " +
            "will be deleted without warning."),
    STOP_CALL_TRACER("Stop call tracer", StopCallTracer.TYPE,
            ActionCategory.RECORDING,
            "Stops recording data for the \"Call tracer\" view. This action must be " +
            "paired with a \"Start recording\" action. " +
            "If both of these actions are added to the same trigger, make sure " +
            "there is a \"Wait for the event to finish\" or a \"Sleep\" action " +
            "in between."),
    START_MONITOR_RECORDING("Start monitor recording", StartMonitorRecording.TYPE,
            ActionCategory.RECORDING,
            "Starts recording data for the \"Locking history graph\" and the " +
            "\"Monitor history\" view. This action is usually paired with a " +
            "\"Stop monitor recording\" action. "+
            "If you want to save such data to a snapshot, you have to add " +
            "this action some time before the snapshot is saved."),
    STOP_MONITOR_RECORDING("Stop monitor recording", StopMonitorRecording.TYPE,
            ActionCategory.RECORDING,
            "Stops recording monitor data. This action is usually paired with a " +
            "\"Start monitor recording\" action. If both of these actions are " +
            "added to the same trigger, make sure there is a " +
            "\"Wait for the event to finish\" or a \"Sleep\" action " +
            "in between."),
    /**
     * RECORDING covers both recording control and dumps; the category only affects the heading
     * returned by toRow.
     */
    TRIGGER_HEAPDUMP("Trigger heap dump", TriggerHeapdump.TYPE,
            ActionCategory.RECORDING,
            "Triggers a heap dump for the heap walker. If you profile offline " +
            "and want to use the heap walker in a saved snapshot, you have " +
            "to execute this action at some point, otherwise the heap walker " +
            "will not be available. " +
            "If the ZendeNo GUI is attached, the previously displayed " +
            "heap dump will be deleted without warning."),
    MARK_HEAP("Mark heap", MarkHeap.TYPE,
            ActionCategory.RECORDING, 
            "Mark all objects currently on the heap als \"old\". In the next heap dump, " +
            "you can then distinguish between objects created before and after this " +
            "action was executed. This action has much less overhead than a full " +
            "heap dump."),
    TRIGGER_THREAD_DUMP("Trigger thread dump", TriggerThreadDump.TYPE, 
            ActionCategory.RECORDING,
            "Triggers a dump of all current stack traces and displays it in the " +
            "\"Thread dumps\" view. All threads that can be displayed in the " +
            "thread history view are included."),
    /**
     * The four probe actions share the PROBES category and, like most constants, declare no JVM
     * requirement.
     */
    START_PROBE_RECORDING("Start probe recording", StartProbeRecording.TYPE,
            ActionCategory.PROBES,
            "Start probe recording for a specific probe. Probes that do not have the " +
            "\"record at startup\" option selected in the session settings can be " + 
            "started this way."),
    STOP_PROBE_RECORDING("Stop probe recording", StopProbeRecording.TYPE,
            ActionCategory.PROBES, 
            "Stop probe recording for a specific probe. If probe recording should only " +
            "be done for a specific use case, you can use this action to switch off " +
            "recording."),
    START_PROBE_TRACKING("Start probe tracking", StartProbeTracking.TYPE,
            ActionCategory.PROBES, 
            "Start probe tracking for a particular element. The recorded data will be " + 
            "shown in the \"tracker\" view of the \"JEE and probes\" section."),
    STOP_PROBE_TRACKING("Stop probe tracking", StopProbeTracking.TYPE,
            ActionCategory.PROBES,
            "Stop probe tracking for a particular element. This only has an effect " +
            "if you have executed the \"Start probe tracking\" action first."),
    SAVE_SNAPSHOT("Save snapshot", SnapshotSettings.TYPE, 
            ActionCategory.SAVING,
            "Saves a snapshot of all recorded profiling data to disk. " +
            "Since this action pauses the profiled application for its " +
            "duration and consumes a lot of disk space, it should be " +
            "executed infrequently."),
    /**
     * The only constant that passes an explicit target set, JAVA6; getFlags returns it as an
     * unmodifiable view, and every other constant reports an empty set.
     */
    HPROF_HEAPDUMP("Create an HPROF heap dump", HprofHeapDump.TYPE, EnumSet.of(TargetJvm.JAVA6),
            ActionCategory.SAVING,
            "Saves a snapshot of the heap to disk in the format or an HPROF heap dump. " +
            "This action is much less expensive than a combination of \"Trigger heap " +
            "dump\" and \"Save snapshot\" actions."),
    /**
     * Appears both in ActionSets.INTERCEPTOR_ACTIONS and in ActionSets.WAIT_ACTIONS, so it falls
     * outside the non-interceptor set.
     */
    WAIT_FOR_FINISH("Wait for the event to finish", WaitForFinish.TYPE, 
            ActionCategory.EXECUTION,
            "Wait for the trigger event to finish and execute subsequent actions at that point. " +
            "For example, the actions of a method trigger are executed when the method is invoked. " +
            "By adding this action you can execute subsequent actions after the method returns."),
    /**
     * OVERRIDE_THREAD_STATUS, PRINT_METHOD_INVOCATION and RUN_INTERCEPTOR_SCRIPT are
     * METHOD_RELATED and listed in ActionSets.INTERCEPTOR_ACTIONS.
     */
    OVERRIDE_THREAD_STATUS("Override thread status for current method", OverrideThreadStatus.TYPE,
            ActionCategory.METHOD_RELATED,
            "Forces a particular thread status for a method. Sometimes, you have external " +
            "knowledge about the thread status that does not match with the measurements of " +
            "ZendeNo. For example, a particular method from a third-party library might be " +
            "classified as Net I/O, but ZendeNo does not know that."),
    PRINT_METHOD_INVOCATION("Print method invocation", PrintMethodInvocation.TYPE,
            ActionCategory.METHOD_RELATED, 
            "Prints details about the method that triggered the event. All messages will " +
            "be printed to the destination configured on the \"Output\" tab of the " + 
            "trigger settings."),
    /**
     * Unlike RUN_INTERCEPTOR_SCRIPT, this is a GENERAL action and belongs to
     * ActionSets.NON_INTERCEPTOR_ACTIONS.
     */
    RUN_SCRIPT("Run script", RunScript.TYPE, 
            ActionCategory.GENERAL, 
            "Run an arbitrary code snippet that you can enter in the ZendeNo GUI.<br><br>" +
            "If you want to access method parameters, please use the \"Run interceptor " +
            "script\" action instead."),
    RUN_INTERCEPTOR_SCRIPT("Run interceptor script", RunInterceptorScript.TYPE,
            ActionCategory.METHOD_RELATED,
            "Run a code snippet when the method that triggered the event is invoked. " +
            "There are three separate scripts that are executed when the method is " +
            "entered, exited normally and exited via an exception." + 
            "<br><br>" +
            "Note that the signatures of all methods configured in the trigger must be " +
            "the same, only the method and class names can be different."),
    ADD_BOOKMARK("Add bookmark", AddBookmark.TYPE, ActionCategory.GENERAL,            
            "Adds a named bookmark to the time-resolved views in ZendeNo."),
    SLEEP("Sleep", SleepTimeSettings.TYPE, ActionCategory.EXECUTION, 
            "Sleeps some time before the subsequent actions will be executed. " + 
            "For example, to record one minute of CPU data when a certain " +
            "CPU usage threshold is crossed, you would add a \"Start recording\" " +
            "action, a \"Sleep action\" with a one minute sleep time and a " +
            "\"Stop Recording\" action."),
    PRINT_MESSAGE("Print message", PrintMessage.TYPE, ActionCategory.GENERAL,
            "Print an arbitrary message. All messages will be printed to the destination configured " + 
            "on the \"Output\" tab of the trigger settings."),
    RUN_GC("Run GC", RunGc.TYPE, ActionCategory.GENERAL,
            "Calls <tt>System.gc()</tt>. This gives a hint to the garbage collector that " +
            "a best effort to reclaim memory from unreferenced objects should be made.");

    /**
     * Used only by toString for display; the name used for lookups comes from the factory instead.
     */
    private String label;
    /**
     * Supplies both the name that findByName compares and the class that findByInstance,
     * findByClass and createAction use.
     */
    private ActionFactory factory;
    private ActionCategory category;
    private String description;
    /**
     * Set once in the constructor and never replaced.
     */
    private Set<TargetJvm> flags;

    /**
     * Compares each factory name with equals; an unknown name returns null, and if two factories
     * shared a name the earlier constant would win.
     */
    public static ActionType findByName(String name) {
        for (ActionType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches the exact runtime class with ==, so an instance of a subclass of an action class
     * finds no entry and yields null; a null action throws NullPointerException from getClass.
     */
    public static ActionType findByInstance(TriggerAction action) {
        for (ActionType entry : values()) {
            if (entry.factory.getActionClass() == action.getClass()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same exact-class rule as findByInstance, but starting from a class rather than an instance.
     */
    public static ActionType findByClass(Class actionClass) {
        for (ActionType entry : values()) {
            if (entry.factory.getActionClass() == actionClass) {
                return entry;
            }
        }
        return null;
    }

    private ActionType(String label, ActionFactory factory, ActionCategory category, String description) {
        // Delegates with a fresh empty EnumSet, so constants never share one requirement set.
        this(label, factory, EnumSet.noneOf(TargetJvm.class), category, description);
    }

    private ActionType(String label, ActionFactory factory, EnumSet<TargetJvm> targetJvms, ActionCategory category, String description) {
        this.label = label;
        this.factory = factory;
        this.category = category;
        this.description = description;
        // The unmodifiable wrapper keeps callers of getFlags from changing a constant's
        // requirements.
        this.flags = Collections.unmodifiableSet(targetJvms);
    }

    public Set<TargetJvm> getFlags() {
        return flags;
    }

    /**
     * The name is the factory's name, not the label; for example START_RECORDING reports
     * StartRecording.TYPE's name while toString shows "Start recording".
     */
    public String getName() {
        return factory.getName();
    }

    public ActionCategory getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return label;
    }

    public TriggerAction createAction() {
        try {
            // newInstance needs an accessible no-argument constructor on the action class; any
            // exception from the reflective call is rethrown as an unchecked RuntimeException.
            return (TriggerAction) factory.getActionClass().newInstance();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    public String[] toRow() {
        // The row's layout is defined by ActionCategory.getRow: category description first, this
        // type's label second.
        return category.getRow(this);
    }
}
