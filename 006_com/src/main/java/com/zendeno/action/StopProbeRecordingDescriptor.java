/*
 * Links the name stopProbeRecording to StopProbeRecordingAction, the name that class passes to its
 * base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StopProbeRecordingDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "stopProbeRecording";
    }
    @Override
    public Class getActionClass() {
        return StopProbeRecordingAction.class;
    }
}
