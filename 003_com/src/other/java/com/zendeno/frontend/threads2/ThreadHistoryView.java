/*
 * Shows the history of the threads held by the owning ViewGroup. createModel, createDetailModel
 * and createNavigator supply its table model, detail model and navigator. The ThreadRecord-typed
 * overrides at the end cast their argument and delegate to the ThreadInfo-typed methods.
 * createRowController returns a nested instance of the same class whose parent panel is the
 * enclosing view. On activation it requests thread and monitor data, but only while the attach
 * controller is connected and not suspended. The toolbar and menu reuse the left and right thread
 * actions from the ViewGroup.
 */
package com.zendeno.frontend.threads2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.common.viewsettings.HistoryViewSettings;
import com.zendeno.common.viewsettings.ThreadHistorySettings;
import com.zendeno.common.viewsettings.ViewSettings;
import com.zendeno.core.data.ProfilerBase;
import com.zendeno.core.data.ProfilerData;
import com.zendeno.core.data.ProfilerItem;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.AttachController;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.settings.views.ThreadHistorySettingsPanel;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.ui.view.ViewTableModel;
import com.zendeno.frontend.ui.view.panel.PanelNavigator;
import com.zendeno.frontend.selectablelist.ItemRenderer;
import com.zendeno.frontend.selectablelist.ItemSource;
import com.zendeno.frontend.selectablelist.NestedListPanel;
import com.zendeno.frontend.views.TabVisibilityAware;
import com.zendeno.frontend.views.ViewGroup;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.history.AbstractHistoryView;
import com.zendeno.frontend.views.common.history.HistoryRow;
import com.zendeno.frontend.views.common.history.HistoryTableModel;
import com.zendeno.frontend.views.threads.actions.ThreadAction;

import java.util.List;

public class ThreadHistoryView extends AbstractHistoryView implements TabVisibilityAware {

    public ThreadHistoryView(ViewGroup context) {
        super(context);

        // Registers under THREAD_HISTORY with the flag false, while ThreadViewContext passes its
        // constructor's active flag.
        setViewType(ViewType.THREAD_HISTORY, false);
    }

    /**
     * Reads the owner through super.getOwnerView so that it does not recurse into the getOwnerView
     * override below, which calls back into this method.
     */
    public ViewGroup getContext() {
        return (ViewGroup) super.getOwnerView();
    }

    @Override
    protected HistoryTableModel<? extends HistoryRow, ThreadInfo> createModel() {
        // Each call returns a new model, and getRowModel calls this, so every getRowModel call
        // also yields a fresh instance.
        return new ThreadHistoryTableModel(this);
    }

    @Override
    protected List<ProfilerBase> extractThreads(ProfilerData sessionData) {
        return sessionData.getThreadEntries();
    }

    protected ProfilerBase toRow(ThreadInfo threadInfo) {
        // Wraps the thread in a new ProfilerBase on each call, so two calls never return the same
        // object.
        return new ProfilerBase(threadInfo);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // finishLayout runs only after the base layout is in place.
        finishLayout();
    }

    @Override
    public void onActivated() {
        super.onActivated();

        AttachController attachController = ((FrontendSession) getSession()).getAttachController();
        // When disconnected or suspended, nothing is requested and no loading indicator is
        // started. Unlike the thread monitor, this view also requests monitor data.
        if (attachController.isConnected() && !attachController.isSuspended()) {
            startLoading();
            attachController.requestThreadData();
            attachController.requestMonitorData();
        }
    }

    public ThreadHistorySettings getDataSource() {
        return getSettings().getThreadHistorySettings();
    }

    protected ThreadHistoryDetailModel createDetailModel() {
        return new ThreadHistoryDetailModel(this);
    }

    @Override
    protected NestedListPanel<FrontendSession, ThreadHistoryNavigator, ProfilerBase, HistoryRow> createRowController() {
        // Nested copy of this view that delegates to the enclosing view as its parent panel
        return new ThreadHistoryView(getContext()) {
            @Override
            public boolean isNested() {
                return true;
            }

            @Override
            protected NestedListPanel<FrontendSession, ThreadHistoryNavigator, ProfilerBase, HistoryRow> getParentPanel() {
                // Links the nested copy back to the enclosing instance, which acts as its parent
                // panel.
                return ThreadHistoryView.this;
            }

            @Override
            public HistoryViewSettings getTreeModel() {
                return super.getDataSource();
            }

            @Override
            protected ItemSource getDetailProvider() {
                return super.createDetailModel();
            }

            @Override
            protected ItemRenderer getDetailView() {
                return super.createDetailModel();
            }

            @Override
            public ViewSettings getDataModel() {
                return super.getDataSource();
            }

            @Override
            protected ViewTableModel getRowModel() {
                return super.createModel();
            }

            @Override
            protected PanelNavigator getNavigator() {
                return super.createNavigator();
            }

            @Override
            public ViewContext getOwnerView() {
                return super.getContext();
            }
        };
    }

    @Override
    public boolean isTabVisible(String tabId) {
        // && binds tighter than ||, so showsMonitorHistory gates only "monitorHistory", and
        // isShowing then gates all three ids; for example, "telemetry" gives false while the view
        // is not showing.
        return (tabId.equals("threads")
            || tabId.equals("telemetry")
            || tabId.equals("monitorHistory") && getDataSource().showsMonitorHistory())
        && isShowing();
    }

    protected boolean isActiveRow(ThreadInfo row) {
        // Rows that are marked as filtered count as inactive.
        return !row.isFiltered();
    }

    public synchronized void refreshThreads() {
        // Synchronized, so concurrent refreshes run one at a time on this view's lock; it passes
        // the ViewGroup's current threads with the flag true.
        setThreads(getContext().getThreads(), true);
    }

    protected ThreadHistoryNavigator createNavigator() {
        return new ThreadHistoryNavigator(this);
    }

    @Override
    public ViewComponent.Factory<ThreadHistorySettingsPanel> createViewFactory() {
        // Each factory call builds a new settings panel for the current session.
        return () -> new ThreadHistorySettingsPanel((FrontendSession) getSession());
    }

    @Override
    protected void addToolbarItems(ToolBarBuilder toolbar) {
        super.addToolbarItems(toolbar);

        // Both actions come from the ViewGroup through the same accessors that the thread monitor
        // view uses for its toolbar.
        toolbar.addAction(getLeftThreadTable(), ToolBarBuilder.PRIORITY_NORMAL);
        toolbar.addAction(getRightThreadTable(), ToolBarBuilder.PRIORITY_NORMAL);
        toolbar.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void restoreLayout(MenuBuilder layout) {
        super.restoreLayout(layout);

        // The menu gets the same two actions that addToolbarItems puts on the toolbar.
        layout.addItem(getLeftThreadTable(), MenuBuilder.PRIORITY_NORMAL);
        layout.addItem(getRightThreadTable(), MenuBuilder.PRIORITY_NORMAL);
    }

    private ThreadAction getLeftThreadTable() {
        return getContext().getLeftThreadAction();
    }

    private ThreadAction getRightThreadTable() {
        return getContext().getRightThreadAction();
    }

    @Override
    protected boolean isFilterable() {
        return true;
    }

    // Accessors required by the base classes, delegating to the typed implementations above
    @Override
    protected boolean isActiveRow(ThreadRecord record) {
        // Throws ClassCastException if a record that is not a ThreadInfo reaches this method.
        return isActiveRow((ThreadInfo) record);
    }

    @Override
    public HistoryViewSettings getTreeModel() {
        return getDataSource();
    }

    @Override
    protected ProfilerItem toRow(ThreadRecord record) {
        // Same cast as above; the result is a new ProfilerBase built by the ThreadInfo overload.
        return toRow((ThreadInfo) record);
    }

    @Override
    protected ItemSource getDetailProvider() {
        // getDetailProvider and getDetailView each build a separate ThreadHistoryDetailModel per
        // call rather than sharing one.
        return createDetailModel();
    }

    @Override
    protected ItemRenderer getDetailView() {
        return createDetailModel();
    }

    @Override
    public ViewSettings getDataModel() {
        return getDataSource();
    }

    @Override
    protected ViewTableModel getRowModel() {
        return createModel();
    }

    @Override
    protected PanelNavigator getNavigator() {
        return createNavigator();
    }

    @Override
    public ViewContext getOwnerView() {
        return getContext();
    }
}
