/*
 * Links the name stopMonitorRecording to StopMonitorRecordingAction, the name that class passes to
 * its base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StopMonitorRecordingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "stopMonitorRecording";
    }
    @Override
    public Class getActionClass() {
        return StopMonitorRecordingAction.class;
    }
}
