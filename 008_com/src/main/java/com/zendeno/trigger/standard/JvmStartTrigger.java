/*
 * Defines a trigger with no settings of its own; its descriptor pairs the name jvmStart with this
 * class so TriggerType can find it by name and build it through the public no-argument
 * constructor.
 */
package com.zendeno.trigger.standard;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

/**
 * A trigger that fires just after JVM startup.
 */
public class JvmStartTrigger extends Trigger {
    public static final TriggerDescriptor JVM_START_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "jvmStart";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return JvmStartTrigger.class;
        }
    };


    public JvmStartTrigger() {
        // The name passed to the superclass is the same string the descriptor reports.
        super("jvmStart");
    }

    @Override
    protected String computeDescription() {
        return "[no parameters]";
    }
}
