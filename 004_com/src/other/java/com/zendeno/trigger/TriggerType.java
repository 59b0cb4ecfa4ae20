/*
 * Enumerates the configurable trigger types. Each type is tied to a display label, an HTML
 * description, a flag for whether it saves a snapshot, a factory, a set of action types and a set
 * of JVM requirements. The factory is the single source of both the type's key and its trigger
 * class: fromKey matches element names against that key when TriggerContainer reads a config,
 * createTrigger instantiates the class, and fromTrigger maps a trigger instance back to its type
 * by that class. Constants without requirements use the shorter constructor, which supplies an
 * empty requirement set.
 */
package com.zendeno.trigger;

import com.zendeno.backend.trigger.impl.CpuTriggerFactory;
import com.zendeno.backend.trigger.impl.HeapTriggerFactory;
import com.zendeno.backend.trigger.impl.JvmStartTriggerFactory;
import com.zendeno.backend.trigger.impl.JvmStopTriggerFactory;
import com.zendeno.backend.trigger.impl.MethodTriggerFactory;
import com.zendeno.backend.trigger.impl.OomTriggerFactory;
import com.zendeno.backend.trigger.impl.TimerTriggerFactory;
import com.zendeno.backend.MessageBundle;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Types of triggers that can be configured.
 */
public enum TriggerType {
    /**
     * Method invocation and the two threshold types combine their own action flag with the
     * standard actions via TriggerFlag.combine.
     */
    METHOD_INVOCATION(MessageBundle.getMessage("trigger.type.method.invocation"), false,//$NON-NLS-1$
            MethodTriggerFactory.INSTANCE,
            TriggerFlag.combine(TriggerFlag.METHOD_ACTIONS, TriggerFlag.STANDARD_ACTIONS),
            MessageBundle.getHtml("trigger.type.method.invocation",
                    "This event occurs when a method is called. Several methods can be configured for the same " +
                            "action sequence. Besides the standard actions, there are several special actions for " +
                            "this trigger type.")),//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$

    HEAP_THRESHOLD(MessageBundle.getMessage("trigger.type.heap.threshold"), false,//$NON-NLS-1$
            HeapTriggerFactory.INSTANCE,
            TriggerFlag.combine(TriggerFlag.THRESHOLD_ACTIONS, TriggerFlag.STANDARD_ACTIONS),
            MessageBundle.getHtml("trigger.type.heap.threshold",
                    "This event occurs when the heap usage exceeds a certain threshold in percent of the " +
                            "maximum heap size for a minimum period of time.")),//$NON-NLS-1$//$NON-NLS-2$

    /**
     * Only CPU_THRESHOLD and OOM pass a requirement set; this one needs both SUN_JVM and JAVA6.
     */
    CPU_THRESHOLD(MessageBundle.getMessage("trigger.type.cpu.threshold"), false,//$NON-NLS-1$
            CpuTriggerFactory.INSTANCE,
            TriggerFlag.combine(TriggerFlag.THRESHOLD_ACTIONS, TriggerFlag.STANDARD_ACTIONS),
            EnumSet.of(Requirement.SUN_JVM, Requirement.JAVA6),
            MessageBundle.getHtml("trigger.type.cpu.threshold",
                    "This event occurs when the CPU load exceeds a certain threshold in percent for a minimum " +
                            "period of time.")),//$NON-NLS-1$//$NON-NLS-2$

    /**
     * OOM is the only type whose savesSnapshot flag is true, and its action type set holds only
     * HPROF_HEAP_DUMP rather than a TriggerFlag combination.
     */
    OOM(MessageBundle.getMessage("trigger.type.oom"), true,//$NON-NLS-1$
            OomTriggerFactory.INSTANCE,
            EnumSet.of(ActionType.HPROF_HEAP_DUMP),
            EnumSet.of(Requirement.JAVA6),
            MessageBundle.getHtml("trigger.type.oom",
                    "This event occurs when an OutOfMemoryException is thrown. " +
                            "You can save a memory snapshot in this case.")),//$NON-NLS-1$//$NON-NLS-2$

    /**
     * TIMER, JVM_START and JVM_STOP get only the standard actions, with no extra flag combined in.
     */
    TIMER(MessageBundle.getMessage("trigger.type.timer"), false,//$NON-NLS-1$
            TimerTriggerFactory.INSTANCE,
            TriggerFlag.STANDARD_ACTIONS,
            MessageBundle.getHtml("trigger.type.timer",
                    "With a timer trigger, you can periodically execute a certain set of actions, " +
                            "such as saving a snapshot.")),//$NON-NLS-1$//$NON-NLS-2$

    JVM_START(MessageBundle.getMessage("trigger.type.jvm.start"), false,//$NON-NLS-1$
            JvmStartTriggerFactory.INSTANCE,
            TriggerFlag.STANDARD_ACTIONS,
            MessageBundle.getHtml("trigger.type.jvm.start",
                    "This event occurs shortly after the JVM is started." +
                            "<p>Note that there are some method calls before this event since the trigger system " +
                            "must be initialized by the profiling agent.</p>")),//$NON-NLS-1$//$NON-NLS-2$

    JVM_STOP(MessageBundle.getMessage("trigger.type.jvm.stop"), false,//$NON-NLS-1$
            JvmStopTriggerFactory.INSTANCE,
            TriggerFlag.STANDARD_ACTIONS,
            MessageBundle.getHtml("trigger.type.jvm.stop",
                    "This event occurs just before the JVM exits." +
                            "<p>Note that there are some method calls after this event, " +
                            "since it uses the shutdown hook in java.lang.Runtime.</p>"));//$NON-NLS-1$//$NON-NLS-2$

    private String label;
    private String description;
    private boolean savesSnapshot;

    private TriggerFactory triggerFactory;

    /**
     * Holds the ActionType values passed at construction, which getEventTypes returns.
     */
    private Set<ActionType> eventTypes;
    private Set<Requirement> requiredJvms;


    /**
     * Linear search by key. Returns null when no type matches, which TriggerContainer.read treats
     * as a child to skip.
     */
    public static TriggerType fromKey(String key) {
        for (TriggerType triggerType : values()) {
            if (triggerType.getKey().equals(key)) {
                return triggerType;
            }
        }

        return null;
    }


    /**
     * Compares classes with ==, so only an instance of exactly the factory's class matches; an
     * instance of a subclass yields null.
     */
    public static TriggerType fromTrigger(Trigger trigger) {
        for (TriggerType triggerType : values()) {
            if (triggerType.triggerFactory.getTriggerClass() == trigger.getClass()) {
                return triggerType;
            }
        }

        return null;
    }


    private TriggerType(String label, boolean savesSnapshot,
                        TriggerFactory triggerFactory,
                        EnumSet<ActionType> eventTypes,
                        String description) {
        // Delegates with an empty requirement set, so getRequiredJvms never returns null.
        this(label, savesSnapshot, triggerFactory, eventTypes, EnumSet.noneOf(Requirement.class), description);
    }


    private TriggerType(String label, boolean savesSnapshot,
                        TriggerFactory triggerFactory,
                        EnumSet<ActionType> eventTypes,
                        EnumSet<Requirement> requiredJvms,
                        String description) {
        this.label = label;
        this.description = description;
        this.savesSnapshot = savesSnapshot;
        this.triggerFactory = triggerFactory;
        // Wrapping the sets in unmodifiableSet makes the getters hand out read-only views; any
        // attempt to change them through these views throws UnsupportedOperationException.
        this.eventTypes = Collections.unmodifiableSet(eventTypes);
        this.requiredJvms = Collections.unmodifiableSet(requiredJvms);
    }


    /**
     * Returns the key that identifies this trigger type.
     *
     * @return a key
     */
    public String getKey() {
        // Delegating to the factory keeps the key consistent with the class that createTrigger
        // instantiates and fromTrigger compares.
        return triggerFactory.getKey();
    }


    public Set<Requirement> getRequiredJvms() {
        return requiredJvms;
    }


    public Set<ActionType> getEventTypes() {
        return eventTypes;
    }


    @Override
    public String toString() {
        return label;
    }


    public Trigger createTrigger() {
        try {
            // Class.newInstance needs an accessible no-argument constructor. Failures from it, and
            // a ClassCastException from the cast inside the same try, are rethrown wrapped in a
            // RuntimeException.
            return (Trigger) triggerFactory.getTriggerClass().newInstance();
        }

        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * @return the description text of this trigger type
     */
    public String getDescription() {
        return description;
    }


    /**
     * True only for OOM.
     */
    public boolean isSavesSnapshot() {
        return savesSnapshot;
    }
}
