package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.event.DefaultProbeEvent;
import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * Creates open events for control objects and records each descriptor in the owner's openEvents
 * map.
 */
class OpenEventCreator implements com.zendeno.agent.probe.intercept.EventCreator
{

	final ClassLoadProbe owner;
	
	OpenEventCreator(ClassLoadProbe owner)
	{
		this.owner = owner;
	}
	
    public ProbeEvent createEvent(Object controlObject)
    {
        DefaultProbeEvent event = (DefaultProbeEvent) this.owner.contextImpl.createOpenEvent(controlObject.getClass().getName(), controlObject);
        // Storing the descriptor lets a later expunge report this object as collected.
        owner.openEvents.put(controlObject, event.getDescriptor());
        return event;
     }

}
