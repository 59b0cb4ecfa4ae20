/*
 * Chart for a single TelemetryView that defers zooming, selection and settings to that view and
 * its host. Selections and range visibility are passed to the host. The host's selection regions,
 * when present, replace the chart's own intervals, so selections made on the overview show on this
 * chart too.
 */
package com.zendeno.frontend.probe.telemetry;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.DifferentialChart;
import com.zendeno.frontend.chart2.GraphModeChart;
import com.zendeno.frontend.probeview.TelemetryHelper;

import java.util.List;

public class TelemetryFeedView extends DifferentialChart<FrontendContext>
{
    public TelemetryFeedView(TelemetryView group)
    {
        super(group);
        // The chart is initialised before TelemetryHelper attaches it to the view, and listeners
        // are registered only once the chart is displayed.
        initChart();
        TelemetryHelper.attachTo(this, group);
    }

    public TelemetryView getGroup()
    {
        return (TelemetryView) super.getGraphModeChart();
    }

    @Override
    public void onDisplayed()
    {
        super.onDisplayed();

        TelemetryHelper.registerListeners(this);
    }

    @Override
    protected boolean isZoomable()
    {
        return false;
    }

    @Override
    protected boolean usesDataSource()
    {
        return true;
    }

    @Override
    public int getStartOffset()
    {
        // The start offset is taken from the time scale in the data model settings.
        // SelectionRangeHelper adds it to each offset when converting offsets to timestamps.
        return getDataModel().getSettings().getTimeScale();
    }

    @Override
    public void onZoomChanged()
    {
        // The chart is not zoomable on its own; a zoom change is handed to the view, which applies
        // it.
        getGroup().applyZoom();
    }

    @Override
    public void onIntervalSelected(int startOffset, int endOffset)
    {
        super.onIntervalSelected(startOffset, endOffset);

        getGroup().getHost().addSelection(startOffset, endOffset, this);
    }

    @Override
    public void onRangeVisibleChanged(boolean changed)
    {
        super.onRangeVisibleChanged(changed);

        getGroup().getHost().setRangeVisible(changed);
    }

    @Override
    public List<Interval> getIntervals()
    {
        List<Interval> regions = getGroup().getHost().getSelectionRegions();
        if (regions != null)
            return regions;
        else
            return super.getIntervals();
    }

    @Override
    public GraphModeChart getGraphModeChart()
    {
        return getGroup();
    }

    @Override
    public DataFeedChart getDataFeedChart()
    {
        return getGroup();
    }

    @Override
    public ChartSettingsHolder getController()
    {
        return getGroup();
    }

    @Override
    public PopupChartPanel getChart()
    {
        return getGroup();
    }
}
