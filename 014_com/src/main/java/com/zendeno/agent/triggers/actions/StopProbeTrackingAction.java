/*
 * Trigger action that stops probe tracking. It hands the controller the probe name plus the
 * descriptions, object type and value type from the tracking info that the parent class builds
 * from XML.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopProbeTrackingAction extends ProbeTrackingAction
{

    public StopProbeTrackingAction(XMLElement xmlelement)
    {
        super(xmlelement);
    }

    public void execute()
    {
        ControllerImpl.stopProbeTracking(name, trackingInfo.getDescriptions(), trackingInfo.getObjectType(), trackingInfo.getValueType());
    }

}
