/*
 * Gives a chart menu, a settings holder and a controller refresh hook, so TimelineRowView can
 * build its menu from either timeline model.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.display.panels.chart.menu.ChartMenu;

public interface TimelineHost
{
	ChartMenu getChartMenu();
	
	ChartSettingsHolder<FrontendContext, ?> getSettingsHolder();
	
	public void refreshController();
}
