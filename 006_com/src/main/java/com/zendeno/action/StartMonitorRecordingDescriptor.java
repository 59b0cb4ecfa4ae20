/*
 * Links the name startMonitorRecording to StartMonitorRecordingAction, the name that class passes
 * to its base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StartMonitorRecordingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "startMonitorRecording";
    }
    @Override
    public Class getActionClass() {
        return StartMonitorRecordingAction.class;
    }
}
