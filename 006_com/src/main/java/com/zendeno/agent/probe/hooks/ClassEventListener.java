package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.util.collections.CacheMap;

/**
 * Gets expunge callbacks from the openEvents map and turns each into a collected event.
 */
class ClassEventListener implements CacheMap.RemovalListener 
{

	final ClassLoadProbe owner;
	
	ClassEventListener(ClassLoadProbe owner)
	{
		this.owner = owner;
	}
	
	public void onClassEvent(Object event)
	{
        if (owner.getContext().isEnabled()) {
        	owner.getContext().attach(null, owner.getContext().createCollectedEvent(event));
        }
	}

	public void entryRemoved(Object event)
	{
		// The map stores the open events' descriptors as values, put there by OpenEventCreator.
		onClassEvent(event);
	}
	
}
