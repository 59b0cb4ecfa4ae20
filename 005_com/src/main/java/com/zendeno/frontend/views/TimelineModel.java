/*
 * Histogram controller for timeline charts that supplies a BookmarkTimeline data source, a
 * RecordingMenuItem popup menu and its own ChartMenu. It is also its own settings holder, so a
 * popup menu built from it reads both its settings and its chart menu from this object.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart.BookmarkPopupMenu;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramChart;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.display.panels.chart.menu.ChartMenu;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;

public abstract class TimelineModel<T extends HistogramChart> extends HistogramController<FrontendContext, T> implements TimelineHost
{
	private ChartMenu chartMenu;

	public TimelineModel(AbstractSection section)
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
		return new RecordingMenuItem(this);
	}

	@Override
	protected void initMenu()
	{
		super.initMenu();
		
		// Created after the superclass menu setup and kept for getChartMenu.
		chartMenu = new ChartMenu(this);
	}
}
