/*
 * Settings holder for interval selection charts that works like TimelineModel without the
 * histogram controller: it supplies a BookmarkTimeline data source, a plain TimelineRowView popup
 * menu and a ChartMenu, and returns itself as the settings holder.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart.BookmarkPopupMenu;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.display.panels.chart.menu.ChartMenu;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;

public abstract class TimelineRowModel<T extends IntervalSelectionChart>
extends ChartSettingsHolder<FrontendContext, T> implements TimelineHost
{
	private ChartMenu chartMenu;

	public TimelineRowModel(AbstractSection section)
	{
		super(section);
	}
	
	@Override
	public ChartSettingsHolder<FrontendContext, ?> getSettingsHolder()
	{
		return this;
	}

	@Override
	public ChartMenu getChartMenu()
	{
		// Null until initMenu has run.
		return chartMenu;
	}
	
	@Override
	protected ChartDataSource createDataSource()
	{
		return new BookmarkTimeline(this);
	}
	
	@Override
	protected BookmarkPopupMenu createPopupMenu()
	{
		return new TimelineRowView(this);
	}

	@Override
	protected void initMenu()
	{
		super.initMenu();
		
		// Created after the superclass menu setup and kept for getChartMenu.
		chartMenu = new ChartMenu(this);
	}
}
