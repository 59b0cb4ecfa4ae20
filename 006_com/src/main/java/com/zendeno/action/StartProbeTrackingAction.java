/*
 * Gives TrackedConfig the startProbeTracking action name, either alone or together with a name and
 * a TrackingInfo passed through unchanged.
 */
package com.zendeno.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionFactory;

public class StartProbeTrackingAction extends TrackedConfig {
    public static final ActionFactory DESCRIPTOR = new StartProbeTrackingDescriptor();

    public StartProbeTrackingAction() {
        super("startProbeTracking");
    }
    
    public StartProbeTrackingAction(String name, TrackingInfo info) {
        super("startProbeTracking", name, info);
    }
}
