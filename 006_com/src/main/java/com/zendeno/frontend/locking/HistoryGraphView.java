/*
 * Drives the locking history view: a monitor events bar above a history table, plus a
 * "recordNotice" card telling the user to press the record button. createCards builds the bar,
 * table and notice panel; layoutPanel places them in the content panel; onLayoutDone then
 * subscribes to the record button and attaches the model's buttons. The view leaves the notice for
 * the "enabled" card in two cases. One is when the record button's "record" property turns true.
 * The other is when a MonitorInfo response brings items while the notice is showing. Every
 * getModel() cast assumes the model is a LockingHistoryGraph, which createModel supplies.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.monitor.events.MonitorsRecordButton;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.frontend.viewsettings.MonitorHistorySettingsDialog;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.MonitorView;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public class HistoryGraphView extends LockingView {
    private static final String GRAPH_HISTORY_KEY = "zendeno.views.monitors.graphHistory";
    private static final String RECORD_NOTICE_KEY = "recordNotice";

    private MonitorEventsBar historyGraph;
    private TextButtonPanel recordButton;

    HistoryGraphView2 historyTable;
    private MonitorHistorySettingsDialog historyController;
    
    public HistoryGraphView(MonitorsView view) {
        super(view, false);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Only a "record" change whose new Boolean value is true is handled here; a false value or
        // any other property goes to the superclass. On true, probe state and the graph model are
        // reset before the enabled card is shown.
        if (e.getPropertyName().equals("record") && ((Boolean) e.getNewValue()).booleanValue()) {
            FrontendFrame frame = (FrontendFrame) getSession();
            frame.getSessionControl().resetProbeState();
            ((LockingHistoryGraph) getModel()).reset();
            setCurrentCard("enabled");
        } else {
            super.propertyChange(e);
        }
    }

    @Override
    public void onResponse(ResponseEvent n) {
        super.onResponse(n);
        // The superclass handles the response first. The task is posted only if items arrived and
        // the notice card is up: a response with 3 items while "recordNotice" shows switches
        // cards, while 0 items, or another card already showing, changes nothing.
        int modCount = ((MonitorInfo) n.getResponse()).getItems().size();
        if (modCount > 0 && getCurrentCard().equals(RECORD_NOTICE_KEY)) {
            FrontendUtil.invokeSafely(new EnableRecordingTask(this));
        }
    }

    public MonitorEventsBar getHistoryGraph() {
        return historyGraph;
    }

    @Override
    public String getTitle() {
        return "Locking History Graph";
    }

    @Override
    protected String getTabName() {
        return "monitorHistory";
    }

    @Override
    protected Class getMessageClass() {
        return MonitorInfo.class;
    }

    @Override
    protected void activateGraph(ProfilingSessionController controller) {
        controller.requestMonitorUsageHistory();
    }

    @Override
    public String getPanelTitle() {
        return GRAPH_HISTORY_KEY;
    }

    @Override
    public ViewSettingsDialogBase createDataModel() {
        // Created once and reused, so every later call returns the same settings dialog.
        if (historyController == null)
            historyController = new MonitorHistorySettingsDialog((FrontendFrame) getSession());
        return historyController;
    }

    @Override
    public void onClear() {
        super.onClear();
        // After the base clear, the table canvas has its zoom reset and is redrawn; the canvas
        // must be a Navigator for this cast.
        Navigator tableModel = (Navigator) historyTable.getCanvas();
        tableModel.resetZoom();
        tableModel.refreshView();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        FrontendFrame frame = (FrontendFrame) getSession();
        // The notice is shown when the session's default action is off or no probe is attached.
        // The table and thresholds are refreshed in every case.
        if (!frame.getSessionControl().getDefaultAction()
                || !frame.getSessionControl().isProbeAttached()) {
            setCurrentCard(RECORD_NOTICE_KEY);
        }
        historyTable.refreshHistory();
        historyGraph.refreshThresholds();
    }

    @Override
    protected void createCards() {
        super.createCards();
        MonitorsRecordButton buttonPanel = getFrame().getRecordButton();
        // Builds the card that tells the user to press the frame's record button; layoutPanel
        // registers it under RECORD_NOTICE_KEY.
        recordButton = new TextButtonPanel(this, buttonPanel, "Press",
                "to record monitor events");

        historyGraph = new MonitorEventsBar(this);

        historyTable = new HistoryGraphView2(this);

    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        getFrame().getRecordButton().addPropertyChangeListener(this);
        ((LockingHistoryGraph) getModel()).attachButtons(getContentPanel());
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        JPanel panel = getContentPanel();
        // historyGraph and historyTable come from createCards, so that method must have run before
        // this layout.
        panel.add(historyGraph, BorderLayout.NORTH);
        panel.add(historyTable, BorderLayout.SOUTH);
        addCard(recordButton, RECORD_NOTICE_KEY);
    }

    @Override
    protected void configureMenu(MenuBuilder menu) {
        super.configureMenu(menu);

        // The record button leads the menu. The mark and clear-interest actions share
        // PRIORITY_NORMAL and are followed by a separator at that same priority.
        menu.addAction(getFrame().getRecordButton(), MenuBuilder.PRIORITY_FIRST);
        menu.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_HIGH.intValue()+1));

        LockingHistoryGraph graph = (LockingHistoryGraph) getModel();
        menu.addAction(graph.getInterestAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(graph.getClearInterestAction(), MenuBuilder.PRIORITY_NORMAL);
                
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder buttons) {
        super.configureToolbar(buttons);

        // The record button sits just below PRIORITY_HIGH, glue is at PRIORITY_HIGH, and only the
        // mark-interest action is added from the graph, just above PRIORITY_NORMAL.
        buttons.addAction(getFrame().getRecordButton(), Integer.valueOf(ButtonBarBuilder.PRIORITY_HIGH
                .intValue() - 1));
        buttons.addGlue(ButtonBarBuilder.PRIORITY_HIGH);

        buttons.addAction(((LockingHistoryGraph) getModel()).getInterestAction(), Integer.valueOf(
                ButtonBarBuilder.PRIORITY_NORMAL.intValue() + 1));
    }

    protected LockingHistoryGraph createHistoryController() {
        return new LockingHistoryGraph(this);
    }

    public void refreshRows() {
        historyTable.refreshHistory();
    }

    @Override
    public void onItemAdded(ItemEvent event) {
        super.onItemAdded(event);
        String name = event.getName();
        // Events for any monitor other than the one selected in the session are ignored. A match
        // updates the table, tells the frame the recording changed, and refreshes the bar's
        // thresholds.
        if (name.equals(getSelectedMonitor().getKey())) {
            historyTable.onItemAdded(event);
            getFrame().onRecordingChange();
            historyGraph.refreshThresholds();
        }
    }

    public MonitorView getSelectedMonitor() {
        return ((FrontendFrame) getSession()).getSession2().getMonitorView();
    }

    public void scheduleRefresh() {
        // Posts a MonitorGraphUpdater for this view through FrontendUtil.invokeSafely instead of
        // refreshing inline.
        FrontendUtil.invokeSafely(new MonitorGraphUpdater(this));
    }

    public Navigator getTableModel() {
        return (Navigator) historyTable.getCanvas();
    }


    @Override
    protected FreezeViewAction getSelectionModel() {
        return getFrame().getFreezeAction();
    }

    public void onUpdate(ProfileData data) {
        historyTable.onUpdate();
    }

    @Override
    protected MonitorGraph createModel() {
        // The model is whatever createHistoryController returns, so an override of that factory
        // must still return a LockingHistoryGraph.
        return createHistoryController();
    }

}
