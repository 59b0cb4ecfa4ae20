/*
 * Trigger action that starts monitor recording with blocking and waiting thresholds read from XML.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartMonitorRecordingAction extends TriggerAction
{
    private int blockingThreshold;
    private int waitingThreshold;

    public StartMonitorRecordingAction(XMLElement el)
    {
        // Both thresholds default to 0 when the attribute is absent.
        blockingThreshold = el.getIntAttribute("blockingThreshold", 0);
        waitingThreshold = el.getIntAttribute("waitingThreshold", 0);
    }

    public void execute()
    {
        ControllerImpl.startMonitorRecording(blockingThreshold, waitingThreshold);
    }

}
