/*
 * Stops probe tracking with the same name and tracking info fields that the start action passes,
 * taken from TrackedTrigger.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class StopProbeTrackingAction extends TrackedTrigger {

    public StopProbeTrackingAction(ConfigElement configElement) {
        super(configElement);
    }

    public void execute() {
        com.zendeno.api.agent.Controller.
            stopProbeTracking(
                    name,
                    trackingInfo.getDescriptions(),
                    trackingInfo.getObjectType(),
                    trackingInfo.getValueType()
            );
    }

}
