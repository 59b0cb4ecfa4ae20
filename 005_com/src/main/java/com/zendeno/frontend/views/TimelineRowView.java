/*
 * Chart popup menu built on a TimelineHost's settings holder; it adds the host's chart menu at low
 * priority after the base entries.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.chart.ChartToolbarBase;

public class TimelineRowView extends ChartToolbarBase
{
	private TimelineHost host;
	
	public TimelineRowView(TimelineHost host)
	{
		super(host.getSettingsHolder(), false);
		this.host = host;
		
		init();
	}

	@Override
	protected void buildMenu(MenuBuilder m)
	{
		super.buildMenu(m);
		
		m.addAction(host.getChartMenu(), MenuBuilder.PRIORITY_LOW);
	}
}
