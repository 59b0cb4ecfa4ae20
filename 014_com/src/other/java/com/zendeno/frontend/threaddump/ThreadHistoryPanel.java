/*
 * Shows a timeline of per-thread state rows on top of AbstractTablePanel, supplying its row model,
 * context-menu controller, filter model and hover handler through factory overrides. refresh pulls
 * the thread set from the owning ThreadsView. As in ThreadStackPanel, onShow requests thread
 * descriptions only on a live connection with no snapshot open. Settings come from the session
 * config, or from a single shared default instance when there is no config, so getSettings never
 * returns null.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.calltree.ThreadData;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.rows.DataSet;
import com.zendeno.core.rows.Row2;
import com.zendeno.core.rows.RowBase;
import com.zendeno.core.rows.ThreadRow;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.config.viewsettings.ThreadHistoryViewSettings;
import com.zendeno.frontend.widgets.StateFilterPanel;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.ui.widgets.selection.TimelineController;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.ThreadsView;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.views2.stacktrace.timeline.AbstractTablePanel;
import com.zendeno.frontend.views2.stacktrace.timeline.TimelineEntry;
import com.zendeno.frontend.views2.threaddump.actions.ThreadActions;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.ThreadsHistorySettings;
import com.zendeno.view.TimeBasedViewSettings;

import java.util.List;

public class ThreadHistoryPanel extends AbstractTablePanel implements FeatureSupport {

    /**
     * Static, so every panel without a session config shares this one settings object.
     */
    private static final ThreadsHistorySettings DEFAULT_CONF = new ThreadsHistorySettings();

    public ThreadHistoryPanel(ThreadsView owner) {
        super(owner);
        setViewType(ViewType.THREAD_HISTORY);
    }

    @Override
    protected StateFilterPanel<? extends TimelineEntry> createRowModel() {
        return new ThreadCopyAction(this);
    }

    @Override
    protected List<ThreadRow> getRows(DataSet data) {
        return data.getThreadRows();
    }

    protected ThreadRow createRow(ThreadInfo2 thread) {
        return new ThreadRow(thread);
    }

    public ThreadRow castRow(Object obj) {
        return (ThreadRow) obj;
    }

    @Override
    protected void initContent() {
        super.initContent();
        finishInit();
    }

    @Override
    public void onShow() {
        super.onShow();

        ProfilingController controller = ((SessionFrame) getFrame()).getController();
        // Disconnected or snapshot sessions get neither a request nor a progress indicator.
        if (controller.isConnected() && !controller.isSnapshotOpen()) {
            showProgress();
            controller.requestThreadDescriptions();
        }
    }

    public ThreadsHistorySettings getSettings() {
        SessionConfig conf = ((SessionFrame) getFrame()).getSessionConf();
        // Lets callers such as isSupported and the tooltip handler dereference the settings
        // without null checks.
        if (conf == null) return DEFAULT_CONF;
        return conf.getClassLoadingView();
    }

    protected ThreadContextMenu createController() {
        return new ThreadContextMenu(this);
    }

    @Override
    public boolean isSupported(String feature) {
        // && binds tighter than ||, so the monitor-tooltip setting gates only "monitorHistory".
        // With tool tips off, "telemetry" is still supported while the panel is showing, but
        // "monitorHistory" is not.
        return (feature.equals("threads") ||
            feature.equals("telemetry") ||
            feature.equals("monitorHistory") && getSettings().isMonitorToolTips()) &&
            isShowing();
    }

    /**
     * Locks on this panel while the owner's current thread set is handed to setData.
     */
    public synchronized void refresh() {
        ThreadsView threadsView = (ThreadsView) getOwnerView();
        setData(threadsView.getThreads(), true);
    }

    protected ThreadTimelineTooltip createHoverHandler() {
        return new ThreadTimelineTooltip(this);
    }

    @Override
    protected FilterModel createFilterModel() {
        return new ThreadHistoryViewSettings((SessionFrame) getFrame());
    }

    @Override
    protected void configureMenu(MenuBuilder builder) {
        super.configureMenu(builder);
        builder.addActions(getMenuActions(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void configureToolbar(ToolBarBuilder toolbar) {
        super.configureToolbar(toolbar);
        toolbar.addActions(getMenuActions(), ToolBarBuilder.PRIORITY_NORMAL + 50);
    }

    private ThreadActions getMenuActions() {
        return ((ThreadsView) getOwnerView()).getMenu();
    }

    @Override
    public BackgroundViewSettings getSettingsProvider() {
        return getSettings();
    }

    @Override
    protected RowBase convertRow(ThreadData thread) {
        // Each incoming ThreadData is cast to ThreadInfo2, and any other type throws
        // ClassCastException.
        return createRow((ThreadInfo2) thread);
    }

    @Override
    protected TimelineController createDisplayModel() {
        return createController();
    }

    @Override
    public TimeBasedViewSettings getSettingsView() {
        return getSettings();
    }

    @Override
    public Row2 toRow(Object obj) {
        return castRow(obj);
    }

    @Override
    protected AbstractTimelinePanel createTooltipHandler() {
        return createHoverHandler();
    }
}
