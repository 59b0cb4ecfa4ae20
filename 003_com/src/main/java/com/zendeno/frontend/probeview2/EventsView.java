/*
 * Shows a probe's recorded events in a bounded, sorted table together with lazily created hot
 * spot, time line and per-column histogram tabs. A full load (loadEvents) hands fetchEvents and
 * applyEvents to an EventsLoader: the fetch reads every event of the agent's data through one
 * filter, feeding the table list, column totals, aggregates and hot spots; the apply stores the
 * results and posts the table and tab updates to the event dispatch thread. reloadData instead
 * appends events read from the last loaded eventData after the boundary event kept in probeData.
 * eventCount, fullLoad and probeData together decide in needsReload whether a refresh fetches
 * again or only reapplies the filter. Export reuses the same filter to stream events from
 * eventData.
 */
package com.zendeno.frontend.probeview2;

import com.welneria.framework.functional.factories.Factory;
import com.welneria.framework.gui.ExportProgress;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.bars.SidebarBuilder;
import com.welneria.framework.gui.notices.NoticePopup;
import com.welneria.framework.gui.panels.TreePanel;
import com.welneria.framework.gui.tabs.LazyComponent;
import com.welneria.framework.gui.tabs.LazyTab;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.BoundedList;
import com.welneria.framework.util.CancelCheck;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.util.Counter;
import com.zendeno.config.views.EventsViewOptions;
import com.zendeno.config.views.ViewOptions;
import com.zendeno.core.comm.DumpRequestType;
import com.zendeno.core.comm.progress.ProgressListener;
import com.zendeno.core.comm.requests.ProbeEventDataRequest;
import com.zendeno.core.comm.responses.ProbeDataStatus;
import com.zendeno.core.comm.responses.ProbeEventData;
import com.zendeno.core.comm.responses.ProbeRecordingStatus;
import com.zendeno.core.snapshots.Snapshot;
import com.zendeno.frontend.AttachController;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.heapwalker.ProbeEventsDialog;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.view.columns.DetailModel;
import com.zendeno.frontend.grid.view.columns.RowExporter;
import com.zendeno.frontend.grid.view.columns.TableModel;
import com.zendeno.frontend.grid.view.columns.models.EventTreeModel;
import com.zendeno.frontend.grid.view.columns.models.RowModel;
import com.zendeno.frontend.grid.view.columns.models.SettingsModel;
import com.zendeno.frontend.grid.view.columns.models.filters.FilterSetting;
import com.zendeno.frontend.grid.view.panels.Refreshable;
import com.zendeno.frontend.views.analysis.actions.ViewActions;
import com.zendeno.frontend.views.analysis.histograms.AggregateData;
import com.zendeno.frontend.views.analysis.histograms.ColumnView;
import com.zendeno.frontend.views.analysis.histograms.EventsTabs;
import com.zendeno.frontend.views.analysis.histograms.HistogramIcons;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.views.probes.common.ColumnCalculator;
import com.zendeno.frontend.views.probes.common.EventCallbacks;
import com.zendeno.frontend.columns.ControlObjectColumn;
import com.zendeno.frontend.views.probes.events.columns.EventColumn;
import com.zendeno.frontend.views.probes.events.controls.ControlObjectPanel;
import com.zendeno.frontend.views.probes.events.controls.EventsActions;
import com.zendeno.frontend.views.probes.events.hotspots.HotSpotCollector;
import com.zendeno.frontend.hotspots.view.HotSpotsTab;
import com.zendeno.frontend.views.probes.icons.hotspots.HotSpotsIcons;
import com.zendeno.frontend.views.probes.icons.timeline.TimeLineIcons;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jdom2.output.XMLOutputter;

/**
 * The events view of a probe with the event table and the hot spot, time line and histogram tabs.
 */
public class EventsView extends AbstractEventsView {

    /**
     * The id of this view type.
     */
    public static final String PROBE_EVENTS = "ProbeEvents";
    /**
     * Upper bound on the events kept in the table. It can be overridden by the zendeno.maxEvents
     * system property and defaults to 4000.
     */
    public static final int MAX_EVENTS = Integer.getInteger("zendeno.maxEvents", 4000);

    /**
     * Only created in initialize for control-object views; every use checks it for null.
     */
    private ControlObjectPanel controlPanel;

    private EventsTabs tabs;

    /**
     * Runs each fetch and apply pair; created in setupComponents and cancelled by clearEvents.
     */
    private EventsLoader loader;

    /**
     * One histogram tab per calculated column, in column order.
     */
    private Map<EventColumn,EventsTab> columnTabs;
    private LazyTab<HotSpotsTab> hotSpots;
    private LazyTab<RecordedEventsPanel> timeLine;

    /**
     * Boundary event of the last bounded load; seeds the next append load and makes the table
     * report a control object.
     */
    private ProbeEvent probeData;

    /**
     * Event data of the last load.
     */
    private ProbeEventData eventData;

    /**
     * Count of filtered events of type 1 or 2 from the last full load, shown in the total tooltip.
     */
    private Object totalValue;

    private AggregateData aggregateData;
    /**
     * Per-column views from the aggregator of the last full load; null until one has been applied.
     */
    private Map<EventColumn, ColumnView> columnData;

    // the number of events read
    private int eventCount;

    /**
     * Set while a re-sort reloads everything that was already read, so needsReload stays false
     * until applyEvents clears it.
     */
    private boolean fullLoad;

    /**
     * Increments after each event load.
     */
    private int loadGeneration;

    public EventsView(ProbeViewContainer eventsContainer) {
        super(eventsContainer, ProbeMessages.getString("events.view.title"));
    }

    public ProbeEvent getProbeData() {
        return probeData;
    }

    public ProbeEventData getEventData() {
        return eventData;
    }


    @Override
    protected void onRefresh2() {
        reloadData();
    }

    @Override
    public ViewComponent.DetailProvider<ProbeEventsDialog> createDetailProvider() {
        // Untimed probes get no detail dialog, so null is returned for them.
        if (!getProbeState().getProbeHandle().isUntimed())
            return () -> new ProbeEventsDialog((FrontendSession)getSession(), getProbeState());
        else
            return null;
    }

    /**
     * Returns the histogram tab for a calculated column.
     */
    public EventsTab getTab(EventColumn column) {
        return columnTabs.get(column);
    }

    public EventsViewOptions getOptions() {
        return getViewSettings().getEventsViewOptions();
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        // A reload marks the filter model as pending first; otherwise the already loaded filter
        // data is filtered again without fetching.
        if (needsReload()) {
            ((FilterModel)getFilterModel()).setReloadPending(true);
            loadEvents(true);
        } else if (eventData != null) {
            // rerun the filtering with the new filter data
            FilterModel f = (FilterModel)getFilterModel();
            f.setReloadPending(false);
            f.applyFilter(eventData.getFilterData());
        }
    }

    /**
     * Return true if the events view should be reloaded.
     */
    private boolean needsReload() {
        // Example with MAX_EVENTS 4000: fullLoad false and eventCount 3999 gives true; eventCount
        // 4000 with rows in the table gives false, unless the table is empty and no filter columns
        // are set. fullLoad true always gives false.
        return !fullLoad && ((((EventsTable)getTable()).getRowCount() == 0 && getColumns().isEmpty()) || eventCount < MAX_EVENTS);
    }

    @Override
    public void sortOrderChanged(boolean sortHaveChanged) {
        super.sortOrderChanged(sortHaveChanged);

        // A changed sort order needs a full fetch, since the bounded list keeps the first
        // MAX_EVENTS events in the comparator's order.
        if (sortHaveChanged)
            loadEvents(false);
    }

    /**
     * Reloads all events.
     */
    public void loadEvents(boolean clearEvents) {
        // The old boundary is dropped, so the new load starts without a starting boundary.
        probeData = null;

        // For a re-sort, the rows are cleared here; with clearEvents true the clearing is left to
        // the loader, which gets the flag below.
        if (!clearEvents) {
            // When all events were already read, fullLoad keeps refreshData from starting another
            // load while the rows are empty.
            if (!needsReload())
                fullLoad = true;

            ((EventsTable)getTable()).resetRows();
            getTableView().clear();
        }

        loader.load(this::fetchEvents, this::applyEvents, true, clearEvents);
    }

    /**
     * Fetches and aggregates all events.
     */
    private EventsLoader.LoadResult fetchEvents(ProgressListener listener, CancelCheck cancelCheck) {
        EventsTable table = (EventsTable)getTable();

        // set up the event fetching chain...
        Predicate<ProbeEvent> filter = createFilter();

        // Only columns with CALCULATE summary mode are totalled, using the same filter as the
        // table.
        ColumnCalculator calculator = new ColumnCalculator<>(table.getColumnDefinitions().stream().filter(column -> column.getSummaryMode() == ColumnDefinition.SummaryMode.CALCULATE).toList(), filter);

        List columns = getColumns();
        List filters = ((FilterModel)getFilterModel()).getFilterBar().getMatchers();
        EventCollector collector = new EventCollector(columns, filters, this);
        EventAggregator aggregator = new EventAggregator(getCalculateColumns(), columns, filters);

        // Keeps at most MAX_EVENTS events ordered by the table's row comparator, with no starting
        // boundary.
        BoundedList events = new BoundedList<>(table.getRowComparator(), null, MAX_EVENTS);

        ProbeEventData data = fetchEventData();
        // A null result means there is no connection to the agent; nothing else is changed.
        if (data == null)
            return null;

        // The total count comes from the agent data before any filtering.
        getDataModel().setTotalCount(data.getTotalCount());

        // prepare the hot spots
        HotSpotCollector hotSpotCollector = hotSpots.getComponent().mapOrDefault(HotSpotCollector.EMPTY, HotSpotsTab::createCollector);

        // count counts every event read, filtered or not; visibleCount only the filtered events of
        // type 1 or 2.
        Counter count = new Counter();
        Counter visibleCount = new Counter();
        try {
            // One pass over the data feeds the table list, the calculator, the collector, the
            // aggregator and the hot spots.
            data.readEvents(listener,
                    cancelCheck,
                    new EventCallbacks(
                            event -> {
                                if (filter.test(event))
                                    events.add(event);
                            },
                            calculator,
                            collector,
                            aggregator,
                            hotSpotCollector,
                            event -> {
                                count.increment();
                                if (filter.test(event)) {
                                    if (event.getType() == 2 || event.getType() == 1)
                                        visibleCount.increment();
                                }
                            }
                    ));
        } catch(IOException ex) {
            // Wrapped unchecked because this fetch function declares no checked exceptions.
            throw new RuntimeException(ex);
        }

        // Kept so that reloadData can append from where this load stopped.
        probeData = (ProbeEvent)events.getBoundary();

        // The unfiltered count drives needsReload: below MAX_EVENTS a refresh fetches again.
        eventCount = count.value;
        totalValue = visibleCount.value;

        AggregateData aggregateData = collector.getAggregateData();

        return new EventsLoader.LoadResult(events, calculator, data, aggregateData, aggregator.getColumnViews(), hotSpotCollector);
    }

    private List<EventColumn> getCalculateColumns() {
        // Same selection as the calculator in fetchEvents, cast to EventColumn for the histogram
        // tabs.
        return ((EventsTable)getTable()).getColumnDefinitions().stream().filter(column -> column.getSummaryMode() == ColumnDefinition.SummaryMode.CALCULATE).map(column -> (EventColumn)column).toList();
    }

    /**
     * Add all loaded data to the grid.
     */
    private void applyEvents(EventsLoader.LoadResult loadedData) {
        // Ends a re-sort load so needsReload evaluates normally again.
        fullLoad = false;
        // Only full loads increment it; appended loads in appendEvents leave it unchanged.
        loadGeneration++;

        List events = getEvents();
        // A full load replaces the whole list; appendEvents adds to it instead.
        events.clear();
        events.addAll(loadedData.getEvents().getEntries());

        ColumnCalculator calculator = loadedData.getCalculator();
        // The calculator is finished before its total is read for the table's total row.
        calculator.finish(true);
        ((EventsTable)getTable()).setTotal(calculator.getTotal());

        eventData = loadedData.getEventData();
        aggregateData = loadedData.getAggregateData();
        columnData = loadedData.getColumnViews();

        // When the agent reports a reset, clearEvents also cancels the loader, zeroes eventCount
        // and the column totals and marks a reload pending.
        if (eventData.isReset())
            clearEvents();

        ((FilterModel)getFilterModel()).setFilterInfo(eventData.getFilterInfo());
        ((FilterModel)getFilterModel()).setBusy(false);

        // All component updates are posted to the event dispatch thread, and only tabs already
        // created are refreshed.
        EventQueue.invokeLater(() -> {
            updateTable();

            timeLine.getComponent().ifCreated(RecordedEventsPanel::refreshSelection);
            hotSpots.getComponent().ifCreated(tab -> tab.showHotSpots(loadedData.getHotSpots()));

            for (EventsTab t : columnTabs.values()) {
                refreshTab(t);
            }
        });
    }

    private ProbeEventData fetchEventData() {
        FrontendSession session = (FrontendSession)getSession();
        AttachController attach = session.getAttachController();

        // Without a live connection the fetch returns null and fetchEvents gives up.
        if (!attach.isConnected())
            return null;

        // Synchronous request for the event data of this probe's id.
        return attach.getConnection().executeSync(DumpRequestType.GET_PROBE_EVENT_DATA, new ProbeEventDataRequest(getProbeState().getId()), ProbeEventData.class);
    }

    /**
     * Returns a filter combining the filter settings and the matchers of the filter bar.
     */
    private Predicate<ProbeEvent> createFilter() {
        List columns = getColumns();
        List filters = ((FilterModel)getFilterModel()).getFilterBar().getMatchers();
        // The column and filter-bar lists are read once when the filter is built, so later filter
        // changes need a new filter.
        return event -> EventTreeModel.matchesEvent(event, columns, null)
                && EventFilters.matchesFilter(event, filters);
    }


    public void reloadData() {
        // Needs a previous full load, because the fetch reads from eventData.
        loader.load(this::appendEventsFetch, this::appendEvents, true);
    }

    private EventsLoader.LoadResult appendEventsFetch(ProgressListener listener, CancelCheck cancelCheck) {
        EventsTable table = (EventsTable)getTable();

        // Seeded with the boundary of the previous load, so the bounded list continues from that
        // event.
        BoundedList events = new BoundedList<>(table.getRowComparator(), probeData, MAX_EVENTS);

        Predicate<ProbeEvent> filter = createFilter();

        try {
            eventData.readEvents(
                    listener,
                    cancelCheck,
                    new EventCallbacks(
                            event -> {
                                if (filter.test(event))
                                    events.add(event);
                            }
                    )
            );
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }

        // Moves the boundary forward for the next append.
        probeData = (ProbeEvent)events.getBoundary();

        // Only the events are set; the calculator, aggregates and hot spots of the last full load
        // stay as they are.
        return new EventsLoader.LoadResult(events, null, null, null, null, null);
    }

    private void appendEvents(EventsLoader.LoadResult state) {
        List events = getEvents();
        // Appends without clearing, unlike applyEvents.
        events.addAll(state.getEvents().getEntries());

        EventQueue.invokeLater(this::updateTable);
    }

    @Override
    protected ViewActions createActions() {
        return new EventsActions(this);
    }

    @Override
    protected boolean isRecordable(ProbeRecordingStatus.Entry status) {
        return status.isRecordable();
    }

    @Override
    protected boolean isVisibleEvent(ProbeRecordingStatus.Entry status) {
        return status.isVisible();
    }

    @Override
    protected void setRecordingEnabled(boolean enabled) {
        getContainer().getRecordingSettings().setRecording(enabled);
    }

    @Override
    protected String getRecordLabel() {
        return ProbeMessages.getString("press.record.events.label", new Object[]{"*"});
    }

    /**
     * Re-render the chart for the given tab.
     */
    private void refreshTab(LazyComponent<HistogramView> t) {
        // Does nothing for a histogram view that has not been created yet.
        SwingLafUtils.runOnEdt(() -> t.ifCreated(HistogramView::showHistogramData));
    }

    public AggregateData getAggregateData() {
        return aggregateData;
    }

    public ColumnView getColumnData(EventColumn column) {
        // Null before the first full load has been applied, or for a column without data.
        return columnData != null ? columnData.get(column) : null;
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        // Created before the tabs so loads can start once the view is set up.
        loader = new EventsLoader();

        hotSpots = new LazyTab<>(com.zendeno.frontend.FrontendMessages.getMessage("top.level.view.type.hot.spots"),
                HotSpotsIcons.get(), HotSpotsTab.class, () -> new HotSpotsTab(this));
        timeLine = new LazyTab<>(ProbeMessages.getString("probe.time.line.title"), TimeLineIcons.get(), RecordedEventsPanel.class, () -> new RecordedEventsPanel(this));
        // A newly created time line panel updates its notice and then refreshes its selection on
        // the event dispatch thread.
        timeLine.getComponent().onCreate(panel -> {
            panel.updateRecordNotice();
            EventQueue.invokeLater(panel::refreshSelection);
        });

        // set up a histogram tab for each calculated column
        columnTabs = new LinkedHashMap<>();
        for (EventColumn column : getCalculateColumns())
            addTab(column);

        // Tab order: tree panel, hot spots, time line, then one histogram per calculated column.
        List tabs = new ArrayList<>();
        tabs.add(getTreePanel());
        tabs.add(hotSpots);
        tabs.add(timeLine);
        for (EventsTab t : columnTabs.values())
            tabs.add(new LazyTab(t.getTitle(), HistogramIcons.TAB_ICON, HistogramView.class, t));

        this.tabs = new EventsTabs(tabs);
    }

    private void addTab(EventColumn column) {
        EventsTab t = new EventsTab(column.getTitle(), () -> new HistogramView(this, column));
        // A new histogram shows the record notice and then draws the data of the last load.
        t.onCreate(view -> {
            view.updateRecordNotice();
            EventQueue.invokeLater(() -> refreshTab(t));
        });

        columnTabs.put(column, t);
    }

    @Override
    public void refreshTabs() {
        super.refreshTabs();

        timeLine.getComponent().ifCreated(Refreshable::refreshTabs);
        // Only created histogram tabs are refreshed.
        for (EventsTab t : columnTabs.values())
            t.ifCreated(Refreshable::refreshTabs);
    }

    @Override
    protected void addTree(JPanel panel) {
        tabs.addTo(panel);
        // The tree panel is the default tab, which isSameView compares against.
        tabs.setDefaultTab((TreePanel)getTreePanel());
    }

    public ControlObjectPanel getControlObjectPanel() {
        return controlPanel;
    }

    protected FilterModel createFilterModel() {
        return new FilterModel(this);
    }

    @Override
    public void clearEvents2() {
        super.clearEvents2();
        // After clearing, the table is reset and reloaded with a full load.
        loadEvents(false);
    }

    protected EventsTable createEventsTable() {
        return new EventsTable(this, getProbeState());
    }

    @Override
    public void onSnapshot(Snapshot snapshot) {
    }

    @Override
    public void updateRecordNotice() {
        super.updateRecordNotice();

        ((FilterModel)getFilterModel()).setReloadPending(true);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The control panel exists only for control-object views; menu, sidebar and enabling all
        // check for it.
        if (getProbeState().getProbeHandle().isControlObjectView()) {
            this.controlPanel = new ControlObjectPanel(this);
        }
    }

    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);

        if (controlPanel != null) {
            menu.add(controlPanel, MenuBuilder.PRIORITY_NORMAL);
            menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected void addSidebarItems(SidebarBuilder sidebar) {
        super.addSidebarItems(sidebar);
        if (controlPanel != null)
            sidebar.add(controlPanel, SidebarBuilder.DEFAULT_POSITION);
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);

        if (controlPanel != null) {
            controlPanel.setEnabled(enabled);
        }
    }

    /**
     * Creates the data model for the table.
     */
    protected EventsDataModel createDataModel() {
        return new EventsDataModel(this);
    }

    @Override
    public boolean hasControlObjects() {
        return getProbeState().getProbeHandle().isControlObjectView();
    }

    @Override
    public String getTotalTooltip() {
        // totalValue holds visibleCount from the last full load, or 0 after clearEvents.
        return ProbeMessages.getString("events.total.name.tooltip", totalValue);
    }

    public void filterByRows(int[] rows) {
        // Finds the control-object column in the table model so the filter applies to it.
        ColumnDefinition column = ((EventsTable)getTableView().getModel()).findColumnByClass(ControlObjectColumn.class);

        ((FilterModel)getFilterModel()).filterRows(column, rows);
    }

    public void filterBySelectedRows() {
        int[] rows = getTableComponent().getSelectedRows();
        if (rows.length > 0) {
            // Maps selected table rows to the record indices of their events, removing duplicates
            // and sorting: indices 7, 2 and 7 become [2, 7].
            int[] eventRows = Arrays.stream(rows)
                    .map(r -> ((EventRow)getTableComponent().getRowAt(r)).getRecord().getIndex())
                    .distinct()
                    .sorted()
                    .toArray();

            getContainer().showEvents(eventRows);
        }
    }

    @Override
    public String getViewId() {
        return PROBE_EVENTS;
    }

    @Override
    protected String getExportPrefix() {
        return "events";
    }

    @Override
    protected void exportEvents(PrintWriter out, ExportProgress submitter) {
        // With a control object, events are streamed from eventData in batches; otherwise the base
        // export is used.
        if (((EventsTable)getTable()).hasControlObject()) {
            List<ProbeEvent> events = new ArrayList<>();

            forEachEvent(submitter, event -> {
                events.add(event);

                // write in batches of 100 events
                if (events.size() >= 100) {
                    // Batches of 100 limit how many rows each worker call builds.
                    writeBatch(events, out);
                    events.clear();
                }
            });

            // Writes the last, smaller batch.
            if (!events.isEmpty())
                writeBatch(events, out);
        } else {
            super.exportEvents(out, submitter);
        }
    }

    private void writeBatch(List<ProbeEvent> events, PrintWriter out) {
        // Rows are built on a worker thread, then written on the calling thread; empty rows are
        // skipped.
        for (List rows : SwingLafUtils.callOnWorker(() -> {
            List<List> result = new ArrayList<>();

            for (ProbeEvent event : events) {
                ArrayList row = new ArrayList<>();

                RowExporter.collectRows(event, getSpecs(), getFormatter(), 0, row);

                result.add(row);
            }

            return result;
        })) {
            if (!rows.isEmpty())
                writeRows(rows, out);
        }
    }

    /**
     * Writes events one by one if the table has a control object.
     */
    @Override
    protected void exportXml(PrintWriter out, ExportProgress submitter, XMLOutputter outputter) {
        if (((EventsTable)getTable()).hasControlObject()) {
            // A separate table whose isTotalRow is always false, so no exported event is treated
            // as a total row.
            EventsTable t = new EventsTable(this, getProbeState()) {
                @Override
                public boolean isTotalRow(int row) {
                    return false;
                }
            };
            forEachEvent(submitter, event -> {
                writeElement(createRow(event, t), "  ", out, outputter, submitter);
            });
        } else
            super.exportXml(out, submitter, outputter);
    }

    private void forEachEvent(ExportProgress submitter, Consumer<ProbeEvent> consumer) {
        Predicate<ProbeEvent> filter = createFilter();

        try {
            eventData.readEvents(
                    null,
                    submitter != null ? submitter : () -> false,
                    new EventCallbacks(
                            event -> {
                                // After cancellation, remaining events are skipped but still read
                                // by readEvents.
                                if (submitter != null && submitter.isCanceled())
                                    return;

                                if (filter.test(event)) {
                                    consumer.accept(event);
                                    // Progress steps once per exported event, not per event read.
                                    if (submitter != null)
                                        submitter.step();
                                }
                            }
                    )
            );
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Override
    protected boolean isLoadable(ProbeDataStatus.Entry entry) {
        // Only non-empty entries can be loaded.
        return !entry.isEmpty();
    }

    @Override
    protected void clearEvents() {
        super.clearEvents();

        // Cancels any running load before the counters are reset, so it cannot restore old state.
        loader.cancel();
        eventCount = 0;

        probeData = null;
        totalValue = 0;

        ((EventsTable)getTable()).setTotal((Long)null);

        ((FilterModel)getFilterModel()).setReloadPending(true);

        // reset the totals of calculated columns
        for (ColumnDefinition col : ((EventsTable)getTable()).getColumnDefinitions())
            if (col.getSummaryMode() == ColumnDefinition.SummaryMode.CALCULATE)
                col.setTotal(0L);
    }

    @Override
    public void applyFilterSetting(FilterSetting settings) {
        // Makes sure the view is set up before the base applies the filter.
        ensureInitialized();

        super.applyFilterSetting(settings);
    }

    public void showNoEventsHint() {
        // The hint is only shown when the current tab is not the default tree tab.
        if (!isSameView()) {
            new SwingWorker<Object,Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    // The 100 ms pause runs off the event dispatch thread; done() then shows the
                    // notice on it.
                    Thread.sleep(100);
                    return null;
                }

                @Override
                protected void done() {
                    NoticePopup.show(
                            SwingLafUtils.wrapHtml(500,
                                    ProbeMessages.text("external.filter.no.event.recording", "If you record events, setting a filter from another probe view will restrict the displayed events to those that match the selected filter.<br/><br/>Currently, only cumulative data and <b>no single events have been recorded</b>.")),
                            EventsView.this.getNoticeComponent().getComponent(),
                            18, 0, -1);
                }
            }.execute();
        }
    }

    public boolean isSameView() {
        ensureInitialized();

        // True when the current tab is the default tab set in addTree.
        return getCurrentTab().equals(getDefaultTab());
    }

    public void addExportParameters(List<ColumnSpec> specs, FilterSetting<ProbeEvent> selected) {
        getContainer().getRecordingSettings().addExportParameters(specs);

        // Adds an export parameter for each column filter except the one equivalent to the
        // selected filter.
        for (FilterSetting setting: getColumns())
            if (!setting.isEquivalent(selected))
                specs.add(setting.createHtmlExportParameter());
    }

    public int getLoadGeneration() {
        return loadGeneration;
    }

    @Override
    public void dispose() {
        super.dispose();

        // Disposes the loader after the base view has been disposed.
        loader.dispose();
    }

    @Override
    protected AbstractEventsDataModel createEventTreeModel() {
        // The event tree, row and table models each get a new EventsDataModel from
        // createDataModel.
        return createDataModel();
    }

    @Override
    public ViewOptions getPreferences() {
        return getOptions();
    }

    @Override
    protected RowModel createRowModel3() {
        return createDataModel();
    }

    @Override
    protected SettingsModel createSettingsModel() {
        return createFilterModel();
    }

    @Override
    protected TableModel createTableModel() {
        return createDataModel();
    }

    @Override
    protected DetailModel createDetailModel() {
        return createEventsTable();
    }

    /**
     * A lazily created histogram view with the tab title used when the tab list is built.
     */
    public static class EventsTab extends LazyComponent<HistogramView> {
        private final String title;

        public EventsTab(String title, Factory<HistogramView> factory) {
            super(factory);

            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
