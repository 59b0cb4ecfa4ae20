/*
 * Lists methods whose invocation times stand out, using the thresholds from the outlier detection
 * settings. requestOutliers builds an OutlierRequest from those settings, remembers it in
 * lastRequest and sends it through the owner's executor. handleResult then switches to the table
 * card and replaces the model's rows later through SwingUtils.runLater. onResume and a listener on
 * the record action choose between the start-recording, calculate and table cards. A settings
 * change sends a new request only when the derived request differs, and the row selection enables
 * the three row actions that the context menu shares.
 */
package com.zendeno.frontend.advancedcpu.outlier;

import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.base.calltree.OutlierRequest;
import com.zendeno.core.base.snapshot.OutlierResult;
import com.zendeno.core.base.snapshot.OutlierResult.Entry;
import com.zendeno.core.base.snapshot.RecordingStatus;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.OpenSettingsAction;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.ThreadNameLabel;
import com.zendeno.frontend.k.b.e.exceptionalmethod.ExceptionalMethodAction;
import com.zendeno.frontend.cpu.view.action.CpuRecordAction;
import com.zendeno.frontend.bookmarks.GlobalFilterView;
import com.zendeno.frontend.settings3.OutlierDetectionSettingsPanel;
import com.zendeno.frontend.settings2.CpuSettingsPanel;
import com.zendeno.frontend.views.display.Availability;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.views.display.SettingsPanelProvider;
import com.zendeno.frontend.statistics.ui.CalculateTextProvider;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.d.b.calculation.CalculateAction;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.views.display.grid.GridContextMenu;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.frontend.d.b.thread.ThreadStatusLegend;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.OutlierDetectionSettings;
import com.zendeno.view.settings.ViewSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class OutlierDetectionPanel extends BaseTablePanel implements Executable, ColumnDataSource,
        CallTracerListener, CalculateTextProvider
{
    private static final String titleKey = "zendeno.advancedCpu.outlierDetection";
    private static final String startRecordingKey = "startRecording";
    private static final String calculateKey = "calculate";

    /**
     * Shown on the start-recording card, with a button bound to the CPU record action.
     */
    private LabeledButtonPanel startRecordingButton;
    /**
     * Shown on the calculate card, with a button bound to calculateSource.
     */
    private LabeledButtonPanel calculateButton;
    /**
     * Shows the thread status that outliers are recorded for, with a link to change it.
     */
    private ThreadNameLabel threadStatusBox;
    private HyperlinkButton changeLinkButton;
    private GlobalFilterView filterPanel;

    /**
     * Row actions created in initializeModel. They are enabled only while a row is selected and
     * are also placed in the context menu.
     */
    private ExceptionalMethodAction viewAction;
    private ShowSourceAction jumpAction;
    private ShowBytecodeAction copyAction;
    private CalculateAction calculateSource;

    /**
     * Request most recently sent. onDataUpdate compares a rebuilt request against it to decide
     * whether to ask again.
     */
    private OutlierRequest lastRequest;

    /**
     * Static because it runs inside the super constructor call. It turns on instrumentation on the
     * owner policy's availability object, clears the snapshot-disabled flag and returns that same
     * object.
     */
    private static Availability<FrontendContext> createAvailability(CpuView owner) {
        ViewAvailability availability = (ViewAvailability)owner.getPolicy().getAvailability();
        availability.setInstrumentationEnabled(true);
        availability.setSnapshotDisabled(false);
        return availability;
    }
    
    public OutlierDetectionPanel(CpuView owner) {
        super(owner, createAvailability(owner));
        setViewType(ViewType.OUTLIER_DETECTION);
    }

    public CpuView getCpuView() {
        return (CpuView)super.getParentGroup();
    }

    public CpuRecordAction getRecordingState() {
        return getCpuView().getRecordAction();
    }

    @Override
    public boolean isCalculationEnabled() {
        requestOutliers();
        return true;
    }

    @Override
    public String getCalculateTextBefore() {
        return CpuMessages.getString("outlier.statistics.calculate.prefix");
    }

    @Override
    public String getCalculateTextAfter() {
        return CpuMessages.getString("outlier.statistics.calculate.suffix");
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
    public SettingsPanelProvider.ViewDataSource<OutlierDetectionSettingsPanel> createDataSource() {
        return () -> new OutlierDetectionSettingsPanel((FrontendContext)getOwner());
    }

    public ExceptionalMethodAction getViewAction() {
        return viewAction;
    }

    public ShowSourceAction getJumpAction() {
        return jumpAction;
    }

    public ShowBytecodeAction getCopyAction() {
        return copyAction;
    }

    @Override
    public String getKey() {
        MethodDescriptor2 descriptor = getSelectedSite();
        if (descriptor == null) {
            return null;
        }
        ClassInfo classInfo = descriptor.getClassInfo();
        if (classInfo != null) {
            return classInfo.getClassName();
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        // Method name of the selected row, or null without a selected method.
        MethodDescriptor2 descriptor = getSelectedSite();
        if (descriptor == null) {
            return null;
        }
        return descriptor.getMethodName();
    }

    @Override
    public String getTooltip() {
        // Full method signature of the selected row, or null without a selected method.
        MethodDescriptor2 descriptor = getSelectedSite();
        if (descriptor == null) {
            return null;
        }
        return descriptor.getMethodSignature();
    }

    @Override
    public SessionConfig2 getDataType() {
        return ((FrontendContext)getOwner()).getSessionConf();
    }

    public Entry getSelectedEntry() {
        // getSelectedRow is negative when nothing is selected, and this method then returns null.
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow < 0)
            return null;
        return ((OutlierStatisticsModel)getTableModel()).getRow(selectedRow);
    }

    private MethodDescriptor2 getSelectedSite() {
        Entry entry = getSelectedEntry();
        if (entry == null) {
            return null;
        }
        // Resolves the entry's method id through the owner's method registry.
        return ((FrontendContext)getOwner()).getMethodRegistry().findMethod(entry.getMethodId());
    }

    @Override
    public void execute() {
        ((OutlierStatisticsModel)getTableModel()).refreshVisibleRows();
    }

    @Override
    protected GridContextMenu createContextMenu() {
        return new OutlierStatisticsLayout(this);
    }

    @Override
    protected boolean isSelectRowOnPopup() {
        return true;
    }

    public OutlierDetectionSettings getParameters() {
        return getSettingsStore().getOutlierDetectionSettings();
    }

    @Override
    protected void onSelectionUpdated() {
        super.onSelectionUpdated();
        ((OutlierStatisticsModel)getTableModel()).reinstallColumns();
        ((OutlierStatisticsModel)getTableModel()).resetCustomColumns();
    }

    protected OutlierStatisticsModel createTableModel() {
        return new OutlierStatisticsModel(this);
    }

    @Override
    public String getTitle() {
        return titleKey;
    }

    @Override
    public void refresh() {
        super.refresh();
        // The profile data is handled as an OutlierResult, just like a fresh request result.
        handleResult(getProfileData());
    }

    private void handleResult(OutlierResult result) {
        showRows(result.getEntries());
    }

    private void showRows(final List<Entry> entries) {
        // The UI work is deferred through runLater. The selection is cleared before the rows
        // change so that no old row index carries over to the new list.
        SwingUtils.runLater(() -> {
            setCurrentCard("enabled");
            getTable().clearSelection();
            ((OutlierStatisticsModel)getTableModel()).setRows(entries);
        });
    }

    public void requestOutliers() {
        OutlierRequest request = buildRequest();
        // Set before the asynchronous call, so comparisons use the latest sent request even while
        // its result is pending.
        lastRequest = request;
        ((FrontendContext)getOwner()).getExecutor()
                .execute(CommandType.GET_OUTLIER_DETECTION, request, OutlierResult.class, this::handleResult);
    }

    private OutlierRequest buildRequest() {
        OutlierDetectionSettings settings = getParameters();
        // The threshold is cast to long before it is multiplied by the unit multiplier, so the
        // product is computed in long arithmetic. For example, 3000 with a multiplier of 1000000
        // gives 3000000000, which does not fit in an int.
        return new OutlierRequest((long)settings.getMaxThreshold() * settings.getMaxThresholdUnit().getMultiplier(),
                settings.getMinInvocations());
    }

    @Override
    public void onResume() {
        super.onResume();
        // An active session requests outliers right away. Otherwise a started recording shows the
        // calculate card, and anything else shows the start-recording card. The thread status
        // label is refreshed in every case.
        if (((FrontendContext)getOwner()).getEventBus().isSessionActive())
            requestOutliers();
        else if (getRecordingState().isStarted())
            setCurrentCard(calculateKey);
        else
            setCurrentCard(startRecordingKey);
        threadStatusBox.setThreadInfo(getThreadStatus());
    }

    @Override
    public void onClose() {
        super.onClose();
        // Releases the global filter view when the panel closes.
        filterPanel.release();
    }

    @Override
    protected void initializeModel() {
        // The actions exist before the inherited initializeModel runs, so they are not null if
        // that call reads them.
        calculateSource = new CalculateAction(this);
        viewAction = new ExceptionalMethodAction(this);
        jumpAction = new ShowSourceAction(getOwner(), this);
        copyAction = new ShowBytecodeAction(getOwner(), this);
        super.initializeModel();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        CpuRecordAction recordingState = getRecordingState();
        startRecordingButton =
                new LabeledButtonPanel<>(this, recordingState, FrontendMessages.getMessage("press.button.prefix"),
                        FrontendMessages.getMessage("press.record.cpu.suffix"));
        calculateButton =
                new LabeledButtonPanel<>(this, calculateSource, FrontendMessages
                        .getMessage("press.button.prefix"), CpuMessages.getString("press.record.outlier.suffix"));
        threadStatusBox = new ThreadNameLabel();
        // The change link opens the CPU settings page.
        changeLinkButton = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), event -> openSettings()
        );

        filterPanel = new GlobalFilterView((FrontendContext)getOwner());
    }

    @Override
    public void onDataUpdate(SettingsChangeEvent event) {
        super.onDataUpdate(event);
        // Reacts only to changes of the outlier settings key. A rebuilt request that differs, for
        // example because the minimum invocations went from 10 to 20, is sent again. An equal
        // request only repaints the table.
        if (event.getName().equals(getParameters().getSettingsKey())) {
            // parameters were changed by applying new settings
            OutlierRequest newRequest = buildRequest();
            if (!newRequest.equals(lastRequest))
                requestOutliers(); // Recalculate
            else
                ((OutlierStatisticsModel)getTableModel()).fireTableDataChanged();
        }
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Adds the start-recording and calculate cards beside the table card.
        addCard(startRecordingButton, startRecordingKey);
        addCard(calculateButton, calculateKey);

        JPanel contentPanel = getContentPanel();
        // Thread status goes above the table and the global filter below it.
        contentPanel.add(createThreadStatusPanel(), BorderLayout.NORTH);
        contentPanel.add(filterPanel, BorderLayout.SOUTH);
        applyBorder();
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        ((FrontendContext)getOwner()).registerExecutable((Executable)this);
        // This listener only ever sets the selection flag to true; it is never cleared here.
        getTable().getSelectionModel().addListSelectionListener(e -> {
            if (getTable().getSelectedRow() > -1)
                setHasSelection(true);
        });
        // When recording switches on, the calculate card is shown and the old rows are dropped,
        // since they belong to earlier data.
        getRecordingState().addPropertyChangeListener(event -> {
            if (event.getPropertyName().equals("recording") && (Boolean)event.getNewValue()) {
                setCurrentCard(calculateKey);
                ((OutlierStatisticsModel)getTableModel()).clearRows();
            }
        });
    }

    /**
     * Builds the thread status row: a label with help text, the status field and the change link
     * placed on that field.
     */
    private JPanel createThreadStatusPanel() {
        JPanel panel = new JPanel(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP), "[][grow][]"));
        FormUtils.addLabeledPanel(new JLabel(FrontendMessages.getMessage("thread.status.label")), panel, CpuMessages
                .getText("outlier.detection.thread.status",
                        "The thread status for which outlier detection is recorded is the same " +
                                "as the one that is configured for recording exceptional method runs. " +
                                "It can be changed in the session settings."));
        panel.add(threadStatusBox, "growx, h " + ThemeColors.FIELD_HEIGHT);

        threadStatusBox.setLink(changeLinkButton);

        return panel;
    }

    @Override
    protected void buildToolBar(ToolBarBuilder helper) {
        super.buildToolBar(helper);
        helper.addPlainButton(calculateSource, ToolBarBuilder.PRIORITY_LOW);
        helper.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
        helper.addPlainButton(getRecordingState(), ToolBarBuilder.PRIORITY_LOW);
        helper.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void addToolbar(MenuBuilder builder) {
        super.addToolbar(builder);

        builder.addAction(calculateSource, MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
        builder.addAction(getRecordingState(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);

        builder.prependSpacer(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(viewAction, MenuBuilder.PRIORITY_MEDIUM);
        builder.prependSpacer(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(jumpAction, MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(copyAction, MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    public boolean handleMouseClick(JTable table, MouseEvent e) {
        if (e.getClickCount() == 2) {
            jumpAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return super.handleMouseClick(table, e);
    }

    @Override
    protected void setHasSelection(boolean hasSelection) {
        super.setHasSelection(hasSelection);
        boolean rowSelected = getTable().getSelectedRow() >= 0;
        viewAction.setEnabled(hasSelection && rowSelected);
        jumpAction.setEnabled(hasSelection && rowSelected);
        copyAction.setEnabled(hasSelection && rowSelected);
    }

    @Override
    public JTable getTable() {
        return super.getTable();
    }

    @Override
    protected void addExportHeaders(List headers) {
        super.addExportHeaders(headers);

        ThreadStatusLegend legend = new ThreadStatusLegend();
        CallTreeScope scope = getThreadStatus();
        legend.setStatus(scope);
        headers.add(new ItemDescriptor(FrontendMessages.getMessage("thread.status.parameter.label"),
                "threadStatus", scope.getValueKey(), legend));

        filterPanel.addDescriptors(headers);
    }

    private CallTreeScope getThreadStatus() {
        // Thread status comes from the session's thread selection, with ALL as the fallback.
        return CallTreeScope.of(getDataType().getThreadSelection(), CallTreeScope.ALL);
    }

    @Override
    protected void addFilterItems(List filters) {
        super.addFilterItems(filters);
        // Adds a running-status filter item, then the global filter's options.
        filters.add(createStatusDescriptor(CallTreeScope.RUNNING));
        filterPanel.addOptions(filters);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportFormat format) {
        // Stops at the first step that fails. The inherited properties are applied first, then the
        // filter's command-line properties.
        if (!super.applyProperties(properties, format))
            return false;
        if (!filterPanel.applyCliProperties(properties))
            return false;
        return true;
    }

    @Override
    public boolean isApplicable(RecordingStatus.RecordedState recordedState) {
        // This view applies only when the recorded state has no CPU data.
        return !recordedState.hasCpuData();
    }

    private void openSettings() {
        // Points the shared open-settings action at the CPU settings page before running it.
        OpenSettingsAction openSettings = ((FrontendContext)getOwner()).getOpenSettingsAction();
        openSettings.setTargetClass(CpuSettingsPanel.class);
        openSettings.actionPerformed(new ActionEvent(this, 0, null));
    }

	@Override
	protected SortableTableModel2 createModel() {
		return createTableModel();
	}

    @Override
    public ViewSettings getViewSettings() {
        // This view's settings are the outlier detection settings.
        return getParameters();
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        return getCpuView();
    }
}
