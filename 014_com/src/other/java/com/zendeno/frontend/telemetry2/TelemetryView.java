/*
 * Chart view for one telemetry group, whose data model is the MeasurementRequest feed built by
 * ProbeTelemetriesView. applyUpdate turns incoming probe samples into points on each feed series
 * and on the total series. groupIndex is the offset of this group's first series in the sample
 * array. Groups of several telemetries that are hidden by default start as area charts with
 * controls enabled, the rest as line charts with controls off. Chart group changes go through the
 * owner so every telemetry chart gets the same group index.
 */
package com.zendeno.frontend.telemetry2;

import com.zendeno.agent.util.data.series.SampleSeries;
import com.zendeno.cli.CliOption;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.GraphType;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.metrics.MeasurementRequest;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseGraphView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.config.view.ProbeViewSettings;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TelemetryView extends BaseGraphView
{
    public static final String TELEMETRY_GROUP_KEY = "telemetrygroup";
    /**
     * Shares its key with the property ProbeTelemetriesView.loadSettings reads.
     */
    public static final CliOption telemetryGroupOption = new CliOption(TELEMETRY_GROUP_KEY, "Sets the one-based index of the telemetry group that should be exported. "
        + "This refers to the entries that you see in the drop-down list above the probe telemetry view. The default value is \"1\".");

    /**
     * Offset of this group's first series among the probe's sample series, as computed by the
     * drop-down.
     */
    private int groupIndex;
    private ProbeTelemetriesView owner;
    private GraphType chartType;

    public TelemetryView(ProbeTelemetriesView owner, String title, MeasurementRequest feed, int groupIndex)
    {
        super(owner.getProbeContext().getSettings(), feed, CpuViewBase.availability);
        setName(title);
        this.owner = owner;
        this.groupIndex = groupIndex;

        // A single telemetry, or a group shown by default, gets lines with controls disabled.
        if (feed.getTelemetries().size() > 1 && feed.isHideByDefault()) {
            chartType = GraphType.AREA;
            setControlsEnabled(true);
        }
        else {
            chartType = GraphType.LINE;
            setControlsEnabled(false);
        }
    }

    @Override
    public GraphType getGraphType()
    {
        // Falls back to lines whenever chartType is null, including after setGraphType(null).
        return chartType == null ? GraphType.LINE : chartType;
    }

    @Override
    public void setGraphType(GraphType graphType)
    {
        chartType = graphType;
        refreshView();
    }

    protected TelemetryChartDelegate createChartPanel()
    {
        return new TelemetryChartDelegate(this);
    }

    @Override
    protected FilterModel createFilterModel()
    {
        return new ProbeViewSettings((SessionFrame)getMainFrame());
    }

    @Override
    protected TimeBasedViewSettings getTimeSettings()
    {
        return ((SessionFrame)getMainFrame()).getSessionConf().getOverviewTelemetry();
    }

    @Override
    protected DetailPanel createDetailPanel()
    {
        return new TimelineBookmarks(this);
    }

    public MeasurementRequest getFeed()
    {
        return (MeasurementRequest)super.getDataModel();
    }

    @Override
    public boolean supportsExport()
    {
        return true;
    }

    public void applyUpdate(ProbeTelemetryData telemetryData)
    {
        // Sample times are shifted by this offset. For example, times 0 and 1000 with offset 5000
        // become 5000 and 6000.
        int viewStart = ((SessionFrame)getMainFrame()).getMainPanel().getTimeOffset();

        int[] times = telemetryData.getTelemetryTimes().getValues();
        // setAll writes back into the times array obtained above.
        Arrays.setAll(times, index -> times[index] + viewStart);

        MeasurementRequest measurements = getFeed();
        for (ProbeTelemetryData.SingleProbeData probeData : telemetryData.getProbeData()) {
            // Only entries whose name matches this view's probe are applied.
            if (probeData.getName().equals(owner.getProbeContext().getProbeContext().getName())) {
                SampleSeries[] samples = probeData.getSamples();
                int[] totalValues = null;
                int seriesIndex = 0;
                // Series are walked in feed order, and the n-th reads samples[groupIndex + n].
                // With groupIndex 2, the first two series read samples 2 and 3.
                Iterator iterator = measurements.seriesIterator(false, false);
                while (iterator.hasNext()) {
                    MetricSeries series = (MetricSeries)iterator.next();

                    int[] values = samples[seriesIndex + groupIndex].getValues();
                    // The total takes the first series' length, and later series are summed only
                    // up to it. With lengths 4 and 3, the last slot holds the first series alone.
                    if (totalValues == null) {
                        totalValues = new int[values.length];
                    }
                    for (int i = 0; i < values.length && i < totalValues.length; i++) {
                        totalValues[i] += values[i];
                    }

                    series.addValues(values, times, probeData.getStartIndex());
                    seriesIndex++;
                }

                MetricSeries totalSeries = measurements.getTotalSeries();
                // Skipped when the feed has no total series or the group yielded no series.
                if (totalSeries != null && totalValues != null) {
                    totalSeries.addValues(totalValues, times, probeData.getStartIndex());
                }

                // Listeners are notified later through IconLoader.runLater, not on the calling
                // thread.
                IconLoader.runLater(measurements::fireDataChanged);
            }
        }
    }

    @Override
    protected void addCliOptions(List options)
    {
        options.add(telemetryGroupOption);
        super.addCliOptions(options);
    }

    @Override
    public void addActionDescriptors(List actionDescriptors)
    {
        // Host descriptors come first, then the selected group's name, then the inherited ones.
        owner.getProbeContext().getHost().addActionDescriptors(actionDescriptors);
        owner.addGroupInfo(actionDescriptors);
        super.addActionDescriptors(actionDescriptors);
    }

    @Override
    protected String getViewId()
    {
        return "telemetryView";
    }

    @Override
    protected String getExportTitle()
    {
        return "Probe Telemetry";
    }

    @Override
    public void syncCharts()
    {
        // The owner copies this chart's group index to every other telemetry chart.
        owner.syncGroupIndex(((TelemetryChartDelegate)getChartPanel()).getGroupIndex(), this);
    }

    @Override
    public MetricBase getDataModel()
    {
        return getFeed();
    }

    @Override
    protected AbstractTimelinePanel createTimelinePanel()
    {
        // The timeline panel is a new TelemetryChartDelegate from createChartPanel.
        return createChartPanel();
    }
}
