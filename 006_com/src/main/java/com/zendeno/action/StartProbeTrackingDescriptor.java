/*
 * Links the name startProbeTracking to StartProbeTrackingAction, the name that class passes to its
 * base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StartProbeTrackingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "startProbeTracking";
    }
    @Override
    public Class getActionClass() {
        return StartProbeTrackingAction.class;
    }
}
