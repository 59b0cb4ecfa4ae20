/*
 * Contention view for the recorded monitor history. Each MonitorUsageHistory response is copied
 * into the shared rows and shown through restoreSelection. Until entries arrive or recording
 * starts, a card prompting the user to record is shown instead of the table. The view adds an
 * action that opens the selected monitor in the parent view's chart panel, reads its frozen state
 * from the parent's left chart, and requests a new history through runRecordAction when the base
 * view updates.
 */
package com.zendeno.frontend.monitor2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.MonitorUsageHistory;
import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.export.TableRowSource;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.common.views.table.TablePopupMenu;
import com.zendeno.frontend.views.settings.DataSource2;
import com.zendeno.frontend.export.sources.TableDataSource;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.ViewAvailabilityPolicy;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.frontend.views.monitors.HistoryToolbar;
import com.zendeno.frontend.monitor.HeapPanel;
import com.zendeno.frontend.monitors.actions.ShowInLockingGraphAction;
import com.zendeno.frontend.views.monitors.record.MonitorPanel;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.view.settings.MonitorHistorySettings;
import com.sylanex.widgets.common.menu.ToolbarLayout;

import java.beans.PropertyChangeEvent;
import java.util.ConcurrentModificationException;

import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class MonitorList extends ContentionView {

    private static final String USAGE_TABLE_KEY = "zendeno.views.monitors.usageTableHistory";

    /**
     * Card name for the record prompt; onEvent and propertyChange leave it by showing the
     * "splitPaneEnabled" card.
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private EmptyPanel<MainWindow> recordNoticePanel;
    private ShowInLockingGraphAction historyPanel;
    private TableDataSource chart;
    private HistoryToolbar historyToolbar;

    /**
     * Sets only the contention-view requirement and leaves the local-attach-only flag untouched,
     * unlike the base class provider.
     */
    private static TableRowSource<MainWindow> createHistoryProvider(MonitorsView monitorsView) {
        ViewAvailabilityPolicy policy = (ViewAvailabilityPolicy) monitorsView.getPolicyFactory().createPolicy();
        policy.setContentionViewsRequired(true);
        return policy;
    }

    public MonitorList(MonitorsView monitorsView) {
        super(monitorsView, createHistoryProvider(monitorsView));
    }

    @Override
    public String getPreferencesKey() {
        return USAGE_TABLE_KEY;
    }

    @Override
    public DataSource2 getExportSource() {
        if(isExportRequested()) {
            chart = new TableDataSource(getMainWindow());
        }
        return chart;
    }

    @Override
    public void onEvent(Message message) {
        // retry until the entries could be copied without a concurrent modification
        boolean success = false;
        do {
            try {
                // Clearing inside the loop discards any partial copy left by a failed attempt.
                rows.clear();
                ((MonitorUsageHistory) message.getResponse()).copyEntries(rows, false);
                success = true;
            } catch(ConcurrentModificationException cme) {
            }
        } while(!success);
        restoreSelection();
        // The prompt card is replaced only when the response has entries and the prompt is the
        // visible card; the switch runs on the event thread.
        if(((MonitorUsageHistory) message.getResponse()).getMonitorEntries().size() > 0
                && getVisibleCard().equals(RECORD_NOTICE_KEY)) {
            GuiHelper.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    MonitorList.this.showCard("splitPaneEnabled");
                }
            });
        }
    }

    @Override
    public void sessionStarted() {
        super.sessionStarted();
        SessionController sessionController = getMainWindow().getSessionController();
        // The owning-thread column and stack are shown for every profiling interface except JVMPI.
        setFilterVisible(sessionController.getProfilingInterface() != AgentInterface.JVMPI);
        // When a snapshot is loading with a pending selection, the class list is requested and
        // pending work is flushed before the rows are reloaded. Any other session starts on the
        // record prompt instead.
        if(sessionController.isLoadingSnapshot() && sessionController.hasPendingSelection()) {
            sessionController.requestClassList();
            sessionController.flushPending();
            restoreSelection();
        } else {
            showCard(RECORD_NOTICE_KEY);
        }
        historyToolbar.updateState();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A "record" event whose new value is true leaves the prompt card; every other event,
        // including record turning false, goes to the base handler.
        if(evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
            showCard("splitPaneEnabled");
        } else {
            super.propertyChange(evt);
        }
    }

    public ShowInLockingGraphAction getHistoryPanel() {
        return historyPanel;
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        historyPanel.setEnabled(enabled);
    }

    @Override
    protected void runRecordAction(SessionController sessionController) {
        startRequest();
        sessionController.requestMonitorUsageHistory();
    }

    @Override
    protected String getTabKey() {
        return "monitorHistory";
    }

    @Override
    protected Class<? extends CommResult> getMessageType() {
        return MonitorUsageHistory.class;
    }

    @Override
    protected String getTitle() {
        return "Monitor History";
    }

    @Override
    public String getHelpTopic() {
        return "MonitorUsageHistory";
    }

    @Override
    protected void createActions() {
        super.createActions();
        historyPanel = new ShowInLockingGraphAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        MonitorPanel monitorPanel = getParentView().getMonitorPanel();
        recordNoticePanel = new EmptyPanel<MainWindow>(this, monitorPanel, "Press", "to record monitor events");
        historyToolbar = new HistoryToolbar(getMainWindow());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Lets propertyChange react to the monitor panel's "record" property.
        getParentView().getMonitorPanel().addPropertyChangeListener(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard(recordNoticePanel, RECORD_NOTICE_KEY);
        JPanel panel = new JPanel(new MigLayout("insets 0 3 6 3", "[grow]", "[]"));
        // The history toolbar is docked right-aligned at the top of the detail panel, above the
        // stack traces.
        panel.add(historyToolbar, "align right");
        getDetailPanel().add(panel, "dock north");
    }

    @Override
    public MonitorHistorySettings getViewSettings() {
        return getMainWindow().getSettings2().getMonitorHistorySettings();
    }

    @Override
    public void settingsChanged(SnapshotEvent e) {
        super.settingsChanged(e);
        // Only a change to this view's own settings key refreshes the parent view and the history
        // toolbar.
        if(e.getKey().equals(getViewSettings().getClassName())) {
            getParentView().onRefresh();
            historyToolbar.updateState();
        }
    }

    @Override
    protected void fillPopupMenu(MenuBuilder menuBuilder) {
        // Added before the base entries. The separator sits at PRIORITY_NORMAL + 51, one above the
        // 50 that ContentionView uses for the data source action.
        menuBuilder.addAction(getParentView().getMonitorPanel(), MenuBuilder.PRIORITY_TOP + 20);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50 + 1);
        menuBuilder.addAction(historyPanel, MenuBuilder.PRIORITY_HIGH + 20);
        super.fillPopupMenu(menuBuilder);
    }

    @Override
    protected void fillToolbar(ToolbarLayout toolbarLayout) {
        // The monitor panel action is added to the recording group before the base toolbar
        // actions, and a recording-group separator follows them.
        toolbarLayout.addAction(getParentView().getMonitorPanel(), ToolbarLayout.RECORDING_GROUP);
        super.fillToolbar(toolbarLayout);
        toolbarLayout.addSeparator(ToolbarLayout.RECORDING_GROUP);
        toolbarLayout.addAction(historyPanel, ToolbarLayout.NAVIGATION_GROUP);
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        return new MonitorHistoryDetails(this);
    }

    public void openSelectedHistory() {
        // Does nothing without a selected row. Otherwise the row's monitor id is shown in the
        // chart panel's graph and the parent view switches to that panel.
        int selectedRow = getTable().getSelectedRow();
        if(selectedRow < 0) {
            return;
        }

        MonitorsView monitorsView = getParentView();

        HeapPanel chartPanel = monitorsView.getChartPanel();
        long monitorId = getModel().getRow(selectedRow).getMonitorId();
        chartPanel.getGraphPanel().showMonitor(monitorId);
        monitorsView.showPanel(chartPanel);
    }

    public boolean revealMonitor(MonitorEntry monitorEntry) {
        // indexOf searches the filtered model, so a monitor hidden by the current filters yields
        // false and the selection stays as it was.
        int row = getModel().indexOf(monitorEntry);
        if(row >= 0) {
            JTable table = getTable();
            table.getSelectionModel().setSelectionInterval(row, row);
            // The rectangle of the row's cell in column 0 is scrolled into view so the selected
            // row is visible.
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
            return true;
        }
        return false;
    }

    @Override
    protected FreezeAction getDataSource() {
        return getParentView().getLeftChart();
    }
}
