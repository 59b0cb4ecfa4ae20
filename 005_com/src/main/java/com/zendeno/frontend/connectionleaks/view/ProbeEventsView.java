/*
 * Top-level events view of a probe. It holds the recorded ProbeEvent list, caps its size, saves
 * and restores it through snapshots, and hosts a histogram tab per ProbeEventKind beside the
 * events table. setupComponents chooses the tabs from the probe definition and builds the selector
 * bar, which layoutContent shows only when at least one tab exists. Each tab builds its
 * LeakDetailView on first use, sets it up and refreshes it. Later data changes from new probe
 * data, a reset, an update or a snapshot restore refresh only tabs that have already been built.
 * Control-object probes also get a CPU hot spots action in the menu, the toolbar and the event
 * table's context menu.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.LazyComponent;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.nodes.IconEntry;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.welneria.framework.util.Lambdas;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.ProbeType;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.MetaData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.charts.timeline.ProbeTimelineView;
import com.zendeno.frontend.d.display.ImageFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.base.grid.TableToolbar;
import com.zendeno.frontend.ui.base.grid.filter.FilterSelector;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.view.common.events.EventIcons;
import com.zendeno.frontend.events.EventsViewSelectorBar;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.view.probes.events.actions.CpuHotSpotsAction;
import com.zendeno.frontend.view.probes.events.actions.ProbeEventsRecordingAction;
import com.zendeno.frontend.eventtable.columns.ControlObjectIdColumn;
import com.zendeno.view.settings.ProbeEventsSettings;
import com.zendeno.view.settings.ViewSettings;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class ProbeEventsView extends ProbeViewBase {
    public static final String NAME = "ProbeEvents";
    /**
     * Set only in createActions for control-object views and null otherwise; the menu, toolbar,
     * enabling and EventsToolbarSupport code all check it for null.
     */
    private CpuHotSpotsAction cpuHotSpotsView;
    private EventsViewSelectorBar tabs;
    /**
     * Insertion ordered, so tabs appear as added: duration before throughput. It is created in
     * setupComponents, which must run before any method that reads it.
     */
    private Map<ProbeEventKind, EventTab> tabsByType;

    /**
     * A tab whose LeakDetailView is built lazily by the factory, plus the title used for its
     * selector bar entry.
     */
    public static class EventTab extends LazyComponent<LeakDetailView> {
        private final String title;

        public EventTab(String title, Lambdas.Factory<LeakDetailView> provider) {
            super(provider);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public ProbeEventsView(GcTabContainer container) {
        super(container, ProbeMessages.getString("events.view.title"));
    }

    @Override
    public ViewPanel.ViewDataSource<ProbeTimelineView> createDataSource() {
        // Only timed probes get a timeline data source; untimed probes get null.
        if (!getSetupData().getProbeDef().isUntimed()) {
            return () -> new ProbeTimelineView((FrontendContext)getApplicationContext(), getSetupData());
        } else {
            return null;
        }
    }

    public EventTab getTab(ProbeEventKind kind) {
        // Returns null for a kind whose tab was never added, for example THROUGHPUT on a
        // non-throughput probe.
        return tabsByType.get(kind);
    }

    public ProbeEventsSettings getEventsStore() {
        return getEventBus().getProbeEventsSettings();
    }

    @Override
    protected CommonNamedRecordingAction createRecordingAction() {
        return new ProbeEventsRecordingAction(this);
    }

    @Override
    protected boolean isRecording(ProbeSnapshot.ProbeRecording recording) {
        return recording.isEventRecording();
    }

    @Override
    protected boolean hasRecorded(ProbeSnapshot.ProbeRecording recording) {
        return recording.hasRecordedEvents();
    }

    @Override
    protected void setEventRecording(boolean on) {
        getProbeContext().getRecordingModel().setRecordEvents(on);
    }

    @Override
    protected String getRecordHintSuffix() {
        return ProbeMessages.getString("press.record.events.suffix");
    }

    @Override
    protected void addProbeData(ProbeSetupData setupData) {
        // Trimming, appending and the count update run together under the view lock.
        synchronized (getLock()) {
            // Trimming happens before the new batch is added. With a cap of 1000, a list of 900
            // plus a batch of 200 therefore ends at 1100 and is trimmed on the next call.
            trimEvents();
            getEventList().addAll(setupData.getProbes());
            updateEventCount(setupData.getTimestamp());
            if (isViewVisible()) {
                // The nested invokeLater places the refresh behind the events queued now and any
                // events they queue; tabs are refreshed this way only while the view is visible.
                EventQueue.invokeLater(() -> EventQueue.invokeLater(this::refreshTabs));
            }
        }
    }

    @Override
    protected void resetData() {
        super.resetData();
        // Base data is reset first, so built tabs redraw from the emptied data.
        refreshTabs();
    }

    private void refreshTabs() {
        for (LazyComponent<LeakDetailView> tab : tabsByType.values()) {
            refreshTab(tab);
        }
    }

    private void refreshTab(LazyComponent<LeakDetailView> tab) {
        // ifInitialized skips tabs never opened; those pick up current data when first built.
        SwingUtils.runLater(() -> tab.ifInitialized(LeakDetailView::refresh));
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        // Created fresh here before the tabs are added.
        tabsByType = new LinkedHashMap<>();

        FrontendProbeMetaData probeConfig = getSetupData().getProbeDef();

        if (!probeConfig.isUntimed()) {
            addTab(ProbeEventKind.DURATION);
        }
        if (probeConfig.getEventMetaData().getProbeType() == ProbeType.THROUGHPUT) {
            addTab(ProbeEventKind.THROUGHPUT);
        }

        // Raw node list: the root node first, then one histogram IconEntry per tab in map order.
        List nodes = new ArrayList<>();
        nodes.add(getRootNode());
        for (EventTab tab : tabsByType.values()) {
            nodes.add(new IconEntry(tab.getTitle(), EventIcons.HISTOGRAM, LeakDetailView.class, tab));
        }

        tabs = new EventsViewSelectorBar(nodes);
    }

    private void addTab(ProbeEventKind kind) {
        // The factory runs only on first access. onInitialize then sets up the new detail view and
        // queues a refresh, so a freshly built tab shows the current events.
        EventTab tab = new EventTab(kind.getHistogramTitle(), () -> new LeakDetailView(this, kind));
        tab.onInitialize(detail -> {
            detail.setupView();
            EventQueue.invokeLater(() -> refreshTab(tab));
        });
        tabsByType.put(kind, tab);
    }

    @Override
    public void disposeView() {
        super.disposeView();

        for (EventTab tab : tabsByType.values()) {
            // Only tabs that were actually built are disposed.
            tab.ifInitialized(ImageFilterPanel::disposeView);
        }
    }

    @Override
    protected void layoutContent(JPanel viewBox) {
        // A probe that is untimed and not a throughput probe has no tabs and keeps the plain base
        // layout; otherwise the selector bar is laid out with the root node selected.
        if (tabsByType.isEmpty()) {
            super.layoutContent(viewBox);
        } else {
            tabs.layoutIn(viewBox);
            tabs.select((Node2)getRootNode());
        }
    }

    public CpuHotSpotsAction getCpuHotSpotsView() {
        return cpuHotSpotsView;
    }

    protected EventColumnSource createEventColumnSource() {
        return new EventColumnSource(this);
    }

    @Override
    public void updateView() {
        super.updateView();
        refreshTabs();
    }

    protected EventsDetailView createEventsDetailView() {
        return new EventsDetailView(this, getSetupData());
    }

    @Override
    public void saveToSnapshot(GcSnapshot gcSnapshot) {
        MetaData metaData = getMetaData(gcSnapshot);
        // A copy of the list is stored, so later changes to the live list leave the snapshot's
        // events as they were.
        metaData.setEvents(new ArrayList<ProbeEvent>(getEventList()));
        metaData.setEventCount(getEventCount());
    }

    @Override
    protected void restoreFromSnapshot(GcSnapshot gc) {
        super.restoreFromSnapshot(gc);

        // The section content must be an EventsDetailView; the restore holds that table's own
        // lock.
        EventsDetailView eventsDetailView = (EventsDetailView)getSectionView().getContent();

        synchronized (eventsDetailView.getTableLock()) {
            MetaData metaData = getMetaData(gc);
            List<ProbeEvent> events = metaData.getEvents();
            // A snapshot without events leaves the list unchanged, but the event count is still
            // set from the metadata.
            if (events != null) {
                getEventList().addAll(events);
            }
            updateEventCount(metaData.getEventCount());
        }

        refreshTabs();
    }

    @Override
    protected void createActions() {
        super.createActions();

        // Only control-object views get the CPU hot spots action.
        if (getSetupData().getProbeDef().isControlObjectView())
            cpuHotSpotsView = new CpuHotSpotsAction(this);
    }

    @Override
    public boolean isEventView() {
        return true;
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder) {
        super.configureMenu(menuBuilder);
        if (cpuHotSpotsView != null) {
            // The view menu adds the action at low priority, while the event table's context menu
            // uses the lowest priority.
            menuBuilder.addAction(cpuHotSpotsView, MenuBuilder.PRIORITY_LOW);
            menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
        }
    }

    @Override
    protected void configureToolBar(ToolBarBuilder toolBarBuilder) {
        super.configureToolBar(toolBarBuilder);
        if (cpuHotSpotsView != null) {
            toolBarBuilder.addPlainButton(cpuHotSpotsView, ToolBarBuilder.PRIORITY_MEDIUM);
        }
    }

    @Override
    protected void setActionsEnabled(boolean enable) {
        super.setActionsEnabled(enable);
        if (cpuHotSpotsView != null) {
            cpuHotSpotsView.setEnabled(enable);
        }
    }

    protected EventsToolbarSupport createEventsToolbar() {
        return new EventsToolbarSupport(this);
    }

    private void trimEvents() {
        // Probes with uncapped events are never trimmed.
        if (getSetupData().getProbeDef().isUncappedEvents())
            return;
        List<ProbeEvent> list = getEventList();
        // Trimming starts only when the size strictly exceeds the maximum event count.
        if (list.size() > ((FrontendContext) getApplicationContext()).getMaxEventCount()) {
            // Other events sort before those of type 1 and 2, each group by start time, so the oldest of them are dropped first
            list.sort(new Comparator() {
                public int compareEvents(ProbeEvent first, ProbeEvent second) {
                    int key1 = sortKey(first.getType());
                    int key2 = sortKey(second.getType());
                    if (key1 != key2) {
                        // Keys are only 0, 1 or 2, so the difference cannot overflow.
                        return key1 - key2;
                    }
                    return Long.compare(first.getStartTime(), second.getStartTime());
                }

                private int sortKey(int i) {
                    // Types 1 and 2 keep their own key and every other type maps to 0, so they
                    // sort first.
                    if (i == 1 || i == 2)
                        return i;
                    else
                        return 0;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareEvents((ProbeEvent) o1, (ProbeEvent) o2);
                }
            });
            // Half the capped size is dropped from the front of the sorted list. With a maximum of
            // 1000 and 1001 events, i = min(1000, 1001) / 2 = 500. The count is set to 501 and the
            // first 500 events are removed.
            int i = Math.min(((FrontendContext) getApplicationContext()).getMaxEventCount(), list.size()) / 2;
            updateEventCount(list.size() - i);
            list.subList(0, i).clear();
        }
    }

    public void selectRows(int[] rows) {
        // The section content must be an EventsDetailView, and the filter selector an
        // EventColumnSource, as createFilterSelector supplies.
        EventsDetailView detailView = (EventsDetailView)getSectionView().getContent();
        ColumnBase column = detailView.getColumn(ControlObjectIdColumn.class);
        ((EventColumnSource)getFilterSelector()).filterColumn(column, rows);
    }

    public void filterToSelectedRows() {
        int[] selectedRows = getTreeTable().getSelectedRows();
        if (selectedRows.length > 0) {
            // Each selected row must be an EventRow. Control object ids are deduplicated and
            // sorted, so rows with ids 7, 3 and 7 yield [3, 7]. With no selection nothing is
            // filtered.
            int[] ids = Arrays.stream(selectedRows)
                              .map(i -> ((EventRow)getTreeTable().getRowAt(i)).getRowValue().getControlObjectId())
                              .distinct()
                              .sorted()
                              .toArray();
            getProbeContext().filterControlObjects(ids);
        }
    }

    @Override
    public String getViewId() {
        return NAME;
    }

    @Override
    protected String getDataType() {
        return "events";
    }

    @Override
    protected boolean hasData(SnapshotReader.ProbeRecordedState state) {
        return !state.isEmpty();
    }

    @Override
    public void setFilter(Filter filter) {
        // The view is created first, so the base class has its components when the filter is set.
        ensureViewCreated();
        super.setFilter(filter);
    }

    public void warnIfNoEventRecording() {
        // The warning appears only while the events tab is not selected. doInBackground waits 100
        // ms off the event thread, and done then shows the balloon on the event thread.
        if (!isEventsTabSelected()) {
            new SwingWorker<Object,Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    Thread.sleep(100);
                    return null;
                }

                @Override
                protected void done() {
                    // The message is wrapped in an HTML div 500 pixels wide and anchored to the
                    // view container's component.
                    BalloonTooltip.create(
                    SwingUtils.htmlDivWithWidth(
                        500,
                        ProbeMessages.text(
                            "external.filter.no.event.recording",
                            "If you record events, setting a filter from another probe view " +
                            "will restrict the displayed events to those that match the selected filter." +
                            "<br/><br/>" +
                            "Currently, only cumulative data and <b>no single events have been recorded</b>."
                        )
                    ),
                    getViewContainer().getComponent(), 18, 0, -1);
                }
            }.execute();
        }
    }

    public boolean isEventsTabSelected() {
        ensureViewCreated();
        // The view is created first, so the current mode and the events mode can be read and
        // compared.
        return getCurrentMode().equals(getEventsMode());
    }

    @Override
    protected LeakListTable createListTable() {
        // Each factory call builds a new EventsToolbarSupport, so the list table, selection filter
        // menu and table toolbar are separate instances.
        return createEventsToolbar();
    }

    @Override
    public ViewSettings getViewSettings() {
        return getEventsStore();
    }

    @Override
    protected SelectionFilterMenu createSelectionFilterMenu() {
        return createEventsToolbar();
    }

    @Override
    protected FilterSelector createFilterSelector() {
        return createEventColumnSource();
    }

    @Override
    protected TableToolbar createTableToolbar() {
        return createEventsToolbar();
    }

    @Override
    protected SortableTableModel2 createTableModel() {
        // The table model is an EventsDetailView built on this view's setup data.
        return createEventsDetailView();
    }
}
