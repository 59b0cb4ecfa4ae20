/*
 * A chart for one probe telemetry feed whose setup is deferred. prepare schedules applyInit
 * through lateInit, and a feed selection that arrives earlier is kept in pendingSelection until
 * init has run. applyTelemetryResponse merges live ProbeTelemetryData into the feed's series. It
 * reads this view's columns starting at columnOffset, skips Integer.MIN_VALUE gaps and sums a
 * total series. Options, export parameters, zoom, menu entries and the clear action go through the
 * TelemetryViewHost. The chart type, set in createActions from the probe count, decides the
 * default graph mode and which toolbar is built.
 */
package com.zendeno.frontend.probe.telemetry;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.util.LateInitializable;
import com.zendeno.agent.util.collections.ints.HistogramBuckets;
import com.zendeno.cli.CliOption;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.TelemetrySeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.ProbeTelemetry;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;
import com.zendeno.frontend.views.TimelineHost;
import com.zendeno.frontend.views.TimelineRowView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.settings.sources.SettingsSource;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.BookmarkPopupMenu;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.ui.display.chart.actions.ChartNavigator;
import com.zendeno.frontend.ui.display.chart.actions.ClearSelectionsAction;
import com.zendeno.frontend.chart2.GraphModeChart;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.views.options.DifferentialMode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class TelemetryView extends GraphModeChart implements LateInitializable, TimelineHost
{
    public static final String GROUP_KEY = "telemetrygroup";
    /**
     * Added to the command-line options in addCliOptions, ahead of the superclass's options.
     */
    public static final CliOption GROUP_SELECTION = new CliOption(GROUP_KEY, ProbeMessages.getString("telemetry.group.selection.console"));

    /**
     * Index of this view's first column in each probe's data array; series k reads
     * data[columnOffset + k].
     */
    private int columnOffset;
    private TelemetryViewHost host;
    private DifferentialMode chartType;
    private ChartNavigator navigator;
    /**
     * Holds a feed that setFeedSelection received before initialization; applyInit applies it and
     * then clears it.
     */
    private ProbeTelemetry pendingSelection;

    public TelemetryView(TelemetryViewHost host,
                         FilterSectionPanel<FrontendContext> parent,
                         String title, ProbeTelemetry telemetry, int columnOffset)
    {
        this(host, parent, title, telemetry, columnOffset, AbstractSection.DEFAULT_POLICY);
    }

    public TelemetryView(TelemetryViewHost host,
                         FilterSectionPanel<FrontendContext> parent,
                         String title, ProbeTelemetry telemetry, int columnOffset,
                         ViewAvailability availability)
    {
        // The superclass constructor runs before host and columnOffset are assigned, so any
        // override it calls sees them as null and 0.
        super(parent, telemetry, availability);
        setName(title);
        this.host = host;
        this.columnOffset = columnOffset;
        // Runs only after host and columnOffset are set.
        initialize();
    }

    public TelemetryViewHost getHost()
    {
        return host;
    }

    @Override
    protected boolean isFilterEnabled()
    {
        return false;
    }

    @Override
    public void prepare()
    {
        // Lazy init is scheduled before the superclass prepares the view.
        initWhenReady();
        super.prepare();
    }

    @Override
    public void lateInit(Runnable runnable)
    {
        // Uses the LateInitializable default implementation instead of any inherited version.
        LateInitializable.super.lateInit(runnable);
    }

    protected void initWhenReady()
    {
        if (!isInitialized())
        {
            lateInit(this::applyInit);
        }
    }

    protected void applyInit()
    {
        if (isInitialized())
        {
            // Running applyInit twice is rejected.
            throw new IllegalStateException();
        }
        init(getName());
        ConnectionState.applyState(this);
        if (pendingSelection != null)
        {
            applySelection(pendingSelection);
            pendingSelection = null;
        }
    }

    @Override
    public DifferentialMode getGraphType()
    {
        // Until a type is set, the graph is drawn as LINE.
        return Objects.requireNonNullElse(chartType, DifferentialMode.LINE);
    }

    @Override
    public void setGraphType(DifferentialMode chartType)
    {
        this.chartType = chartType;
        repaintView();
    }

    protected TelemetryFeedView createFeedView()
    {
        return new TelemetryFeedView(this);
    }

    @Override
    public ViewPanel.ViewDataSource<SettingsSource> createDataSource()
    {
        return () -> new SettingsSource((FrontendContext) getOwner());
    }

    @Override
    protected TimelineViewSettings createSettings()
    {
        return getSettingsProvider().getTimelineSettings();
    }

    @Override
    protected ChartDataSource createTimeline()
    {
        return new BookmarkTimeline(this);
    }

    public ProbeTelemetry getFeed()
    {
        return (ProbeTelemetry) super.getTelemetryMetric();
    }

    @Override
    public boolean isTelemetryView()
    {
        return true;
    }

    public void applyTelemetryResponse(ProbeTelemetryData response)
    {
        var session = ((FrontendContext) getOwner()).getSessionInfo();
        // For example, with offset 1000 the received indices [0, 5] become [1000, 1005]. The array
        // is changed in place.
        int offset = session.getTimeOffset();
        var feed = getFeed();

        for (var probe : response.getProbeData())
        {
            if (!probe.getName().equals(getFeedOptions().getProbeName()))
            {
                continue;
            }

            // Shift the received time indices by the session's time offset
            var idx = probe.getIndices().getData();
            Arrays.setAll(idx, i -> idx[i] + offset);

            var data = probe.getData();
            // Series are paired with data columns in iterator order, so the column order must
            // match the series order.
            Iterator iter = feed.seriesIterator(false, false);
            int column = 0;
            int[] total = null;
            while (iter.hasNext())
            {
                var series = (TelemetrySeries) iter.next();
                var values = data[columnOffset + column].getData();
                if (total == null)
                {
                    // The totals array takes its length from the first series' values.
                    total = new int[values.length];
                }
                for (int i = 0; i < values.length; i++)
                {
                    // Gaps add nothing to the total. For example, [3, MIN, 4] and [1, 2, MIN] sum
                    // to [4, 2, 4].
                    if (values[i] != Integer.MIN_VALUE)
                    {
                        total[i] += values[i];
                    }
                }

                // Both calls filter by the gaps in values, so sample values and indices drop the
                // same positions and stay aligned.
                series.addSamples(mergeSamples(values, values), mergeSamples(idx, values), probe.getStartIndex());
                column++;
            }

            var totalSeries = feed.getTotalSeries();
            // Skipped when the feed has no total series or when no series was iterated.
            if (totalSeries != null && total != null)
            {
                totalSeries.addSamples(total, idx, probe.getStartIndex());
            }

            // The update event is deferred through SwingUtils.runLater, not fired inline.
            SwingUtils.runLater(feed::fireUpdate);
        }
    }

    // Keeps only the entries whose value is not the Integer.MIN_VALUE gap marker
    private int[] mergeSamples(int[] idx, int[] values)
    {
        if (!hasGaps(values))
        {
            // Without gaps the input array is returned as is, not copied.
            return idx;
        }
        var buckets = new HistogramBuckets();
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != Integer.MIN_VALUE)
            {
                buckets.add(idx[i]);
            }
        }
        // Null when every entry is a gap.
        return buckets.isEmpty() ? null : buckets.getData();
    }

    private boolean hasGaps(int[] values)
    {
        // An empty array counts as having no gaps.
        for (int v : values)
        {
            if (v == Integer.MIN_VALUE)
            {
                return true;
            }
        }
        return false;
    }

    public ProbeModel getFeedOptions()
    {
        return host.getFeedOptions();
    }

    @Override
    protected void addCliOptions(List options)
    {
        options.add(GROUP_SELECTION);
        super.addCliOptions(options);
    }

    @Override
    public void collectParameters(List parms)
    {
        // The probe parameter comes first, then whatever the host adds, then the superclass's
        // parameters.
        parms.add(new ItemDescriptor(FrontendMessages.getString("probe.parameter.label"),
                                     "probe",
                                     getFeedOptions().getName()));
        host.addExportParameters(parms);
        super.collectParameters(parms);
    }

    @Override
    protected String getCardName()
    {
        return "telemetryView";
    }

    @Override
    protected String getExportTitle()
    {
        return CoreMessages.getString("telemetry.type.probe.telemetry");
    }

    public void applyZoom()
    {
        // Tells the host the panel's zoom level and passes this view as the source.
        host.setZoomLevel(((TelemetryFeedView) getPanel()).getZoomLevel(), this);
    }

    public void setFeedSelection(ProbeTelemetry feed)
    {
        if (!isInitialized())
        {
            pendingSelection = feed;
        }
        else
        {
            applySelection(feed);
        }
    }

    protected void applySelection(ProbeTelemetry feed)
    {
        var current = getFeed();
        // Adds the new feed to the current feed, then refreshes the panel so it shows up.
        current.addFeed(feed);
        ((TelemetryFeedView) getPanel()).refreshData();
    }

    public List<ProbeTelemetry> getFeeds(GcSnapshot gcSnapshot)
    {
        return host.getTelemetryFeeds(gcSnapshot);
    }

    @Override
    public ChartSettingsHolder.IntervalMode getIntervalMode()
    {
        return ChartSettingsHolder.IntervalMode.SINGLE_INTERVAL;
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        navigator = new ChartNavigator(this);

        var telemetry = getFeed();
        // AREA mode and enabled graph actions require more than one probe and a shown total; every
        // other case falls back to LINE with the actions disabled.
        if (telemetry.getProbes().size() > 1 && telemetry.isShowTotal())
        {
            chartType = DifferentialMode.AREA;
            setActionsEnabled(true);
        }
        else
        {
            chartType = DifferentialMode.LINE;
            setActionsEnabled(false);
        }
    }

    @Override
    public ChartNavigator getNavigator()
    {
        return navigator;
    }

    @Override
    protected BookmarkPopupMenu createToolbar()
    {
        // Depends on createActions having set chartType; while it is still null, the row view is
        // built.
        if (chartType == DifferentialMode.AREA)
        {
            return new ViewModeToolbar(this);
        }
        else
        {
            return new TimelineRowView(this);
        }
    }

    @Override
    public ChartSettingsHolder<FrontendContext, ?> getSettingsHolder()
    {
        return this;
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder)
    {
        super.buildMenu(menuBuilder);
        host.addToViewMenu(menuBuilder);
    }

    @Override
    public ClearSelectionsAction getClearAction()
    {
        // A clear action from the host takes precedence; the default null falls through to the
        // inherited action.
        var action = host.getClearSelectionsAction();
        if (action != null)
        {
            return action;
        }
        return super.getClearAction();
    }

    @Override
    public MetricSeries getTelemetryMetric()
    {
        // getFeed reads super.getTelemetryMetric, so this override does not call itself.
        return getFeed();
    }

    @Override
    protected AbstractTimeRuler createRuler()
    {
        // The ruler is a new feed view built by createFeedView, which subclasses can replace.
        return createFeedView();
    }
}
