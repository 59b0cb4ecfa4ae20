/*
 * Links the name startProbeRecording to StartProbeRecordingAction, the name that class passes to
 * its base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StartProbeRecordingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "startProbeRecording";
    }
    @Override
    public Class getActionClass() {
        return StartProbeRecordingAction.class;
    }
}
