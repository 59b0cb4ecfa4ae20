/*
 * Shows thread state over time as a history graph whose content view is a ThreadHistoryHoverGraph.
 * Records come from the progress monitor, and raw entities are wrapped as ThreadRecord. One
 * history options object serves as options, graph options and thresholds. On first activation of a
 * live session the view requests both thread data and thread history. It listens for thread,
 * telemetry and, with monitor tooltips on, monitor history updates, which feed the graph's hover
 * popups.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.menu.MenuContributor;
import com.welneria.framework.gui.menu.ToolBarContributor;
import com.zendeno.backend.options.ButtonPanelBase;
import com.zendeno.backend.options.GraphOptions;
import com.zendeno.backend.options.MonitorThresholds;
import com.zendeno.core.events.HistoryEntity;
import com.zendeno.core.events.ThreadInfo2;
import com.zendeno.core.records.HistoryRecord;
import com.zendeno.core.records.ProfileRecord;
import com.zendeno.core.records.ProgressMonitor;
import com.zendeno.core.records.ThreadRecord;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.FilterBar;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.bookmark.ContentView;
import com.zendeno.frontend.bookmark.ItemPopupMenu;
import com.zendeno.frontend.monitor.settings.SettingsPageBase;
import com.zendeno.frontend.monitor.settings.ThreadHistorySettingsPage;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.UpdateListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;
import com.zendeno.frontend.views.toolbar.history.HistoryFilterAction;
import com.zendeno.frontend.views.toolbar.history.HistoryView;

import java.util.List;

public class ThreadHistoryView extends HistoryView implements UpdateListener {

    public ThreadHistoryView(ThreadsView model) {
        super(model);
        setViewType(ViewType.THREAD_HISTORY);
    }

    public ThreadsView getHistoryModel() {
        return (ThreadsView)super.getParentView();
    }

    @Override
    protected FilterBar<? extends HistoryFilterAction> createFilterBar() {
        return new ThreadStateFilterAction(this);
    }

    @Override
    protected List<ThreadRecord> getRecords(ProgressMonitor progressMonitor) {
        return progressMonitor.getThreadRecords();
    }

    protected ThreadRecord createThreadRecord(ThreadInfo2 threadInfo) {
        return new ThreadRecord(threadInfo);
    }

    public ThreadRecord toThreadRecord(Object object) {
        return (ThreadRecord)object;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.revalidateView();
    }

    @Override
    public void activate() {
        super.activate();
        ProfilingSession session = ((MainWindow)this.getParentFrame()).getSession();
        // Both requests depend on the thread-data flag, so history is requested only when thread
        // data has not been requested yet.
        if (session.isLiveSession() && !session.isThreadDataRequested()) {
            this.showProgress();
            session.requestThreadData();
            session.requestThreadHistory();
        }
    }

    /**
     * getGraphOptions and getThresholds return this same object, so settings changed here affect
     * drawing and thresholds alike.
     */
    public ButtonPanelBase getOptions() {
        return this.getSettings().getHistoryOptions();
    }

    protected ThreadHistoryPopupMenu createRowRenderer() {
        return new ThreadHistoryPopupMenu(this);
    }

    @Override
    public boolean isInterestedIn(String type) {
        // && binds tighter than ||, so monitorHistory counts only while monitor tooltips are on,
        // and any of the three types also needs the view to be showing.
        return (type.equals("threads") || type.equals("telemetry") || type.equals("monitorHistory") && this.getOptions().isMonitorTooltipsEnabled()) && this.isShowing();
    }

    synchronized public void refreshThreads() {
        // Reloads the graph from the parent threads view's current thread set.
        this.setData(this.getHistoryModel().getThreads(), true);
    }

    protected ThreadHistoryHoverGraph createHoverGraph() {
        return new ThreadHistoryHoverGraph(this);
    }

    @Override
    protected SettingsPageBase createSettingsPage() {
        return new ThreadHistorySettingsPage((MainWindow)this.getParentFrame());
    }

    @Override
    protected void addToolBarActions(ToolBarContributor toolBar) {
        super.addToolBarActions(toolBar);
        toolBar.add(this.getHeaderLegend(), ToolBarContributor.VIEW_SPECIFIC);
        toolBar.addSeparator(ToolBarContributor.VIEW_SPECIFIC);
    }

    @Override
    protected void addMenuActions(MenuContributor menu) {
        super.addMenuActions(menu);
        menu.addItem(this.getHeaderLegend(), MenuContributor.VIEW_SPECIFIC);
    }

    private TakeThreadDumpAction getHeaderLegend() {
        return this.getHistoryModel().getThreadDumpAction();
    }

    @Override
    public GraphOptions getGraphOptions() {
        return this.getOptions();
    }

    @Override
    protected HistoryRecord createRecord(HistoryEntity entity) {
        // The entity is cast to ThreadInfo2, so any other entity type fails with a
        // ClassCastException.
        return this.createThreadRecord((ThreadInfo2)entity);
    }

    @Override
    protected ItemPopupMenu createPopupMenu() {
        return this.createRowRenderer();
    }

    @Override
    public ProfileRecord toRecord(Object object) {
        return this.toThreadRecord(object);
    }

    @Override
    public MonitorThresholds getThresholds() {
        return this.getOptions();
    }

    @Override
    protected ContentView createContentView() {
        return this.createHoverGraph();
    }

    @Override
    public SectionViewFilterPanel getParentView() {
        // The parent section view is the threads view that also supplies the thread set and the
        // thread dump action.
        return this.getHistoryModel();
    }
}
