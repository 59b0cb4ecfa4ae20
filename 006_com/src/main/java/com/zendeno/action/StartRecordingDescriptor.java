/*
 * Links the name startRecording to StartRecordingAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StartRecordingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "startRecording";
    }
    @Override
    public Class getActionClass() {
        return StartRecordingAction.class;
    }
}
