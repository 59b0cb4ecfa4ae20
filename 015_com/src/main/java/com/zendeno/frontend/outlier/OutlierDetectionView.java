/*
 * Shows outlier statistics for profiled methods in a sortable table. It fetches them by sending an
 * OutlierDetectionRequest to the action host and receiving OutlierStatistics back. On activation
 * it sends a request if CPU data exists, or otherwise shows a card asking the user to calculate or
 * to start recording. Replies arrive in profilingDataAvailable and are handed to the Swing event
 * thread, which replaces the rows of the OutlierTableModel. The last request sent is kept so that
 * settings events send a new one only when its parameters differ. Row selection enables the three
 * row actions, which the toolbar group and the context menu share.
 */
package com.zendeno.frontend.outlier;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.LinkButton;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.action.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.export.ExportContext;
import com.zendeno.config.view.MethodViewSettings;
import com.zendeno.config.view.ViewBase;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.protocol.request.OutlierDetectionRequest;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.protocol.response.ClientState;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.response.OutlierStatistics;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.dialogs.session.ProfilingSettingsTab;
import com.zendeno.frontend.dialogs.statistics.DetailViewBase;
import com.zendeno.frontend.dialogs.statistics.StatisticsDetailView;
import com.zendeno.frontend.ui.view.DataSource;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.ui.view.ProfilingEventListener;
import com.zendeno.frontend.ui.view.TableSettings;
import com.zendeno.frontend.ui.view.filter.ThreadStateSelector;
import com.zendeno.frontend.ui.view.hint.Calculable;
import com.zendeno.frontend.ui.view.hint.ToggleHint;
import com.zendeno.frontend.ui.view.hint.actions.CalculateAction;
import com.zendeno.frontend.ui.view.table.ColumnTableModel;
import com.zendeno.frontend.ui.view.table.MethodSelection;
import com.zendeno.frontend.ui.view.table.TableViewBase;
import com.zendeno.frontend.ui.view.table.ToolbarGroup;
import com.zendeno.frontend.ui.view.table.actions.RefreshAction;
import com.zendeno.frontend.ui.view.table.actions.ShowDetailsAction;
import com.zendeno.frontend.views.CpuTableSettings;
import com.zendeno.frontend.views.HotSpotIgnoreAction;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.ViewFilterPanel;
import com.zendeno.frontend.views.cpu.ThreadStatusField;
import com.zendeno.frontend.views.cpu.outlier.actions.OutlierAction;
import com.zendeno.frontend.views.cpu.recording.RecordCpuAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * View for displaying outlier results.
 */
public class OutlierDetectionView extends TableViewBase
  implements DataListener, ProfilingEventListener, MethodSelection, Calculable, MonitorPageListener
{
  /**
   * Key returned by getPreferenceKey for storing this view's preferences.
   */
  private static final String OUTLIER_CONFIG_KEY = "zendeno.advancedCpu.outlierDetection";
  /**
   * Card names registered in layoutControls and chosen by showCard, so both places must use the
   * same strings.
   */
  private static final String START_RECORDING = "startRecording";
  private static final String CALCULATE = "calculate";

  private ToggleHint recordPanel;
  private ToggleHint calculatePanel;
  private ThreadStatusField threadStatusSelector;
  private LinkButton changeButton;
  private ViewFilterPanel settingsPanel;
  private OutlierAction outlierAction;
  private ShowDetailsAction showDetailsAction;
  private RefreshAction refreshAction;
  private StatisticsDetailView statisticsView;
  private CalculateAction outlierCalculator;
  /**
   * Request most recently sent by recalculateOutliers, compared in handleEvent to skip repeated
   * requests; null until the first recalculation.
   */
  private OutlierDetectionRequest outlierConfig;

  /**
   * Builds this view's table settings from the session model's settings via copy(), then makes
   * them filterable and not expandable so rows stay flat. The cast fails if the model's settings
   * are not CpuTableSettings.
   */
  private static TableSettings<FrontendContext> createStatisticsModel(HotSpotIgnoreAction model) {
    CpuTableSettings statisticsModel = (CpuTableSettings) model.getTableSettings().copy();
    statisticsModel.setFilterable(true);
    statisticsModel.setExpandable(false);
    return statisticsModel;
  }

  /**
   * Passes the session model and the derived table settings to the base, then tags the view with
   * the outlier detection type.
   */
  public OutlierDetectionView(HotSpotIgnoreAction outlierModel) {
    super(outlierModel, createStatisticsModel(outlierModel));
    setViewType(ViewType.OUTLIER_DETECTION);
  }

  public HotSpotIgnoreAction getOutlierSession() {
    return ((HotSpotIgnoreAction)super.getSessionModel());
  }

  public RecordCpuAction getRecordingModel() {
    return getOutlierSession().getRecordingModel();
  }

  /**
   * Sends a fresh request and reports true whether or not a reply ever arrives.
   */
  @Override
  public boolean refreshOutliers() {
    recalculateOutliers();
    return true;
  }

  @Override
  public String getStatisticsName() {
    return "outlier statistics";
  }

  @Override
  public String getToolbarStatisticsName() {
    return "statistics";
  }

  @Override
  public DetailViewBase getStatisticsView() {
    // Created lazily and only after initialization, so this returns null while the view is not yet
    // initialized.
    if (statisticsView == null && isInitialized()) {
      statisticsView = new StatisticsDetailView((FrontendContext)getContext());
    }
    return statisticsView;
  }

  public OutlierAction getOutlierAction() {
    return outlierAction;
  }

  public ShowDetailsAction getShowDetailsAction() {
    return showDetailsAction;
  }

  public RefreshAction getRefreshAction() {
    return refreshAction;
  }

  /**
   * Resolves the selected row to a method through the method store; null when no row is selected,
   * the method id is unknown, or the descriptor has no method info.
   */
  @Override
  public String getClassName() {
    MethodDescriptor2 selection = getSelectedMethodInfo();
    if (selection == null) {
      return null;
    }
    MethodInfo info = selection.getMethodInfo();
    if (info != null) {
      return info.getClassName();
    }
    return null;
  }

  @Override
  public String getMethodName() {
    MethodDescriptor2 selection = getSelectedMethodInfo();
    if (selection == null) {
      return null;
    }
    return selection.getMethodName();
  }

  @Override
  public String getMethodSignature() {
    MethodDescriptor2 selection = getSelectedMethodInfo();
    if (selection == null) {
      return null;
    }
    return selection.getMethodSignature();
  }

  @Override
  public SessionConfig getSessionConf3() {
    return ((FrontendContext) getContext()).getSessionConf();
  }

  /**
   * Returns null when the table has no selection (getSelectedRow gives -1); otherwise it reads the
   * entry at that row from the table model.
   */
  public OutlierStatistics.Entry getSelectedStatistic() {
    int row = getOutlierTable().getSelectedRow();
    if (row < 0) {
      return null;
    }
    return (OutlierStatistics.Entry) ((OutlierTableModel) getTableModel()).getRow(row);
  }

  /**
   * Maps the selected entry's method id to a descriptor via the context's method store.
   */
  private MethodDescriptor2 getSelectedMethodInfo() {
    OutlierStatistics.Entry selectedStatistic = getSelectedStatistic();
    if (selectedStatistic == null) {
      return null;
    }
    return ((FrontendContext) getContext()).getMethodStore().getMethod(selectedStatistic.getMethodId());
  }

  @Override
  public void clearOutliers() {
    ((OutlierTableModel)getTableModel()).clear();
  }

  @Override
  protected ToolbarGroup createToolbarGroup() {
    return new OutlierToolbarGroup(this);
  }

  @Override
  protected boolean isSortable() {
    return true;
  }

  public MethodViewSettings getThreadConfig() {
    return getSettings().getMethodViewSettings();
  }

  @Override
  public String getStatisticsName2() {
    return "outlier statistics";
  }

  /**
   * Resets the model state and clears the caches of the outlier columns, so no values from the
   * previous rows survive.
   */
  @Override
  protected void resetTable() {
    ((OutlierTableModel)getTableModel()).resetState();
    ((OutlierTableModel)getTableModel()).resetOutlierRows();
  }

  protected OutlierTableModel createTableModelProvider() {
    return new OutlierTableModel(this);
  }

  @Override
  public String getPreferenceKey() {
    return OUTLIER_CONFIG_KEY;
  }

  /**
   * Re-adds the global actions after the base has shown the view.
   */
  @Override
  public void onShow() {
    super.onShow();
    addGlobalActions(getLayoutLevels());
  }

  /**
   * Called by the action host for OutlierStatistics, the data type registered in addListeners;
   * other data types are ignored. Synchronized, so concurrent deliveries are handed on one at a
   * time.
   */
  @Override
  public synchronized void profilingDataAvailable(DataEvent dataEvent) {
    ProfilingData data = dataEvent.getData();
    if (data instanceof OutlierStatistics) {
      handleStatistics((OutlierStatistics) data);
    }
  }

  private void handleStatistics(final OutlierStatistics data) {
    updateTable(data.getEntries());
  }

  /**
   * Runs on the event thread through invokeLater because replies may arrive on another thread. It
   * switches to the "enabled" card and clears the selection before replacing the rows, so the
   * selection cannot point at a row of the old data.
   */
  private void updateTable(final ArrayList<OutlierStatistics.Entry> body) {
    EditorUiUtils.invokeLater(() -> {
      showCard("enabled");
      getOutlierTable().clearSelection();
      ((OutlierTableModel)getTableModel()).setRows(body);
    });
  }

  /**
   * Stores the request before sending it, so handleEvent compares against what the host was
   * actually asked for.
   */
  public void recalculateOutliers() {
    OutlierDetectionRequest request = outlierConfig = createOutlierConfig();
    ((FrontendContext)getContext()).getActionHost().sendRequest(request);
  }

  /**
   * Threshold is scaled by the unit factor: threshold 5 with a unit factor of 1000 gives 5000. Max
   * entries is passed unchanged.
   */
  private OutlierDetectionRequest createOutlierConfig() {
    MethodViewSettings config = getThreadConfig();
    return new OutlierDetectionRequest(config.getThreshold() * config.getThresholdUnit().getFactor(),
                   config.getMaxEntries());
  }

  /**
   * Picks one of three paths: request results if CPU data exists; otherwise offer the calculate
   * card while recording, or the start-recording card when idle.
   */
  @Override
  public void onActivate() {
    super.onActivate();
    if (((FrontendContext)getContext()).getActionHost().hasCpuData()) {
      recalculateOutliers();
    } else if (getRecordingModel().isRecording()) {
      showCard(CALCULATE);
    } else {
      showCard(START_RECORDING);
    }
    // Shows the session's configured thread state, parsed with ALL passed as the fallback filter.
    threadStatusSelector.setThreadStatus(createOutlierFilter());
  }

  /**
   * Deactivates the filter panel and, if it was ever created, the statistics detail view.
   */
  @Override
  public void onDeactivate() {
    super.onDeactivate();
    settingsPanel.deactivate();
    if (statisticsView != null) {
      statisticsView.deactivate();
    }
  }

  /**
   * The calculator and the row actions are created before the base initialization, so later steps
   * such as createControls, addGlobalActions and setRowSelectionEnabled find them non-null.
   */
  @Override
  protected void initComponents() {
    outlierCalculator = new CalculateAction(this);
    outlierAction = new OutlierAction(this);
    showDetailsAction = new ShowDetailsAction(getContext(), this);
    refreshAction = new RefreshAction(getContext(), this);
    super.initComponents();
  }

  @Override
  protected void createControls() {
    super.createControls();
    RecordCpuAction recordingModel = getRecordingModel();
    // Hint panels that become the START_RECORDING and CALCULATE cards. One is bound to the
    // recording model and one to the calculate action.
    recordPanel = new ToggleHint<RecordCpuAction>(this, recordingModel,
                                                    "Press", "to record CPU data");
    calculatePanel = new ToggleHint<CalculateAction>(this,
                                                     outlierCalculator,
                                                     "Press",
                                                     "to calculate the outlier detection");
    threadStatusSelector = new ThreadStatusField();
    threadStatusSelector.setBorder(SizeConstants.emptyBorder(0));
    // Opens the session settings on the profiling tab, where the thread status shown beside it is
    // configured.
    changeButton = new LinkButton("[Change]",
                                    event -> openSessionSettings());
    settingsPanel = new ViewFilterPanel((FrontendContext)getContext());
  }

  /**
   * Reacts only to events whose key matches the method view settings. Other events go only to the
   * base handler.
   */
  @Override
  public void handleEvent(ProfilingEvent evt) {
    super.handleEvent(evt);
    if (evt.getKey().equals(getThreadConfig().getKey())) {
      // recalculate only if the request parameters have changed
      OutlierDetectionRequest newConfig = createOutlierConfig();
      // Changed parameters send a new request. Unchanged parameters only redraw the current rows,
      // since the settings change did not affect the data.
      if (!newConfig.equals(outlierConfig)) {
        recalculateOutliers();
      } else {
        ((OutlierTableModel)getTableModel()).fireTableDataChanged();
      }
    }
  }

  /**
   * Cards are registered after the base layout. The thread status row goes above the content and
   * the filter panel below it.
   */
  @Override
  protected void layoutControls() {
    super.layoutControls();
    addCard(recordPanel, START_RECORDING);
    addCard(calculatePanel, CALCULATE);
    JPanel stack = getContentPanel();
    stack.add(createThreadStatusPanel(), "North");
    stack.add(settingsPanel, "South");
    finishLayout();
  }

  /**
   * Registers for profiling events, for OutlierStatistics data, for table selection and for
   * changes in recording state.
   */
  @Override
  protected void addListeners() {
    super.addListeners();
    FrontendContext context = (FrontendContext)getContext();
    context.addProfilingEventListener((ProfilingEventListener) this);
    ActionHost client = context.getActionHost();
    client.addDataListener(OutlierStatistics.class, this);
    // Enables row actions when a row becomes selected; losing the selection is not handled here.
    getOutlierTable().getSelectionModel().addListSelectionListener(
            event -> {
              if (getOutlierTable().getSelectedRow() > -1) {
                setRowSelectionEnabled(true);
              }
            });
    // When recording switches on, the old results are discarded and the calculate card is shown.
    // Recording switching off changes nothing here.
    getRecordingModel().addPropertyChangeListener(event -> {
      if (event.getPropertyName().equals("recording")) {
        if ((Boolean)event.getNewValue()) {
          showCard(CALCULATE);
          ((OutlierTableModel)getTableModel()).discardRows();
        }
      }
    });
  }

  /**
   * Three MigLayout columns: the label with help text, the growing status field at row height, and
   * the change button.
   */
  private JPanel createThreadStatusPanel() {
    JPanel panel = new JPanel(new MigLayout(
            EditorUiUtils.insetsConstraint(EditorUiUtils.Side.TOP),
            "[][grow][]"));
    HelpText.addWithHelp(new JLabel("Thread status:"),
                           panel,
                           "The thread status for which outlier detection is recorded is the same as the one " +
                           "that is configured for recording exceptional method runs. It can be changed in the session settings.");
    panel.add(threadStatusSelector, "growx, h " + SizeConstants.ROW_HEIGHT);
    panel.add(changeButton);
    return panel;
  }

  /**
   * Places the calculate action and the recording toggle, each followed by a separator, at the
   * default toolbar level.
   */
  @Override
  protected void addGlobalActions(LayoutLevels layoutLevels) {
    super.addGlobalActions(layoutLevels);
    layoutLevels.addAction(outlierCalculator, LayoutLevels.DEFAULT);
    layoutLevels.addSeparator(LayoutLevels.DEFAULT);
    layoutLevels.addAction(getRecordingModel(), LayoutLevels.DEFAULT);
    layoutLevels.addSeparator(LayoutLevels.DEFAULT);
  }

  /**
   * The primary section holds calculate and recording. The secondary section holds the row
   * actions, which are the same instances enabled by setRowSelectionEnabled.
   */
  @Override
  protected void addContextMenuActions(MenuBuilder menuBuilder) {
    super.addContextMenuActions(menuBuilder);
    menuBuilder.addAction(outlierCalculator, MenuBuilder.PRIMARY);
    menuBuilder.addSeparator(MenuBuilder.PRIMARY);
    menuBuilder.addAction(getRecordingModel(), MenuBuilder.PRIMARY);
    menuBuilder.addSeparator(MenuBuilder.PRIMARY);
    menuBuilder.addSeparator(MenuBuilder.SECONDARY);
    menuBuilder.addAction(outlierAction, MenuBuilder.SECONDARY);
    menuBuilder.addSeparator(MenuBuilder.SECONDARY);
    menuBuilder.addAction(showDetailsAction, MenuBuilder.SECONDARY);
    menuBuilder.addAction(refreshAction, MenuBuilder.SECONDARY);
    menuBuilder.addSeparator(MenuBuilder.SECONDARY);
  }

  /**
   * A double click runs the show-details action directly and consumes the click; any other click
   * goes to the base handler.
   */
  @Override
  public boolean handleMouseClick(JTable table, MouseEvent event) {
    if (event.getClickCount() == 2) {
      showDetailsAction.actionPerformed(new ActionEvent(this, 0, null));
      return true;
    } else {
      return super.handleMouseClick(table, event);
    }
  }

  /**
   * Each of the three row actions is enabled only when selection is enabled and a row is actually
   * selected.
   */
  @Override
  protected void setRowSelectionEnabled(boolean enabled) {
    super.setRowSelectionEnabled(enabled);
    boolean rowSelected = getOutlierTable().getSelectedRow() >= 0;
    outlierAction.setEnabled(enabled && rowSelected);
    showDetailsAction.setEnabled(enabled && rowSelected);
    refreshAction.setEnabled(enabled && rowSelected);
  }

  @Override
  protected JTable getOutlierTable() {
    return super.getOutlierTable();
  }

  /**
   * Adds a read-only thread status entry built from the session configuration, then the filter
   * panel's parameters.
   */
  @Override
  protected void addViewParameters(List list) {
    super.addViewParameters(list);
    ThreadStateSelector entry = new ThreadStateSelector();
    ThreadStateFilter outlierFilter = createOutlierFilter();
    entry.setThreadStateFilter(outlierFilter);
    list.add(new SelectableItem("Thread status", outlierFilter.getLabel(),
                                      entry));
    settingsPanel.addViewParameters(list);
  }

  /**
   * Parses the session's thread state, passing ALL as the fallback filter.
   */
  private ThreadStateFilter createOutlierFilter() {
    return ThreadStateFilter.parse(
            getSessionConf3().getThreadState(),
            ThreadStateFilter.ALL);
  }

  /**
   * The export thread state option is created with RUNNING as its default, followed by the filter
   * panel's options.
   */
  @Override
  protected void addExportOptions(List list) {
    super.addExportOptions(list);
    list.add(createThreadStateOption(ThreadStateFilter.RUNNING));
    settingsPanel.addExportOptions(list);
  }

  /**
   * Applies the base options first, then the filter panel's; a false from either stops the export.
   */
  @Override
  public boolean applyExportOptions(Properties props, ExportContext context) {
    if (!super.applyExportOptions(props, context)) return false;
    if (!settingsPanel.applyExportOptions(props)) return false;
    return true;
  }

  /**
   * Available only when the client's capabilities are not limited.
   */
  @Override
  public boolean isSupported(ClientState.Capabilities capabilities) {
    return !capabilities.isLimited();
  }

  /**
   * Preselects the profiling settings tab before triggering the session settings action.
   */
  private void openSessionSettings() {
    SessionSettingsAction action = ((FrontendContext)getContext()).getSessionSettingsAction();
    action.setInitialTab(ProfilingSettingsTab.class);
    action.actionPerformed(new ActionEvent(this, 0, null));
  }

  /**
   * Returns an OutlierTableModel; every cast of getTableModel in this class relies on that type.
   */
  @Override
  protected ColumnTableModel createTableModel() {
    return createTableModelProvider();
  }

  @Override
  public ViewBase getThreadConfigSource() {
    return getThreadConfig();
  }

  @Override
  public DataSource getSessionModel() {
    return getOutlierSession();
  }

}
