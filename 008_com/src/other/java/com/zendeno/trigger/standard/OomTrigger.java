/*
 * Trigger with no settings, registered as oom, whose constructor seeds a SnapshotAction so a new
 * trigger starts with one action; reading XML clears the list and replaces it with the stored
 * actions.
 */
package com.zendeno.trigger.standard;

import com.zendeno.action.SnapshotAction;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

/**
 * A trigger that fires when an out of memory error is thrown.
 */
public class OomTrigger extends Trigger {
    public static final TriggerDescriptor OOM_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "oom";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return OomTrigger.class;
        }
    };

    public OomTrigger() {
        super("oom");
        getActions().add(new SnapshotAction());
    }

    @Override
    protected String getDefaultDescription() {
        return "[no parameters]";
    }
}
