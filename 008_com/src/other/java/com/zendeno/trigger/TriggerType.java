/*
 * Registers each supported trigger kind with its display label, help text, one-shot flag, the
 * descriptor that links a name to a Trigger subclass, an action type set and a set of JVM
 * requirements. findByName resolves a stored name through the descriptors, forTrigger maps a live
 * trigger back to its kind by exact class, and createTrigger builds a new instance reflectively.
 * Both sets given to the constructor are exposed only through unmodifiable views.
 */
package com.zendeno.trigger;

import com.zendeno.trigger.standard.CpuThresholdTrigger;
import com.zendeno.trigger.standard.HeapThresholdTrigger;
import com.zendeno.trigger.standard.JvmStartTrigger;
import com.zendeno.trigger.standard.JvmStopTrigger;
import com.zendeno.trigger.standard.MethodInvocationTrigger;
import com.zendeno.trigger.standard.OomTrigger;
import com.zendeno.trigger.standard.TimerTrigger;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TriggerType {
    /**
     * Its action type set combines the interceptor actions with the remaining actions, and it
     * carries no JVM requirement.
     */
    METHOD_INVOCATION("Method invocation",
                      "This event occurs when a method is called. Several methods can be configured for the same action sequence. " +
                      "Besides the standard actions, there are several special actions for this trigger type.",
                      false,
                      MethodInvocationTrigger.METHOD_INVOCATION_TYPE,
                      ActionSets.union(ActionSets.INTERCEPTOR_ACTIONS, ActionSets.REMAINING_ACTIONS)),
    /**
     * Heap and CPU thresholds both combine wait actions with the remaining actions but differ in
     * their JVM requirements.
     */
    HEAP_THRESHOLD("Heap usage threshold",
                   "This event occurs when the heap usage exceeds a certain threshold in percent of the maximum heap size for a minimum period of time.",
                   false,
                   HeapThresholdTrigger.HEAP_THRESHOLD_TYPE,
                   ActionSets.union(ActionSets.WAIT_ACTIONS, ActionSets.REMAINING_ACTIONS),
                   EnumSet.of(JvmRequirement.JAVA14)),
    CPU_THRESHOLD("CPU load threshold",
                  "This event occurs when the CPU load exceeds a certain threshold in percent for a minimum period of time.",
                  false,
                  CpuThresholdTrigger.CPU_THRESHOLD_TYPE,
                  ActionSets.union(ActionSets.WAIT_ACTIONS, ActionSets.REMAINING_ACTIONS),
                  EnumSet.of(JvmRequirement.SUN_JVM, JvmRequirement.JAVA6)),
    /**
     * The only constant marked one-shot; its action type set holds a single type.
     */
    OOM("Out of memory exception",
        "This event occurs when an OutOfMemoryException is thrown. You can save a memory snapshot in this case.\n\n" +
        "For Java 1.5.0_07+ or Java 1.4.2_12+, you can add -XX:+HeapDumpOnOutOfMemoryError to the command line error to achieve the same effect.",
        true,
        OomTrigger.OOM_TYPE,
        EnumSet.of(ActionType.HPROF_HEAPDUMP),
        EnumSet.of(JvmRequirement.JAVA6)),
    /**
     * Timer, JVM startup and JVM exit use only the remaining actions and the five-argument
     * constructor, so each carries an empty requirement set.
     */
    TIMER("Timer",
          "With a timer trigger, you can periodically execute a certain set of actions, such as saving a snapshot.",
          false,
          TimerTrigger.TIMER_TYPE,
          ActionSets.REMAINING_ACTIONS),
    JVM_START("JVM startup",
              "This event occurs shortly after the JVM is started.\n\n" +
              "Note that there are some method calls before this event since the trigger system must be initialized by the profiling agent.",
              false,
              JvmStartTrigger.JVM_START_TYPE,
              ActionSets.REMAINING_ACTIONS),
    JVM_STOP("JVM exit",
             "This event occurs just before the JVM exits.\n\n" +
             "Note that there are some method calls after this event, since it uses the shutdown hook in java.lang.Runtime.",
             false,
             JvmStopTrigger.JVM_STOP_TYPE,
             ActionSets.REMAINING_ACTIONS);


    private String label;
    private String description;
    private boolean oneShot;
    private TriggerDescriptor descriptor;
    private Set<ActionType> requiredTypes;
    private Set<JvmRequirement> platforms;

    /**
     * Checks each descriptor's name in declaration order and returns null when none matches, which
     * includes a null name.
     */
    public static TriggerType findByName(String name) {
        for (TriggerType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches by exact class identity, so an instance of a subclass of a listed trigger class
     * yields null; a null trigger throws NullPointerException.
     */
    public static TriggerType forTrigger(Trigger trigger) {
        for (TriggerType type : values()) {
            if (type.descriptor.getTriggerClass() == trigger.getClass()) {
                return type;
            }
        }
        return null;
    }

    /**
     * Delegates with an empty requirement set, so getPlatforms never returns null.
     */
    TriggerType(String label, String description, boolean oneShot, TriggerDescriptor descriptor, EnumSet<ActionType> requiredTypes) {
        this(label, description, oneShot, descriptor, requiredTypes, EnumSet.noneOf(JvmRequirement.class));
    }

    TriggerType(String label, String description, boolean oneShot, TriggerDescriptor descriptor, EnumSet<ActionType> requiredTypes,
                EnumSet<JvmRequirement> platforms) {
        this.label = label;
        this.description = description;
        this.oneShot = oneShot;
        this.descriptor = descriptor;
        // The wrappers are read-only views backed by the passed sets, not copies, so a set shared
        // between constants stays shared.
        this.requiredTypes = Collections.unmodifiableSet(requiredTypes);
        this.platforms = Collections.unmodifiableSet(platforms);
    }

    public String getName() {
        return descriptor.getName();
    }

    public Set<JvmRequirement> getPlatforms() {
        return platforms;
    }

    /**
     * Return the set of required action types for this trigger.
     *
     * @return a set of required action types
     */
    public Set<ActionType> getRequiredTypes() {
        return requiredTypes;
    }

    @Override
    public String toString() {
        return label;
    }

    public Trigger createTrigger() {
        try {
            // Needs an accessible no-argument constructor in the descriptor's class; any
            // reflective failure is rethrown unchecked as a RuntimeException.
            return descriptor.getTriggerClass().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * True only for OOM among the constants.
     */
    public boolean isOneShot() {
        return oneShot;
    }
}
