/*
 * Declares the stopProbeTracking action. It passes that name to ProbeTrackingAction, either alone
 * or with a probe name and its TrackingInfo, and ProbeTrackingAction holds every setting. TYPE
 * pairs the same name with this class.
 */
package com.zendeno.actions;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

public class StopProbeTracking extends ProbeTrackingAction
{
    /**
     * Action Factory definition
     */
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "stopProbeTracking";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StopProbeTracking.class;
        }
    };

    public StopProbeTracking() {
        super("stopProbeTracking");
    }

    public StopProbeTracking(String probeName, TrackingInfo trackingInfo) {
        // Both arguments are handed unchanged to ProbeTrackingAction.
        super("stopProbeTracking", probeName, trackingInfo);
    }
}
