/*
 * Lists the kinds of trigger the settings know about. Each constant carries a label, help text, a
 * single-use flag, a TriggerDescriptor for the trigger class and its stored name, the set of
 * allowed action types and a set of JVM requirements. findByName and findByTrigger map stored
 * element names and live Trigger objects back to a constant. createTrigger builds a new instance
 * by reflection, for example while TriggerList reads settings.
 */
package com.zendeno.trigger;

import com.zendeno.trigger2.CpuThreshold;
import com.zendeno.trigger2.HeapThreshold;
import com.zendeno.trigger2.JvmStart;
import com.zendeno.trigger2.JvmStop;
import com.zendeno.trigger2.MethodInvocation;
import com.zendeno.trigger2.OutOfMemory;
import com.zendeno.trigger2.Timer2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TriggerType {

    /**
     * Allows both the interceptor and the non-interceptor actions.
     */
    METHOD_INVOCATION("Method invocation", "This event occurs when a method is called. Several methods can be configured for the same action sequence. Besides the standard actions, there are several special actions for this trigger type.",
            false, MethodInvocation.TYPE, ActionSets.combine(ActionSets.INTERCEPTOR_ACTIONS, ActionSets.NON_INTERCEPTOR_ACTIONS)),

    HEAP_THRESHOLD("Heap usage threshold", "This event occurs when the heap usage exceeds a certain threshold in percent of the maximum heap size for a minimum period of time.",
            false, HeapThreshold.TYPE, ActionSets.combine(ActionSets.WAIT_ACTIONS, ActionSets.NON_INTERCEPTOR_ACTIONS)),

    /**
     * Unlike the other constants, this one also lists JVM requirements, as does OOM; the rest get
     * an empty requirement set.
     */
    CPU_THRESHOLD("CPU load threshold", "This event occurs when the CPU load exceeds a certain threshold in percent for a minimum period of time.",
            false, CpuThreshold.TYPE, ActionSets.combine(ActionSets.WAIT_ACTIONS, ActionSets.NON_INTERCEPTOR_ACTIONS), EnumSet.of(JvmRequirement.SUN_JVM, JvmRequirement.JAVA6)),

    /**
     * The only single-use type, and it allows just one action type.
     */
    OOM("Out of memory exception", "This event occurs when an OutOfMemoryException is thrown. You can save a memory snapshot in this case.",
            true, OutOfMemory.TYPE, EnumSet.of(ActionType.HPROF_HEAPDUMP), EnumSet.of(JvmRequirement.JAVA6)),

    /**
     * Timer and the two JVM lifecycle types allow exactly the non-interceptor action set.
     */
    TIMER("Timer", "With a timer trigger, you can periodically execute a certain set of actions, such as saving a snapshot.",
            false, Timer2.TYPE, ActionSets.NON_INTERCEPTOR_ACTIONS),

    JVM_START("JVM startup", "This event occurs shortly after the JVM is started.\n\nNote that there are some method calls before this event since the trigger system must be initialized by the profiling agent.",
            false, JvmStart.TYPE, ActionSets.NON_INTERCEPTOR_ACTIONS),

    JVM_STOP("JVM exit", "This event occurs just before the JVM exits.\n\nNote that there are some method calls after this event, since it uses the shutdown hook in java.lang.Runtime.",
            false, JvmStop.TYPE, ActionSets.NON_INTERCEPTOR_ACTIONS);


    private String label;
    private String description;
    private boolean singleUse;
    private TriggerDescriptor factory;
    /**
     * Holds the allowed action types for this trigger type; both sets are kept as unmodifiable
     * views, so the getters cannot be used to change them.
     */
    private Set<ActionType> requiredEvents;
    private Set<JvmRequirement> requiredFlags;

    /**
     * Linear scan that compares against the descriptor's name, not the constant name or label;
     * returns null when nothing matches.
     */
    public static TriggerType findByName(String name) {
        for (TriggerType triggerType : values()) {
            if (triggerType.getName().equals(name)) {
                return triggerType;
            }
        }
        return null;
    }

    /**
     * Needs the exact runtime class, so an instance of a subclass of a registered trigger class
     * matches nothing and yields null.
     */
    public static TriggerType findByTrigger(Trigger trigger) {
        for (TriggerType triggerType : values()) {
            if (triggerType.factory.getTriggerClass() == trigger.getClass()) {
                return triggerType;
            }
        }
        return null;
    }

    TriggerType(String label, String description, boolean singleUse, TriggerDescriptor factory,
            EnumSet<ActionType> requiredEvents) {
        // Types declared without JVM requirements get an empty EnumSet here.
        this(label, description, singleUse, factory, requiredEvents, EnumSet.noneOf(JvmRequirement.class));
    }

    TriggerType(String label, String description, boolean singleUse, TriggerDescriptor factory,
            EnumSet<ActionType> requiredEvents, EnumSet<JvmRequirement> requiredFlags) {
        this.label = label;
        this.description = description;
        this.singleUse = singleUse;
        this.factory = factory;
        this.requiredEvents = Collections.unmodifiableSet(requiredEvents);
        this.requiredFlags = Collections.unmodifiableSet(requiredFlags);
    }

    public String getName() {
        return factory.getName();
    }

    public Set<JvmRequirement> getFlags() {
        return requiredFlags;
    }

    public Set<ActionType> getEvents() {
        return requiredEvents;
    }

    @Override
    public String toString() {
        return label;
    }

    public Trigger createTrigger() {
        try {
            // Needs a public no-argument constructor on the trigger class; any reflective failure
            // is wrapped in an unchecked RuntimeException.
            return factory.getTriggerClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean isSingleUse() {
        return singleUse;
    }

}
