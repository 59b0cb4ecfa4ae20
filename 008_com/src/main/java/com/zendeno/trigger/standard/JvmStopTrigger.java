/*
 * Defines a trigger with no settings; its descriptor links the name jvmStop to this class, so
 * TriggerType can find it by name and create it through the public no-argument constructor.
 */
package com.zendeno.trigger.standard;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

/**
 * A trigger that fires when the JVM exits.
 */
public class JvmStopTrigger extends Trigger {
    public JvmStopTrigger() {
        super("jvmStop");
    }

    public static final TriggerDescriptor JVM_STOP_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "jvmStop";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return JvmStopTrigger.class;
        }
    };

    @Override
    protected String computeDescription() {
        // Fixed text, since there are no settings to describe.
        return "[no parameters]";
    }
}
