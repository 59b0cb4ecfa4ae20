/*
 * Runs its actions once, inside the constructor, if the trigger is enabled; building this trigger
 * is the start event itself.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.List;

public class JvmStartTrigger extends TriggerBase {

    public JvmStartTrigger(ConfigElement config, List actions) {
        super(config);

        if (isEnabled())
            TriggerManager.executeActions(actions);
    }

    protected void applyEnabled(boolean enabled) {
    }
}
