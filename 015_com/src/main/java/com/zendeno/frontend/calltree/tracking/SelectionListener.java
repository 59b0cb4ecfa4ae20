package com.zendeno.frontend.calltree.tracking;

import com.zendeno.frontend.d.b.thread.ThreadSelection;

/**
 * Listeners are notified from snapshot copies of the listener set, so a callback may add or remove
 * listeners without breaking the loop.
 */
public interface SelectionListener
{
	/**
	 * Notifies the listener that another entry has been selected.
	 */
	public void selectionChanged(ThreadSelection selection);
	
	/**
	 * Notifies the listener that the thread status filter mode has changed.
	 */
	public void statusChanged();
	
	/**
	 * Notifies the listener that the aggregation level has changed.
	 */
	public void levelChanged();
	
}
