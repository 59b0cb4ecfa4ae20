/*
 * Declares the startProbeTracking action. It passes that name to ProbeTrackingAction, either alone
 * or with a probe name and its TrackingInfo, and ProbeTrackingAction holds every setting. TYPE
 * pairs the same name with this class.
 */
package com.zendeno.actions;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

public class StartProbeTracking extends ProbeTrackingAction
{
    /**
     * Action Factory definition
     */
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startProbeTracking";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StartProbeTracking.class;
        }
    };

    public StartProbeTracking() {
        super("startProbeTracking");
    }

    /**
     * Both arguments are handed unchanged to ProbeTrackingAction.
     */
    public StartProbeTracking(String probeName, TrackingInfo trackingInfo) {
        super("startProbeTracking", probeName, trackingInfo);
    }
}
