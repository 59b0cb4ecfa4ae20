/*
 * Gives TrackedConfig the stopProbeTracking action name, either alone or together with a name and
 * a TrackingInfo passed through unchanged.
 */
package com.zendeno.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionFactory;

public class StopProbeTrackingAction extends TrackedConfig {
    public static final ActionFactory DESCRIPTOR = new StopProbeTrackingDescriptor();

    public StopProbeTrackingAction() {
        super("stopProbeTracking");
    }

    public StopProbeTrackingAction(String name, TrackingInfo info) {
        super("stopProbeTracking", name, info);
    }
}
