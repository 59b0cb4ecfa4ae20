/*
 * A trigger named "jvmStart" with no settings of its own. TYPE maps the name to this class, and
 * the description is the fixed text "[no parameters]".
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

public class JvmStart extends Trigger {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "jvmStart";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return JvmStart.class;
        }
    };

    public JvmStart() {
        super("jvmStart");
    }

    @Override
    protected String computeDescription() {
        return "[no parameters]";
    }
}
