/*
 * Starts probe tracking with the name and the tracking descriptions, object type and value type
 * that the TrackedTrigger base class holds.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class StartProbeTrackingAction extends TrackedTrigger {

    public StartProbeTrackingAction(ConfigElement configElement) {
        super(configElement);
    }

    public void execute() {
        com.zendeno.api.agent.Controller.
            startProbeTracking(
                    name,
                    trackingInfo.getDescriptions(),
                    trackingInfo.getObjectType(),
                    trackingInfo.getValueType()
            );
    }

}
