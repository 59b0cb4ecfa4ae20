/*
 * Table view of the monitor history. It switches the session's table model into history mode,
 * fills its entries from MonitorHistoryReply payloads, and shows a record-notice card while
 * recording is off or no history exists. ShowInGraphAction and MonitorHistoryPopupHandler let the
 * user jump from the selected row to the locking history graph. selectEntry serves the reverse
 * jump from LockingGraphPopup.
 */
package com.zendeno.frontend.monitors.history;

import com.zendeno.core.comm.message.ResponseMessage;
import com.zendeno.core.comm.payload.BaseResponse;
import com.zendeno.core.comm.payload.MonitorHistoryReply;
import com.zendeno.core.monitor.MonitorEvent;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilingSettings;
import com.zendeno.frontend.Recordable;
import com.zendeno.frontend.monitor.MonitorDataModel;
import com.zendeno.frontend.monitor.MonitorSession;
import com.zendeno.frontend.monitor.views.MonitorStatusPanel;
import com.zendeno.frontend.history.LockHistoryGraph;
import com.zendeno.frontend.history.LockingHistoryGraphView;
import com.zendeno.frontend.monitor.views.recording.RecordingSetting;
import com.zendeno.frontend.monitors.history.actions.ShowInGraphAction;
import com.zendeno.frontend.profile.ProfileEvent;
import com.zendeno.frontend.profile.settings.MonitorProfileSetting;
import com.zendeno.frontend.toolbar.filter.FilterState;
import com.zendeno.frontend.toolbar.filter.HistoryToolbar;
import com.zendeno.frontend.view.common.DataModel;
import com.zendeno.frontend.view.common.notice.RecordNotice;
import com.zendeno.frontend.view.common.popup.PopupHandler;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ConcurrentModificationException;

import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class MonitorHistoryView extends MonitorTableView {

    /**
     * Key of the record notice card.
     */
    private static final String recordNoticeKey = "recordNotice";

    /**
     * ID for this view
     */
    private final static String historyViewId = "zendeno.views.monitors.usageTableHistory";

    /**
     * Button that controls whether data should be recorded.
     */
    private RecordNotice<Recordable> recordButton;

    /**
     * Menu and toolbar action for showing the selected event in the locking
     * history graph.
     */
    private ShowInGraphAction showInGraphAction;

    /**
     * Returned by getFilterState; it stays null if canCreateToolbar was false in createComponents.
     */
    private HistoryToolbar historyToolbar;

    private MonitorStatusPanel statusPanel;

    /**
     * Create the table model for the monitor history view.
     *
     * @param session the session
     */
    private static DataModel<Recordable> createHistoryModel(MonitorSession session){
        // The model is cast and switched to history mode before the parent constructor receives
        // it. The helper is static because it runs inside the super call, before the instance
        // exists.
        MonitorDataModel model = (MonitorDataModel)session.getTableModelSource().getModel();
        model.setHistoryMode(true);
        return model;
    }

    public MonitorHistoryView(MonitorSession session) {
        super(session,createHistoryModel(session));
    }

    @Override
    public String getViewId() {
        return historyViewId;
    }

    @Override
    public FilterState getFilterState() {
        return historyToolbar;
    }

    public void onData(ResponseMessage response) {
        boolean success = false;
        do {
            try {
                // The list is cleared on every attempt, so a retry never builds on a partial copy.
                // The loop repeats only on ConcurrentModificationException; any other exception
                // leaves it.
                entries.clear();
                ((MonitorHistoryReply) response.getPayload()).fillEntries(entries,false);
                success = true;
            } catch(ConcurrentModificationException ex){
                // the entries changed while copying, try again
            }
        } while(!success);
        // The rows refresh whatever the reply size. The first non-empty reply while the notice is
        // up switches to the split-pane card on the event thread.
        refreshRows();
        if (((MonitorHistoryReply)response.getPayload()).getEntries().size() > 0 &&
            getCurrentNotice().equals(recordNoticeKey)) {
            FrontendApplication.runOnEventThread(new Runnable() {
                public void run() {
                    showCard("splitPaneEnabled");
                }
            });
        }
    }

    @Override
    public void updateData() {
        super.updateData();
        ProfilingSettings s = getSession().getProfilingSettings();
        setRecordEnabled(!s.isMonitorRecordingLocked());
        // With recording off or no history, only the notice card is shown. Otherwise the monitor
        // history is updated and then committed before the rows refresh. The status panel updates
        // in both cases.
        if(!s.isMonitorRecordingActive() || !s.hasMonitorHistory()){
            showCard(recordNoticeKey);
        } else {
            s.updateMonitorHistory();
            s.commitMonitorHistory();
            refreshRows();
        }
        statusPanel.updateStatus();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Record turning on shows the split-pane card without clearing entries, unlike
        // LockingHistoryGraphView. A null new value would fail on unboxing.
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue())
            showCard("splitPaneEnabled");
        else
            super.propertyChange(evt);
    }

    public ShowInGraphAction getShowInGraphAction() {
        return showInGraphAction;
    }

    @Override
    protected void setViewEnabled(boolean b) {
        super.setViewEnabled(b);
        // The show-in-graph action follows the view's enabled state, overriding the disabled state
        // set in its constructor.
        showInGraphAction.setEnabled(b);
    }

    @Override
    protected void applySettings(ProfilingSettings settings) {
        initSettings();
        settings.requestMonitorHistory();
    }

    @Override
    protected String getKey() {
        return "monitorHistory";
    }

    @Override
    protected Class<? extends BaseResponse> getResponseType() {
        return MonitorHistoryReply.class;
    }

    @Override
    protected String getTitle() {
        return "Monitor History";
    }

    @Override
    public String getRecorderName() {
        return "MonitorUsageHistory";
    }

    @Override
    protected void initActions() {
        super.initActions();
        showInGraphAction = new ShowInGraphAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The notice and status panel are built here and placed by layoutComponents, so this
        // method must run first.
        RecordingSetting s = getHistorySession().getSettings();

        recordButton = new RecordNotice<Recordable>(this, s, "Press", "to record monitor events");
        statusPanel = new MonitorStatusPanel(getSession());
        if(canCreateToolbar())
            historyToolbar = new HistoryToolbar(getSession());
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        getHistorySession().getSettings().addPropertyChangeListener(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        addCard(recordButton, recordNoticeKey);
        // The status panel sits right-aligned in a one-column MigLayout row along the bottom edge.
        JPanel c = new JPanel(new MigLayout("insets 3", "[grow]", "[]"));
        c.add(statusPanel,"align right");
        getPanel().add(c, BorderLayout.SOUTH);
    }

    @Override
    public MonitorProfileSetting getEventFilter() {
        return getSession().getProfile().getMonitorSetting();
    }

    @Override
    public void onProfileEvent(ProfileEvent event) {
        super.onProfileEvent(event);
        // The parent sees every event first. Only changes to the monitor setting returned by
        // getEventFilter then refresh the monitor data and the status panel.
        if (event.getSettingId().equals(getEventFilter().getId())) {
            getHistorySession().refreshMonitorData();
            statusPanel.updateStatus();
        }
    }

    @Override
    public MonitorSession getHistorySession() {
        return (MonitorSession) super.getHistorySession();
    }

    @Override
    protected void bindPrimary(com.A.A.B.K.E tm) {
        // This view's bindings come before the parent's, the reverse of LockingHistoryGraphView.
        tm.M(getHistorySession().getSettings(), com.A.A.B.K.E.D);
        tm.H(com.A.A.B.K.E.D);
        tm.M(showInGraphAction, com.A.A.B.K.E.I);
        super.bindPrimary(tm);
    }

    @Override
    protected void bindSecondary(com.A.A.B.K.A tm) {
        tm.M(getHistorySession().getSettings(), com.A.A.B.K.A.F);
        tm.L(com.A.A.B.K.A.F);
        tm.M(showInGraphAction, com.A.A.B.K.A.M);
        super.bindSecondary(tm);
    }

    @Override
    protected PopupHandler createPopupHandler() {
        return new MonitorHistoryPopupHandler(this);
    }

    public void showSelectedInGraph() {
        // Does nothing without a selected row. Otherwise the row's event id is passed to
        // selectTime on the session's graph, and then the session shows that graph page.
        int row = getTable().getSelectedRow();
        if (row < 0) return;
        MonitorSession hs = getHistorySession();
        LockingHistoryGraphView m = hs.getHistoryGraphView();
        long eventId = getTableModel().getRow(row).getEventId();
        LockHistoryGraph view = m.getGraph();
        view.selectTime(eventId);
        hs.showView(m);
    }

    public boolean selectEntry(MonitorEvent search) {
        // A negative index returns false, which makes LockingGraphPopup show its warning.
        // Otherwise the row is selected on its own and scrolled into view.
        int index = getTableModel().indexOf(search);
        if (index < 0) return false;
        JTable table = getTable();
        table.getSelectionModel().setSelectionInterval(index, index);
        table.scrollRectToVisible(table.getCellRect(index, 0, true));
        return true;
    }

}
