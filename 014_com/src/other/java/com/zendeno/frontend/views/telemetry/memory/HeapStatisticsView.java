/*
 * Heap telemetry view with a memory pool selector above a chart that can draw the maximum heap
 * line. Like the GC statistics view, it builds the selector in createComponents, places it in
 * layoutPanels and reloads it on show, hide and refresh. Its content is a MaxHeapChart. On hide,
 * it rebuilds the legend if the presence of a maximum no longer matches what the legend shows.
 */
package com.zendeno.frontend.views.telemetry.memory;

import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.data.metrics.HeapStatistics;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.datafeed.ProbeDataFeedView;
import com.zendeno.frontend.datafeed.SessionTabContent;

import java.awt.BorderLayout;

public class HeapStatisticsView extends ProbeDataFeedView
{
    private MemoryPoolSelector memoryPoolSelector;
    private HeapStatistics heapStatistics;

    public HeapStatisticsView(TelemetriesView telemetriesView)
    {
        super(telemetriesView, ComparisonType.HEAP_STATISTICS.forController(telemetriesView.getSessionFrame().getController()), CpuViewBase.availability);
        heapStatistics = (HeapStatistics)createStatistics();
    }

    public HeapStatistics getHeapStatistics()
    {
        return heapStatistics;
    }

    @Override
    public MetricBase getModel()
    {
        return heapStatistics;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        memoryPoolSelector.reloadFeed();
    }

    @Override
    protected void onHide()
    {
        // The model is reloaded before the legend check and before the base hide.
        memoryPoolSelector.reloadModel();

        // rebuild the legend when the maximum has appeared or disappeared
        MaxHeapChart chart = (MaxHeapChart)getContentPanel();
        // XOR is true only when the two states disagree. For example, a legend built with no
        // maximum (false) and a positive maximum now (true) gives true and triggers a rebuild;
        // equal states skip it.
        if ((chart.isMaxLineShown() ^ heapStatistics.getMaxValue() > 0)) {
            chart.refreshLayout();
        }

        super.onHide();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        memoryPoolSelector = new MemoryPoolSelector(this);
    }

    @Override
    protected void layoutPanels()
    {
        super.layoutPanels();
        getBodyPanel().add(memoryPoolSelector, BorderLayout.NORTH);
    }

    @Override
    public boolean isFixedScale()
    {
        return true;
    }

    public void applySelectedMemoryPool()
    {
        selectFeed(memoryPoolSelector.selectedFeed());
        ((SessionTabContent)getContentPanel()).refreshLayout();
    }

    @Override
    public void onRefresh()
    {
        memoryPoolSelector.reloadFeed();
        memoryPoolSelector.reloadModel();
    }

    @Override
    protected SessionTabContent createSessionPanel()
    {
        // Returns a new chart on each call; createChartPanel reuses this factory.
        return new MaxHeapChart(this);
    }

    @Override
    protected AbstractTimelinePanel createChartPanel()
    {
        return createSessionPanel();
    }
}
