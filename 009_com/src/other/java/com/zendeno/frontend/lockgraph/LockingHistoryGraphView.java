/*
 * Hosts the locking history graph: it builds an ActionRegistry graph and places a navigation
 * toolbar and an event panel in the inherited toolbar panel. The panel switches between "enabled"
 * and "recordNotice" based on the snapshot, record and monitors-view state. Starting recording
 * through the monitors view resets the graph, and a record setting change reaches the event panel
 * and stops an active data view recording. On activation, while connected and with recording
 * settings off, it asks the session for thread descriptions and monitor history.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.menu.LayoutBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.events.EventHolder;
import com.zendeno.core.comm.records.CallTreeEvent;
import com.zendeno.core.comm.records.SessionEvent;
import com.zendeno.core.comm.records.SnapshotWriter;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.sections.common.recording.RecordingSettings;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.ui.settings.AbstractSettingsView;
import com.zendeno.frontend.ui.settings.DataView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.model.SettingChange;
import com.zendeno.model.settings.SettingsModel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public class LockingHistoryGraphView extends AbstractLockGraphPanel implements ViewListener, TelemetryKeys {
    /**
     * Both panels are created in initComponents, and layoutPanels, updateState, onHide and the
     * refresh methods use them, so those calls need initComponents to have run first.
     */
    private GraphToolbar toolbar2;
    private EventPanel eventPanel;

    public LockingHistoryGraphView(EventsTab aTabView, boolean aOfflineMode) {
        super(aTabView, aOfflineMode);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            ((MainFrame) getMainFrame()).getSessionModel().getRecordState().start();
            ((ActionRegistry) getGraph()).resetState();
            setState("enabled");
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    protected TopLevelViewType findRootView() {
        return TopLevelViewType.LOCKING_HISTORY_GRAPH;
    }

    @Override
    protected Class<? extends SessionEvent> getRecordType() {
        return SnapshotWriter.class;
    }

    private void requestSessionData(SessionController aController) {
        aController.requestThreadDescriptions();
        aController.requestMonitorHistory();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        SessionController controller = ((MainFrame) getMainFrame()).getSession();
        // Data is requested only while connected and while the recording settings are off.
        if (controller.isConnected() && !getRecordingSettings().isEnabled())
            requestSessionData(controller);
    }

    @Override
    public int getVisibleCount() {
        return getRecordingSettings().countFor(((MainFrame) getMainFrame()).getActiveFilter());
    }

    public DataView getDataView() {
        return (DataView) super.getModel();
    }

    /**
     * Accepts only the "threads" and "monitorHistory" keys, and only while recording settings are
     * off and the panel is showing.
     */
    @Override
    public boolean supportsKey(String aKeyName) {
        return !getRecordingSettings().isEnabled() &&
                (aKeyName.equals("threads") || aKeyName.equals("monitorHistory")) && isShowing();
    }

    @Override
    public void onDataChanged(EventHolder aEvent) {
        super.onDataChanged(aEvent);
        // A final snapshot ends the record notice; the state change is posted to the EDT.
        if (((SnapshotWriter) aEvent.getEvent()).isFinal() && getState().equals("recordNotice"))
            EdtRunner.runLater(() -> setState("enabled"));
    }

    @Override
    public ViewPanel.ViewSource<DataView> createDataProvider() {
        return () -> new DataView((MainFrame) getMainFrame());
    }

    @Override
    public AbstractSettingsView getModel() {
        return getDataView();
    }

    @Override
    public void resetView() {
        super.resetView();
        HistoryDetails graph2 = (HistoryDetails) eventPanel.getDetails();
        graph2.reset();
        graph2.refreshPanel();
    }

    @Override
    public void updateState() {
        super.updateState();

        SessionController controller = ((MainFrame) getMainFrame()).getSession();
        boolean openingSnapshot = controller.isOpeningSnapshot();
        if (openingSnapshot && controller.getSession().getRecordState().isActive()
                || !openingSnapshot && getLockView().getMonitorsView().isSelected()) {
            setState("enabled");
        } else {
            setState("recordNotice");
        }

        eventPanel.refreshView();
        toolbar2.refresh();
    }

    @Override
    public void onHide() {
        super.onHide();
        eventPanel.onHide();
        toolbar2.detach();
    }

    public GraphToolbar getToolbar3() {
        return toolbar2;
    }

    @Override
    protected ButtonSpec getToolbarActions() {
        return getLockView().getMonitorsView();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        toolbar2 = new GraphToolbar(this);
        eventPanel = new EventPanel(this);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        getLockView().getMonitorsView().addPropertyChangeListener(this);
        ((ActionRegistry) getGraph()).addButtons(getToolbar());
        ((MainFrame) getMainFrame()).getSession().addListener((ViewListener) this);
    }

    @Override
    protected void layoutPanels() {
        // toolbar2 goes to the north of the toolbar panel and eventPanel to the south.
        super.layoutPanels();
        JPanel toolbar = getToolbar();
        toolbar.add(toolbar2, BorderLayout.NORTH);
        toolbar.add(eventPanel, BorderLayout.SOUTH);
    }

    @Override
    protected void addLayoutItems(MenuBuilder aMenuBuilder) {
        super.addLayoutItems(aMenuBuilder);
        aMenuBuilder.add(getLockView().getMonitorsView(), MenuBuilder.PRIORITY_TOP + 20);
        aMenuBuilder.addSeparator(Integer.valueOf(MenuBuilder.GROUP_SETTINGS.intValue() + 1));
        aMenuBuilder.add(getRecordingSettings(), MenuBuilder.GROUP_SETTINGS);
        ActionRegistry graph = (ActionRegistry) getGraph();
        aMenuBuilder.add(graph.getMarkAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        aMenuBuilder.add(graph.getClearAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        aMenuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    }

    @Override
    protected void addSplitLayout(LayoutBuilder aLayoutBuilder) {
        super.addSplitLayout(aLayoutBuilder);
        aLayoutBuilder.insert(getLockView().getMonitorsView(), Integer.valueOf(LayoutBuilder.SETTINGS_INDEX.intValue() - 1));
        aLayoutBuilder.insert(getRecordingSettings(), LayoutBuilder.SETTINGS_INDEX);
        aLayoutBuilder.insertSeparator(LayoutBuilder.SETTINGS_INDEX);
        aLayoutBuilder.insert(((ActionRegistry) getGraph()).getMarkAction(), Integer.valueOf(LayoutBuilder.ACTIONS_INDEX.intValue() + 1));
    }

    /**
     * Each call builds a new ActionRegistry bound to this view, and createColorFilter also returns
     * one.
     */
    protected ActionRegistry createGraph() {
        return new ActionRegistry(this);
    }

    public void refreshEvents() {
        eventPanel.reload();
    }

    @Override
    public void onRecordUpdate(SettingChange aChange) {
        super.onRecordUpdate(aChange);
        if (aChange.getKey().equals(getSettings().getRecordKey())) {
            eventPanel.handleSettingChange(aChange);
            DataView dataView = getDataView();
            if (dataView != null && dataView.isRecording()) {
                dataView.setRecording(false);
                getLockView().onRecordingStopped();
            }
            toolbar2.refresh();
        }
    }

    public SettingsModel getSettings() {
        return getEventBus().getSettings();
    }

    /**
     * Clears the detail selection later on the EDT, not at once.
     */
    public void refreshGraph() {
        EdtRunner.runLater(() -> ((HistoryDetails) eventPanel.getDetails()).getSelectionModel().clear());
    }

    public HistoryDetails getGraph2() {
        return (HistoryDetails) eventPanel.getDetails();
    }

    public void startRecording() {
        eventPanel.start();
    }

    private RecordingSettings getRecordingSettings() {
        return getLockView().getThreadsView();
    }

    @Override
    public boolean accepts(CallTreeEvent.EventFilterItem aEventFilterItem) {
        return !aEventFilterItem.isHidden();
    }

    @Override
    protected boolean isRecording() {
        return getLockView().getMonitorsView().isSelected();
    }

    @Override
    protected String getTitle() {
        return MonitorMessages.getMessage("press.record.monitors.label", "*");
    }

    @Override
    protected AbstractLockGraphView createColorFilter() {
        return createGraph();
    }
}
