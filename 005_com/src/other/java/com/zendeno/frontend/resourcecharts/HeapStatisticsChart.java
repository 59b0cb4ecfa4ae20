/*
 * Chart view for heap statistics, with a memory pool list above a MaximumLineChart. The
 * constructor creates a HEAP_STATISTICS feed and keeps it as MemoryStatistics, and the pool list
 * drives which feed is charted through applySelection. The chart panel is reached by casting the
 * base class panel. refreshChart refreshes that panel when its maximum legend no longer matches
 * the current value.
 */
package com.zendeno.frontend.resourcecharts;

import com.welneria.framework.gui.scroll.ZoomablePanel;
import com.zendeno.core.d.telemetry.MemoryStatistics;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.ProbeDetailPanel;
import com.zendeno.frontend.probeview.ProbeWindow;

import java.awt.BorderLayout;

public class HeapStatisticsChart extends ProbeWindow
{
    private MemoryPoolListModel poolList;
    private MemoryStatistics heapStatistics;

    public HeapStatisticsChart(ViewHost frame)
    {
        super(frame, TelemetryType.HEAP_STATISTICS.createFeed(frame.getContext().getState()), AbstractSection.DEFAULT_POLICY);
        this.heapStatistics = (MemoryStatistics) getTelemetry();
    }

    public MemoryStatistics getHeapStatistics()
    {
        return heapStatistics;
    }

    @Override
    public MetricSeries getCurrentSession()
    {
        return heapStatistics;
    }

    @Override
    public void reloadFeeds()
    {
        super.reloadFeeds();
        poolList.reload();
    }

    @Override
    protected void refreshChart()
    {
        poolList.refresh();
        MaximumLineChart chart = getMaximumChart();
        // the maximum line was added or removed since the panel was built
        if (chart.isMaximumShown() ^ heapStatistics.getTimestamp() > 0) {
            chart.refreshPanel();
        }
        super.refreshChart();
    }

    @Override
    protected void buildComponents()
    {
        super.buildComponents();
        poolList = new MemoryPoolListModel(this);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        getContentPanel().add(poolList, BorderLayout.NORTH);
    }

    @Override
    public boolean hasLegend()
    {
        return true;
    }

    public void applySelection()
    {
        setFeed(poolList.getSelectedFeed());
        // Refreshes the maximum panel after the feed swap, so its line and legend follow the new
        // selection.
        getMaximumChart().refreshPanel();
    }

    @Override
    public void onReset()
    {
        poolList.reload();
        poolList.refresh();
    }

    @Override
    protected ProbeDetailPanel createDetailPanel()
    {
        return new MaximumLineChart(this);
    }

    public MaximumLineChart getMaximumChart()
    {
        // Calls the base class getter directly, because getChartPanel is overridden to call this
        // method.
        return (MaximumLineChart) super.getChartPanel();
    }

    @Override
    public boolean supportsDetails()
    {
        return true;
    }

    @Override
    protected AbstractTimeRuler createRuler()
    {
        // Returns a newly built MaximumLineChart on each call.
        return createDetailPanel();
    }

    @Override
    public ZoomablePanel getChartPanel()
    {
        return getMaximumChart();
    }
}
