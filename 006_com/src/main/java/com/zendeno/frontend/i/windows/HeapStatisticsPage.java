/*
 * Shows heap statistics with a MemoryPoolSelector above the chart, which switches the displayed
 * store between the Heap and Non-Heap summary rows and single pools. It follows the same pattern
 * as GcStatisticsPage but draws through a MemoryChartPanel, which adds a capacity line. onInit
 * creates the selector and layoutPanel places it. Selections go through applyPoolSelection, and
 * session start or clear put the selector back on the Heap entry.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.MemoryStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.BaseView;

import java.awt.BorderLayout;

public class HeapStatisticsPage extends StatisticsPage
{
    private MemoryPoolSelector poolSelector;
    private MemoryStatistic heapStatistics;

    public HeapStatisticsPage(TelemetryView owner)
    {
        super(owner, StatisticType.HEAP_STATISTICS.create(((FrontendFrame) owner.getSession()).getSessionControl()), BaseView.sharedAvailability);
        // Keeps the statistic created here, because applyPoolSelection later replaces the page's
        // store with whatever pool is selected.
        heapStatistics = (MemoryStatistic) getStore();
    }

    public MemoryStatistic getHeapStatistics()
    {
        return heapStatistics;
    }

    @Override
    public AbstractStatistic getCurrentStore()
    {
        return heapStatistics;
    }

    public void onSessionStart()
    {
        super.onSessionStart();
        poolSelector.reload();
    }

    @Override
    public void reloadStore()
    {
        // Adds newly reported pools to the selector before the store reloads.
        poolSelector.resetModel();
        super.reloadStore();
    }

    protected void onInit()
    {
        super.onInit();
        poolSelector = new MemoryPoolSelector(this);
    }

    protected void layoutPanel()
    {
        super.layoutPanel();
        getContentPanel().add(poolSelector, BorderLayout.NORTH);
    }

    public boolean supportsRecording()
    {
        return true;
    }

    public void applyPoolSelection()
    {
        // Swaps in the chosen pool's statistic and redraws the chart with it.
        setStore(poolSelector.getSelectedObject());
        ((StatisticsChartPanel) getCanvas()).refreshView();
    }

    public void onClear()
    {
        // reload selects Heap again and applies it; resetModel then adds the pools again.
        poolSelector.reload();
        poolSelector.resetModel();
    }

    protected StatisticsChartPanel createChartPanel()
    {
        return new MemoryChartPanel(this);
    }

    /**
     * Canvas creation goes through createChartPanel, so the memory chart with its capacity line is
     * used.
     */
    protected TimelinePanel createCanvas()
    {
        return createChartPanel();
    }
}
