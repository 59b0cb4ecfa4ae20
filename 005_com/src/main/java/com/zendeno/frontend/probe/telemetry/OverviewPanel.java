/*
 * Overview timeline that shows one row per telemetry view of its TelemetryGroupView and keeps that
 * group in step with the user's actions. Its feeds are the group's view list itself. Selecting or
 * adding a row switches the group to that row's view, and moving rows rewrites the group's list in
 * the new row order. Its ruler is an OverviewSelectionAdapter, which forwards interval selections
 * back to the group.
 */
package com.zendeno.frontend.probe.telemetry;

import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.d.b.b.list.ListModel2;
import com.zendeno.frontend.telemetry.view.AbstractSingleIntervalView;
import com.zendeno.frontend.telemetry.view.TimelineRow;
import com.zendeno.frontend.telemetry.view.TimelineView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OverviewPanel extends AbstractSingleIntervalView
{
    private TelemetryGroupView group;

    public OverviewPanel(TelemetryGroupView group)
    {
        super(group.getParentView());
        this.group = group;
        setTitle(FrontendMessages.getMessage("overview.view.title"));
    }

    /**
     * Returns the owning group; getDockedParent and the selection adapter reach the group through
     * it.
     */
    public TelemetryGroupView updateLayout()
    {
        return group;
    }

    @Override
    protected Collection<? extends DataFeedChart<FrontendContext, ?>> getTelemetryFeeds()
    {
        return group.getViews();
    }

    @Override
    protected TimelineView createTimelineView()
    {
        return new OverviewSelectionAdapter(this);
    }

    protected void onRowSelected(TimelineRow item)
    {
        refreshSelection();
        group.setCurrentView(item.getItem());
    }

    @Override
    protected void onItemsMoved()
    {
        super.onItemsMoved();

        ListModel2 model = getAllItems();
        int count = model.size();
        // The rows are collected first and then copied into the group's list in place. The list
        // object that getTelemetryFeeds returns stays the same while its order follows the rows.
        // For example, moving the third row to the top makes that view first in the group, which
        // also changes the order used by storeFeeds and restoreFeeds.
        List<TelemetryView> views = new ArrayList<TelemetryView>();
        for (int i = 0; i < count; i++)
            views.add((TelemetryView) ((TimelineRow) model.get(i)).getItem());
        List<TelemetryView> groupViews = group.getViews();
        groupViews.clear();
        groupViews.addAll(views);
    }

    @Override
    public void refreshChart()
    {
        super.refreshChart();

        PopupChartPanel<?, ?> currentView = group.getCurrentView();
        if (currentView != null)
        {
            // Hides any tooltip left open on the current view's chart after the refresh; the cast
            // expects that chart to be an AbstractTimeRuler.
            AbstractTimeRuler chart = (AbstractTimeRuler) currentView.getCurrentChart();
            chart.getTooltip().hide();
        }
    }

    @Override
    protected void onRowAdded(NamedItem item)
    {
        onRowSelected(((TimelineRow) item));
    }

    @Override
    protected AbstractTimeRuler createRuler()
    {
        return createTimelineView();
    }

    @Override
    public ViewPanel getDockedParent()
    {
        return updateLayout();
    }
}
