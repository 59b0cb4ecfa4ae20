/*
 * A Threshold trigger named "heapThreshold". TYPE maps that name to this class, and a threshold of
 * 80 is described as "80% of maximum heap size".
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

public class HeapThreshold extends Threshold {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "heapThreshold";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return HeapThreshold.class;
        }
    };

    public HeapThreshold() {
        // Passes the same name that TYPE.getName returns.
        super("heapThreshold");
    }

    @Override
    protected String computeDescription() {
        StringBuilder b = new StringBuilder();
        b.append(getThreshold());
        b.append("% of maximum heap size");
        return b.toString();
    }
}
