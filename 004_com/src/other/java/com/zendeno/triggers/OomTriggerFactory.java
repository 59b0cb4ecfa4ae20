/*
 * Defines the oom trigger, which has no settings. Its constructor adds one OutOfMemoryAction to
 * the action list, so each new instance starts with that action already present. The description
 * is the shared no-parameters label.
 */
package com.zendeno.triggers;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerFactory;
import com.zendeno.backend.trigger.actions.OutOfMemoryAction;

public class OomTriggerFactory extends Trigger
{
    public static final TriggerFactory TYPE = new TriggerFactory() {
        @Override
        public String getName() {
            return "oom";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return OomTriggerFactory.class;
        }
    };

    public OomTriggerFactory() {
        super("oom");
        getActions().add(new OutOfMemoryAction());
    }

    @Override
    protected String computeDescription() {
        return getNoParametersLabel();
    }
}
