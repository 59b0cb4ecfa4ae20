/*
 * Chart view of one telemetry group, backed by TelemetryData. It draws a stacked area chart when
 * there are several stacked series and a line chart otherwise. mergeSamples takes the batch
 * entries for the selected probe, shifts their times by the window offset, and adds each series'
 * values from the tracker array starting at groupIndex. A per-index sum goes to the aggregate
 * item, and a change event is queued for the Swing thread. Toolbar options join the frontend's
 * options, the owner's group parameter and the base options.
 */
package com.zendeno.frontend.view.telemetry;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.util.collect.series.RequestTracker;
import com.zendeno.backend.monitoring.MonitorThresholds;
import com.zendeno.backend.monitoring.chart.ChartType;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.probes.SampleBatch;
import com.zendeno.core.data.MeasurementItem;
import com.zendeno.core.data.telemetry.DataSource;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.chart.ChartBody;
import com.zendeno.frontend.display.base.chart.ChartModel;
import com.zendeno.frontend.display.base.chart.ChartView;
import com.zendeno.frontend.monitor.settings.ProbeTelemetriesSettingsDialog;
import com.zendeno.frontend.monitor.settings.SettingsPageBase;
import com.zendeno.frontend.view.ViewConstants;
import com.zendeno.frontend.view.common.ToolbarContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TelemetryView extends ChartView
{
    public static final String groupParameterName = "telemetrygroup";

    public static final CliOption groupOption = new CliOption(groupParameterName,
        FrontendMessages.getMessage("telemetry.group.selection.console"));

    /**
     * Position of this group's first series in each batch entry's tracker array.
     */
    private int groupIndex;
    private ProbeTelemetriesView owner;
    private ChartType chartType;

    // lifecycle

    public TelemetryView(ProbeTelemetriesView owner, String title, TelemetryData telemetry, int groupIndex)
    {
        super(owner.getFrontend().getSession(), telemetry, ViewConstants.DEFAULT);
        setName(title);
        this.owner = owner;
        this.groupIndex = groupIndex;
        // A stacked group with a single series is still drawn as a line chart.
        if (telemetry.getSeries().size() > 1 && telemetry.isStacked()) {
            chartType = ChartType.AREA;
            setStacked(true);
        }
        else {
            chartType = ChartType.LINE;
            setStacked(false);
        }
    }

    @Override
    public ChartType getChartType()
    {
        // A null type falls back to LINE.
        if (chartType == null)
            return ChartType.LINE;
        else
            return chartType;
    }

    @Override
    public void setChartType(ChartType chartType)
    {
        this.chartType = chartType;
        refreshChart();
    }

    protected TelemetryContent createBody()
    {
        return new TelemetryContent(this);
    }

    @Override
    protected SettingsPageBase createSettingsPage()
    {
        return new ProbeTelemetriesSettingsDialog(getWindow());
    }

    @Override
    protected MonitorThresholds getMonitorThresholds()
    {
        return getModel().getThresholds();
    }

    @Override
    protected ChartModel createModel()
    {
        return new ToolbarContext(this);
    }

    public TelemetryData getTelemetry()
    {
        return (TelemetryData)super.getData();
    }

    @Override
    public boolean hasMultipleSeries()
    {
        return true;
    }

    public void mergeSamples(SampleBatch batch)
    {
        int offset = getWindow().getSettings().getOffset();
        TelemetryData data = getTelemetry();
        for (SampleBatch.Entry entry : batch.getEntries()) {
            // Entries for any probe other than the selected one are skipped.
            if (entry.getProbe().equals(owner.getFrontend().getSelection().getProbe())) {
                int[] times = entry.getTimes().getValues();
                // For example, an offset of 100 turns times {0, 10} into {100, 110}.
                Arrays.setAll(times, idx -> times[idx] + offset);
                RequestTracker[] samples = entry.getSamples();
                int idx = 0;
                int[] aggregate = null;
                // Series are read in iterator order, and series k reads tracker groupIndex + k.
                // With groupIndex 2 and three series, trackers 2, 3 and 4 are read.
                Iterator iterator = data.seriesIterator(false, false);
                while (iterator.hasNext()) {
                    MeasurementItem series = (MeasurementItem)iterator.next();
                    int[] values = samples[groupIndex + idx].getValues();
                    // The sum array is sized from the first series. Values are added per index, so
                    // {1, 2} and {3, 4} give {4, 6}.
                    if (aggregate == null)
                        aggregate = new int[values.length];
                    for (int i = 0; i < values.length; i++)
                        aggregate[i] += values[i];
                    series.accumulate(values, times, entry.getStamp());
                    idx++;
                }
                MeasurementItem aggregateItem = data.getAggregate();
                // With no series, aggregate stays null and the aggregate item is left untouched.
                if (aggregateItem != null && aggregate != null)
                    aggregateItem.accumulate(aggregate, times, entry.getStamp());
                // The change event is queued for the Swing event thread rather than fired from
                // here.
                SwingUtils.runLater(data::fireChanged);
            }
        }
    }

    @Override
    protected void addOptions(List options)
    {
        // The group option is listed before the base options.
        options.add(groupOption);
        super.addOptions(options);
    }

    @Override
    public void addToolbarOptions(List params)
    {
        owner.getFrontend().getViewModel().addOptions(params);
        owner.addParameters(params);
        super.addToolbarOptions(params);
    }

    @Override
    protected String getViewType()
    {
        return "telemetryView";
    }

    @Override
    protected String getTitle()
    {
        return "Probe Telemetry";
    }

    public void refreshViews()
    {
        // Passes itself so the owner skips this view while syncing the others.
        owner.syncOtherViews(((TelemetryContent)getContent()).getRowOffset(), this);
    }

    @Override
    public DataSource getData()
    {
        return getTelemetry();
    }

    @Override
    protected ChartBody createContent()
    {
        return createBody();
    }
}
