/*
 * Defines the stopProbeTracking action type on top of TrackedObjectAction. The no-argument
 * constructor starts with an empty name and a new TrackingInfo. The other constructor takes a
 * given name and tracking info.
 */
package com.zendeno.probe.action;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

/**
 * Stop probe tracking.
 */
public class StopProbeTracking extends TrackedObjectAction
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "stopProbeTracking";
        }

        public Class<? extends Action2> getActionClass()
        {
            return StopProbeTracking.class;
        }
    };

    public StopProbeTracking()
    {
        super(DESCRIPTOR.getName());
    }

    public StopProbeTracking(String name, TrackingInfo info)
    {
        super(DESCRIPTOR.getName(), name, info);
    }
}
