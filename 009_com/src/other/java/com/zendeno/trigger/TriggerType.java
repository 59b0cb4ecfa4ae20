/*
 * Catalogs each kind of trigger with its localized name and description, a one-shot flag, the
 * factory that gives its key and class, the set of action types it allows, and the JVM flavors it
 * is tied to. fromKey and fromAction map a stored key or a live trigger object back to its
 * constant, and newAction builds a fresh trigger of the constant's class by reflection. The sets
 * are fixed at construction and handed out read-only.
 */
package com.zendeno.trigger;

import com.zendeno.model.Messages;
import com.zendeno.model.trigger.triggers.CpuThresholdTrigger;
import com.zendeno.model.trigger.triggers.HeapThresholdTrigger;
import com.zendeno.model.trigger.triggers.JvmStartTrigger;
import com.zendeno.model.trigger.triggers.JvmStopTrigger;
import com.zendeno.model.trigger.triggers.MethodTrigger;
import com.zendeno.model.trigger.triggers.OomTrigger;
import com.zendeno.model.trigger.triggers.TimerTrigger;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TriggerType {

    /**
     * Only OOM is one-shot, and it allows only HPROF_HEAP_DUMP; only CPU_THRESHOLD and OOM name
     * JVM flavors, while the rest go through the five-argument constructor and get an empty set.
     */
    METHOD_INVOCATION(Messages.getString("trigger.type.method.invocation"), false, MethodTrigger.TYPE,
                    ActionSets.union(ActionSets.METHOD_ACTIONS, ActionSets.REMAINING_ACTIONS),
                    Messages.getString("trigger.type.method.invocation", "This event occurs when a method is called. Several methods can be configured for the same action sequence. Besides the standard actions, there are several special actions for this trigger type.")),
    HEAP_THRESHOLD(Messages.getString("trigger.type.heap.threshold"), false, HeapThresholdTrigger.TYPE,
                    ActionSets.union(ActionSets.WAIT_ACTIONS, ActionSets.REMAINING_ACTIONS),
                    Messages.getString("trigger.type.heap.threshold", "This event occurs when the heap usage exceeds a certain threshold as a percentage of the maximum heap size for a minimum period of time.")),
    CPU_THRESHOLD(Messages.getString("trigger.type.cpu.threshold"), false, CpuThresholdTrigger.TYPE,
                    ActionSets.union(ActionSets.WAIT_ACTIONS, ActionSets.REMAINING_ACTIONS), EnumSet.of(JvmVersion.SUN_JVM, JvmVersion.JAVA6),
                    Messages.getString("trigger.type.cpu.threshold", "This event occurs when the CPU load exceeds a certain threshold in percent for a minimum period of time.")),
    OOM(Messages.getString("trigger.type.oom"), true, OomTrigger.TYPE, EnumSet.of(ActionType.HPROF_HEAP_DUMP), EnumSet.of(JvmVersion.JAVA6),
                    Messages.getString("trigger.type.oom", "This event occurs when an OutOfMemoryException is thrown. You can save a memory snapshot in this case.")),
    TIMER(Messages.getString("trigger.type.timer"), false, TimerTrigger.TYPE, ActionSets.REMAINING_ACTIONS,
                    Messages.getString("trigger.type.timer", "With a timer trigger, you can periodically execute a certain set of actions, such as saving a snapshot.")),
    JVM_START(Messages.getString("trigger.type.jvm.start"), false, JvmStartTrigger.TYPE, ActionSets.REMAINING_ACTIONS,
                    Messages.getString("trigger.type.jvm.start", "This event occurs shortly after the JVM is started.<p>Note that there are some method calls before this event since the trigger system must be initialized by the profiling agent.</p>")),
    JVM_STOP(Messages.getString("trigger.type.jvm.stop"), false, JvmStopTrigger.TYPE, ActionSets.REMAINING_ACTIONS,
                    Messages.getString("trigger.type.jvm.stop", "This event occurs just before the JVM exits.<p>Note that there are some method calls after this event, since it uses the shutdown hook in java.lang.Runtime.</p>"));

    private final String displayName;
    private final String description;
    private final boolean oneShot;
    private final TriggerFactory descriptor;
    private final Set<ActionType> dataTypes;
    private final Set<JvmVersion> jvmFlavors;

    /**
     * Linear scan comparing each factory key with equals; a key matching no constant, null
     * included, returns null, so callers must check the result.
     */
    public static TriggerType fromKey(String key) {
        for (TriggerType action : values()) {
            if (action.getKey().equals(key))
                return action;
        }
        return null;
    }

    public static TriggerType fromAction(Trigger action) {
        for (TriggerType type : values()) {
            // Exact class comparison: an instance of a subclass of a registered trigger class
            // matches no constant and yields null, and a null argument throws NullPointerException
            // from getClass.
            if (type.descriptor.getTriggerClass() == action.getClass()) {
                return type;
            }
        }
        return null;
    }

    /**
     * Delegates with an empty EnumSet of JvmVersion, so getJvmFlavors never returns null for these
     * constants.
     */
    private TriggerType(String displayName, boolean oneShot, TriggerFactory descriptor, EnumSet<ActionType> dataTypes, String description) {
        this(displayName, oneShot, descriptor, dataTypes, EnumSet.noneOf(JvmVersion.class), description);
    }

    private TriggerType(String displayName, boolean oneShot, TriggerFactory descriptor, EnumSet<ActionType> dataTypes, EnumSet<JvmVersion> jvmFlavors, String description) {
        this.displayName = displayName;
        this.description = description;
        this.oneShot = oneShot;
        this.descriptor = descriptor;
        // Collections.unmodifiableSet wraps the given set without copying it, so later changes to
        // a set passed in, such as the shared ActionSets.REMAINING_ACTIONS, show through this
        // view.
        this.dataTypes = Collections.unmodifiableSet(dataTypes);
        this.jvmFlavors = Collections.unmodifiableSet(jvmFlavors);
    }

    public String getKey() {
        return descriptor.getKey();
    }

    public Set<JvmVersion> getJvmFlavors() {
        return jvmFlavors;
    }

    public Set<ActionType> getDataTypes() {
        return dataTypes;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public Trigger newAction() {
        try {
            // Needs a no-argument constructor that the reflective call can reach; any failure,
            // whether a missing constructor, a throwing constructor or a failed cast, is rethrown
            // wrapped in a RuntimeException.
            return (Trigger) descriptor.getTriggerClass().getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean isOneShot() {
        return oneShot;
    }
}
