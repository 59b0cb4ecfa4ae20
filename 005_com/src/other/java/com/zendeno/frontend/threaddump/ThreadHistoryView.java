/*
 * Telemetry view of thread history. It loads thread samples and monitor markers from each
 * GcSnapshot, uses a ThreadHistoryGraph as its chart, a ThreadHistoryFilter as its sort and filter
 * panel, and a ThreadPopupMenu for popups. Its parent, a ThreadsView, supplies the selected
 * threads for refreshThreads and the thread dump action added to the menu and toolbar. The
 * ThreadsHistoryViewSettings returned by refreshView also serve as its background and timeline
 * settings. The overloads that take ThreadData cast to ThreadRecord and delegate to the
 * ThreadRecord versions, so any model passed in must be a ThreadRecord.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.core.model.ThreadData;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.Marker;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.core.profile.ValueHolder;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.d.b.b.list.PopupMenuHandler;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.k.j.actions.TakeThreadDumpAction;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ThreadsView;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.settings3.ThreadsHistorySettings;
import com.zendeno.frontend.timeline.sorting.FilterCriterion;
import com.zendeno.frontend.timeline.sorting.SortOrderPanel;
import com.zendeno.frontend.timeline.sorting.TelemetryView;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.ThreadsHistoryViewSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;

import java.util.List;

public class ThreadHistoryView extends TelemetryView implements FeatureKeys {

    public ThreadHistoryView(ThreadsView threadsView) {
        super(threadsView);
        setViewType(ViewType.THREAD_HISTORY);
    }

    public ThreadsView removeExcluded() {
        // Casts the parent group to ThreadsView; most parent lookups in this class go through
        // here.
        return (ThreadsView) super.getParentGroup();
    }

    @Override
    protected SortOrderPanel<? extends FilterCriterion, ObjectRecord> createSortPanel() {
        return new ThreadHistoryFilter(this);
    }

    @Override
    protected List<ObjectRecord> loadItems(GcSnapshot gcSnapshot) {
        return gcSnapshot.getThreads();
    }

    @Override
    protected List<Marker> loadMarkers(GcSnapshot gcSnapshot) {
        return gcSnapshot.getMonitors();
    }

    protected ObjectRecord createThreadSample(ThreadRecord thread) {
        return new ObjectRecord(thread);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        applyBorder();
    }

    @Override
    public void updateTableLayout() {
        super.updateTableLayout();
        EventBus dataDispatcher = ((FrontendContext) getFrontend()).getEventBus();
        // Pending events are dispatched only when some exist and no dispatch is running, with the
        // wait cursor shown first. The pending events are then cleared.
        if (dataDispatcher.hasPendingEvents() && !dataDispatcher.isDispatching()) {
            showWaitCursor();
            dataDispatcher.dispatchPending();
            dataDispatcher.clearPending();
        }
    }

    public ThreadsHistoryViewSettings refreshView() {
        return getSettingsHolder().getThreadsHistorySettings();
    }

    protected ThreadPopupMenu createSummaryModel() {
        return new ThreadPopupMenu(this);
    }

    @Override
    public boolean canSearchField(String tag) {
        // Because && binds tighter than ||, "threads" and "telemetry" always qualify, while
        // "monitorHistory" qualifies only with monitor tool tips on. In every case the view must
        // also be showing.
        return (tag.equals("threads") ||
                tag.equals("telemetry") || tag.equals("monitorHistory") && refreshView().isShowMonitorToolTips()) && isShowing();
    }

    protected boolean isThreadVisible(ThreadRecord thread) {
        // Virtual threads are left out of the history; all others are shown.
        return !thread.isVirtual();
    }

    public synchronized void refreshThreads() {
        // Replaces the samples with the threads the parent currently has selected. The method is
        // synchronized, so concurrent refreshes run one at a time.
        applySamples(removeExcluded().getSelectedThreads(), true);
    }

    protected ThreadHistoryGraph createThreadGraph() {
        return new ThreadHistoryGraph(this);
    }

    @Override
    public ViewPanel.ViewDataSource<ThreadsHistorySettings> createDataSource() {
        // Each call of the returned supplier builds a new settings object for the frontend.
        return () -> new ThreadsHistorySettings((FrontendContext) getFrontend());
    }

    @Override
    protected void addToolbar(MenuBuilder menu) {
        super.addToolbar(menu);
        menu.addAction(getMonitorSource(), MenuBuilder.PRIORITY_LOW);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void addToolbarButtons(ToolBarBuilder toolBar) {
        super.addToolbarButtons(toolBar);
        toolBar.addPlainButton(getMonitorSource(), ToolBarBuilder.PRIORITY_LOW);
    }

    /**
     * The same action instance from the parent goes into both the menu and the toolbar.
     */
    private TakeThreadDumpAction getMonitorSource() {
        return removeExcluded().getThreadDumpAction();
    }

    @Override
    protected AbstractTimeRuler createGraph() {
        return createThreadGraph();
    }

    @Override
    protected boolean isThreadVisible(ThreadData model) {
        // Any ThreadData that is not a ThreadRecord throws ClassCastException here; the same holds
        // for the sample overload below.
        return isThreadVisible((ThreadRecord) model);
    }

    @Override
    public BackgroundSettings clearHover() {
        return refreshView();
    }

    @Override
    protected ValueHolder createThreadSample(ThreadData model) {
        return createThreadSample((ThreadRecord) model);
    }

    @Override
    protected PopupMenuHandler createPopupHandler() {
        return createSummaryModel();
    }

    @Override
    protected FilterPanel createFilterPanel() {
        // Returns a new ThreadHistoryFilter on each call, the same type that createSortPanel
        // builds.
        return createSortPanel();
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        return removeExcluded();
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return refreshView();
    }
}
