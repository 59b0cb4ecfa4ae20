/*
 * Chart view for GC statistics, with a feed list above the chart. The constructor creates a
 * GC_STATISTICS feed from the context state and keeps it as a GcPoolSeries. buildComponents
 * creates the GcTypeListModel, and reload, refresh and reset calls are forwarded to it. When the
 * list selection changes, applySelection swaps the chart feed and refreshes the panel.
 */
package com.zendeno.frontend.resourcecharts;

import com.zendeno.core.d.telemetry.GcPoolSeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryPanel;
import com.zendeno.frontend.probeview.TelemetryView;

import java.awt.BorderLayout;

public class GcStatisticsChart extends TelemetryView
{
    private GcTypeListModel typeList;
    private GcPoolSeries statistics;

    public GcStatisticsChart(ViewHost frame)
    {
        super(frame, TelemetryType.GC_STATISTICS.createFeed(frame.getContext().getState()), AbstractSection.DEFAULT_POLICY);
        // The cast follows super directly, so getStatistics returns the same object the view was
        // built with.
        this.statistics = (GcPoolSeries) getTelemetry();
    }

    public GcPoolSeries getStatistics()
    {
        return statistics;
    }

    @Override
    public MetricSeries getCurrentSession()
    {
        return statistics;
    }

    @Override
    public void reloadFeeds()
    {
        super.reloadFeeds();
        // typeList is created in buildComponents, so these overrides rely on the components having
        // been built first.
        typeList.reload();
    }

    @Override
    protected void refreshChart()
    {
        typeList.refresh();
        super.refreshChart();
    }

    @Override
    protected void buildComponents()
    {
        super.buildComponents();
        typeList = new GcTypeListModel(this);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        getContentPanel().add(typeList, BorderLayout.NORTH);
    }

    @Override
    public boolean hasLegend()
    {
        return true;
    }

    @Override
    public boolean hasSideBar()
    {
        return true;
    }

    public void applySelection()
    {
        // Follows whatever feed the list has selected, for example the combined entry or a single
        // GC type.
        setFeed(typeList.getSelectedFeed());
        ((TelemetryPanel) getChartPanel()).refreshPanel();
    }

    @Override
    public void onReset()
    {
        typeList.reload();
        typeList.refresh();
    }
}
