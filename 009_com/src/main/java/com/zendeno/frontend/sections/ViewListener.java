/*
 * Callback for attaching a call-tree event filter item as a model.
 */
package com.zendeno.frontend.sections;

import com.zendeno.core.source.events.CallTreeEvent;

public interface ViewListener
{
	public boolean attachModel(CallTreeEvent.EventFilterItem model);
}
