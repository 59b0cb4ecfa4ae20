/*
 * Defines the heapThreshold trigger. It inherits every threshold and timing setting from
 * ThresholdTrigger and supplies only a name and a description.
 */
package com.zendeno.triggers;

import com.zendeno.backend.MessageBundle;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerFactory;

public class HeapTriggerFactory extends ThresholdTrigger
{
    public static final TriggerFactory TYPE = new TriggerFactory() {
        @Override
        public String getName() {
            return "heapThreshold";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return HeapTriggerFactory.class;
        }
    };

    public HeapTriggerFactory() {
        super("heapThreshold");
    }

    @Override
    protected String computeDescription() {
        // Example: a threshold of 80 fills the message argument with 80%.
        return MessageBundle.getMessage("trigger.0.of.maximum.heap.size.label", getThreshold() + "%");
    }
}
