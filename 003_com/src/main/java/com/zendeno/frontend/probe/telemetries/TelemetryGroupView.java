/*
 * Shows one group of probe telemetry series as a chart inside a ProbeTelemetryPanel, and merges
 * incoming probe data into the shared TelemetryFeed. In mergeData, only data sets for this view's
 * probe are used: their times are shifted by the session time-base offset, each series takes one
 * column, points marked Integer.MIN_VALUE are dropped, and the per-index totals feed the summary
 * series. A feed supplied before the UI is ready waits in the telemetryFeed field until setUpView
 * applies it. createComponents picks stacked area or line style from the feed, and
 * createChartRenderer follows that choice. Menus, export parameters, zoom and clear-selection are
 * delegated to the owning panel.
 */
package com.zendeno.frontend.probe.telemetries;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.state.Restorable;
import com.zendeno.agent.util.ints.IntArrayList;
import com.zendeno.cli.CliOption;
import com.zendeno.config.chart.ChartConfig;
import com.zendeno.views.options.DifferentialMode;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.TelemetrySeries;
import com.zendeno.core.model.TimeRange;
import com.zendeno.core.model.telemetry.AbstractTelemetry;
import com.zendeno.core.model.telemetry.TelemetryFeed;
import com.zendeno.core.transfer.data.ProbeTelemetryData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.probe.AnalysisContext;
import com.zendeno.frontend.probe.AnalysisScope;
import com.zendeno.frontend.probe.ProbeViewRegistry;
import com.zendeno.frontend.probe.common.ProbeChartAddOn;
import com.zendeno.frontend.probe.common.telemetry.LineTelemetryRenderer;
import com.zendeno.frontend.probe.common.telemetry.TelemetryChartView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.ui.options.TelemetryViewOptions;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.view.base.panel.ChartAddOn;
import com.zendeno.frontend.view.base.panel.ChartRenderer;
import com.zendeno.frontend.view.base.panel.ParentView;
import com.zendeno.frontend.view.base.panel.ViewController;
import com.zendeno.frontend.view.base.panel.chart.AbstractTelemetryView;
import com.zendeno.frontend.view.base.panel.selection.ChartSelectionHandler;
import com.zendeno.frontend.view.base.panel.selection.ClearSelectionsAction;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class TelemetryGroupView extends AbstractTelemetryView implements Restorable, TelemetryChartView {
    /**
     * Registered by addCliOptions ahead of the inherited options.
     */
    public static final String GROUP_NAME = "telemetrygroup";
    public static final CliOption GROUP_OPTION = new CliOption(GROUP_NAME, ProbeMessages.getString("telemetry.group.selection.console"));

    private ProbeTelemetryPanel probeSource;
    /**
     * Index of this group's first column in each incoming data set; the series at iterator
     * position i reads column columnOffset + i.
     */
    private int columnOffset;
    /** should only be set if UI not available */
    private TelemetryFeed telemetryFeed;
    /**
     * Created in createComponents, so it is null before components exist.
     */
    private ChartSelectionHandler selectionHandler;
    /**
     * Null until createComponents or setChartStyle runs; getChartStyle then reports LINE.
     */
    private DifferentialMode chartStyle;

    public TelemetryGroupView(ProbeTelemetryPanel probeSource, ViewContext<FrontendSession> viewContext, String name, TelemetryFeed telemetryFeed, int columnOffset) {
        this(probeSource, viewContext, name, telemetryFeed, columnOffset, AnalysisContext.DEFAULT);
    }

    /**
     * The feed given here becomes the inherited data source; the telemetryFeed field stays null.
     */
    public TelemetryGroupView(ProbeTelemetryPanel probeSource, ViewContext<FrontendSession> viewContext, String name, TelemetryFeed telemetryFeed,
                              int columnOffset, AnalysisScope analysisContext) {
        super(viewContext, telemetryFeed, analysisContext);
        setName(name);
        this.probeSource = probeSource;
        this.columnOffset = columnOffset;
    }

    public ProbeTelemetryPanel getProbeSource() {
        return probeSource;
    }

    @Override
    protected boolean isDetachable() {
        return false;
    }

    @Override
    public void prepare() {
        // Late initialization runs before the inherited prepare step, not after it.
        initializeLate();

        super.prepare();
    }

    protected void initializeLate() {
        lateInit();
    }

    @Override
    public void setUpView() {
        // Valid only while the UI is not yet ready; a second call after setup throws.
        if (isUiReady())
            throw new IllegalStateException();

        setViewTitle(getName());

        ProbeViewRegistry.register(this);

        // Applies a feed queued by setTelemetryFeed, then clears the field so it is not applied
        // again.
        if (telemetryFeed != null) {
            applyFeed(telemetryFeed);
            telemetryFeed = null;
        }
    }

    @Override
    public DifferentialMode getChartStyle() {
        return Objects.requireNonNullElse(chartStyle, DifferentialMode.LINE);
    }

    @Override
    public void setChartStyle(DifferentialMode mode) {
        chartStyle = mode;
        // Redraws at once so the new style shows.
        updateChart();
    }

    protected TelemetryGroupController createController() {
        return new TelemetryGroupController(this);
    }

    @Override
    public ViewComponent.Factory<TelemetryViewOptions> getOptionsFactory() {
        return () -> new TelemetryViewOptions((FrontendSession) getSession());
    }

    @Override
    protected ChartConfig getChartConfig() {
        return getProfilerSettings().getTelemetryChartConfig();
    }

    @Override
    protected ChartAddOn createAddOn() {
        return new ProbeChartAddOn(this);
    }

    public TelemetryFeed getTelemetryFeed() {
        // The constructor passed a TelemetryFeed to super, so this cast holds.
        return (TelemetryFeed) super.getDataSource();
    }

    @Override
    public boolean isChartStyleTransient() {
        return true;
    }

    public void mergeData(ProbeTelemetryData probeData) {
        // Converts data-set times to the session's time base; for example, times {100, 200} with
        // offset 50 become {150, 250}.
        int offset = ((FrontendSession) getSession()).getTimeBase().getOffset();
        TelemetryFeed telemetryFeed = getTelemetryFeed();

        for (var dataSet : probeData.getEntries()) {
            // Data sets for other probes are skipped entirely.
            if (dataSet.getProbeName().equals(getProbeSettings().getProbeName())) {
                int[] timeBasis = dataSet.getTimes().toIntArray();
                Arrays.setAll(timeBasis, i -> timeBasis[i] + offset);
                IntArrayList[] dataColumns = dataSet.getColumns();

                int idx = 0;

                int[] totalData = null;

                // Iteration order fixes the column mapping: with columnOffset 3, the first series
                // reads column 3 and the second reads column 4.
                Iterator<TelemetrySeries> iterator = telemetryFeed.getSeriesIterator(false, false);
                while (iterator.hasNext()) {
                    TelemetrySeries target = iterator.next();

                    int[] increment = dataColumns[columnOffset + idx].toIntArray();

                    // The total array is sized from the first series' column, so every column is
                    // expected to have that length.
                    if (totalData == null)
                        totalData = new int[increment.length];
                    // MIN_VALUE marks a missing point and is left out of the total; increments {5,
                    // MIN, 2} and {1, 4, 3} give the total {6, 4, 5}.
                    for (int i = 0; i < increment.length; i++) {
                        if (increment[i] != Integer.MIN_VALUE)
                            totalData[i] += increment[i];
                    }

                    // The same increment array masks both values and times, so they stay
                    // index-aligned; if every point is missing, both arguments are null.
                    target.addValues(filterValid(increment, increment), filterValid(timeBasis, increment), dataSet.getUpdateMode());
                    ++idx;
                }

                // The summary receives the totals against the full, unfiltered time basis; it is
                // skipped when the feed has no series.
                TelemetrySeries summary = telemetryFeed.getSummarySeries();
                if (summary != null && totalData != null)
                    summary.addValues(totalData, timeBasis, dataSet.getUpdateMode());

                // Listeners are notified on the event thread, once for each matching data set.
                GuiHelper.runInEventThread(telemetryFeed::fireDataChanged);
            }
        }
    }

    /** drops the entries of data where masquerade holds Integer.MIN_VALUE */
    private int[] filterValid(int[] data, int[] masquerade) {
        // Without any marker, the input array itself is returned, not a copy.
        if (!hasInvalid(masquerade))
            return data;

        IntArrayList result = new IntArrayList();
        for (int i = 0; i < masquerade.length; i++) {
            if (masquerade[i] != Integer.MIN_VALUE)
                result.add(data[i]);
        }
        // For data {10, 20, 30} and mask {1, MIN, 3}, the result is {10, 30}; if every entry is
        // dropped, the result is null.
        return result.isEmpty() ? null : result.toIntArray();
    }

    private boolean hasInvalid(int[] data) {
        for (int datum : data) {
            if (datum == Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    public SessionProbeConfig getProbeSettings() {
        return probeSource.getSessionProbeConfig();
    }

    @Override
    protected void addCliOptions(List options) {
        options.add(GROUP_OPTION);

        super.addCliOptions(options);
    }

    @Override
    public void collectExportParameters(List specs) {
        // Export parameters are added in order: the probe's display name, then the panel's
        // parameters, then the inherited ones.
        specs.add(new ColumnSpec(FrontendMessages.getString("probe.parameter.label"), "probe", getProbeSettings().getDisplayName()));

        probeSource.addExportParameters(specs);

        super.collectExportParameters(specs);
    }

    @Override
    protected String getViewKey() {
        return "telemetryView";
    }

    @Override
    protected String getTelemetryTypeName() {
        return CoreMessages.getString("telemetry.type.probe.telemetry");
    }

    public void applyZoom() {
        // Pushes the controller's zoom level to the panel, passing this view as the source.
        probeSource.setZoomLevel(((TelemetryGroupController) getController()).getZoomLevel(), this);
    }

    public void setTelemetryFeed(TelemetryFeed telemetryFeed) {
        // Before the UI is ready, the feed is only stored; setUpView applies it later.
        if (!isUiReady()) {
            this.telemetryFeed = telemetryFeed;
        } else {
            applyFeed(telemetryFeed);
        }
    }

    protected void applyFeed(TelemetryFeed telemetryFeed) {
        // Copies into the existing feed object rather than replacing it, so the data source stays
        // the same instance, then refreshes the chart.
        getTelemetryFeed().applyFrom(telemetryFeed);
        ((TelemetryGroupController) getController()).refreshChart();
    }

    public List<TelemetryFeed> getTelemetryFeeds(TimeRange range) {
        return probeSource.getTelemetryFeeds(range);
    }

    @Override
    public ParentView.SelectionMode getSelectionMode() {
        return ParentView.SelectionMode.SINGLE_INTERVAL;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        selectionHandler = new ChartSelectionHandler(this);

        var feed = getTelemetryFeed();
        // Stacked area is chosen only for more than one series on a stackable feed; otherwise the
        // chart is an unstacked line.
        if (feed.getSeriesList().size() > 1 && feed.isStackable()) {
            chartStyle = DifferentialMode.AREA;
            setStacked(true);
        } else {
            chartStyle = DifferentialMode.LINE;
            setStacked(false);
        }
    }

    @Override
    protected void configureComponents() {
        super.configureComponents();

        // The legend is rebuilt after the inherited configuration has run.
        updateLegend();
    }

    @Override
    public ChartSelectionHandler getChartSelectionHandler() {
        return selectionHandler;
    }

    @Override
    protected ChartRenderer createChartRenderer() {
        // Any style other than AREA, including null, gets the line renderer.
        if (chartStyle == DifferentialMode.AREA)
            return new StackedTelemetryRenderer(this);
        else
            return new LineTelemetryRenderer(this);
    }

    @Override
    public ParentView<FrontendSession, ?> getParentView() {
        return this;
    }

    @Override
    protected void populateViewMenu(MenuBuilder menu) {
        super.populateViewMenu(menu);

        probeSource.addToViewMenu(menu);
    }

    @Override
    public ClearSelectionsAction getClearSelectionsAction() {
        // The panel's action takes priority; the inherited action is used only when the panel
        // returns null.
        ClearSelectionsAction selAction = probeSource.getClearSelectionsAction();
        if (selAction != null)
            return selAction;
        else
            return super.getClearSelectionsAction();
    }

    public void resetData() {
        TelemetryFeed telemetryFeed = getTelemetryFeed();
        // Unlike mergeData, this notifies listeners on the calling thread.
        telemetryFeed.clearData();
        telemetryFeed.fireDataChanged();
    }

    @Override
    public AbstractTelemetry getDataSource() {
        return getTelemetryFeed();
    }

    @Override
    protected ViewController newController() {
        // The controller built here is the TelemetryGroupController that applyZoom and applyFeed
        // cast getController() to.
        return createController();
    }
}
