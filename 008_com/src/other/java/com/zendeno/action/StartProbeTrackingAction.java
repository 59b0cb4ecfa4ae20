/*
 * Probe action keyed startProbeTracking that adds no settings; its name, tracking info and XML
 * come from ProbeAction.
 */
package com.zendeno.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class StartProbeTrackingAction extends ProbeAction {
    /**
     * Maps the key startProbeTracking to this class.
     */
    public static final ActionFactory startProbeTrackingType = new ActionFactory() {
        public String getKey() {
            return "startProbeTracking";
        }

        public Class<? extends Action2> getActionClass() {
            return StartProbeTrackingAction.class;
        }
    };

    public StartProbeTrackingAction() {
        // Uses an empty name and a fresh TrackingInfo.
        super("startProbeTracking");
    }

    public StartProbeTrackingAction(String name, TrackingInfo trackingInfo) {
        super("startProbeTracking", name, trackingInfo);
    }
}
