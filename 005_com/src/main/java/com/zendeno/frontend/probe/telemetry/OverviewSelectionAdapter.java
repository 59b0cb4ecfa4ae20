/*
 * Timeline ruler of an OverviewPanel that routes its interactions back to the panel's telemetry
 * group. Owner, controller, chart and telemetry view all resolve to the same panel.
 */
package com.zendeno.frontend.probe.telemetry;

import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.d.b.b.list.SelectableListView;
import com.zendeno.frontend.telemetry.view.AbstractTelemetryView;
import com.zendeno.frontend.telemetry.view.TimelineView;

public class OverviewSelectionAdapter extends TimelineView
{
    public OverviewSelectionAdapter(OverviewPanel panel)
    {
        super(panel);
    }

    public OverviewPanel getOverviewPanel()
    {
        return (OverviewPanel) super.getTelemetryView();
    }

    @Override
    public AbstractTelemetryView getTelemetryView()
    {
        return getOverviewPanel();
    }

    @Override
    public void onIntervalSelected(int startOffset, int endOffset)
    {
        super.onIntervalSelected(startOffset, endOffset);

        OverviewPanel panel = getOverviewPanel();
        TelemetryGroupView view = panel.updateLayout();
        // After the base selection handling, the interval becomes a filter on the probe events
        // through the group. The panel's current chart must be an IntervalSelectionChart.
        view.addSelection(startOffset, endOffset, (IntervalSelectionChart<?>) panel.getCurrentChart());
    }

    @Override
    public void onRangeVisibleChanged(boolean changed)
    {
        super.onRangeVisibleChanged(changed);

        TelemetryGroupView view = getOverviewPanel().updateLayout();
        // The flag goes to the group, which clears the events filter only when the flag is false.
        view.setRangeVisible(changed);
    }

    @Override
    public SelectableListView getOwner()
    {
        return getOverviewPanel();
    }

    @Override
    public ChartSettingsHolder getController()
    {
        return getOverviewPanel();
    }

    @Override
    public PopupChartPanel getChart()
    {
        return getOverviewPanel();
    }
}
