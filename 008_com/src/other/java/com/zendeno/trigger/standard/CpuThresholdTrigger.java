/*
 * Threshold trigger on CPU load, registered under the name cpuThreshold through its descriptor;
 * its automatic description is built from the inherited threshold, giving "80% CPU load" with the
 * default of 80.
 */
package com.zendeno.trigger.standard;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

public class CpuThresholdTrigger extends ThresholdTrigger {
    public CpuThresholdTrigger() {
        super("cpuThreshold");
    }

    @Override
    protected String getDefaultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(getThreshold());
        sb.append("% CPU load");
        return sb.toString();
    }

    public static final TriggerDescriptor CPU_THRESHOLD_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "cpuThreshold";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return CpuThresholdTrigger.class;
        }
    };
}
