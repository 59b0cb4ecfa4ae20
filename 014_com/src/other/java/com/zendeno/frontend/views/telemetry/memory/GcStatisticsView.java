/*
 * Telemetry view for garbage collector statistics, with a GC type selector above its chart. The
 * statistics object is made in the constructor and shared with the selector through
 * getGcStatistics. The selector is created in createComponents and placed at the top of the body
 * in layoutPanels. Because layoutPanels and the show, hide and refresh handlers all use the
 * selector, createComponents must run first. Showing reloads the feed, hiding reloads the model
 * before the base hide, and a refresh does both.
 */
package com.zendeno.frontend.views.telemetry.memory;

import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.metrics.GcCollectorStatistics;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.datafeed.ContentPanel;
import com.zendeno.frontend.datafeed.ProbeSessionView;

import java.awt.BorderLayout;

public class GcStatisticsView extends ProbeSessionView
{
    private GcTypeSelector gcTypeSelector;
    private GcCollectorStatistics gcStatistics;

    public GcStatisticsView(TelemetriesView telemetriesView)
    {
        // The comparison type is resolved for this session's controller.
        super(telemetriesView, ComparisonType.GC_STATISTICS.forController(telemetriesView.getSessionFrame().getController()), CpuViewBase.availability);
        // The cast is needed because createStatistics returns a general type; getModel returns
        // this same object.
        gcStatistics = (GcCollectorStatistics)createStatistics();
    }

    public GcCollectorStatistics getGcStatistics()
    {
        return gcStatistics;
    }

    @Override
    public MetricBase getModel()
    {
        return gcStatistics;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        gcTypeSelector.reloadFeed();
    }

    @Override
    protected void onHide()
    {
        gcTypeSelector.reloadModel();
        super.onHide();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        gcTypeSelector = new GcTypeSelector(this);
    }

    @Override
    protected void layoutPanels()
    {
        super.layoutPanels();
        getBodyPanel().add(gcTypeSelector, BorderLayout.NORTH);
    }

    @Override
    public boolean isFixedScale()
    {
        return true;
    }

    public void applySelectedGcType()
    {
        // Switches the displayed feed to the selection, then refreshes the content panel layout.
        selectFeed(gcTypeSelector.selectedFeed());
        ((ContentPanel)getContentPanel()).refreshLayout();
    }

    @Override
    public void onRefresh()
    {
        gcTypeSelector.reloadFeed();
        gcTypeSelector.reloadModel();
    }
}
