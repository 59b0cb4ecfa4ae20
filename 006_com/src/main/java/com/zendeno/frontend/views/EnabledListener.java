/*
 * Calls refreshEnabledState on its ActionRegistry when the observed object reports an "enabled"
 * property change, and ignores every other property.
 */
package com.zendeno.frontend.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledListener implements PropertyChangeListener
{
	final ActionRegistry owner;

	EnabledListener(ActionRegistry owner)
	{
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		if (e.getPropertyName().equals("enabled"))
			owner.refreshEnabledState();
	}
}
