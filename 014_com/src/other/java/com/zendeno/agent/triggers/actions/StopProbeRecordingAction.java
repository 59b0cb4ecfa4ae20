/*
 * Trigger action that stops probe recording for the probe name the parent class holds. Unlike the
 * start action, it passes no other settings.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopProbeRecordingAction extends ProbeRecordingAction
{

    public StopProbeRecordingAction(XMLElement xmlelement)
    {
        super(xmlelement);
    }

    public void execute()
    {
        ControllerImpl.stopProbeRecording(name);
    }

}
