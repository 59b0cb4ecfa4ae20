/*
 * Action that starts probe tracking under the key startProbeTracking. The probe name and the
 * TrackingInfo are handled by TrackedObjectAction, and FACTORY pairs the key with this class.
 */
package com.zendeno.probe.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.ActionType;

public class StartProbeTrackingCommand extends TrackedObjectAction {
    public static final ActionType FACTORY = new ActionType() {
        @Override
        public String getKey() {
            return "startProbeTracking";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StartProbeTrackingCommand.class;
        }
    };

    public StartProbeTrackingCommand() {
        super("startProbeTracking");
    }

    /**
     * Passes the probe name and the tracking info to the superclass along with the fixed key.
     */
    public StartProbeTrackingCommand(String probeName, TrackingInfo trackingInfo) {
        super("startProbeTracking", probeName, trackingInfo);
    }
}
