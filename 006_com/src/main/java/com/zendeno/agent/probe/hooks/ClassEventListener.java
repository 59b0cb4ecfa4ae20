package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.util.collections.StaleEntryListener;

/**
 * Gets expunge callbacks from the openEvents map and turns each into a collected event.
 */
class ClassEventListener implements StaleEntryListener 
{

	final ClassLoadProbe owner;
	
	ClassEventListener(ClassLoadProbe owner)
	{
		this.owner = owner;
	}
	
	public void onClassEvent(ControlObject event)
	{
        if (owner.contextImpl.isRecording()) {
        	owner.contextImpl.addEvent(owner.contextImpl.createCollectedEvent(event));
        }
	}

	public void entryExpunged(Object event)
	{
		// The map stores ControlObject descriptors as values, so the cast holds for entries added by
		// OpenEventCreator.
		onClassEvent((ControlObject) event);
	}
	
}
