/*
 * Trigger action stored as "startProbeTracking". It adds nothing of its own beyond its type
 * registration and constructors; the target name and tracking info are handled by
 * ProbeTrackingAction.
 */
package com.zendeno.trigger.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class StartProbeTracking extends ProbeTrackingAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startProbeTracking";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartProbeTracking.class;
        }
    };

    public StartProbeTracking() {
        super("startProbeTracking");
    }

    public StartProbeTracking(String targetName, TrackingInfo trackingInfo) {
        super("startProbeTracking", targetName, trackingInfo);
    }
}
