/*
 * Trigger action with no settings that stops monitor recording through the controller when
 * executed.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class StopMonitorRecordingAction extends TriggerAction
{
    public StopMonitorRecordingAction()
    {
    }

    public void execute()
    {
        ControllerImpl.stopMonitorRecording();
    }

}
