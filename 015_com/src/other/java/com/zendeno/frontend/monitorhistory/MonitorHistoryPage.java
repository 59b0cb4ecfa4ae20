/*
 * Page that lists recorded monitor events and switches between a record notice card and the table
 * card. A snapshot arriving through messageReceived refills the shared entries under the data lock
 * and refreshes the table. On the event thread it also updates a notice label with the count of
 * discarded rows. pageShown picks the card from the host's recording state. ShowInGraphAction and
 * showSelectedInGraph connect the selected row to the locking history graph, which is refreshed
 * when a profiling event for this session finds the detail graph outdated.
 */
package com.zendeno.frontend.monitorhistory;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.core.comm.messages.ClientState;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.snapshot.AbstractItemData;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ProfilerStatusBar;
import com.zendeno.frontend.dialogs.details.DetailViewBase;
import com.zendeno.frontend.dialogs.details.MonitorHistoryDetailView;
import com.zendeno.frontend.ui.pages.PageModel;
import com.zendeno.frontend.ui.pages.columns.ColumnMenu;
import com.zendeno.frontend.ui.pages.hints.ToggleHint;
import com.zendeno.frontend.views.MonitorHistoryModel;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ViewContainer;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.graph.GraphTabHelper;
import com.zendeno.frontend.monitor.RecordingThresholdPanel;
import com.zendeno.frontend.monitorhistory.action.ShowInGraphAction;
import com.zendeno.frontend.lockinggraph.LockingHistoryGraph;
import com.zendeno.frontend.lockinggraph.LockingHistoryState;
import com.zendeno.frontend.monitor.tab.MonitorsPanel;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class MonitorHistoryPage extends MonitorPageBase implements MonitorPageListener {
    /**
     * Card key of the record hint. It is compared against getCurrentCard to decide when to switch
     * to the table.
     */
    private static final String RECORD_NOTICE = "recordNotice";
    private ToggleHint<FrontendContext> recordButton;
    private ShowInGraphAction showInGraphAction;
    private MonitorHistoryDetailView historyGraph;
    private StyledLabel noticeLabel;
    private RecordingThresholdPanel controlPanel;

    /**
     * Static because it runs inside the super constructor call, before the instance exists; it
     * marks the created model as a monitor history model.
     */
    private static PageModel<FrontendContext> createHistoryModel(ViewContainer context) {
        MonitorHistoryModel historyModel = (MonitorHistoryModel) context.getModelFactory().create();
        historyModel.setMonitorHistory(true);
        return historyModel;
    }

    public MonitorHistoryPage(ViewContainer context) {
        super(context, ViewType.MONITOR_HISTORY, createHistoryModel(context));
    }

    @Override
    public DetailViewBase getDetailView() {
        // Created lazily on first request, and only when a detail view is available; otherwise
        // null is returned.
        if (this.historyGraph == null && this.isDetailViewAvailable()) {
            this.historyGraph = new MonitorHistoryDetailView((FrontendContext) this.getContext());
        }

        return this.historyGraph;
    }

    @Override
    public void messageReceived(AbstractItemData message) {
        // entries is cleared and refilled while holding the data lock, so readers of the same lock
        // never see a half-filled list.
        synchronized (this.getDataLock()) {
            this.entries.clear();
            // The cast matches getResponseClass, which asks for SnapshotHeader responses.
            SnapshotHeader data = (SnapshotHeader) message;
            data.collectItems(this.entries, false);
            // Label changes are deferred to the Swing event thread. For example, a blocked count
            // of 3 sets the styled text "{3:b} rows were discarded", with 3 in bold and a warning
            // icon. A count of 0 clears both the icon and the text.
            EventQueue.invokeLater(() -> {
                int discarded = data.getBlockedCount();
                if (discarded > 0) {
                    StyledLabelBuilder.setStyledText(this.noticeLabel, "{" + discarded + ":b} rows were discarded");
                    this.noticeLabel.setIcon(ProfilerStatusBar.WARNING_ICON);
                }
                else {
                    this.noticeLabel.setIcon(null);
                    this.noticeLabel.setText("");
                }
            });
        }

        // Called after the lock is released.
        this.updateTable();
        // The first snapshot that holds owned items moves the page from the record hint to the
        // table, but only while the hint card is still showing.
        if (((SnapshotHeader) message).hasOwnedItems() && this.getCurrentCard().equals(RECORD_NOTICE)) {
            EditorUiUtils.runLater(() -> {
                this.showCard("splitPaneEnabled");
            });
        }
    }

    @Override
    public void pageShown() {
        super.pageShown();
        ActionHost host = ((FrontendContext) this.getContext()).getActionHost();
        // Recording can be started only when monitor addresses are not used and the probe mode is
        // not asynchronous sampling.
        this.setRecordingEnabled(!this.getViewContainer().usesMonitorAddresses() && host.getProbeMode() != MethodCallRecordingType.ASYNC_SAMPLING);
        boolean recording = host.isMonitorRecording();
        // If recording is on with a restart pending, the flag is cleared and fresh data is
        // requested before the table is shown. If recording is off but data was recorded earlier,
        // the table is shown. In every other case the record hint is shown.
        if (recording && host.isRestartPending()) {
            host.clearRestartPending();
            host.requestData();
            this.updateTable();
            this.showCard("splitPaneEnabled");
        }
        else if (!recording && this.getViewContainer().getMonitorsPanel().hasRecordedData()) {
            this.showCard("splitPaneEnabled");
        }
        else {
            this.showCard(RECORD_NOTICE);
        }

        this.controlPanel.refresh();
    }

    @Override
    public void pageActivated() {
        super.pageActivated();
        // The threshold panel's listener is registered on each activation, and the detail graph is
        // activated only if it was already created.
        this.controlPanel.registerListener();
        if (this.historyGraph != null) {
            this.historyGraph.activate();
        }

    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only a "record" change to true switches to the table; every other change, including
        // "record" becoming false, goes to the base class.
        if (event.getPropertyName().equals("record") && (Boolean) event.getNewValue()) {
            this.showCard("splitPaneEnabled");
        }
        else {
            super.propertyChange(event);
        }
    }

    public ShowInGraphAction getShowInGraphAction() {
        return this.showInGraphAction;
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        // The graph action stays disabled whenever monitor addresses are in use, even when the
        // other actions are enabled.
        this.showInGraphAction.setEnabled(enabled && !this.getViewContainer().usesMonitorAddresses());
    }

    @Override
    protected void startRecording(ActionHost host) {
        // Old data is cleared before the host starts a new monitor recording.
        this.clearData();
        host.startMonitorRecording();
    }

    @Override
    protected String getConfigKey() {
        return "monitorHistory";
    }

    @Override
    protected Class<? extends ProfilingData> getResponseClass() {
        return SnapshotHeader.class;
    }

    @Override
    protected void createActions() {
        super.createActions();
        this.showInGraphAction = new ShowInGraphAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        MonitorsPanel monitorsPanel = this.getViewContainer().getMonitorsPanel();
        // Hint card that combines the monitors panel with the text about recording monitor events.
        this.recordButton = new ToggleHint<>(this, monitorsPanel, "Press", "to record monitor events");
        this.noticeLabel = new StyledLabel();
        this.controlPanel = new RecordingThresholdPanel((FrontendContext) this.getContext());
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        this.getViewContainer().getMonitorsPanel().addPropertyChangeListener(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The hint is registered as a card under RECORD_NOTICE, the key that pageShown and
        // messageReceived switch on.
        this.addCard(this.recordButton, RECORD_NOTICE);
        // Holds the discard notice on the left; "gapleft push" pushes the threshold panel to the
        // right edge. The strip is docked above the page content.
        JPanel panel = new JPanel(new MigLayout("insets 0 3 6 3", "[grow]", "[]"));
        panel.add(this.noticeLabel, "split");
        panel.add(this.controlPanel, "gapleft push");
        this.getMainPanel().add(panel, "dock north");
    }

    @Override
    public void eventReceived(ProfilingEvent event) {
        super.eventReceived(event);
        // Acts only on events for this page's session when the detail graph exists and is marked
        // outdated. It clears the flag first, then updates the locking graph and refreshes the
        // threshold panel.
        if (event.getSessionId().equals(this.getSession().getId()) && this.historyGraph != null && this.historyGraph.isOutdated()) {
            this.historyGraph.setOutdated(false);
            this.getViewContainer().updateLockingGraph();
            this.controlPanel.refresh();
        }
    }

    @Override
    protected void populateMenu(MenuBuilder builder) {
        // The monitors panel goes to the top, followed by a separator and the graph action at
        // their own priorities, and then the base entries.
        builder.add(this.getViewContainer().getMonitorsPanel(), MenuBuilder.PRIORITY_TOP);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH + 10 + 1);
        builder.add(this.showInGraphAction, MenuBuilder.PRIORITY_NORMAL + 30);
        super.populateMenu(builder);
    }

    @Override
    protected void populateLevels(LayoutLevels levels) {
        // The monitors panel and the graph action get layout levels around the base levels and a
        // separator at PRIORITY_NORMAL + 50.
        levels.add(this.getViewContainer().getMonitorsPanel(), LayoutLevels.PRIORITY_NORMAL + 50);
        super.populateLevels(levels);
        levels.addSeparator(LayoutLevels.PRIORITY_NORMAL + 50);
        levels.addAction(this.showInGraphAction, LayoutLevels.PRIORITY_NORMAL + 10);
    }

    @Override
    protected ColumnMenu createColumnMenu() {
        return new MonitorHistoryColumnMenu(this);
    }

    public void showSelectedInGraph() {
        // A selected row of -1 (no selection) does nothing. Otherwise the row's event time is
        // selected in the graph state before the graph view is shown.
        int selectedRow = this.getTable().getSelectedRow();
        if (selectedRow >= 0) {
            ViewContainer context = this.getViewContainer();
            LockingHistoryGraph graph = context.getLockingHistoryGraph();
            long eventTime = ((ProfileEvent) ((MonitorHistoryTableModel) this.getTableModel()).getRow(selectedRow)).getTime();
            ((LockingHistoryState) graph.getState()).selectTime(eventTime);
            context.showView(graph);
        }
    }

    public boolean selectRow(ProfileEvent event) {
        MonitorHistoryTableModel tableModel = (MonitorHistoryTableModel) this.getTableModel();
        // Returns false when the event is not in the model. When it is found, that single row is
        // selected and scrolled into view.
        int row = tableModel.indexOf(event);
        if (row >= 0) {
            JTable table = this.getTable();
            table.getSelectionModel().setSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected GraphTabHelper getGraphTabHelper() {
        return this.getViewContainer().getGraphTabHelper();
    }

    @Override
    public boolean isSupported(ClientState.Capabilities capabilities) {
        // The page is offered only when the client capabilities are not restricted.
        return !capabilities.isRestricted();
    }
}
