/*
 * Shows outlier statistics for recorded method runs as a table and switches between three cards: a
 * record notice, a calculate notice, and the "enabled" table. requestOutlierData turns the current
 * OutlierSettings into an OutlierRequest, keeps it in lastRequest and sends a
 * GET_OUTLIER_DETECTION command whose result reaches showResult. showResult then fills
 * OutlierTableModel on the Swing event thread. onSettingChanged compares a freshly built request
 * with lastRequest, so a settings change only triggers a new fetch when the request itself would
 * differ. When the recording action reports "recording" as true, the view drops its rows and goes
 * back to the calculate card.
 */
package com.zendeno.frontend.advancedcpu.outlier;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HelpLabels;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.Sizes;
import com.welneria.framework.gui.menu.StatusBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.SettingChange;
import com.zendeno.config.context.ConfigContext;
import com.zendeno.config.settings.OutlierSettings;
import com.zendeno.config.settings.SettingsProvider;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.comm.request.OutlierRequest;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.comm.response.CallTreeEvent;
import com.zendeno.core.comm.response.OutlierResult;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.DialogAction;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.toplevel.common.EventPopupMenu;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.ThreadLabelPanel;
import com.zendeno.frontend.cpu.view.action.CpuRecordingAction;
import com.zendeno.frontend.k.b.e.actions.AddExceptionalMethodAction;
import com.zendeno.frontend.dialogs.model.OutlierViewModel;
import com.zendeno.frontend.dialogs.session.SessionSettingsDialog;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.result.view.SettingsListener;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.result.view.ViewModelSupport;
import com.zendeno.frontend.statistics.Calculable;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.calculate.CalculateAction;
import com.zendeno.frontend.result.view.param.ThreadStatusSelector;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.view.table.TableMouseListener;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.result.view.table.action.CalculateMenuAction;
import com.zendeno.frontend.result.view.table.action.ExportMenuAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class OutlierDetectionView extends BaseTablePanel
    implements SettingsListener, TableMouseListener, Calculable, ViewListener {

    /**
     * Help id returned by getHelpId; the two strings below are card names passed to addView and
     * showCard.
     */
    private static final String OUTLIER_KEY = "zendeno.advancedCpu.outlierDetection";
    private static final String START_RECORDING_ACTION = "startRecording";
    private static final String CALCULATE_ACTION = "calculate";

    private CalculatePanel recordNoticePanel;
    private CalculatePanel calculateNoticePanel;
    private ThreadLabelPanel threadStatusPanel;
    private HyperlinkButton changeLink;
    private EventPopupMenu outlierOptions;
    private AddExceptionalMethodAction addExceptionalMethodAction;
    private CalculateMenuAction calculateMenu;
    private ExportMenuAction exportMenu;
    private CalculateAction calculateAction;
    /**
     * Request sent by the latest requestOutlierData call; onSettingChanged compares against it
     * with equals to decide between refetching and only repainting.
     */
    private OutlierRequest lastRequest;

    /**
     * This is static because it runs inside the super(...) call, before the instance exists. It
     * takes the session's view holder object, sets instrumentation on and heap dump off, and hands
     * the same object to the base class as its data provider.
     */
    private static ViewDataProvider<FrontendFrame> createProvider(CpuView session) {
        ViewAvailability viewAvailability = (ViewAvailability)session.getViewHolder().get();
        viewAvailability.setInstrumentationFlag(true);
        viewAvailability.setHeapDumpFlag(false);
        return viewAvailability;
    }

    public OutlierDetectionView(CpuView session, boolean restoreState) {
        super(session, createProvider(session));

        initView(TopLevelViewType.OUTLIER_DETECTION, restoreState);
    }

    /**
     * getContainer is overridden below to return this same session, so either accessor gives the
     * CpuView.
     */
    public CpuView getSession() {
        return (CpuView)super.getContainer();
    }

    /**
     * Despite its name, this returns the session's recording action. The status bar, the toolbar,
     * the record notice card and the "recording" property listener all use it.
     */
    public CpuRecordingAction getSessionStatistics() {
        return getSession().getRecordingPanel();
    }

    /**
     * Calling this sends a new outlier request as a side effect and always reports calculation as
     * enabled.
     */
    @Override
    public boolean isCalculationEnabled() {
        requestOutlierData();
        return true;
    }

    @Override
    public String getCalculateText() {
        // The "*" argument fills the placeholder in the localized label.
        return CpuMessages.getString(
            "outlier.statistics.calculate.label",
            new Object[]{"*"});
    }

    @Override
    public String getActionName() {
        return CpuMessages.getString("calculate.outlier.statistics.action");
    }

    @Override
    public String getActionDescription() {
        return CpuMessages.getString("calculate.outlier.statistics.description");
    }

    @Override
    public ViewModelSupport.ViewModelSource<OutlierViewModel> createModelSource() {
        // Each call of the returned source builds a new OutlierViewModel bound to the main frame.
        return () -> new OutlierViewModel(getMainFrame());
    }

    public AddExceptionalMethodAction getStatisticsMenu() {
        return addExceptionalMethodAction;
    }

    public CalculateMenuAction getCalculateMenu() {
        return calculateMenu;
    }

    public ExportMenuAction getExportMenu() {
        return exportMenu;
    }

    /**
     * The class, method and signature getters follow the same path: selected row, then the method
     * id, then the main frame's method registry. Each returns null when no row is selected.
     */
    @Override
    public String getClassName() {
        MethodDescriptor2 callInfo = getSelectedMethod();
        if (callInfo == null) {
            return null;
        }
        ClassDescriptor descriptor = callInfo.getClassDescriptor();
        // A method without a class descriptor yields null instead of throwing.
        return descriptor != null? descriptor.getName(): null;
    }

    @Override
    public String getMethodName() {
        MethodDescriptor2 callInfo = getSelectedMethod();
        if (callInfo == null) {
            return null;
        }
        return callInfo.getMethodName();
    }

    @Override
    public String getMethodSignature() {
        MethodDescriptor2 callInfo = getSelectedMethod();
        if (callInfo == null) {
            return null;
        }
        return callInfo.getMethodSignature();
    }

    @Override
    public SessionConfig getSessionConfig() {
        return getMainFrame().getSessionConf();
    }

    /**
     * JTable reports -1 when nothing is selected, which is mapped to null here.
     */
    public OutlierResult.Row getSelectedOutlierRow() {
        int row = getTable().getSelectedRow();
        if (row < 0) {
            return null;
        }
        return ((OutlierTableModel)getTableModel()).getRow(row);
    }

    /**
     * Resolves the row's numeric method id through the registry, so it depends on the registry
     * knowing the method ids sent in the result.
     */
    private MethodDescriptor2 getSelectedMethod() {
        OutlierResult.Row row = getSelectedOutlierRow();
        if (row == null) {
            return null;
        }
        return getMainFrame().getMethodRegistry().findMethod(row.getMethodId());
    }

    @Override
    public void refresh() {
        ((OutlierTableModel)getTableModel()).applyRows();
    }

    @Override
    protected TablePopupMenu createMenu() {
        return new OutlierMenu(this);
    }

    @Override
    protected boolean isSummaryEnabled() {
        return true;
    }

    /**
     * The event bus holds the outlier settings, and both buildRequest and onSettingChanged read
     * them from here.
     */
    public OutlierSettings getRequestConfig() {
        return getEventBus().getSettings();
    }

    /**
     * The base reset runs first; the model then reloads its rows and restores its default column
     * states.
     */
    @Override
    protected void resetTable() {
        super.resetTable();
        ((OutlierTableModel)getTableModel()).refresh();
        ((OutlierTableModel)getTableModel()).resetColumnStates();
    }

    protected OutlierTableModel buildTableModel() {
        return new OutlierTableModel(this);
    }

    @Override
    public String getHelpId() {
        return OUTLIER_KEY;
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Re-renders whatever result the base class currently holds, without sending a new
        // request.
        OutlierResult result = getResult();
        showResult(result);
    }

    private void showResult(OutlierResult result) {
        showRows(result.getRows());
    }

    private void showRows(final List<OutlierResult.Row> rows) {
        // Every card, selection and row update runs on the event dispatch thread, whichever thread
        // delivers the result. Selection is cleared before the rows change so it cannot point at a
        // stale row index.
        EdtRunner.invokeLater(() -> {
            showCard("enabled");
            getMainFrame().refreshAll();
            getTable().clearSelection();
            ((OutlierTableModel)getTableModel()).setRows(rows);
        });
    }

    /**
     * Sends the request asynchronously; the table is only updated when the executor calls
     * showResult with an OutlierResult.
     */
    public void requestOutlierData() {
        OutlierRequest request = buildRequest();
        // This is stored before the request is sent, so onSettingChanged compares against what was
        // asked for, not what has arrived.
        lastRequest = request;
        getMainFrame().getRequestExecutor().execute(
            CommandType.GET_OUTLIER_DETECTION,
            request,
            OutlierResult.class,
            this::showResult);
    }

    /**
     * The time span is given in milliseconds. For example, an amount of 5 and a unit whose
     * getMillis() is 1000 give 5000. The cast makes the multiplication long arithmetic, so a large
     * amount cannot wrap around as an int product would.
     */
    private OutlierRequest buildRequest() {
        OutlierSettings settings = getRequestConfig();
        return new OutlierRequest(
            (long)settings.getAmount() * settings.getUnit().getMillis(),
            settings.getThreshold());
    }

    /**
     * When a snapshot is being opened, data is fetched at once. A live session with recorded data
     * shows the calculate card, and one without data shows the record card. The thread status
     * label is refreshed every time the view is shown, because the session setting may have
     * changed.
     */
    @Override
    public void onShow() {
        super.onShow();
        if (getMainFrame().getSessionController().isOpeningSnapshot()) {
            requestOutlierData();
        } else if (getSessionStatistics().hasRecordedData()) {
            showCard(CALCULATE_ACTION);
        } else {
            showCard(START_RECORDING_ACTION);
        }
        threadStatusPanel.setThreadInfo(getThreadStatus());
    }

    @Override
    public void detach() {
        super.detach();
        // Releases the items held by the options popup along with the base class listeners.
        outlierOptions.detachItems();
    }

    /**
     * The four action fields are assigned before super.initActions(), and updateActions below
     * dereferences three of them without a null check.
     */
    @Override
    protected void initActions() {
        calculateAction = new CalculateAction(this);
        addExceptionalMethodAction = new AddExceptionalMethodAction(this);
        calculateMenu = new CalculateMenuAction(getMainFrame(), this);
        exportMenu = new ExportMenuAction(getMainFrame(), this);
        super.initActions();
    }

    @Override
    protected void createComponents() {
        // Uses calculateAction, which is assigned in initActions, and the recording action from
        // the session.
        super.createComponents();

        CpuRecordingAction recordingAction = getSessionStatistics();
        recordNoticePanel = new CalculatePanel<>(
            this,
            recordingAction,
            FrontendMessages.getMessage("press.record.cpu.label", new Object[]{"*"}));
        calculateNoticePanel = new CalculatePanel<>(
            this,
            calculateAction,
            CpuMessages.getString("press.record.outlier.label", new Object[]{"*"}));
        threadStatusPanel = new ThreadLabelPanel();
        // Clicking the link opens the session settings dialog, where the thread status shown next
        // to it is configured.
        changeLink = new HyperlinkButton(
            FrontendMessages.getMessage("change.link.label"),
            event -> openSessionSettings());
        outlierOptions = new EventPopupMenu(getMainFrame());
    }

    /**
     * Only a change to the outlier settings key matters here. If the rebuilt request differs from
     * lastRequest (for example, a new threshold), data is fetched again. Otherwise the existing
     * rows are repainted so display-only changes still show.
     */
    @Override
    public void onSettingChanged(SettingChange change) {
        super.onSettingChanged(change);
        if (change.getKey().equals(getRequestConfig().getKey())) {
            if (!buildRequest().equals(lastRequest)) {
                requestOutlierData();
            } else {
                ((OutlierTableModel)getTableModel()).fireTableDataChanged();
            }
        }
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // These card names must match the strings passed to showCard in onShow and in the
        // recording listener.
        addView(recordNoticePanel, START_RECORDING_ACTION);
        addView(calculateNoticePanel, CALCULATE_ACTION);

        JPanel panel = getContentPanel();
        // The thread status row sits above the table and the options popup component below it.
        panel.add(createStatusPanel(), BorderLayout.NORTH);
        panel.add(outlierOptions, BorderLayout.SOUTH);
        applyBorder();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        getMainFrame().addSettingsListener(this);

        // Only a non-empty selection calls updateActions(true); clearing the selection does not
        // call updateActions from this listener.
        getTable().getSelectionModel().addListSelectionListener(
            event -> {
                if(getTable().getSelectedRow() > -1) {
                    updateActions(true);
                }
            });

        // Starting a new recording makes the old rows stale, so they are cleared and the calculate
        // card prompts for a fresh calculation. A change to false leaves the view as it is.
        getSessionStatistics().addPropertyChangeListener(event -> {
            if (
                event.getPropertyName().equals("recording")
                && (Boolean)event.getNewValue()
            ) {
                showCard(CALCULATE_ACTION);
                ((OutlierTableModel)getTableModel()).clearRows();
            }
        });
    }

    private JPanel createStatusPanel() {
        // Three columns: help label, a growing thread status panel, and a trailing cell.
        JPanel root = new JPanel(new MigLayout(EdtRunner.getDefaultInsets(Edge.TOP), "[][grow][]"));
        HelpLabels.addWithHelp(
            new JLabel(FrontendMessages.getMessage("thread.status.label")),
            root,
            CpuMessages.getText(
                "outlier.detection.thread.status",
                "The thread status for which outlier detection is recorded is " +
                    "the same as the one that is configured for recording " +
                    "exceptional method runs. It can be changed in the session settings."));
        // The status panel keeps a fixed row height and stretches horizontally; the change link is
        // attached to it rather than added to root directly.
        root.add(threadStatusPanel, "growx, h " + Sizes.ROW_HEIGHT);
        threadStatusPanel.setLinkComponent(changeLink);
        return root;
    }

    @Override
    protected void buildStatusBar(StatusBarBuilder statusBarBuilder) {
        super.buildStatusBar(statusBarBuilder);
        // Calculate comes first, then the recording action, each followed by a separator. The
        // primary toolbar below uses the same order.
        statusBarBuilder.addButton(calculateAction, StatusBarBuilder.DEFAULT);
        statusBarBuilder.addSeparator(StatusBarBuilder.DEFAULT);
        statusBarBuilder.addButton(getSessionStatistics(), StatusBarBuilder.DEFAULT);
        statusBarBuilder.addSeparator(StatusBarBuilder.DEFAULT);
    }

    @Override
    protected void buildPrimaryToolbar(MenuBuilder topToolbarBuilder) {
        super.buildPrimaryToolbar(topToolbarBuilder);
        topToolbarBuilder.addAction(calculateAction, MenuBuilder.PRIMARY);
        topToolbarBuilder.addSeparator(MenuBuilder.PRIMARY);
        topToolbarBuilder.addAction(getSessionStatistics(), MenuBuilder.PRIMARY);
        topToolbarBuilder.addSeparator(MenuBuilder.PRIMARY);

        // The glue before the exceptional-method action and before the calculate and export pair
        // spaces the secondary group.
        topToolbarBuilder.addGlue(MenuBuilder.SECONDARY);
        topToolbarBuilder.addAction(addExceptionalMethodAction, MenuBuilder.SECONDARY);
        topToolbarBuilder.addGlue(MenuBuilder.SECONDARY);
        topToolbarBuilder.addAction(calculateMenu, MenuBuilder.SECONDARY);
        topToolbarBuilder.addAction(exportMenu, MenuBuilder.SECONDARY);
        topToolbarBuilder.addSeparator(MenuBuilder.SECONDARY);
    }

    @Override
    public boolean onMouseClicked(JTable table, MouseEvent event) {
        // A double click runs the calculate menu action on the selected row and consumes the
        // event. Other clicks go to the base handling.
        if (event.getClickCount() == 2) {
            calculateMenu.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return super.onMouseClicked(table, event);
    }

    /**
     * The three row actions need both the enabled flag and a selected row. For example,
     * updateActions(true) with no selection still leaves them disabled.
     */
    @Override
    protected void updateActions(boolean enabled) {
        super.updateActions(enabled);
        boolean hasSelection = getTable().getSelectedRow() >= 0;
        addExceptionalMethodAction.setEnabled(enabled && hasSelection);
        calculateMenu.setEnabled(enabled && hasSelection);
        exportMenu.setEnabled(enabled && hasSelection);
    }

    @Override
    public JTable getTable() {
        return super.getTable();
    }

    /**
     * Adds the thread status as a parameter entry, using the same config-derived scope as the
     * status panel. The options popup then adds its own entries.
     */
    @Override
    protected void addParameters(List parameters) {
        super.addParameters(parameters);

        ThreadStatusSelector threadStatusSelector = new ThreadStatusSelector();
        CallTreeScope threadState = getThreadStatus();
        threadStatusSelector.setThreadState(threadState);
        parameters.add(
            new ItemDescriptor(
                FrontendMessages.getMessage("thread.status.parameter.label"),
                "threadStatus",
                threadState.getLabel(),
                threadStatusSelector));

        outlierOptions.addParameters(parameters);
    }

    /**
     * Reads the thread status key from the session config and falls back to CallTreeScope.ALL when
     * the config gives none.
     */
    private CallTreeScope getThreadStatus() {
        return CallTreeScope.fromConfig(
            getSessionConfig().getThreadStatusKey(),
            CallTreeScope.ALL);
    }

    @Override
    protected void addFilterItems(List filterItems) {
        super.addFilterItems(filterItems);
        // Adds a thread-state filter item fixed to RUNNING, followed by the popup's own filter
        // items.
        filterItems.add(createThreadStateItem(CallTreeScope.RUNNING));
        outlierOptions.addFilterItems(filterItems);
    }

    @Override
    public boolean validate(
        Properties storedSettings,
        ConfigContext configContext
    ) {
        // Validation stops at the first failure: the base settings are checked first, then the
        // outlier options.
        if (!super.validate(storedSettings, configContext)) {
            return false;
        }
        if (!outlierOptions.validate(storedSettings)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean accepts(CallTreeEvent.EventFilterItem item) {
        // Blocked event filter items are rejected; all others are accepted.
        return !item.isBlocked();
    }

    /**
     * Undocking is offered only when recorded data exists and the results table card is showing,
     * not either notice card.
     */
    @Override
    protected boolean isUndockable() {
        return (
            getSession().getRecordingPanel().hasRecordedData()
            && Objects.equals(getCurrentKey(), "enabled")
        );
    }

    /**
     * The dialog class is set on the main frame's shared open-settings action before it is fired,
     * and that setting stays on the action afterwards.
     */
    private void openSessionSettings() {
        FrontendFrame mainFrame = getMainFrame();
        DialogAction action = mainFrame.getOpenSettingsAction();
        action.setDialogClass(SessionSettingsDialog.class);
        action.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected ResultTableModel createTableModel() {
        return buildTableModel();
    }

    @Override
    public SettingsProvider getRequestSettings() {
        return getRequestConfig();
    }

    /**
     * Narrows the container to the CpuView session; getSession casts the base container to
     * CpuView.
     */
    @Override
    public ViewContext getContainer() {
        return getSession();
    }
}
