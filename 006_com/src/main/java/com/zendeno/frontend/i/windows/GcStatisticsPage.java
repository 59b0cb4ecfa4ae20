/*
 * Shows GC statistics with a GcTypeSelector above the canvas, which switches the displayed store
 * between the summed GC statistic and single collectors. onInit builds the selector and
 * layoutPanel places it, so onInit must run first. A selection calls applyGcSelection, which swaps
 * the store and refreshes the canvas. Session start and clear put the selector back on its default
 * sum entry.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.GcCollectorStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.BaseView;

import java.awt.BorderLayout;

public class GcStatisticsPage extends ThreadDumpWindow
{
    private GcTypeSelector gcSelector;
    private GcCollectorStatistic gcStatistics;

    public GcStatisticsPage(TelemetryView owner)
    {
        super(owner, StatisticType.GC_STATISTICS.create(((FrontendFrame) owner.getSession()).getSessionControl()), BaseView.sharedAvailability);
        // Keeps the summed statistic, because applyGcSelection later replaces the page's store
        // with the selected entry; getCurrentStore still returns this sum.
        gcStatistics = (GcCollectorStatistic) getStore();
    }

    public GcCollectorStatistic getGcStatistics()
    {
        return gcStatistics;
    }

    @Override
    public AbstractStatistic getCurrentStore()
    {
        return gcStatistics;
    }

    public void onSessionStart()
    {
        super.onSessionStart();
        gcSelector.reload();
    }

    @Override
    public void reloadStore()
    {
        // Adds any collectors not yet listed to the selector before the store reloads.
        gcSelector.resetModel();
        super.reloadStore();
    }

    protected void onInit()
    {
        super.onInit();
        gcSelector = new GcTypeSelector(this);
    }

    protected void layoutPanel()
    {
        super.layoutPanel();
        getContentPanel().add(gcSelector, BorderLayout.NORTH);
    }

    public boolean supportsRecording()
    {
        return true;
    }

    public void applyGcSelection()
    {
        // Shows the selected entry's statistic, then refreshes the canvas so it redraws with it.
        setStore(gcSelector.getSelectedObject());
        ((StatisticsTab) getCanvas()).refreshView();
    }

    public void onClear()
    {
        // reload selects the default sum entry and applies it; resetModel then adds the collector
        // entries after it again.
        gcSelector.reload();
        gcSelector.resetModel();
    }
}
