/*
 * Object-tracking action under the key "stopProbeTracking"; the no-argument constructor gets an
 * empty name and a new TrackingInfo from ObjectTrackingAction, while the other keeps the given
 * name and TrackingInfo as passed.
 */
package com.zendeno.trigger.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

public class StopProbeTrackingAction extends ObjectTrackingAction {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "stopProbeTracking";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return StopProbeTrackingAction.class;
        }
    };

    public StopProbeTrackingAction() {
        super("stopProbeTracking");
    }

    public StopProbeTrackingAction(String name, TrackingInfo trackingInfo) {
        super("stopProbeTracking", name, trackingInfo);
    }
}
