/*
 * Defines the jvmStop trigger, which has no settings of its own. TYPE pairs the name with this
 * class.
 */
package com.zendeno.triggers;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerFactory;

public class JvmStopTriggerFactory extends Trigger
{
    public static final TriggerFactory TYPE = new TriggerFactory() {
        @Override
        public String getName() {
            return "jvmStop";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return JvmStopTriggerFactory.class;
        }
    };

    public JvmStopTriggerFactory() {
        super("jvmStop");
    }

    @Override
    protected String computeDescription() {
        // There are no parameters to show, so the description is the shared no-parameters label.
        return getNoParametersLabel();
    }
}
