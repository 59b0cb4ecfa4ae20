/*
 * Trigger action that starts probe tracking. It hands the controller the probe name plus the
 * descriptions, object type and value type from the tracking info that the parent class builds
 * from XML.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartProbeTrackingAction extends ProbeTrackingAction
{

    public StartProbeTrackingAction(XMLElement xmlelement)
    {
        super(xmlelement);
    }

    public void execute()
    {
        ControllerImpl.startProbeTracking(name, trackingInfo.getDescriptions(), trackingInfo.getObjectType(), trackingInfo.getValueType());
    }

}
