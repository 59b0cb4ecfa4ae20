/*
 * Monitor stack view for recorded monitor history, fed by snapshot headers from the event bus.
 * handleResponse refills the shared entries from the header under the view lock, shows a
 * discarded-row notice on the EDT, and schedules a table refresh. Recording is controlled through
 * the event bus: refresh restarts recording unless the freeze action is frozen, and activation may
 * start a pending capture. The history-graph action and the locking-history navigation tie the
 * selected row to the locking graph. The menu and toolbar combine the section's locking-graph
 * panel, the freeze action and the graph action.
 */
package com.zendeno.frontend.monitor.stack;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.data.snapshot.ProfileMessage;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.settings3.RecordingSettingsPanel;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.toolbar.actions.FreezeAction;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.RecordingThresholdPanel;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph;
import com.zendeno.frontend.lockgraph.LockingHistoryPanel;
import com.zendeno.frontend.views.monitors.history.actions.LockingHistoryGraphAction;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.ui.display.table.SelectionMenuProvider;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * View for the recorded monitor history
 */
public class MonitorHistoryView extends MonitorStackView implements CallTracerListener, FeatureKeys {

    /**
     * Action that opens the locking history graph. It is created in preBuild and its enabled state
     * is tied to the non-JFR sessions.
     */
    private LockingHistoryGraphAction historyPanel;
    /**
     * Shows the discarded-row notice and is emptied when nothing was discarded.
     */
    private StyledLabel summaryLabel;
    /**
     * Recording threshold controls, placed to the right of the summary label.
     */
    private RecordingThresholdPanel historyControls;

    public MonitorHistoryView(MonitorsSection section) {
        // The base constructor registers this view for SnapshotHeader data, and the line below
        // also registers it as a feature-key listener.
        super(section, ViewType.MONITOR_HISTORY);

        ((FrontendContext) getOwner()).getEventBus().register((FeatureKeys) this);
    }

    @Override
    public ViewPanel.ViewDataSource<RecordingSettingsPanel> createDataSource() {
        // Each call builds a new recording-settings panel, and getSettingsPanel casts the settings
        // dialog back to this type.
        return () -> new RecordingSettingsPanel((FrontendContext) getOwner());
    }

    /**
     * @return the recording settings panel
     */
    public RecordingSettingsPanel getSettingsPanel() {
        return (RecordingSettingsPanel) super.getSettingsDialog();
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        super.refresh();

        EventBus eventBus = ((FrontendContext) getOwner()).getEventBus();
        // While the bus is recording and the view is not frozen, every refresh calls
        // prepareRecording and startRecording again.
        if (eventBus.isRecording() && !getFreezeAction().isFrozen()) {
            startRecordingMonitors(eventBus);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean acceptsUpdate(String key) {
        // Besides the base check, the view must not be frozen and the key must be exactly
        // "threads" or "monitorHistory".
        return super.acceptsUpdate(key) && !getFreezeAction().isFrozen()
                && (key.equals("threads") || key.equals("monitorHistory"));
    }

    /** {@inheritDoc} */
    @Override
    public int getFrozenState() {
        // The frozen state is looked up per session key, so each session can be frozen
        // independently.
        return getFreezeAction().stateFor(((FrontendContext) getOwner()).getSessionKey());
    }

    /** {@inheritDoc} */
    @Override
    public void handleResponse(ProfileMessage response) {
        synchronized (getLock()) {
            // The list is cleared and refilled in place under the same lock that refreshTable
            // takes, so the table sees either the old or the new rows, never a mix.
            entries.clear();
            SnapshotHeader header = (SnapshotHeader) response;
            header.addEvents(entries, false);
            // Swing components must be updated on the EDT, so the label change is deferred. For
            // example, a header with 12 discarded rows shows the formatted message with 12 and the
            // notice icon, while 0 clears both the text and the icon.
            EventQueue.invokeLater(() -> {
                int discardedCount = header.getDiscardedCount();
                if (discardedCount > 0) {
                    StyledLabelBuilder.setStyledText(summaryLabel,
                            MonitorMessages.getMessage("0.rows.discarded.label", discardedCount));
                    summaryLabel.setIcon(Icons.NOTICE);
                } else {
                    summaryLabel.setIcon(null);
                    summaryLabel.setText("");
                }
            });
        }
        refreshLater();
        // Moves to the table only when the response has data and the notice card is still showing,
        // and the card switch is also deferred.
        if (response.hasData() && getCurrentCard().equals(RECORD_NOTICE_NAME)) {
            GuiUtils.runLater(this::enableSplitPane);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivate() {
        super.onActivate();

        EventBus eventBus = ((FrontendContext) getOwner()).getEventBus();
        // Owning-thread details are shown only for non-JFR sessions whose recording type is not
        // ASYNC_SAMPLING.
        setDetailsVisible(!getSession().isJfr()
                && eventBus.getRecordingSettings().getRecordingType() != MethodCallRecordingType.ASYNC_SAMPLING);

        boolean recordPending = eventBus.isRecordPending();
        // Three cases follow. A pending record with options enabled starts capturing and shows the
        // table. With no pending record and an existing recording, the table is shown. Otherwise
        // the record notice is shown.
        if (recordPending && eventBus.getRecordingSettings().getOptions().isEnabled()) {
            // The pending flag is cleared before the capture starts, so a later activation does
            // not start it again.
            eventBus.resetRecordPending();
            eventBus.getRecordingSettings().startCapture();
            refreshLater();
            enableSplitPane();
        } else if (!recordPending && getSession().getLockingGraphPanel().isRecordingAvailable()) {
            enableSplitPane();
        } else {
            setCurrentCard(RECORD_NOTICE_NAME);
        }

        // Runs after every branch, so the threshold controls always reflect the current settings.
        historyControls.refresh();
    }

    /** {@inheritDoc} */
    @Override
    public void detachView() {
        super.detachView();

        // The listener is registered after the view is detached, so the controls go on following
        // the settings.
        historyControls.registerListener();
    }

    /** {@inheritDoc} */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only a "record" change to true shows the table. A change to false and every other
        // property go to the base handler.
        if (event.getPropertyName().equals("record") && (Boolean) event.getNewValue()) {
            enableSplitPane();
        } else {
            super.propertyChange(event);
        }
    }

    /**
     * @return the action to show the locking history
     */
    public LockingHistoryGraphAction getGraphAction() {
        return historyPanel;
    }

    /** {@inheritDoc} */
    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);

        // The graph action follows the base enabled state but stays disabled for JFR sessions.
        historyPanel.setEnabled(enabled && !getSession().isJfr());
    }

    private void startRecordingMonitors(EventBus eventBus) {
        // The wait cursor set here is cleared by refreshTable once new rows are installed.
        showWaitCursor();
        // prepareRecording must come before startRecording.
        eventBus.prepareRecording();
        eventBus.startRecording();
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends ProfilingData> getMonitorType() {
        return SnapshotHeader.class;
    }

    /** {@inheritDoc} */
    @Override
    protected ToolbarAction getRecordSource() {
        return getSession().getLockingGraphPanel();
    }

    /** {@inheritDoc} */
    @Override
    protected String getActionSuffix() {
        return MonitorMessages.getMessage("press.record.monitors.suffix");
    }

    /** {@inheritDoc} */
    @Override
    protected void preBuild() {
        super.preBuild();

        // Created here rather than in buildComponents, and buildMenu, buildToolBar and
        // onEnabledChanged all dereference it.
        historyPanel = new LockingHistoryGraphAction(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildComponents() {
        super.buildComponents();

        summaryLabel = new StyledLabel();
        historyControls = new RecordingThresholdPanel((FrontendContext) getOwner());
    }

    /** {@inheritDoc} */
    @Override
    protected void bindListeners() {
        super.bindListeners();

        getSession().getLockingGraphPanel().addPropertyChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // One growing column: the summary label on the left, with the threshold controls pushed to
        // the right edge.
        JPanel labels = new JPanel(new MigLayout("insets 0 3 6 3", "[grow]", "[]"));
        labels.add(summaryLabel, "split");
        labels.add(historyControls, "gapleft push");

        // Docked at the top of the bottom split panel, above the waiting and owning stack lists.
        getSplitBottomPanel().add(labels, "dock north");
    }

    /** {@inheritDoc} */
    @Override
    public void onChanged(SettingsChangeEvent event) {
        super.onChanged(event);

        // After the base handler has reinstalled the columns, a change to the recording settings
        // also turns off recording in the settings panel if it is on, closes the section and
        // refreshes the controls.
        if (event.getName().equals(getRecordingConfig().getIdentifier())) {
            RecordingSettingsPanel settingsPanel = getSettingsPanel();
            if (settingsPanel != null && settingsPanel.isRecordingEnabled()) {
                settingsPanel.setRecordingEnabled(false);

                getSession().closeSection();

                historyControls.refresh();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void buildMenu(MenuBuilder menu) {
        // The record action and the freeze action at low priorities, a spacer right after them,
        // then the graph action at medium priority.
        menu.addAction(getSession().getLockingGraphPanel(), MenuBuilder.PRIORITY_LOWEST);
        menu.addAction(getFreezeAction(), MenuBuilder.PRIORITY_LOW);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW + 1);

        menu.addAction(historyPanel, MenuBuilder.PRIORITY_MEDIUM);

        super.buildMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildToolBar(ToolBarBuilder toolBar) {
        toolBar.addPlainButton(getSession().getLockingGraphPanel(), ToolBarBuilder.PRIORITY_LOW);
        toolBar.addPlainButton(getFreezeAction(), ToolBarBuilder.PRIORITY_LOW);

        // The base entries go between the freeze button and the spacer, and the graph button comes
        // last.
        super.buildToolBar(toolBar);

        toolBar.appendSpacer(ToolBarBuilder.PRIORITY_LOW);

        toolBar.addPlainButton(historyPanel, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    /**
     * Returns a new instance on every call, so the stack model, selection menu and menu provider
     * are three separate objects.
     */
    protected HistoryStackToolbar createHistoryTable() {
        return new HistoryStackToolbar(this);
    }

    /**
     * Shows the selected event in the locking history graph
     */
    public void openSelectedMonitor() {
        // With no selected row the method does nothing.
        int selectedIndex = getTable().getSelectedRow();
        if (selectedIndex < 0) {
            return;
        }

        MonitorsSection section = getSession();
        LockingHistoryPanel lockHistorySession = section.getLockingHistoryView();

        ProfileEvent selectedRow = ((SortableTableModel2<ProfileEvent>) getTableModel()).getRow(selectedIndex);
        // The graph selects the event by its timestamp, so the event's time is all that is passed
        // on.
        long time = selectedRow.getTime();

        ((LockingHistoryGraph) lockHistorySession.getGraph()).selectEvent(time);
        section.showLockingHistory(lockHistorySession);
    }

    /**
     * @param entry the event to select
     * @return true, if the event was found in the table
     */
    public boolean selectEntry(ProfileEvent entry) {
        // Looks the event up in the table model, and a negative index means it is not among the
        // current rows.
        int rowIndex = ((MonitorStackTable) getTableModel()).indexOfRow(entry);
        if (rowIndex >= 0) {
            final JTable table = getTable();
            table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
            // The cell rect of column 0 for that row is enough to scroll the row into view.
            table.scrollRectToVisible(table.getCellRect(rowIndex, 0, true));
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the freeze action for the monitors
     */
    private FreezeAction getFreezeAction() {
        // The freeze action is the object the section returns from getMonitorTree.
        return getSession().getMonitorTree();
    }

    /** {@inheritDoc} */
    @Override
    public boolean acceptsState(SnapshotReader.RecordedState state) {
        // Accepts a recorded state only when that state has no monitors.
        return !state.hasMonitors();
    }

    /** {@inheritDoc} */
    @Override
    protected StackViewToolbar createStackModel() {
        return createHistoryTable();
    }

    /** {@inheritDoc} */
    @Override
    protected SelectionFilterMenu createSelectionMenu() {
        return createHistoryTable();
    }

    /** {@inheritDoc} */
    @Override
    protected SelectionMenuProvider createMenuProvider() {
        return createHistoryTable();
    }

    /** {@inheritDoc} */
    @Override
    public ViewSettingsDialog getSettingsDialog() {
        // Returns the recording settings panel, which is null when getSettingsDialog yields none,
        // as onChanged checks.
        return getSettingsPanel();
    }
}
