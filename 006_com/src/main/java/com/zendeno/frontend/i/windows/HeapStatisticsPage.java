package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.MemoryStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.ViewResources;

import java.awt.BorderLayout;

/**
 * Heap telemetry page with a memory pool selector; its chart also draws the maximum line.
 */
public class HeapStatisticsPage extends StatisticsPage
{
    private MemoryPoolSelector poolSelector;
    private MemoryStatistic heapStatistics;

    public HeapStatisticsPage(TelemetryView owner)
    {
        super(owner, StatisticType.HEAP_STATISTICS.create(((FrontendFrame) owner.getSession()).getSessionControl()), ViewResources.TELEMETRY);
        heapStatistics = (MemoryStatistic) getBaseStatistic();
    }

    public MemoryStatistic getHeapStatistics()
    {
        return heapStatistics;
    }

    @Override
    public AbstractStatistic getStatistic()
    {
        return heapStatistics;
    }

    public void onRecordingStart()
    {
        super.onRecordingStart();
        // The pool selector is reset to Heap when recording starts.
        poolSelector.reload();
    }

    /**
     * Pools are repopulated before the base reset runs.
     */
    protected void onReset()
    {
        poolSelector.resetModel();
        super.onReset();
    }

    /**
     * The selector needs heapStatistics, which the constructor set earlier.
     */
    protected void initialize()
    {
        super.initialize();
        poolSelector = new MemoryPoolSelector(this);
    }

    protected void layoutPanel()
    {
        super.layoutPanel();
        getContentPanel().add(poolSelector, BorderLayout.NORTH);
    }

    @Override
    public boolean supportsRecording()
    {
        return true;
    }

    public void applyPoolSelection()
    {
        setStatistic(poolSelector.getSelectedObject());
        ((StatisticsChartPanel) getChart()).refreshChart();
    }

    /**
     * reload selects Heap and applies it; resetModel then adds the pools again.
     */
    public void onClear()
    {
        poolSelector.reload();
        poolSelector.resetModel();
    }

    protected StatisticsChartPanel createChartPanel()
    {
        return new MemoryChartPanel(this);
    }

    protected TimelinePanel createCanvas()
    {
        return createChartPanel();
    }
}
