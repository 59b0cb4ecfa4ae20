/*
 * Links the name stopProbeTracking to StopProbeTrackingAction, the name that class passes to its
 * base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StopProbeTrackingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "stopProbeTracking";
    }
    @Override
    public Class getActionClass() {
        return StopProbeTrackingAction.class;
    }
}
