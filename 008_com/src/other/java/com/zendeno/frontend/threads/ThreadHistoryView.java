/*
 * The thread history list panel. Its rows are ThreadStatistics built from ThreadRecord values, and
 * fetchRows takes them from AnalysisSettings.getHistoryRows. The filter panel, model, popup menu
 * and settings dialog come from factory methods that the FilteredListPanel base calls. refresh
 * asks the session for new data only while a live connection is open and no snapshot is loading.
 * The menu and the toolbar both add the same action, taken from the parent ThreadsView.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.view.settings.ThreadsHistorySettings;
import com.zendeno.model.FilterSettings;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.ThreadStatistics;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.settings.ChartSettingsDialog;
import com.zendeno.frontend.views.settings.ThreadsHistorySettingsDialog;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.timing.FilteredListPanel;
import com.zendeno.frontend.timing.VisibilityFilter;
import com.zendeno.frontend.filter.FilterPanel;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;
import com.sylanex.base.widgets.menus.ToolbarLayout;

import java.util.List;

public class ThreadHistoryView extends FilteredListPanel<ThreadRecord, ThreadStatistics, ThreadHistoryModel>
        implements QuickSearchHandler {

    private static final String HISTORY_VIEW_ID = "zendeno.views.threads.history";
    /**
     * Fallback returned by getDisplayMode when the main window has no filter settings, so callers
     * never get null.
     */
    private static final ThreadsHistorySettings EMPTY_SETTINGS = new ThreadsHistorySettings();

    public ThreadHistoryView(ThreadsView parentView) {
        super(parentView);
        setTitle("Thread History");
    }

    @Override
    protected FilterPanel<? extends VisibilityFilter> createFilter() {
        return new ThreadHistoryFilterPanel(this);
    }

    @Override
    protected List<ThreadStatistics> fetchRows(AnalysisSettings settings) {
        return settings.getHistoryRows();
    }

    @Override
    protected ThreadStatistics createRow(ThreadRecord record) {
        return new ThreadStatistics(record);
    }

    @Override
    protected ThreadStatistics rowOf(Object selectedValue) {
        return (ThreadStatistics) selectedValue;
    }

    @Override
    public String getViewId() {
        return HISTORY_VIEW_ID;
    }

    @Override
    public String getExportName() {
        return "ThreadHistory";
    }

    @Override
    public void refresh() {
        super.refresh();

        SessionController sessionController = getMainWindow().getSessionController();
        // Data is requested only while connected and not while a snapshot is loading. In every
        // other case the refresh only runs the base class's handling.
        if (sessionController.isConnected() && !sessionController.isLoadingSnapshot()) {
            requestData();
            // Thread descriptions are requested right after the history data.
            sessionController.requestThreadDescriptions();
        }
    }

    @Override
    public ThreadsHistorySettings getDisplayMode() {
        FilterSettings settings = getMainWindow().getFilterSettings();
        return settings == null ? EMPTY_SETTINGS : settings.getHistorySettings();
    }

    @Override
    protected ThreadHistoryMenu createPopupMenu() {
        return new ThreadHistoryMenu(this);
    }

    @Override
    public boolean isValidView(String id) {
        // && binds tighter than ||, so the monitor tooltip setting applies only to
        // "monitorHistory". "threads" and "telemetry" always qualify. Every case also requires the
        // view to be showing. id must not be null, since equals is called on it.
        return (id.equals("threads") ||
                id.equals("telemetry") ||
                id.equals("monitorHistory") && getDisplayMode().isMonitorToolTips()
        ) && isShowing();
    }

    /**
     * Synchronized on this view. It applies the parent ThreadsView's monitors again, with the flag
     * set to true.
     */
    public synchronized void refreshHistory() {
        ThreadsView threadsView = (ThreadsView) getParentView();
        applyChanges(threadsView.getMonitors(), true);
    }

    @Override
    protected ThreadHistoryModel createModel() {
        return new ThreadHistoryModel(this);
    }

    @Override
    protected ChartSettingsDialog createSettingsDialog() {
        return new ThreadsHistorySettingsDialog(getMainWindow());
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);

        // The separator follows the action at the same priority.
        builder.addAction(getHistoryActions(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void buildToolbar(ToolbarLayout layout) {
        super.buildToolbar(layout);

        layout.addAction(getHistoryActions(), ToolbarLayout.GROUP_TOOLBAR);
    }

    /**
     * The action comes from the parent's getStatsModel. The cast relies on the parent view being
     * the ThreadsView that the constructor received.
     */
    private TakeThreadDumpAction getHistoryActions() {
        ThreadsView threadsView = (ThreadsView) getParentView();
        return threadsView.getStatsModel();
    }
}
