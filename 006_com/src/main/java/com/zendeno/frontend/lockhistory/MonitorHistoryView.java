/*
 * Monitor history table: it shows recorded contention events once recording is active. Until then
 * it shows a card with a record button. onShow decides between data and the notice. onResponse
 * copies each MonitorInfo response into rows, queues a refresh and leaves the notice card once
 * monitors arrive. The record button's "record" property switches cards. The show-in-graph action
 * jumps from the selected row to the locking history graph.
 */
package com.zendeno.frontend.lockhistory;

import javax.swing.JScrollPane;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.MonitorView;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.monitor.RecordingThresholdsPanel;
import com.zendeno.frontend.monitor.events.MonitorsRecordButton;
import com.zendeno.frontend.locking.HistoryGraphView;
import com.zendeno.frontend.locking.LockingHistoryGraph;
import com.zendeno.frontend.viewsettings.UsageTableHistorySettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.lockhistory.actions.ShowInGraphAction;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.session.ItemEvent;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.util.ConcurrentModificationException;

import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class MonitorHistoryView extends AbstractMonitorView {
    private static final String HISTORY_TABLE_KEY = "zendeno.views.monitors.usageTableHistory";
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private TextButtonPanel recordButton;
    private ShowInGraphAction historyAction;
    private UsageTableHistorySettings pageHandler;
    private RecordingThresholdsPanel statusPanel;

    /**
     * Unlike the base class helper, this one marks contention as required but leaves the
     * attach-mode restriction unchanged.
     */
    private static IconResources createAvailability(MonitorsView monitors) {
        ViewAvailability availability = (ViewAvailability) monitors.getDataSource();
        availability.setContentionRequired(true);
        return availability;
    }

    public MonitorHistoryView(MonitorsView frontend2) {
        super(frontend2, "Monitor History",createAvailability(frontend2));
    }

    @Override
    public String getPanelTitle() {
        return HISTORY_TABLE_KEY;
    }

    /**
     * Created lazily once and reused on later calls.
     */
    @Override
    public ViewSettingsDialogBase createDataModel() {
        if (pageHandler == null) {
            pageHandler = new UsageTableHistorySettings((FrontendFrame) getSession());
        }
        return pageHandler;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        // Repeats the copy until it finishes without a ConcurrentModificationException; rows is
        // cleared at the start of every attempt, so a failed pass leaves no partial data behind.
        for (boolean done=false; !done;){
            try{
                rows.clear();
                ((MonitorInfo)event.getResponse()).collectInto(rows,false);
                done=true;
            }catch (ConcurrentModificationException e){
                // the response is still being filled, try again
            }
        }
        refreshLater();
        // Leaves the record notice only when the response actually holds monitors, and only if
        // that notice is the card currently shown.
        if (((MonitorInfo)event.getResponse()).getMonitorList().size()>0){
            if (getCurrentCard().equals(RECORD_NOTICE_KEY)){
                FrontendUtil.invokeSafely(new RecordNoticeRunnable(this));
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        ProfilingSessionController control = ((FrontendFrame) getSession()).getSessionControl();
        // Owning-thread details are hidden when the agent interface is JVMPI and shown otherwise.
        setDetailsVisible(control.getAgentInterface()!= AgentInterface.JVMPI);
        // With the default action on and a probe attached, pending data is flushed and the table
        // refreshed; otherwise the record notice card is shown.
        if (control.getDefaultAction() && control.isProbeAttached()){
            control.requestClassList();
            control.flushPendingData();
            refreshLater();
        }else{
            setCurrentCard(RECORD_NOTICE_KEY);
        }
        statusPanel.refresh();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A "record" change to true reveals the table card; any other change, including recording
        // switched off, goes to the superclass.
        if (evt.getPropertyName().equals("record") &&
                ((Boolean) evt.getNewValue()).booleanValue()){
            setCurrentCard("splitPaneEnabled");
        }else{
            super.propertyChange(evt);
        }
    }

    public ShowInGraphAction getHistoryAction() {
        return historyAction;
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        // Keeps the show-in-graph action's enabled state in step with the other actions;
        // historyAction is created in onInit.
        historyAction.setEnabled(enabled);
    }

    @Override
    protected void applyFilter(ProfilingSessionController control) {
        getRowFilter().resetSilently();
        control.requestMonitorUsageHistory();
    }

    @Override
    protected String getHistoryKey() {
        return "monitorHistory";
    }

    @Override
    protected Class getEntityClass() {
        return MonitorInfo.class;
    }

    @Override
    public String getDefaultFileName() {
        return "MonitorUsageHistory";
    }

    @Override
    protected void onInit() {
        super.onInit();
        historyAction = new ShowInGraphAction(this);
    }

    @Override
    protected void createCards() {
        super.createCards();
        MonitorsRecordButton recordAction = getMonitorFrontend().getRecordButton();
        // Notice card text reads around the frontend's shared record button.
        recordButton = new TextButtonPanel(this, recordAction,"Press", "to record monitor events");
        statusPanel = new RecordingThresholdsPanel((FrontendFrame) getSession());
    }

    @Override
    protected void installListeners(JTable table, JScrollPane scrollPane) {
        super.installListeners(table, scrollPane);
        getMonitorFrontend().getRecordButton().addPropertyChangeListener(this);
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();

        // The record notice becomes an extra card, and the recording status panel is docked to the
        // top of the detail panel, aligned right.
        addCard(recordButton,RECORD_NOTICE_KEY);
        JPanel panel = new JPanel(new MigLayout("insets 0 3 6 3","[grow]","[]"));
        panel.add(statusPanel,"align right");
        getDetailPanel().add(panel,"dock north");
    }

    public MonitorView getMonitorView() {
        return ((FrontendFrame) getSession()).getSession2().getMonitorView();
    }

    @Override
    public void onItemAdded(ItemEvent event) {
        super.onItemAdded(event);
        // Reacts only when the added item's name equals the monitor view's key.
        if (event.getName().equals(getMonitorView().getKey())) {
            getMonitorFrontend().onRecordingChange();
            statusPanel.refresh();
        }
    }

    @Override
    protected void populateMenu(MenuBuilder menu) {
        menu.addAction(getMonitorFrontend().getRecordButton(), MenuBuilder.PRIORITY_FIRST);
        // The separator sits at one priority step above PRIORITY_HIGH, between the record button
        // and the rest.
        menu.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_HIGH.intValue()+1));
        menu.addAction(historyAction, MenuBuilder.PRIORITY_NORMAL);
        super.populateMenu(menu);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder builder) {
        builder.addAction(getMonitorFrontend().getRecordButton(), ButtonBarBuilder.PRIORITY_HIGH);
        super.configureToolbar(builder);
        // The glue separates the record button and inherited actions from the history action that
        // follows.
        builder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
        builder.addAction(historyAction,ButtonBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new HistoryTableDescriptor(this);
    }

    /**
     * Does nothing without a selected row; otherwise the graph selects the event at the record's
     * time, and the graph view is then added to the frontend.
     */
    public void openSelectedMonitor() {
        int selected=getTable().getSelectedRow();
        if (selected<0)return;
        MonitorsView frontend = getMonitorFrontend();
        HistoryGraphView view = frontend.getMonitorPanel();
        LockingHistoryTableModel model = (LockingHistoryTableModel) getDataModel();
        MonitorRecord entry = (MonitorRecord) model.getRow(selected);
        long zoom = entry.getTime();
        ((LockingHistoryGraph)view.getModel()).selectEvent(zoom);
        frontend.addSectionItem(view);
    }

    /**
     * Selects and scrolls to the given record; returns false and leaves the selection alone when
     * the record is not in the table model.
     */
    public boolean selectRow(MonitorRecord entry) {
        LockingHistoryTableModel model = (LockingHistoryTableModel) getDataModel();
        int rowIndex = model.indexOf(entry);
        if (rowIndex>=0){
            JTable table = getTable();
            table.getSelectionModel().setSelectionInterval(rowIndex,rowIndex);

            Rectangle cellRect = table.getCellRect(rowIndex, 0, true);
            table.scrollRectToVisible(cellRect);
            return true;
        }else{
            return false;
        }
    }

    @Override
    protected FreezeViewAction getRowStatistics() {
        return getMonitorFrontend().getSecondFreezeAction();
    }

    @Override
    public ViewBase getActiveNode() {
        return getMonitorView();
    }
}
