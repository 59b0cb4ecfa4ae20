/*
 * Probe action with no settings of its own. The two-argument constructor forwards a value string
 * and a TrackingInfo to ProbeAction, and DESCRIPTOR maps the key "stopProbeTracking" to this
 * class.
 */
package com.zendeno.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.model.trigger.TriggerAction;

public class StopProbeTrackingCommand extends ProbeAction {
    public StopProbeTrackingCommand() {
        super("stopProbeTracking");
    }

    public StopProbeTrackingCommand(String value, TrackingInfo trackingInfo) {
        super("stopProbeTracking", value, trackingInfo);
    }

    public static final ActionFactory DESCRIPTOR = new ActionFactory() {
        @Override
        public String getKey() {
            return "stopProbeTracking";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StopProbeTrackingCommand.class;
        }
    };


}
