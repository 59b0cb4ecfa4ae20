/*
 * Links the name stopRecording to StopRecordingAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StopRecordingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "stopRecording";
    }
    @Override
    public Class getActionClass() {
        return StopRecordingAction.class;
    }
}
