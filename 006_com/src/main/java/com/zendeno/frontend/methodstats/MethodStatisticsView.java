/*
 * Shows per-method statistics that are recorded on demand, as a table with a details panel, and
 * switches between three cards: a prompt to start recording, a notice while recording runs, and
 * the split table view. setRecording(true) shows the recording card, clears the rows and tells the
 * session controller. The controller's replies reach onResponse: a result list is queued as a
 * RefreshTask that fills the table and shows the split view, and a completed recording status
 * triggers a fresh statistics request. Table selection decides whether the three method actions
 * are enabled and what the details panel shows.
 */
package com.zendeno.frontend.methodstats;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.RecordingStatusEvent;
import com.zendeno.core.comm.response.ResultList;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ThreadSampleSeries;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.threads.selector.ThreadStatusComboBox;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.frontend.viewsettings.MethodStatisticsSettingsDialog;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.i.b.c.actions.AddExceptionalMethodAction;
import com.zendeno.frontend.i.b.c.actions.MethodStatisticsAction;
import com.zendeno.frontend.ui.GlobalFilterPanel;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.session.view.ViewBase;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class MethodStatisticsView extends TableMonitorPanel
        implements ResponseListener, ChangeListener2, ColumnInfo {
    /**
     * Title key returned by getPanelTitle; the two keys below name the start and stop cards added
     * in layoutPanel.
     */
    private static final String VIEW_KEY = "zendeno.views.cpu.statistics";
    private static final String START_RECORDING_KEY = "startStatsRecording";
    private static final String STOP_RECORDING_KEY = "stopStatsRecording";
    private MethodStatisticsAction recordButton;
    private TextButtonPanel startButton;
    private TextButtonPanel stopButton;
    private ThreadStatusComboBox threadStatusBox;
    private GlobalFilterPanel toolbar;

    private ArrayList pendingMessages;
    private AddExceptionalMethodAction detailsAction;
    private SourceAction drillDownAction;
    private BytecodeAction expandAction;
    /**
     * Package-private so SelectionChangeListener can reset the details directly when the selection
     * becomes empty.
     */
    StatsControlPanel statsTable;
    private MethodStatisticsSettingsDialog dataModel;

    /**
     * Must be static because it runs inside the super(...) argument list, before the instance
     * exists. The cast assumes the CPU view's data source is a ViewAvailability, and that same
     * object is passed on as the IconResources the superclass constructor takes.
     */
    private static IconResources createAvailability(CpuView cpuView) {
        ViewAvailability availability =
                (ViewAvailability) cpuView.getDataSource();
        availability.setDynamicInstrRequired(true);
        availability.setPerfinoChecksDisabled(false);
        return availability;
    }

    public MethodStatisticsView(CpuView cpuView) {
        super(cpuView, createAvailability(cpuView));
        setPanelName("Method Statistics");
    }

    public MethodStatisticsAction getRecordButton() {
        return recordButton;
    }

    @Override
    public ViewSettingsDialogBase createDataModel() {
        // Built lazily on first request and reused afterwards; stays null while
        // isSettingsAvailable() is false, and the check is repeated on later calls.
        if (dataModel == null) {
            if (isSettingsAvailable()) {
                dataModel = new MethodStatisticsSettingsDialog((FrontendFrame) getSession());
            }
        }
        return dataModel;
    }

    public AddExceptionalMethodAction storeSettings() {
        return detailsAction;
    }

    public SourceAction loadSettings() {
        return drillDownAction;
    }

    public BytecodeAction chooseOutputFile() {
        return expandAction;
    }

    @Override
    public String getLabel() {
        // Each of the three ColumnInfo getters resolves the selected method afresh and returns
        // null when no row is selected; this one yields the declaring class name, getHint the
        // method name and getUnit the signature.
        MethodInfo2 record = getSelectedMethod();
        return record == null ? null : record.getDeclaringType().getClassName();
    }

    @Override
    public String getHint() {
        MethodInfo2 record = getSelectedMethod();
        return record == null ? null : record.getMethodName();
    }

    @Override
    public String getUnit() {
        MethodInfo2 record = getSelectedMethod();
        return record == null ? null : record.getMethodSignature();
    }

    @Override
    public Session getValueType() {
        return ((FrontendFrame) getSession()).getSession2();
    }

    /**
     * The table's selected row index is passed straight to the model as the record index;
     * getSelectedRow returns -1 when nothing is selected, which gives null here.
     */
    public ThreadSampleSeries getSelectedRecord() {
        int viewIndex = getTable().getSelectedRow();
        if (viewIndex < 0) {
            return null;
        }
        return (ThreadSampleSeries) ((MethodStatisticsTableModel) getDataModel()).getInvocationRecord(viewIndex);
    }

    private MethodInfo2 getSelectedMethod() {
        ThreadSampleSeries record = getSelectedRecord();
        if (record == null) {
            return null;
        }
        // The record's time value is boxed to a Long and used as the key for the session view's
        // method lookup.
        return ((FrontendFrame) getSession()).getSessionView().findMethod(
                Long.valueOf(record.getTime()));
    }

    /**
     * Re-evaluates the existing rows against the changed filter; no new data is requested from the
     * session controller.
     */
    @Override
    public void onFilterChanged() {
        ((MethodStatisticsTableModel) getDataModel()).updateRows();
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new DistributionPopupMenu(this);
    }

    @Override
    protected boolean shouldSelectOnPopup() {
        return true;
    }

    @Override
    public ViewBase getActiveNode() {
        // The lock view's key is what onItemAdded compares incoming event names against.
        return ((FrontendFrame) getSession()).getSession2().getLockView();
    }

    @Override
    protected String getSortLabel() {
        return "method statistics";
    }

    @Override
    protected void onActiveNodeChanged() {
    }

    protected MethodStatisticsTableModel createModel3() {
        return new MethodStatisticsTableModel(this);
    }

    @Override
    public String getPanelTitle() {
        return VIEW_KEY;
    }

    public ThreadState getThreadStatus() {
        // Falls back to ALL while createCards has not yet built the combo box.
        return threadStatusBox == null ? ThreadState.ALL : threadStatusBox.getStatus();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        addAction(getExportPanel());
        // Clears the details panel each time the view is activated.
        statsTable.resetDetails();
    }

    @Override
    public synchronized void onResponse(ResponseEvent event) {
        ProfilingData response = event.getResponse();
        if (response instanceof ResultList) {
            handleDataMessage((ResultList) response);
        } else if (response instanceof RecordingStatusEvent) {
            applyRecordingStatus((RecordingStatusEvent) response);
        }
    }

    private void handleDataMessage(ResultList dataMessage) {
        ArrayList newData = dataMessage.getResults();
        updateTable(newData);
    }

    private void updateTable(ArrayList newData) {
        // The table is not touched here; the rows go to a RefreshTask passed to
        // FrontendUtil.invokeSafely, which also switches to the split view card.
        FrontendUtil.invokeSafely(new RefreshTask(this, newData));
    }

    private void applyRecordingStatus(RecordingStatusEvent statusEvent) {
        // Mirrors the reported state on the record action; once the recording is complete, the
        // session controller is asked for the recorded statistics, whose result list is handled by
        // onResponse.
        recordButton.setRecordingAsync(statusEvent.isRecording(), statusEvent.isComplete());
        if (statusEvent.isComplete()) {
            ((FrontendFrame) getSession()).getSessionControl().requestMethodStatistics();
        }
    }

    @Override
    public void onRecordingChange() {
        super.onRecordingChange();
        ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).
                getSessionControl();
        // getDefaultAction() is read as the recording flag. When true, stored messages are
        // replayed if any exist, otherwise statistics are requested. When false, the start prompt
        // card is shown. The record action is enabled only while the flag is false.
        boolean recording = sessionControl.getDefaultAction();
        if (recording) {
            if (pendingMessages != null) {
                sessionControl.requestClassList();
                sessionControl.flushPendingData();
                updateTable(pendingMessages);
                pendingMessages = null;
            } else {
                sessionControl.requestMethodStatistics();
            }
        } else {
            setCurrentCard(START_RECORDING_KEY);
        }
        recordButton.setEnabled(!recording);
        statsTable.onRecordingChange();
    }

    @Override
    public void onClear() {
        super.onClear();
        recordButton.resetStarted();
    }

    @Override
    public void onSessionStop() {
        super.onSessionStop();
        // Once the session has stopped, the action is disabled and its state is reset to not
        // recording.
        recordButton.setEnabled(false);
        recordButton.setRecording(false);
    }

    @Override
    protected void onInit() {
        // The actions are created before super.onInit() runs, so any base-class initialization
        // that reaches configureToolbar, populateMenu or onSelectionLost finds them non-null.
        detailsAction = new AddExceptionalMethodAction(this);
        drillDownAction = new SourceAction(getSession(), this);
        expandAction = new BytecodeAction(getSession(), this);
        recordButton = new MethodStatisticsAction(this);
        super.onInit();
    }

    @Override
    protected void createCards() {
        super.createCards();
        // Both prompt panels share the one record action, so its toggle state and enablement are
        // the same in the start card and the stop card.
        startButton = new TextButtonPanel(this, recordButton, "Press",
                "to record method statistics");
        stopButton = new TextButtonPanel(this, recordButton,
                "Method statistics is being recorded. Press",
                "to stop recording and show the recorded data.");
        // The combo box starts at ALL; changes to its selection are handled by the
        // ReselectActionListener attached in onLayoutDone.
        threadStatusBox = (ThreadStatusComboBox) SwingUtils.setMacPopDown(
                new ThreadStatusComboBox(ThreadState.ALL, false));
        toolbar = new GlobalFilterPanel((FrontendFrame) getSession(), getContentPanel(), true);
        statsTable = new StatsControlPanel(this);
    }

    @Override
    public void onItemAdded(ItemEvent event) {
        super.onItemAdded(event);
        // Only events whose name equals the active node's key reach the statistics panel; all
        // others are handled by the superclass alone.
        if (event.getName().equals(getActiveNode().getKey())) {
            statsTable.handleItemEvent(event);
        }
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        addCard(startButton, START_RECORDING_KEY);
        addCard(stopButton, STOP_RECORDING_KEY);
        getContentPanel().add(createStatusPanel(), "North");
        JPanel detailPanel = getDetailPanel();
        // Single-column layout: the filter toolbar sits in a first row of natural height, then an
        // unrelated gap, then the statistics panel taking the remaining height.
        detailPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]",
                "[]unrel[grow]"));
        detailPanel.add(toolbar, "growx");
        detailPanel.add(statsTable, "grow");
        // Starts with the three method actions disabled, since no row can be selected yet.
        onSelectionLost(false);
    }

    @Override
    protected double getSplitProportion() {
        // Places the initial divider halfway.
        return 0.5;
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        FrontendFrame frame = (FrontendFrame) getSession();
        frame.addViewListener((ChangeListener2) this);
        ProfilingSessionController sessionControl = frame.getSessionControl();
        // Responses of these two message types are routed to onResponse; until this runs, no
        // result list reaches the table.
        sessionControl.addMessageHandler(ResultList.class, this);
        sessionControl.addMessageHandler(RecordingStatusEvent.class, this);
        threadStatusBox.addActionListener(new ReselectActionListener(this));
        getTable().getSelectionModel().addListSelectionListener(
                new SelectionChangeListener(this));
    }

    private JPanel createStatusPanel() {
        JPanel statusPanel = new JPanel(new MigLayout(
                SwingUtils.smallInsetsSpec(Edge.TOP), "[][]", "[]"));
        statusPanel.add(new JLabel("Thread status:"));
        statusPanel.add(threadStatusBox);
        return statusPanel;
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder builder) {
        super.configureToolbar(builder);
        // The record toggle is placed first in the toolbar at high priority, followed by glue.
        builder.prependToggleAction(recordButton, ButtonBarBuilder.PRIORITY_HIGH);
        builder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void populateMenu(MenuBuilder builder) {
        super.populateMenu(builder);
        builder.addToggleAction(recordButton, MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        builder.insertSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(detailsAction, MenuBuilder.PRIORITY_NORMAL);
        builder.insertSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(drillDownAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(expandAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public boolean shouldSkipPopup(JTable table, MouseEvent e) {
        // A double-click opens the selected method through drillDownAction and returns true, so
        // the popup handling is skipped; single clicks fall through to the base logic.
        if (e.getClickCount() == 2) {
            drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return super.shouldSkipPopup(table, e);
    }

    @Override
    protected void onSelectionLost(boolean selected) {
        super.onSelectionLost(selected);
        // The actions are enabled only when the caller reports a selection and the table really
        // has a selected row; for example, onSelectionLost(true) with an empty selection still
        // disables them.
        boolean enable = selected && getTable().getSelectedRow() >= 0;
        detailsAction.setEnabled(enable);
        drillDownAction.setEnabled(enable);
        expandAction.setEnabled(enable);
        statsTable.updateDetails();
    }

    public void setRecording(boolean recording) {
        // Starting a recording switches to the recording card and drops the old rows before the
        // controller is told. Stopping leaves the current card and rows in place until a
        // RefreshTask shows new data.
        if (recording) {
            setCurrentCard(STOP_RECORDING_KEY);
            ((MethodStatisticsTableModel) getDataModel()).clearRows();
        }
        ((FrontendFrame) getSession()).getSessionControl().setMethodStatisticsRecording(
                recording);
    }

    public boolean isSplitPaneEnabled() {
        // True once a RefreshTask has switched to the card named splitPaneEnabled, that is, after
        // received data has been shown.
        return getCurrentCard().equals("splitPaneEnabled");
    }

    @Override
    protected boolean supportsSplitPane() {
        return true;
    }

    @Override
    public JTable getTable() {
        return super.getTable();
    }

    @Override
    protected MonitorTableModel createModel() {
        // The MethodStatisticsTableModel built here is what every cast of getDataModel() in this
        // class and its helper classes expects.
        return createModel3();
    }
}
