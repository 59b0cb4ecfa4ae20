/*
 * Enumerates every action a trigger can run. Each constant ties a display label to an
 * ActionFactory, which supplies its key and action class, together with a category, a help text
 * and the JVM conditions it needs. The lookups by key, by action object and by action class scan
 * values() in declaration order and return null when nothing matches. createAction instantiates
 * the factory's class by reflection. Argument names come from the category, which is handed the
 * constant itself.
 */
package com.zendeno.trigger;

import static com.zendeno.trigger.JvmRequirement.JAVA6;

import com.zendeno.action.AddBookmarkAction;
import com.zendeno.action.InvokeInterceptorAction;
import com.zendeno.action.OverrideThreadStatusAction;
import com.zendeno.action.PrintMessageAction;
import com.zendeno.action.PrintMethodInvocationAction;
import com.zendeno.action.RunInterceptorScriptAction;
import com.zendeno.action.RunScriptAction;
import com.zendeno.action.SaveSnapshotAction;
import com.zendeno.model.trigger.action.ShapeBase;
import com.zendeno.action.SleepAction;
import com.zendeno.action.SnapshotAction;
import com.zendeno.action.StartCallTracerAction;
import com.zendeno.model.trigger.action.StartMonitorRecordingAction;
import com.zendeno.action.StartProbeTrackingAction;
import com.zendeno.action.StartRecordingAction;
import com.zendeno.action.StopCallTracerAction;
import com.zendeno.action.StopMonitorRecordingAction;
import com.zendeno.model.trigger.action.StopProbeRecordingAction;
import com.zendeno.model.trigger.action.StopProbeTrackingAction;
import com.zendeno.action.StopRecordingAction;
import com.zendeno.action.TriggerHeapdumpAction;
import com.zendeno.model.trigger.action.TriggerThreadDumpAction;
import com.zendeno.action.WaitForFinishAction;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Enumeration of all available actions.
 */
public enum ActionType
{
    /**
     * This is the four-argument form (label, factory, category, description), which gives the
     * constant an empty requirement set; the label is what toString returns.
     */
    START_RECORDING              ("Start recording", StartRecordingAction.startRecordingType, Category.RECORDING,
        "Starts recording of CPU, allocation, thread or VM telemetry data. When profiling "
            + "offline, no profiling data is being recorded at the beginning. If you want to "
            + "save such data to a snapshot, you have to add this action some time before the snapshot is saved."),

    STOP_RECORDING               ("Stop recording", StopRecordingAction.stopRecordingType, Category.RECORDING,
        "Stops recording of CPU, allocation, thread or VM telemetry data. This action is usually "
            + "paired with a \"Start recording\" action. If both of these actions are added to the same trigger, make "
            + "sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between."),

    START_CALL_TRACER            ("Start call tracer", StartCallTracerAction.startCallTracerType, Category.RECORDING,
        "Starts recording data for the \"Call tracer\" view. The recorded data will only be available after a "
            + "\"Stop call tracer\" action is executed." +
            "If the ZendeNo GUI is attached, all previously recorded call traces will be deleted without warning."),

    STOP_CALL_TRACER             ("Stop call tracer", StopCallTracerAction.stopCallTracerType, Category.RECORDING,
        "Stops recording data for the \"Call tracer\" view. This action must be "
            + "paired with a \"Start recording\" action. If both of these actions are added to the same trigger, make "
            + "sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between."),

    START_MONITOR_RECORDING      ("Start monitor recording", StartMonitorRecordingAction.startMonitorRecordingType, Category.RECORDING,
        "Starts recording data for the \"Locking history graph\" and the \"Monitor history\" view. This action is "
            + "usually paired with a \"Stop monitor recording\" action. If you want to save such data to a snapshot, you "
            + "have to add this action some time before the snapshot is saved."),

    STOP_MONITOR_RECORDING       ("Stop monitor recording", StopMonitorRecordingAction.stopMonitorRecordingType, Category.RECORDING,
        "Stops recording monitor data. This action is usually "
            + "paired with a \"Start monitor recording\" action. If both of these actions are added to the same trigger, make "
            + "sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between."),

    TRIGGER_HEAPDUMP             ("Trigger heap dump", TriggerHeapdumpAction.triggerHeapdumpType, Category.RECORDING,
        "Triggers a heap dump for the heap walker. If you profile offline and want to use the heap walker in a saved snapshot, "
            + "you have to execute this action at some point, otherwise the heap walker will not be available. If the ZendeNo GUI is "
            + "attached, the previously displayed heap dump will be deleted without warning."),

    TRIGGER_THREAD_DUMP          ("Trigger thread dump", TriggerThreadDumpAction.triggerThreadDumpType, Category.RECORDING,
        "Triggers a dump of all current stack traces and displays it in the "
            + "\"Thread dumps\" view. All threads that can be displayed in the thread history view are included."),

    /**
     * This constant's factory is a field on ShapeBase, so forAction and forActionClass match it
     * against whatever class that factory reports.
     */
    START_PROBE_RECORDING        ("Start probe recording", ShapeBase.startProbeRecordingType, Category.PROBES,
        "Start probe recording for a specific probe. Probes that do not have the \"record at startup\" "
            + "option selected in the session settings can be started this way."),

    STOP_PROBE_RECORDING         ("Stop probe recording", StopProbeRecordingAction.stopProbeRecordingType, Category.PROBES,
        "Stop probe recording for a specific probe. If "
            + "probe recording should only be done for a specific use case, you can use this action to "
            + "switch off recording."),

    START_PROBE_TRACKING         ("Start probe tracking", StartProbeTrackingAction.startProbeTrackingType, Category.PROBES,
        "Start probe tracking for a particular element. The recorded data will be shown in the \"tracker\" view of "
            + "the \"JEE and probes\" section."),

    STOP_PROBE_TRACKING          ("Stop probe tracking", StopProbeTrackingAction.stopProbeTrackingType, Category.PROBES,
        "Stop probe tracking for a particular element. This only has "
            + "an effect if you have executed the \"Start probe tracking\" action first."),

    SAVE_SNAPSHOT                ("Save snapshot", SaveSnapshotAction.saveSnapshotType, Category.SAVING,
        "Saves a snapshot of all recorded profiling data to disk. "
            + "Since this action pauses the profiled application for its duration and consumes a lot of disk space, it should be executed infrequently."),

    /**
     * This is the only constant built with the five-argument constructor: getRequirements returns
     * a set holding just JAVA6 here, and an empty set for every other constant.
     */
    HPROF_HEAPDUMP               ("Create an HPROF heap dump", SnapshotAction.hprofHeapdumpType, EnumSet.of(JAVA6), Category.SAVING,
        "Saves a snapshot of the heap to disk in the format or an HPROF heap dump. This action is much less expensive than "
            + "a combination of \"Trigger heap dump\" and \"Save snapshot\" actions."),

    /**
     * WAIT_FOR_FINISH appears in both ActionSets.INTERCEPTOR_ACTIONS and ActionSets.WAIT_ACTIONS.
     */
    WAIT_FOR_FINISH              ("Wait for the event to finish", WaitForFinishAction.waitForFinishType, Category.EXECUTION,
        "Wait for the trigger event to finish and execute subsequent actions at that point. For example, "
            + "the actions of a method trigger are executed when the method is invoked. By adding this action you "
            + "can execute subsequent actions after the method returns."),

    OVERRIDE_THREAD_STATUS       ("Override thread status for current method", OverrideThreadStatusAction.overrideThreadStatusType, Category.METHOD_RELATED,
        "Forces a particular thread status for a method. Sometimes, you have external knowledge about the "
            + "thread status that does not match with the measurements of ZendeNo. For example, a particular method "
            + "from a third-party library might be classified as Net I/O, but ZendeNo does not know that."),

    PRINT_METHOD_INVOCATION      ("Print method invocation", PrintMethodInvocationAction.printMethodInvocationType, Category.METHOD_RELATED,
        "Prints details about the method that triggered the event. All messages "
            + "will be printed to the destination configured on the \"Output\" tab of the trigger settings."),

    /**
     * The description contains literal <br> tags, which nothing here converts, so the text is
     * handed on with that markup in place.
     */
    RUN_SCRIPT                   ("Run script", RunScriptAction.runScriptType, Category.GENERAL,
        "Run an arbitrary code snippet that you can enter in the ZendeNo GUI.<br><br>"
        + "If you want to access method parameters, please use the \"Run interceptor script\" action instead."),

    /**
     * MethodSelection.commonSignature returns null when two configured signatures differ, which is
     * the case this description rules out.
     */
    RUN_INTERCEPTOR_SCRIPT       ("Run interceptor script", RunInterceptorScriptAction.runInterceptorScriptType, Category.METHOD_RELATED,
        "Run a code snippet when the method that triggered the event is invoked. There are three separate scripts "
            + "that are executed when the method is entered, exited normally and exited via an exception."
            + "<br><br>Note that the signatures of all methods configured in the trigger must be the same, "
            + "only the method and class names can be different."),

    /**
     * Because File.separator is used, the resulting text depends on the platform, for example
     * api/samples/interceptor where the separator is "/". It is computed when the enum class
     * initializes.
     */
    INVOKE_INTERCEPTOR           ("Invoke pre-compiled interceptor", InvokeInterceptorAction.invokeInterceptorType, Category.METHOD_RELATED,
        "Invokes an interceptor developed with the ZendeNo API. An interceptor is "
            + "a class derived from com.zendeno.api.agent.interceptor.Interceptor. The getInterceptionMethods() method "
            + "of the interceptor will be ignored if the interceptor is invoked in this way. Please see the api"
            + File.separator + "samples" + File.separator + "interceptor directory for an example of an interceptor."),

    ADD_BOOKMARK                 ("Add bookmark", AddBookmarkAction.addBookmarkType, Category.GENERAL,
        "Adds a named bookmark to the time-resolved views in ZendeNo."),

    /**
     * SLEEP and WAIT_FOR_FINISH are the two constants in the EXECUTION category.
     */
    SLEEP                        ("Sleep", SleepAction.sleepType, Category.EXECUTION,
        "Sleeps some time before the subsequent actions will be executed. For example, to record one minute "
            + "of CPU data when a certain CPU usage threshold is crossed, you would add a \"Start recording\" action, "
            + "a \"Sleep action\" with a one minute sleep time and a \"Stop Recording\" action."),

    /**
     * The semicolon ends the constant list; the static lookups and instance members follow.
     */
    PRINT_MESSAGE                ("Print message", PrintMessageAction.printMessageType, Category.GENERAL,
        "Print an arbitrary message. All messages "
            + "will be printed to the destination configured on the \"Output\" tab of the trigger settings.");

    /**
     * Finds an action type by its key.
     *
     * @param key a key for an action type
     * @return the action type, or null if the key is not known
     */
    public static ActionType forKey(String key)
    {
        // Compares each constant's key with the argument, so if two factories ever returned the
        // same key, only the earlier constant in declaration order could be found.
        for (ActionType actionType : values())
            if (actionType.getKey().equals(key))
                return actionType;
        return null;
    }

    /**
     * Finds the action type for an action.
     *
     * @param action an action
     * @return the action type for the action, or null if the action is not known
     */
    public static ActionType forAction(Action action)
    {
        // Compares classes by identity, so an instance of a subclass of a registered action class
        // yields null; the action must be non-null because getClass is called on it.
        for (ActionType actionType : values())
            if (actionType.factory.getActionClass() == action.getClass())
                return actionType;
        return null;
    }

    /**
     * Finds the action type for an action class.
     *
     * @param actionClass an action class
     * @return the action type for the action class, or null if the action class is not known
     */
    public static ActionType forActionClass(Class actionClass)
    {
        // Uses the same identity test as forAction, but needs only the class and no instance.
        for (ActionType actionType : values())
            if (actionType.factory.getActionClass() == actionClass)
                return actionType;
        return null;
    }

    private String label;
    /**
     * Supplies both the key and the action class; neither is copied into this enum, so each lookup
     * asks the factory again.
     */
    private ActionFactory factory;
    private Category category;
    private String description;
    /**
     * Holds the read-only view set in the constructor; it is never null, because the four-argument
     * constructor supplies an empty set.
     */
    private Set<JvmRequirement> requirements;

    /**
     * Constructs an action type.
     *
     * @param label the label
     * @param factory the action factory
     * @param category the category
     * @param description a description of the action
     */
    ActionType(String label, ActionFactory factory, Category category, String description)
    {
        // Delegates with an empty EnumSet, so constants that declare no requirement still get a
        // non-null, empty set.
        this(label, factory, EnumSet.noneOf(JvmRequirement.class), category, description);
    }

    /**
     * Constructs an action type.
     *
     * @param label the label
     * @param factory the action factory
     * @param requirements the JVM requirements of this action
     * @param category the category
     * @param description a description of the action
     */
    ActionType(String label, ActionFactory factory, EnumSet<JvmRequirement> requirements, Category category, String description)
    {
        this.label = label;
        this.factory = factory;
        this.category = category;
        this.description = description;
        // unmodifiableSet wraps the passed EnumSet in a read-only view rather than copying it, so
        // callers of getRequirements cannot change it through the returned set.
        this.requirements = Collections.unmodifiableSet(requirements);
    }

    /**
     * Gets the JVM requirements of this action.
     *
     * @return the JVM requirements
     */
    public Set<JvmRequirement> getRequirements()
    {
        return requirements;
    }

    /**
     * Gets the key for this action type.
     *
     * @return the key
     */
    public String getKey()
    {
        // The key is not cached, so forKey makes one factory call for each constant it checks.
        return factory.getKey();
    }

    /**
     * Gets the category of this action type.
     *
     * @return the category
     */
    public Category getCategory()
    {
        return category;
    }

    /**
     * A description of the action.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        return label;
    }

    /**
     * Creates a new action of this type.
     *
     * @return the new action
     */
    public Action createAction()
    {
        // Class.newInstance needs an accessible no-argument constructor on the action class; any
        // exception from the reflective call, including one thrown by that constructor, is
        // rethrown wrapped in an unchecked RuntimeException.
        try
        {
            return (Action)factory.getActionClass().newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the argument names for actions of this type, as provided by the category.
     *
     * @return the argument names
     */
    public String[] getArgumentNames()
    {
        // The lookup is delegated to the category, which is passed this constant, so the names are
        // decided per constant by its category.
        return category.getArgumentNames(this);
    }


}
