/*
 * Popup menu handler for timeline rows that offers the host view's goto action; it gets the host
 * back by casting the handler's view.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.b.b.list.PopupMenuHandler;
import com.zendeno.frontend.d.b.b.list.SelectableListView;

public class TimelineMenuItem extends PopupMenuHandler<TimelineRow>
{
	public TimelineMenuItem(AbstractTelemetryView host)
	{
		super(host);
		
		init();
	}

	protected AbstractTelemetryView getHost()
	{
		return (AbstractTelemetryView)super.getView();
	}

	@Override
	protected void buildMenu(MenuBuilder m)
	{
		// This is the only entry, added at medium priority.
		m.addAction(getHost().getGotoAction(), MenuBuilder.PRIORITY_MEDIUM);
	}
	
	@Override
	protected SelectableListView getView()
	{
		return getHost();
	}
}
