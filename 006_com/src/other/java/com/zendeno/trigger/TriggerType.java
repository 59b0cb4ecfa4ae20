/*
 * Enumerates the kinds of trigger event. Each constant carries a display name, a description text,
 * a snapshotable flag, an InterceptorFactory naming its trigger class, a set of ActionType values
 * and a set of JavaVersion values. The factory drives every lookup: getActionName and
 * fromDisplayName use its name, forTrigger compares its class with a trigger instance, and
 * createTrigger instantiates that class by reflection.
 */
package com.zendeno.trigger;

import com.zendeno.trigger2.CpuThresholdTrigger;
import com.zendeno.trigger2.HeapThresholdTrigger;
import com.zendeno.trigger2.JvmStartTrigger;
import com.zendeno.trigger2.JvmStopTrigger;
import com.zendeno.trigger2.MethodInvocationTrigger;
import com.zendeno.trigger2.OomTrigger;
import com.zendeno.trigger2.TimerTrigger;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TriggerType {
    /**
     * The action set here is the union of ALL_ACTIONS and NON_INTERCEPTOR_ACTIONS. The two
     * threshold triggers instead join WAIT_ONLY with NON_INTERCEPTOR_ACTIONS, and OOM allows only
     * HPROF_HEAPDUMP.
     */
    METHOD_INVOCATION("Method invocation", "This event occurs when a method is called. "
            + "Several methods can be configured for the same action sequence. "
            + "Besides the standard actions, there are several special actions for this trigger type.", 
            false, MethodInvocationTrigger.descriptor, 
            ActionSets.unionOf(ActionSets.ALL_ACTIONS, ActionSets.NON_INTERCEPTOR_ACTIONS)),
    HEAP_THRESHOLD("Heap usage threshold", "This event occurs when the heap usage exceeds a certain " 
            + "threshold in percent of the maximum heap size for a minimum period of time.", 
            false, HeapThresholdTrigger.descriptor, ActionSets.unionOf(ActionSets.WAIT_ONLY, 
            ActionSets.NON_INTERCEPTOR_ACTIONS), EnumSet.of(JavaVersion.JAVA14)),
    CPU_THRESHOLD("CPU load threshold", "This event occurs when the CPU load exceeds a certain "
            + "threshold in percent for a minimum period of time.", 
            false, CpuThresholdTrigger.descriptor, 
            ActionSets.unionOf(ActionSets.WAIT_ONLY, ActionSets.NON_INTERCEPTOR_ACTIONS), 
            EnumSet.of(JavaVersion.SUN_JVM, JavaVersion.JAVA6)),
    /**
     * This is the only constant created with snapshotable set to true.
     */
    OOM("Out of memory exception", "This event occurs when an OutOfMemoryException is thrown. " 
            + "You can save a memory snapshot in this case.\n\n" 
            + "For Java 1.5.0_07+ or Java 1.4.2_12+, you can add -XX:+HeapDumpOnOutOfMemoryError " 
            + "to the command line error to achieve the same effect.", true, OomTrigger.descriptor, 
            EnumSet.of(ActionType.HPROF_HEAPDUMP), EnumSet.of(JavaVersion.JAVA6)),
    TIMER("Timer", "With a timer trigger, you can periodically execute a certain set of " 
            + "actions, such as saving a snapshot.", false, TimerTrigger.descriptor, 
            ActionSets.NON_INTERCEPTOR_ACTIONS),
    JVM_START("JVM startup", "This event occurs shortly after the JVM is started.\n\n"
            + "Note that there are some method calls before this event since the trigger system " 
            + "must be initialized by the profiling agent.", false, JvmStartTrigger.descriptor, 
            ActionSets.NON_INTERCEPTOR_ACTIONS),
    JVM_STOP("JVM exit", "This event occurs just before the JVM exits.\n\nNote that there are "
            + "some method calls after this event, since it uses the shutdown hook in java.lang.Runtime.",
            false, JvmStopTrigger.descriptor, ActionSets.NON_INTERCEPTOR_ACTIONS);
    
    private String displayName;
    private String description;
    private boolean snapshotable;
    private InterceptorFactory descriptor;
    private Set features;
    private Set jvmVersions;
    
    /**
     * Compares actionName with each constant's getActionName, which is the factory name rather
     * than displayName, so a display text such as "Timer" matches only if it equals that factory
     * name. Returns null when no constant matches.
     */
    public static TriggerType fromDisplayName(String actionName) {
        for (TriggerType triggerType : values())
            if (triggerType.getActionName().equals(actionName))
                return triggerType;
        return null;
    }
    
    /**
     * Requires the exact runtime class, so an instance of a subclass of a registered trigger class
     * finds no constant and gets null. A null trigger throws NullPointerException from getClass.
     */
    public static TriggerType forTrigger(Trigger trigger) {
        for (TriggerType triggerType : values())
            if (triggerType.descriptor.getActionClass() == trigger.getClass())
                return triggerType;
        return null;
    }

    /**
     * Used by constants that give no version list, namely METHOD_INVOCATION, TIMER, JVM_START and
     * JVM_STOP, which end up with an empty JavaVersion set.
     */
    TriggerType(String displayName, String description, boolean snapshotable, InterceptorFactory descriptor, EnumSet features) {
        this(displayName, description, snapshotable, descriptor, features, EnumSet.noneOf(JavaVersion.class));
    }
    
    TriggerType(String displayName, String description, boolean snapshotable, InterceptorFactory descriptor, EnumSet features, EnumSet jvmVersions) {
        this.displayName = displayName;
        this.description = description;
        this.snapshotable = snapshotable;
        this.descriptor = descriptor;
        // Both sets are unmodifiable views wrapping the EnumSets passed in, not copies, so callers
        // of getFeatures and getJvmVersions cannot change them.
        this.features = Collections.unmodifiableSet(features);
        this.jvmVersions = Collections.unmodifiableSet(jvmVersions);
    }

    public String getActionName() {
        return descriptor.getName();
    }
    
    public Set getJvmVersions() {
        return jvmVersions;
    }

    public Set getFeatures() {
        return features;
    }

    @Override
    public String toString() {
        // Returns the readable display name instead of the constant name.
        return displayName;
    }
    
    public Trigger createTrigger() {
        try {
            // Needs an accessible no-argument constructor on the factory's class. Any reflective
            // failure, or a ClassCastException if that class is not a Trigger, is rethrown wrapped
            // in a RuntimeException.
            return (Trigger) descriptor.getActionClass().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public String getDescription() {
        return description;
    }
    
    public boolean isSnapshotable() {
        return snapshotable;
    }    
}
