/*
 * Trigger action stored as "stopProbeTracking". It adds nothing of its own beyond its type
 * registration and constructors; the target name and tracking info are handled by
 * ProbeTrackingAction.
 */
package com.zendeno.trigger.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class StopProbeTracking extends ProbeTrackingAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "stopProbeTracking";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StopProbeTracking.class;
        }
    };

    public StopProbeTracking() {
        super("stopProbeTracking");
    }

    public StopProbeTracking(String targetName, TrackingInfo trackingInfo) {
        super("stopProbeTracking", targetName, trackingInfo);
    }
}
