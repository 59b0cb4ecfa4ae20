/*
 * A Threshold trigger named "cpuThreshold". TYPE maps that name to this class, and a threshold of
 * 80 is described as "80% CPU load".
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

public class CpuThreshold extends Threshold {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "cpuThreshold";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return CpuThreshold.class;
        }
    };

    public CpuThreshold() {
        // Passes the same name that TYPE.getName returns.
        super("cpuThreshold");
    }

    @Override
    protected String computeDescription() {
        StringBuilder b = new StringBuilder();
        b.append(getThreshold());
        b.append("% CPU load");
        return b.toString();
    }
}
