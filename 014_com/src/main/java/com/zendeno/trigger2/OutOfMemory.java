/*
 * A trigger named "oom" whose description is "[no parameters]". Each new instance adds an
 * HprofHeapDump to its inherited action list when it is constructed.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;
import com.zendeno.settings.trigger.action.HprofHeapDump;

public class OutOfMemory extends Trigger {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "oom";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return OutOfMemory.class;
        }
    };

    public OutOfMemory() {
        super("oom");
        getActions().add(new HprofHeapDump());
    }

    @Override
    protected String computeDescription() {
        return "[no parameters]";
    }
}
