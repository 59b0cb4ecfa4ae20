/*
 * Enumerates the trigger kinds offered to the user, pairing each with a display label, small and
 * large icon file names, a help text, a descriptor that names the trigger and its class, the
 * action types it allows and its JVM requirements. Lookups go from a stored key (fromLabel) or
 * from a live trigger object (forTrigger) back to its kind, and createTrigger goes the other way
 * by instantiating the descriptor's class. Labels and help texts are fetched from MessageBundle
 * once, when the enum is initialized.
 */
package com.zendeno.trigger;

import com.zendeno.backend.MessageBundle;
import com.zendeno.config.trigger.event.CpuThresholdTrigger;
import com.zendeno.config.trigger.event.HeapThresholdTrigger;
import com.zendeno.config.trigger.event.JvmStartTrigger;
import com.zendeno.config.trigger.event.JvmStopTrigger;
import com.zendeno.trigger.event.MethodInvocationTrigger;
import com.zendeno.config.trigger.event.OutOfMemoryTrigger;
import com.zendeno.config.trigger.event.TimerTrigger;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TriggerKind {
    METHOD_INVOCATION(MessageBundle.getMessage("trigger.type.method.invocation"), "trigger_method.svg", "trigger_method_large.svg", false, MethodInvocationTrigger.TYPE, ActionTypeSets.union(ActionTypeSets.METHOD, ActionTypeSets.COMMON), MessageBundle.getText("trigger.type.method.invocation", "This event occurs when a method is called. Several methods can be configured for the same action sequence. Besides the standard actions, there are several special actions for this trigger type.")),
    HEAP_THRESHOLD(MessageBundle.getMessage("trigger.type.heap.threshold"), "trigger_heap_threshold.svg", "trigger_heap_threshold_large.svg", false, HeapThresholdTrigger.TYPE, ActionTypeSets.union(ActionTypeSets.THRESHOLD, ActionTypeSets.COMMON), MessageBundle.getText("trigger.type.heap.threshold", "This event occurs when the heap usage exceeds a certain threshold as a percentage of the maximum heap size for a minimum period of time.")),
    CPU_THRESHOLD(MessageBundle.getMessage("trigger.type.cpu.threshold"), "trigger_cpu_threshold.svg", "trigger_cpu_threshold_large.svg", false, CpuThresholdTrigger.TYPE, ActionTypeSets.union(ActionTypeSets.THRESHOLD, ActionTypeSets.COMMON), EnumSet.of(JvmRequirement.SUN_JVM, JvmRequirement.JAVA6), MessageBundle.getText("trigger.type.cpu.threshold", "This event occurs when the CPU load exceeds a certain threshold in percent for a minimum period of time.")),
    /**
     * OOM is the only kind whose snapshotOnTrigger flag is true, and the only one whose allowed
     * actions are not built from ActionTypeSets.COMMON: it permits just HPROF_HEAP_DUMP.
     */
    OOM(MessageBundle.getMessage("trigger.type.oom"), "trigger_oome.svg", "trigger_oome_large.svg", true, OutOfMemoryTrigger.TYPE, EnumSet.of(ActionType.HPROF_HEAP_DUMP), EnumSet.of(JvmRequirement.JAVA6), MessageBundle.getText("trigger.type.oom", "This event occurs when an OutOfMemoryException is thrown. You can save a memory snapshot in this case.")),
    TIMER(MessageBundle.getMessage("trigger.type.timer"), "trigger_timer.svg", "trigger_timer_large.svg", false, TimerTrigger.TYPE, ActionTypeSets.COMMON, MessageBundle.getText("trigger.type.timer", "With a timer trigger, you can periodically execute a certain set of actions, such as saving a snapshot.")),
    JVM_START(MessageBundle.getMessage("trigger.type.jvm.start"), "trigger_startup.svg", "trigger_startup_large.svg", false, JvmStartTrigger.TYPE, ActionTypeSets.COMMON, MessageBundle.getText("trigger.type.jvm.start", "This event occurs shortly after the JVM is started.<p>Note that there are some method calls before this event since the trigger system must be initialized by the profiling agent.</p>")),
    JVM_STOP(MessageBundle.getMessage("trigger.type.jvm.stop"), "trigger_exit.svg", "trigger_exit_large.svg", false, JvmStopTrigger.TYPE, ActionTypeSets.COMMON, MessageBundle.getText("trigger.type.jvm.stop", "This event occurs just before the JVM exits.<p>Note that there are some method calls after this event, since it uses the shutdown hook in java.lang.Runtime.</p>"));

    private final String label;
    private final String iconName;
    private final String largeIconName;
    private final String description;
    private final boolean snapshotOnTrigger;
    private final TriggerDescriptor descriptor;
    private final Set<ActionType> requiredFeatures;
    private final Set<JvmRequirement> requiredJvms;

    /**
     * Despite its name this matches on getKey, the descriptor name such as methodInvocation, not
     * on the display label; a key that matches no kind returns null, so callers must check the
     * result.
     */
    public static TriggerKind fromLabel(String key) {
        for (TriggerKind triggerKind : values()) {
            if (triggerKind.getKey().equals(key)) {
                return triggerKind;
            }
        }
        return null;
    }

    public static TriggerKind forTrigger(Trigger trigger) {
        for (TriggerKind triggerKind : values()) {
            // Compares classes by identity, so an instance of a subclass of a trigger class finds
            // no kind and the method returns null; a null trigger throws NullPointerException from
            // getClass.
            if (triggerKind.descriptor.getTriggerClass() == trigger.getClass()) {
                return triggerKind;
            }
        }
        return null;
    }

    TriggerKind(String label,
                String iconName,
                String largeIconName,
                boolean snapshotOnTrigger,
                TriggerDescriptor descriptor,
                EnumSet<ActionType> requiredFeatures,
                String description) {
        // Kinds with no JVM requirement use this form; it passes an empty JvmRequirement set, so
        // getRequiredJvms returns an empty set rather than null for them.
        this(label, iconName, largeIconName, snapshotOnTrigger, descriptor, requiredFeatures, EnumSet.noneOf(JvmRequirement.class), description);
    }

    TriggerKind(String label,
                String iconName,
                String largeIconName,
                boolean snapshotOnTrigger,
                TriggerDescriptor descriptor,
                EnumSet<ActionType> requiredFeatures,
                EnumSet<JvmRequirement> requiredJvms,
                String description) {
        this.label = label;
        this.iconName = iconName;
        this.largeIconName = largeIconName;
        this.description = description;
        this.snapshotOnTrigger = snapshotOnTrigger;
        this.descriptor = descriptor;
        // These are read-only views, not copies: callers of the getters cannot change them, but
        // TIMER, JVM_START and JVM_STOP wrap the very ActionTypeSets.COMMON instance, so a change
        // made there would show through.
        this.requiredFeatures = Collections.unmodifiableSet(requiredFeatures);
        this.requiredJvms = Collections.unmodifiableSet(requiredJvms);
    }

    public String getKey() {
        // The key is the descriptor name, for example methodInvocation for METHOD_INVOCATION, and
        // is what fromLabel matches against.
        return descriptor.getName();
    }

    public Set<JvmRequirement> getRequiredJvms() {
        return requiredJvms;
    }

    public Set<ActionType> getRequiredFeatures() {
        return requiredFeatures;
    }

    @Override
    public String toString() {
        // Returns the localized label so a kind can be displayed directly wherever toString is
        // used.
        return label;
    }

    public Trigger createTrigger() {
        try {
            // Needs a no-argument constructor on the trigger class; any failure of the reflective
            // call, including an exception thrown by the constructor itself, is rethrown wrapped
            // in an unchecked RuntimeException.
            return descriptor.getTriggerClass().getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean isSnapshotOnTrigger() {
        return snapshotOnTrigger;
    }

    public String getIconName() {
        return iconName;
    }

    public String getLargeIconName() {
        return largeIconName;
    }
}
