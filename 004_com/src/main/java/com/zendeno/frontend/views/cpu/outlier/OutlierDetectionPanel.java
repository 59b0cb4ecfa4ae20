/*
 * Shows a sortable table of methods with outlier statistics for recorded CPU data.
 * calculateOutliers builds a LongIntPayload from the statistics configuration, remembers it, and
 * sends it to the session. The OutlierResponse comes back in profilingDataAvailable and is loaded
 * into OutlierTableModel on the Swing thread. The recording action's state selects between a
 * start-recording card and a calculate card. A settings change recalculates only when the payload
 * really differs. The selected row, resolved through the method registry, supplies class and
 * method names to the copy, source and bytecode actions.
 */
package com.zendeno.frontend.views.cpu.outlier;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LabelUtils;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.StatisticsConfig;
import com.zendeno.core.comm.data.ContentElement;
import com.zendeno.core.comm.data.ProfilingDataEvent;
import com.zendeno.core.comm.request.LongIntPayload;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.comm.response.FilterableResponse;
import com.zendeno.core.comm.response.OutlierResponse;
import com.zendeno.core.comm.response.Response;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.display.base.Callback;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.display.base.notice.CalculationSource;
import com.zendeno.frontend.display.base.notice.PressButtonPanel;
import com.zendeno.frontend.display.base.notice.actions.CalculateAction;
import com.zendeno.frontend.display.base.table.MethodSource;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.display.base.table.TableMenu;
import com.zendeno.frontend.tree.actions.ShowBytecodeAction;
import com.zendeno.frontend.tree.actions.ShowSourceAction;
import com.zendeno.frontend.threadselector.StatusFilter;
import com.zendeno.frontend.monitor.session.SessionSettingsPage;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.OutlierDetectionSettingsDialog;
import com.zendeno.frontend.views.AnalysisPage;
import com.zendeno.frontend.views.AnalysisViewDescriptor;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.nodeinfo.NodeLabel;
import com.zendeno.frontend.views.cpu.outlier.actions.CopyAction;
import com.zendeno.frontend.views.cpu.recording.CpuRecordingAction;
import com.zendeno.frontend.views.statistics.StatisticsPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class OutlierDetectionPanel extends TableBase implements ContentElement, Callback, MethodSource,
        CalculationSource, AnalysisPage {
    private static final String featureKey = "zendeno.advancedCpu.outlierDetection";

    /**
     * Card names used both in addCard and in setMode.
     */
    private static final String startAction = "startRecording";
    private static final String calculateAction = "calculate";

    /**
     * The descriptor comes from the view holder's factory and is configured as sortable, with no
     * expandable rows.
     */
    private static ViewDescriptor<MainWindow> createViewDescriptor(AnalysisViewHolder viewHolder) {
        AnalysisViewDescriptor viewDescriptor =
                (AnalysisViewDescriptor) viewHolder.getViewDescriptorFactory().createDescriptor();
        viewDescriptor.setSortable(true);
        viewDescriptor.setExpandable(false);

        return viewDescriptor;
    }

    public OutlierDetectionPanel(AnalysisViewHolder context) {
        super(context, createViewDescriptor(context));
        setViewType(ViewType.OUTLIER_DETECTION);
    }

    public AnalysisViewHolder getAnalysisView() {
        return (AnalysisViewHolder) super.getContext();
    }

    /**
     * The shared CPU recording action; its "recording" property and hasRecorded drive which card
     * is shown.
     */
    public CpuRecordingAction getOutlierStore() {
        return getAnalysisView().getRecordingAction();
    }

    @Override
    public boolean recalculate() {
        calculateOutliers();
        return true;
    }

    @Override
    public String getCalculateTextBefore() {
        return FrontendMessages.getMessage("outlier.statistics.calculate.prefix");
    }

    @Override
    public String getCalculateTextAfter() {
        return FrontendMessages.getMessage("outlier.statistics.calculate.suffix");
    }

    @Override
    public String getActionName() {
        return FrontendMessages.getMessage("calculate.outlier.statistics.action");
    }

    @Override
    public String getActionDescription() {
        return FrontendMessages.getMessage("calculate.outlier.statistics.description");
    }

    /**
     * The dialog is created lazily and only while the panel is active; before that it returns
     * null, and afterwards it keeps returning the same instance.
     */
    @Override
    public AbstractSettingsDialog getStatisticsModel() {
        if ((statisticsModel == null) && isActive()) {
            statisticsModel = new OutlierDetectionSettingsDialog((MainWindow) getMainWindow());
        }

        return statisticsModel;
    }

    public CopyAction getCopyAction() {
        return copyAction;
    }

    public ShowSourceAction getExportAction() {
        return exportAction;
    }

    public ShowBytecodeAction getViewAction() {
        return viewAction;
    }

    @Override
    public String getClassName() {
        // Resolves selection to table entry to method id to FrameRef; it returns null if no row is
        // selected or the registry yields no method, and also if the frame has no class
        // descriptor.
        FrameRef method = getSelectedCall();
        if (method == null) {
            return null;
        }

        ClassRecord classDesc = method.getClassDesc();
        return (classDesc != null ? classDesc.getName() : null);
    }

    @Override
    public String getMethodName() {
        FrameRef method = getSelectedCall();
        if (method == null) {
            return null;
        }

        return method.getMethodName();
    }

    @Override
    public String getMethodSignature() {
        FrameRef method = getSelectedCall();
        if (method == null) {
            return null;
        }

        return method.getMethodSignature();
    }

    @Override
    public SessionConfig getSessionConfig() {
        return ((MainWindow) getMainWindow()).getSessionConf();
    }

    public OutlierResponse.Entry getSelectedEntry() {
        // A negative index means no selection, so there is no entry.
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow < 0) {
            return null;
        }
        return (OutlierResponse.Entry) ((OutlierTableModel) getTableModel())
                .getRow(selectedRow);
    }

    private FrameRef getSelectedCall() {
        OutlierResponse.Entry entry = getSelectedEntry();
        if (entry == null) {
            return null;
        }

        // The entry carries only a method id, and the main window's method registry turns it into
        // a frame.
        return ((MainWindow) getMainWindow()).getMethodRegistry().getMethod(entry.getMethodId());
    }

    /**
     * Callback hook that asks the table model to update itself.
     */
    @Override
    public void onUpdate() {
        ((OutlierTableModel) getTableModel()).update();
    }

    @Override
    protected TableMenu createTable() {
        return new OutlierActionMenu(this);
    }

    @Override
    protected boolean usesStatistics() {
        return true;
    }

    public StatisticsConfig getStatistics() {
        return getStatisticsHolder().getConfig();
    }

    @Override
    public String getColumnTitle() {
        return FrontendMessages.getMessage("outlier.statistics.column");
    }

    @Override
    protected void refreshTable() {
        ((OutlierTableModel) getTableModel()).refreshRows();
        ((OutlierTableModel) getTableModel()).refreshActions();
    }

    protected OutlierTableModel newTableModel() {
        return new OutlierTableModel(this);
    }

    @Override
    public String getFeatureKey() { return featureKey; }

    @Override
    public void onShow() {
        super.onShow();
        applyViewState(getViewState());
    }

    /**
     * Only OutlierResponse data is handled; the method is synchronized on this panel.
     */
    @Override
    public synchronized void profilingDataAvailable(ProfilingDataEvent event) {
        Response data = event.getResponse();
        if (data instanceof OutlierResponse) {
            handleOutliers((OutlierResponse) data);
        }
    }

    private void handleOutliers(final OutlierResponse result) {
        showOutliers(result.getEntries());
    }

    private void showOutliers(final ArrayList<OutlierResponse.Entry> list) {
        // On the Swing thread it switches to the table card and clears the selection before
        // replacing the rows, so the old selection is not carried over to the new data; setData
        // also resets the statistics columns.
        SwingUtils.runLater(() -> {
            setMode("enabled");
            getTable().clearSelection();
            ((OutlierTableModel) getTableModel()).setData(list);
        });
    }

    public void calculateOutliers() {
        LongIntPayload settings = buildSettings();
        // Kept so that onSettingsChanged can tell whether the request parameters changed.
        lastSettings = settings;
        ((MainWindow) getMainWindow()).getSession().requestOutliers(settings);
    }

    private LongIntPayload buildSettings() {
        StatisticsConfig stats = getStatistics();
        // The first value is the threshold value times its unit factor, and the second is the row
        // limit. For example, a value of 5 with a unit factor of 1000 gives 5000.
        return new LongIntPayload(stats.getThresholdValue() * stats.getThresholdUnit().getFactor(), stats.getLimit());
    }

    @Override
    public void onResume() {
        super.onResume();
        // With recorded session data it calculates at once. If the recording action has recorded,
        // it shows the calculate card; otherwise it shows the start-recording card. The
        // thread-status label is refreshed from the session configuration in every case.
        if (((MainWindow) getMainWindow()).getSession().hasRecordedData()) {
            calculateOutliers();
        } else if (getOutlierStore().hasRecorded()) {
            setMode(calculateAction);
        } else {
            setMode(startAction);
        }

        threadStatusBox.setNode(getThreadStatus());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The statistics panel is stopped, and the settings dialog is closed only if it was ever
        // created.
        statisticsPanel.stop();
        if (statisticsModel != null) {
            statisticsModel.close();
        }
    }

    @Override
    protected void createActions() {
        // The actions are created before the base createActions runs, so these fields are set by
        // the time the base class continues.
        detectorAction = new CalculateAction(this);
        copyAction = new CopyAction(this);
        exportAction = new ShowSourceAction(getMainWindow(), this);
        viewAction = new ShowBytecodeAction(getMainWindow(), this);
        super.createActions();
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        CpuRecordingAction store = getOutlierStore();
        // Two notice cards: one whose button starts CPU recording and one whose button runs the
        // outlier calculation.
        recordButton = new PressButtonPanel<>(this, store,
                FrontendMessages.getMessage("press.button.prefix"), FrontendMessages.getMessage("press.record.cpu.suffix"));
        outlierRecordButton = new PressButtonPanel<>(this, detectorAction,
                FrontendMessages.getMessage("press.button.prefix"), FrontendMessages.getMessage("press.record.outlier.suffix"));
        threadStatusBox = new NodeLabel();
        // The link opens the session settings, where the thread status shown beside it is
        // configured.
        changeLink = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), e -> openSessionSettings());
        statisticsPanel = new StatisticsPanel((MainWindow) getMainWindow());
    }

    @Override
    public void onSettingsChanged(UpdateEvent e) {
        super.onSettingsChanged(e);

        // recalculate only if the request parameters actually changed
        if (e.getKey().equals(getStatistics().getKey())) {
            if (!buildSettings().equals(lastSettings)) {
                calculateOutliers();
            } else {
                ((OutlierTableModel) getTableModel())
                        .fireTableDataChanged();
            }
        }
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard(recordButton, startAction);
        addCard(outlierRecordButton, calculateAction);

        JPanel splitComponent2 = getContentPanel();
        // The thread-status row sits above the table, and the statistics panel sits below it.
        splitComponent2.add(createThreadPanel(), BorderLayout.NORTH);
        splitComponent2.add(statisticsPanel, BorderLayout.SOUTH);
        completeLayout();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        MainWindow window = (MainWindow) getMainWindow();
        // Registers for callbacks and for OutlierResponse data from the session.
        window.addCallback((Callback) this);
        window.getSession().addDataListener(OutlierResponse.class, this);

        getTable().getSelectionModel().addListSelectionListener(
                e -> {
                    // Selecting a row enables the actions; this listener never disables them.
                    if (getTable().getSelectedRow() > -1) {
                        setActionsEnabled(true);
                    }
                }
        );

        getOutlierStore().addPropertyChangeListener(
                e -> {
                    // When recording starts, the old rows are cleared and the calculate card is
                    // shown; a stop event changes nothing here.
                    if (e.getPropertyName().equals("recording")) {
                        if ((Boolean) e.getNewValue()) {
                            setMode(calculateAction);
                            ((OutlierTableModel) getTableModel()).clearRows();
                        }
                    }
                });
    }

    private JPanel createThreadPanel() {
        // Columns are the label, the growing status box, and a trailing column.
        JPanel panel = new JPanel(new MigLayout(GuiUtils.createInsets(GuiUtils.InsetSide.TOP), "[][grow][]"));

        JLabel label = new JLabel(FrontendMessages.getMessage("thread.status.label"));
        LabelUtils.addWithHelp(label, panel,
                FrontendMessages.getText("outlier.detection.thread.status",
                        "The thread status for which outlier detection is recorded is the same as the one that is configured " +
                                "for recording exceptional method runs. It can be changed in the session settings."));

        // The status box uses the standard combo box height so the row lines up with other views.
        panel.add(threadStatusBox, "growx, h " + UiConstants.comboBoxHeight);
        threadStatusBox.addButton(changeLink);

        return panel;
    }

    @Override
    protected void addToolbarActions(ToolBarBuilder toolBar) {
        super.addToolbarActions(toolBar);

        toolBar.addAction(detectorAction, ToolBarBuilder.PRIORITY_HIGH + 10);
        toolBar.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 10);
        toolBar.addButton(getOutlierStore(), ToolBarBuilder.PRIORITY_HIGH + 10);
        toolBar.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 10);
    }

    @Override
    protected void addPopupActions(MenuBuilder popupMenu) {
        super.addPopupActions(popupMenu);

        popupMenu.addAction(detectorAction, MenuBuilder.PRIORITY_NORMAL + 45);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 45);
        popupMenu.addAction(getOutlierStore(), MenuBuilder.PRIORITY_NORMAL + 45);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 45);

        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addAction(copyAction, MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addAction(exportAction, MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addAction(viewAction, MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    }

    @Override
    public boolean handleClick(JTable table, MouseEvent e) {
        // A double-click runs the show-source action on the selected method; other clicks go to
        // the base handler.
        if (e.getClickCount() == 2) {
            exportAction.actionPerformed(
                    new ActionEvent(OutlierDetectionPanel.this, 0, null)
            );
            return true;
        }
        return super.handleClick(table, e);
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);

        // Copy, source and bytecode actions need both the enabled flag and a selected row.
        boolean selectionEnabled = (getTable().getSelectedRow() >= 0);
        copyAction.setEnabled(enabled && selectionEnabled);
        exportAction.setEnabled(enabled && selectionEnabled);
        viewAction.setEnabled(enabled && selectionEnabled);
    }

    @Override
    protected JTable getTable() {
        return super.getTable();
    }

    @Override
    protected void addParameters(List targetList) {
        super.addParameters(targetList);

        // The thread-status parameter carries a StatusFilter set to the configured status.
        StatusFilter statusFilter = new StatusFilter();
        ThreadStatus2 threadStatus = getThreadStatus();
        statusFilter.setStatus(threadStatus);
        targetList.add(new ParameterEntry(FrontendMessages.getMessage("thread.status.parameter.label"), "threadStatus",
                threadStatus.getLabel(), statusFilter));

        statisticsPanel.addParameters(targetList);
    }

    private ThreadStatus2 getThreadStatus() {
        // The session's thread-status setting is parsed with ALL passed as the fallback argument.
        return ThreadStatus2.parse(getSessionConfig().getThreadStatusSetting(), ThreadStatus2.ALL);
    }

    @Override
    protected void addSummary(List summaryList) {
        super.addSummary(summaryList);
        // The summary gets a RUNNING thread-status entry, followed by the statistics panel's
        // entries.
        summaryList.add(createSummaryEntry(ThreadStatus2.RUNNING));
        statisticsPanel.addSummary(summaryList);
    }

    @Override
    public boolean acceptSettings(Properties settings, ConsoleInput consoleInput) {
        // The base settings are applied first; a failure there or in the statistics panel rejects
        // the whole settings set.
        if (!super.acceptSettings(settings, consoleInput)) {
            return false;
        }

        if (!statisticsPanel.applySettings(settings)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean acceptsRow(FilterableResponse.FilterRule rule) {
        // Every rule that is not excluded is accepted.
        return !rule.isExcluded();
    }

    private void openSessionSettings() {
        // The session settings action is pointed at SessionSettingsPage before it is triggered.
        SessionSettingsAction action = ((MainWindow) getMainWindow()).getSessionSettingsAction();
        action.setSettingsType(SessionSettingsPage.class);

        ActionEvent e = new ActionEvent(this, 0, null);
        action.actionPerformed(e);
    }

    private PressButtonPanel recordButton;
    private PressButtonPanel outlierRecordButton;
    private NodeLabel threadStatusBox;
    private HyperlinkButton changeLink;
    private StatisticsPanel statisticsPanel;
    private CopyAction copyAction;
    private ShowSourceAction exportAction;
    private ShowBytecodeAction viewAction;
    /**
     * Created lazily by getStatisticsModel.
     */
    private OutlierDetectionSettingsDialog statisticsModel;
    private CalculateAction detectorAction;
    /**
     * Null until the first calculateOutliers call.
     */
    private LongIntPayload lastSettings;

    @Override
    protected Renderer createModel() {
        return newTableModel();
    }

    @Override
    public ComparisonConfig getStatisticsSource() {
        return getStatistics();
    }

    @Override
    public SectionViewFilterPanel getContext() { return getAnalysisView(); }
}
