/*
 * Creates a named creation event for a control object and stores that event's descriptor in the
 * owning ClassLoadProbe's openEvents map.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.structures.ControlObjectInfo;

class OpenEventCreator extends EventRecorder.CreationInfoSource
{

	final ClassLoadProbe owner;
	
	OpenEventCreator(ClassLoadProbe owner)
	{
		this.owner = owner;
	}
	
    public PayloadProbeEvent createCreationInfo(Object controlObject, ControlObjectInfo info)
    {
        PayloadProbeEvent event = this.owner.getContext().recordNamed(controlObject.getClass().getName(), info);
        // The map is keyed by the control object, so it holds one descriptor per object and a
        // repeated put replaces the earlier one.
        owner.openEvents.put(controlObject, event.getDescriptor());
        return event;
     }

}
