/*
 * Holds a flag that runs each registered observer when it goes from inactive to active.
 * Deactivating notifies no one, and activating an already active signal does nothing.
 */
package com.welneria.framework.classfile;

import java.util.HashSet;
import java.util.Set;

public class Signal implements Observable {

	public boolean isActive() {
		return active;
	}

	public void activate() {
		if ( !active ) {
			active = true;
			notifyObservers();
		}
	}
	
	public void deactivate() {
		active = false;
	}
	
	private void notifyObservers() {
		// Observers run while the set's lock is held, and HashSet order is unspecified, so they
		// run in no fixed order.
		synchronized( observers ) {
			for ( Action2 listener : observers ) {
				listener.run();
			}
		}
	}

	@Override
	public void addObserver(Action2 action) {
		synchronized( observers ) {
			observers.add( action );
		}
	}

	@Override
	public void removeObserver(Action2 action) {
		synchronized (observers) {
			observers.remove( action );
		}
	}

	/** All the observers notified when this signal becomes active */
	private final Set<Action2> observers = new HashSet<>();
	/** True if this signal is currently active */
	public boolean active = false;

}
