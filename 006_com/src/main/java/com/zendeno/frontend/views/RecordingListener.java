/*
 * Calls ActionRegistry.refreshActions on a "recording" or "enabled" property change. That refresh
 * updates the status bar and the start action's enabled state.
 */
package com.zendeno.frontend.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RecordingListener implements PropertyChangeListener
{
	final ActionRegistry owner;

	RecordingListener(ActionRegistry owner)
	{
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();
		if (prop.equals("recording") || prop.equals("enabled"))
			owner.refreshActions();
	}
}
