/*
 * Threshold trigger on heap usage, registered as heapThreshold through its descriptor; the
 * inherited threshold drives its automatic description, which reads "80% of maximum heap size"
 * with the default of 80.
 */
package com.zendeno.trigger.standard;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

public class HeapThresholdTrigger extends ThresholdTrigger {
    public HeapThresholdTrigger() {
        // The name matches the descriptor's heapThreshold.
        super("heapThreshold");
    }

    public static final TriggerDescriptor HEAP_THRESHOLD_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "heapThreshold";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return HeapThresholdTrigger.class;
        }
    };

    @Override
    protected String getDefaultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(getThreshold());
        sb.append("% of maximum heap size");
        return sb.toString();
    }
}
